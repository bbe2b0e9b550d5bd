/*
 * Runs the dispatcher servlet over HTTP. serve builds a webapp with the test services, writes the
 * WSDL, SCL and internal descriptions and the header and serializer configs into WEB-INF/etc,
 * writes ServletDispatcher.conf, and triggers ?action=reconfig. start parses the same three files
 * on the client side, so requests match what the server loaded. call goes through SOAPClientHelper
 * and parses the reply, while jetty.post sends raw text so status codes and body text can be
 * checked. managementAndNoadmin runs a server of its own because it undeploys services and
 * rewrites web.xml.
 */
package com.garnetor.soap;

import static com.garnetor.soap.RoundTripTest.element;
import static com.garnetor.soap.RoundTripTest.method;
import static com.garnetor.soap.RoundTripTest.request;
import static com.garnetor.soap.RoundTripTest.result;
import static org.junit.Assert.*;

import com.garnetor.http.SOAPClientHelper;
import com.garnetor.soap.testsvc.Calc;
import com.garnetor.soap.testsvc.Point;
import com.garnetor.soap.tools.Java2SCL;
import com.garnetor.soap.tools.Java2WSDL;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The dispatcher servlet in an embedded Jetty, called over HTTP: Calc described by WSDL (/calc),
 * SCL (/scl) and the internal form (/internal, with header processors, a custom exception
 * serializer and a body class), bound in WEB-INF/etc/ServletDispatcher.conf and loaded with
 * ?action=reconfig.
 */
public class ServletDispatcherTest {
    /**
     * Shared by every test but managementAndNoadmin; stopped after the class.
     */
    static JettyFixture jetty;
    static Service wsdl, scl, internal;

    /**
     * Pasted into the type elements of INTERNAL.
     */
    static final String XSD = "namespace='" + Constants.XSD_NS + "'";

    /** move with an in/out structure and headers, fail, and the one-way echo. */
    static final String INTERNAL = "<services><Calc>"
            + "<move action='' reqName='move' reqURI='urn:calc' respName='moveResponse' respURI='urn:calc'>"
            + "<reqHeader name='tag' namespace='urn:h'/><respHeader name='seen' namespace='urn:h'/>"
            + "<param name='p0' dir='3' nullable='true'><type id='0' name='Point' namespace='urn:calc' kind='1'>"
            + "<member name='x'><type id='1' name='int' " + XSD + " base='int'/></member>"
            + "<member name='y'><type idref='1'/></member>"
            + "<member name='label' nullable='true'><type name='string' " + XSD + " base='string'/></member></type></param>"
            + "<param name='p1' dir='1'><type idref='1'/></param>"
            + "<param name='result' dir='4' nullable='true'><type idref='0'/></param></move>"
            + "<fail action='' reqName='fail' reqURI='urn:calc' respName='failResponse' respURI='urn:calc'>"
            + "<param name='p0' dir='1' nullable='true'><type name='string' " + XSD + " base='string'/></param>"
            + "<param name='result' dir='4'><type name='int' " + XSD + " base='int'/></param></fail>"
            + "<echo action='' reqName='echo' reqURI='urn:calc'>"
            + "<param name='p0' dir='1' nullable='true'><type name='string' " + XSD + " base='string'/></param></echo>"
            + "</Calc></services>";

    /**
     * The closing adaptor tag is part of BIND, so each adaptor of CONFIG ends with it.
     */
    static final String BIND = "        <service portName=\"Calc\" IA=\"com.garnetor.soap.ia.Reflection\">"
            + Calc.class.getName() + "</service>\n    </adaptor>\n";

    /**
     * Only /internal gets header processors, an exception serializer config and a body class.
     * managementAndNoadmin expects showConfig to return exactly this text.
     */
    static final String CONFIG = "<dispatcher>\n"
            + "    <adaptor url=\"/calc\" sd=\"calc.wsdl\">\n" + BIND
            + "    <adaptor url=\"/scl\" sd=\"calc.scl\">\n" + BIND
            + "    <adaptor url=\"/internal\" sd=\"calc.xml\" headers=\"headers.xml\" serializers=\"serializers.xml\""
            + " bodyClass=\"com.garnetor.soap.testsvc.MarkedBody\">\n" + BIND
            + "</dispatcher>\n";

