package com.ralnoro.svcs.content.commons.springextensions.jcr;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Work done on a JCR session that JcrTemplate opens and closes.
 */
public interface JcrCallback<T> {
    /**
     * Other checked exceptions must be wrapped in an unchecked one to leave.
     */
    T doInJcr(Session session) throws IOException, RepositoryException;
}
