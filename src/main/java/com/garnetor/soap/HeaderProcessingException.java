package com.garnetor.soap;

/**
 * This exception is thrown while processing a message header.
 */
public class HeaderProcessingException extends Exception {
    public HeaderProcessingException(String m) {
	super(m);
    }
}
