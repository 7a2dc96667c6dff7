/*
 * A mutable holder pairing a content node with the path it was reached by and its parent's
 * identity. NodeNavigationService returns it, or null when nothing is found, and ContainerNode
 * subclasses it unchanged.
 */
package com.ralnoro.svcs.content.navigation.client;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ContentNode;

/**
 * An object reached by navigation, with the path it was reached by and its parent's identity.
 */
public class NavigationNode {
    private ContentNode contentObject;
    private String navigationPath;
    /**
     * An ObjectIdentity, so it can be handed straight to NodeNavigationService.getObjectById to
     * look up the parent.
     */
    private ObjectIdentity parentId;

    public ContentNode getContentObject() {
        return contentObject;
    }

    public void setContentObject(ContentNode contentObject) {
        this.contentObject = contentObject;
    }

    public String getNavigationPath() {
        return navigationPath;
    }

    public void setNavigationPath(String navigationPath) {
        this.navigationPath = navigationPath;
    }

    public ObjectIdentity getParentId() {
        return parentId;
    }

    public void setParentId(ObjectIdentity parentId) {
        this.parentId = parentId;
    }
}
