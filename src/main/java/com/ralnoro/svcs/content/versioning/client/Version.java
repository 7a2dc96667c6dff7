/*
 * A content object plus version data: its name, creation time, check-in comment and labels. It
 * inherits every ContentComponent field, and VersionDAO returns it from getVersion,
 * getVersionByLabel and getAllVersions.
 */
package com.ralnoro.svcs.content.versioning.client;

import com.ralnoro.svcs.content.framework.client.ContentObject;

import java.util.Date;
import java.util.List;

/**
 * One checked-in version of a content object.
 */
public class Version extends ContentObject {
    /**
     * The name that VersionDAO.getVersion and addVersionLabel take to address this version.
     */
    private String versionName;
    /**
     * Kept apart from the inherited creationDate.
     */
    private Date versionCreationDate;
    private String checkinComment;
    /**
     * Stored and returned by reference; null until set.
     */
    private List<String> versionLabels;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Date getVersionCreationDate() {
        return versionCreationDate;
    }

    public void setVersionCreationDate(Date versionCreationDate) {
        this.versionCreationDate = versionCreationDate;
    }

    public String getCheckinComment() {
        return checkinComment;
    }

    public void setCheckinComment(String checkinComment) {
        this.checkinComment = checkinComment;
    }

    public List<String> getVersionLabels() {
        return versionLabels;
    }

    public void setVersionLabels(List<String> versionLabels) {
        this.versionLabels = versionLabels;
    }
}
