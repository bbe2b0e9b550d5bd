/*
 * Builds a WSDL document from the public methods of named Java classes by reflection and writes it
 * to a stream, optionally also writing a list that maps generated schema type names back to Java
 * class names. compile resets the per-run state and creates the DOM root. It then calls
 * handleClass once per class, which builds a portType, binding and port and calls handleMethod for
 * each method left after exclusions. handleMethod adds operations and request/response messages
 * whose parts refer to global elements made by handleTypeAsElement, which in turn uses the
 * recursive handleType to register XSD built-ins, custom names or new complexTypes in a
 * per-namespace Schema. Only after all classes are done are the collected messages, portTypes,
 * bindings, service ports and finally the types section appended to the root and printed. main
 * parses the command line into the arguments of a single compile run.
 */
package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;
import com.garnetor.soap.Constants;
import com.garnetor.soap.JavaSerializationRepository;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Java2WSDL is the compiler for Java classes. Takes
 * Java class(es) names, compiles them to WSDL
 */
public class Java2WSDL {
    /**
     * Receives debug-level traces of every class, method, parameter, type and field handled, which
     * is the easiest way to follow how a type name was chosen.
     */
    private static Category debug = Category.getInstance("SOAP.Java2WSDL");

    /**
     * Supplies the numeric suffix of automatically chosen namespace prefixes ("tns1", "tns2",
     * ...); compile resets it to 1 on each run.
     */
    private int nextPrefix;

    /**
     * Collects the schema content for one target namespace. It is an inner class because its
     * constructor registers itself in the outer typeNamespaces and schemaList and declares its
     * prefix on the outer root, so root must already exist when one is created.
     */
    private class Schema {
        String prefix;
        String targetNamespace;

        /**
         * Used as a set of local type names already taken in this namespace (values are always
         * null), so handleType can give a clashing Java class a numbered name.
         */
        Map typeNames = new HashMap();
        /**
         * Element and complexType nodes, in the order added, that insertSchemata places inside
         * this namespace's schema element.
         */
        Vector schemata = new Vector();
        /**
         * Flat list that alternates Java class name and local type name; compile reads it two
         * entries at a time to write the mapping output.
         */
        List javaStructures = new ArrayList();

        /**
         * Takes the next automatic prefix: with nextPrefix at 1, the prefix is "tns1" and
         * nextPrefix becomes 2.
         */
        Schema(String ns) {
            this("tns" + nextPrefix++, ns);
        }

        Schema(String prefix, String ns) {
            debug.debug("Creating new target schema: " + ns + " == " + prefix);
            this.prefix = prefix;
            targetNamespace = ns;
            // Registering by namespace lets handleType find this schema again for later types with
            // the same URI instead of creating a second one.
            typeNamespaces.put(ns, this);
            schemaList.add(this);
            // Declaring the prefix on the definitions root makes prefixed names such as
            // "tns1:Money" resolvable anywhere in the WSDL.
            root.setAttribute("xmlns:" + prefix, ns);
        }
    }

    /**
     * Maps a namespace URI to its Schema; handleType creates a Schema only when a URI is not yet
     * in this map.
     */
    private Map typeNamespaces = new HashMap();
    /**
     * Schemas in creation order, which fixes the order of schema elements under types and of
     * entries in the mapping output.
     */
    private List schemaList = new ArrayList();

    /**
     * Holds the toString form of every public method of Object, filled once in the static block
     * below.
     */
    private static Set objectMethods = new HashSet ();

    private OutputStream out;
    private JavaSerializationRepository sr;
    private OutputStream mapout;
    private Document doc;
    private Element root;
    /**
     * Messages, ports, portTypes and bindings are held here while classes are processed and only
     * appended to the root at the end, so each kind of element appears as one group in the WSDL.
     */
    private Vector messages = new Vector ();
    private Vector ports = new Vector ();
    private Vector portTypes = new Vector ();
    private Vector bindings = new Vector ();
    private String targetNamespace;
    private Schema tnsSchema;
    /**
     * Java class name in Class.getName form (for example "[B" for byte[]) mapped to a
     * "namespaceURI:localName" type name; set from the compile argument.
     */
    private Map customTypes;
    /**
     * Java Class mapped to the prefixed type name already generated for it in this run, so each
     * non-primitive type yields at most one complexType.
     */
    Map reverseTypeNames = new HashMap();

