package com.ralnoro.svcs.content.navigation.spi;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.navigation.client.NavigationNode;

/**
 * Finds the navigation node of an object by its path or its identity; null when not found.
 */
public interface NodeNavigationService {
    /**
     * objectType names the type expected at the path.
     */
    NavigationNode getObjectByPath(String path, long objectType);

    NavigationNode getObjectById(ObjectIdentity objectIdentity);
}
