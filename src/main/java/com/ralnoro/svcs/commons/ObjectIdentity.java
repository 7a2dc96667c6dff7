/*
 * An immutable pair of a numeric object type and a string id, which the DAO interfaces take to
 * address objects and parents.
 */
package com.ralnoro.svcs.commons;

/**
 * The id of an object together with its object type.
 */
public class ObjectIdentity implements Identifiable {
    private final long objectType;
    private final String id;

    public ObjectIdentity(long objectType, String id) {
        this.objectType = objectType;
        this.id = id;
    }

    public ObjectIdentity(Identifiable identifiable) {
        // Both values are read once at construction, so later changes to the source object are not
        // seen.
        this(identifiable.getObjectType(), identifiable.getId());
    }

    public String getId() {
        return id;
    }

    public long getObjectType() {
        return objectType;
    }

    @Override
    public String toString() {
        return "ObjectIdentity[objectType=" + objectType + ", id=" + id + "]";
    }
}
