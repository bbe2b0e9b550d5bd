/*
 * Turns a Throwable into a SOAP fault detail element that holds the exception's class name and
 * message in the exception namespace. It also reads those two values back from a received fault to
 * build a SOAPApplicationException. serialize writes the local names exceptionType and
 * exceptionMessage, which getType and getMessage look for.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.util.List;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public  class SOAPFaultExceptionSerializer {

    private static Category debug = Category.getInstance("SOAP.ExcSerial");

    public static Element serialize(Throwable exc) {
	debug.debug("Serializing exception "+exc);
	Document doc=DOM.newDocument();
	// When the wrapper is passed to SOAPMessage's fault constructor, only its children are
	// imported into the fault's own detail element.
	Element top=doc.createElement("detail");
	Element e=doc.createElementNS(Constants.GARNETOR_EXCEPTION_NAMESPACE_URI,
				      "exc:exceptionType");
	e.appendChild(doc.createTextNode(exc.getClass().getName()));
	// Each child declares the exc prefix itself, so it keeps its namespace binding when it is
	// imported on its own.
	e.setAttributeNS(Constants.XMLNS_NS, "xmlns:exc", Constants.GARNETOR_EXCEPTION_NAMESPACE_URI);
	top.appendChild(e);

	e=doc.createElementNS(Constants.GARNETOR_EXCEPTION_NAMESPACE_URI,
			      "exc:exceptionMessage");
	// A null message is written as an empty string, so getMessage later returns "" rather than
	// null.
	e.appendChild(doc.createTextNode(exc.getMessage() == null ? "" : exc.getMessage()));
	e.setAttributeNS(Constants.XMLNS_NS, "xmlns:exc", Constants.GARNETOR_EXCEPTION_NAMESPACE_URI);
	top.appendChild(e);

	return top;
    }

    public static String getType(Element e) {
	if (e==null) return null;
	List v=DOM.getMatchingElementsFlat(e, "exceptionType", Constants.GARNETOR_EXCEPTION_NAMESPACE_URI);
	// Only the first matching element is read. Having none yields null.
	if (v.size()==0) return null;
	return DOM.getElementText((Element)v.get(0));
    }

    public static String getMessage(Element e) {
	if (e==null) return null;
	List v=DOM.getMatchingElementsFlat(e, "exceptionMessage", Constants.GARNETOR_EXCEPTION_NAMESPACE_URI);
	if (v.size()==0) return null;
	return DOM.getElementText((Element)v.get(0));
    }
    
    public static SOAPApplicationException getStubException(SOAPMessage fault) {
	// The message must be a fault, since getFaultDetail reads the fault element directly.
	Element detail=fault.getFaultDetail();

	String type=getType(detail);
	String message=getMessage(detail);

	// Both the type and the message must be present. Otherwise no stub exception is built.
	if (type == null || message == null) return null;
	return new SOAPApplicationException(message, type, fault);
    }
}
