package com.ralnoro.svcs.content.framework.client;

/**
 * A name or a parent was refused.
 */
public class ValidationException extends Exception {
    /**
     * Catching it covers both InvalidNameException and InvalidParentException.
     */
    public ValidationException(String message) {
        super(message);
    }
}
