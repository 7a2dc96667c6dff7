package com.ralnoro.svcs.content.framework.client;

/**
 * No object was found for the given id or path.
 */
public class ObjectNotFoundException extends Exception {
    /**
     * Checked, unlike ContainerNotEmptyException, so callers must catch it or declare it.
     */
    private final String id;

    public ObjectNotFoundException(String message, String id) {
        super(message);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
