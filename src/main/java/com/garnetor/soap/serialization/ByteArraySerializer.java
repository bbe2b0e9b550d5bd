package com.garnetor.soap.serialization;

import com.garnetor.dom.DOM;
import com.garnetor.soap.JavaDeserializer;
import com.garnetor.soap.JavaSerializationException;
import com.garnetor.soap.JavaSerializer;

import java.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serializer and deserializer of byte[] as SOAP-ENC:base64 text. It is stateless, so one
 * instance serves all threads.
 */
public class ByteArraySerializer implements JavaSerializer, JavaDeserializer {

    /**
     * Writes the bytes as base64 text into the element it is handed and returns that element.
     * A null array gives no node, so the value is left out of the message and read back as null.
     */
    public Node serialize(Object object, Element parent, String qname) throws JavaSerializationException {
        if (object == null)
            return null;
        if (!(object instanceof byte[]))
            throw new JavaSerializationException("byte[] expected for " + qname);
        parent.appendChild(parent.getOwnerDocument().createTextNode(
                Base64.getEncoder().encodeToString((byte[]) object)));
        return parent;
    }

    public Class[] getSerializationSourcesFor(String qname) {
        return new Class[] { byte[].class };
    }

    public Class deserializeToType(String qname) {
        return byte[].class;
    }

    public Object deserialize(Node n, String qname) throws JavaSerializationException {
        try {
            return Base64.getMimeDecoder().decode(DOM.getElementText((Element) n).trim());
        } catch (IllegalArgumentException e) {
            throw new JavaSerializationException("Invalid base64 data for " + qname + ": " + e.getMessage());
        }
    }
}
