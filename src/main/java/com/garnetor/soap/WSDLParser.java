/*
 * Builds a SOAP service description from a parsed WSDL document. The constructor checks the root,
 * merges imports into the document, then registers schemas, messages, port types, bindings and
 * ports in that order, because each stage looks up what the earlier one stored under
 * "namespace:localName" keys. Each SOAP binding operation combines its port-type messages,
 * soap:body, soap:header and soap:fault details and XML Schema types into one CrunchedSchema.
 * Ports turn these schemas into MethodInfo entries for the public lookup methods. Namespace
 * lookups walk up the DOM and cache their results as xmlns and targetNamespace attributes on the
 * elements they pass.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/***
 * A Service built by crunching a WSDL document
 */
public class WSDLParser extends Service {
    /**
     * Log4j category used only for debug-level tracing of faults, base types and arrays.
     */
    private static Category debug = Category.getInstance("WSDL");

    /**
     * Base against which relative import locations are resolved.
     */
    private URL url;
    private String targetNamespace;
    /**
     * The parsed WSDL; parsing changes it by removing import elements, appending imported
     * definitions and writing cached namespace attributes.
     */
    private Document document;
    private Element root;

    /**
     * Marker attribute set on elements copied from an imported WSDL; findNamespaceURI does not
     * climb above such an element when looking for a prefix.
     */
    private final static String IMPORTED = "internal-imported";

    /**
     * All parsing runs inside the constructor, so any structural problem surfaces as a
     * ServiceParsingException from construction.
     */
    public WSDLParser(URL url, Document document, JavaSerializationRepository sr)
        throws ServiceParsingException {
        super(url, sr);
        this.url = url;
        this.document = document;
        // Must run after url and document are assigned, since handleImport resolves against url
        // and every stage reads document.
        doParse();
    }

    /**
     * Runs the stages in dependency order: schemas and messages before port types, port types
     * before bindings, bindings before ports. Each later stage reads the maps the earlier ones
     * fill.
     */
    private void doParse() throws ServiceParsingException {
        root = document.getDocumentElement();
        String namespace = root.getNamespaceURI();

        // Compares getLocalName, so the document must come from a namespace-aware parse; the root
        // must be definitions in the WSDL namespace.
        if (!root.getLocalName().equals("definitions")
            || !DOM.urisEqual(namespace, Constants.WSDL_NAMESPACE_URI)) {
            throw up("Root is not a <definitions> or has a wrong namespace");
        }

        // get the targetNamespace
        targetNamespace = root.getAttribute("targetNamespace");

        // 	trying to eliminate imports, listed first, since each one is removed when handled
        List imports = DOM.getMatchingElementsFlat(root, "import", namespace);
        // The import elements are collected before any is handled. handleImport removes each
        // import element and appends imported content to its parent, so the passes below see the
        // merged definitions.
        for (int i = 0; i < imports.size(); i++) {
            handleImport((Element)imports.get(i));
        }

        // handle schemas
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only schema children in the XSD_200010_NS namespace are registered; other children
            // of types are ignored.
            if (DOM.isElement(child, "types", namespace)) {
                for (Node schema = child.getFirstChild(); schema != null;
                     schema = schema.getNextSibling()) {
                    if (DOM.isElement(schema, "schema", Constants.XSD_200010_NS)) {
                        handleSchema((Element)schema);
                    }
                }
            }
        }

