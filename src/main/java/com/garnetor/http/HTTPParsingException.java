package com.garnetor.http;

/**
 * Exception class used to indicate failures while parsing
 * a HTTP message
 */
public class HTTPParsingException extends Exception {

    /**
     * Construct a new HTTPParsingException
     *
     * @param message Error message
     */
    public HTTPParsingException(String message) {
        super(message);
    }
}
