/*
 * Stand-in for the forms engine's FormException: the engine is not to be had here.
 */
package com.evvalio.ufs.kernel;

/**
 * Thrown by a custom resource, and by the engine's request object, when a form command fails.
 */
public class FormException extends Exception {
    public FormException(String message) {
        super(message);
    }
}
