/*
 * Starts an embedded Jetty once and writes a WSDL for Calc by running Java2WSDL in a separate JVM.
 * Services are then deployed and undeployed two ways: with DeploymentTool, run as its own process
 * against the served webapp or into a .sar file, and with multipart POSTs to ?action=deploy and
 * GETs of ?action=undeploy. A service counts as live when a POST of ADD returns status 200 with
 * the sum 5. The last test covers refusals: paths leaving the webapp, a duplicate URL, an unknown
 * form field, undeploying what is absent and a description with no address.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import com.garnetor.soap.testsvc.Calc;
import com.garnetor.soap.tools.DeploymentTool;
import com.garnetor.soap.tools.Java2SCL;
import com.garnetor.soap.tools.Java2WSDL;
import com.garnetor.soap.tools.ToolsTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment into a webapp served by an embedded Jetty: DeploymentTool run in its own JVM on the
 * built classes (as a user runs it), and the servlet's ?action=deploy and ?action=undeploy.
 */
public class DeploymentTest {
    static JettyFixture jetty;
    /**
     * dir holds files the tools write outside the webapp: the WSDL, a .sar and an SCL.
     */
    static File dir, wsdl;

    /**
     * RPC call add(2, 3); a live Calc answers with 5 in the element el2.
     */
    static final String ADD = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' "
            + "SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'><SOAP-ENV:Body>"
            + "<m:add xmlns:m='urn:calc'><el0>2</el0><el1>3</el1></m:add></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    static final String BOUNDARY = "deployBoundary";

    @BeforeClass
    public static void start() throws Exception {
        jetty = new JettyFixture();
        dir = Files.createTempDirectory("deploy").toFile();
        wsdl = new File(dir, "calc.wsdl");
        // in a JVM of its own, where the parameter elements are el0, el1, ...
        run(Java2WSDL.class, null, "-o", wsdl.getPath(), "-u", jetty.url("/calc"), "urn:calc", Calc.class.getName());
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    static String tool(String stdin, String... args) throws Exception {
        return run(DeploymentTool.class, stdin, args);
    }

    /** Runs a tool in its own JVM on the built classes with stdin as given; returns its output and exit code. */
    static String run(Class main, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(main.getName()));
        cmd.addAll(Arrays.asList(args));
        ToolsTest.Result r = ToolsTest.run(null, stdin, cmd.toArray(new String[0]));
        // Output first, then "exit " and the code, so tests check the end with endsWith.
        return r.out + "exit " + r.code;
    }

    static String conf() throws Exception {
        return new String(Files.readAllBytes(jetty.file("WEB-INF/etc/ServletDispatcher.conf").toPath()), "UTF-8");
    }

    static void calls(String key, boolean answers) throws Exception {
        // The SOAPAction is an empty quoted string.
        JettyFixture.Reply r = jetty.post(key, "\"\"", ADD);
        // With answers false the opposite is asserted: no 200 with 5, as before reconfig or after
        // undeploy.
        assertEquals(r.body, answers, r.status == 200 && r.body.contains(">5</el2>"));
    }

