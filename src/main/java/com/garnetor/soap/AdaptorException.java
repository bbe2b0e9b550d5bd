/*
 * Checked exception carrying only a message, declared by Array.toSoap when converting a Java
 * value.
 */
package com.garnetor.soap;

public class AdaptorException extends Exception {
    public AdaptorException(String message) {
        super(message);
    }
}
