/*
 * A mutable bean with the shared content fields: identity and type, name and description, creator
 * and modifier with their dates, and an internal version. Its getter and setter pairs are the bean
 * properties that ContentComparator finds by introspection, so sort keys can name them directly,
 * for example name or creationDate. getId and getObjectType satisfy Identifiable, so
 * ObjectIdentity(Identifiable) can be built from any content object.
 */
package com.ralnoro.svcs.content.framework.client;

import com.ralnoro.svcs.commons.Identifiable;

import java.util.Date;

/**
 * The fields that every content object shares. The DAOs instantiate subclasses through the public
 * no-argument constructor.
 */
public class ContentComponent implements Identifiable {
    private String id;
    private String name;
    private String description;
    private String createdBy;
    private String modifiedBy;
    private Date creationDate;
    private Date modifiedDate;
    /**
     * Stays 0 until set; in ContentDaoTest each update raises it by one, and an update that
     * carries an older value fails with ObjectModifiedException.
     */
    private long internalVersion;
    /**
     * A numeric type id that is 0 until set; objectTypeName holds the readable name, such as
     * Document in ContentDaoTest.
     */
    private long objectType;
    private String objectTypeName;

    public ContentComponent() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        // The Date is stored by reference, not copied, so later changes to it show through the
        // bean.
        this.creationDate = creationDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public long getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(long internalVersion) {
        this.internalVersion = internalVersion;
    }

    public long getObjectType() {
        return objectType;
    }

    public void setObjectType(long objectType) {
        this.objectType = objectType;
    }

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        this.objectTypeName = objectTypeName;
    }
}
