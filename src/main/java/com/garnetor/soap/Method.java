package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a SOAP Method implementation. Contains methodInfo required for
 * proper message building, message parser and parameters.
 *
 * Parameters are represented as an array of QualifiedValues. Instandes of these
 * objects are parsed from XML tree by method created according to schemain the wsdl Schema.
 * Message is build the same way - according to the schema.
 *
 * Parameter directions: 0 = input, 1 = output, 2 = input/output, 3 = return value.
 */
public class Method
{
    private static Category debug = Category.getInstance("SOAP2");

    /**
     * Shared namespace-aware factory, configured once below. setFault asks it for a fresh
     * DocumentBuilder on each call.
     */
    private static DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    static{
	dbFactory.setNamespaceAware(true);
	dbFactory.setValidating(false);
    }

    /**
     * Selects which parameter directions apply, and whether getMessage writes the request or the
     * response element.
     */
    private boolean response;
    private MethodInfo methodInfo;
    private CrunchedSchema schema;
    /**
     * A non-null faultMsg marks a received fault, and a non-null faultCode marks a locally set
     * one. Either makes isFault true.
     */
    private SOAPMessage faultMsg = null;

    /**
     * One QualifiedValue per schema member, in schema order. Built once in the constructor and
     * reused by every parse.
     */
    private QualifiedValue[] params;
    private JavaSerializationRepository sr;

    private String faultCode;
    private String faultString;
    private String faultActor;
    private Element faultDetail;

    /**
     * Creates a new method based on provided addresses, soapActionURI and CrunchedSchema
     *
     * @param name name of implemented method
     * @param port name of implementing port
     * @param addresses addresses for methods port
     * @param soapActionURI soapActionURI of method
     * @param crunchedSchema instance of methods crunched Schema
     */
    public Method(String name, String port, String[] addresses, String soapActionURI,
		  CrunchedSchema crunchedSchema) throws Exception
    {
	this(new MethodInfo(name, port, addresses, soapActionURI, crunchedSchema), null);
    }

    /**
     * Creates a new method based on provided addresses, soapActionURI and CrunchedSchema.
     * Registers customSerailizers to the object.
     *
     * @param name name of implemented method
     * @param port name of implementing port
     * @param addresses addresses for methods port
     * @param soapActionURI soapActionURI of method
     * @param crunchedSchema instance of methods crunched Schema
     * @param customSerializers JavaSerializationRepository of custom type deserializers for desiarilzer context
     */
    public Method(String name, String port, String[] addresses, String soapActionURI,
		  CrunchedSchema crunchedSchema, JavaSerializationRepository customSerializers) throws Exception
    {
	this(new MethodInfo(name, port, addresses, soapActionURI, crunchedSchema), customSerializers);
    }
    

    Method(MethodInfo methodInfo, JavaSerializationRepository sr)
    {
	this.methodInfo = methodInfo;
	// A null repository is replaced by a fresh one holding only base64, so sr is never null when
	// setFault uses it.
	if (sr == null)
	    sr = new JavaSerializationRepository();
	this.sr = sr;
	schema = methodInfo.schema;

	response = false;

	Vector m = new Vector();
	Iterator it = schema.getParamsList().iterator();
	while(it.hasNext()){
	    CrunchedSchema.Member qvSchema = (CrunchedSchema.Member)it.next();
	    QualifiedValue q = new QualifiedValue(this, qvSchema, sr);
	    debug.debug("  parameter "+q);
	    
	    m.add(q);
	}
	params = (QualifiedValue[])m.toArray(new QualifiedValue[0]);
	
	debug.debug("Internal schema done");
    }

