/*
 * Opens JCR sessions by logging in to one repository with fixed credentials; JcrTemplate takes one
 * session for each execute call.
 */
package com.ralnoro.svcs.content.commons.springextensions.jcr;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Opens sessions on one repository with one set of credentials.
 */
public class JcrSessionFactory {
    private final Repository repository;
    private final Credentials credentials;

    public JcrSessionFactory(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    public Session getSession() throws RepositoryException {
        // Each call is a new login with its own session, which the caller must log out.
        return repository.login(credentials);
    }
}
