package com.ralnoro.svcs.content.commons.springextensions.jcr;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs a callback on a new session and logs the session out afterwards. A RuntimeException from
 * the callback passes through unchanged; a RepositoryException or IOException leaves as a
 * RuntimeException with its message and cause.
 */
public class JcrTemplate {
    private final JcrSessionFactory sessionFactory;

    public JcrTemplate(JcrSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public JcrSessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public <T> T execute(JcrCallback<T> callback) {
        // Stays null if login fails, so the finally block skips logout.
        Session session = null;
        try {
            session = sessionFactory.getSession();
            // Runs before logout, so JCR items in the result can't be used once returned.
            return callback.doInJcr(session);
        } catch (RepositoryException | IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (session != null) {
                // This is in finally so the session closes on return and on every exception.
                session.logout();
            }
        }
    }
}
