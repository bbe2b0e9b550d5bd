package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;
import com.garnetor.soap.soapenc.BodyConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wraps the DOM Document of one SOAP envelope. A message holds either a body construct or a fault
 * element, never both: bodyConstruct is null whenever faultElement is set.
 */
public class SOAPMessage {

    private static Category debug = Category.getInstance("SOAP");

    private Document document;

    private static DocumentBuilderFactory dbFactory;

	public static Class defaultBodyConstruct = BodyConstruct.class;

    static {
		dbFactory=DocumentBuilderFactory.newInstance();
		// Parsing relies on getNamespaceURI and getLocalName, and these need a namespace-aware
		// parser.
		dbFactory.setNamespaceAware(true);
		dbFactory.setValidating(false);
		dbFactory.setExpandEntityReferences(false);
		// Stops external entities and external DTDs from being fetched during parsing. If the
		// parser rejects a feature, this is only logged and parsing goes on with that parser's
		// defaults.
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			debug.debug("Cannot configure entity handling of DocumentBuilderFactory: "+e.getMessage());
		}
	}

    /**
     * This method parses the incoming SOAP message from the stream.
     */

    public static SOAPMessage parse(InputStream in, Class bodyConstruct)
	throws DemarshallException, MessageBuildException
    {
	// Every parser failure becomes MessageBuildException. A well-formed document that is not a
	// valid envelope fails in the constructor with DemarshallException.
	try {
	    DocumentBuilder db=dbFactory.newDocumentBuilder();
	    Document doc=db.parse(new InputSource(in));
	    return new SOAPMessage(doc, bodyConstruct);
	}
	catch (ParserConfigurationException e) {
	    throw new MessageBuildException("Cannot parse document: "+e.getClass()+": "+e.getMessage());
	}
	catch (IOException e) {
	    throw new MessageBuildException("Cannot parse document: "+e.getClass()+": "+e.getMessage());	    
	}
	catch (SAXException e) {
	    throw new MessageBuildException("Cannot parse document: "+e.getClass()+": "+e.getMessage());
	}
    }

    /**
     * Constructs empty document with envelope and body
     */
    public SOAPMessage(Class bodyConstruct) throws MessageBuildException {
		debug.debug("Creating SOAP message");
		// init must run first, because the body construct is handed the envelope namespaces and
		// the Body element. A null class falls back to defaultBodyConstruct. A class without a
		// usable no-arg constructor, or one not implementing SOAPBodyConstruct, is wrapped in
		// MessageBuildException.
		init();			
		try {
			if(bodyConstruct == null) bodyConstruct = defaultBodyConstruct;
			this.bodyConstruct = (SOAPBodyConstruct) bodyConstruct.newInstance();
		}
		catch (Exception e) {
			throw new MessageBuildException("Cannot instantiate body construct "+bodyConstruct+": "+ e.getClass()+": "+e.getMessage());
		}
		this.bodyConstruct.init(this, envelopeNS, bodyElement);
    }

    /**
     * Constructs empty message which represents the SOAP fault
     */

    public SOAPMessage(String faultCode, String faultString, 
		       String faultActor, Element detail) throws MessageBuildException
    {
	debug.debug("Creating SOAP fault");
	init();
	// A fault message has no body construct, so getBodyConstruct returns null.
	bodyConstruct=null;

	faultElement = document.createElementNS(Constants.SOAPENV_NS,
						"SOAP-ENV:Fault");
	bodyElement.appendChild(faultElement);
	// faultcode, faultstring, faultactor and detail are created unqualified. getMessageFromFault
	// finds them by plain tag name.
	Element elem=document.createElement("faultcode");
	elem.appendChild(document.createTextNode(faultCode));
	faultElement.appendChild(elem);
	elem=document.createElement("faultstring");
	elem.appendChild(document.createTextNode(faultString));
	faultElement.appendChild(elem);
	if (faultActor!=null) {
	    elem=document.createElement("faultactor");
	    elem.appendChild(document.createTextNode(faultActor));
	    faultElement.appendChild(elem);
	}
	// Only the children of detail are imported, deeply, into a new detail element. The detail may
	// therefore come from another document.
	if (detail!=null) {
	    elem=document.createElement("detail");
	    faultElement.appendChild(elem);
	    Node next;
	    for (Node child=detail.getFirstChild(); child!=null; child=next) {
		next=child.getNextSibling();
		elem.appendChild(document.importNode(child, true));
	    }
	}
    }


    private Element envelopeElement;
    private Element headerElement;
    private Element bodyElement;
    private Element faultElement;

    private SOAPBodyConstruct bodyConstruct;

    /**
     * Namespaces in the envelope top element
     */
    private Namespaces envelopeNS;

    private String currentActor;

    /**
     * Creates a new document containing an envelope with an empty body
     */
    private void init() throws MessageBuildException {
	try {
	    DocumentBuilder db=dbFactory.newDocumentBuilder();
	    document = db.newDocument();
	}
	catch (ParserConfigurationException e) {
	    debug.debug("Can't create DocumentBuilder instance");
	    throw new MessageBuildException("Cannot create Document"+e.getClass()+": "+e.getMessage());
	}
	envelopeElement = document.createElementNS(Constants.SOAPENV_NS,
						   "SOAP-ENV:Envelope");
	document.appendChild(envelopeElement);
	envelopeNS=new Namespaces(null, envelopeElement);
	envelopeNS.declarePrefix("SOAP-ENV", Constants.SOAPENV_NS);
	bodyElement = document.createElementNS(Constants.SOAPENV_NS,
					       "SOAP-ENV:Body");
	envelopeElement.appendChild(bodyElement);
	headerElement = null;
	faultElement = null;
	currentActor = null;
	bodyConstruct = null;
    }

    /**
     * Parses document to check if it represents SOAP message
     *
     * <code>bodyConstruct</code> must extend SOAPBodyConstruct and 
     * must have a no-argument constructor
     *
     * use null to use the default (defaultBodyConstruct)
     *
     * if DemarshallException is thrown the message may be partially 
     * processed with bodyConstruct instance created
     */
    public SOAPMessage(Document d, Class bodyConstruct) throws DemarshallException {
	debug.debug("Creating SOAP message");
	document=d; currentActor=null;
	Node n;
	/**
	 * first, find TOP level element
	 */
	for (n=d.getFirstChild(); 
	     n!=null && n.getNodeType()!=Node.ELEMENT_NODE;
	     n=n.getNextSibling()) ;

	if (n==null) {
	    throw new DemarshallException("No element found in document");
	}

	envelopeElement = (Element)n;
	envelopeNS=new Namespaces(null, envelopeElement); envelopeNS.load();

	// The null check comes first so that urisEqual is never given a null namespace.
	if (envelopeElement.getNamespaceURI()==null  ||
	    !DOM.urisEqual(envelopeElement.getNamespaceURI(), Constants.SOAPENV_NS)) {
	    throw new DemarshallException("Invalid namespace of first element in document");
	}

	if (!envelopeElement.getLocalName().equals("Envelope")) {
	    throw new DemarshallException("First element is not SOAP envelope");
	}

	String encoding=envelopeElement.getAttributeNS(Constants.SOAPENV_NS, "encodingStyle");
	// An absent attribute comes back as "" from DOM, so an empty value is treated as no encoding
	// style. The value is only logged.
	if (encoding!=null && encoding.length()==0) {
	    encoding = null;
	}
	debug.debug("Encoding style at body element: "+encoding);
	/**
	 * now find Header & Body elements
	 */
	for (n=envelopeElement.getFirstChild(); 
	     n!=null && n.getNodeType()!=Node.ELEMENT_NODE;
	     n=n.getNextSibling()) ;

	if (n==null) {
	    throw new DemarshallException("No element found in envelope");
	}

	Element elem=(Element)n;
	if (!DOM.urisEqual(elem.getNamespaceURI(), Constants.SOAPENV_NS)) {
	    throw new DemarshallException("Element in SOAP envelope has invalid namespace");
	}

	if (elem.getLocalName().equals("Header")) {
	    headerElement=elem;

	    for (n=elem.getNextSibling(); 
		 n!=null && n.getNodeType()!=Node.ELEMENT_NODE;
		 n=n.getNextSibling()) ;

	    if (n==null) {
		throw new DemarshallException("SOAP body not found in envelope");
	    }
	    
	    elem=(Element)n;
	    if (!DOM.urisEqual(elem.getNamespaceURI(), Constants.SOAPENV_NS)) {
		throw new DemarshallException("Element in SOAP envelope has invalid namespace");
	    }
	}
	else {
	    headerElement=null;
	}

	if (!elem.getLocalName().equals("Body")) {
	    throw new DemarshallException("SOAP body not found in envelope");
	}

	bodyElement=elem;

	try {
		if(bodyConstruct == null) bodyConstruct = defaultBodyConstruct;
	    this.bodyConstruct = (SOAPBodyConstruct) bodyConstruct.newInstance();
	}
	catch (Exception e) {
	    throw new DemarshallException("Cannot instantiate body construct "+bodyConstruct+": "+ e.getClass()+": "+e.getMessage());
	}
	// load runs before the fault check, so the body construct also processes fault bodies and
	// empty bodies before they are rejected or dropped.
	this.bodyConstruct.load(this, envelopeNS, bodyElement);
	
	/**
	 * check if it's a fault now
	 */
	for (n=bodyElement.getFirstChild();
	     n!=null && n.getNodeType()!=Node.ELEMENT_NODE;
	     n=n.getNextSibling()) ;

	if (n==null) {
	    throw new DemarshallException("No element found in body");
	}

	elem=(Element)n;

	// A message is a fault only when the first element in Body is SOAP-ENV:Fault.
	if (elem.getNamespaceURI()!=null && 
	    DOM.urisEqual(elem.getNamespaceURI(), Constants.SOAPENV_NS) &&
	    elem.getLocalName().equals("Fault")) {
	    faultElement=elem; this.bodyConstruct=null;
	}
	else {
	    faultElement=null;
	}
    }
    
    public SOAPBodyConstruct getBodyConstruct() {
	return bodyConstruct;
    }

    // now the fault

    public boolean isFault() {
	if (faultElement!=null) return true; else return false;
    }

    /**
     * Call the fault getters only when isFault() is true, because faultElement is dereferenced
     * directly.
     */
    public String getFaultCode() {
	Element e=getMessageFromFault("faultcode");
	if (e!=null) return getTextFromElement(e); else return null;
    }

    public String getFaultString() {
	Element e=getMessageFromFault("faultstring");
	if (e!=null) return getTextFromElement(e); else return null;
    }

    public String getFaultActor() {
	Element e=getMessageFromFault("faultactor");
	if (e!=null) return getTextFromElement(e); else return null;
    }

    public Element getFaultDetail() {
	return getMessageFromFault("detail");
    }

    
    private Element getMessageFromFault(String name) {
	// Matches by tag name among all descendants and returns the first in document order.
	NodeList list=faultElement.getElementsByTagName(name);
	if (list.getLength()!=0) 
	    return (Element)list.item(0);
	else 
	    return null;
    }

    /**
     * Concatenates only direct text children. CDATA sections and text inside child elements are
     * skipped, and an element without text yields "".
     */
    private String getTextFromElement(Element e) {
	StringBuffer sb=new StringBuffer();
	Node sub;
	for (sub=e.getFirstChild(); sub!=null; sub=sub.getNextSibling()) {
	    if (sub.getNodeType()==Node.TEXT_NODE) {
		sb.append(sub.getNodeValue());
	    }
	}
	return sb.toString();
    }

    /**
     * Use this method to access the message Document
     * If message represents SOAPFault, you have to process
     * <Fault> element yourself.
     */
    public Document getDocument() {
	return document;
    }

    public void toStream(OutputStream out) {
	// The writer uses the platform default charset.
	toStream(new OutputStreamWriter(out));
    }

    public void toStream(Writer out) {
	new DOMWriter(new PrintWriter(out)).print(getDocument());
    }

    /**
     * throws HeaderProcessingException for the first header member
     * addressed to this node that is marked mustUnderstand
     */

    public void checkHeaders() throws HeaderProcessingException, DemarshallException {
	for (Element e=getFirstHeaderMember(); e!=null; e=getNextHeaderMember(e)) {
	    if (getMustUnderstandAttribute(e)) {
		throw new HeaderProcessingException("Unhandled header "+e);
	    }
	}
    }

    /**
     * if you want to add header, then you can do
     *  Element header=getHeaderElement()
     * if header element doesn't exist yet,then it's returned as null
     */
    
    public Element getHeaderElement() {
	return headerElement;
    }

    /**
     * Call only while getHeaderElement() is null. Each call inserts another Header before Body,
     * and the field then points at the newest one.
     */
    public Element createHeaderElement() {
	headerElement=document.createElementNS(Constants.SOAPENV_NS,
					       "SOAP-ENV:Header");
	envelopeElement.insertBefore(headerElement, bodyElement);
	return headerElement;
    }

    /**
     * this function returns the first element in the header
     * with the given name, or null if it was not found
     * or is not addressed to the current actor.
     * if namespace is null element is searched by tag name.
     */

    public Element getHeaderMember(String name, String namespace) {
	debug.debug("Searching for element '" + name + "' nsUri='" + namespace + "' in header element");
	if (headerElement==null) { 
	    return null; 
	}
	Node n;
	for (n=headerElement.getFirstChild(); n!=null; n=n.getNextSibling()) {
	    if (n.getNodeType()==Node.ELEMENT_NODE) {
		if (namespace==null) {
		    if (name.equals(((Element)n).getTagName())) break;
		} else {
		    String eNS=((Element)n).getNamespaceURI();
		    String nm=((Element)n).getLocalName();
		    if (nm!=null && eNS!=null && nm.equals(name) && eNS.equals(namespace)) break;
		}
	    }
	}
	if (n!=null && checkActor((Element)n)) {
	    return (Element)n;
	}
	else {
	    return null;
	}
    }
    
    /**
     * Finds and removes header node with the given qualified name.
     */

    public void removeHeaderMember(String name, String namespace) {
	Element e=getHeaderMember(name, namespace);
	if (e!=null) {
	    removeHeaderMember(e);
	}
    }

    /**
     * el must be a direct child of the header, otherwise DOM raises NOT_FOUND_ERR.
     */
    public void removeHeaderMember(Element el) {
	if (headerElement!=null) {
	    headerElement.removeChild(el);
	}
    }

    /**
     * Adds new header member at the end of the header,
     * creating the header element if needed.
     * If actor is null, the current actor (if any) is used.
     */    

    public void addHeaderMember(Element el, String actor, boolean mustUnderstand) {
	if (actor==null && currentActor!=null) {
	    actor=currentActor;
	}
	if (headerElement==null) {
	    createHeaderElement();
	}
	if (actor!=null) {
	    el.setAttributeNS(Constants.SOAPENV_NS, "SOAP-ENV:actor", actor);
	}
	if (mustUnderstand) {
	    el.setAttributeNS(Constants.SOAPENV_NS, "SOAP-ENV:mustUnderstand", "1");
	}

	headerElement.appendChild(el);
    }

    public void addHeaderMember(Element el, String actor) {
	addHeaderMember(el, actor, false);
    }

    public void addHeaderMember(Element el, boolean mustUnderstand) {
	addHeaderMember(el, null, mustUnderstand);
    }

    public void addHeaderMember(Element el) {
	addHeaderMember(el, null, false);
    }

    /**
     * these functions iterate through header members addressed to the current actor
     */

    public Element getFirstHeaderMember() throws DemarshallException {
	if (headerElement!=null) {
	    Element el=DOM.getFirstChildElement(headerElement);
	    if (el!=null) {
		if (checkActor(el)) {
		    return el;
		}
		else {
		    return getNextHeaderMember(el);
		}
	    }
	    else {
		return null;
	    }
	}
	return null;
    }

    /**
     * el must not be null. The search starts after el and skips members addressed to other actors.
     */
    public Element getNextHeaderMember(Element el) {
	do {
	    el=DOM.getNextSiblingElement(el);
	    if (el==null) {
		return null;
	    }
	}
	while (!checkActor(el));
	return el;
    }

    /**
     * use these functions to examine headers, 
     */

    public static boolean getMustUnderstandAttribute(Element el) {
	// Only the exact value "1" counts. For example, "true" and "0" both give false.
	String s=el.getAttributeNS(Constants.SOAPENV_NS, "mustUnderstand");

	if (s!=null && s.equals("1")) {
	    return true;
	}
	else {
	    return false;
	}
    }

    public static String getActorAttribute(Element el) {
	String s=el.getAttributeNS(Constants.SOAPENV_NS, "actor");

	if (s==null || s.length()==0) {
	    return null;
	}
	else {
	    return s;
	}
    }

    /**
     * use getCurrentActor to obtain actor destination
     * when your server clones this soap message 
     * and passes it on, mark it with current actor ID 
     * by using set current actor
     */

    public String getCurrentActor() {
	return currentActor;
    }

    public void setCurrentActor(String s) {
	currentActor = s;
    }

    /**
     * With no current actor, every member matches. With current actor "urn:a", a member matches
     * only if its actor is "urn:a" or NEXT_ACTOR_URI. A member with no actor attribute is skipped.
     */
    private boolean checkActor(Element el) {
	String s=getActorAttribute(el);
	if (currentActor==null) {
	    return true;
	}
	else {
	    if (s==null ||
		(!s.equals(currentActor) && !s.equals(Constants.NEXT_ACTOR_URI))) {
		return false;
	    }
	    else {
		return true;
	    }
	}
    }


}
