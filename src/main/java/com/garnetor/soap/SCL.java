/*
 * Reads an SCL contract into a table of callable SOAP methods. The constructor checks that the
 * root is a contract and pulls in imported schemas and contracts. It registers each top-level XML
 * Schema by target namespace and stamps the root's targetNamespace onto port, message and binding
 * children that lack one, then walks each port. A port's bindings are resolved by merging
 * referenced bindings into the referring one, and each binding with a SOAP service child yields
 * request/response and one-way methods whose message schemas are flattened into a CrunchedSchema.
 * Parsing changes the contract Document in place, and the resulting MethodInfo objects fill the
 * lookup maps read by the Service methods.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of a service described by an SCL contract.
 */
public class SCL extends Service {
	
	private static Category debug = Category.getInstance("SOAP");
	
	/**
	 * The contract being parsed; imported, referenced and internalized nodes are copied into it,
	 * so its tree grows during construction.
	 */
	private Document document;
	/**
	 * Document element whose direct children are searched for port, message and binding
	 * definitions throughout parsing.
	 */
	private Element root;
	
	/**
	 * Maps a targetNamespace string to its xsd:schema element; a later schema with the same target
	 * namespace replaces the earlier one.
	 */
	private HashMap schemas = new HashMap();
	/**
	 * Each method is stored under three keys, "port:name:soapAction", "port:name" and "name", so a
	 * later method with the same name overwrites the shorter keys.
	 */
	private HashMap methodsByName = new HashMap();
	/**
	 * Keyed by the crunched request element name, both with ":soapAction" appended and alone.
	 */
	private HashMap methodsByMessage = new HashMap();
	/**
	 * Maps a port name to a list of "methodName:soapAction" strings in the order the methods were
	 * registered.
	 */
	private HashMap ports = new HashMap();
	
