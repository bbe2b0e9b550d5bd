/*
 * Builds client stubs once for all tests: it starts an embedded Jetty, writes a WSDL, an SCL
 * contract and an internal description for the test services, registers an adaptor for each and
 * has the servlet reload its configuration. ServiceCompiler then writes stub sources into the
 * packages wsdl, scl, io, h and hc, and the system Java compiler turns them into classes loaded by
 * a child of the test's class loader. Tests call stub methods by name through reflection, because
 * the stub classes exist only at run time. The static fields are set only in the setup and shared
 * by every test; the server stops after the last one.
 */
package com.garnetor.soap;

import static org.junit.Assert.*;

import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.testsvc.Calc;
import com.garnetor.soap.testsvc.Notes;
import com.garnetor.soap.testsvc.Point;
import com.garnetor.soap.testsvc.Stamp;
import com.garnetor.soap.tools.CompilationException;
import com.garnetor.soap.tools.Java2SCL;
import com.garnetor.soap.tools.Java2WSDL;
import com.garnetor.soap.tools.ServiceCompiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client stubs end to end: ServiceCompiler writes stubs from a WSDL written by Java2WSDL, an SCL
 * contract written by Java2SCL and an internal description; javax.tools compiles them, and they
 * call the servlet in an embedded Jetty.
 */
public class ClientStubTest {
    /**
     * Embedded server shared by all tests, stopped in stop.
     */
    static JettyFixture jetty;
    /**
     * src holds the generated stub sources; wsdl is the description written for the /calc port.
     */
    static File src, wsdl;
    /**
     * A child of the test's class loader, so stubs and tests share one copy of the runtime and
     * test classes and casts to SOAPStub or Point work.
     */
    static ClassLoader stubs;
    /** An address where nothing listens. */
    static final String DEAD = "http://localhost:1/soap/calc";
    static final String XSD = Constants.XSD_NS;

    /**
     * In/out and out parameters, a header, a fault, a method described as void and one the class
     * lacks; the return value comes first. A second port's stub class is named __Clock.
     */
    static final String INTERNAL = "<services><Calc>"
            + "<move address='ADDRESS' action='' reqName='move' reqURI='urn:calc' respName='moveResponse' respURI='urn:calc'>"
            + "<reqHeader name='stamp' namespace='urn:stamp'/><respHeader name='stamp' namespace='urn:stamp'/>"
            + "<param name='result' dir='4' nullable='true'>POINT</param>"
            + "<param name='p' dir='3' nullable='true'><type idref='0'/></param>"
            + "<param name='dx' dir='1'><type idref='1'/></param></move>"
            + "<twice address='ADDRESS' action='' reqName='twice' reqURI='urn:calc' respName='twiceResponse' respURI='urn:calc'>"
            + "<param name='result' dir='4' nullable='true'><type name='Point' namespace='urn:calc' kind='2' dims='1'>"
            + "<member name='item' nullable='true'>POINT</member></type></param>"
            + "<param name='p' dir='2' nullable='true'><type idref='0'/></param></twice>"
            + "<fail address='ADDRESS' action='' reqName='fail' reqURI='urn:calc' respName='failResponse' respURI='urn:calc'>"
            + "<param name='result' dir='4'><type name='int' namespace='" + XSD + "' base='int'/></param>"
            + "<param name='message' dir='1' nullable='true'><type name='string' namespace='" + XSD + "' base='string'/></param>"
            + "<fault name='exceptionType' namespace='urn:garnetor:exception'><type name='string' namespace='" + XSD + "' base='string'/></fault></fail>"
            + "<add address='ADDRESS' action='' reqName='add' reqURI='urn:calc' respName='addResponse' respURI='urn:calc'>"
            + "<param name='a' dir='1'><type id='0' name='int' namespace='" + XSD + "' base='int'/></param><param name='b' dir='1'><type idref='0'/></param></add>"
            + "<missing address='ADDRESS' action='' reqName='missing' reqURI='urn:calc' respName='missingResponse' respURI='urn:calc'/>"
            + "</Calc><_Clock><now address='ADDRESS' action='' reqName='now' reqURI='urn:calc' respName='nowResponse' respURI='urn:calc'/>"
            + "</_Clock></services>";
    /**
     * Point struct for the internal description; it defines type ids 0 and 1, and the first POINT
     * placeholder in move comes before the idref='0' and idref='1' that reuse them.
     */
    static final String POINT = "<type id='0' name='Point' namespace='urn:calc' kind='1'>"
            + "<member name='x'><type id='1' name='int' namespace='" + XSD + "' base='int'/></member>"
            + "<member name='y'><type idref='1'/></member>"
            + "<member name='label' nullable='true'><type name='string' namespace='" + XSD + "' base='string'/></member></type>";
    /**
     * Binds the Stamp processor to header stamp in urn:stamp; the servlet uses it for /calcio and
     * ServiceCompiler's -c for the io and hc stubs.
     */
    static final String STAMP = "<headers><port><service>"
            + "<processor name='" + Stamp.class.getName() + "' header='stamp' headerNS='urn:stamp'/></service></port></headers>";

