/*
 * Stand-in for a principal of the platform's sign-in service, which is not rebuilt here.
 */
package com.ralnoro.services.security.login;

import java.security.Principal;

public class PFSPrincipal implements Principal {
    private final String name;

    public PFSPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
