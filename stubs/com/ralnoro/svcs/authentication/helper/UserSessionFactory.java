/*
 * Stand-in for the sign-in service's session factory, which is not rebuilt here; the library's
 * caller hands an implementation in.
 */
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.user.UserContextInterface;

public interface UserSessionFactory {
    UserContextInterface getLocalUser();
}
