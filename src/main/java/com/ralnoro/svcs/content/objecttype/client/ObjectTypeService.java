package com.ralnoro.svcs.content.objecttype.client;

/**
 * Looks up object types; the library's caller hands an implementation in.
 */
public interface ObjectTypeService {
    /**
     * @return the type, or null when the id is unknown
     */
    ObjectType getTypeById(long id);
}
