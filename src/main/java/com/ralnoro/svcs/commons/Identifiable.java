package com.ralnoro.svcs.commons;

/**
 * Anything that is known by an id and an object type.
 */
public interface Identifiable {
    String getId();

    /**
     * A numeric type id, which ObjectIdentity pairs with the id.
     */
    long getObjectType();
}
