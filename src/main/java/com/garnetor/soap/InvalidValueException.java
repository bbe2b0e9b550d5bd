package com.garnetor.soap;

/**
 * Exception indicating that a value is invalid.
 */
public class InvalidValueException extends Exception {

    public InvalidValueException(String m) {
    super(m);
    }
}
