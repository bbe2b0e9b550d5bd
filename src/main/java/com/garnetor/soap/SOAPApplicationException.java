/*
 * Adds a type string to the stub fault exception; it is set once at construction and returned by
 * getType.
 */
package com.garnetor.soap;

public class SOAPApplicationException extends SOAPStubFaultException {
    private String type;

    public SOAPApplicationException(String message, String type, SOAPMessage fault) {
        super(message, fault);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
