package com.ralnoro.svcs.content.navigation.client;

/**
 * A navigation node whose object type is a container.
 */
public class ContainerNode extends NavigationNode {
}
