package com.garnetor.soap.testsvc;

import com.garnetor.soap.Namespaces;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.soapenc.BodyConstruct;

import org.w3c.dom.Element;

/** A body construct class that marks the bodies it writes. */
public class MarkedBody extends BodyConstruct {
    public void init(SOAPMessage message, Namespaces upperNS, Element baseElement) {
        super.init(message, upperNS, baseElement);
        baseElement.setAttribute("marked", "yes");
    }
}
