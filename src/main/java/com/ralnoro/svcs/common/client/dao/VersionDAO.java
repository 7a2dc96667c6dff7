/*
 * Declares versioning operations keyed by ObjectIdentity: turning versioning on and testing it,
 * check-out and check-in, status, listing and fetching versions, and attaching, resolving and
 * removing labels on named versions. Versions come back as Version objects, and the status comes
 * back as a CheckoutStatus.
 */
package com.ralnoro.svcs.common.client.dao;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.versioning.client.CheckoutStatus;
import com.ralnoro.svcs.content.versioning.client.Version;
import com.ralnoro.svcs.content.versioning.client.VersioningException;

import java.util.List;

/**
 * Versioning of content objects: check-out, check-in, versions and version labels.
 */
public interface VersionDAO {
    void version(ObjectIdentity objId) throws ObjectNotFoundException;

    boolean isVersioned(ObjectIdentity objId) throws ObjectNotFoundException;

    void checkOut(ObjectIdentity objId) throws ObjectNotFoundException, VersioningException;

    /**
     * Version has a matching checkinComment field for the comment given here.
     */
    void checkIn(ObjectIdentity objId, String checkinComment) throws ObjectNotFoundException, VersioningException;

    void cancelCheckOut(ObjectIdentity objId) throws ObjectNotFoundException;

    CheckoutStatus getCheckoutStatus(ObjectIdentity objId) throws ObjectNotFoundException, VersioningException;

    /**
     * getAllVersions, getVersion, getVersionByLabel and getVersionLabels declare only
     * VersioningException, not ObjectNotFoundException.
     */
    List<Version> getAllVersions(ObjectIdentity objId) throws VersioningException;

    List<String> getVersionNames(ObjectIdentity objId) throws ObjectNotFoundException, VersioningException;

    Version getVersion(ObjectIdentity objId, String versionName) throws VersioningException;

    /**
     * The label is attached to the version of the given name; getVersionByLabel and
     * removeVersionLabel then address it by the label alone.
     */
    void addVersionLabel(ObjectIdentity objId, String versionName, String versionLabel) throws ObjectNotFoundException, VersioningException;

    Version getVersionByLabel(ObjectIdentity objId, String versionLabel) throws VersioningException;

    List<String> getVersionLabels(ObjectIdentity objId) throws VersioningException;

    void removeVersionLabel(ObjectIdentity objId, String versionLabel) throws ObjectNotFoundException, VersioningException;
}
