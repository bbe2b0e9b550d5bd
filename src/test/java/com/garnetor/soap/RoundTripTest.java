/*
 * Round-trips each operation of the test class Calc without HTTP. describe writes Calc's WSDL and
 * SCL once with Java2WSDL and Java2SCL and parses both into the shared wsdl and scl services.
 * Tests then parse generated, altered or split descriptions and run call, which fills a client
 * Method, writes its request as text, passes it to a newly configured GenericAdaptorImpl and
 * parses the response into the same Method. values holds the checks shared by every description
 * variant, and ServletDispatcherTest reuses method, request, element and result.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import com.garnetor.dom.DOM;
import com.garnetor.soap.serialization.ByteArraySerializer;
import com.garnetor.soap.testsvc.Calc;
import com.garnetor.soap.testsvc.Point;
import com.garnetor.soap.tools.Java2SCL;
import com.garnetor.soap.tools.Java2WSDL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Messages round-trip without HTTP: a client-side Method (as the generated stubs use it) is
 * filled with toSoap, written as text, handed to GenericAdaptorImpl, which parses it, calls the
 * class through ia.Reflection and writes the response, which the client Method parses back.
 */
public class RoundTripTest {
    /**
     * Set once in describe before any test runs, then read by several tests as the reference
     * services.
     */
    static Service wsdl, scl;
    /**
     * Tests read the text of these files to build variants (unprefixed types, split WSDL, split
     * SCL).
     */
    static File wsdlFile, sclFile;

