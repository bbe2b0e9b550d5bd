package com.garnetor.soap;

import org.w3c.dom.Node;

/**
 * The <code>JavaDeserializer</code> interface converts an input
 * node (DOM tree) to a Java object.
 */
public interface JavaDeserializer {

    /**
     * Returns the Java class corresponding to an incoming type name.
     */
    public Class deserializeToType(String qname);

    /**
     * Deserializes a given node conforming to the specified
     * type to a Java Object. If the Java object cannot be constructed,
     * an exception is thrown.
     */
    public Object deserialize(Node n, String qname) throws JavaSerializationException;
}
