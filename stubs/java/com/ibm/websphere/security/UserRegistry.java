// Stand-in for the application server's user registry (only what the code calls).
package com.ibm.websphere.security;

import java.rmi.RemoteException;
import java.util.List;

public interface UserRegistry {
	String getUniqueUserId(String userName) throws WSSecurityException, RemoteException;

	String getUserSecurityName(String uniqueUserId) throws WSSecurityException, RemoteException;

	List<String> getGroupsForUser(String userName) throws WSSecurityException, RemoteException;
}
