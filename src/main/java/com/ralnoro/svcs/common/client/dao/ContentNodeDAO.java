/*
 * Adds a create that takes the parent's identity, and path lookups that mirror findById, with or
 * without a version name.
 */
package com.ralnoro.svcs.common.client.dao;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

/**
 * Content nodes created in a parent folder and found by path.
 */
public interface ContentNodeDAO<T extends ContentNode> extends BaseContentDAO<T> {
    /**
     * Declares three checked exceptions, where ContentObjectDAO.create declares only
     * ObjectExistsException.
     */
    T create(ObjectIdentity parent, T object) throws ObjectNotFoundException, ObjectExistsException, ValidationException;

    T findByPath(String path);

    T findByPath(String path, String versionName);
}
