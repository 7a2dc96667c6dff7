package com.ralnoro.svcs.content.framework.client;

/**
 * An object of the given type can't be created in a parent of the given type.
 */
public class InvalidParentException extends ValidationException {
    /**
     * Both types appear in the message as numeric ids.
     */
    public InvalidParentException(String name, long objectType, long parentObjectType) {
        super("Object '" + name + "' of type " + objectType + " can't be created in a parent of type " + parentObjectType);
    }
}
