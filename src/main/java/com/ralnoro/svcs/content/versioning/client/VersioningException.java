package com.ralnoro.svcs.content.versioning.client;

/**
 * A versioning operation is not allowed in the object's current state.
 */
public class VersioningException extends Exception {
    /**
     * Checked, so it can't leave a JcrCallback unwrapped.
     */
    public VersioningException(String message) {
        super(message);
    }
}
