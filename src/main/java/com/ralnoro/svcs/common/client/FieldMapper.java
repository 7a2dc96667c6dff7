package com.ralnoro.svcs.common.client;

/**
 * Maps a field that callers query or sort on to something the store knows.
 */
public interface FieldMapper {
    /**
     * This is the key ContentComparator uses to find a field's mapping.
     */
    String getFieldName();
}
