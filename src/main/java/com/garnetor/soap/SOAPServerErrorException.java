/*
 * Carries a numeric server error code alongside the exception message.
 */
package com.garnetor.soap;

public class  SOAPServerErrorException extends Exception {
    
    public int errorCode;
    
    public SOAPServerErrorException(int code, String message) {
	super(message);
	this.errorCode=code;
    }
}
