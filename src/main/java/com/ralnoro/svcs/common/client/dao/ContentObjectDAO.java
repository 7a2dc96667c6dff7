package com.ralnoro.svcs.common.client.dao;

import com.ralnoro.svcs.content.framework.client.ContentObject;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;

/**
 * Content objects kept in one base folder.
 */
public interface ContentObjectDAO<T extends ContentObject> extends BaseContentDAO<T> {
    /**
     * No parent is given; a clashing name gives ObjectExistsException.
     */
    T create(T object) throws ObjectExistsException;
}
