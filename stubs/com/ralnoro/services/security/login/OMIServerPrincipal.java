/*
 * Stand-in for the sign-in service's server principal, which is not rebuilt here. The user class
 * is a comma-separated list.
 */
package com.ralnoro.services.security.login;

public class OMIServerPrincipal extends PFSPrincipal {
    private final String userClass;

    public OMIServerPrincipal(String name, String userClass) {
        super(name);
        this.userClass = userClass;
    }

    public String getUserClass() {
        return userClass;
    }
}
