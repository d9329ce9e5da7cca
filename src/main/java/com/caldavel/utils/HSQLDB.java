/*
 * Wraps one HSQLDB file database behind a JDBCDataSource. The constructor fixes the folder and
 * URL, and every helper opens its own connection through getConnection and closes it before
 * returning. getConnection turns any SQLException into a ConnectionWaitTimeoutException that names
 * the database folder. tableExists, shutdown, empty and delete log their failures and return
 * normally instead of throwing.
 */
package com.caldavel.utils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.hsqldb.jdbc.JDBCDataSource;

import com.ibm.ejs.cm.pool.ConnectionWaitTimeoutException;

/**
 * The analytics database: an HSQLDB file database in <parent>/<alias>/kudosHsql, where the parent
 * is the KudosAnalyticsPath folder plus Cons.HSQLDB_FOLDERNAME. The timeout, in seconds, bounds
 * the wait for a connection until resetConnectionPoolTimeout is called (null or 0: no bound).
 */
public class HSQLDB {

	/**
	 * Passed as the source class name in every logp call below.
	 */
	private static final String clsName = "Kudos_HSQLDB";
	private final static Logger log = Logger.getLogger("com.caldavel.utils.HSQLDB");

	private final File dbFolder;
	private final JDBCDataSource dataSource = new JDBCDataSource();

	public HSQLDB(String alias, Integer timeout) throws SQLException {
		dbFolder = new File(getDbParentDirectory(), alias);
		// For an alias such as AnalyticsDB_1 the URL becomes
		// jdbc:hsqldb:file:<parent>/AnalyticsDB_1/kudosHsql, and HSQLDB keeps its kudosHsql.*
		// files inside dbFolder.
		dataSource.setUrl("jdbc:hsqldb:file:" + new File(dbFolder, "kudosHsql").getAbsolutePath());
		dataSource.setUser("SA");
		dataSource.setPassword("");
		// A null timeout is stored as 0, the same as no bound.
		dataSource.setLoginTimeout(timeout == null ? 0 : timeout);
	}

	public static String getDbParentDirectory() {
		return new File(Utils.getKudosAnalyticsDir(), Cons.HSQLDB_FOLDERNAME).getAbsolutePath();
	}

	/**
	 * Opens a new connection on each call, so callers own it and must close it.
	 */
	public Connection getConnection() throws ConnectionWaitTimeoutException {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new ConnectionWaitTimeoutException("No connection to " + dbFolder + ": " + e.getLocalizedMessage());
		}
	}

	public void resetConnectionPoolTimeout() throws SQLException {
		// Later getConnection calls wait without a bound; connections already open are unaffected.
		dataSource.setLoginTimeout(0);
	}

	public void executeSql(String sql) throws SQLException {
		Connection conn = getConnection();
		try {
			Statement statement = conn.createStatement();
			statement.execute(sql);
			statement.close();
		} finally {
			conn.close();
		}
	}

	public Set<String> getTableNames() throws SQLException {
		Set<String> names = new HashSet<String>();
		Connection conn = getConnection();
		try {
			// Only base tables in schema PUBLIC are collected; views and system tables are left
			// out.
			ResultSet tables = conn.getMetaData().getTables(null, "PUBLIC", null, new String[] { "TABLE" });
			while (tables.next()) {
				names.add(tables.getString("TABLE_NAME"));
			}
			tables.close();
		} finally {
			conn.close();
		}
		return names;
	}

	public boolean tableExists(String tableName) throws ConnectionWaitTimeoutException {
		Connection conn = getConnection();
		try {
			// Unquoted HSQLDB identifiers are stored in upper case, so "awarded_badges" is looked
			// up as AWARDED_BADGES.
			ResultSet tables = conn.getMetaData().getTables(null, "PUBLIC", tableName.toUpperCase(), new String[] { "TABLE" });
			boolean exists = tables.next();
			tables.close();
			return exists;
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, "tableExists", e.getLocalizedMessage(), e);
			// A metadata failure is reported the same as an absent table.
			return false;
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				log.logp(Level.WARNING, clsName, "tableExists", e.getLocalizedMessage());
			}
		}
	}

	public void shutdown() {
		try {
			// HSQLDB closes the file database on SHUTDOWN; a later connection reopens it from the
			// files.
			executeSql("SHUTDOWN");
		} catch (SQLException e) {
			log.logp(Level.WARNING, clsName, "shutdown", e.getLocalizedMessage(), e);
		}
	}

	public void empty() {
		try {
			// Drops every table and view in PUBLIC but keeps the database and its files in place.
			executeSql("DROP SCHEMA PUBLIC CASCADE");
		} catch (SQLException e) {
			log.logp(Level.WARNING, clsName, "empty", e.getLocalizedMessage(), e);
		}
	}

	public void delete() {
		try {
			// Removes <parent>/<alias> with all its files.
			FileUtils.deleteDirectory(dbFolder);
		} catch (IOException e) {
			log.logp(Level.WARNING, clsName, "delete", e.getLocalizedMessage(), e);
		}
	}
}
