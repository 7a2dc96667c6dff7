package com.ralnoro.svcs.content.framework.client;

/**
 * An object of that name already exists in the parent.
 */
public class ObjectExistsException extends Exception {
    /**
     * The clashing name. The exception is checked, so it can't leave a JcrCallback unwrapped.
     */
    private final String name;

    public ObjectExistsException(String message, String name) {
        super(message);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
