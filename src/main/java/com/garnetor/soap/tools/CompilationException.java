/*
 * Checked exception holding a message and, through its second constructor, the throwable that
 * caused it.
 */
package com.garnetor.soap.tools;

public class CompilationException extends Exception {
    public CompilationException(String message) {
        super(message);
    }

    public CompilationException(String message, Throwable cause) {
        super(message, cause);
    }
}
