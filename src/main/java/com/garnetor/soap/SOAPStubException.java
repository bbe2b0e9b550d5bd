package com.garnetor.soap;

/**
 * Indicates that error occured while processing method invocation on the stub
 * level. This can be either the error which prevents the message from being
 * sent, or the error which was received on the stub processing inbound 
 * message on the stub
 */
public class SOAPStubException extends Exception {
    /**
     * Holds only a message; no cause is attached.
     */
    public SOAPStubException(String message) {
	super(message);
    }
}
