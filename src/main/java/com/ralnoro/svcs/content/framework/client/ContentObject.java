package com.ralnoro.svcs.content.framework.client;

/**
 * A content object kept by the DAOs.
 */
public class ContentObject extends ContentComponent {
}
