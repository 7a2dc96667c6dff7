package com.ralnoro.svcs.common.client.dao;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ValidationException;

/**
 * Checks a new object's name and parent before it is created.
 */
public interface ContentValidationDAO {
    /**
     * Returns true or throws. The tests show that the parent need not exist.
     */
    boolean canCreate(String name, long objectType, ObjectIdentity parent) throws ValidationException;
}
