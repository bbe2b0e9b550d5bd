/*
 * Declares the operations on one node of a SOAP-encoded message. Factory methods build child
 * constructs: structs, arrays, primitives, or a wrapper around an existing DOM node. Other methods
 * read and set the node's type, position, offset, null marker, data and string value, and its
 * namespace prefixes. Callers can look up a child by qualified name or walk the children in
 * sequence.
 */
package com.garnetor.soap;

import org.w3c.dom.Node;

public interface SOAPConstruct {
	
	public SOAPConstruct createStruct(String name, String namespace, String type, String typeNS, Object data);
	public SOAPConstruct createNode(Node node);
	public SOAPConstruct createArray(String name, String namespace, String type, String typeNS, Object data);
	/**
	 * Unlike the other factories, a primitive takes both a textual value and a data object.
	 */
	public SOAPConstruct createPrimitive(String name, String namespace, String type, String typeNS, String value, Object data);
	public SOAPConstruct forceReference();
	
	/**
	 * Most readers declare DemarshallException, so code that reads a construct must handle it. Of
	 * the setters, only setData may throw.
	 */
	public TypeInfo getType() throws DemarshallException;
	public String getComponentType() throws DemarshallException;
	public void setType(String typeName, String typeNamespace);
	public String getPosition() throws DemarshallException;
	public void setPosition(String position);
	public String getOffset() throws DemarshallException;
	public void setOffset(String offset);
	public boolean isNull() throws DemarshallException;
	public void setNull();
	public Object getData() throws DemarshallException;
	public void setData(Object data)  throws DemarshallException;
	public String getValue() throws DemarshallException;
	public void setValue(String value);
	public String getNamespacePrefix(String namespace);
	public void setNamespace(String uri, String prefix);
	public Namespaces getNamespaces();
	
	public boolean isReference() throws DemarshallException;
	public boolean isArray() throws DemarshallException;
	public String getName();
	public Node getNode();
	public String getNamespaceURI();
	
	public SOAPConstruct getConstructByName(String name, String namespace) throws DemarshallException;
	public SOAPConstruct getFirstConstruct() throws DemarshallException;
	public SOAPConstruct getNextConstruct() throws DemarshallException;
}
