/*
 * Writes a Throwable as a urn:calc failure element holding its message, appended under parent, and
 * names IllegalStateException as the one class it serializes.
 */
package com.garnetor.soap.testsvc;

import com.garnetor.soap.JavaSerializer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A custom exception serializer: an IllegalStateException becomes a failure element. */
public class FailureSerializer implements JavaSerializer {
    public Node serialize(Object object, Element parent, String qname) {
        Element e = parent.getOwnerDocument().createElementNS("urn:calc", "c:failure");
        e.appendChild(parent.getOwnerDocument().createTextNode(((Throwable) object).getMessage()));
        parent.appendChild(e);
        // Returns parent itself, not the new failure element.
        return parent;
    }

    public Class[] getSerializationSourcesFor(String qname) {
        return new Class[] { IllegalStateException.class };
    }
}
