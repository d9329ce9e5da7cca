// Stand-in for the application server's security helper: a unique id is "<realm>/<user id>".
package com.ibm.wsspi.security.token;

public class WSSecurityPropagationHelper {
	public static String getUserFromUniqueID(String uniqueId) {
		return uniqueId == null ? null : uniqueId.substring(uniqueId.indexOf('/') + 1);
	}
}
