package com.garnetor.mime;

public class MIMEException extends Exception {
    /**
     * Construct a new exception
     *
     * @param message description of the exception
     */
    public MIMEException(String message) {
        super(message);
    }
}