        // handle messages:
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Messages are registered before port types, because Operation looks its input, output
            // and fault messages up in the messages map.
            if (DOM.isElement(child, "message", namespace)) {
                handleMessage((Element)child);
            }
        }

        //     handle port types
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Port types must exist before bindings, since SOAPBinding resolves its type attribute
            // against portTypes and fails if it is missing.
            if (DOM.isElement(child, "portType", namespace)) {
                handlePortType((Element)child);
            }
        }


        //     handle bindings
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Bindings must exist before ports, since Port resolves its binding attribute against
            // bindings.
            if (DOM.isElement(child, "binding", namespace)) {
                handleBinding((Element)child);
            }
        }

        // handle service descriptions
        for (Node child = root.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            // Each port is handled together with its enclosing service element, which supplies the
            // service name.
            if (DOM.isElement(child, "service", namespace)) {
                for (Node port = child.getFirstChild(); port != null; port = port.getNextSibling()) {
                    if (DOM.isElement(port, "port", namespace)) {
                        handlePort((Element)port, (Element)child);
                    }
                }
            }
        }
    }

    /***
     * fetch an import and merge it into the soon-to-be-crunched wsdl
     */
    private void handleImport(Element importingElement) throws  ServiceParsingException {
        URL imported;
        String id;
        try {
            String location = importingElement.getAttribute("location");

            // An empty location resolves to the document's own URL.
            URL resolved = new URL(url, location);
            String path = resolved.getPath();
            if (resolved.getQuery() != null) {
                path = path + "?" + resolved.getQuery();
            }
            // The fragment becomes an element id, and the URL is rebuilt without it. Example:
            // location "types.xsd?v=1#s1" gives a path ending "types.xsd?v=1" and id "s1".
            id = resolved.getRef();

            // Rebuilt from protocol, host, port and path plus query, which drops the fragment and
            // any user info from the resolved URL.
            imported = new URL(resolved.getProtocol(), resolved.getHost(), resolved.getPort(), path);
        } catch (MalformedURLException e) {
            throw up("Malformed import url: " + e.getMessage());
        }

        Document importDocument;
        try {
            DocumentBuilder parser = dbf.newDocumentBuilder();
            // Every external entity, including a DTD, resolves to empty input, so nothing
            // referenced by the imported file's entities is fetched.
            parser.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Any failure, including I/O and parse errors, is wrapped below into a
            // ServiceParsingException that carries only the message.
            importDocument = parser.parse(imported.toString());
        } catch (Exception e) {
            throw up("Import parsing: " + e.getMessage());
        }

        Element importElement;

        // Without a fragment the imported document's root is used. Otherwise getElementById is
        // used, which by DOM rules finds only elements whose attribute is known to be of type ID.
        if (id == null) {
            importElement = importDocument.getDocumentElement();
        } else {
            importElement = importDocument.getElementById(id);
        }

        if (importElement == null) {
            throw up("Import not found: " + imported.toString() + "#" + id);
        }

        // A schema import is accepted only when its targetNamespace equals the import's namespace
        // attribute; it is then stored like a schema found under types.
        if (DOM.isElement(importElement, "schema", Constants.XSD_200010_NS)
            && DOM.urisEqual(importElement.getAttribute("targetNamespace"),
                         importingElement.getAttribute("namespace"))){

            addSchema(importElement);
            importingElement.getParentNode().removeChild(importingElement);

        } else if (DOM.isElement(importElement, "definitions",Constants.WSDL_NAMESPACE_URI)
                   && DOM.urisEqual(importElement.getAttribute("targetNamespace"),
                                importingElement.getAttribute("namespace"))) {

            // Transpose the imported wsdl on the current document
            Node importedRoot = document.importNode(importElement, true);


            // Each element child of the imported root is copied into this document and appended
            // after the existing children of the import's parent, so the later passes reach it.
            // Text and comment children are not copied.
            Node child=importedRoot.getFirstChild();
            for (; child!=null; child=child.getNextSibling()) {
                if (child.getNodeType() == Element.ELEMENT_NODE) {
                    Element newChild = (Element)document.importNode(child, true);
                    // add the current element to the document
                    importingElement.getParentNode().appendChild(newChild);

                    // add an artificial attribute markin the element as imported
                    newChild.setAttribute(IMPORTED,"true");

                    // add an artificial targetNamespace attribute to the element
                    newChild.setAttribute("targetNamespace",
                                          importingElement.getAttribute("namespace"));

                    // let's try to add the namespace declarations
                    NamedNodeMap importAttrs = importElement.getAttributes();
                    // The imported definitions' namespace declarations are copied onto each copied
                    // child, unless the child already declares that prefix. Prefix lookups then
                    // succeed on the child itself, because findNamespaceURI will not climb past an
                    // IMPORTED element.
                    for (int ix=0; ix<importAttrs.getLength(); ix++) {

                        Attr attr = (Attr)importAttrs.item(ix);
                        // Matches both the default declaration "xmlns" and prefixed ones such as
                        // "xmlns:tns".
                        if ((attr.getName().equals("xmlns")
                                || attr.getName().startsWith("xmlns:"))
                            && !newChild.hasAttribute(attr.getName() )) {
                            // add the namespace attribute declaration
                            newChild.setAttributeNode((Attr)document.importNode(attr, true));
                        }
                    }
                }
            }

            // The import element is removed only after all children are copied, because each
            // append above goes through its parent.
            importingElement.getParentNode().removeChild(importingElement);

        }else {
            // Any other root element, or a namespace mismatch for either kind, rejects the whole
            // WSDL.
            throw up("Unknown import or namespaces don't match: "
                     + importElement.getLocalName());
        }
    }

    ////////////////////////////////////////
    // Schemas
    ////////////////////////////////////////

    private Map schemas = new HashMap();

    /***
     * register a schema under its target namespace
     */
    private void handleSchema(Element which) {
        // Schemas found under types are stored the same way as imported ones.
        addSchema(which);
    }

    /**
     * Returns null for a namespace with no registered schema; callers decide whether that is an
     * error.
     */
    private Element getSchema(String uri) {
        return (Element)schemas.get(uri);
    }

    private void addSchema(Element schema) {

        // One schema per target namespace; a later schema with the same namespace replaces the
        // earlier one. A schema without targetNamespace is stored under the empty string, since
        // DOM getAttribute returns "" for a missing attribute.
        schemas.put(schema.getAttribute("targetNamespace"), schema);
    }

    ////////////////////////////////////////
    // PortTypes and Operations
    ////////////////////////////////////////

    private class Operation {

        /**
         * Operation name, also the key in PortType.operations.
         */
        public String name;

        /**
         * Fault name to Message; the value is null when the fault's message reference matches no
         * registered message.
         */
        private Map faults = new HashMap();

        /**
         * Null when the operation has no input, or when its message reference matches no
         * registered message.
         */
        public Message input;

        public Message output;

        /**
         * Wrapper names passed on as the request and response names of the crunched schema; set
         * below according to the wsdl.right system property.
         */
        public String inputName;

        public String outputName;

        /**
         * Tokens of the parameterOrder attribute; an empty list when the attribute is absent.
         */
        public List parameterOrder;

        /**
         * Resolves each input, output and fault message reference into the messages map. This
         * needs handleMessage to have run for the whole document first.
         */
        public Operation(Element operation) throws ServiceParsingException {
            name = operation.getAttribute("name");

	    // parameterOrder is whitespace-separated, so it is split into tokens here and later
	    // matched against parameter names.
	    parameterOrder = parseNMTokensToList(operation.getAttribute("parameterOrder"));

            for (Node child = operation.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (DOM.isElement(child, "input", Constants.WSDL_NAMESPACE_URI)) {
                    // get info about the input:
                    String ref = ((Element)child).getAttribute("message");
                    String localName = ref;
                    String refNS;
                    // The prefix is resolved from the input element's own scope. Without a prefix,
                    // the default xmlns namespace is used, not the targetNamespace. Example:
                    // message="tns:Quote" with xmlns:tns="urn:q" gives the key "urn:q:Quote",
                    // matching handleMessage's "tns:name" keys.
                    if (ref.indexOf(":") >= 0) {
                        localName = ref.substring(ref.indexOf(":") + 1);
                        refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), child);
                    } else {
                        refNS = findCurrentDefaultNamespace(child);
                    }
                    input = (Message)messages.get(refNS + ":" + localName);

		    // When the wsdl.right property is set, the input's name attribute is used, or name +
		    // "Request" when it is empty. Otherwise the operation name itself is the request name.
		    // Example: for operation "getQuote" without the property, inputName is "getQuote".
		    if (System.getProperty("wsdl.right") != null) {
			inputName = ((Element)child).getAttribute("name");
			if (inputName.equals("")) {
			    inputName = name + "Request";
			}
		    } else {
			inputName = name;
		    }
                } else if (DOM.isElement(child, "output", Constants.WSDL_NAMESPACE_URI)) {
                    // get info about the output:
                    String ref = ((Element)child).getAttribute("message");
                    String localName = ref;
                    String refNS;
                    if (ref.indexOf(":") >= 0) {
                        localName = ref.substring(ref.indexOf(":") + 1);
                        refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), child);
                    } else {
                        refNS = findCurrentDefaultNamespace(child);
                    }
                    output = (Message)messages.get(refNS + ":" + localName);

		    // Same choice for the output. The default is name + "Response" either way, so without
		    // the property "getQuote" gives "getQuoteResponse".
		    if (System.getProperty("wsdl.right") != null) {
			outputName = ((Element)child).getAttribute("name");
			if (outputName.equals("")) {
			    outputName = name + "Response";
			}
		    } else {
			outputName = name + "Response";
		    }

                } else if (DOM.isElement(child, "fault", Constants.WSDL_NAMESPACE_URI)) {

                    // faults
                    String faultName = ((Element)child).getAttribute("name");
                    // Faults are keyed by their name attribute; two faults with the same name keep
                    // only the last.
                    String ref = ((Element)child).getAttribute("message");
                    String localName = ref;
                    String refNS;
                    if (ref.indexOf(":") >= 0) {
                        localName = ref.substring(ref.indexOf(":") + 1);
                        refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), child);
                    } else {
                        refNS = findCurrentDefaultNamespace(child);
                    }
                    faults.put(faultName, messages.get(refNS + ":" + localName));
                }
            }
        }
    }

    /**
     * A named port type and its operations, each built eagerly from the operation elements.
     */
    private class PortType {
        private String name;

        /**
         * Operation name to Operation; duplicate names keep the last one.
         */
        private Map operations = new HashMap();

        public PortType(Element portType) throws ServiceParsingException {
            name = portType.getAttribute("name");

            for (Node child = portType.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (DOM.isElement(child, "operation", Constants.WSDL_NAMESPACE_URI)) {
                    addOperation((Element)child);
                }
            }

        }

        /**
         * Returns null for an unknown name; SOAPBinding.addOperation turns that into an error.
         */
        public Operation getOperation(String operationName) {
            return (Operation)operations.get(operationName);
        }

        /**
         * Rejects an unnamed operation before building it, since the name is the map key.
         */
        private void addOperation(Element which) throws ServiceParsingException {
            String name = which.getAttribute("name");
            if (name.equals("")) {
                throw up("An <operation> element with no name");
            }

            operations.put(name, new Operation(which));
        }
    }

    /**
     * Keyed "targetNamespace:name", the same form that QName references resolve to.
     */
    private Map portTypes = new HashMap();

    /**
     * Keyed "targetNamespace:name"; filled by handleMessage before any port type is read.
     */
    private Map messages = new HashMap();

    /**
     * One service port. Building it checks the address and binding and publishes the binding's
     * methods into allMethods.
     */
    private class Port {
        private String name;

        /**
         * Endpoint URL taken from the soap:address location.
         */
        String address;

        private String serviceName;

        SOAPBinding binding;

        /**
         * The service's name attribute is required even though the port itself is stored by its
         * own name only.
         */
        public Port(Element port, Element service) throws ServiceParsingException {

            name = port.getAttribute("name");
            serviceName = service.getAttribute("name");

            if (serviceName.equals("")) {
                throw up("A <service> element with no name");
            }

            // get the address:
            Element soapAddress = DOM.getMatchingChild(port, "address", Constants.WSDL_SOAP_NAMESPACE_URI);
            // A port without a soap:address, or with an empty location, is rejected.
            if (soapAddress == null || soapAddress.getAttribute("location").equals("")) {
                throw up("Port '" + name + "' in service '"
                         + serviceName + "' doesn't specify an address");
            }
            address = soapAddress.getAttribute("location");

            // get the binding.
            String ref = port.getAttribute("binding");
            String localName = ref;
            String refNS;
            // The binding QName is resolved in the port's scope and looked up as
            // "namespace:localName".
            if (ref.indexOf(":") >= 0) {
                localName = ref.substring(ref.indexOf(":") + 1);
                refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), port);
            } else {
                refNS = findCurrentDefaultNamespace(port);
            }
            binding = (SOAPBinding)bindings.get(refNS + ":" + localName);
            // Non-SOAP bindings are never registered by handleBinding, so a port that points at
            // one fails here as well.
            if (binding == null) {
                throw up("binding " + ref + " not found");
            }

            //	addMethods...
            List methodNames = new ArrayList(binding.methods.keySet());
            // Method keys are "operationName:soapAction" and are split at the first colon, so a
            // soapAction containing colons stays intact. Example: "getQuote:urn:act" gives name
            // "getQuote" and action "urn:act".
            for (int i = 0; i < methodNames.size(); ++i) {
                String fullName = (String)methodNames.get(i);
                String methodName = fullName.substring(0, fullName.indexOf(":"));
                String methodAction = fullName.substring(fullName.indexOf(":") + 1);

                CrunchedSchema schema = (CrunchedSchema)binding.methods.get(fullName);

                // Each method gets a MethodInfo with this port's single address and name.
                MethodInfo mi = new MethodInfo(methodName, name, new String[]{address}, methodAction, schema);
                // Stored under both the full key and the bare operation name, in the parser-wide
                // map. A later port or binding with the same operation name replaces the bare-name
                // entry.
                allMethods.put(fullName, mi);
                allMethods.put(methodName, mi);
            }
        }
    }

    /**
     * Keyed by port name alone, so equal port names in different services keep only the last one.
     */
    private Map ports = new HashMap();

    /**
     * Shared by all ports; read by getMethod when no port name is given.
     */
    private Map allMethods = new HashMap();

    /**
     * SOAP bindings keyed "targetNamespace:name".
     */
    private Map bindings = new HashMap();

    /**
     * Combines one wsdl:binding with its port type into a CrunchedSchema per operation. This class
     * also holds all of the XML Schema type crunching.
     */
    private class SOAPBinding {
        /**
         * The parser whose registered schemas getSchemaType searches.
         */
        private WSDLParser caller;

        String name;

        /**
         * The binding's target namespace, exposed through getInterfaceID.
         */
        String namespace;

        private PortType portType;

        /**
         * "operationName:soapAction" to CrunchedSchema; read by Port and by the public lookup
         * methods.
         */
        Map methods = new HashMap();

        /**
         * Resolves the port type first, because addOperation checks every binding operation
         * against it.
         */
        public SOAPBinding(Element binding, WSDLParser caller) throws ServiceParsingException {

            this.caller = caller;

            name = binding.getAttribute("name");
            namespace = findCurrentTargetNamespace(binding);

            // find the portType
            String ref = binding.getAttribute("type");
            String localName = ref;
            String refNS;
            if (ref.indexOf(":") >= 0) {
                localName = ref.substring(ref.indexOf(":") + 1);
                refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), binding);
            } else {
                refNS = findCurrentDefaultNamespace(binding);
            }
            // The port type must already be registered; handlePortType runs for the whole document
            // before any binding.
            portType = (PortType)portTypes.get(refNS + ":" + localName);

            if (portType == null) {
                throw up("PortType of qname '" + ref + "' in binding '" + name + "' not found");
            }

            for (Node child = binding.getFirstChild(); child != null;
                 child = child.getNextSibling()) {

                if (DOM.isElement(child, "operation", Constants.WSDL_NAMESPACE_URI)) {
                    addOperation((Element)child);
                }
            }
        }

        /**
         * The binding operation must have a soap:operation and match a port type operation by
         * name. It may not add or leave out an input or output of the port type, and at least one
         * of the two must exist.
         */
        private void addOperation(Element bindingOperation) throws ServiceParsingException {
            Element soapOperation = DOM.getMatchingChild(bindingOperation, "operation", Constants.WSDL_SOAP_NAMESPACE_URI);
            if (soapOperation == null) {
                throw up("No SOAP:operation in binding " + DOMWriter.toString(bindingOperation));
            }

            // A missing soapAction gives "", so the method key then ends in a bare colon, such as
            // "getQuote:".
            String soapAction = soapOperation.getAttribute("soapAction");

            // let's get the operation reference and the paramOrder
            String name = bindingOperation.getAttribute("name");
            if (name.equals("")) {
                throw up("An <operation> element with no name");
            }

            // Binding and port-type operations are matched by local name only.
            Operation typeOp = portType.getOperation(name);
            if (typeOp == null) {
                throw up("Operation '" + name
                         + "' specified in binding and not in its portType");
            }

            // let's get the input and output elements:

            Element input = DOM.getMatchingChild(bindingOperation, "input", Constants.WSDL_NAMESPACE_URI);
            if (typeOp.input == null && input != null) {
                throw up("Input specified in binding operation and not in portType '"
                         + portType.name + "'");
            }

            Element output = DOM.getMatchingChild(bindingOperation, "output", Constants.WSDL_NAMESPACE_URI);
            if (typeOp.output == null && output != null) {
                throw up("Output specified in binding operation and not in portType '"
                         + portType.name + "'");
            }
            // Because && binds tighter than ||, this fails when either message exists in the port
            // type but has no matching binding element.
            if (typeOp.input != null && input == null || typeOp.output != null && output == null) {
                throw up("Input or output specified in portType '" + portType.name
                         + "' and not in binding operation '" + name + "'");
            }
            if (typeOp.input == null && typeOp.output == null) {
                throw up("Neither input or output specified in portType '"
                         + portType.name + "'");
            }

            // get the fault elements
            List faults = DOM.getMatchingElementsFlat(bindingOperation, "fault", Constants.WSDL_NAMESPACE_URI);

            // Only fault elements inside this binding operation are counted; each must pair with a
            // soap:fault in mergeAndCrunchSchemas.
            debug.debug("got " + faults.size() + " faults");

            // ok, let's get together the pieces
            CrunchedSchema crunchedSchema
                = mergeAndCrunchSchemas(input, typeOp.input, typeOp.inputName, output, typeOp.output, typeOp.outputName,
                                faults, typeOp.faults, (String[])typeOp.parameterOrder.toArray(new String[0]));
            // A second binding operation with the same name and soapAction replaces the first in
            // methods.
            addMethod(name, soapAction, crunchedSchema);
        }

        private void addMethod(String name, String soapAction, CrunchedSchema schema) {

            methods.put(name + ":" + soapAction, schema);
        }

        /**
         * Builds the operation's schema. The input parts are added first, then the output parts,
         * then the faults and the headers. Finally the parameters are reordered: the return value
         * comes first, then the others in parameterOrder order or in the order they were found.
         */
        private CrunchedSchema mergeAndCrunchSchemas(
                                                     Element bindingInput, Message typeInput, String inputName,
                                                     Element bindingOutput, Message typeOutput, String outputName,
                                                     List bindingFaults, Map typeFaults,
                                                     String[] paramOrder)
            throws ServiceParsingException {

            // An empty parameterOrder is treated the same as having none.
            if (paramOrder != null && paramOrder.length == 0) {
                paramOrder = null;
            }

            CrunchedSchema schema = new CrunchedSchema();

            // types that have already been crunched
            Map types = new HashMap();

            // add input message
            if (typeInput != null) {
                // The input is added before the output so that addParameter can find output parts
                // that reuse an input part's name and mark them in-out.
                handleInputOutput(typeInput, inputName, bindingInput, false, schema, types);
            }

            // add output message (as a Return value)
            if (typeOutput != null) {
                handleInputOutput(typeOutput, outputName, bindingOutput, true, schema, types);
            }

            // A fresh map, so the fault types are crunched anew rather than reusing the Type
            // objects built for the parameters.
            types = new HashMap();

            // get the fault information
            for (Iterator it = bindingFaults.iterator(); it.hasNext();) {
                // The message is looked up by the soap:fault's name attribute, not by the
                // wsdl:fault's name.
                Element soapFault = DOM.getMatchingChild(((Element)it.next()),
                                                         "fault", Constants.WSDL_SOAP_NAMESPACE_URI);
                if (soapFault == null) {
                    throw up("A binding <wsdl:fault> element with no <soap:fault> child");
                }

                handleFault((Message)typeFaults.get(soapFault.getAttribute("name")),
                            soapFault, schema, types);
            }

            // handling headers
            if (bindingInput != null) {
                // soap:header entries under the input become request headers, and those under the
                // output become response headers.
                addHeaders(bindingInput, schema, schema.reqHeaders);
            }
            if (bindingOutput != null) {
                addHeaders(bindingOutput, schema, schema.respHeaders);
            }


            // now, let's see if we have a return value..
            List parameters = new ArrayList();
            // Only the first member with direction 4 (return value) is moved to the front; the
            // iterator removes it from the remaining list.
            List oldParams = schema.getParamsList();
            for (Iterator it = oldParams.iterator(); it.hasNext();) {
                CrunchedSchema.Member param = (CrunchedSchema.Member)it.next();
                // 4: return value
                if (param.dir == 4) {
                    parameters.add(param);
                    it.remove();
                    break;
                }
            }

            // now let's mangle the order of parameters...
            // only those that aren't marked as return
            if (paramOrder != null) {
		// Each name must match a member whose direction is 1, 2 or 3, so the return value cannot
		// be listed. Example: order "b a" with members a (in), b (in-out) and r (return) gives r,
		// b, a.
		for (int i = 0; i < paramOrder.length; ++i) {
		    CrunchedSchema.Member curr = schema.getParam(paramOrder[i]);
		    if (curr == null) {
			throw up("Element found in paramorder not specified in schemas");
		    } else if (curr.dir != 1
			       && curr.dir != 2
			       && curr.dir != 3) {
			throw up("Non-parameter specified in parameter order: "
				 + curr.name);
		    } else {
			parameters.add(curr);
			oldParams.remove(oldParams.indexOf(curr));
		    }
		}
		// Every remaining parameter must be named in parameterOrder, or parsing fails.
		if (oldParams.size() != 0) {
		    throw new ServiceParsingException("More parameters than specified in parameter order");
		}

	    } else {

		// Without a parameterOrder, the parameters keep the order in which they were found, after
		// any return value.
		parameters.addAll(oldParams);
		oldParams.clear();
	    }

	    // add all the parameters
	    oldParams.addAll(parameters);

            // The returned schema's parameter list now holds the return value first, then the
            // parameters.
            return schema;
        }

        /**
         * Adds one header entry per soap:header child, in document order, to the given request or
         * response list.
         */
        private void addHeaders(
                                Element from, CrunchedSchema schema, List to) throws ServiceParsingException {
            // just search for <header>...
            for (Element header = DOM.getMatchingChild(from, "header", Constants.WSDL_SOAP_NAMESPACE_URI);
                 header != null; header = DOM.getMatchingSibling(header, "header", Constants.WSDL_SOAP_NAMESPACE_URI)) {

                String headerQName = header.getAttribute("element");
                String localName = headerQName;
                String headerNS;
                if (headerQName.indexOf(":") >= 0) {
                    localName = headerQName.substring(headerQName.indexOf(":") + 1);
                    headerNS = findNamespaceURI(headerQName
                                                .substring(0, headerQName.indexOf(":")), header);
                } else {
                    headerNS = findCurrentDefaultNamespace(header);
                }

                // An empty resolved namespace is stored as null.
                if (headerNS.equals("")) {
                    headerNS = null;
                }

                schema.addHeader(to, localName, headerNS);
            }
        }

        /**
         * Sets the request or response wrapper name and namespace from the soap:body, then adds
         * one parameter for each message part the body selects.
         */
        private void handleInputOutput(
                                       Message type, String typeName, Element binding, boolean out, CrunchedSchema schema,
                                       Map types)
            throws ServiceParsingException {

            Element body = DOM.getMatchingChild(binding, "body", Constants.WSDL_SOAP_NAMESPACE_URI);
            // Each bound input or output must carry a soap:body.
            if (body == null) {
                throw up("No <soap:body> in an input/output named '"
                         + binding.getAttribute("name") + "'");
            }

            // The namespace is changed only when the body declares one; otherwise any earlier
            // value is kept.
            if (out) {
                schema.respName = typeName;
                if (body.hasAttribute("namespace")) {
                    schema.respURI = body.getAttribute("namespace");
                }

            } else {

                ////////////////////
                schema.reqName = typeName;
                if (body.hasAttribute("namespace")) {
                    schema.reqURI = body.getAttribute("namespace");
                }
            }

            // add all parameters
            List partList = parseNMTokensToList(body.getAttribute("parts"));
            Set partSet = null;
            if (partList.size() > 0) {
                partSet = new HashSet(partList);
            }

            // Parts are visited in message order. Each selected name is removed from the set, so a
            // repeated part name in the message is skipped after its first use.
            for (int i = 0; i < type.parts.size(); ++i) {
                Element part = (Element)type.parts.get(i);

                String partName = part.getAttribute("name");

                if (partSet != null) {
                    if (!partSet.contains(partName)) {
                        continue;
                    } else {
                        partSet.remove(partName);
                    }
                }

                Element typeElement = null;
                String elName;
                String elNS;

                // A part with an element attribute takes its name and namespace from the global
                // schema element. Otherwise the part itself carries the type, with the soap:body
                // namespace or null.
                if (part.hasAttribute("element")) {
                    typeElement = findSchemaElement(part.getAttribute("element"), part);
                    elName = typeElement.getAttribute("name");
                    elNS = findCurrentTargetNamespace(typeElement);

                } else {
                    typeElement = part;
                    elNS = body.getAttribute("namespace");
                    if (elNS.equals("")) {
                        elNS = null;
                    }
                    elName = part.getAttribute("name");
                }

                addParameter(elName, elNS, typeElement, schema, types, out);
            }

            // Names left in the set appear in the parts attribute but not in the message. Example:
            // parts="a c" with message parts a and b skips b, then fails on c.
            if (partSet != null && !partSet.isEmpty()) {
                throw up("A part of body of input/output '" + binding.getAttribute("name")
                         + "' not found in the message");
            }
        }

        /**
         * Turns the single part of a fault message into a fault member of the schema, using the
         * same element-or-type rules as the body parts.
         */
        private void handleFault(
                                 Message type, Element soapFault, CrunchedSchema schema, Map types)
            throws ServiceParsingException {
            debug.debug("handling fault");
            // A null message means the soap:fault name matched no port-type fault with a
            // registered message.
            if (type == null) {
                throw up("No port type fault with a known message for <soap:fault name=\""
                         +soapFault.getAttribute("name")+"\">");
            }
            if (type.parts.size() != 1) {
                throw up("The fault message for <soap:fault name=\""
                         +soapFault.getAttribute("name")+"\"> MUST containt exactly one part");
            }

            Element part = (Element)type.parts.get(0);

            String partName = part.getAttribute("name");

            Element typeElement = null;
            String elName;
            String elNS;

            if (part.hasAttribute("element")) {
                typeElement = findSchemaElement(part.getAttribute("element"), part);
                elName = typeElement.getAttribute("name");
                elNS = findCurrentTargetNamespace(typeElement);

            } else {
                typeElement = part;
                elNS = soapFault.getAttribute("namespace");
                if (elNS.equals("")) {
                    elNS = null;
                }
                elName = part.getAttribute("name");
            }

            // The fault member is created without a type; handleTypeOfSchemaElement fills it in.
            CrunchedSchema.Member faultMember = schema.addFault(elName, elNS, null);

            handleTypeOfSchemaElement(typeElement, types, faultMember);
        }

        /**
         * Adds one member to the given type for each element in the definition's sequence, or else
         * its all group; any other content model is rejected.
         */
        private void crunchComplexType(
                                       Element from, CrunchedSchema.Type to,
                                       Map types) throws ServiceParsingException {
            Element seq = DOM.getMatchingChild(from, "sequence", Constants.XSD_200010_NS);
            if (seq == null) {
                seq = DOM.getMatchingChild(from, "all", Constants.XSD_200010_NS);
            }
            if (seq == null) {
                throw up("unsupported complex type definition - not an <all> or <sequence>");
            }

            List elements = DOM.getMatchingElementsFlat(seq, "element");

            for (int i = 0; i < elements.size(); ++i) {
                crunchType((Element)elements.get(i), to, types);
            }
        }

        /**
         * Global element references are replaced by their declarations. Otherwise the element is
         * returned unchanged.
         */
        private Element dereferenceSchemaElement(Element element) throws ServiceParsingException{
            if (!element.hasAttribute("ref")) {
                return element;
            } else {
                String ref = element.getAttribute("ref");
                return findSchemaElement(ref, element);
            }
        }

        /**
         * Output parts whose name matches an existing parameter turn that parameter into an in-out
         * one. Otherwise the first output part becomes the return value and later output parts
         * become out parameters. Input parts are always in. Example: input a, b and output b, r
         * give a in, b in-out, r return.
         */
        private void addParameter(
                                  String elName, String elNS, Element typeElement,
                                  CrunchedSchema schema, Map types, boolean out)
            throws ServiceParsingException {

            // search in already added parameters
            // to see if the parameter is already known...
            if (out) {
                // An in-out parameter keeps the type crunched for the input part.
                CrunchedSchema.Member param = schema.getParam(elName);

                if (param != null) {
                    // 3: in-out parameter
                    param.dir = 3;
                    return;
                }
            }

            // directions: 1 in, 2 out, 4 return value
            short paramDir;
            if (out) {
                boolean alreadyReturn = false;
                for (Iterator it = schema.getParamsList().iterator(); it.hasNext();) {
                    CrunchedSchema.Member ret = (CrunchedSchema.Member)it.next();
                    if (ret.dir == 4) {
                        alreadyReturn = true;
                        break;
                    }
                }
                if (alreadyReturn) {
                    paramDir = 2;
                } else {
                    paramDir = 4;
                }
            }else {
                paramDir = 1;
            }

            // A nullable attribute of any value, or minOccurs="0", makes the parameter nullable;
            // the flag is passed for both nullable arguments.
            boolean nullable = false;
            if (typeElement.hasAttribute("nullable")
                || typeElement.getAttribute("minOccurs").equals("0")) {
                nullable = true;
            }

            // try to find the type definition
            String typeQName = typeElement.getAttribute("type");
            String localName = typeQName;
            String typeTNS;
            if (typeQName.indexOf(":") >= 0) {
                localName = typeQName.substring(typeQName.indexOf(":") + 1);
                typeTNS = findNamespaceURI(typeQName.substring(0, typeQName.indexOf(":")), typeElement);
            } else {
                typeTNS = findCurrentDefaultNamespace(typeElement);
            }
            // The parameter is created without a type, then typed from the part or schema element.
            CrunchedSchema.Member param = schema.addParam(elName, elNS, null, paramDir, nullable, nullable);
            handleTypeOfSchemaElement(typeElement, types, param);
        }

        /**
         * Adds one member for a schema element to a struct, interface or array type and crunches
         * its type recursively; the member is returned so array handling can read its type.
         */
        private CrunchedSchema.Member crunchType(Element from, CrunchedSchema.Type to,
                                                 Map types) throws ServiceParsingException {
            // Follows a ref to its global declaration, so name, type and nullable come from the
            // declaration.
            Element curr = dereferenceSchemaElement(from);

            String currType = curr.getAttribute("type");

            // try to find the type definition
            String localName = currType;
            if (currType.indexOf(":") >= 0) {
                localName = currType.substring(currType.indexOf(":") + 1);
                findNamespaceURI(currType.substring(0, currType.indexOf(":")), curr);
            } else {
                findCurrentDefaultNamespace(curr);
            }

            // The nullable attribute is read from the declaration, but minOccurs from the element
            // as written, since occurrence constraints sit on a reference rather than on the
            // global declaration.
            boolean nullable = false;
            if (curr.hasAttribute("nullable")
                || from.getAttribute("minOccurs").equals("0")) {
                nullable = true;
            }

            // Members of interface types (kind 3) use the fixed interface-reference namespace
            // constant; all others use the declaration's target namespace.
            CrunchedSchema.Member param =
                to.addMember(curr.getAttribute("name"), to.kind == 3 ? Constants.GARNETOR_INTERREF_NAMESPACE_URI
                             : findCurrentTargetNamespace(curr), null, (short)0, nullable, nullable);

            handleTypeOfSchemaElement(curr, types, param);

            return param;
        }

        /**
         * Numbers the internal names "type0", "type1" and so on. Shared by every operation of this
         * binding and advanced on every call, including cache hits.
         */
        private int typeCount = 0;

        /**
         * Gives the member a Type. A named type already in the map is reused. Otherwise a new Type
         * is created, its kind and base are read from the definition, and struct or interface
         * members are crunched. The new Type is put in the map before its members, so a named type
         * that refers to itself finds the cached entry instead of recursing again.
         */
        private void handleTypeOfSchemaElement(
                                               Element element, Map types, CrunchedSchema.Member member)
            throws ServiceParsingException {

            String internalName = "type" + (typeCount++);
            String typeName = element.getAttribute("type");

            // let's discard dimensions
            int typeDims = 0;

            String localTypeName = null;
            String typeNameNS = null;

            String typesMapKey = null;
            // Named types are cached under "namespace:local", with an empty namespace written as
            // "null", so a type without a namespace named "Foo" gets the key "null:Foo".
            if (!typeName.equals("")) {

                if (typeName.indexOf(":") >= 0) {
                    localTypeName = typeName.substring(typeName.indexOf(":") + 1);
                    typeNameNS = findNamespaceURI(typeName.substring(0, typeName.indexOf(":")), element);
                } else {
                    localTypeName = typeName;
                    typeNameNS = findCurrentDefaultNamespace(element);
                }

                if (typeNameNS.equals("")) {
                    typeNameNS = null;
                }

                typesMapKey = typeNameNS + ":" + localTypeName;

                if (types.containsKey(typesMapKey)) {
                    member.type = (CrunchedSchema.Type)types.get(typesMapKey);
                    return;
                }
            }

            // An anonymous type is created with a null name; the internal name below only serves
            // as a fallback base name.
            CrunchedSchema.Type type = member.setType(localTypeName, typeNameNS, null, (short)0, typeDims);

            if (typesMapKey != null) {
                types.put(typesMapKey, type);
            }

            if (localTypeName == null) {
                localTypeName = internalName;
                typeNameNS = "";
            }

            String arrayType = null;
            StringNS base = null;
            // The definition is either a named type from a registered schema or an inline
            // simpleType or complexType; built-in XSD types have none.
            Element typeDefinition = findTypeDefinition(element);

            if (typeDefinition != null) {
                base = getBaseTypeOfType(typeDefinition);
            }

            // Without a derivation base, the type counts as its own base. Example: type="xsd:int"
            // finds no definition, so the base is "int" in the XSD namespace.
            if (base == null) {
                base = new StringNS(localTypeName, typeNameNS);
            }

            // kinds: 1 struct, 2 array, 3 interface
            if (typeDefinition != null
                && "complexType".equals(typeDefinition.getLocalName())) {

                // A complexType whose base chain ends in Array, in the WSDL SOAP namespace
                // constant, becomes a one-dimensional array (kind 2) whose element comes from the
                // first element in its sequence or all.
                if (base.value.equals("Array")
                    && DOM.urisEqual(base.ns, Constants.WSDL_SOAP_NAMESPACE_URI)) {

                    type.kind = 2;
                    type.dims = 1;

                    Element seq = DOM.getMatchingChild(typeDefinition, "sequence", Constants.XSD_200010_NS);
                    if (seq == null) {
                        seq = DOM.getMatchingChild(typeDefinition, "all", Constants.XSD_200010_NS);
                    }
                    if (seq == null) {
                        throw up("unsupported complex type definition - not an <all> or <sequence>");
                    }
                    Element slot = DOM.getMatchingChild(seq, "element", Constants.XSD_200010_NS);
                    if (slot == null) {
                        throw up("No <element> in an array <complexType>");
                    }

                    debug.debug("crunch type: " + DOMWriter.toString(slot));
                    CrunchedSchema.Member slotMember = crunchType(slot, type, types);
                    // The array takes its element type's name and namespace. A nested array
                    // appends "[]": an array of int arrays is named "int[]" with one dimension.
                    type.namespace = slotMember.type.namespace;
                    type.name = slotMember.type.name;

                    if (slotMember.type.kind == 2) {
                        type.name += "[]";
                    }

                    debug.debug("working with array "
                                + localTypeName + " (" + typeNameNS + ")");

                } else {
                    debug.debug("base: " + base.ns
                                + ":" + base.value);

                    // Other complex types become interfaces (kind 3) if their base is "interface"
                    // in the interface-reference namespace, and structs (kind 1) otherwise. Simple
                    // types get no kind here.
                    if (base.value.equals("interface")
                        && DOM.urisEqual(base.ns,
                                     Constants.GARNETOR_INTERREF_NAMESPACE_URI)) {
                        type.kind = 3;

                    } else {
                        type.kind = 1;
                    }
                }
            }

            // Only bases in either XSD namespace are recorded as the type's base, such as "int".
            if (DOM.urisEqual(base.ns, Constants.XSD_200010_NS)
                || DOM.urisEqual(base.ns, Constants.XSD_1999_NS)) {
                type.base = base.value;
            }

            // finally register this new type

            types.put(internalName, type);

            // Struct and interface members are crunched last, after the type is in the map.
            if (type.kind == 1
                || type.kind == 3) {
                crunchComplexType(typeDefinition, type, types);
            }
        }

        /**
         * An element with a type attribute uses the named definition, which is null for XSD
         * built-ins or namespaces without a registered schema. Otherwise its inline simpleType is
         * used, then its inline complexType.
         */
        private Element findTypeDefinition(Element element) throws ServiceParsingException{
            if (element == null){
                return null;
            }
            Element retval = null;
            if (element.hasAttribute("type")){
                retval = getSchemaType(element.getAttribute("type"), element);
            }else {
                retval = DOM.getMatchingChild(element, "simpleType", Constants.XSD_200010_NS);
                if (retval == null) {
                    retval = DOM.getMatchingChild(element, "complexType", Constants.XSD_200010_NS);
                }
            }
            return retval;
        }

        /**
         * Resolves a type QName against the registered schemas.
         */
        private Element getSchemaType(String type, Element context) throws ServiceParsingException {
            String typeLocalName = type;
            String typeTNS;
            if (type.indexOf(":") >= 0) {
                typeLocalName = type.substring(type.indexOf(":") + 1);
                typeTNS = findNamespaceURI(type.substring(0, type.indexOf(":")), context);
            } else {
                typeTNS = findCurrentDefaultNamespace(context);
            }

            // XSD built-in namespaces and an empty local name give null instead of an error.
            if (!DOM.urisEqual(typeTNS, Constants.XSD_200010_NS)
                && !DOM.urisEqual(typeTNS, Constants.XSD_1999_NS)
                && !typeLocalName.equals("")) {

                // A namespace without a registered schema also gives null, but a registered schema
                // lacking the named type fails below.
                Element schema = caller.getSchema(typeTNS);
                if (schema == null) {
                    return null;
                }

                Node child;
                // Only the schema's top-level simpleType and complexType children are searched, by
                // name.
                for (child = schema.getFirstChild(); child != null; child = child.getNextSibling()){
                    if ((DOM.isElement(child, "simpleType",Constants.XSD_200010_NS)
                         || DOM.isElement(child, "complexType",Constants.XSD_200010_NS))
                        && ((Element)child).getAttribute("name").equals(typeLocalName)) {

                        break;
                    }
                }
                if (child != null) {
                    return (Element)child;
                } else {
                    throw up("Type definition for type " + type + " not found");
                }
            }else {
                return null;
            }
        }

        /**
         * A local name with its namespace URI, used for the base of a type.
         */
        class StringNS {
            public String value;

            public String ns;

            public StringNS(String value, String ns) {
                this.value = value;
                this.ns = ns;
            }
        }


        /**
         * Follows the base attribute on the type element itself through registered definitions
         * until it reaches one that is not registered, and returns that name. Without a base
         * attribute it returns null. Example: A base="p:B" and B base="q:Array" give ("Array",
         * namespace of q) when q has no registered schema.
         */
        private StringNS getBaseTypeOfType(Element typeElement) throws ServiceParsingException {

            String baseQName = typeElement.getAttribute("base");

            debug.debug("getting base '" + baseQName + "'");

            Element base = null;
            if (!baseQName.equals("")) {
                base = getSchemaType(baseQName, typeElement);
                if (base == null) {
                    // try to interpret as a schema base:
                    // i.e. xsd:int or something
                    String typeLocalName = baseQName;
                    String typeTNS;
                    if (typeLocalName.indexOf(":") >= 0) {
                        // The prefix is resolved before typeLocalName is cut down, because the
                        // next line overwrites it.
                        typeTNS = findNamespaceURI(typeLocalName.substring(0, typeLocalName.indexOf(":")), typeElement);
                        typeLocalName = typeLocalName.substring(typeLocalName.indexOf(":") + 1);
                    } else {
                        typeTNS = findCurrentDefaultNamespace(typeElement);
                    }

                    debug.debug("base is " + typeLocalName
                                + ":" + typeTNS);
                    return new StringNS(typeLocalName, typeTNS);
                } else {
                    return getBaseTypeOfType(base);
                }
            }

            return null;
        }
    }

    /**
     * Finds a top-level xsd:element by QName in the schema registered for its namespace. An
     * unprefixed name resolves through the default namespace. A missing schema or element is an
     * error.
     */
    private Element findSchemaElement(String type, Element context) throws ServiceParsingException {
        String prefix = "";
        String localName = type;
        if (type.indexOf(":") >= 0) {
            prefix = type.substring(0, type.indexOf(":"));
            localName = type.substring(type.indexOf(":") + 1);
        }

        String namespace = findNamespaceURI(prefix, context);

        Element schema = getSchema(namespace);
        if (schema == null) {
            throw up("no schema found for namespace " + namespace);
        }

        for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (DOM.isElement(child, "element", Constants.XSD_200010_NS)
                && ((Element)child).getAttribute("name").equals(localName)) {
                return (Element)child;
            }
        }

        throw up("schema element '" + type + "' not found");
    }

    /**
     * A named message with its part elements.
     */
    private class Message {
        private String name;

        public String getName() {
            return name;
        }

        /**
         * Only parts with a name attribute are mapped; parts keeps every part in document order.
         */
        public Map partMap = new HashMap();

        public List parts = new ArrayList();

        public Message(Element message) throws ServiceParsingException {
            name = message.getAttribute("name");

            for (Node child = message.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (DOM.isElement(child, "part", Constants.WSDL_NAMESPACE_URI)) {
                    if (((Element)child).hasAttribute("name")) {
                        partMap.put(((Element)child).getAttribute("name"), child);
                    }
                    parts.add(child);
                }
            }
        }
    }

    ////////////////////////////////////////////////
    // Private Utility stuff
    ////////////////////////////////////////////////

    private String findCurrentDefaultNamespace(Node context) {
        // Walks up to the nearest xmlns attribute and returns "" when none exists. Each element
        // passed on the way gets the result written as its own xmlns attribute, so later lookups
        // stop there.
        if (context == null) {
            return "";
        }

        // Non-element nodes, such as the document node, are skipped upward; the document's parent
        // is null, which ends the walk with "".
        if (context.getNodeType() != Node.ELEMENT_NODE) {
            return findCurrentDefaultNamespace(context.getParentNode());
        } else {
            if (((Element)context).hasAttribute("xmlns")) {
                return ((Element)context).getAttribute("xmlns");
            } else {
                // Caching the result as an attribute changes the DOM, and later default-namespace
                // lookups for this element return the cached value.
                String namespace = findCurrentDefaultNamespace(context.getParentNode());
                ((Element)context).setAttribute("xmlns", namespace);
                return namespace;
            }
        }
    }

    /**
     * Resolves a prefix by walking up from the node. Each element passed on the way gets the
     * declaration copied onto it. The walk fails at the document node, at an IMPORTED element
     * without the declaration, or for a null prefix.
     */
    private String findNamespaceURI(String prefix, Node whereNode) throws ServiceParsingException {
        // Reaching the document node or null means no ancestor declares the prefix.
        if (whereNode == null || whereNode.getNodeType() != Node.ELEMENT_NODE) {
            throw up("Namespace URI for prefix " + prefix
                     + " not found in "
                     + findContextXPath(whereNode));
        }
        if (prefix == null) {
            throw up("Null prefix");
        }

        Element where = (Element)whereNode;

        // The empty prefix stands for the default namespace.
        if (prefix.length() == 0) {
            String retval = findCurrentDefaultNamespace(where);
            return (retval == null) ? "" : retval;
        } else {
            String here = where.getAttribute("xmlns:" + prefix);
            if (here.equals("")) {
                // An imported element's parent in this document is not where its prefixes were
                // declared, so the search ends here.
                if (where.hasAttribute(IMPORTED)) {
                    throw up("Namespace URI for prefix " + prefix
                             + " not found in "
                             + findContextXPath(whereNode));
                } else {
                    String uri;
                    try{
                        // The failure deeper up is rethrown with the path of the element where the
                        // search began.
                        uri = findNamespaceURI(prefix, where.getParentNode());
                    }catch(ServiceParsingException e){
                        throw up("Namespace URI for prefix " + prefix
                                 + " not found in "
                                 + findContextXPath(whereNode));
                    }
                    where.setAttribute("xmlns:" + prefix, uri);
                    return uri;
                }
            } else {
                return here;
            }
        }
    }

    /**
     * Port types are keyed by their target namespace; for imported content this is the
     * targetNamespace written on the copy by handleImport.
     */
    private void handlePortType(Element portType) throws ServiceParsingException {
        String name = portType.getAttribute("name");
        if (name.equals("")) {
            throw up("A <portType> element with no name");
        }

        String tns = findCurrentTargetNamespace(portType);

        portTypes.put(tns + ":" + name, new PortType(portType));
    }

    /**
     * Finds the nearest WSDL or XSD-2000/10 element, or element without a namespace, that carries
     * targetNamespace. Elements in other namespaces, such as SOAP extension elements, are skipped.
     * Elements checked on the way are given the result as their own targetNamespace. Returns ""
     * when none is found.
     */
    private String findCurrentTargetNamespace(Node context) {
        if (context == null) {
            return "";
        }

        if (context.getNodeType() != Node.ELEMENT_NODE
            || (context.getNamespaceURI() != null
                && !DOM.urisEqual(context.getNamespaceURI(), Constants.WSDL_NAMESPACE_URI)
                && !DOM.urisEqual(context.getNamespaceURI(), Constants.XSD_200010_NS))) {
            return findCurrentTargetNamespace(context.getParentNode());
        } else {
            if (((Element)context).hasAttribute("targetNamespace")) {
                return ((Element)context).getAttribute("targetNamespace");
            } else {
                String namespace = findCurrentTargetNamespace(context.getParentNode());
                ((Element)context).setAttribute("targetNamespace",namespace);
                return namespace;
            }
        }
    }

    /**
     * Splits on any whitespace and interns each token. Example: "  a b " gives ["a", "b"]; an
     * empty or all-whitespace string gives an empty list.
     */
    List parseNMTokensToList(String nmtokens) {
        List retval = new ArrayList();
        int start = 0;
        boolean inWord = false;
        for (int i = 0; i < nmtokens.length(); ++i) {
            char c = nmtokens.charAt(i);
            if (Character.isWhitespace(c)) {
                if (inWord) {
                    String token = nmtokens.substring(start, i);
                    inWord = false;
                    retval.add(token.intern());
                }
            } else {
                if (!inWord) {
                    start = i;
                    inWord = true;
                }
            }
        }

        if (inWord) {
            retval.add(nmtokens.substring(start).intern());
        }
        return retval;
    }

    /**
     * Bindings without a soap:binding child are skipped silently, so ports that reference them
     * fail later.
     */
    private void handleBinding(Element which) throws ServiceParsingException {
        String name = which.getAttribute("name");

        if (name.equals("")) {
            throw up("A <binding> element with no name");
        }

        String tns = findCurrentTargetNamespace(which);
        // make sure we have a SOAP-binding:
        Element soapBinding = DOM.getMatchingChild(which, "binding", Constants.WSDL_SOAP_NAMESPACE_URI);
        if (soapBinding == null) {
            return;
        }

        bindings.put(tns + ":" + name, new SOAPBinding(which, this));
    }

    /**
     * Each message is keyed by its target namespace and name; the same key replaces an earlier
     * message.
     */
    private void handleMessage(Element which) throws ServiceParsingException {
        String name = which.getAttribute("name");
        if (name.equals("")) {
            throw up("A <message> element with no name");
        }

        String tns = findCurrentTargetNamespace(which);

        messages.put(tns + ":" + name, new Message(which));
    }

    /**
     * Builds the port, which also publishes its methods into allMethods.
     */
    private void handlePort(Element which, Element service) throws ServiceParsingException {
        String name = which.getAttribute("name");

        if (name.equals("")) {
            throw up("A <port> element with no name");
        }
        ports.put(name, new Port(which, service));
    }

    /**
     * Only builds the exception; callers write "throw up(...)" so the compiler sees the throw.
     */
    private ServiceParsingException up(String msg) {
        return new ServiceParsingException(msg);
    }

    ////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////

    @Override
    public String getInterfaceID(String portName){
        // A known port gives "bindingNamespace#bindingName", such as "urn:q#QuoteBinding"; an
        // unknown port gives "#" followed by the port name.
        if (ports.containsKey(portName)){
            Port port = (Port)ports.get(portName);
            return port.binding.namespace+"#"+port.binding.name;
        }else {
            return "#"+portName;
        }
    }

    @Override
    public Method getMethod(String portName, String name, String SOAPAction) {

        // Without a port, the exact "name:soapAction" key is tried first, then the bare name,
        // which returns whichever port registered that name last.
        if (portName == null) {
            MethodInfo mi =
                (MethodInfo)allMethods.get(name + ":" + SOAPAction);
            if (mi == null) {
                mi = (MethodInfo)allMethods.get(name);
            }
            if (mi == null) {
                return null;
            } else {
                return new Method(mi, sr);
            }
        } else {
            // With a port, only the exact "name:soapAction" key in its binding matches, and a new
            // MethodInfo is built for each call.
            Port port = (Port)ports.get(portName);
            if (port == null) {
                return null;
            } else {
                CrunchedSchema schema = (CrunchedSchema)port.binding.methods.get(name + ":" + SOAPAction);
                if (schema == null) {
                    return null;
                } else {
                    MethodInfo mi = new MethodInfo(name, portName, new String[]{port.address}, SOAPAction, schema);
                    return new Method(mi, sr);
                }
            }
        }
    }

    @Override
    public boolean hasPort(String portName) {
        if (ports.get(portName) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getPorts() {
        // Port names come from a HashMap, so their order is unspecified.
        return (String[])ports.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getPortMethods(String portName) {
        Port port = (Port)ports.get(portName);
        if (port == null) {
            return null;
        } else {
            // Returns the binding's "operationName:soapAction" keys, not bare operation names.
            return (String[])port.binding.methods.keySet().toArray(new String[0]);
        }
    }

    /**
     * Builds a path of DOM node names from the top down for error messages, for example
     * "/#document/wsdl:definitions/wsdl:binding".
     */
    private String findContextXPath(Node node){
        if (node != null){
            return findContextXPath(node.getParentNode())+"/"+node.getNodeName();
        }else {
            return "";
        }
    }
}
