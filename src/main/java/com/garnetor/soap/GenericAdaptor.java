package com.garnetor.soap;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * A generic adaptor turns SOAP requests for one service into calls on the implementation
 * adaptors configured for its ports.
 */
public interface GenericAdaptor {

    /** Interface info of an instance: its interface ID and the SOAPAction that reaches it. */
    public static class StringPair {
        public String id;
        public String uri;
    }

    /** One port of the service, with the implementation adaptor class and its configuration. */
    public static class PortConfig {
        public String portName;
        public Class iaClass;
        public String iaConfig;
    }

    public void configure(Service service, Element config, HeaderProcessorRepository headerProcessor,
                          JavaSerializationRepository jsr, Class defaultBody) throws AdaptorException;

    public void configure(Service service, PortConfig[] config, HeaderProcessorRepository headerProcessor,
                          JavaSerializationRepository jsr, Class defaultBody) throws AdaptorException;

    public void setAddress(String address);

    public String getAddress();

    public StringPair getIDFor(Object instance) throws AdaptorException;

    public boolean handleRequest(InputStream in, int length, String SOAPAction, StringBuffer out) throws AdaptorException;
}
