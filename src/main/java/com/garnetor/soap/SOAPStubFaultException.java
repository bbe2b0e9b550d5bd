package com.garnetor.soap;

/**
 * Indicates that the method invocation resulted in the SOAP Fault 
 * message returned. Contains the full message for further processing.
 */
public class SOAPStubFaultException extends SOAPStubException {
    /**
     * The complete fault message. Its fault code, fault string and detail are read from here.
     */
    public SOAPMessage fault;
    
    public SOAPStubFaultException(SOAPMessage fault) {
	this("SOAP Fault", fault);
    }

    public SOAPStubFaultException(String message, SOAPMessage fault) {
	super(message);
	this.fault=fault;
    }
}