    /**
     * Everything is written into the Jetty webapp, so the servlet and ServiceCompiler read the
     * very same service files.
     */
    @BeforeClass
    public static void generateAndCompile() throws Exception {
        jetty = new JettyFixture();
        // the test services and header processor, as the servlet loads them
        jetty.copyTestServices();
        jetty.file("services").mkdirs();
        wsdl = jetty.file("services/calc.wsdl");
        try (FileOutputStream out = new FileOutputStream(wsdl)) {
            // The address written into the WSDL is /calc on this server, so wsdl stubs reach it
            // without setAddress.
            new Java2WSDL("urn:calc", out, null, null).compile(new String[] { Calc.class.getName() },
                    jetty.url("/calc"), null, null, null, null, null);
        }
        // every method with a request header, ping one-way
        File headed = jetty.file("services/calch.wsdl");
        try (FileOutputStream out = new FileOutputStream(headed)) {
            // The header is given as its namespace urn:stamp and its name stamp joined by a colon.
            new Java2WSDL("urn:calc", out, null, null).compile(new String[] { Calc.class.getName() },
                    jetty.url("/calch"), null, null, null, null, Arrays.asList("urn:stamp:stamp"));
        }
        // Java2SCL writes no address: the stubs get two, the first one dead
        ByteArrayOutputStream scl = new ByteArrayOutputStream();
        new Java2SCL("urn:notes", scl).compile(new String[] { Notes.class.getName() });
        // The dead address goes first, so every notes call must move on to the live second one.
        jetty.write("services/notes.scl", scl.toString("UTF-8").replace("<soap:service/>", "<soap:service/>"
                + "<soap:address location='" + DEAD + "'/><soap:address location='" + jetty.url("/notes") + "'/>"));
        // Each POINT placeholder gets the Point type, each ADDRESS the /calcio URL.
        jetty.write("services/calcio.xml", INTERNAL.replace("POINT", POINT).replace("ADDRESS", jetty.url("/calcio")));
        jetty.write("WEB-INF/etc/stamp.xml", STAMP);
        // Four adaptors, all with the Reflection implementation adaptor; only /calcio gets header
        // processors.
        jetty.write("WEB-INF/etc/ServletDispatcher.conf", "<dispatcher>" + adaptor("/calc", "calc.wsdl", "Calc", Calc.class, "")
                + adaptor("/calch", "calch.wsdl", "Calc", Calc.class, "") + adaptor("/notes", "notes.scl", "Notes", Notes.class, "")
                + adaptor("/calcio", "calcio.xml", "Calc", Calc.class, " headers='/WEB-INF/etc/stamp.xml'") + "</dispatcher>");
        // The servlet picks up the new configuration only on reconfig, and its reply must report
        // success.
        assertTrue(jetty.get("?action=reconfig").body.contains("success=\"true\""));

        File work = Files.createTempDirectory("stubs").toFile();
        src = new File(work, "src");
        // Without -i the wsdl package also gets a CalcImpl.java skeleton, which
        // wsdlStubsCallTheServlet checks.
        ServiceCompiler.main(new String[] { "-p", "wsdl", "-d", src.getPath(), "-b", "com.garnetor.soap.soapenc.BodyConstruct", wsdl.getPath() });
        ServiceCompiler.main(new String[] { "-i", "-p", "scl", "-d", src.getPath(), jetty.file("services/notes.scl").getPath() });
        File sers = new File(work, "sers.xml"), map = new File(work, "map.xml");
        // Names Rethrow as exception deserializer for the fault detail that fail declares, so the
        // io stubs throw the server's exception type.
        Files.write(sers.toPath(), ("<javaSerializers><javaSerializer excDeserializer='com.garnetor.soap.testsvc.Rethrow'>"
                + "urn:garnetor:exception:exceptionType</javaSerializer></javaSerializers>").getBytes("UTF-8"));
        // Maps urn:calc:Point to the test's Point, so no Point class is generated for io.
        Files.write(map.toPath(), ("<mappings><mapping qname='urn:calc:Point'>" + Point.class.getName() + "</mapping></mappings>").getBytes("UTF-8"));
        ServiceCompiler.main(new String[] { "-v", "-p", "io", "-d", src.getPath(), "-c", jetty.file("WEB-INF/etc/stamp.xml").getPath(),
                "-S", sers.getPath(), "-m", map.getPath(), jetty.file("services/calcio.xml").getPath() });

        // stubs with no processor for the header, and with one that declares HeaderProcessingException
        ServiceCompiler.main(new String[] { "-i", "-p", "h", "-d", src.getPath(), headed.getPath() });
        ServiceCompiler.main(new String[] { "-i", "-p", "hc", "-d", src.getPath(), "-c", jetty.file("WEB-INF/etc/stamp.xml").getPath(),
                headed.getPath() });

        File classes = new File(work, "classes");
        classes.mkdirs();
        // The class path is relative to the working directory, so the test expects to run from the
        // project root with main and test classes already built.
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", classes.getPath(), "-cp", "target/classes" + File.pathSeparator + "target/test-classes"));
        // Sources from all five packages are compiled in a single run.
        args.addAll(Files.walk(src.toPath()).filter(p -> p.toString().endsWith(".java")).map(Object::toString).collect(Collectors.toList()));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // javac returns 0 only when compilation succeeds; the null streams mean the standard
        // console streams.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
        stubs = new URLClassLoader(new URL[] { classes.toURI().toURL() }, ClientStubTest.class.getClassLoader());
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    /**
     * Builds one adaptor element using the Reflection implementation adaptor; attrs is pasted in
     * as is, so it must start with a space, and an sd of calc.wsdl becomes /services/calc.wsdl.
     */
    static String adaptor(String url, String sd, String port, Class clazz, String attrs) {
        return "<adaptor url='" + url + "' sd='/services/" + sd + "'" + attrs + "><service portName='" + port
                + "' IA='com.garnetor.soap.ia.Reflection'>" + clazz.getName() + "</service></adaptor>";
    }

    /**
     * Loads by binary name, such as wsdl.Calc, and runs the no-argument constructor.
     */
    static SOAPStub stub(String name) throws Exception {
        return (SOAPStub) stubs.loadClass(name).getDeclaredConstructor().newInstance();
    }

    /** Calls the stub method of that name; what it throws is rethrown as it is. */
    static Object call(Object stub, String name, Object... args) throws Exception {
        // The first public method with that name is taken and overloads are not told apart;
        // Method.invoke boxes and unboxes primitives, so call(calc, "add", 2, 3) returns an
        // Integer.
        for (java.lang.reflect.Method m : stub.getClass().getMethods())
            if (m.getName().equals(name))
                try {
                    return m.invoke(stub, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets tests catch the stub's own exception types.
                    throw (Exception) e.getCause();
                }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void wsdlStubsCallTheServlet() throws Exception {
        // No -i was given for the wsdl package, so the implementation skeleton was written.
        assertTrue(new File(src, "wsdl/CalcImpl.java").exists());
        PrintStream stdout = System.out;
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        try {
            // -l prints to System.out, so it is swapped for a buffer and restored in finally even
            // if the listing fails.
            System.setOut(new PrintStream(listing, true, "UTF-8"));
            ServiceCompiler.main(new String[] { "-l", wsdl.getPath() });
        } finally {
            System.setOut(stdout);
        }
        String list = listing.toString("UTF-8");
        // Each method is listed with port, name, action and address, followed by its schema.
        assertTrue(list, list.contains("PORT='Calc' METHOD='add' ACTION=''\nADDRESS='" + jetty.url("/calc") + "'\n<schema reqName=\"add\""));

        SOAPStub calc = stub("wsdl.Calc");
        assertEquals(5, call(calc, "add", 2, 3));
        // This Point is generated in package wsdl, so its fields are set reflectively; y stays 0.
        Class pointClass = stubs.loadClass("wsdl.Point"); // a helper class
        Object p = pointClass.getDeclaredConstructor().newInstance();
        pointClass.getField("x").set(p, 1);
        // The characters & and < must survive XML escaping in both directions.
        pointClass.getField("label").set(p, "a & <b>");
        // The returned point has x moved by dx: 1 + 10 gives 11.
        Object moved = call(calc, "move", p, 10);
        assertEquals(11, pointClass.getField("x").get(moved));
        assertEquals("a & <b>", pointClass.getField("label").get(moved));
        assertArrayEquals(new int[] { 3, 2, 1 }, (int[]) call(calc, "reverse", new int[] { 1, 2, 3 }));
        assertNull(call(calc, "echo", (Object) null));
        // -1 checks a byte with its top bit set.
        assertArrayEquals(new byte[] { 0, -1, 42 }, (byte[]) call(calc, "bytes", new byte[] { 0, -1, 42 }));
        Object[] two = (Object[]) call(calc, "twice", p);
        // Both items come back as one object, so a shared reference survives deserialization.
        assertSame(two[0], two[1]);
        try {
            call(calc, "fail", "boom");
            fail();
        } catch (SOAPApplicationException e) {
            // Without an exception deserializer the fault arrives as SOAPApplicationException
            // naming the server's exception class.
            assertEquals("java.lang.IllegalStateException", e.getType());
            assertEquals("boom", e.getMessage());
        }
        // a dead address of its own, then the built-in one
        calc.setAddress(DEAD);
        assertEquals(7, call(calc, "add", 3, 4));
    }

    @Test
    public void sclStubsCarryAttachmentsBothWays() throws Exception {
        assertFalse(new File(src, "scl/NotesImpl.java").exists()); // -i
        SOAPStub notes = stub("scl.Notes");
        assertNull(call(notes, "note", (Object) null)); // after the dead built-in address, the next one
        Hashtable context = notes.getCallContext();
        assertNull(context.get(MIMESupport.CONTEXT_STREAM));
        // These three entries describe one attachment sent with the next call: its stream, content
        // type and content ID.
        context.put(MIMESupport.CONTEXT_STREAM, new ByteArrayInputStream("attached".getBytes("UTF-8")));
        context.put(MIMESupport.CONTEXT_CONTENT_TYPE, "text/plain");
        context.put(MIMESupport.CONTEXT_CONTENT_ID, "<a1>");
        // The service answers with the attachment's type and text, so both reached it.
        assertEquals("text/plain: attached", call(notes, "note", "the reply"));
        // After the call the context holds the reply's attachment, ID <reply>, instead of the one
        // sent.
        context = notes.getCallContext();
        assertEquals("<reply>", context.get(MIMESupport.CONTEXT_CONTENT_ID));
        assertEquals("the reply", new String(((InputStream) context.get(MIMESupport.CONTEXT_STREAM)).readAllBytes(), "UTF-8"));
    }

    @Test
    public void internalDescriptionInOutOutHeadersAndExceptionDeserializer() throws Exception {
        assertFalse(new File(src, "io/Point.java").exists()); // -m maps it to the test's Point
        SOAPStub calc = stub("io.Calc");
        Point p = new Point();
        p.x = 1;
        p.y = 2;
        // The Wrapper's val is sent, then replaced by the returned Point: x 1 + 10 = 11, y 2
        // unchanged.
        SOAPStub.Wrapper inout = SOAPStub.wrap(p);
        Point result = (Point) call(calc, "move", inout, 10);
        assertEquals(11, result.x);
        assertEquals(11, ((Point) inout.val).x);
        assertEquals(2, ((Point) inout.val).y);
        // Stamp.received is static, so it shows the header passed through both stub and servlet.
        assertEquals("client+server", Stamp.received); // sent by the stub, answered by the servlet
        // an out parameter: the servlet makes a new Point, the stub's value is not sent
        SOAPStub.Wrapper out = SOAPStub.wrap(p);
        // twice returns two items, and x 0 shows val now holds the server's Point rather than p.
        Point[] two = (Point[]) call(calc, "twice", out);
        assertEquals(0, ((Point) out.val).x);
        assertEquals(2, two.length);
        try {
            call(calc, "fail", "boom");
            fail();
        } catch (IllegalStateException e) { // the exception deserializer's type
            assertEquals("boom", e.getMessage());
        }
        // The caller's own call context, kept to check that a stub call swaps it only for the
        // call's duration.
        Hashtable own = CallContext.get();
        // add has no result parameter in the internal description, so the stub returns null.
        assertNull(call(calc, "add", 1, 2));
        assertSame(own, CallContext.get()); // the caller's call context again
        // another thread calls the same stub while this thread is inside a call
        calc._switchCallContext();
        Hashtable[] theirs = new Hashtable[2];
        Thread other = new Thread(() -> {
            theirs[0] = CallContext.get();
            try {
                call(calc, "add", 1, 2);
            } catch (Exception e) {
            }
            theirs[1] = CallContext.get();
        });
        other.start();
        other.join();
        calc._restoreCallContext();
        assertSame(theirs[0], theirs[1]);
        assertSame(own, CallContext.get());
    }

    @Test
    public void oneWayMethodsWithRequestHeaders() throws Exception {
        // The same WSDL with a request header on every method, compiled without a header processor
        // (h) and with Stamp (hc); ping is one-way and returns null.
        for (String name : new String[] { "h.Calc", "hc.Calc" }) {
            SOAPStub calc = stub(name);
            assertNull(call(calc, "ping"));
            assertEquals(5, call(calc, "add", 2, 3));
        }
    }

    @Test
    public void errorPaths() throws Exception {
        // without -u an existing file stops the run
        try {
            // The wsdl sources already exist from the setup.
            new ServiceCompiler(wsdl.getPath(), false, true, null, null, src.getPath(), null, null).compile(null, "wsdl", null);
            fail();
        } catch (CompilationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
        }
        // a fault without detail
        try {
            // Calc has no method missing, so the server faults with no detail and the stub throws
            // the plain fault type.
            call(stub("io.Calc"), "missing");
            fail();
        } catch (SOAPStubFaultException e) {
            assertFalse(e instanceof SOAPApplicationException);
            assertTrue(e.fault.getFaultString(), e.fault.getFaultString().contains("No suitable method found: missing"));
        }
        SOAPStub calc = stub("wsdl.Calc");
        calc.setAddress(DEAD);
        // With built-in addresses off, the dead address is the only one tried.
        calc.useBuiltinAddresses = false;
        try {
            call(calc, "add", 1, 2);
            fail();
        } catch (SOAPStubNoAddressException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("All addresses failed"));
        }
        // With no address at all the call fails before any connection.
        calc.setAddress(null);
        try {
            call(calc, "add", 1, 2);
            fail();
        } catch (SOAPStubNoAddressException e) {
            assertEquals("No address to connect to.", e.getMessage());
        }
    }
}