    /** POSTs ?action=deploy with form parts given as name, filename (or null), content. */
    static String deploy(Object... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // parts is read in threes; a part whose filename is null becomes a plain form field, and
        // its content is a String sent as UTF-8 or a byte[] sent as is.
        for (int i = 0; i < parts.length; i += 3) {
            b.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
                    + (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"")
                    + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            b.write(parts[i + 2] instanceof String ? ((String) parts[i + 2]).getBytes("UTF-8") : (byte[]) parts[i + 2]);
            b.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter, the boundary followed by --, ends the form.
        b.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return JettyFixture.send(jetty.url("/?action=deploy"), "multipart/form-data; boundary=" + BOUNDARY, null,
                b.toByteArray()).body;
    }

    /**
     * Adaptor element in the dispatcher configuration's double-quoted form, as sent in a dd part.
     */
    static String adaptor(String url, String sd) {
        return "<adaptor url=\"" + url + "\" sd=\"" + sd + "\">\n<service portName=\"Calc\" "
                + "IA=\"com.garnetor.soap.ia.Reflection\">com.garnetor.soap.testsvc.Calc</service>\n</adaptor>\n";
    }

    @Test
    public void toolDeploysIntoServedWebappAndUndeploysByUrlAndByServiceFile() throws Exception {
        String d = jetty.webapp.getPath();
        // the class of port Calc is asked for on stdin; the package argument copies Point too
        String out = tool("com.garnetor.soap.testsvc.Calc\n", "deploy", "--dir", d, "--url", "/calc", wsdl.getPath(),
                "com.garnetor.soap.testsvc");
        // The tool copies the description and the package's classes, but /calc answers only after
        // reconfig.
        assertTrue(out, out.endsWith("Done\nexit 0"));
        assertTrue(jetty.file("services/calc.wsdl").exists());
        assertTrue(jetty.file("WEB-INF/classes/com/garnetor/soap/testsvc/Point.class").exists());
        calls("/calc", false);
        assertTrue(jetty.get("/?action=reconfig").body.contains("success=\"true\""));
        calls("/calc", true);

        // Undeploy by URL; the removal takes effect at the next reconfig.
        assertTrue(tool(null, "undeploy", "--dir", d, "/calc").startsWith("Service removed"));
        jetty.get("/?action=reconfig");
        calls("/calc", false);

        // -p guesses <package>.<Port>Impl, -c copies nothing, the URL comes from the service file
        out = tool(null, "deploy", "--dir", d, "-c", "-p", "x.y", wsdl.getPath());
        // With no --url the adaptor URL is the path of the address in the WSDL.
        assertTrue(out, conf().contains("<adaptor url=\"/soap/calc\" sd=\"/services/calc.wsdl\">"));
        assertTrue(conf().contains(">x.y.CalcImpl</service>"));
        // Undeploy by the service file's path relative to the webapp.
        assertTrue(tool(null, "undeploy", "--dir", d, "services/calc.wsdl").startsWith("Service removed"));
        assertFalse(conf().contains("/soap/calc"));
    }

    @Test
    public void sarAndFormPartsPostedToServletThenUndeployedThroughIt() throws Exception {
        File sar = new File(dir, "calc.sar");
        assertTrue(tool(null, "deploy", "--output", sar.getPath(), "--url", "/sar", wsdl.getPath(),
                "Calc=com.garnetor.soap.testsvc.Calc", "com.garnetor.soap.testsvc.Point").endsWith("exit 0"));
        String reply = deploy("sarfile", "calc.sar", Files.readAllBytes(sar.toPath()));
        // A .sar posted to the servlet is live at once, without reconfig.
        assertTrue(reply, reply.contains("<action success=\"true\"/>"));
        // the service file's address is .../calc, not .../sar
        assertTrue(reply, reply.contains("<message>Addresses specified for method 'add' in port 'Calc' does not match"));
        calls("/sar", true);

        // A service file with its target path as filename, plus a dd part holding the adaptor
        // element.
        reply = deploy("file", "services/dd.wsdl", Files.readAllBytes(wsdl.toPath()), "dd", null, adaptor("/dd", "/services/dd.wsdl"));
        assertTrue(reply, reply.contains("<action success=\"true\"/>"));
        calls("/dd", true);

        // The servlet undeploys by url or by sd, and the service stops answering with no reconfig.
        assertTrue(jetty.get("/?action=undeploy&url=/sar").body.contains("success=\"true\""));
        calls("/sar", false);
        assertTrue(jetty.get("/?action=undeploy&sd=/services/dd.wsdl").body.contains("success=\"true\""));
        calls("/dd", false);
    }

    @Test
    public void refusals() throws Exception {
        // A filename climbing out of the webapp is refused and nothing is written beside it.
        String reply = deploy("file", "../outside.wsdl", "x");
        assertTrue(reply, reply.contains("<action success=\"false\">") && reply.contains("lies outside of"));
        assertFalse(new File(jetty.webapp.getParentFile(), "outside.wsdl").exists());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // A zip entry starting with .. is refused the same way.
            z.putNextEntry(new ZipEntry("../outside.txt"));
            z.write('x');
        }
        assertTrue(deploy("zipfile", "x.zip", zip.toByteArray()).contains("lies outside of"));
        assertFalse(new File(jetty.webapp.getParentFile(), "outside.txt").exists());

        // Two adaptors with one URL in a single post: the post fails and neither is kept.
        assertTrue(deploy("dd", null, adaptor("/twice", "/x") + adaptor("/twice", "/x")).contains("Service already deployed"));
        assertFalse(conf().contains("/twice"));
        assertTrue(deploy("other", null, "x").contains("Unexpected parameter: other"));

        // Undeploying an unknown service fails by url, by sd and through the tool, which exits 1.
        assertTrue(jetty.get("/?action=undeploy&url=/none").body.contains("Service is not deployed"));
        assertTrue(jetty.get("/?action=undeploy&sd=none.wsdl").body.contains("Service is not deployed"));
        String out = tool(null, "undeploy", "--dir", jetty.webapp.getPath(), "/none");
        assertTrue(out, out.contains("Error: Service is not deployed") && out.endsWith("exit 1"));
        // without --url, from a description that has no address
        File scl = new File(dir, "calc.scl");
        // The class is given, so the only missing piece is the URL.
        run(Java2SCL.class, null, "-o", scl.getPath(), "urn:calc", Calc.class.getName());
        out = tool(null, "deploy", "--dir", jetty.webapp.getPath(), scl.getPath(), "Calc=" + Calc.class.getName());
        assertTrue(out, out.contains("Error: Unable to determine URL from WSDL") && out.endsWith("exit 1"));
    }
}
