/*
 * Stand-in for the sign-in service's user context, which is not rebuilt here.
 */
package com.ralnoro.services.user;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Set;

public interface UserContextInterface {
    Set<Principal> getPrincipals() throws RemoteException;
}
