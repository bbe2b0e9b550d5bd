/*
 * A checked exception that carries only a text message, with no cause.
 */
package com.garnetor.soap;

public class DemarshallException extends Exception {
    public DemarshallException(String message) {
        super(message);
    }
}
