// Stand-in for the application server's password encoder (a plain, reversible encoding).
package com.ibm.websphere.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordUtil {
	public static String encode(String password) {
		return "{base64}" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}
}
