/*
 * Declares the per-type operations on content objects: lookup by id, optionally of a named
 * version, listing, deletion, update, rename and filtered paging. ContentObjectDAO and
 * ContentNodeDAO extend it with their own create methods.
 */
package com.ralnoro.svcs.common.client.dao;

import com.ralnoro.commons.restsupport.query.QueryOptions;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.common.client.FieldMapper;
import com.ralnoro.svcs.content.framework.client.ContentObject;
import com.ralnoro.svcs.content.framework.client.ObjectModifiedException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import java.util.List;

/**
 * Finds, updates, renames and deletes the content objects of one type.
 */
public interface BaseContentDAO<T extends ContentObject> {
    T findById(String id);

    T findById(String id, String versionName);

    T findDescriptorById(String id);

    List<T> findAll();

    boolean delete(T object) throws ObjectNotFoundException;

    boolean deleteById(String id) throws ObjectNotFoundException;

    /**
     * In ContentDaoTest a successful update raises internalVersion by one, and an update with a
     * stale copy throws ObjectModifiedException.
     */
    T update(T object) throws ObjectNotFoundException, ObjectModifiedException;

    T rename(T contentObject, String newName) throws ObjectNotFoundException, ValidationException;

    /**
     * The list has the type that ContentComparator.addFieldMappings takes to resolve sort fields.
     */
    List<FieldMapper> getFieldMappers();

    QueryResult<T> findFiltered(QueryOptions request);
}
