// Stand-in for the application server's security subject: the caller is the request's
// authenticated user, which the launcher's filter sets for the request's thread.
package com.ibm.websphere.security.auth;

public class WSSubject {
	private static final ThreadLocal<String> CALLER = new ThreadLocal<String>();

	public static String getCallerPrincipal() {
		return CALLER.get();
	}

	public static void setCallerPrincipal(String userName) {
		CALLER.set(userName);
	}
}
