/*
 * Describes Java classes as an SCL contract, an XML document, using reflection. Each class becomes
 * a port, with one requestResponse per public method not declared by Object. Each method adds
 * request and response messages, plus schema elements whose parameters and result are typed.
 * Classes that are not simple types become complex types built from their public fields. compile
 * resets the collected state, walks the classes, appends messages, ports and schema to the root in
 * that order, and prints the formatted XML. main turns command-line arguments into a target
 * namespace, class names and an output stream.
 */
package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.dom.DOMWriter;
import com.garnetor.soap.Constants;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Java2SCL {
    private static Category debug =
        Category.getInstance("SOAP.Java2SCL");
    /**
     * Method.equals compares the declaring class, so only methods inherited unchanged from Object
     * are skipped. A class that overrides toString still exposes it as an operation.
     */
    private static Set objectMethods = new HashSet();
    static {
        Method[] methods = Object.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            objectMethods.add(methods[i]);
        }
    }

    private String targetNamespace;
    private OutputStream out;
    /**
     * One parser, created in the static block below, serves all instances. Its creation failure
     * surfaces as a RuntimeException when the class initialises.
     */
    private static DocumentBuilder db;
    private Document doc;
    private Element root;
    private Vector messages = new Vector();
    private Vector ports = new Vector();
    private Vector schemata = new Vector();
    /**
     * typeNames maps a short complex-type name to the full class name. reverseTypeNames maps the
     * other way, so each class gets one complex type and each short name stays unique.
     */
    private Map typeNames = new HashMap();
    private Map reverseTypeNames = new HashMap();
    private Set methodNames = new HashSet();
    /**
     * This is the numeric suffix used to make colliding short type names unique. Being static, it
     * is shared by every instance and is not reset by compile.
     */
    private static int typeCount = 0;

    static {
        try {
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
	    db = dbf.newDocumentBuilder();
	} catch (ParserConfigurationException e) {
	    throw new RuntimeException("ParserConfigurationException: "+
                                       e.getMessage());
	}
    }

    public Java2SCL(String tns, OutputStream out) {
        targetNamespace = tns;
        this.out = out;
    }

    /**
     * Loads each class by name before anything is generated; the first name that cannot be loaded
     * aborts the whole compilation.
     */
    public void compile(String[] classes) throws CompilationException {
        debug.info("");
        Class[] clazzes = new Class[classes.length];
        try {
            for (int i = 0; i < classes.length; i++) {
                clazzes[i] = Class.forName(classes[i]);
            }
        } catch (ClassNotFoundException e) {
            throw new CompilationException("Class not found: "+e.getMessage());
        }
        compile(clazzes);
    }

    /**
     * Compile classes into SCL.
     */
    public void compile(Class[] classes) throws CompilationException {
        debug.info("");
        messages.clear();
        ports.clear();
        schemata.clear();
        typeNames.clear();
        reverseTypeNames.clear();
        
        // Each run builds a new document. methodNames is not cleared here because handleClass
        // clears it for every class.
        doc = db.newDocument();

        root = doc.createElement("contract");
        root.setAttribute("xmlns", Constants.SCL_NAMESPACE_URI);
        root.setAttribute("xmlns:soap", Constants.SCL_SOAP_NAMESPACE_URI);
        root.setAttribute("xmlns:tns", targetNamespace);
        root.setAttribute("targetNamespace", targetNamespace);
        doc.appendChild(root);

        // Classes only collect messages, ports and schema pieces. These are attached below, so in
        // the output every message comes before every port, and the schema comes last.
        for (int i = 0; i < classes.length; i++) {
            handleClass(classes[i]);
        }

        // insert messages
        insertMessages();

        // insert ports
        insertPorts();

        // schemata
        insertSchemata();

        // the result
        printoutSCL();
    }

    private void printoutSCL() {
        (new PrintStream(out)).println
            (SimpleXMLFormatter.format(DOMWriter.toString(root)));
    }

    private void handleClass(Class clazz) throws CompilationException {
        String className = clazz.getName();
        
        // Create the PORT element
        Element port = doc.createElement("port");
        String name;
        // The port is named after the simple class name; for example, com.x.Calc becomes Calc.
        if (className.indexOf('.') < 0) {
            name = className;
        } else {
            name = className.substring(className.lastIndexOf('.')+1);
        }
        debug.debug("Creating port. Name is '"+name+"'");
        port.setAttribute("name", name);

        // create the binding
        Element binding = doc.createElement("binding");
        port.appendChild(binding);
        
        // create the soap:service
        Element soapService = doc.createElement("soap:service");
        binding.appendChild(soapService);

        // walk the methods
        methodNames.clear();
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!objectMethods.contains(methods[i])) {
                handleMethod(methods[i], binding);
            }
        }
        ports.add(port);
    }

    private void handleMethod(Method method, Element binding) {
        String methodName = method.getName();
        // An overload takes a numbered name, so that its messages and elements don't clash with
        // those of the method it overloads: add, then add0.
        for (int i = 0; methodNames.contains(methodName); i++)
            methodName = method.getName()+i;
        methodNames.add(methodName);
        
        // For a method named add, the request message is addRequest and wraps the element add. The
        // response message is addResponse and wraps the element addResponse.
        String requestMsgName = methodName+"Request";
        String responseMsgName = methodName+"Response";

        String requestElName = methodName;
        String responseElName = methodName+"Response";

        // Create <requestResponse>
        Element reqResp = doc.createElement("requestResponse");
        reqResp.setAttribute("name", methodName);
        binding.appendChild(reqResp);
        debug.debug("Creating requestResponse. Name is '"+methodName+"'");

        // request...
        Element request = doc.createElement("request");
        request.setAttribute("messageRef", requestMsgName);
        reqResp.appendChild(request);
        Element message = doc.createElement("message");
        message.setAttribute("name", requestMsgName);
        Element element = doc.createElement("element");
        element.setAttribute("ref", "tns:"+requestElName);
        message.appendChild(element);

        element = doc.createElement("element");
        element.setAttribute("name", requestElName);
        Element complexType = doc.createElement("complexType");
        element.appendChild(complexType);

        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            // add to reqResp
            Element param = doc.createElement("soap:parameter");
            // Reflection gives no parameter names, so parameters are numbered by position: p0, p1
            // and so on.
            param.setAttribute("name", "p"+i);
            // Inserting before request keeps all soap:parameter elements ahead of the request and
            // response children, in parameter order.
            reqResp.insertBefore(param, request);

            // add to message/schema
            param = doc.createElement("element");
            param.setAttribute("name", "p"+i);
            param.setAttribute("type", handleType(params[i]));
            if (isNullable(params[i]))
                param.setAttribute("nullable", "true");                
            complexType.appendChild(param);
        }
        schemata.add(element);
        messages.add(message);
        
        // response...
        Element response = doc.createElement("response");
        response.setAttribute("messageRef", responseMsgName);
        reqResp.appendChild(response);

        message = doc.createElement("message");
        message.setAttribute("name", responseMsgName);
        element = doc.createElement("element");
        element.setAttribute("ref", "tns:"+responseElName);
        message.appendChild(element);

        element = doc.createElement("element");
        element.setAttribute("name", responseElName);
        complexType = doc.createElement("complexType");
        element.appendChild(complexType);

        Class retType = method.getReturnType();
        // A void method still gets a response element, with an empty complexType.
        if (retType != void.class) {
            Element result = doc.createElement("element");
            result.setAttribute("name", "result");
            result.setAttribute("type", handleType(retType));
            if (isNullable(retType))
                result.setAttribute("nullable", "true");
            complexType.appendChild(result);
        }
        schemata.add(element);
        messages.add(message);
    }

    /**
     * Wrapper and primitive types, and String, map to fixed xsd names. Any other class becomes a
     * named complexType the first time it is seen, and its short name is returned on every later
     * call.
     */
    private String handleType(Class type) {
        if (type == Boolean.class || type == boolean.class) {
            return "xsd:boolean";
        } else if (type == Byte.class || type == byte.class) {
            return "xsd:byte";
        } else if (type == Character.class || type == char.class) {
            return "xsd:byte";
        } else if (type == Double.class || type == double.class) {
            return "xsd:double";
        } else if (type == Float.class || type == float.class) {
            return "xsd:float";
        } else if (type == Integer.class || type == int.class) {
            return "xsd:int";
        } else if (type == Long.class || type == long.class) {
            return "xsd:long";
        } else if (type == Short.class || type == short.class) {
            return "xsd:short";
        } else if (type == String.class) {
            return "xsd:string";
        } else {
            String typeName = type.getName();
            String shortTypeName = (String) reverseTypeNames.get(typeName);
            if (shortTypeName == null) {
                if (typeName.indexOf('.') >= 0) {
                    shortTypeName =
                        typeName.substring(typeName.lastIndexOf('.')+1);
                } else {
                    shortTypeName = typeName;
                }
                // A second class with the same simple name gets a numbered suffix. Example: if
                // a.Item is already Item and typeCount is 0, then b.Item becomes Item0.
                if (typeNames.containsKey(shortTypeName)) {
                    // exists already
                    while (typeNames.containsKey(shortTypeName+typeCount))
                        typeCount++;
                    shortTypeName = shortTypeName+typeCount;
                }
                
                // now add as complex type
                typeNames.put(shortTypeName, typeName);
                reverseTypeNames.put(typeName, shortTypeName);

                // add to complexType
                Element complexType = doc.createElement("complexType");
                complexType.setAttribute("name", shortTypeName);
                schemata.add(complexType);

                // get public fields
                Field[] fields = type.getFields();
                for (int i = 0; i < fields.length; i++) {
                    addField(fields[i], complexType);
                }
            }
            return shortTypeName;
        }
    }

    private void addField(Field field, Element where) {
        String fieldName = field.getName();
        Class fieldType = field.getType();
        Element elem = doc.createElement("element");
        elem.setAttribute("name", fieldName);
        elem.setAttribute("type", handleType(fieldType));
        if (isNullable(fieldType))
            elem.setAttribute("nullable", "true");
        where.appendChild(elem);
    }

    /**
     * Only primitive types are treated as non-nullable; wrappers such as Integer get
     * nullable="true".
     */
    private boolean isNullable(Class type) {
        return !type.isPrimitive();
    }

    private void insertMessages() {
        for (int i = 0; i < messages.size(); i++) {
            root.appendChild((Node) messages.get(i));
        }
    }

    private void insertPorts() {
        for (int i = 0; i < ports.size(); i++) {
            root.appendChild((Node) ports.get(i));
        }
    }

    private void insertSchemata() {
        Element schema = doc.createElement("schema");
        schema.setAttribute("xmlns", Constants.XSD_NS);
        schema.setAttribute("xmlns:xsd", Constants.XSD_NS);
        schema.setAttribute("targetNamespace", targetNamespace);
        root.appendChild(schema);
        for (int i = 0; i < schemata.size(); i++) {
            schema.appendChild((Node) schemata.get(i));
        }
    }

    private static void helpAndExit(int exitCode) {
        System.err.println("Usage: Java2SCL [OPTIONS] targetNS className [className ...]");
        System.err.println("   targetNS  - the namespace URI to use as the targetNamespaces");
        System.err.println("   className - name(s) of the class(es) to describe in the SCL");
        System.err.println("Options:");
        System.err.println("-h   or --help      - show this screen and exit");
        System.err.println("-o X or --output X  - the name for the resulting SCL file");
        System.err.println("                      if missing, the result will go to the standard output");
        System.err.println("Anything other will be taken for a normal parameter.");
        System.err.println();
        System.exit(exitCode);
    }

    /**
     * The first argument that is not an option is the target namespace, and the rest are class
     * names. An -o given as the last argument has no value to take, so it counts as a normal
     * parameter. Without at least one class, the usage text is printed and the program exits with
     * -1.
     */
    public static void main(String[] args) throws Exception {
        DebugSystem.configure();
        
        try {
            String outName = null;
            String targetNamespace = null;
            String[] classes = null;

            Vector classVector = new Vector();
            OutputStream out = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-h") ||
                    args[i].equals("--help")) {
                    helpAndExit(0);
                } else if ((args[i].equals("-o") ||
                            args[i].equals("--output")) &&
                           i < args.length-1) {
                    outName = args[++i];
                } else {
                    if (targetNamespace == null) {
                        targetNamespace = args[i];
                    } else {
                        classVector.add(args[i]);
                    }
                }
            }
            if (classVector.size() == 0) {
                helpAndExit(-1);
            }
            classes = (String[]) classVector.toArray(new String[0]);

            if (outName == null) {
                out = System.out;
            } else {
                out = new FileOutputStream(outName);
            }
            
            Java2SCL compiler = new Java2SCL(targetNamespace, out);
            compiler.compile(classes);
        } catch (Exception e) {
            System.err.println("Fault: "+e.getMessage());
            System.exit(-1);
        }
    }
}
