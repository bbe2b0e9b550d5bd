package com.garnetor.soap.testsvc;

import com.garnetor.dom.DOM;
import com.garnetor.soap.HeaderProcessingException;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.SOAPStub;

import org.w3c.dom.Element;

/**
 * A header processor used on both sides: a stub sends the header with the text "client"; the
 * servlet answers with the text it received plus "+server".
 */
public class Stamp {
    /** The text of the last header received on this side. */
    public static String received;

    public static void processOutgoing(SOAPMessage msg, String name, String ns, Object target) throws HeaderProcessingException {
        Element e = msg.getDocument().createElementNS(ns, "st:" + name);
        e.appendChild(msg.getDocument().createTextNode(target instanceof SOAPStub ? "client" : received + "+server"));
        msg.addHeaderMember(e);
    }

    public static void processIncoming(SOAPMessage msg, Element header, String name, String ns, Object target) {
        if (header != null) {
            received = DOM.getElementText(header);
            msg.removeHeaderMember(header);
        }
    }
}