	/**
	 * Constructs an SCL service, using the specified Document as contract description.
	 * The URL is used as base for imports.
	 */
	public SCL(URL url, Document document, JavaSerializationRepository sr) throws ServiceParsingException {
		super(url, sr);
		this.document = document;
		root = document.getDocumentElement();
		String namespace = root.getNamespaceURI();
		// An empty namespace is folded into null so that an unqualified <contract> passes the
		// check below on its local name alone.
		if ("".equals(namespace)) namespace = null;
		if (!root.getLocalName().equals("contract")
				|| namespace != null && !DOM.urisEqual(namespace, Constants.SCL_NAMESPACE_URI))
			throw new ServiceParsingException("Root is not a <contract> or has a wrong namespace");
		
		// Handle import elements, listed first, since each one is removed when handled
		List imports = DOM.getMatchingElementsFlat(root, "import", namespace);
		// Copies of an imported contract's children are appended to the import element's parent,
		// so top-level ones are seen by the schema and port loops below; this loop must therefore
		// run first.
		for (int i = 0; i < imports.size(); i++)
			handleImport((Element)imports.get(i));
		
		// Find the schema definitions
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "schema", Constants.XSD_NS))
				addSchema((Element)child);
		
		// Parse all the ports; singular messages and bindings only take the root's targetNamespace
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "port", namespace) ||
					DOM.isElement(child, "message", namespace) ||
					DOM.isElement(child, "binding", namespace)) {
				// Stamping the root's targetNamespace here lets later lookups compare
				// targetNamespace attributes on these elements directly, without walking
				// ancestors.
				if (((Element)child).getAttribute("targetNamespace").length() == 0)
					((Element)child).setAttribute("targetNamespace", root.getAttribute("targetNamespace"));
				// Message declarations and definitions are resolved by findSchemaOfMessage instead
				if (DOM.isElement(child, "port", namespace))
					handlePort(child);
			}
	}
	
	private void debug_showMethods() {
		for (Iterator it = methodsByMessage.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			MethodInfo info = (MethodInfo)e.getValue();
			String name = (String)e.getKey();
			String[] addresses = info.addresses;
			debug.debug("Method info for '" + name + "' ___________________");
			for (int i = 0; i < addresses.length; i++)
				debug.debug("addr: " + addresses[i]);
			debug.debug("soap: " + info.soapAction);
			debug.debug("port: " + info.portName);
		}
	}
	
	@Override
	public Method getMethod(String portName, String name, String SOAPAction) {
		MethodInfo info;
		if (portName == null) {
			info = getMethodByMessage(name, SOAPAction);
		} else {
			info = getMethodByName(portName, name, SOAPAction);
		}
		if (info == null) return null;
		return new Method(info, sr);
	}
	
	@Override
	public boolean hasMethod(String portName, String name, String SOAPAction) {
		// Uses the name lookup even when portName is null: hasMethod(null, "Add", "") tries
		// "null:Add:", then "null:Add", then "Add", so it can still find a method registered under
		// its bare name.
		return getMethodByName(portName, name, SOAPAction) != null;
	}
	
	@Override
	public boolean hasPort(String portName) {
		return ports.containsKey(portName);
	}
	
	@Override
	public String[] getPorts() {
		// Order follows HashMap iteration and is not defined.
		return (String[])ports.keySet().toArray(new String[0]);
	}
	
	@Override
	public String[] getPortMethods(String portName) {
		// Callers must pass a port known from getPorts or hasPort, since the list is fetched
		// without a check; entries have the form "name:soapAction".
		return (String[])((List)ports.get(portName)).toArray(new String[0]);
	}
	
	/**
	 * Marker set on every element copied from an imported contract; findNamespaceURI stops its
	 * ancestor search at such an element.
	 */
	private static final String IMPORTED = "internal-imported";
	
	/**
	 * Resolves one import element. A matching XML Schema is registered, and the top-level elements
	 * of a matching SCL contract are copied beside the import element; either way the import
	 * element is then removed. Any other target fails the whole parse.
	 */
	private void handleImport(Element importingElement) throws ServiceParsingException {
		String id;
		URL imported;
		try {
			String location = importingElement.getAttribute("location");
			// The location is resolved against this service's URL; for example "other.scl#defs"
			// names the document other.scl next to the base, and defs is the id of the element to
			// take.
			URL resolved = new URL(url, location);
			String path = resolved.getPath();
			if (resolved.getQuery() != null)
				path += "?" + resolved.getQuery();
			id = resolved.getRef();
			// The URL is rebuilt without its fragment but with its query, so the parser fetches
			// the whole document.
			imported = new URL(resolved.getProtocol(), resolved.getHost(), resolved.getPort(), path);
			// Importing the document itself is ignored
			if ((this.url.getProtocol() + this.url.getHost() + this.url.getPort() + this.url.getPath())
					.equals(imported.getProtocol() + imported.getHost() + imported.getPort() + imported.getPath()))
				return;
			
		} catch (MalformedURLException e) {
			throw new ServiceParsingException("Malformed import url: " + e.getMessage());
		}
		
		Document importDocument;
		try {
			DocumentBuilder parser = dbf.newDocumentBuilder();
			importDocument = parser.parse(imported.toString());
		} catch (Exception e) {
			throw new ServiceParsingException("Import parsing: " + e.getMessage());
		}
		
		Element importElement;
		// Without a fragment the whole document is taken; with one, getElementById returns null
		// unless the parser knows an attribute of that value as an ID, which then ends in the
		// exception below.
		if (id == null)
			importElement = importDocument.getDocumentElement();
		else
			importElement = importDocument.getElementById(id);
		if (importElement == null)
			throw new ServiceParsingException("Import not found: " + imported.toString() +"#"+id);
		
		// Both accepted forms require the imported root's targetNamespace to equal the import's
		// namespace attribute.
		if (DOM.isElement(importElement, "schema", Constants.XSD_NS)
				&& DOM.urisEqual(importElement.getAttribute("targetNamespace"),
				importingElement.getAttribute("namespace"))) {
			// A namespace that has been included as a schema, taken into this document, where
			// type definitions are copied into its elements
			addSchema((Element)this.document.importNode(importElement, true));
			// Get rid of this member, so that other imports that refer to the
			//  same namespace will not over-ride functionality
			importingElement.getParentNode().removeChild(importingElement);
			
		} else if (DOM.isElement(importElement, "contract", Constants.SCL_NAMESPACE_URI) &&
				DOM.urisEqual(importElement.getAttribute("targetNamespace"),
				importingElement.getAttribute("namespace"))) {
			// An SCL description
			Node importedRoot = this.document.importNode(importElement, true);
			
			// Each element child is copied, appended beside the import element, and marked
			// IMPORTED. Port, message and binding copies take the import's namespace as
			// targetNamespace, overriding what they carried.
			for (Node child = importedRoot.getFirstChild(); child != null; child = child.getNextSibling())
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element copy = (Element)this.document.importNode(child, true);
					importingElement.getParentNode().appendChild(copy);
					copy.setAttribute(IMPORTED, "true");
					if (DOM.isElement(copy, "port", Constants.SCL_NAMESPACE_URI) ||
							DOM.isElement(copy, "message", Constants.SCL_NAMESPACE_URI) ||
							DOM.isElement(copy, "binding", Constants.SCL_NAMESPACE_URI))
						copy.setAttribute("targetNamespace", importingElement.getAttribute("namespace"));
					
					// Namespace declarations of the imported root are copied onto each copy unless
					// it declares that prefix itself, because IMPORTED stops prefix lookup from
					// reaching the imported root.
					NamedNodeMap importAttrs = importElement.getAttributes();
					for (int ix = 0; ix < importAttrs.getLength(); ix++) {
						Attr attr = (Attr)importAttrs.item(ix);
						if ((attr.getName().equals("xmlns") ||
								attr.getName().startsWith("xmlns:")) &&
								!copy.hasAttribute(attr.getName()))
							copy.setAttributeNode((Attr)this.document.importNode(attr, true));
					}
				}
			
			// Get rid of this member, so that other imports that refer to the
			//  same namespace will not over-ride functionality
			importingElement.getParentNode().removeChild(importingElement);
		} else {
			// Also reached when the namespaces differ, so a mismatched import aborts construction.
			throw new ServiceParsingException("Unknown import or namespaces don't match: " +
					importElement.getLocalName());
		}
	}
	
	/**
	 * Returns null when no schema was registered for the URI; callers turn that into a
	 * ServiceParsingException.
	 */
	private Element getSchema(String uri) {
		return (Element)schemas.get(uri);
	}
	
	private void addSchema(Element schema) {
		// A schema without targetNamespace is stored under the empty string.
		schemas.put(schema.getAttribute("targetNamespace"), schema);
	}
	
	/**
	 * This function parses one <port> element.
	 * It calls the appropriate functions to parse the contained <binding>s
	 */
	private void handlePort(Node pt) throws ServiceParsingException {
		// Handles both top-level ports and the definitions they refer to; methods are registered
		// under the port element's name attribute.
		Element e = (Element)pt;
		
		// Resolve the port element this one stands for
		Element port = dereferencePort(e);
		
		// Handle all bindings in the <port> element
		NodeList bindings = port.getElementsByTagNameNS(Constants.SCL_NAMESPACE_URI, "binding");
		for (int i = 0; i < bindings.getLength(); i++) {
			Element binding = (Element)bindings.item(i);
			
			// Determine reference, if any, and dereference the binding
			Element dereferenced = dereferenceBinding(binding);
			
			// Bindings without a soap:service child, after merging, are skipped without error.
			if (DOM.getMatchingChild(dereferenced, "service", Constants.SCL_SOAP_NAMESPACE_URI) != null) {
				handleSoapBinding(dereferenced, port);
			}
		}
	}
	
	/**
	 * Distinguishes three forms: an empty port with a name (declaration), a port with ref but no
	 * name (definition), and anything else, which is used as it is.
	 */
	private Element dereferencePort(Element port) throws ServiceParsingException {
		if (port.hasAttribute("name") && !port.hasChildNodes()) {
			// This is a port that references e.g. just the binding
			String name = port.getAttribute("name");
			// Uses the targetNamespace stamped on the declaration by the constructor, or the
			// nearest ancestor's.
			String targetNamespace = findCurrentTargetNamespace(port);
			
			Node child;
			// Finds the definition whose ref, split into prefix and local name, matches the
			// declaration's name and namespace; a port without ref has an empty ref and cannot
			// match a non-empty name.
			for (child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (DOM.isElement(child, "port", Constants.SCL_NAMESPACE_URI)) {
					String ref = ((Element)child).getAttribute("ref");
					String localName = ref;
					String refNS;
					if (ref.indexOf(":") >= 0) {
						localName = ref.substring(ref.indexOf(":")+1);
						refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), child);
					} else refNS = findCurrentTargetNamespace(child);
					if (localName.equals(name) && DOM.urisEqual(refNS, targetNamespace))
						break;
				}
			}
			if (child == null) throw new ServiceParsingException("No definition for declaration of port "+name);
			
			Element definition = (Element)child;
			// With the name copied over, the definition has both name and ref, so dereferencePort
			// later takes the last branch for it, and its methods are keyed by this name.
			definition.setAttribute("name", name);
			// The definition is handled where the loop over the root reaches it, not here as well
			return port;
			
		} else if (port.hasAttribute("ref") && !port.hasAttribute("name")) {
			// This is a port that references the definition of another port
			String ref = port.getAttribute("ref");
			// Only the prefix is stripped; the matching declaration is found by local name alone,
			// without comparing namespaces.
			String localName = ref;
			if (ref.indexOf(":") >= 0)
				localName = ref.substring(ref.indexOf(":")+1);
			
			Node child;
			for (child = root.getFirstChild(); child != null; child = child.getNextSibling())
				if (DOM.isElement(child, "port", Constants.SCL_NAMESPACE_URI) &&
						((Element)child).getAttribute("name").equals(localName)) break;
			
			if (child == null) throw new ServiceParsingException("No declaration for definition of port "+ref);
			// The declaration must be empty, so a port cannot be both declared with content and
			// defined elsewhere.
			if (child.hasChildNodes()) throw new ServiceParsingException("Declaration of port "+localName+" cannot have children");
			
			// The definition takes its declaration's name so handleSoapBinding registers its
			// methods under that port.
			port.setAttribute("name", localName);
			return port;
		} else {
			return port;
		}
	}
	
	/**
	 * Resolves the ref attribute of a binding by merging the referenced
	 * binding's content into the referring one.
	 */
	private Element dereferenceBinding(Element binding) throws ServiceParsingException {
		// The binding is resolved in place and returned; a binding without ref is returned
		// unchanged.
		if (!binding.hasAttribute("ref")) return binding;
		String ref = binding.getAttribute("ref");
		
		String bindingName = ref;
		String bindingNS;
		// A prefixed ref is resolved through xmlns declarations from the binding upward; an
		// unprefixed one uses the binding's target namespace.
		if (ref.indexOf(":") >= 0) {
			bindingName = ref.substring(ref.indexOf(":")+1);
			bindingNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), binding);
		} else bindingNS = findCurrentTargetNamespace(binding);
		
		Node child;
		// Only top-level SCL bindings are candidates, matched by name and targetNamespace.
		for (child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "binding", Constants.SCL_NAMESPACE_URI) &&
					((Element)child).getAttribute("name").equals(bindingName) &&
					DOM.urisEqual(((Element)child).getAttribute("targetNamespace"), bindingNS)) break;
			
		if (child == null) throw new ServiceParsingException("Referenced binding "+ref+" not found");
		
		// The referee is resolved first, so a chain A ref B ref C is merged from C upward before A
		// takes B's content.
		Element referee = dereferenceBinding((Element)child);
		
		// Removing ref makes a later call on this same binding return at the top, so a referee
		// used by several bindings is merged only once.
		binding.removeAttribute("ref");
		
		// Copy some stuff that the referee may use
		NamedNodeMap refereeAttrs = referee.getAttributes();
		for (int ix = 0; ix < refereeAttrs.getLength(); ix++) {
			Attr attr = (Attr)refereeAttrs.item(ix);
			// Only prefixed declarations are copied, and a prefix already declared on the
			// referring binding keeps its value, so copied children resolve their prefixed
			// references.
			if (attr.getName().startsWith("xmlns:") && !binding.hasAttribute(attr.getName()))
				binding.setAttributeNode((Attr)document.importNode(attr, true));
		}
		
		// Import all the fields from the referenced binding into the referring one,
		//  where necessary
		List subElements = DOM.getElementsFlat(referee);
		for (int i = 0; i < subElements.size(); i++) {
			Element curr = (Element)subElements.get(i);
			
			// Any address in the referring binding suppresses all of the referee's addresses.
			// Elements other than address, requestResponse and oneway, such as the soap:service
			// that handlePort tests, are copied as they are, so a binding can take its SOAP status
			// from its referee.
			if (DOM.isElement(curr, "address", Constants.SCL_SOAP_NAMESPACE_URI) &&
					DOM.getMatchingChild(binding, "address", Constants.SCL_SOAP_NAMESPACE_URI) != null)
				continue;
			else if (DOM.isElement(curr, "requestResponse", Constants.SCL_NAMESPACE_URI)) {
				Element referrerChild = DOM.getMatchingChild(binding, "requestResponse", Constants.SCL_NAMESPACE_URI);
				// requestResponse and oneway are matched by name. A match is merged into the
				// referrer's element; otherwise the referee's element is copied over whole.
				while (referrerChild != null &&
						!referrerChild.getAttribute("name").equals(curr.getAttribute("name")))
					referrerChild = DOM.getMatchingSibling(referrerChild, "requestResponse", Constants.SCL_NAMESPACE_URI);
				
				if (referrerChild != null) {
					mergeRequestResponse(curr, referrerChild);
					continue;
				} else {
					// This must run before the element is copied below, while its request and
					// response still resolve their messageRef in the referee's scope. The
					// declarations are then pinned on the elements themselves.
					addTNSDefinitionsInRequestResponse(curr);
				}
			} else if (DOM.isElement(curr, "oneway", Constants.SCL_NAMESPACE_URI)) {
				// A oneway is matched by name among the referring binding's oneway children, as
				// requestResponse is above.
				Element referrerChild = DOM.getMatchingChild(binding, "oneway", Constants.SCL_NAMESPACE_URI);
				while (referrerChild != null &&
						!referrerChild.getAttribute("name").equals(curr.getAttribute("name")))
					referrerChild = DOM.getMatchingSibling(referrerChild, "oneway", Constants.SCL_NAMESPACE_URI);
				
				if (referrerChild != null) {
					mergeOneway(curr, referrerChild);
					continue;
				} else {
					// As for requestResponse, the messageRef namespace is pinned on the element
					// before it is copied.
					addTNSDefinitions(curr, curr.getAttribute("messageRef"));
				}
			}
			
			// A copy is appended, so the referee keeps its content for other bindings referring to it.
			binding.appendChild(curr.cloneNode(true));
		}
		
		return binding;
	}
	
	/**
	 * from: referred to
	 * to: referring to
	 */
	private void mergeRequestResponse(Element from, Element to) throws ServiceParsingException {
		// Add all the missing stuff from 'from'
		List subElements = DOM.getElementsFlat(from);
		for (int i = 0; i < subElements.size(); i++) {
			Element curr = (Element)subElements.get(i);
			
			// Any soap:address or soap:parameter in the referrer replaces all of the referee's of
			// that kind, so the referrer's parameters alone set the parameter order.
			if ((DOM.isElement(curr, "address", Constants.SCL_SOAP_NAMESPACE_URI) &&
					DOM.getMatchingChild(to, "address", Constants.SCL_SOAP_NAMESPACE_URI) != null) ||
					(DOM.isElement(curr, "parameter", Constants.SCL_SOAP_NAMESPACE_URI) &&
					DOM.getMatchingChild(to, "parameter", Constants.SCL_SOAP_NAMESPACE_URI) != null)) {
				continue;
			} else if (DOM.isElement(curr, "fault", Constants.SCL_SOAP_NAMESPACE_URI)) {
				// Some fault from 'from' already exists in 'to' for the same element
				if (DOM.getMatchingChild(to, "fault", Constants.SCL_SOAP_NAMESPACE_URI) != null) {
					continue;
				} else {
					// Pins the namespace of the fault's elementRef before it is copied, as for
					// messageRef elsewhere.
					addTNSDefinitions(curr, curr.getAttribute("elementRef"));
				}
			} else if (DOM.isElement(curr, "request", Constants.SCL_NAMESPACE_URI)) {
				// An existing request or response is merged; otherwise the referee's one is copied
				// over whole.
				Element referrerChild = DOM.getMatchingChild(to, "request", Constants.SCL_NAMESPACE_URI);
				if (referrerChild != null) {
					mergeRequest(curr, referrerChild);
					continue;
				} else {
					// No request in the referrer, so the referee's is copied whole after its
					// messageRef namespace is pinned on it.
					addTNSDefinitions(curr, curr.getAttribute("messageRef"));
				}
			} else if (DOM.isElement(curr, "response", Constants.SCL_NAMESPACE_URI)) {
				Element referrerChild = DOM.getMatchingChild(to, "response", Constants.SCL_NAMESPACE_URI);
				if (referrerChild != null) {
					mergeResponse(curr, referrerChild);
					continue;
				} else {
					addTNSDefinitions(curr, curr.getAttribute("messageRef"));
				}
			}
			
			to.appendChild(curr.cloneNode(true));
		}
	}
	
	/**
	 * The referrer's request may only add to the referee's: it must not name its own message, and
	 * its name must equal the referee's, where two missing names count as equal.
	 */
	private void mergeRequest(Element from, Element to) throws ServiceParsingException {
		if (to.hasAttribute("messageRef"))
			throw new ServiceParsingException("request in referring binding cannot have messageRef attribute");
		if (!to.getAttribute("name").equals(from.getAttribute("name")))
			throw new ServiceParsingException("request in referring and referred binding must have equal name");
		List subElements = DOM.getElementsFlat(from);
		for (int i = 0; i < subElements.size(); i++) {
			Element curr = (Element)subElements.get(i);
			
			// A soap:action in the referrer wins, so the referee's action is dropped and at most
			// one action reaches the request.
			if (DOM.isElement(curr, "action", Constants.SCL_SOAP_NAMESPACE_URI)
					&& DOM.getMatchingChild(to, "action", Constants.SCL_SOAP_NAMESPACE_URI) != null) {
				continue;
			} else if (DOM.isElement(curr, "header", Constants.SCL_SOAP_NAMESPACE_URI)) {
				// Any header in the referrer suppresses all of the referee's headers.
				Element referrerChild = DOM.getMatchingChild(to, "header", Constants.SCL_SOAP_NAMESPACE_URI);
				if (referrerChild != null) {
					continue;
				} else {
					addTNSDefinitions(curr, curr.getAttribute("elementRef"));
				}
			}
			
			to.appendChild(curr.cloneNode(true));
		}
	}
	
	/**
	 * As mergeRequest, but only headers are deduplicated; every other child of the referee's
	 * response, including any soap:action, is appended.
	 */
	private void mergeResponse(Element from, Element to) throws ServiceParsingException {
		if (to.hasAttribute("messageRef"))
			throw new ServiceParsingException("response in referring binding cannot have messageRef attribute");
		if (!to.getAttribute("name").equals(from.getAttribute("name")))
			throw new ServiceParsingException("response in referring and referred binding must have equal name");
		List subElements = DOM.getElementsFlat(from);
		for (int i = 0; i < subElements.size(); i++) {
			Element curr = (Element)subElements.get(i);
			
			if (DOM.isElement(curr, "header", Constants.SCL_SOAP_NAMESPACE_URI)) {
				Element referrerChild = DOM.getMatchingChild(to, "header", Constants.SCL_SOAP_NAMESPACE_URI);
				if (referrerChild != null) {
					continue;
				} else {
					addTNSDefinitions(curr, curr.getAttribute("elementRef"));
				}
			}
			
			to.appendChild(curr.cloneNode(true));
		}
	}
	
	/**
	 * Unlike request and response, no name check is made here; the caller has already paired the
	 * oneways by name.
	 */
	private void mergeOneway(Element from, Element to) throws ServiceParsingException {
		if (to.hasAttribute("messageRef"))
			throw new ServiceParsingException("oneway in referring binding cannot have messageRef attribute");
		List subElements = DOM.getElementsFlat(from);
		for (int i = 0; i < subElements.size(); i++) {
			Element curr = (Element)subElements.get(i);
			
			// The referrer's own address, headers or action replace the referee's ones of that
			// kind; everything else is appended.
			if (DOM.isElement(curr, "address", Constants.SCL_SOAP_NAMESPACE_URI) &&
					DOM.getMatchingChild(to, "address", Constants.SCL_SOAP_NAMESPACE_URI) != null) {
				continue;
			} else if (DOM.isElement(curr, "header", Constants.SCL_SOAP_NAMESPACE_URI)) {
				Element referrerChild = DOM.getMatchingChild(to, "header", Constants.SCL_SOAP_NAMESPACE_URI);
				if (referrerChild != null) {
					continue;
				} else {
					addTNSDefinitions(curr, curr.getAttribute("elementRef"));
				}
			} else if (DOM.isElement(curr, "action", Constants.SCL_SOAP_NAMESPACE_URI)
					&& DOM.getMatchingChild(to, "action", Constants.SCL_SOAP_NAMESPACE_URI) != null) {
				continue;
			}
			
			to.appendChild(curr.cloneNode(true));
		}
	}
	
	/**
	 * Declares on the element the namespace that its messageRef or elementRef value refers to.
	 */
	private void addTNSDefinitions(Element where, String value) throws ServiceParsingException {
		// An empty reference needs no namespace and leaves the element as it is.
		if (value.equals(""))
			return;
		
		// For "tns:Msg" the prefix is tns, and the element gets its own xmlns:tns copied from the
		// nearest declaration; for "Msg" it gets the inherited targetNamespace. An undeclared
		// prefix throws from findNamespaceURI and aborts the parse.
		String prefix = "";
		if (value.indexOf(":") >= 0)
			prefix = value.substring(0, value.indexOf(":"));
		
		// An unprefixed reference resolves by target namespace, so that is set on the element. A
		// prefixed one gets its xmlns declaration copied onto the element, so it resolves the same
		// after the element is copied.
		if (prefix.equals("")) {
			where.setAttribute("targetNamespace", findCurrentTargetNamespace(where));
		} else {
			where.setAttribute("xmlns:"+prefix, findNamespaceURI(prefix, where));
		}
	}
	
	/**
	 * Does the same for the <request> and <response> of a <requestResponse>.
	 */
	private void addTNSDefinitionsInRequestResponse(Element rr) throws ServiceParsingException {
		// Only the first matching request and response children are pinned; a missing one is
		// skipped.
		Element target = DOM.getMatchingChild(rr, "request", Constants.SCL_NAMESPACE_URI);
		if (target != null) addTNSDefinitions(target, target.getAttribute("messageRef"));
		
		target = DOM.getMatchingChild(rr, "response", Constants.SCL_NAMESPACE_URI);
		if (target != null) addTNSDefinitions(target, target.getAttribute("messageRef"));
	}
	
	/**
	 * Handles actual SOAP binding functionality
	 */
	private void handleSoapBinding(Element binding, Element port) throws ServiceParsingException {
		// Addresses declared directly in the binding; each method gets its own copy, to which the
		// addresses of its requestResponse or oneway are appended.
		ArrayList addresses = new ArrayList();
		// Set by dereferencePort for ports defined by ref; an unnamed port yields the empty
		// string.
		String portName = port.getAttribute("name");
		
		// Addresses declared directly in the binding
		findAddressesFlat(binding, addresses);
		
		// Find request and responses
		// Flat scan
		for (Node child = binding.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (DOM.isElement(child, "oneway", Constants.SCL_NAMESPACE_URI)) {
				// The clone stops addresses added for one method from showing up in the next.
				addMethodOneway((Element)child, (List)addresses.clone(), portName);
			} else if (DOM.isElement(child, "requestResponse", Constants.SCL_NAMESPACE_URI)) {
				addMethodRequestResponse((Element)child, (List)addresses.clone(), portName);
			}
		}
	}
	
	/**
	 * Finds the schema element corresponding to type
	 */
	private Element findSchemaElement(String type, Element context) throws ServiceParsingException {
		// Looks up a top-level xsd:element named by a qualified name.
		String prefix = "";
		String localName = type;
		if (type.indexOf(":") >= 0) {
			prefix = type.substring(0, type.indexOf(":"));
			localName = type.substring(type.indexOf(":") + 1);
		}
		
		// With no prefix, findNamespaceURI returns the context element's own namespace URI, not
		// its targetNamespace, so an unprefixed ref is looked up in the schema registered under
		// that URI.
		String namespace = findNamespaceURI(prefix, context);
		Element schema = getSchema(namespace);
		if (schema == null)
			throw new ServiceParsingException("no schema found for namespace " + namespace);
		// Only direct xsd:element children of the schema are searched, so nested local elements
		// cannot be named this way.
		for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "element", Constants.XSD_NS) &&
					((Element)child).getAttribute("name").equals(localName))
				return (Element)child;
			
			throw new ServiceParsingException("schema element '" + type + "' not found");
	}
	
	/**
	 * Builds one method from a requestResponse: request and response each name a message whose
	 * schema element is crunched into the method's parameters, in the order set by soap:parameter
	 * elements when there are any.
	 */
	private void addMethodRequestResponse(Element which, List addresses, String portName)
	throws ServiceParsingException {
		// <request> = arguments
		// <response> = return parameters
		
		String name = which.getAttribute("name");
		if (name.equals("")) throw new ServiceParsingException("No name for <requestResponse> element");
		
		// Find (only one) <request> and <response>
		NodeList requests = which.getElementsByTagNameNS(Constants.SCL_NAMESPACE_URI, "request");
		if (requests.getLength() != 1) throw new ServiceParsingException("Too many or no <request> elements in requestResponse");
		NodeList responses = which.getElementsByTagNameNS(Constants.SCL_NAMESPACE_URI, "response");
		if (responses.getLength() != 1) throw new ServiceParsingException("Too many or no <response> elements in requestResponse");
		
		// Names
		Element request = (Element)requests.item(0);
		String reqName = request.getAttribute("name");
		if (reqName.equals("")) reqName = name + "Request";
		Element response = (Element)responses.item(0);
		String resName = response.getAttribute("name");
		if (resName.equals("")) resName = name + "Response";
		
		which.getElementsByTagNameNS(which.getNamespaceURI(), "fault");
		
		// Names found, now lets see the schemas:
		
		String reqMsg = request.getAttribute("messageRef");
		if (reqMsg.equals("")) throw new ServiceParsingException("<request> without a messageRef attribute");
		Element reqSchema = findSchemaOfMessage(reqMsg, request);
		
		String resMsg = response.getAttribute("messageRef");
		if (resMsg.equals("")) throw new ServiceParsingException("<response> without a messageRef attribute");
		Element resSchema = findSchemaOfMessage(resMsg, response);
		
		// find soap action
		String soapAction;
		// The request's only soap:action supplies the action URI; none gives the empty string used
		// in the lookup keys.
		NodeList soapActions = request.getElementsByTagNameNS(Constants.SCL_SOAP_NAMESPACE_URI, "action");
		if (soapActions.getLength() > 1)
			throw new ServiceParsingException("Too many <soap:action>s in <request>");
		else if (soapActions.getLength() == 1)
			soapAction = ((Element)soapActions.item(0)).getAttribute("uri");
		else
			soapAction = "";
		
		// We have all the addresses so far (with a little search), now lets
		//  see if we have any new ones...
		findAddressesFlat(which, addresses);
		
		List parameterOrder = new ArrayList();
		// Parameter names in document order; an empty list becomes null in mergeAndCrunchSchemas,
		// meaning schema order.
		NodeList parameters = which.getElementsByTagNameNS(Constants.SCL_SOAP_NAMESPACE_URI, "parameter");
		for (int i = 0; i < parameters.getLength(); i++) {
			Element parameter = (Element)parameters.item(i);
			String paramName = parameter.getAttribute("name");
			if (paramName.equals("")) throw new ServiceParsingException("<soap:parameter> element with no name");
			parameterOrder.add(paramName);
		}
		
		addMethod(name, portName,
				(String[])addresses.toArray(new String[0]), soapAction,
				mergeAndCrunchSchemas(reqSchema, resSchema, (String[])parameterOrder.toArray(new String[0])));
	}
	
	/**
	 * A oneway names one message, crunched as input only, with no return value and no parameter
	 * order.
	 */
	private void addMethodOneway(Element which, List addresses, String portName) throws ServiceParsingException {
		// In oneway, the message = arguments
		
		String name = which.getAttribute("name");
		if (name.equals("")) throw new ServiceParsingException("No name for <oneway> element");
		
		// Names found, now lets see the schemas:
		String message = which.getAttribute("messageRef");
		if (message.equals("")) throw new ServiceParsingException("<request> without a messageRef attribute");
		Element msgSchema = findSchemaOfMessage(message, which);
		
		String soapAction;
		// find soap action
		NodeList soapActions = which.getElementsByTagNameNS(Constants.SCL_SOAP_NAMESPACE_URI, "action");
		if (soapActions.getLength() > 1)
			throw new ServiceParsingException("Too many <soap:action>s in <oneway>");
		else if (soapActions.getLength() == 1)
			soapAction = ((Element)soapActions.item(0)).getAttribute("uri");
		else
			soapAction = "";
		
		findAddressesFlat(which, addresses);
		
		addMethod(name, portName,
				(String[])addresses.toArray(new String[0]), soapAction,
				mergeAndCrunchSchemas(msgSchema, null, null));
	}
	
	/**
	 * addMethod fills all three keys, so a bare-name entry answers when the port-specific ones
	 * miss; with several ports defining the same name, the last registered wins.
	 */
	private MethodInfo getMethodByName(String portName, String name, String soapAction) {
		// Most specific key first: port:name:soapAction, then port:name, then name only
		MethodInfo info = (MethodInfo)methodsByName.get(portName+":"+name+":"+soapAction);
		if (info == null) info = (MethodInfo)methodsByName.get(portName+":"+name);
		if (info == null) info = (MethodInfo)methodsByName.get(name);
		return info;
	}
	
	/**
	 * Keys are built from the request schema element's name as crunched.
	 */
	private MethodInfo getMethodByMessage(String msgName, String soapAction) {
		// Message name with soapAction first, then the message name only
		MethodInfo retval;
		
		retval = (MethodInfo)methodsByMessage.get(msgName+":"+soapAction);
		if (retval != null) return retval;
		retval = (MethodInfo)methodsByMessage.get(msgName);
		if (retval != null) return retval;
		return null;
	}
	
	/**
	 * Private function making/filling the appropriate data structures
	 */
	private void addMethod(String name, String portName,
			String[] addresses, String soapAction,
			CrunchedSchema schema)
	throws ServiceParsingException {
		// Every registration overwrites earlier entries under equal keys in both maps.
		MethodInfo method = new MethodInfo(name, portName, addresses, soapAction, schema);
		
		methodsByName.put(portName + ":" + name + ":" + soapAction, method);
		methodsByName.put(portName + ":" + name, method);
		methodsByName.put(name, method);
		
		// The message key is the request element's name from the crunched schema, which is null
		// when that element has no name.
		String msgName = schema.reqName;
		methodsByMessage.put(msgName + ":" + soapAction, method);
		methodsByMessage.put(msgName, method);
		
		if (!ports.containsKey(portName))
			ports.put(portName, new ArrayList());
		if (soapAction == null) soapAction = "";
		((List)ports.get(portName)).add(name + ":" + soapAction);
	}
	
	/**
	 * Appends the location of each direct soap:address child in document order; an address without
	 * location aborts the parse.
	 */
	private void findAddressesFlat(Element where, List addresses)
	throws ServiceParsingException {
		for (Node child = where.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (DOM.isElement(child, "address", Constants.SCL_SOAP_NAMESPACE_URI)) {
				Element address = (Element)child;
				String location = address.getAttribute("location");
				if (location.equals("")) throw new ServiceParsingException (
						"<soap:address> element with no location");
				addresses.add(location);
			}
		}
	}
	
	/**
	 * Finds the schema element of the message named by message, resolved in the given context
	 */
	private Element findSchemaOfMessage(String message, Element context) throws ServiceParsingException {
		// Find message with that name first
		String msgLocalName;
		String msgTNS;
		// A prefixed name is resolved through xmlns declarations from context upward; an
		// unprefixed one takes the context's target namespace.
		if (message.indexOf(":") >= 0) {
			msgLocalName = message.substring(message.indexOf(":")+1);
			String msgPrefix = message.substring(0, message.indexOf(":"));
			msgTNS = findNamespaceURI(msgPrefix, context);
		} else {
			msgLocalName = message;
			msgTNS = findCurrentTargetNamespace(context);
		}
		
		Node child;
		// Top-level SCL messages are matched by name and by targetNamespace, which the constructor
		// or import copying has set on each of them.
		for (child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "message", Constants.SCL_NAMESPACE_URI) &&
					((Element)child).getAttribute("name").equals(msgLocalName) &&
					DOM.urisEqual(((Element)child).getAttribute("targetNamespace"), msgTNS))
				break;
		
		if (child == null)
			throw new ServiceParsingException("No such message: " + message);
		
		// An empty message is a declaration; look for the message referring to it
		Element messageElement = (Element)child;
		if (!messageElement.hasChildNodes()) {
			// The definition is a top-level message whose ref resolves to the same local name and
			// namespace; a message without ref has an empty local name and does not match.
			for (child = root.getFirstChild(); child != null; child = child.getNextSibling())
				if (DOM.isElement(child, "message", Constants.SCL_NAMESPACE_URI)) {
					String ref = ((Element)child).getAttribute("ref");
					String localName = ref;
					String refNS;
					if (ref.indexOf(":") >= 0) {
						localName = ref.substring(ref.indexOf(":")+1);
						refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), child);
					} else refNS = findCurrentTargetNamespace(child);
					if (localName.equals(msgLocalName) &&
							DOM.urisEqual(messageElement.getAttribute("targetNamespace"), refNS))
						break;
				}
			
			// A definition that is itself empty is treated as missing.
			if (child == null || !child.hasChildNodes())
				throw new ServiceParsingException("Message not defined: " + message);
			messageElement = (Element)child;
		}
		
		// Find the element in the schema specified by the message
		NodeList elements = messageElement.getElementsByTagNameNS(Constants.SCL_NAMESPACE_URI, "element");
		if (elements.getLength() != 1)
			throw new ServiceParsingException("No or too many <element>s in message " + message);
		String elementRef = ((Element)elements.item(0)).getAttribute("ref");
		if (elementRef.equals(""))
			throw new ServiceParsingException("<element> without a ref in message " + message);
		
		// Resolve the element with the schema
		Element schemaElement = findSchemaElement(elementRef, messageElement);
		return dereferenceSchemaElement(schemaElement);
	}
	
	/**
	 * Walks up from context and returns the first targetNamespace found on an SCL, XSD or
	 * unqualified element. Other nodes and elements of other namespaces are skipped, and reaching
	 * the top gives "". For an xsd:element inside an xsd:schema with targetNamespace T, the result
	 * is T.
	 */
	private String findCurrentTargetNamespace(Node context) {
		if (context == null)
			return "";
		if (context.getNodeType() != Node.ELEMENT_NODE ||
				context.getNamespaceURI() != null &&
				!DOM.urisEqual(context.getNamespaceURI(), Constants.SCL_NAMESPACE_URI) &&
				!DOM.urisEqual(context.getNamespaceURI(), Constants.XSD_NS))
			return findCurrentTargetNamespace(context.getParentNode());
		if (((Element)context).hasAttribute("targetNamespace"))
			return ((Element)context).getAttribute("targetNamespace");
		else
			return findCurrentTargetNamespace(context.getParentNode());
	}
	
	/**
	 * Builds one CrunchedSchema from a request and an optional response element. Request members
	 * are inputs, and response members become outputs, in/out members or the return value. The
	 * members are then reordered: return value first, then by paramOrder or in schema order.
	 */
	private CrunchedSchema mergeAndCrunchSchemas(Element request, Element response,
			String[] paramOrder) throws ServiceParsingException {
		if (paramOrder != null && paramOrder.length == 0)
			paramOrder = null;
		
		CrunchedSchema schema = new CrunchedSchema();
		HashMap types = new HashMap();
		
		if (request != null) {
			// Combine schema information
			internalizeExternalTypeDefinition(request);
			
			schema.reqName = request.getAttribute("name");
			if (schema.reqName.equals("")) schema.reqName = null;
			schema.reqURI = findCurrentTargetNamespace(request);
			if (schema.reqURI.equals("")) schema.reqURI = null;
			
			// The request must hold a complexType or nothing; an empty request gets an empty
			// complexType with no element children, which yields no members.
			Element complexType = DOM.getMatchingChild(request, "complexType", Constants.XSD_NS);
			if (complexType == null) {
				Element child = DOM.getFirstChildElement(request);
				if (child != null)
					throw new ServiceParsingException("Request message element not a complexType or empty type");
				complexType = document.createElement("complexType");
			}
			
			// Request and response share mainType and the types map, so members present in both
			// are merged and types crunched once are reused.
			crunchComplexType(complexType, schema.mainType, types, false, true);
		}
		
		if (response != null) {
			// Combine schema information
			internalizeExternalTypeDefinition(response);
			
			schema.respName = response.getAttribute("name");
			if (schema.respName.equals("")) schema.respName = null;
			schema.respURI = findCurrentTargetNamespace(response);
			if (schema.respURI.equals("")) schema.respURI = null;
			
			Element complexType = DOM.getMatchingChild(response, "complexType", Constants.XSD_NS);
			if (complexType == null) {
				Element child = DOM.getFirstChildElement(response);
				if (child != null)
					throw new ServiceParsingException("Response message element not a complexType or empty type");
				complexType = document.createElement("complexType");
			}
			
			// Response members already added from the request become in/out; a new first response
			// member becomes the return value. For request (a, b) and response (result, b): a is
			// in, b is in/out and result is the return value.
			crunchComplexType(complexType, schema.mainType, types, true, true);
		}
		
		// Get the return value
		List parameters = new ArrayList();
		// Members are taken out of the list getParamsList returns, and that list is refilled at
		// the end in the new order.
		List oldParams = schema.getParamsList();
		for (Iterator it = oldParams.iterator(); it.hasNext(); ) {
			CrunchedSchema.Member param = (CrunchedSchema.Member)it.next();
			// 4: the return value
			if (param.dir == 4) {
				parameters.add(param);
				it.remove();
				break;
			}
		}
		// ... now the rest
		if (paramOrder != null) {
			// Each named member must exist and be in, out or in/out; naming the return value fails
			// here, since it is direction 4. With members a:1, b:3, result:4 and order (b, a), the
			// result is result, b, a.
			for (int i = 0; i < paramOrder.length; i++) {
				CrunchedSchema.Member curr = schema.getParam(paramOrder[i]);
				
				if (curr == null)
					throw new ServiceParsingException("Element found in paramorder not specified in schemas");
				// 1: in, 2: out, 3: in/out
				if (!(curr.dir == 1 ||
						curr.dir == 2 ||
						curr.dir == 3))
					throw new ServiceParsingException("Non-parameter specified in parameter order: " + curr.name);
				
				parameters.add(curr);
				oldParams.remove(oldParams.indexOf(curr));
			}
			
			// Do a final check to see that all the parameters have been fitted
			if (oldParams.size() != 0)
				throw new ServiceParsingException("More parameters than specified in parameter order");
		} else {
			// No parameter order was specified...
			// All the parameters will be placed in the list, so no parameters remain there.
			parameters.addAll(oldParams);
			oldParams.clear();
		}
		// The reordered members replace the original order in the schema's own list.
		oldParams.addAll(parameters);
		
		return schema;
	}
	
	/**
	 * Turns each xsd element entry of a complexType into a member of to, crunching its type as
	 * well. topLevel selects parameter directions; below it every member gets direction 0.
	 */
	private void crunchComplexType(Element from, CrunchedSchema.Type to,
			HashMap types, boolean out, boolean topLevel)
	throws ServiceParsingException {
		// Crunch all the elements into the struct
		List elements = DOM.getMatchingElementsFlat(from, "element");
		for (int i = 0; i < elements.size(); i++) {
			// A ref is followed so that the member takes the referenced global element's name and
			// type.
			Element curr = dereferenceSchemaElement((Element)elements.get(i));
			
			// On the top level, the direction tells input parameters, output parameters
			//  and the return value (the first response element) apart; below it, all are members.
			CrunchedSchema.Member param = null;
			if (topLevel) {
				if (out) {
					param = to.getMember(curr.getAttribute("name"));
					// A response member with the same name as a request member changes that member
					// to in/out instead of being added twice.
					if (param != null)
						param.dir = 3;
					else
						param = to.addMember(curr.getAttribute("name"), null, null, i == 0 ? (short) 4 : (short) 2, false, false);
				} else {
					param = to.addMember(curr.getAttribute("name"), null, null, (short) 1, false, false);
				}
			} else {
				// Members of an interface type (kind 3) are tagged with the interref namespace;
				// other nested members get none.
				param = to.addMember(curr.getAttribute("name"), to.kind == 3 ? Constants.GARNETOR_INTERREF_NAMESPACE_URI : null, null, (short) 0, false, false);
			}
			
			// The type's qualified name is split, and its prefix is resolved from the element.
			String currType = curr.getAttribute("type");
			String localName = currType;
			String typeTNS;
			if (currType.indexOf(":") >= 0) {
				localName = currType.substring(currType.indexOf(":")+1);
				typeTNS = findNamespaceURI(currType.substring(0, currType.indexOf(":")), curr);
			} else typeTNS = findCurrentTargetNamespace(curr);
			
			// Handle the SCL_SOAP_NAMESPACE part of the type if it is a reference
			if (DOM.urisEqual(typeTNS, Constants.SCL_SOAP_NAMESPACE_URI) && localName.equals("reference")) {
				param.ref = true;
				curr.setAttribute("type", curr.getAttributeNS(Constants.SCL_SOAP_NAMESPACE_URI, "reftype"));
			}
			
			param.type = handleTypeOfSchemaElement(types, curr, param);
			
			// nullable is read from the listed element, not the dereferenced one, so a local
			// element that refers to a global one can set it; "true" and "1" are the accepted true
			// values.
			if (((Element)elements.get(i)).getAttribute("nullable").equals("true") ||
					((Element)elements.get(i)).getAttribute("nullable").equals("1"))
				param.nullable = true;
		}
	}
	
	/**
	 * Numbers generated names for anonymous types across the whole parse: type0, type1, and so on.
	 */
	private int typeCount = 0;
	
	private CrunchedSchema.Type handleTypeOfSchemaElement(HashMap types,
			Element element, CrunchedSchema.Member member)
	throws ServiceParsingException {
		// Find the specified type of an element
		String internalName = "type" + (typeCount++);
		String typeName = null;
		String typeBase = null;
		Element typeBaseContext = null;
		// 0: not a complex type, 1: complex type, 2: array, 3: interface
		short typeKind = 0;
		Element localDefinition = null;
		StringNS base = null;
		
		// For an element typed by a user schema type, a copy of that definition is attached under
		// the element and named with the qualified type, so named and inline types both go through
		// the child check below. For type="tns:Point", typeName becomes "tns:Point".
		internalizeExternalTypeDefinition(element);
		if (element.hasChildNodes()) {
			localDefinition = DOM.getMatchingChild(element, "simpleType");
			if (localDefinition == null) {
				localDefinition = DOM.getMatchingChild(element, "complexType");
				if (localDefinition != null) {
					// The kind comes from where the definition's base chain ends: soapenc Array
					// makes an array, the interref interface makes an interface, and anything else
					// a complex type.
					base = getBaseTypeOfType(localDefinition.getAttribute("name"), localDefinition);
					if (base.value.equals("Array") && DOM.urisEqual(base.ns, Constants.SOAPENC_NS))
						typeKind = 2;
					else if (base.value.equals("interface") && DOM.urisEqual(base.ns, Constants.GARNETOR_INTERREF_NAMESPACE_URI))
						typeKind = 3;
					else
						typeKind = 1;
				}
			}
			// An anonymous inline definition gets the generated name.
			if (localDefinition != null) {
				typeName = localDefinition.getAttribute("name");
				if (typeName.equals("")) typeName = internalName;
				typeBase = localDefinition.getAttribute("base");
				typeBaseContext = localDefinition;
			}
		}
		
		// With no inline definition, the type attribute itself names the type and starts the base
		// chain, as for XSD built-in types.
		if (typeName == null && element.hasAttribute("type")) {
			typeName = element.getAttribute("type");
			typeBase = typeName;
			typeBaseContext = element;
		}
		
		if (typeName == null)
			throw new ServiceParsingException("no type information found for element "+element.getAttribute("name"));
		
		
		// Find the context of this element
		String localTypeName = typeName;
		String typeNameNS = "";
		if (typeName.indexOf(":") >= 0) {
			localTypeName = typeName.substring(typeName.indexOf(":")+1);
			typeNameNS = findNamespaceURI(typeName.substring(0, typeName.indexOf(":")), element);
		} else {
			typeNameNS = findCurrentTargetNamespace(element);
		}
		
		// Types are cached by "namespace:localName", so one type crunched from several members
		// yields the same Type object.
		if (types.containsKey(typeNameNS + ":" + localTypeName)) {
			return (CrunchedSchema.Type)types.get(typeNameNS + ":" + localTypeName);
		}
		
		// Only a base chain ending in the XSD namespace leaves a primitive base; a simpleType
		// Money with base xsd:decimal gives typeBase "decimal".
		if (base == null)
			base = getBaseTypeOfType(typeBase, typeBaseContext);
		if (DOM.urisEqual(base.ns, Constants.XSD_NS))
			typeBase = base.value;
		else
			typeBase = null;
		
		if (typeNameNS.equals("")) typeNameNS = null;
		CrunchedSchema.Type type = member.createType(localTypeName, typeNameNS, typeBase, typeKind, typeKind == 2 ? 1 : 0);
		if (!types.containsKey(typeNameNS + ":" + localTypeName)) {
			// The type is registered before its members are crunched, so a member whose type
			// refers back to it finds the entry and is not crunched again.
			types.put(typeNameNS + ":" + localTypeName, type);
			if (typeKind != 0) {
				// A non-zero kind is only set when an inline complexType was found, so
				// localDefinition is present here.
				crunchComplexType(localDefinition, type, types, false, false);
			}
		}
		return type;
	}
	
	/**
	 * Attaches a copy of the user schema type named by the element's type attribute, named with
	 * that attribute's value as written. XSD built-in and empty types return null from
	 * getSchemaTypeElement and leave the element unchanged.
	 */
	private void internalizeExternalTypeDefinition(Element element) throws ServiceParsingException {
		if (element.hasAttribute("type")) {
			Element typeElement = getSchemaTypeElement(element.getAttribute("type"), element);
			if (typeElement != null) {
				Element internalizee = (Element)document.importNode(typeElement, true);
				element.appendChild(internalizee);
				internalizee.setAttribute("name",element.getAttribute("type"));
			}
		}
	}
	
	/**
	 * Pairs a type's local name with its resolved namespace URI, as returned by getBaseTypeOfType.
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
	 * Determine where the type has its basis in
	 */
	private StringNS getBaseTypeOfType(String type, Element context) throws ServiceParsingException {
		// Follows base attributes written directly on named simpleType or complexType definitions
		// until a type has no definition, such as an XSD built-in, or no base. That last type's
		// local name and namespace are returned.
		Element typeElement = getSchemaTypeElement(type, context);
		
		if (typeElement != null && typeElement.hasAttribute("base"))
			return getBaseTypeOfType(typeElement.getAttribute("base"), typeElement);
		else {
			// Find the context of the type
			String typeLocalName = type;
			String typeTNS;
			if (type.indexOf(":") >= 0) {
				typeLocalName = type.substring(type.indexOf(":")+1);
				typeTNS = findNamespaceURI(type.substring(0, type.indexOf(":")), context);
			} else typeTNS = findCurrentTargetNamespace(context);
			return new StringNS(typeLocalName, typeTNS);
		}
	}
	
	/**
	 * Finds the simpleType/complexType definition of a type; null for XML Schema types and empty names.
	 */
	private Element getSchemaTypeElement(String type, Element context)
	throws ServiceParsingException {
		// Unknown types outside the XSD namespace are not skipped: a missing schema or definition
		// aborts the parse.
		String typeLocalName = type;
		String typeTNS;
		if (type.indexOf(":") >= 0) {
			typeLocalName = type.substring(type.indexOf(":")+1);
			typeTNS = findNamespaceURI(type.substring(0, type.indexOf(":")), context);
		} else typeTNS = findCurrentTargetNamespace(context);
		
		// Shortcut out..
		if (DOM.urisEqual(typeTNS, Constants.XSD_NS) || typeLocalName.equals("")) return null;
		
		Element schema = getSchema(typeTNS);
		if (schema == null)
			throw new ServiceParsingException("Schema not found for type " + type);
		
		Node child;
		// find the simpleType/complexType
		for (child = schema.getFirstChild(); child != null; child = child.getNextSibling())
			if (
					(DOM.isElement(child, "simpleType", Constants.XSD_NS) ||
					DOM.isElement(child, "complexType", Constants.XSD_NS)
					) && ((Element)child).getAttribute("name").equals(typeLocalName))
				break;
		if (child == null)
			throw new ServiceParsingException("Type definition for type " + type + " not found");
		
		return (Element)child;
	}
	
	/**
	 * Resolve references, if any.
	 */
	private Element dereferenceSchemaElement(Element element) throws ServiceParsingException {
		// Only one level of ref is followed; a ref on the referenced global element is not
		// resolved again.
		if (!element.hasAttribute("ref")) return element;
		
		String ref = element.getAttribute("ref");
		String elementName = ref;
		String elementNS;
		if (ref.indexOf(":") >= 0) {
			elementName = ref.substring(ref.indexOf(":")+1);
			elementNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), element);
		} else elementNS = findCurrentTargetNamespace(element);
		
		Element schema = getSchema(elementNS);
		if (schema == null) throw new ServiceParsingException("Schema not found for reference "+ref);
		
		Node child;
		// find the referenced element
		for (child = schema.getFirstChild(); child != null; child = child.getNextSibling())
			if (
					DOM.isElement(child, "element", Constants.XSD_NS)
					&& ((Element)child).getAttribute("name").equals(elementName))
				break;
		if (child == null) throw new ServiceParsingException("Referenced schema element "+ref+" not found");
		
		return (Element)child;
	}
	
	/**
	 * Resolves a namespace prefix from the xmlns declarations of the element and its ancestors.
	 */
	private String findNamespaceURI(String prefix, Node whereNode) throws ServiceParsingException {
		// Reaching the Document or a detached element's missing parent without a declaration ends
		// here with an exception.
		if (whereNode == null || whereNode.getNodeType() != Node.ELEMENT_NODE)
			throw new ServiceParsingException("Namespace URI for prefix " + prefix + " not found");
		if (prefix == null) throw new ServiceParsingException("Null prefix");
		Element where = (Element)whereNode;
		// An empty prefix yields the element's own namespace URI, or "" when it has none, rather
		// than a default xmlns lookup.
		if (prefix.length() == 0) {
			String retval = where.getNamespaceURI();
			return retval == null ? "" : retval;
		}
		
		// getAttribute gives "" for a missing declaration, so a prefix declared with an empty
		// value is treated as undeclared as well.
		String here = where.getAttribute("xmlns:"+prefix);
		if (here.equals("")) {
			// Don't fetch NS's across inclusion limits
			if (!where.hasAttribute(IMPORTED))
				return findNamespaceURI(prefix, where.getParentNode());
			else
				throw new ServiceParsingException("Namespace URI for prefix " + prefix + " not found");
		}
		return here;
	}
	
	@Override
	public String getInterfaceID(String portName) {
		// The port name is not checked against the parsed ports; targetNamespace "urn:x" and port
		// "P" give "urn:x#P".
		return root.getAttribute("targetNamespace") + "#" + portName;
	}

}
