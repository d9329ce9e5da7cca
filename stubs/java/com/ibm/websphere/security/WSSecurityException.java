// Stand-in for the application server's security exception.
package com.ibm.websphere.security;

public class WSSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public WSSecurityException(String message) {
		super(message);
	}
}
