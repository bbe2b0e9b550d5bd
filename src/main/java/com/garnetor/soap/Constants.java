package com.garnetor.soap;

/**
 * Namespace URIs used throughout the toolkit. Those fixed by SOAP 1.1, WSDL 1.1 and XML Schema
 * are the published ones; the toolkit's own are URNs of its own.
 */
public class Constants {
    public static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAPENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";
    /** The encodingStyle URI of SOAP 1.1 section 5 encoding. */
    public static final String SOAPENC_STYLE = SOAPENC_NS;
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    public static final String XSD_200010_NS = "http://www.w3.org/2000/10/XMLSchema";
    public static final String XSD_1999_NS = "http://www.w3.org/1999/XMLSchema";
    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    public static final String WSDL_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/";
    public static final String WSDL_SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/soap/";
    public static final String NEXT_ACTOR_URI = "http://schemas.xmlsoap.org/soap/actor/next";
    public static final String SCL_NAMESPACE_URI = "urn:garnetor:scl";
    public static final String SCL_SOAP_NAMESPACE_URI = "urn:garnetor:scl:soap";
    public static final String GARNETOR_EXCEPTION_NAMESPACE_URI = "urn:garnetor:exception";
    public static final String GARNETOR_INTERREF_NAMESPACE_URI = "urn:garnetor:interface-reference";
    /** A SOAPAction starting with this URI carries the address of an interface instance. */
    public static final String SOAPACTION_INTERFACE_URI = "urn:garnetor:interface-instance:";
}