    /**
     * Static, so generated element names "el0", "el1", ... keep increasing across compile calls
     * and across instances in the same JVM.
     */
    private static int elementCount = 0;
    /**
     * Static suffix for renaming clashing type names; it only ever increases, so suffixes are not
     * restarted per name or per run.
     */
    private static int typeCount = 0;

    static {
        // Every public method of Object, inherited by any class, is collected here so compile can
        // exclude methods such as hashCode and getClass from the generated operations.
        Method[] methods = Object.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            objectMethods.add(methods[i].toString());
        }
    }


    /**
     * creates a compilation object
     *
     * @param tns the target namespace
     * @param out = output stream for the WSDL file
     * @param sr is a serialization repository to use for
     * some of the classes
     * @param mapout is place to place schema-to-java name mappings
     */
    public Java2WSDL(String tns, OutputStream out, JavaSerializationRepository sr,
                     OutputStream mapout) {
        // A null repository is replaced with an empty one, so handleType can call
        // isCustomSerializer without a null check.
        this.targetNamespace = tns;
        this.out = out;
        if (sr == null) {
            this.sr = new JavaSerializationRepository();
        }
        else {
            this.sr = sr;
        }
        this.mapout = mapout;
    }

    /**
     * compiles the classes into WSDL description (DOM)
     *
     * @param classes = fully qualified names of classes to compile
     * if multiple, each gets its own port under one service
     * @param address - SOAP address the service is bound to
     * @param excludeMethods - set of strings obtained from
     * Method.toString(), with their method names (incl. params)
     * to be excluded from compilation
     * @param renameMethods = mapping from method.toString to a method name
     * @param loader is a classloader to use to load the classes
     * @param custom is a Java classname-to-type name mapping
     * @param headers is a list of headers to add to each method; each entry
     * may contain a namespace (preceding the local name and separated by
     * a colon)
     */
    public void compile(
        String[] classes, String address, Set excludeMethods,
        Map renameMethods, ClassLoader loader, Map custom, List headers)
        throws CompilationException {

        // Each null argument below is replaced with an empty or default value, so the rest of the
        // compilation never has to test for null.
        if (address == null) {
            address = "urn:put-your-address-here";
        }

        if (excludeMethods == null) {
            excludeMethods = new HashSet ();
        }

        if (renameMethods == null) {
            renameMethods = new HashMap ();
        }

        if (loader == null) {
            loader = getClass().getClassLoader();
        }

        if (custom == null) {
            custom = new HashMap ();
        }

        if (headers == null) {
            headers = new ArrayList ();
        }

        // Adds the byte[] default to the caller's map itself, not to a copy.
        fillDefaultCustomSerializers(custom);

        // Changes the caller's set in place, so Object's methods stay in it after this call
        // returns.
        excludeMethods.addAll(objectMethods);

        // Clearing the per-run state lets one instance compile more than once; the static
        // elementCount and typeCount are not reset.
        messages.clear();
        portTypes.clear();
        bindings.clear();
        ports.clear();
        typeNamespaces.clear();
        schemaList.clear();
        customTypes = custom;
        reverseTypeNames.clear();
        nextPrefix = 1;

        // doc and root have to exist before any Schema is constructed, since the Schema
        // constructor writes an xmlns attribute on root.
        doc = DOM.newDocument();
        root = doc.createElement("definitions");
        root.setAttribute("xmlns", Constants.WSDL_NAMESPACE_URI);
        root.setAttribute("xmlns:soap", Constants.WSDL_SOAP_NAMESPACE_URI);
        root.setAttribute("targetNamespace", targetNamespace);
        doc.appendChild(root);

        // Uses the fixed prefix "tns", which matches the "tns:" references written for messages,
        // bindings and elements; because nextPrefix is left alone here, automatic prefixes still
        // start at "tns1".
        tnsSchema = new Schema("tns", targetNamespace);

        for (int i = 0; i < classes.length; i++) {
            handleClass(classes[i], address, excludeMethods, renameMethods,
                        loader, headers);
        }

        // The append order gives messages, then portTypes, bindings, the service with its ports,
        // and types last.
        insertElements(messages);
        insertElements(portTypes);
        insertElements(bindings);

        Element service = doc.createElement("service");
        service.setAttribute("name", "JavaClasses");
        root.appendChild(service);

        insertElements(ports, service);
        insertSchemata();

        printoutWSDL();

        // Each structure pair becomes one line: class com.a.Point mapped to "Point" in namespace
        // urn:x gives <mapping qname="urn:x:Point">com.a.Point</mapping>. Arrays and
        // custom-serialized types are never added to javaStructures, so they never appear here.
        if (mapout != null) {
            PrintStream ps = new PrintStream(mapout);
            ps.println("<mappings>");
            for (int i=0; i<schemaList.size(); i++) {
                Schema schema = (Schema)schemaList.get(i);
                int j = 0;
                while (j < schema.javaStructures.size()) {
                    String clazz = (String)schema.javaStructures.get(j++);
                    String name = (String)schema.javaStructures.get(j++);
                    ps.println("    <mapping qname=\"" +
                        schema.targetNamespace + ":" + name + "\">" +
                        clazz + "</mapping>");
                }
            }
            ps.println("</mappings>");
        }
    }

    /**
     * makes sure that if passed Map doesn't have an entry for
     * array of bytes, it's inserted
     */
    private void fillDefaultCustomSerializers(Map map) {
        // "[B" is Class.getName for byte[]. Mapping it to base64 in the SOAP encoding namespace
        // gives byte arrays that single type instead of a generated ArrayOfbyte, and
        // insertSchemata skips that namespace when writing schemas.
        if (!map.containsKey("[B")) {
            map.put(
                "[B", Constants.SOAPENC_NS + ":"
                + "base64");
        }
    }

    private void printoutWSDL() {
        // The serialized root is pretty-printed before being written to the stream supplied to the
        // constructor.
        PrintStream ps = new PrintStream (out);
        ps.println(SimpleXMLFormatter.format(DOMWriter.toString(root)));
    }

    private void handleClass(String className, String address,
                             Set excludeMethods, Map renameMethods, ClassLoader loader,
                             List headers) throws CompilationException {
        Element portType = doc.createElement("portType");
        String name;
        // Takes the simple name after the last dot as the port name: "com.a.Calc" gives "Calc", so
        // the binding is "CalcSOAPBinding" and the port and portType are "Calc".
        if (className.indexOf('.') < 0) {
            name = className;
        }
        else {
            name = className.substring(className.lastIndexOf('.') + 1);
        }
        debug.debug("Compiling class '" + className + "', port is '" + name +
                    "'");
        portType.setAttribute("name", name);

        Element binding = doc.createElement("binding");
        String bindingName = name + "SOAPBinding";
        binding.setAttribute("name", bindingName);
        binding.setAttribute("type", "tns:" + name);

        Element tmp = doc.createElement("soap:binding");
        binding.appendChild(tmp);
        tmp.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
        tmp.setAttribute("style", "rpc");

        Class clazz;
        try {
            // Passing true runs the class's static initializers. Only ClassNotFoundException is
            // turned into a CompilationException; other loading errors propagate unchanged.
            clazz = Class.forName(className, true, loader);
        }
        catch (ClassNotFoundException e) {
            throw new CompilationException("Class not found: " + e.getMessage());
        }
        // getMethods returns public methods, inherited ones included, in no guaranteed order, so
        // the order of operations in the output may vary.
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Exclusion matches the exact Method.toString text, for example "public int
            // com.a.Calc.add(int,int)".
            if (excludeMethods.contains(methods[i].toString())) {
                continue;
            }
            handleMethod(methods[i], portType, binding, renameMethods, headers);
        }

        Element port = doc.createElement("port");
        port.setAttribute("binding", "tns:" + bindingName);
        port.setAttribute("name", name);

        tmp = doc.createElement("soap:address");
        tmp.setAttribute("location", address);
        port.appendChild(tmp);

        // Collected rather than appended now; compile inserts them after all classes are
        // processed.
        portTypes.add(portType);
        ports.add(port);
        bindings.add(binding);
    }

    private void handleMethod(Method method, Element portType, Element binding,
                              Map renameMethods, List headers) {
        // Renames are keyed by the full Method.toString signature; without an entry the plain Java
        // method name is used.
        String methodName = (String)renameMethods.get(method.toString());
        if (methodName == null) {
            methodName = method.getName();
        }
        // The request message takes the operation's own name and the response adds "Response": add
        // gives messages "add" and "addResponse".
        String requestMsgName = methodName;
        String responseMsgName = methodName + "Response";

        Element operation = doc.createElement("operation");
        operation.setAttribute("name", methodName);
        portType.appendChild(operation);

        Element bindingOperation = doc.createElement("operation");
        bindingOperation.setAttribute("name", methodName);
        binding.appendChild(bindingOperation);

        Element soapOperation = doc.createElement("soap:operation");
        soapOperation.setAttribute("style", "rpc");
        // Every operation gets an empty soapAction and rpc style, with encoded bodies in the
        // target namespace.
        soapOperation.setAttribute("soapAction", "");
        bindingOperation.appendChild(soapOperation);

        debug.debug("Compiling method '" + method.getName() +
                    "', operation  '" + methodName + "'");
        Element request = doc.createElement("input");
        request.setAttribute("message", "tns:" + requestMsgName);
        request.setAttribute("name", requestMsgName);
        operation.appendChild(request);

        Element bindingRequest = doc.createElement("input");
        bindingOperation.appendChild(bindingRequest);

        Element soapBody = doc.createElement("soap:body");
        soapBody.setAttribute("encodingStyle",
                              Constants.SOAPENC_STYLE);
        soapBody.setAttribute("use", "encoded");
        soapBody.setAttribute("namespace", targetNamespace);
        bindingRequest.appendChild(soapBody);

        // Each header may carry a namespace before its last colon: "urn:h:Auth" splits at index 5
        // into namespace "urn:h" and local name "Auth", while a header with no colon uses the
        // whole string as local name and an empty namespace. Each soap:header declares its own hns
        // prefix.
        Iterator it = headers.iterator();

        String localName;
        String namespaceURI;
        int colon;
        while (it.hasNext()) {
            Element soapHeader = doc.createElement("soap:header");

            localName = (String)it.next();
            namespaceURI = "";

            if ((colon = localName.lastIndexOf(':')) >= 0) {
                namespaceURI = localName.substring(0, colon);
                localName = localName.substring(colon + 1);
            }

            soapHeader.setAttribute("element", "hns:" + localName);
            soapHeader.setAttribute("xmlns:hns", namespaceURI);
            bindingRequest.appendChild(soapHeader);
        }

        Element message = doc.createElement("message");
        message.setAttribute("name", requestMsgName);

        // Parts are named by position, p0, p1, ...; two parameters give paramOrder "p0 p1", and a
        // method without parameters gets no paramOrder attribute at all.
        StringBuffer paramOrder = new StringBuffer("");

        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            String paramName = "p" + i;

            if (i > 0) {
                paramOrder.append(" ");
            }
            paramOrder.append(paramName);

            Element part = doc.createElement("part");
            part.setAttribute("name", paramName);
            // The part refers to a new global element in the tns schema rather than to a type, so
            // every parameter adds one element there.
            part.setAttribute("element", handleTypeAsElement(params[i]));
            message.appendChild(part);
        }

        if (!paramOrder.toString().equals("")) {
            operation.setAttribute("paramOrder", paramOrder.toString());
        }

        // The request message is added even when the method takes no parameters; it then has no
        // parts.
        messages.add(message);

        // A void method gets no output, no output binding and no response message, which leaves it
        // as an input-only operation.
        if (!method.getReturnType().equals(Void.TYPE)) {
            Element response = doc.createElement("output");
            response.setAttribute("message", "tns:" + responseMsgName);
            operation.appendChild(response);

            Element bindingResponse = doc.createElement("output");
            bindingOperation.appendChild(bindingResponse);

            soapBody = doc.createElement("soap:body");
            soapBody.setAttribute("encodingStyle",
                                  Constants.SOAPENC_STYLE);
            soapBody.setAttribute("use", "encoded");
            soapBody.setAttribute("namespace", targetNamespace);
            bindingResponse.appendChild(soapBody);

            // The same headers are repeated on the response binding, split the same way as on the
            // request.
            it = headers.iterator();
            while (it.hasNext()) {
                Element soapHeader = doc.createElement("soap:header");

                localName = (String)it.next();
                namespaceURI = "";

                if ((colon = localName.lastIndexOf(':')) >= 0) {
                    namespaceURI = localName.substring(0, colon);
                    localName = localName.substring(colon + 1);
                }

                soapHeader.setAttribute("element", "hns:" + localName);
                soapHeader.setAttribute("xmlns:hns", namespaceURI);
                bindingResponse.appendChild(soapHeader);
            }

            Element messageEl = doc.createElement("message");
            messageEl.setAttribute("name", responseMsgName);

            Class retval = method.getReturnType();
            Element part = doc.createElement("part");
            part.setAttribute("name", "result");
            // The return value always becomes a single part named "result".
            part.setAttribute("element", handleTypeAsElement(retval));
            messageEl.appendChild(part);
            messages.add(messageEl);
        }
    }

    /**
     * returns the prefixed name of the element
     */
    private String handleTypeAsElement(Class type) {
        // Creates a new global element on every call, even for a type seen before, so the element
        // names stay unique because elementCount only increases.
        Element element = doc.createElement("element");
        String name = "el" + elementCount++;
        element.setAttribute("name", name);

        // handleType runs before this element is added to the schema, so any complexType it
        // creates comes earlier in the tns schema than the element that uses it.
        String elType = handleType(type);
        debug.debug("Handling parameter of type '" + type.getName() +
                    "', named '" + name + "' -> type '" + elType + "'");

        // Only primitives are non-nullable: int gives no nullable attribute, but Integer, which
        // maps to the same xsd:int, does get one.
        if (isNullable(type)) {
            element.setAttribute("nullable", "true");
        }
        element.setAttribute("type", elType);

        tnsSchema.schemata.add(element);
        return "tns:" + name;
    }

    /**
     * maps Java type to SOAP type. Also adds it to the appropriate
     * schema elements.
     */
    private String handleType(Class type) {
        debug.debug("Handling type '" + type.getName() + "'");
        String typeName = null;
        String typeUri = null;

        String qname;
        // A cached name is returned first, so a type reached again from another method or field
        // reuses its complexType. Primitives and String never reach the cache, because they return
        // below.
        if ((qname = (String)reverseTypeNames.get(type)) != null) {
            debug.debug("-> already exists, mapped to '" + qname + "'");
            return qname;
        }

        // A custom mapping is checked before the built-in types, so it can override even a type
        // such as java.lang.String.
        if ((qname = (String)customTypes.get(type.getName())) != null) {
            // Splits at the last colon, so a URI that contains colons stays intact: "urn:x:Money"
            // gives typeUri "urn:x" and typeName "Money". A value without any colon makes
            // substring(0, -1) throw.
            int i = qname.lastIndexOf(':');
            typeName = qname.substring(i + 1);
            typeUri = qname.substring(0, i);
            debug.debug("-> custom name: '" + qname + "'");
        }
        else {
            debug.debug("-> may be primitive");
            if (type == Boolean.class || type == Boolean.TYPE) {
                return "xsd:boolean";
            }
            else if (type == Byte.class || type == Byte.TYPE) {
                return "xsd:byte";
            }
            else if (type == Character.class || type == Character.TYPE) {
                // char has no direct XSD counterpart and is described as a 16-bit unsigned number.
                return "xsd:unsignedShort";
            }
            else if (type == Double.class || type == Double.TYPE) {
                return "xsd:double";
            }
            else if (type == Float.class || type == Float.TYPE) {
                return "xsd:float";
            }
            else if (type == Integer.class || type == Integer.TYPE) {
                return "xsd:int";
            }
            else if (type == Long.class || type == Long.TYPE) {
                return "xsd:long";
            }
            else if (type == Short.class || type == Short.TYPE) {
                return "xsd:short";
            }
            else if (type == String.class) {
                return "xsd:string";
            }
        }

        Class componentType = null;
        String componentTypeName = null;

        // The component type is resolved first, recursively: int[] gives "xsd:int" and so
        // "ArrayOfint" in the target namespace, and String[][] gives the component
        // "tns:ArrayOfstring" and so "ArrayOfArrayOfstring".
        if (type.isArray()) {
            componentType = type.getComponentType();
            componentTypeName = handleType(componentType);
            debug.debug(
                "-x-> SOAP component type is '" + componentTypeName + "'");
            if (typeName == null) {
                typeName = "ArrayOf" +
                    componentTypeName.substring(
                        componentTypeName.indexOf(":") + 1);
                typeUri = targetNamespace;
            }
        }
        else {
            if (typeName == null) {
                // Nested classes: "com.a.Outer$Inner" becomes "com.a.Outer_Inner", then the package
                // is cut off below, keeping "Outer_Inner".
                typeName = type.getName().replace('$', '_');
                typeUri = targetNamespace;
            }
        }

        debug.debug("-> SOAP type is '" + typeUri + ":" + typeName + "'");

        // Only a custom mapping can yield a namespace other than the target one; an unseen URI
        // gets a new Schema with an automatic prefix.
        Schema schema = (Schema)typeNamespaces.get(typeUri);
        if (schema == null) {
            schema = new Schema(typeUri);
        }

        String soapTypeName;
        // Drops the package: "com.a.Point" gives "Point", and "com.a.Outer_Inner" gives
        // "Outer_Inner".
        if (typeName.indexOf('.') >= 0) {
            soapTypeName = typeName.substring(typeName.lastIndexOf('.') + 1);
        }
        else {
            soapTypeName = typeName;
        }

        // When the local name is taken, typeCount is raised until a free name is found. With
        // typeCount 0, a second Point becomes "Point0"; a third, finding "Point0" taken, raises
        // typeCount to 1 and becomes "Point1".
        if (schema.typeNames.containsKey(soapTypeName)) {
            while (schema.typeNames.containsKey(soapTypeName + typeCount)) {
                typeCount++;
            }
            soapTypeName += typeCount;
        }
        debug.debug("-> real SOAP type is '" + soapTypeName + "'");

        String pname = schema.prefix + ':' + soapTypeName;
        // Reserves the local name at once so types reached during the field walk cannot claim it.
        schema.typeNames.put(soapTypeName, null);
        // The type is cached before its fields are walked below, so a structure with a field of
        // its own type finds this name at the top of handleType instead of recursing without end.
        reverseTypeNames.put(type, pname);

        // A complexType with a sequence is created in every case, including custom-serialized
        // types, whose sequence then stays empty.
        Element complexType = doc.createElement("complexType");
        complexType.setAttribute("name", soapTypeName);
        schema.schemata.add(complexType);

        Element sequence = doc.createElement("sequence");
        complexType.appendChild(sequence);

        // At this point qname is non-null only when the custom-mapping branch was taken, because
        // the cache and built-in branches have already returned.
        if (qname != null && sr.isCustomSerializer(qname)) {
            debug.debug("-> has custom serializer");
        }
        else if (!type.isArray()) {
            debug.debug("-x-> structure, handling fields");
            // The helper returns a flat list of name and Class pairs, read two entries at a time;
            // each field type goes back through handleType via addField, so nested structures are
            // registered recursively.
            List fields = CompilerUtils.getAvailableFields(type);
            for (int i = 0; i < fields.size(); i += 2) {
                addField((String)fields.get(i), (Class)fields.get(i+1), sequence);
            }
            // Only structures are recorded for the mapping output; arrays and custom-serialized
            // types are not.
            schema.javaStructures.add(type.getName());
            schema.javaStructures.add(soapTypeName);
            debug.debug("-x-> structure done");
        }
        else {
            // An array is described by one element named "a" of the component type, nullable
            // unless the component is primitive, with the complexType's base set to soap:Array.
            Element elem = doc.createElement("element");
            elem.setAttribute("name", "a");
            String elType = componentTypeName;
            if (isNullable(componentType)) {
                elem.setAttribute("nullable", "true");
            }
            elem.setAttribute("type", elType);

            complexType.setAttribute("base", "soap:Array");
            sequence.appendChild(elem);
        }

        debug.debug("-> mapped to type '" + pname + "'");
        return pname;
    }

    /**
     * Adds one named element to a structure's sequence; its type comes from the recursive
     * handleType, so a field of a new class creates that class's complexType first.
     */
    private void addField(String fieldName, Class fieldType, Element where) {
        debug.debug("Handling field '" + fieldName + "'");
        Element elem = doc.createElement("element");
        elem.setAttribute("name", fieldName);

        String elType = handleType(fieldType);
        if (isNullable(fieldType)) {
            elem.setAttribute("nullable", "true");
        }
        elem.setAttribute("type", elType);
        where.appendChild(elem);
    }

    /**
     * Non-primitive Java types, wrappers and arrays included, are marked nullable because a Java
     * reference may hold null.
     */
    private boolean isNullable(Class type) {
        return !type.isPrimitive();
    }

    /**
     * The parameter named root shadows the field, so the nodes go under the given parent; here it
     * puts the ports under the service element.
     */
    private void insertElements(Vector vector, Element root) {
        for (int i = 0; i < vector.size(); i++) {
            root.appendChild((Node)vector.get(i));
        }
    }

    /**
     * Appends to the definitions root; since each node is created in doc and not yet attached,
     * appendChild simply places it there.
     */
    private void insertElements(Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            root.appendChild((Node)vector.get(i));
        }
    }

    /**
     * Emits one schema per Schema in creation order. Both the xsd and soapenc prefixes are
     * declared on types, so they are in scope for every schema below.
     */
    private void insertSchemata() {
        Element types = doc.createElement("types");
        types.setAttribute("xmlns:xsd", Constants.XSD_200010_NS);
        types.setAttribute("xmlns:soapenc", Constants.SOAPENC_NS);

        for (int i=0; i<schemaList.size(); i++) {
            Schema schema = (Schema)schemaList.get(i);
            // The SOAP encoding namespace is skipped because its types, such as base64, are
            // predefined, so anything handleType put there (like the complexType made for byte[])
            // is not written.
            if (schema.targetNamespace.equals(Constants.SOAPENC_NS)) {
                continue;
            }

            Element selem = doc.createElement("schema");
            selem.setAttribute("xmlns", Constants.XSD_200010_NS);
            selem.setAttribute("targetNamespace", schema.targetNamespace);

            // Elements and complexTypes are appended in the order handleTypeAsElement and
            // handleType added them.
            for (int j=0; j<schema.schemata.size(); j++) {
                selem.appendChild((Node)schema.schemata.get(j));
            }

            types.appendChild(selem);
        }

        root.appendChild(types);
    }

    /**
     * loads custom Java class-to-SOAP type mappings from specified
     * XML file, in Map format
     */
    public static Map loadCustomMappings(String url) throws CompilationException {
        // Parses the document without validation and passes its root element to the overload
        // below.
        try {
            return loadCustomMappings(
                DOM.loadDocument(url, false).getDocumentElement());
        }
        catch (CompilationException e) {
            // Rethrown as is, so an error from the element overload is not wrapped a second time;
            // any other failure, such as a read or parse error, is wrapped.
            throw e;
        }
        catch (Exception e) {
            throw new CompilationException(
                "Cannot read custom type mappings", e);
        }
    }

    /**
     * Reads each child element of e, whatever its tag, as one mapping: the trimmed class attribute
     * is the key and the trimmed text is the type name, as in a child with class "com.a.Money" and
     * text "urn:x:Money". A later child with the same class replaces the earlier one.
     */
    public static Map loadCustomMappings(Element e) throws CompilationException {
        try {
            Map map = new HashMap ();
            for (e = DOM.getFirstChildElement(e);
                 e != null;
                 e = DOM.getNextSiblingElement(e)) {

                String clazz = e.getAttribute("class").trim();
                String qname = DOM.getElementText(e).trim();

                map.put(clazz, qname);
            }
            return map;
        }
        catch (Exception exc) {
            throw new CompilationException("Error parsing custom mappings", exc);
        }
    }

    /**
     * Prints the usage text to standard error and ends the JVM with the given code.
     */
    private static void helpAndExit(int exitCode) {
        System.err.println("Usage: Java2WSDL [OPTIONS] targetNS className [className ...]");
        System.err.println("   targetNS  - the namespace URI to use as the targetNamespaces");
        System.err.println("   className - name(s) of the class(es) to describe in the WSDL");
        System.err.println("Options:");
        System.err.println("   -h     or --help          - show this screen and exit");
        System.err.println("   -o N   or --output N      - the name for the resulting WSDL file");
        System.err.println("                               if missing, the use the standard output");
        System.err.println("   -m N   or --mapping N     - mapping of SOAP types to existing Java types to N");
        System.err.println("                               if missing, won't be generated");
        System.err.println("   -t N   or --types N       - mapping of Java types to custom SOAP types");
        System.err.println("                               if missing, type names will be autogenerated");
        System.err.println("   -S N   or --serializers N - custom serializers config file");
        System.err.println("                               contents of such classes won't be listed in WSDL");
        System.err.println("   -x N   or --exclude N     - exclude method with signature N from compilation");
        System.err.println("   -r A B or --rename A B    - rename the method with signature A to name B");
        System.err.println("               example:  -r 'public void MyClass.getName()' 'getMyName'");
        System.err.println("   -H QN  or --header QN     - add a header with this qname to each method");
        System.err.println("               the qname is in the form 'namespaceURI:localName'");
        System.err.println("   -u N   or --url N         - URL to which service is bound (SOAP server URL)");
        System.err.println("     For information on method signatures see ");
        System.err.println("     documentation of java.lang.reflect.Method.toString()");
        System.err.println("Anything other will be taken for a normal parameter.");
        System.err.println();
        System.exit(exitCode);
    }

    public static void main(String[] args) throws Exception {
        // Sets up the debug logging that Java2WSDL's own category writes to.
        DebugSystem.configure();

        try {
            String outName = null;
            String targetNamespace = null;
            String[] classes = null;
            Vector classVector = new Vector ();
            OutputStream out = null;
            String serverUrl = null;
            String mappingName = null;
            String serializers = null;
            String customTypes = null;
            Set excludeMethods = new HashSet ();
            Map renameMethods = new HashMap ();
            List headers = new ArrayList ();

            // An option that takes values is recognised only when enough arguments follow it;
            // otherwise it falls to the last branch and is treated as a positional argument, so a
            // trailing "-o" would be read as the namespace or a class name. The first positional
            // argument is the target namespace and the rest are class names.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-h") || args[i].equals("--help")) {
                    helpAndExit(0);
                }
                else if ((args[i].equals("-x") || args[i].equals("--exclude")) &&
                         i < args.length - 1) {
                    i++;
                    excludeMethods.add(args[i]);
                }
                else if ((args[i].equals("-r") || args[i].equals("--rename")) &&
                         i < args.length - 2) {
                    String oldName = args[++i];
                    renameMethods.put(oldName, args[++i]);
                }
                else if ((args[i].equals("-o") || args[i].equals("--output")) &&
                         i < args.length - 1) {
                    outName = args[++i];
                }
                else if ((args[i].equals("-m") || args[i].equals("--mapping")) &&
                         i < args.length - 1) {
                    mappingName = args[++i];
                }
                else if ((args[i].equals("-S") || args[i].equals("--serializers")) &&
                         i < args.length - 1) {
                    serializers = args[++i];
                }
                else if ((args[i].equals("-t") || args[i].equals("--types")) &&
                         i < args.length - 1) {
                    customTypes = args[++i];
                }
                else if ((args[i].equals("-u") || args[i].equals("--url")) &&
                         i < args.length - 1) {
                    serverUrl = args[++i];
                }
                else if ((args[i].equals("-H") || args[i].equals("--header")) &&
                         i < args.length - 1) {
                    headers.add(args[++i]);
                }
                else {
                    if (targetNamespace == null) {
                        targetNamespace = args[i];
                    }
                    else {
                        classVector.add(args[i]);
                    }
                }
            }

            // Without at least one class name, usage is shown and the process exits with -1.
            if (classVector.size() == 0) {
                helpAndExit(-1);
            }
            classes = (String[])classVector.toArray(new String[0]);

            if (outName == null) {
                out = System.out;
            }
            else {
                // The output file is created or truncated here, before compilation, so a failed
                // run leaves it empty or partial; the mapping file below is handled the same way.
                out = new FileOutputStream(outName);
            }

            OutputStream mapping = null;
            if (mappingName != null) {
                mapping = new FileOutputStream(mappingName);
            }

            JavaSerializationRepository sr = null;
            // A repository is built only when -S is given; otherwise null is passed and the
            // constructor makes an empty one.
            if (serializers != null) {
                sr = new JavaSerializationRepository();
                sr.load(serializers);
            }

            Map customMapping = null;
            if (customTypes != null) {
                customMapping = Java2WSDL.loadCustomMappings(customTypes);
            }

            Java2WSDL compiler = new Java2WSDL(targetNamespace, out,
                                               sr, mapping);
            // Passing a null loader makes compile load classes through Java2WSDL's own class
            // loader, and a null serverUrl gives the placeholder address.
            compiler.compile(classes, serverUrl, excludeMethods, renameMethods,
                             null, customMapping, headers);
        }
        catch (Exception e) {
			// Any failure, including a CompilationException, is reported with its message only and
			// ends the process with -1.
			System.err.println("Fault: " + e.getMessage());
			System.exit(-1);
        }
    }
}
