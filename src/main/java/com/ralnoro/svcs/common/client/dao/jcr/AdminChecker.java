/*
 * Decides whether the current local user has elevated rights by scanning the user's principals for
 * a server principal whose user class lists Unrestricted or Trusted. A RemoteException raised
 * while fetching the session user is logged and rethrown as an unchecked RuntimeException.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.services.security.login.PFSPrincipal;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;

import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminChecker {
    private static final Logger log = LogManager.getLogger(AdminChecker.class);

    private UserSessionFactory userSessionFactory;

    @Autowired
    public void setUserSessionFactory(UserSessionFactory userSessionFactory) {
        this.userSessionFactory = userSessionFactory;
    }

    /**
     * Returns true at the first qualifying entry and false once every principal has been checked
     * without a match.
     */
    public boolean isAdmin() {
        try {
            UserContextInterface user = userSessionFactory.getLocalUser();

            for (Object obj : user.getPrincipals()) {
                // Principals of any other type are skipped, and only OMIServerPrincipal instances
                // are examined below.
                if (!(obj instanceof PFSPrincipal)) {
                    continue;
                }

                PFSPrincipal principal = (PFSPrincipal) obj;
                if (principal instanceof OMIServerPrincipal) {
                    OMIServerPrincipal omiPrincipal = (OMIServerPrincipal) principal;

                    // The user class is a comma-separated list, and each entry is trimmed and
                    // compared ignoring case, so " trusted , Reader" yields "trusted", which
                    // matches.
                    String[] keywords = omiPrincipal.getUserClass().split(",");
                    for (int idx = 0; idx < keywords.length; idx++) {
                        String perm = keywords[idx].trim();

                        if (perm.equalsIgnoreCase("Unrestricted") || perm.equalsIgnoreCase("Trusted")) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } catch (RemoteException e) {
            log.error("Can't get session context for current user", e);
            throw new RuntimeException("Can't get session context for current user: " + e.getMessage());
        }
    }
}
