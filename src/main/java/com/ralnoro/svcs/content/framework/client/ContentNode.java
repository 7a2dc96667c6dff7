package com.ralnoro.svcs.content.framework.client;

/**
 * A content object that also knows its path in the repository.
 */
public class ContentNode extends ContentObject {
    /**
     * The full repository path, such as /content/<folder>/memo|1 in the tests.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
