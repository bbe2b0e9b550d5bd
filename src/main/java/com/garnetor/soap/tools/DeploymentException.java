/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.garnetor.soap.tools;

public class DeploymentException extends Exception {
    public DeploymentException(String message) {
        super(message);
    }
}
