package com.ralnoro.svcs.content.framework.client;

/**
 * The object was changed by someone else since it was read.
 */
public class ObjectModifiedException extends Exception {
    /**
     * Checked; in the tests, a stale rename surfaces as a RuntimeException's cause.
     */
    private final String id;

    public ObjectModifiedException(String message, String id) {
        super(message);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
