/*
 * Tests the Java2WSDL, Java2SCL, SCLCompilerC and Sleep tools, calling main in this JVM or,
 * through run, in a child JVM whose exit code and output are captured. ToolItem, ToolShop and
 * ToolClock are the input classes the tools describe. Generated WSDL and SCL files are read back
 * with Service.getInstance, and the generated C++ files are checked by text search. Each test
 * writes its inputs and outputs under the TemporaryFolder root.
 */
package com.garnetor.soap.tools;

import static org.junit.Assert.*;

import com.garnetor.soap.CrunchedSchema;
import com.garnetor.soap.Method;
import com.garnetor.soap.Service;
import com.garnetor.soap.testsvc.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Classes for the tools to describe: ports ToolShop and ToolClock, a structure ToolItem. */
class ToolItem {
    /**
     * Its two fields make the two members that test java2wsdl expects for the parameter of put.
     */
    public String name;
    public int count;
}

/**
 * Each public method becomes an operation of the ToolShop port; java2wsdl drops secret and renames
 * echo.
 */
class ToolShop {
    public int add(int a, int b) { return a + b; }
    public Point move(Point p, int dx) { return p; }
    public ToolItem put(ToolItem item) { return item; }
    public String echo(String s) { return s; }
    public String secret(String s) { return s; }
}

/**
 * The two overloads of now check how the tools name a second method of the same name; java2scl
 * expects the overload as now0.
 */
class ToolClock {
    public long now() { return 0; }
    public long now(int zone) { return zone; }
}

