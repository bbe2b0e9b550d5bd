package com.garnetor.soap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interface for custom Java type serializers.
 * Implement this interface to implement new custom Java type
 * serializers. Instances of these implementations should be
 * registered in JavaSerializationRepository (see #JavaSerializationRepository).
 * The repository uses Hashtable to store instances of registered
 * serializers. Multiple threads can use these serializers concurrently
 * and it is neccesary to implement them as stateless. 
 *
 * @see JavaDeserializer
 * @see JavaSerializationRepository
 */
public interface JavaSerializer
{
    /**
     * The serialize method must create XML representation
     * of Java object. The returned object should have parent node,
     * but not an owner document (its child nodes may have an owner
     * document). This method should not take ownership of the
     * returned value.
     *
     * If the serialization method returns null, empty XML element is created for the value. 
     *
     * If a new node is being created, it must be created using
     * <CODE>parent.getOwnerDocument().appendChild(parent)</CODE>.
     * The created node then should be appended to the <I>parent</I> element.
     *
     * @param object Object to be serialized
     * @param parent parent Element, which is an element that may serve
     * as a factory of child nodes
     * @param qname qualified name for top element of serialized value
     */
    public Node serialize(Object object, Element parent, String qname)
	    throws JavaSerializationException;

    /**
     * Returns the Java classes this serializer handles for the QName. The repository indexes the
     * serializer under each one, so the result must be non-null and stable for the same QName.
     */
    public Class[] getSerializationSourcesFor(String qname);
}