    /**
     * Parses SOAP Message to method parameters
     *
     * @param message to be parsed.
     * @param isResponse true for parsing a response from server, false to parse a request message
     */
    public void parseMessage(SOAPMessage message, boolean isResponse) throws DemarshallException
    {
	response = isResponse;

	// Values are cleared before the fault check, so stale values from a previous parse never
	// survive into a fault.
	for(int i = 0; i < params.length; i++)
	    params[i].clear();

	// If the message is fault, just store it and then return
	if (message.isFault()){
	    // Nothing resets faultMsg, so once a fault is received, isFault stays true for this
	    // instance.
	    faultMsg = message;
	    return;
	}

	debug.debug("Parse "+(isResponse ? "response" : "request")+" according to method schema");

	// This is SOAP:Method element from SOAP:Body element of received SOAP Message
	SOAPConstruct methodConstruct = message.getBodyConstruct().getFirstConstruct();

	// For a request, the first child of the SOAP:Body must match the request name
	if (!isResponse && !methodConstruct.getName().equals(schema.reqName))
	    throw new DemarshallException("The first child of the SOAP:Body doesn't match the request name from the method schema");

	for(int i = 0; i < params.length; i++){
	    int dir = params[i].getDirection();

	    // A request reads directions 0 and 2; a response reads 1, 2 and 3.
	    if (dir == QualifiedValue.DIR_BOTH ||
		(isResponse && (dir == QualifiedValue.DIR_OUT ||
				dir == QualifiedValue.DIR_RETURN)) ||
		(!isResponse && (dir == QualifiedValue.DIR_IN))){

		debug.debug("  reading "+params[i]);
		SOAPConstruct sub;
		// if returnValue parameter is searched, then
		if (isResponse && dir == QualifiedValue.DIR_RETURN){
		    // return the first child of Method element (the default rule)
		    sub = methodConstruct.getFirstConstruct();
		} else {
		    // Looked up by local name with a null URI.
		    sub = methodConstruct.getConstructByName(params[i].getName(), null);
		}
		
		params[i].read(sub);
	    }
	}
	debug.debug((isResponse ? "Response" : "Request")+" reading done");
    }

    /**
     * Gets methods parameters
     *
     * @return method parameeters as array of QualifiedValue instances
     * @see QualifiedValue
     */
    public QualifiedValue[] getParams()
    {
	// On a fault this returns null, not an empty array.
	if (isFault()) return null;

	Vector m = new Vector();
	for(int i = 0; i < params.length; i++){
	    int dir = params[i].getDirection();

	    // Unlike parsing, direction 1 is always included. A request-side Method therefore returns
	    // input, input/output and output parameters.
	    if (dir == QualifiedValue.DIR_BOTH ||
		dir == QualifiedValue.DIR_OUT ||
		(response && dir == QualifiedValue.DIR_RETURN) ||
		(!response && dir == QualifiedValue.DIR_IN))
		m.add(params[i]);
	}
	return (QualifiedValue[])m.toArray(new QualifiedValue[0]);
    }

    /**
     * Gets method return value. If there is more than one value in the method
     * mared as "return value", the first one is returned. If no such value exists,
     * null is returned.
     *
     * @return QualifiedValue mared as "return value" or null
     */
    public QualifiedValue getReturnValue()
    {
	// On a fault this returns null even when a return parameter exists.
	if (isFault()) return null;

	for(int i = 0; i < params.length; i++){
	    if (params[i].getDirection() == QualifiedValue.DIR_RETURN)
		return params[i];
	}
	return null;
    }

    /**
     * Sets value for "return value". Not expecting very common usage.
     *
     * @param value to be set as return value
     */
    public void setReturnValue(Object value) throws MemberNotFoundException, InvalidValueException
    {
	// On a fault the value is dropped without an exception.
	if (isFault()) return;

	QualifiedValue q = getReturnValue();
	if (q != null)
	    q.setValue(value);
	else
	    throw new MemberNotFoundException("There is no parameter marked as 'return'");
    }

    /**
     * Returns parameter with given name. If parameter cannot be found,
     * a MemberNotFoundException is thrown.
     *
     * @param name Name of the parameter
     * @param uri URI of the parameter
     * @return the QualifiedValue with the given name/uri description
     */
    public QualifiedValue getParam(String name, String uri) throws MemberNotFoundException
    {
	// On a fault this returns null instead of throwing.
	if (isFault()) return null;

	for(int i = 0; i < params.length; i++){
	    int dir = params[i].getDirection();
	    
	    if (dir == QualifiedValue.DIR_BOTH ||
		dir == QualifiedValue.DIR_OUT ||
		(response && dir == QualifiedValue.DIR_RETURN) ||
		(!response && dir == QualifiedValue.DIR_IN)){
		String nameUri = params[i].getNameURI();
		// URIs match only if both are null or both are equal; an empty string does not match null.
		// A null name throws NullPointerException.
		if (name.equals(params[i].getName()) &&
		    ((nameUri == null && uri == null) || (nameUri != null && uri != null && nameUri.equals(uri))))
		    return params[i];
	    }
	}
	throw new MemberNotFoundException("Requested parameter '"+name+"':'"+uri+"' not found");
    }

