package com.garnetor.soap.testsvc;

import com.garnetor.dom.DOM;
import com.garnetor.soap.SOAPMessage;

import org.w3c.dom.Element;

/** A header processor: the text of the request header comes back in the response header. */
public class Headers {
    private static String seen;

    public static void processIncoming(SOAPMessage msg, Element header, String name, String ns, Object target) {
        if (header == null)
            return;
        seen = DOM.getElementText(header);
        msg.removeHeaderMember(header);
    }

    public static void processOutgoing(SOAPMessage msg, String name, String ns, Object target) {
        Element e = msg.getDocument().createElementNS(ns, "h:" + name);
        e.appendChild(msg.getDocument().createTextNode("seen " + seen));
        msg.addHeaderMember(e);
    }
}
