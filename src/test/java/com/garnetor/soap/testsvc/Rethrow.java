package com.garnetor.soap.testsvc;

import com.garnetor.dom.DOM;
import com.garnetor.soap.JavaDeserializer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An exception deserializer for the servlet's standard fault detail (exceptionType, then
 * exceptionMessage): gives back an IllegalStateException with the message.
 */
public class Rethrow implements JavaDeserializer {
    public Class deserializeToType(String qname) {
        return IllegalStateException.class;
    }

    public Object deserialize(Node n, String qname) {
        return new IllegalStateException(DOM.getElementText(DOM.getNextSiblingElement((Element) n)));
    }
}