    /**
     * Finds parameter with given name and uri and sets it's value to supplied value.
     * If no such parameter can be found a MemberNotFoundException is thrown.
     *
     * @param name Name of the parameter
     * @param uri URI of the parameter
     * @param value Value of the parameter
     */
    public void setParam(String name, String uri, Object value) throws MemberNotFoundException, InvalidValueException
    {
	// This check prevents dereferencing the null that getParam returns on a fault.
	if (isFault()) return;
	getParam(name, uri).setValue(value);
    }

    /**
     * Sets method to be treated as response. Must be called before
     * storing the message to properly store the response.
     */
    public void setResponse()
    {
	if (isFault()) return;
	response = true;
    }

    /**
     * Checks if the request is oneway. When the responseName
     * is null or empty, the request is said to be oneway
     */
    public boolean isOneway()
    {
	// Both null and an empty response name count as oneway.
	if (getResponseName() == null || getResponseName().length() == 0)
	    return true;
	return false;
    }
    

    /**
     * Gets request name
     */
    public String getRequestName()
    {
	return schema.reqName;
    }

    /**
     * Gets request URI
     */
    public String getRequestURI()
    {
	return schema.reqURI;
    }

    /**
     * Gets response name
     */
    public String getResponseName()
    {
	return schema.respName;
    }

    /**
     * Gets response URI
     */
    public String getResponseURI()
    {
	return schema.respURI;
    }

    /**
     * Gets addresses that can implement this method
     */
    public String[] getAddresses()
    {
	return methodInfo.addresses;
    }

    /**
     * Gets the name of this method
     */
    public String getName()
    {
	return methodInfo.methodName;
    }

    /**
     * Gets port name that implements this method
     */
    public String getPortName()
    {
	return methodInfo.portName;
    }

    /**
     * Gets SOAP Action for this method
     */
    public String getSOAPAction()
    {
	return methodInfo.soapAction;
    }

    /**
     * Returns list of request headers in the array of Strings representing the header elements QName
     * @return array of strings with namespacized qnames
     */
    public String[] getRequestHeaders()
    {
	// Always returns an array, empty when the schema has no headers.
	if (schema.reqHeaders == null)
	    return new String[]{};
	return (String[])schema.reqHeaders.toArray(new String[0]);
    }

    /**
     * Returns list of response headers in the array of Strings representing the header elements QName
     * @return array of strings with namespacized qnames
     */
    public String[] getResponseHeaders()
    {
	if (schema.respHeaders == null)
	    return new String[]{};
	return (String[])schema.respHeaders.toArray(new String[0]);
    }

    /**
     * Returns a CrunchedSchema instance used to parse this methods
     * XML Schema.
     *
     * @return CrunchedSchema used for this instance of Method
     */
    public CrunchedSchema getMethodSchema()
    {
	return schema;
    }

    /**
     * Gets SOAP Message for this method
     * @return SOAPMessage
     */
    public SOAPMessage getMessage(Class bodyType) throws NoValueException, MessageBuildException
    {
	debug.debug("Storing method to message");
	// Only the response of a oneway method is suppressed; its request is still built.
	if (response && isOneway()){
	    debug.debug("Oneway method, no message returned");
	    return null;
	}
	
	// A locally set fault replaces all parameter output. A received faultMsg alone does not take
	// this path.
	if (faultCode != null){
	    debug.debug("Contains fault, returning");
	    return new SOAPMessage(faultCode, faultString, faultActor, faultDetail);
	}
	
	SOAPMessage message = new SOAPMessage(bodyType);
	SOAPBodyConstruct body = message.getBodyConstruct();
	SOAPConstruct sub;
	if (response)
	    sub = body.createMethod(getResponseName(), getResponseURI());
	else
	    sub = body.createMethod(getRequestName(), getRequestURI());

	for(int i = 0; i < params.length; i++){
	    int dir = params[i].getDirection();

	    // Same direction filter as parseMessage: request writes 0 and 2, response writes 1, 2 and
	    // 3.
	    if (dir == QualifiedValue.DIR_BOTH ||
		(response && (dir == QualifiedValue.DIR_OUT ||
			      dir == QualifiedValue.DIR_RETURN)) ||
		(!response && (dir == QualifiedValue.DIR_IN)))
		
		params[i].store(sub);
	}
	debug.debug("Method stored");

	return message;
    }

