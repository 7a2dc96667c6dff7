package com.ralnoro.svcs.content.framework.client;

/**
 * A container with children was to be deleted without recursion. Unchecked, so that it leaves a
 * JCR callback as itself.
 */
public class ContainerNotEmptyException extends RuntimeException {
    /**
     * Non-recursive container deletes throw it, and the tests expect it directly, not wrapped.
     */
    public ContainerNotEmptyException(String message) {
        super(message);
    }
}