    /**
     * Each description is written to a temp file that is deleted at JVM exit. The stream is closed
     * before Service.getInstance reads the file, so the parser sees complete output.
     */
    @BeforeClass
    public static void describe() throws Exception {
        wsdlFile = File.createTempFile("calc", ".wsdl");
        wsdlFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(wsdlFile)) {
            new Java2WSDL("urn:calc", out, null, null).compile(new String[] { Calc.class.getName() },
                    "http://localhost/calc", null, null, null, null, null);
        }
        wsdl = Service.getInstance(wsdlFile.getPath());
        sclFile = File.createTempFile("calc", ".scl");
        sclFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(sclFile)) {
            new Java2SCL("urn:calc", out).compile(new String[] { Calc.class.getName() });
        }
        scl = Service.getInstance(sclFile.getPath());
    }

    /** A description in the internal form: the method elements hold the schema's XML form. */
    static final String SERVICES = "<services><Calc>"
            + "<move address='http://localhost/calc' action='' reqName='move' reqURI='urn:calc' respName='moveResponse' respURI='urn:calc'>"
            + "<param name='p0' dir='1' nullable='true' ref='false'><type id='0' name='Point' namespace='urn:calc' kind='1'>"
            + "<member name='x'><type id='1' name='int' namespace='" + Constants.XSD_NS + "' base='int'/></member>"
            + "<member name='y'><type idref='1'/></member>"
            + "<member name='label' nullable='true'><type name='string' base='string'/></member></type></param>"
            + "<param name='p1' dir='1'><type idref='1'/></param>"
            + "<param name='result' dir='4' nullable='true'><type idref='0'/></param>"
            + "</move></Calc></services>";

    /** The client Method of op of port Calc, its parameters filled with toSoap as the stubs do. */
    static Method method(Service svc, String op, Object... args) throws Exception {
        // The op name doubles as the assertion message, so a missing operation shows which one it
        // was.
        Method m = svc.getMethod("Calc", op, "");
        assertNotNull(op, m);
        QualifiedValue[] params = m.getParams();
        // One map is passed to every parameter's toSoap, so all parameters of a single call share
        // it.
        Map refMap = new HashMap();
        // Only the first args.length parameters are filled; for move(p, 10), p0 gets p and p1 gets
        // 10, and the result parameter is left for the response.
        for (int i = 0; i < args.length; i++)
            params[i].toSoap(args[i], new SOAPStubMapper(), refMap, null);
        return m;
    }

    /** The request message of m as text, with a header member if one is given. */
    static String request(Method m, Element header) throws Exception {
        SOAPMessage msg = m.getMessage(null);
        // importNode is needed because a DOM node from another document cannot be appended to the
        // message's document directly.
        if (header != null)
            msg.addHeaderMember((Element) msg.getDocument().importNode(header, true));
        StringWriter w = new StringWriter();
        msg.toStream(w);
        return w.toString();
    }

    static Element element(String xml) throws Exception {
        // Used for header elements and for reading a CrunchedSchema back from its XML text.
        return DOM.loadDocument(new InputSource(new StringReader(xml)), true).getDocumentElement();
    }

    /** Calls op of port Calc of svc through the generic adaptor and returns the client Method. */
    static Method call(Service svc, String op, Object... args) throws Exception {
        Method client = method(svc, op, args);
        // Binds port Calc to ia.Reflection, with the class name of Calc as that adaptor's
        // configuration.
        GenericAdaptor.PortConfig pc = new GenericAdaptor.PortConfig();
        pc.portName = "Calc";
        pc.iaClass = com.garnetor.soap.ia.Reflection.class;
        pc.iaConfig = Calc.class.getName();
        // A new adaptor for each call, so no state carries over between calls or tests.
        GenericAdaptorImpl ga = new GenericAdaptorImpl();
        ga.configure(svc, new GenericAdaptor.PortConfig[] { pc }, null, null, null);
        StringBuffer response = new StringBuffer();
        byte[] bytes = request(client, null).getBytes("UTF-8");
        // The SOAPAction value is an empty string in quotes, matching the empty action of every
        // description used here.
        ga.handleRequest(new ByteArrayInputStream(bytes), bytes.length, "\"\"", response);
        // The response is parsed into the same client Method, so its return value, out parameters
        // and fault come from the adaptor's reply.
        client.parseMessage(SOAPMessage.parse(new ByteArrayInputStream(response.toString().getBytes("UTF-8")), null), true);
        return client;
    }

    /** Parses a description given as text. */
    static Service parse(String description, String suffix) throws Exception {
        // The suffix (.wsdl, .scl or .xml) is kept in the temp file name.
        File f = File.createTempFile("calc", suffix);
        f.deleteOnExit();
        Files.write(f.toPath(), description.getBytes("UTF-8"));
        return Service.getInstance(f.getPath());
    }

    static Object result(Method m, Class type) throws Exception {
        // A fresh SOAPStubMapper is used for each conversion of the return value to type.
        return m.getReturnValue().toJava(type, new SOAPStubMapper());
    }

    @Test
    public void wsdlPrimitivesStructuresArraysNullAndBase64() throws Exception {
        values(wsdl);
        // schema types named without a prefix, in the schema's default namespace
        String wsdlText = new String(Files.readAllBytes(wsdlFile.toPath()), "UTF-8");
        // Replacing '"xsd:' with '"' drops the prefix from attribute values, so type="xsd:int"
        // becomes type="int".
        values(parse(wsdlText.replace("\"xsd:", "\""), ".wsdl"));
        // a soap:fault that names no fault of the port type
        try {
            // A fault element is added after every soap:operation. The parse must fail, and the
            // message must quote the offending element.
            parse(wsdlText.replace("<soap:operation soapAction=\"\" style=\"rpc\"/>",
                    "<soap:operation soapAction=\"\" style=\"rpc\"/><fault><soap:fault name=\"oops\"/></fault>"), ".wsdl");
            fail();
        } catch (ServiceParsingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("<soap:fault name=\"oops\">"));
        }
    }

    /** Java2WSDL's description with its messages and its port type in two files of their own, which it imports. */
    @Test
    public void wsdlImportingItsMessagesAndPortType() throws Exception {
        String wsdlText = new String(Files.readAllBytes(wsdlFile.toPath()), "UTF-8");
        // The split assumes Java2WSDL writes messages, then the port type, then the binding;
        // substring throws if that order changes.
        int messages = wsdlText.indexOf("<message"), portType = wsdlText.indexOf("<portType"), binding = wsdlText.indexOf("<binding");
        // head is the text before the first message: the root start tag and whatever precedes the
        // messages.
        String head = wsdlText.substring(0, messages);
        File dir = Files.createTempDirectory("wsdl").toFile();
        Files.write(new File(dir, "messages.wsdl").toPath(), (head + wsdlText.substring(messages, portType) + "</definitions>").getBytes("UTF-8"));
        Files.write(new File(dir, "porttype.wsdl").toPath(), (head + wsdlText.substring(portType, binding) + "</definitions>").getBytes("UTF-8"));
        // calc.wsdl keeps the binding and everything after it, including the root end tag, and
        // imports the other two parts.
        Files.write(new File(dir, "calc.wsdl").toPath(), (head + "<import namespace='urn:calc' location='messages.wsdl'/>"
                + "<import namespace='urn:calc' location='porttype.wsdl'/>" + wsdlText.substring(binding)).getBytes("UTF-8"));
        Service imported = Service.getInstance(new File(dir, "calc.wsdl").getPath());
        for (String m : wsdl.getPortMethods("Calc")) {
            // Each entry of getPortMethods has the operation name before its first ':'.
            String op = m.substring(0, m.indexOf(':'));
            assertEquals(wsdl.getMethod("Calc", op, "").getMethodSchema().toString(),
                    imported.getMethod("Calc", op, "").getMethodSchema().toString());
        }
        values(imported);
    }

    @Test
    public void sclPrimitivesStructuresAndNull() throws Exception {
        values(scl);
    }

    @Test
    public void internalDescriptionWithSharedTypes() throws Exception {
        Service internal = parse(SERVICES, ".xml");
        // The .xml internal form is read by InternalParser.
        assertTrue(internal instanceof InternalParser);
        Point p = new Point();
        p.y = 7;
        // p.x is 0, so move(p, 3) gives x 3, and y stays 7.
        Point moved = (Point) result(call(internal, "move", p, 3), Point.class);
        assertEquals(3, moved.x);
        assertEquals(7, moved.y);
        // the XML form reads back into the same form
        CrunchedSchema schema = internal.getMethod("Calc", "move", "").getMethodSchema();
        String xml = schema.toString();
        // The schema is rebuilt from its own XML, which must read back to the same text.
        CrunchedSchema again = new CrunchedSchema(element(xml));
        assertEquals(xml, again.toString());
        // Both places use idref='1', so they must resolve to one shared type object, not two equal
        // ones.
        assertSame(again.getParam("p0").type.getMember("x").type, again.getParam("p1").type);
    }

    /** An SCL contract with an array type, which Java2SCL does not write. */
    static final String ARRAY_SCL = "<contract xmlns='" + Constants.SCL_NAMESPACE_URI + "' xmlns:soap='"
            + Constants.SCL_SOAP_NAMESPACE_URI + "' xmlns:tns='urn:calc' xmlns:enc='" + Constants.SOAPENC_NS
            + "' xmlns:xsd='" + Constants.XSD_NS + "' targetNamespace='urn:calc'>"
            + "<message name='reverseRequest'><element ref='tns:reverse'/></message>"
            + "<message name='reverseResponse'><element ref='tns:reverseResponse'/></message>"
            + "<port name='Calc'><binding><soap:service/><requestResponse name='reverse'><soap:parameter name='p0'/>"
            + "<request messageRef='reverseRequest'/><response messageRef='reverseResponse'/></requestResponse></binding></port>"
            + "<schema xmlns='" + Constants.XSD_NS + "' targetNamespace='" + Constants.SOAPENC_NS + "'><complexType name='Array'/></schema>"
            + "<schema xmlns='" + Constants.XSD_NS + "' targetNamespace='urn:calc'>"
            + "<complexType name='ArrayOfInt' base='enc:Array'><element name='item' type='xsd:int'/></complexType>"
            + "<element name='reverse'><complexType><element name='p0' nullable='true' type='tns:ArrayOfInt'/></complexType></element>"
            + "<element name='reverseResponse'><complexType><element name='result' nullable='true' type='tns:ArrayOfInt'/></complexType></element>"
            + "</schema></contract>";

    @Test
    public void sclArray() throws Exception {
        Service svc = parse(ARRAY_SCL, ".scl");
        // reverse of [1, 2, 3] gives [3, 2, 1].
        assertArrayEquals(new int[] { 3, 2, 1 }, (int[]) result(call(svc, "reverse", new int[] { 1, 2, 3 }), int[].class));
        // a contract root without a namespace is accepted, as by a parser registered for such roots
        assertEquals(0, new SCL(null, element("<contract/>").getOwnerDocument(), null).getPorts().length);
        // the array type with a custom serializer: as base64
        File f = File.createTempFile("bytes", ".scl");
        f.deleteOnExit();
        // Renames the operation, messages and elements from reverse to bytes and the item type to
        // xsd:byte; the array type keeps the name ArrayOfInt.
        Files.write(f.toPath(), ARRAY_SCL.replace("reverse", "bytes").replace("xsd:int", "xsd:byte").getBytes("UTF-8"));
        JavaSerializationRepository sr = new JavaSerializationRepository();
        // The key is the type's namespace and name followed by "[]", so the serializer applies to
        // the array type.
        sr.add("urn:calc:ArrayOfInt[]", new ByteArraySerializer(), new ByteArraySerializer());
        svc = Service.getInstance(f.getPath(), sr);
        // The bytes 0, -1 and 42 must come back unchanged through the custom serializer.
        assertArrayEquals(new byte[] { 0, -1, 42 }, (byte[]) result(call(svc, "bytes", new byte[] { 0, -1, 42 }), byte[].class));
    }

    /**
     * Java2SCL's contract with its schema moved to a file of its own, which the contract imports; and
     * a contract that imports that schema and a contract of another namespace holding the messages
     * (one of them declared apart from its definition) and the binding, to which two ports refer,
     * each with a requestResponse of its own.
     */
    @Test
    public void sclImportingItsSchema() throws Exception {
        String contract = new String(Files.readAllBytes(sclFile.toPath()), "UTF-8");
        // from and to enclose the first schema element, end tag included.
        int from = contract.indexOf("<schema"), to = contract.indexOf("</schema>") + "</schema>".length();
        int messages = contract.indexOf("<message"), port = contract.indexOf("<port");
        String head = contract.substring(0, messages);
        File dir = Files.createTempDirectory("scl").toFile();
        Files.write(new File(dir, "calc-schema.xsd").toPath(), contract.substring(from, to).getBytes("UTF-8"));
        // The import is inserted right after the first '>' of the contract text.
        Files.write(new File(dir, "calc.scl").toPath(), (contract.substring(0, from) + contract.substring(to))
                .replaceFirst(">", "><import namespace='urn:calc' location='calc-schema.xsd'/>").getBytes("UTF-8"));
        // binding.scl moves to namespace urn:calc:b. addRequest is declared empty there, then
        // given its content in a separate message that refers to it. The port's binding content
        // becomes a named binding, CalcBinding.
        Files.write(new File(dir, "binding.scl").toPath(), (head.replace("targetNamespace=\"urn:calc\"", "targetNamespace=\"urn:calc:b\"")
                + contract.substring(messages, port).replace("<message name=\"addRequest\">", "<message name=\"addRequest\"/><message ref=\"addRequest\">")
                + "<binding name='CalcBinding'>" + contract.substring(contract.indexOf("<binding>") + "<binding>".length(), contract.indexOf("</binding>"))
                + "</binding></contract>").getBytes("UTF-8"));
        // A binding that refers to CalcBinding and gives its own requestResponse for add; each
        // port of refs.scl gets a copy of it.
        String ref = "<binding xmlns:b='urn:calc:b' ref='b:CalcBinding'><requestResponse name='add'>"
                + "<soap:parameter name='p0'/><soap:parameter name='p1'/></requestResponse></binding>";
        Files.write(new File(dir, "refs.scl").toPath(), (head + "<import namespace='urn:calc' location='calc-schema.xsd'/>"
                + "<import namespace='urn:calc:b' location='binding.scl'/><port name='Calc2'>" + ref + "</port><port name='Calc'>" + ref
                + "</port></contract>").getBytes("UTF-8"));
        Service imported = Service.getInstance(new File(dir, "calc.scl").getPath());
        Service refs = Service.getInstance(new File(dir, "refs.scl").getPath());
        // These are parallel to ports: imported's Calc, refs' Calc and refs' Calc2 are each
        // checked against scl's Calc.
        Service[] services = { imported, refs, refs };
        String[] ports = { "Calc", "Calc", "Calc2" };
        for (int i = 0; i < ports.length; i++) {
            assertArrayEquals(scl.getPortMethods("Calc"), services[i].getPortMethods(ports[i]));
            for (String m : scl.getPortMethods("Calc")) {
                String op = m.substring(0, m.indexOf(':'));
                assertEquals(scl.getMethod("Calc", op, "").getMethodSchema().toString(),
                        services[i].getMethod(ports[i], op, "").getMethodSchema().toString());
            }
        }
        values(imported);
        values(refs);
    }

    static void values(Service svc) throws Exception {
        // 2 + 3 = 5.
        assertEquals(5, ((Integer) result(call(svc, "add", 2, 3), int.class)).intValue());

        Point p = new Point();
        p.x = 1;
        p.y = 2;
        // The label holds XML's special characters, so it checks escaping in both directions.
        p.label = "a & <b>";
        // move adds 10 to x (1 becomes 11) and keeps y and label.
        Point moved = (Point) result(call(svc, "move", p, 10), Point.class);
        assertEquals(11, moved.x);
        assertEquals(2, moved.y);
        assertEquals("a & <b>", moved.label);

        // The cast passes one null argument; without it, varargs would receive a null array.
        assertNull(result(call(svc, "echo", (Object) null), String.class));
        // The char result is compared by its code, that of 'A'.
        assertEquals('A', ((Number) result(call(svc, "initial", "A"), char.class)).intValue());
        if (svc instanceof SCL)
            return; // Java2SCL writes no array types
        assertArrayEquals(new int[] { 3, 2, 1 }, (int[]) result(call(svc, "reverse", new int[] { 1, 2, 3 }), int[].class));
        assertArrayEquals(new byte[] { 0, -1, 42 }, (byte[]) result(call(svc, "bytes", new byte[] { 0, -1, 42 }), byte[].class));
    }

    @Test
    public void multiReferenceValueIsOneObject() throws Exception {
        Point p = new Point();
        p.label = "shared";
        // The server's twice returns one Point in two slots, and after parsing both slots must be
        // the same instance.
        Point[] two = (Point[]) result(call(wsdl, "twice", p), Point[].class);
        assertEquals(2, two.length);
        assertEquals("shared", two[0].label);
        assertSame(two[0], two[1]);
    }

    /** The encoding's constructs, through the SOAPConstruct interface of a message. */
    @Test
    public void constructsShareData() throws Exception {
        // The cast picks the Class constructor for a null argument.
        SOAPConstruct m = new SOAPMessage((Class) null).getBodyConstruct().createMethod("m", "urn:calc");
        Object data = new Object();
        m.createStruct("a", null, null, null, data);
        // the same data again, now typed: a reference to the first
        assertTrue(m.createStruct("b", null, "Point", "urn:calc", data).isReference());
        // as another kind: refused
        assertNull(m.createPrimitive("c", null, "string", Constants.XSD_NS, "v", data));
        // read: the body's second element is found again by its id
        SOAPMessage msg = SOAPMessage.parse(new ByteArrayInputStream(("<e:Envelope xmlns:e='" + Constants.SOAPENV_NS + "'><e:Body>"
                + "<m:m xmlns:m='urn:calc'><a href='#x'/></m:m><p id='x'/></e:Body></e:Envelope>").getBytes("UTF-8")), null);
        SOAPConstruct first = msg.getBodyConstruct().getFirstConstruct();
        // Data set on p must be the data found through a, showing the href resolves to that same
        // construct.
        first.getNextConstruct().setData(data);
        assertSame(data, first.getConstructByName("a", null).getData());
    }

    @Test
    public void exceptionBecomesFaultWithDetail() throws Exception {
        Method m = call(wsdl, "fail", "boom");
        assertTrue(m.isFault());
        Throwable t = m.getFaultException();
        assertTrue(t instanceof SOAPApplicationException);
        assertTrue(t.getMessage(), t.getMessage().contains("boom"));
        // an exception without a message
        t = call(wsdl, "fail", (Object) null).getFaultException();
        assertEquals(IllegalStateException.class.getName(), ((SOAPApplicationException) t).getType());
    }
}