    /**
     * Gets flag indication a parsed Method/Request being a fault.
     *
     * @return true if the method/Message contains fault
     */

    public boolean isFault()
    {
	if (faultMsg != null || faultCode != null)
	    return true;
	return false;
    }

    /**
     * Gets received fault.
     *
     * @return SOAPMessage containing fault
     */
    public SOAPMessage getFault()
    {
	return faultMsg;
    }

    /**
     * Sets methods fault.
     *
     * @see SOAPStubFaultException
     */
    public void setFault(String faultCode, String faultString, String faultActor, Element faultDetail)
    {
	this.faultCode = faultCode;
	this.faultString = faultString;
	this.faultActor = faultActor;
	this.faultDetail = faultDetail;
    }

    /**
     * Sets a method fault from a Java exception
     */
    public void setFault(String faultCode, String faultString, String faultActor, Throwable exc)
    {
	Element serializedExc;

	// exc must be non-null. The lookup matches its exact class only.
	JavaSerializer ser = sr.getExceptionSerializer(exc.getClass());
	debug.debug("got exception serializer "+ser);

	if (ser != null){ // if exists custom serilizer for the exception
	    Document doc;
	    try{
		DocumentBuilder db = dbFactory.newDocumentBuilder();
		
		doc = db.newDocument();
	    } catch(ParserConfigurationException e){
		throw new RuntimeException("Cannot create Document "+e.getClass()+": "+e.getMessage());
	    }

	    // The "detail" element only serves as parent and node factory. The node the serializer
	    // returns becomes the fault detail, not this element.
	    Element el = doc.createElement("detail");
	    Node result;
	    try{
		result = ser.serialize(exc, el, null);
	    } catch(JavaSerializationException e){
		throw new RuntimeException("Custom serialization of exception "+
					   exc.getClass().getName()+
					   " failed with "+e);
	    }
	    // A null result is accepted and becomes a null fault detail.
	    if (result != null && result.getNodeType() != Node.ELEMENT_NODE)
		throw new RuntimeException("Custom serialization of exception "+
					   exc.getClass().getName()+
					   " must return an Element or null");
	    serializedExc = (Element)result;
	} else{ // use global serilaizer
	    serializedExc = SOAPFaultExceptionSerializer.serialize(exc);
	}

	debug.debug("fault detail\n"+DOMWriter.toString(serializedExc));
	setFault(faultCode, faultString, faultActor, serializedExc);
    }

    /**
     * Converts stubed exceptions to Java exceptions and returns it.
     */
    public Throwable getFaultException()
    {
	if (faultMsg == null)
	    return null;
	
	// get the detail of the fault
	Element detail = faultMsg.getFaultDetail();
	
	if (detail == null)
	    return null;
	
	// get the first element
	Element child = DOM.getFirstChildElement(detail);
	if (child != null){
	    // if is an element we try custom deserailizer
	    String childNS = child.getNamespaceURI();
	    // Built as "uri:local", for example ":Err" when the element has no namespace. It must
	    // match the key used when the exception deserializer was registered.
	    String qname = (childNS == null ? "" : childNS)+":"+child.getLocalName();
	    JavaDeserializer deser = sr.getExceptionDeserializer(qname);
	    if (deser != null){
		// if we have it, deserialize
		try{
		    Object retval = deser.deserialize(child, qname);
		    // A null result falls through to the generic stub conversion below.
		    if (retval != null){
			// the returned object must be a Throwable
			if (retval instanceof Throwable)
			    return (Throwable)retval;
			else
			    throw new RuntimeException("Custom deserialization of fault detail "+
						       qname+
						       " must return a Throwable");

		    }
		} catch (JavaSerializationException e){
		    throw new RuntimeException("Custom deserialization of fault detail with qname "+
					qname+
					" failed with "+e);
		}
	    }
	}
	    
	// Used when there is no child element, no custom deserializer, or a null custom result.
	return SOAPFaultExceptionSerializer.getStubException(faultMsg);
    }
}
