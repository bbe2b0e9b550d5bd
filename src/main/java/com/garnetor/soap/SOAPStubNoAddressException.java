package com.garnetor.soap;

/**
 * Thrown when stub is not configured to have a remote endpoint address
 */
public class SOAPStubNoAddressException extends SOAPStubException {
    /**
     * Callers catching SOAPStubException also receive this, since it is a subclass.
     */
    public SOAPStubNoAddressException(String message) {
	super(message);
    }
}