    /** Starts a server with the test services bound; Calc and its helpers are copied into the webapp. */
    static JettyFixture serve() throws Exception {
        JettyFixture j = new JettyFixture();
        // The test services are copied in before reconfig so that the servlet can load Calc from
        // its own classes.
        j.copyTestServices();
        try (FileOutputStream out = new FileOutputStream(j.file("WEB-INF/etc/calc.wsdl"))) {
            new Java2WSDL("urn:calc", out, null, null).compile(new String[] { Calc.class.getName() },
                    "http://localhost/calc", null, null, null, null, null);
        }
        try (FileOutputStream out = new FileOutputStream(j.file("WEB-INF/etc/calc.scl"))) {
            new Java2SCL("urn:calc", out).compile(new String[] { Calc.class.getName() });
        }
        j.write("WEB-INF/etc/calc.xml", INTERNAL);
        // One Headers processor is registered for each header of move: tag in the request and seen
        // in the response, both in urn:h.
        j.write("WEB-INF/etc/headers.xml", "<headers><port><service>"
                + "<processor name='com.garnetor.soap.testsvc.Headers' header='tag' headerNS='urn:h'/>"
                + "<processor name='com.garnetor.soap.testsvc.Headers' header='seen' headerNS='urn:h'/>"
                + "</service></port></headers>");
        j.write("WEB-INF/etc/serializers.xml", "<javaSerializers><javaSerializer"
                + " excSerializer='com.garnetor.soap.testsvc.FailureSerializer'>urn:calc:failure</javaSerializer></javaSerializers>");
        j.write("WEB-INF/etc/ServletDispatcher.conf", CONFIG);
        // Setup fails here if the servlet cannot load the new configuration.
        assertTrue(j.get("?action=reconfig").body.contains("<action success=\"true\"/>"));
        return j;
    }

