package com.ralnoro.svcs.content.objecttype.client;

/**
 * An object type: its numeric id, its name and whether its objects contain others.
 */
public class ObjectType {
    /**
     * All fields are final and set only by the constructor, so an instance never changes.
     */
    private final long id;
    private final String name;
    private final boolean container;

    public ObjectType(long id, String name, boolean container) {
        this.id = id;
        this.name = name;
        this.container = container;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isContainer() {
        return container;
    }
}