/** The command-line tools, run through their main methods as the README runs them. */
public class ToolsTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Writes text as UTF-8 into the temporary folder, replacing any file of that name.
     */
    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** The type of the first in parameter; the WSDL parser names parameters by their elements. */
    static CrunchedSchema.Type firstParam(Method m) {
        // A member whose dir is 1 is taken as an in parameter; the first one found wins, and null
        // comes back if there is none.
        for (Object o : m.getMethodSchema().getParamsList())
            if (((CrunchedSchema.Member) o).dir == 1)
                return ((CrunchedSchema.Member) o).type;
        return null;
    }

    @Test
    public void java2wsdl() throws Exception {
        // Output paths only; Java2WSDL creates both files.
        File wsdl = new File(tmp.getRoot(), "shop.wsdl"), map = new File(tmp.getRoot(), "map.xml");
        // Binds Point to the qualified name urn:geo:Spot, so the WSDL names that type Spot in
        // namespace urn:geo.
        File types = write("types.xml", "<types><type class='" + Point.class.getName() + "'>urn:geo:Spot</type></types>");
        // Registers ByteArraySerializer for urn:geo:Spot, which the later assertions expect to
        // leave Spot with no members.
        File sers = write("sers.xml", "<javaSerializers><javaSerializer serializer='"
                + com.garnetor.soap.serialization.ByteArraySerializer.class.getName() + "'>urn:geo:Spot</javaSerializer></javaSerializers>");
        // Excluded and renamed methods are identified by Method.toString; the last three arguments
        // are the target namespace and the two classes.
        Java2WSDL.main(new String[] { "-o", wsdl.getPath(), "-m", map.getPath(), "-t", types.getPath(), "-S", sers.getPath(),
                "-u", "http://localhost:8080/soap/shop", "-H", "urn:h:Auth",
                "-x", ToolShop.class.getMethod("secret", String.class).toString(),
                "-r", ToolShop.class.getMethod("echo", String.class).toString(), "say",
                "urn:shop", ToolShop.class.getName(), ToolClock.class.getName() });
        // Parses the generated WSDL back, so the assertions check what a client would see.
        Service svc = Service.getInstance(wsdl.getPath());
        // the bodies are SOAP-encoded, as their encodingStyle says
        assertFalse(read(wsdl).contains("use=\"literal\""));
        assertTrue(read(wsdl).contains("use=\"encoded\""));

        Method add = svc.getMethod("ToolShop", "add", "");
        assertEquals("http://localhost:8080/soap/shop", add.getAddresses()[0]);
        assertEquals("int", add.getParams()[0].getType());
        // The -H value urn:h:Auth comes back split at its last colon: name Auth, namespace urn:h.
        assertArrayEquals(new String[] { "Auth", "urn:h" }, add.getRequestHeaders());
        assertTrue(svc.hasMethod("ToolShop", "say", ""));
        // Renaming with -r leaves only say, and -x removes secret altogether.
        assertFalse(svc.hasMethod("ToolShop", "echo", ""));
        assertFalse(svc.hasMethod("ToolShop", "secret", ""));
        assertTrue(svc.hasMethod("ToolClock", "now", ""));
        // -t names Point's type, and -S gives it a serializer, so it has no fields
        CrunchedSchema.Type spot = firstParam(svc.getMethod("ToolShop", "move", ""));
        assertEquals("Spot", spot.name);
        assertEquals("urn:geo", spot.namespace);
        assertTrue(spot.getMembersList().isEmpty());
        assertEquals(2, firstParam(svc.getMethod("ToolShop", "put", "")).getMembersList().size());
        String mapping = read(map);
        // ToolItem gets a mapping under the target namespace, as urn:shop:ToolItem; Point, bound
        // by -t, gets none.
        assertTrue(mapping, mapping.contains("<mapping qname=\"urn:shop:ToolItem\">" + ToolItem.class.getName() + "</mapping>"));
        assertFalse(mapping, mapping.contains("Spot"));
    }

    @Test
    public void java2scl() throws Exception {
        File scl = new File(tmp.getRoot(), "shop.scl");
        // Same positional arguments as Java2WSDL, with only -o given.
        Java2SCL.main(new String[] { "-o", scl.getPath(), "urn:shop", ToolShop.class.getName(), ToolClock.class.getName() });
        Service svc = Service.getInstance(scl.getPath());
        assertTrue(svc.hasMethod("ToolClock", "now", ""));
        assertEquals("long", svc.getMethod("ToolClock", "now", "").getReturnValue().getType());
        // The overloaded now needs a distinct operation name, and it appears as now0.
        assertTrue(svc.hasMethod("ToolClock", "now0", "")); // the overload
        Method move = svc.getMethod("ToolShop", "move", "");
        assertEquals("int", move.getParams()[1].getType());
        // The first parameter is looked up under the name p0.
        CrunchedSchema.Type point = move.getMethodSchema().getParam("p0").type;
        assertEquals("Point", point.name);
        assertNotNull(point.getMember("label"));
    }

    /** The string literals of the C initializer after marker, from the schema on, joined and unescaped. */
    static String schemaArgument(String cpp, String marker) {
        // Takes the text from marker to the first ");" after it; if marker is absent, indexOf
        // gives -1 and substring throws, failing the test.
        String call = cpp.substring(cpp.indexOf(marker), cpp.indexOf(");", cpp.indexOf(marker)));
        // Matches one double-quoted literal that may contain backslash escapes; group 1 is its
        // body without the quotes.
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(call);
        StringBuilder b = new StringBuilder();
        for (int i = 0; m.find(); i++)
            if (i >= 3) // name, port and SOAP action come first
                b.append(m.group(1).replaceAll("\\\\(.)", "$1"));
        return b.toString();
    }

    @Test
    public void sclCompilerC() throws Exception {
        File scl = new File(tmp.getRoot(), "shop.scl");
        try (FileOutputStream out = new FileOutputStream(scl)) {
            // Builds the SCL through the Java2SCL constructor rather than main; try-with-resources
            // closes the stream before the compiler reads the file.
            new Java2SCL("urn:shop", out).compile(new Class[] { ToolShop.class, ToolClock.class });
        }
        // -v makes the compiler report each file it creates, -p limits it to the ToolShop port,
        // and Store is the base name of the generated files.
        Result r = run(tmp.getRoot(), null, "com.garnetor.soap.tools.SCLCompilerC", "-v", "-p", "ToolShop", "shop.scl", "Store");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("Creating file StoreIA.cpp"));
        for (String name : new String[] { "Store.h", "Store.cpp", "StoreStructs.h", "StoreStructs.cpp", "StoreIA.h",
                "StoreIA.cpp", "ToolShopImpl.h", "ToolShopImpl.cpp" })
            assertTrue(name, new File(tmp.getRoot(), name).isFile());
        // ToolClock was not selected with -p, so it gets no implementation files.
        assertFalse(new File(tmp.getRoot(), "ToolClockImpl.h").exists());
        assertTrue(read(new File(tmp.getRoot(), "StoreStructs.h")).contains("struct Point : public SCL_HelperStruct"));
        // the adaptor serves the compiled port only, and its dispatcher compares plain literals
        String ia = read(new File(tmp.getRoot(), "StoreIA.cpp"));
        assertFalse(ia, ia.contains("ToolClockImpl"));
        assertTrue(ia, ia.contains("if (msgName.equals(\"put\")) {"));
        // the stub fills each static address table once, not on every call
        String cpp = read(new File(tmp.getRoot(), "Store.cpp"));
        // Each split length is the number of occurrences plus one, so equal lengths mean as many
        // push_back calls as settings of the flag.
        assertEquals(cpp.split("push_back").length, cpp.split("methodInfoAddressesInited = 1;").length);

        // The schema text from the SCL must equal the string literals embedded for put in both the
        // stub and the adaptor.
        String schema = Service.getInstance(scl.getPath()).getMethod("ToolShop", "put", "").getMethodSchema().toString();
        assertEquals(schema, schemaArgument(read(new File(tmp.getRoot(), "Store.cpp")), "SOAP_Method method(\"put\""));
        assertEquals(schema, schemaArgument(read(new File(tmp.getRoot(), "StoreIA.cpp")), "methodInfo(\"put\""));

        // without -u an existing file stops the run
        r = run(tmp.getRoot(), null, "com.garnetor.soap.tools.SCLCompilerC", "-p", "ToolShop", "shop.scl", "Store");
        // The compiler stops with exit code 255 because Store.h from the first run is still there.
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("File Store.h already exists!"));
        // -u lets the same run overwrite the existing files.
        assertEquals(0, run(tmp.getRoot(), null, "com.garnetor.soap.tools.SCLCompilerC", "-u", "-p", "ToolShop", "shop.scl", "Store").code);

        // Point in two namespaces, met in both orders by ports Draw and Paint; Line holds a Point
        String xsd = "xmlns='http://www.w3.org/2001/XMLSchema' xmlns:xsd='http://www.w3.org/2001/XMLSchema'";
        write("geo.scl", "<contract targetNamespace='urn:a' xmlns='urn:garnetor:scl' xmlns:soap='urn:garnetor:scl:soap' xmlns:a='urn:a' xmlns:b='urn:b'>"
                + "<message name='dq'><element ref='a:draw'/></message><message name='dr'><element ref='a:drawResponse'/></message>"
                + "<message name='pq'><element ref='b:paint'/></message><message name='pr'><element ref='b:paintResponse'/></message>"
                + "<port name='Draw'><binding><soap:service/><requestResponse name='draw'><request messageRef='dq'/><response messageRef='dr'/></requestResponse></binding></port>"
                + "<port name='Paint'><binding><soap:service/><requestResponse name='paint'><request messageRef='pq'/><response messageRef='pr'/></requestResponse></binding></port>"
                + "<schema targetNamespace='urn:a' " + xsd + " xmlns:b='urn:b'><complexType name='Point'><element name='x' type='xsd:int'/></complexType>"
                + "<complexType name='Line'><element name='from' type='Point'/></complexType>"
                + "<element name='draw'><complexType><element name='p' type='Point'/><element name='q' type='b:Point'/><element name='l' type='Line'/></complexType></element>"
                + "<element name='drawResponse'><complexType/></element></schema>"
                + "<schema targetNamespace='urn:b' " + xsd + " xmlns:a='urn:a'><complexType name='Point'><element name='label' type='xsd:string'/></complexType>"
                + "<element name='paint'><complexType><element name='p' type='Point'/><element name='q' type='a:Point'/></complexType></element>"
                + "<element name='paintResponse'><complexType/></element></schema></contract>");
        // Without -p every port in the contract is compiled.
        assertEquals(0, run(tmp.getRoot(), null, "com.garnetor.soap.tools.SCLCompilerC", "geo.scl", "Geo").code);
        // The urn:a Point keeps the name Point and the urn:b Point becomes Struct0, the same in
        // both ports even though each meets them in the opposite order.
        assertTrue(read(new File(tmp.getRoot(), "Geo.h")).contains("void draw (Point& _p, Struct0& _q, Line& _l);"));
        assertTrue(read(new File(tmp.getRoot(), "Geo.h")).contains("void paint (Struct0& _p, Point& _q);"));
        // The struct named Point holds int x, so it is the urn:a type.
        assertTrue(read(new File(tmp.getRoot(), "GeoStructs.h")).matches("(?s).*struct Point : public SCL_HelperStruct \\{\\s+int x;.*"));
        // the adaptor frees nested structures that are not nullable, in a local parameter too
        assertTrue(read(new File(tmp.getRoot(), "GeoStructs.cpp")).contains("victims.insert(from)"));
        assertTrue(read(new File(tmp.getRoot(), "GeoIA.cpp")).contains("_l.putMembersInSet(victims);"));
    }

    @Test
    public void sleep() throws Exception {
        // Only a lower bound is checked, because the sleep can overrun.
        long start = System.currentTimeMillis();
        Sleep.main(new String[] { "1" });
        assertTrue(System.currentTimeMillis() - start >= 1000);

        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures stderr so the tool's messages can be checked; autoflush makes them reach buf at
        // once.
        System.setErr(new PrintStream(buf, true));
        try {
            // Both calls must return rather than end the JVM, or the test could not continue to
            // its assertions.
            Sleep.main(new String[] { "x" });
            Sleep.main(new String[0]);
        } finally {
            // Restored in finally so that later tests write to the real stderr even if a call
            // throws.
            System.setErr(err);
        }
        assertTrue(buf.toString(), buf.toString().contains("Unparseable time: x"));
        assertTrue(buf.toString(), buf.toString().contains("Usage: java com.garnetor.soap.tools.Sleep"));
    }

    /** Help, missing arguments and faults end the JVM, so they run in a process of their own. */
    @Test
    public void usageAndFaults() throws Exception {
        // Help ends with exit code 0, while missing arguments and faults end with 255.
        Result r = run(tmp.getRoot(), null, "com.garnetor.soap.tools.Java2WSDL", "-h");
        assertEquals(0, r.code);
        assertTrue(r.out, r.out.contains("Usage: Java2WSDL"));
        // A namespace without any class counts as missing arguments.
        r = run(tmp.getRoot(), null, "com.garnetor.soap.tools.Java2SCL", "urn:shop");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("Usage: Java2SCL"));
        r = run(tmp.getRoot(), null, "com.garnetor.soap.tools.SCLCompilerC");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("Usage: SCLCompilerC"));
        r = run(tmp.getRoot(), null, "com.garnetor.soap.tools.Java2WSDL", "urn:shop", "no.such.Clazz");
        assertEquals(255, r.code);
        assertTrue(r.out, r.out.contains("Fault: Class not found: no.such.Clazz"));
    }

    /**
     * The child's exit code and its combined stdout and stderr.
     */
    public static class Result {
        public int code;
        public String out;
    }

    /**
     * Runs a tool's main (the first argument) in a new JVM on the built classes and the log4j jar,
     * in dir (null: the current one), with stdin as given.
     */
    public static Result run(File dir, String stdin, String... args) throws Exception {
        // The classpath holds target/classes and target/test-classes, relative to the working
        // directory of this JVM, and the jar or folder that Category was loaded from.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath()
                        + File.pathSeparator + new File(Category.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        cmd.addAll(Arrays.asList(args));
        // A null directory runs the child in this JVM's working directory; merging stderr into
        // stdout means one stream carries all output.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Closing the child's stdin sends end of input, so a tool that reads stdin does not wait
        // for more.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null)
                in.write(stdin.getBytes("UTF-8"));
        }
        Result r = new Result();
        // Reads all output before waitFor, so the child cannot block on a full output pipe.
        r.out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        r.code = p.waitFor();
        return r;
    }
}