    @BeforeClass
    public static void start() throws Exception {
        jetty = serve();
        // Parsed from the very files written into the webapp.
        wsdl = Service.getInstance(jetty.file("WEB-INF/etc/calc.wsdl").getPath());
        scl = Service.getInstance(jetty.file("WEB-INF/etc/calc.scl").getPath());
        internal = Service.getInstance(jetty.file("WEB-INF/etc/calc.xml").getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    /** Calls op at path through SOAPClientHelper, as the stubs do, and returns the parsed Method. */
    static Method call(Service svc, String path, String op, Object... args) throws Exception {
        Method m = method(svc, op, args);
        SOAPClientHelper http = new SOAPClientHelper();
        // The address is the servlet URL plus the adaptor path.
        http.setAddress(jetty.url(path));
        // The reply stream is parsed into the same Method, as with the adaptor in RoundTripTest.
        m.parseMessage(SOAPMessage.parse(http.send(request(m, null), ""), null), true);
        return m;
    }

    @Test
    public void wsdlValues() throws Exception {
        assertEquals(5, result(call(wsdl, "/calc", "add", 2, 3), int.class));
        Point p = new Point();
        p.x = 1;
        p.label = "a & <b>";
        Point moved = (Point) result(call(wsdl, "/calc", "move", p, 10), Point.class);
        assertEquals(11, moved.x);
        assertEquals("a & <b>", moved.label);
        assertArrayEquals(new int[] { 3, 2, 1 }, (int[]) result(call(wsdl, "/calc", "reverse", new int[] { 1, 2, 3 }), int[].class));
        assertNull(result(call(wsdl, "/calc", "echo", (Object) null), String.class));
        assertArrayEquals(new byte[] { 0, -1, 42 }, (byte[]) result(call(wsdl, "/calc", "bytes", new byte[] { 0, -1, 42 }), byte[].class));
        Point[] two = (Point[]) result(call(wsdl, "/calc", "twice", p), Point[].class);
        assertEquals("a & <b>", two[1].label);
        // A multi-reference value stays one object over HTTP too.
        assertSame(two[0], two[1]);
    }

    @Test
    public void sclAndInternalDescriptions() throws Exception {
        assertEquals(7, result(call(scl, "/scl", "add", 3, 4), int.class));
        Point p = new Point();
        p.y = 7;
        // In the internal description, p0 of move has dir='3', and its value comes back in the
        // response as well as the result.
        Method m = call(internal, "/internal", "move", p, 3);
        assertEquals(3, ((Point) result(m, Point.class)).x);
        // p0 read back from the response: x set to 3, y kept at 7.
        Point out = (Point) m.getParams()[0].toJava(Point.class, new SOAPStubMapper());
        assertEquals(3, out.x);
        assertEquals(7, out.y);
        // the adaptor's bodyClass writes the response body
        JettyFixture.Reply r = jetty.post("/internal", "", request(method(internal, "move", p, 1), null));
        assertTrue(r.body, r.body.contains("marked=\"yes\""));
        assertFalse(jetty.post("/calc", "", request(method(wsdl, "add", 1, 1), null)).body.contains("marked"));
    }

    @Test
    public void exceptionsBecomeFaults() throws Exception {
        JettyFixture.Reply r = jetty.post("/calc", "", request(method(wsdl, "fail", "boom"), null));
        // A fault is answered with status 500 and an XML content type.
        assertEquals(500, r.status);
        assertTrue(r.contentType, r.contentType.startsWith("text/xml"));
        // SOAPClientHelper reads the error reply as a fault
        Throwable t = call(wsdl, "/calc", "fail", "boom").getFaultException();
        assertEquals(IllegalStateException.class.getName(), ((SOAPApplicationException) t).getType());
        assertTrue(t.getMessage(), t.getMessage().contains("boom"));
        // the custom exception serializer of the serializers config writes the detail
        r = jetty.post("/internal", "", request(method(internal, "fail", "bang"), null));
        assertEquals(500, r.status);
        // (?s) lets .* span line breaks in the body.
        assertTrue(r.body, r.body.matches("(?s).*<detail><c:failure xmlns:c=\"urn:calc\">bang</c:failure></detail>.*"));
    }

    @Test
    public void headerProcessors() throws Exception {
        Element tag = element("<h:tag xmlns:h='urn:h'>abc</h:tag>");
        // Headers answers the tag header abc with a seen header reading "seen abc".
        JettyFixture.Reply r = jetty.post("/internal", "", request(method(internal, "move", new Point(), 1), tag));
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains(">seen abc</h:seen>"));
        // A header that no processor handles, marked mustUnderstand='1', must fail the call.
        Element other = element("<o:other xmlns:o='urn:o' xmlns:SOAP-ENV='" + Constants.SOAPENV_NS
                + "' SOAP-ENV:mustUnderstand='1'/>");
        r = jetty.post("/internal", "", request(method(internal, "move", new Point(), 1), other));
        assertEquals(500, r.status);
        assertTrue(r.body, r.body.contains("Unhandled header"));
    }

    @Test
    public void oneWayAndErrorPaths() throws Exception {
        // echo has no response in the internal form: status 200 with an empty body.
        JettyFixture.Reply r = jetty.post("/internal", "", request(method(internal, "echo", "x"), null));
        assertEquals(200, r.status);
        assertEquals("", r.body);
        String add = request(method(wsdl, "add", 1, 2), null);
        r = jetty.post("/nothing", "", add);
        assertEquals(500, r.status);
        assertTrue(r.body, r.body.contains("No service bound for URL"));
        // A non-XML content type is rejected with 400.
        r = JettyFixture.send(jetty.url("/calc"), "text/plain", "", add.getBytes("UTF-8"));
        assertEquals(400, r.status);
        // With soapAction null, send sets no SOAPAction header, and the request is rejected with
        // 400.
        r = JettyFixture.send(jetty.url("/calc"), "text/xml", null, add.getBytes("UTF-8"));
        assertEquals(400, r.status);
        // A body that is not an envelope is answered with a SOAP fault, not an HTTP error page.
        r = jetty.post("/calc", "", "<notSoap/>");
        assertEquals(500, r.status);
        assertTrue(r.body, r.body.contains("SOAP-ENV:Fault"));
        // the server goes on serving
        assertEquals(3, result(call(wsdl, "/calc", "add", 1, 2), int.class));
    }

    @Test
    public void managementAndNoadmin() throws Exception {
        // Its own server, so undeploying leaves the shared one intact.
        JettyFixture j = serve();
        try {
            assertTrue(j.get("?action=list").body.matches("(?s)<response>.*<service url=\"/scl\"/>.*</response>\\s*"));
            assertEquals(CONFIG, j.get("?action=showConfig").body.replace("\r", ""));
            // showRoot gives the server's root URL: the servlet URL without "/soap".
            assertEquals("<response><docRoot url=\"" + j.url("").replace("/soap", "") + "\"/>\n</response>",
                    j.get("?action=showRoot").body.replace("\r", ""));
            assertTrue(j.get("?action=what").body.contains("Unknown action"));
            // With no action given, a GET is refused.
            assertTrue(j.get("").body.contains("GET is not supported"));
            assertTrue(j.get("?action=undeploy").body.contains("Don't know what to undeploy"));
            assertTrue(j.get("?action=undeploy&url=/scl").body.contains("success=\"true\""));
            // Undeploying by description file removes /internal.
            assertTrue(j.get("?action=undeploy&sd=calc.xml").body.contains("success=\"true\""));
            String list = j.get("?action=list").body;
            assertTrue(list, list.contains("/calc") && !list.contains("/scl") && !list.contains("/internal"));
            assertTrue(j.get("?action=undeploy&url=/calc").body.contains("success=\"true\""));
            assertEquals("<response></response>", j.get("?action=list").body);

            // with noadmin no action acts
            j.stop();
            j.write("WEB-INF/etc/ServletDispatcher.conf", CONFIG);
            String webXml = new String(Files.readAllBytes(j.file("WEB-INF/web.xml").toPath()), "UTF-8");
            // String.replace adds the noadmin parameter after every </init-param> in web.xml.
            j.write("WEB-INF/web.xml", webXml.replace("</init-param>",
                    "</init-param><init-param><param-name>noadmin</param-name><param-value>true</param-value></init-param>"));
            j.start();
            // Every action, reconfig and undeploy included, is refused as a plain GET.
            for (String action : new String[] { "list", "showConfig", "showRoot", "reconfig", "undeploy&url=/calc" })
                assertTrue(action, j.get("?action=" + action).body.contains("GET is not supported"));
            // The conf file is unchanged, so none of the refused actions wrote to it.
            assertEquals(CONFIG, new String(Files.readAllBytes(j.file("WEB-INF/etc/ServletDispatcher.conf").toPath()), "UTF-8"));
        } finally {
            // Stops this server even when an assertion fails.
            j.stop();
        }
    }
}
