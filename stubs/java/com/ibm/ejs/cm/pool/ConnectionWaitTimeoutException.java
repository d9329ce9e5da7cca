// Stand-in for the application server's connection pool timeout.
package com.ibm.ejs.cm.pool;

import java.sql.SQLException;

public class ConnectionWaitTimeoutException extends SQLException {
	private static final long serialVersionUID = 1L;

	public ConnectionWaitTimeoutException(String message) {
		super(message);
	}
}
