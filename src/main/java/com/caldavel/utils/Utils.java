/*
 * Static helpers shared across the application: they load classpath property and JSON files, run
 * JDBC queries against data sources found by JNDI names stored in resource.properties, and read
 * and write key/property rows of EMPINST.PROFILE_EXTENSIONS. SQL is written in one common dialect,
 * and parseDBSpecificSQL rewrites it for SQL Server or Oracle using the product name that
 * getDbName reads once from connection metadata. Most database methods open a connection,
 * statement and result set, close them in a finally block, log any exception and return a default
 * value instead of throwing. Many results are cached lazily in static fields with no locking,
 * among them properties, the database name, licence validators, server URLs, application context
 * info, version info and SQL exception overrides. Other helpers cover licence checks, rank-data
 * files, zip archives, MIME mail, colour palettes and JSON merging.
 */
package com.caldavel.utils;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.caldavel.engine.BadgeEngine;
import com.caldavel.engine.EngineUtils;
import com.caldavel.engine.runparams.BadgeDef;
import com.caldavel.licence.model.ApplicationType;
import com.caldavel.licence.model.Licence;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.licence.model.exceptions.ExpiredLicenceException;
import com.caldavel.licence.model.exceptions.MaintenanceExpiredException;
import com.caldavel.licence.utils.licence.LicenceValidator;
import com.caldavel.properties.KudosProperties;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utils {
	// Static Variables
	public static final long serialVersionUID = -6651733878001346720L;
	/**
	 * Passed as the source-class argument of every logp call in this class.
	 */
	public static final String clsName = "Kudos_Utils";
	public static final Logger log = Logger.getLogger("com.caldavel.utils.Utils");
	
	/**
	 * Holds the lower-cased database product name once a lookup succeeds; while it is null, each
	 * getDbName call queries the metadata again.
	 */
	private static String dbName = null; // db server name: either db2, oracle, sql_server or hsqldb
	
	/**
	 * Caches the first non-null result of getDBNameFromDB, so a failed lookup is retried on the
	 * next call instead of being stored.
	 */
	public static String getDbName() {
		if (dbName == null) {
			dbName = getDBNameFromDB();
		}
		return dbName;
	}

	/**
	 * Loaded once by getProperties() and then shared by every caller; other methods read keys such
	 * as dataSource, Rev, AppMode, serverUrl and userNameDbColumn from it.
	 */
	public static Properties properties = null;
	
	/**
	 * One validator per URL for each application type, created on first use by the matching
	 * get...LicenceValidator method and kept for the life of the class.
	 */
	private static HashMap <String, LicenceValidator> analyticsLicenceValidators = null;
	private static HashMap <String, LicenceValidator> badgesLicenceValidators = null;

	/**
	 * Loads resource.properties from the package of KudosProperties on the first call only. The
	 * Properties object is assigned before loading, so a failed load leaves an empty object in the
	 * field: later calls return it without retrying and every lookup gives null.
	 */
	public static Properties getProperties() {
		String funcName = "getProperties";
		try {
			if (properties == null) {
				properties = new Properties();
		        InputStream inputstream = KudosProperties.class.getResourceAsStream("resource.properties");
		        properties.load(inputstream);
		        inputstream.close();
			}
		} catch (Exception e) {
			String strLog = " Could not load properties file, Exception <" + e.getMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return properties;
	}
	
	/**
	 * Unlike the no-argument overload, this reads the file fresh on every call and caches nothing.
	 * It returns null when the resource is missing or cannot be read, and logs only when
	 * failSilent is false.
	 */
	public static Properties getProperties(String fileName, boolean failSilent) {
		String funcName = "getProperties2";
		Properties properties = null;
		try {
			properties = new Properties();
	        InputStream inputstream = KudosProperties.class.getResourceAsStream(fileName);
	        properties.load(inputstream);
	        inputstream.close();
		} catch (Exception e) {
			if (!failSilent) {
				String strLog = " Could not load properties file, Exception <" + e.getMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			}
			properties = null;
		}
		return properties;
	}	
	/**
	 * Same as the two-argument form, with failures logged.
	 */
	public static Properties getProperties(String fileName) {
		return getProperties(fileName, false);
	}

	/**
	 * Reads the display-name column, whose name comes from the userNameDbColumn property, for one
	 * profile key. Returns an empty string when no employee matches or a query fails, and null
	 * when the column itself is SQL NULL.
	 */
	public static String getUserName(String userKey) {
		String funcName = "getUserName";
		String name = "";

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();

				String sql = "Select " + getDisplayNameCol() + " From " + "EMPINST.EMPLOYEE"
						+ " Where PROF_KEY = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, userKey);
				resultset = statement.executeQuery();

				if (resultset.next()) {
					name = resultset.getString(1);
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return name;
	}
	
	/**
	 * Translates an external id (EXID) into the PERSON_ID of the HOMEPAGE.PERSON table through the
	 * homePageDataSource data source. Returns an empty string when no person matches or on any
	 * failure.
	 */
	public static String getUserHPUUID(String uguid) {
		String funcName = "getUserHPUUID";
		String uUID = "";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
			try {
				connection = getDataSource("homePageDataSource").getConnection();
				String sql = "Select PERSON_ID From HOMEPAGE.PERSON Where EXID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, uguid);
				resultset = statement.executeQuery();
				if (resultset.next())
					uUID = resultset.getString(1);
			} catch (Exception e) {
				String strLog = " Could not get user GUID, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = " Could not get user GUID, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		} catch (Exception e) {
			String strLog = " Could not get user GUID, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return uUID;
	}

	/**
	 * Rank data is stored as files at <stats dir>/KudosRanks/<badge>/<time>/<community>. A null
	 * badgeId selects every badge directory; a null commId removes each selected badge directory
	 * whole, otherwise only the file named commId inside each time directory is removed. For
	 * example, badgeId "b1" and commId "c9" delete b1/ALL/c9 and any other b1/<time>/c9 file.
	 * Returns false only when an exception occurs.
	 */
	public static boolean deleteRankData(String badgeId, String commId) {
		String funcName = "deleteRankData";
		boolean success = true;
		String rankDataDirPath = getProfilesStatsDir();
		String sep = System.getProperty("file.separator");
		rankDataDirPath += sep + "KudosRanks";
		
		boolean deleteFromAllBadges = badgeId == null;
		boolean deleteAllRanks = commId == null;
		try {
			File rankDataDir = new File(rankDataDirPath);
			// A missing KudosRanks directory gives an empty loop, so the method then returns true
			// with nothing deleted.
			for (File file : rankDataDir.isDirectory() ? rankDataDir.listFiles() : new File[0]) {
				if (file.isDirectory() && (deleteFromAllBadges || badgeId.equals(file.getName()))) {
					if (!deleteAllRanks) {
						for (File subFile : file.listFiles()) {
							// a community's rank data are the files <badge>/<time>/<community>
							if (subFile.isDirectory() && new File(subFile, commId).isFile()) {
								FileUtils.forceDelete(new File(subFile, commId));
							}
						}
					} else {
						FileUtils.deleteDirectory(file);
					}
				}
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
			success = false;
		}
		return success;
	}

	//Obtain JDBC DataSource
	public static DataSource getDataSource() {
		// Uses the JNDI name stored under the dataSource property.
		return getDataSource("dataSource");
	}
	
	/**
	 * Looks up a message key in messages.properties, trying the full locale first, then the
	 * language before the first hyphen, then the default. For locale "en-GB" and name "title" it
	 * tries en-GB_title, en_title and default_title in that order. Returns null only when the file
	 * cannot be loaded; an unmatched key gives an empty string.
	 */
	public static String getMessages(String messageName, String locale) {
		String funcName = "getMessages";
		String message = null;
		// The message file is read again on every call; it is not cached.
		Properties messages = getProperties("messages.properties");
		if (messages == null) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not get messages properties file");
			return null;
		}
		try {
			message = messages.getProperty(locale + "_" + messageName);
			if (message == null) {
				if (locale.indexOf("-") != -1) {
					message = messages.getProperty(locale.substring(0, locale.indexOf("-")) + "_" + messageName);
				}
				if (message == null) {
					message = messages.getProperty("default" + "_" + messageName);
				}
			}
		} catch (Exception e) {
			String strLog = " Could not get message from file, Exception <" + e.getMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);			
		}
		try {
			// Properties.load decodes files as ISO-8859-1, so the raw bytes are re-read here as
			// UTF-8 to restore characters stored as UTF-8. When no key matched, this step fails,
			// is logged, and the empty-string fallback below applies.
			message = new String(message.getBytes("ISO-8859-1"), "UTF-8");
		} catch (Exception e) {
			String strLog = " Failed to convert String to UTF-8 format, Exception <" + e.getMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);			
		}
		return (message == null) ? "" : message;
	}
	
	//Obtain JDBC DataSource
	public static DataSource getDataSource(String propName) {
		String funcName = "getDataSource2";
		DataSource datasource = null;
		InitialContext context = null;
		try {
			context = new InitialContext();
			String datasourcename = getProperties().getProperty(propName);
			datasource = (javax.sql.DataSource) context.lookup(datasourcename);
		} catch (Exception e) {
			String strLog = " Could not get data source for propName:" + (propName != null ? propName : "null") + ", Exception <" + e.getMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return datasource;
	}
	
	/**
	 * Uses the cached product name; while it is unknown, the SQL is returned unchanged.
	 */
	public static String parseDBSpecificSQL(String sql) {
		if (getDbName() != null) {
			return parseDBSpecificSQL(sql, dbName);
		}
		return sql;
	}

	/**
	 * Rewrites common-dialect SQL for the product named by db by regex replacement; HSQLDB and DB2
	 * text is left as is and an unknown name only logs a warning. A null db throws inside the try,
	 * which is logged, and the SQL comes back unchanged. The replacements run in order, and later
	 * ones depend on earlier ones having normalised the text.
	 */
	public static String parseDBSpecificSQL(String sql, String db) {
		String funcName = "parseDBSpecificSQL";
		try {
			if (sql != null) {
				// Both spellings are checked because the name may contain either "sql_server" or
				// "sql server".
				if (db.indexOf("sql_server") >= 0 || db.indexOf("sql server") >= 0) {
					sql = sql.replaceAll("[sS][uU][bB][sS][tT][rR]\\(", "SUBSTRING(");
					sql = sql.replaceAll("[lL][eE][nN][gG][tT][hH]\\(", "LEN(");
					// Integer casts become DECIMAL(20,0); the leading space and closing
					// parenthesis limit this to the "x AS INT)" form.
					sql = sql.replaceAll(" [aA][sS] [Ii][nN][tT]\\)", " AS DECIMAL(20,0))");
					sql = sql.replaceAll(" [aA][sS] [iI][nN][tT][eE][gG][eE][rR]\\)", " AS DECIMAL(20,0))");
					// Normalised first so that the two replacements after it, which only look for
					// CURRENT_TIMESTAMP, also catch the spaced form.
					sql = sql.replaceAll("CURRENT TIMESTAMP", "CURRENT_TIMESTAMP");
					sql = sql.replaceAll("ROUND_TIMESTAMP\\(CURRENT_TIMESTAMP,'SS'\\)", "CURRENT_TIMESTAMP");
					// Drops the DAYS unit from date arithmetic, leaving a plain number of days.
					// For example "CURRENT TIMESTAMP - 30 DAYS" becomes "CURRENT_TIMESTAMP - 30
					// DAYS" on the normalising step and then "CURRENT_TIMESTAMP - 30" here.
					sql = sql.replaceAll("(CURRENT_TIMESTAMP[ +-]*[0-9]*) *[dD][aA][yY][sS]", "$1");
					// String concatenation with || becomes the + operator.
					sql = sql.replaceAll("\\|\\|", "+");
					sql = sql.replaceAll("[bB][lL][oO][bB]\\(''\\)", " NULL ");
					// The argument is captured up to the first ')' or ',', so DATE(x) only
					// converts when x itself contains neither character.
					sql = sql.replaceAll(" [dD][aA][tT][eE]\\(([^\\),]+)\\)", " CAST(FLOOR(CAST($1 AS FLOAT)) AS DATETIME)");
					sql = sql.replaceAll(" [wW][eE][eE][kK]\\(", " DATEPART(wk,");
					// Turns the 16-byte binary-to-hex idiom into hex from CONVERT style 2, cut
					// into 8-4-4-4-12 groups joined by hyphens and lower-cased, which gives the
					// 36-character hyphenated form.
					sql = sql.replaceAll("(?i)VARCHAR_FORMAT_BIT\\(CAST\\(([^\\s]+) as VARCHAR\\(16\\) FOR BIT DATA\\),'[xX\\-]+'\\)", "LOWER(SUBSTRING(CONVERT(VARCHAR(36),$1,2),1,8)+'-'+SUBSTRING(CONVERT(VARCHAR(36),$1,2),9,4)+'-'+SUBSTRING(CONVERT(VARCHAR(36),$1,2),13,4)+'-'+SUBSTRING(CONVERT(VARCHAR(36),$1,2),17,4)+'-'+SUBSTRING(CONVERT(VARCHAR(36),$1,2),21,12))");
				} else if (db.equals("hsqldb")) {
					// do nothing
				} else if (db.indexOf("oracle") >= 0) {
					// Must run before CURRENT_TIMESTAMP is renamed on the next step, or this
					// pattern would no longer match. Casting through DATE drops fractional
					// seconds, which the rounding to seconds needs.
					sql = sql.replaceAll("ROUND_TIMESTAMP\\(CURRENT_TIMESTAMP,'SS'\\)", "CAST(CAST(LOCALTIMESTAMP as DATE) as TIMESTAMP)");
					sql = sql.replaceAll("CURRENT_TIMESTAMP", "LOCALTIMESTAMP");
					sql = sql.replaceAll("CURRENT TIMESTAMP", "LOCALTIMESTAMP");
					sql = sql.replaceAll("(LOCALTIMESTAMP[ +-]*[0-9]*) *[dD][aA][yY][sS]", "$1");
					// The leading space in these patterns means only names preceded by a space are
					// rewritten, so something like TO_DATE( is left alone.
					sql = sql.replaceAll(" [dD][aA][tT][eE]\\(", " TRUNC(");
					sql = sql.replaceAll(" [dD][aA][yY]\\(", " EXTRACT(DAY FROM ");
					// Week numbers become ISO week strings from TO_CHAR with format IW; the
					// argument is captured as in the SQL Server DATE rule.
					sql = sql.replaceAll(" [wW][eE][eE][kK]\\(([^\\),]+)\\)", " TO_CHAR($1, 'IW')");
					sql = sql.replaceAll(" [mM][oO][nN][tT][hH]\\(", " EXTRACT(MONTH FROM ");
					sql = sql.replaceAll(" [yY][eE][aA][rR]\\(", " EXTRACT(YEAR FROM ");
					// The doubled escapes in the Java source leave \1 to \5 in the emitted SQL,
					// where REGEXP_REPLACE reads them as back-references for the 8-4-4-4-12 hex
					// groups.
					sql = sql.replaceAll("(?i)VARCHAR_FORMAT_BIT\\(CAST\\(([^\\s]+) as VARCHAR\\(16\\) FOR BIT DATA\\),'[xX\\-]+'\\)", "REGEXP_REPLACE(RAWTOHEX($1),'(.{8})(.{4})(.{4})(.{4})(.{12})', '\\\\1-\\\\2-\\\\3-\\\\4-\\\\5')");
					sql = sql.replaceAll("(?i)LEFT\\(", "LPAD(");
					sql = sql.replaceAll("(?i)RIGHT\\(", "RPAD(");
				} else if (db.indexOf("db2") != -1) {
					// standard syntax, do nothing
				} else {
					//unknown DB
					log.logp(Level.WARNING, clsName, funcName, "Unknown DbProductName:" + db);
				}
			}
		} catch (Exception e) {
			String strLog = "Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return sql;
	}	

	/**
	 * Reads the UTF-8 blob stored under the fixed key and property KudosCommunitiesToRank. Returns
	 * an empty string when the row is absent or on failure.
	 */
	public static String getCommunitiesToRank() {
		String funcName = "getCommunitiesToRank";
		String communities = "";

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;

			try {
				DataSource ds = getDataSource();
				connection = ds.getConnection();
				statement = connection.createStatement();
				String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosCommunitiesToRank' And PROF_PROPERTY_ID = 'KudosCommunitiesToRank'";
				resultset = statement.executeQuery(sql);
				if (resultset.next()) {
					Blob blob = resultset.getBlob(1);
					communities = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return communities;
	}

	/**
	 * Wraps the metric's SCORESQL in a subquery aliased Content and scores it per
	 * Content.Recipient_KEY. A SUBTYPE of "$LANG.SUB_TYPE_SUM" gives Sum, anything else (including
	 * a missing tag) gives Count; for SCORESQL "X" with a count subtype the result is "Select
	 * Content.Recipient_KEY, Count(Content.ContentID) As Score From (X) Content". Returns null on
	 * failure.
	 */
	public static String buildBaseSql(Element metricDef) {
		String funcName = "buildBaseSql";
		String sql = null;

		try {
			String sql_type = "Select";
			String subType = getTagValue("SUBTYPE", metricDef);
			boolean isCount = true;
			if (subType.equals("$LANG.SUB_TYPE_SUM")) {
				isCount = false;
			}

			String baseSql = getTagValue("SCORESQL", metricDef);
			sql = sql_type + " Content.Recipient_KEY, " + (isCount ? ("Count(Content.ContentID)") : ("Sum(Content.ContentID)")) + " As Score"
					+ " From (" + baseSql + ") Content";

		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e); 
		}

		return sql;
	}

	/**
	 * Returns the newest engine record for the running release as {PROF_DATA_TYPE, PROF_NAME,
	 * PROF_EXT_KEY}. Element 0 is never null, while elements 1 and 2 can be null when their
	 * columns are. All three stay empty strings when no row exists or the query fails.
	 */
	public static String[] getLastEngineRecord() {
		String funcName = "getLastEngineRun";
		String[] engineRunDetails = {"", "", ""};

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();
				statement = connection.createStatement();

				// The key is "KudosEngineRecord_" plus the Rev property, and the newest row is the
				// one with the greatest PROF_PROPERTY_ID, compared as the database orders that
				// column.
				String sql = "Select PROF_DATA_TYPE,PROF_NAME,PROF_EXT_KEY " 
						+ " From " + "EMPINST.PROFILE_EXTENSIONS" + " "
						+ " Where PROF_KEY = '" + "KudosEngineRecord" + "_" + getRelease() + "'"
						+ " And PROF_PROPERTY_ID = (Select Max(PROF_PROPERTY_ID) From " + "EMPINST.PROFILE_EXTENSIONS"
						+ " Where PROF_KEY = '" + "KudosEngineRecord" + "_" + getRelease() + "')";
				resultset = statement.executeQuery(sql);

				if (resultset.next()) {
					engineRunDetails[0] = resultset.getString(1) != null ? resultset.getString(1) : "";
					engineRunDetails[1] = resultset.getString(2);
					engineRunDetails[2] = resultset.getString(3);
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = " Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return engineRunDetails;
	}

	/*
	 * Returns the profiles-stats directory path from Kudos Database
	 */
	public static String getProfilesStatsDir() {
		// Empty string when the key is not configured or the lookup fails, since getColumn
		// defaults to "".
		return getOldConfigValue("KudosProfilesStatsPath");
	}
	
	/**
	 * Unlike the stats directory, an unset or empty value comes back as null.
	 */
	public static String getKudosAnalyticsDir(){
		return getOldConfigValue("KudosAnalyticsPath", null);
	}

	/**
	 * When rootTag and elementTag are both given, prepends an XML declaration and an internal
	 * DOCTYPE that declares an id attribute of type ID on elementTag, so Document.getElementById
	 * can find those elements. For rootTag ROOT and elementTag ITEM the prefix is "<!DOCTYPE ROOT
	 * [ <!ELEMENT ITEM ANY><!ATTLIST ITEM id ID #IMPLIED>]>". xmlStr must not carry its own
	 * declaration then. Returns null for empty input or on parse errors.
	 */
	public static Document parseStrToXML(String xmlStr, String rootTag, String elementTag) {
		String funcName = "parseStrToXML";
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			// the internal DOCTYPE is needed for ID attributes, so only external entities are blocked
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			if (xmlStr != null && xmlStr.length() != 0) {
				if (rootTag != null && elementTag != null) {
					xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+ "<!DOCTYPE " + rootTag + " [ "
							+ "<!ELEMENT " + elementTag + " ANY>"
							+ "<!ATTLIST " + elementTag + " id ID #IMPLIED>]>"
							+ xmlStr;
				}
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				doc = dBuilder.parse(new InputSource(new StringReader(xmlStr)));
				// Merges adjacent text nodes, so the first-child read in getElementValue sees the
				// whole text of an element.
				doc.getDocumentElement().normalize();
			} else {
				log.logp(Level.SEVERE, clsName, funcName, "Exception for - " + rootTag + " " + elementTag + " : Null/Empty String");
			}
		} catch (Exception e) {
			String strLog = "Could not convert XML, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return doc;
	}

	/*
	* Gets Blob Data from Profile Extension XML
	*
	* @param	propId	PropertyId to retrieve
	* @param    profKey	ProfileKey for which Blob is required
	* @param newRankTimeStamp	To add timestamp of rank-data in the Long[1]
	* @param checkForDeleted To check if rank-data has been marked as deleted
	*
	* @return  		String XML
	*/
	public static String getBlobStr(String propId, String profKey, Long[] newRankTimeStamp, boolean checkForDeleted) {
		String funcName = "getBlobStr";
		String strXML = ""; // init strXML to ""

		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
	
			try {
				connection = getDataSource().getConnection();
				String sql = "Select PROF_VALUE_EXTENDED,PROF_DATA_TYPE From " + "EMPINST.PROFILE_EXTENSIONS" 
							+ " Where PROF_KEY = ? And PROF_PROPERTY_ID = ?"
							+ (checkForDeleted ? (" And PROF_DATA_TYPE <> 'Deleted'") : "");
				statement = connection.prepareStatement(sql);
				statement.setString(1, profKey);
				statement.setString(2, propId);
				resultSet = statement.executeQuery();
	
				if (resultSet.next()) {
					Blob blob = resultSet.getBlob(1);
					strXML = blob != null ? new String(blob.getBytes(1, (int) blob.length()), "UTF-8") : "";
					try {
						String timestampStr = resultSet.getString(2);
						if (newRankTimeStamp != null && timestampStr != null && timestampStr.length()>0) {
							newRankTimeStamp[0] = Long.parseLong(timestampStr);
						}
					} catch(Exception e) {
						//the string isn't long format so do nothing
					}
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, ". Exception: " + e.getLocalizedMessage(), e);
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "2. Exception: " + e.getMessage(), e);
		}
		return strXML;
	}

	/*
	 * Creates a reference to the required Rankdata Table
	 * @return the file variable pointing to the rank-data file on disk
	 */
	public static File getRankDataFile(String baseDirFilePath, String badgeId, String timeParam, String commParam, Long[] newRankTimeStamp) {
		String sep = System.getProperty("file.separator");
		String filePath = baseDirFilePath + sep + "KudosRanks" + sep 
				+ badgeId + sep 
				+ (timeParam != null ? timeParam : "ALL") + sep 
				+ (commParam != null && commParam.length() > 0 ? commParam : "All");
		
		File xmlFile = new File(filePath);
		if (newRankTimeStamp != null && xmlFile.canRead() && xmlFile.exists()) {
			newRankTimeStamp[0] = xmlFile.lastModified();
		}
		return xmlFile;
	}

	/*
	 * Returns the number of employees in the company (from db)
	 * @return the number of records in employee table (0 to max integer)
	 */
	public static int getNumOfEmployees() {
		String funcName = "getNumOfEmployees";
		int numOfEmployees = 0;

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Select Count(*) From " + "EMPINST.EMPLOYEE";
				resultset = statement.executeQuery(sql);
				if (resultset.next())
					numOfEmployees = resultset.getInt(1);
			} catch (Exception e) {
				String strLog = " Could not get num Of Employees, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = " Could not get num Of Employees, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return numOfEmployees;
	}

	/*
	* Reads the rank-data lines from a file
	*
	* @param    rankTable  File containing ranks-data
	* @param    rankMap	Map of the first column of each line to its rank index (may be null)
	*
	* @return  Structure of records containing ranks data (size defaults to total number of employees)
	*/
	public static ArrayList<String> parseRankFile(File rankTable, HashMap<String, Integer> rankMap) {
		String funcName = "parseRankFile";
		ArrayList<String> ranksList = new ArrayList<String>(getNumOfEmployees());
		try {
			FileInputStream fis = null;
			InputStreamReader is = null;
			BufferedReader br = null;

			try {
				fis = new FileInputStream(rankTable);
				is = new InputStreamReader(fis, "UTF-8");
				br = new BufferedReader(is);

				String line;
				int count = 0;
				while ((line = br.readLine()) != null) {
					String[] lineArray = line.split(",");
					if (rankMap != null) {
						rankMap.put(lineArray[0], count);
					}
					ranksList.add(line);
					count++;
				}
				return ranksList;
			} catch (FileNotFoundException e) {
				log.logp(Level.SEVERE, clsName, funcName, "FileNotFoundException: " + e.getLocalizedMessage(), e);
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getLocalizedMessage(), e);
			} finally {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
				if (fis != null) {
					fis.close();
				}
			}
		} catch (IOException e) {
			log.logp(Level.SEVERE, clsName, funcName, "2. Exception: " + e.getMessage(), e);
		}
		return ranksList;
	}

	/**
	 * Builds an inner join of the filter's SCORESQL, aliased <filterId>_<count>, onto Content,
	 * with one condition per CONTENT_IDS entry and column names ContentID, ContentID2, ContentID3
	 * by position. Returns "" when the filter needs more content ids than the metric has. {name}
	 * placeholders are then filled from the badge's PARAM elements, falling back to paramOverride
	 * when a PARAM is empty, and then to "".
	 */
	public static String buildFilterSQL(Element badgeFilter, String paramOverride, Element filter, int count,
			int metricNumContentIds, String metricId) {
		String filterId = badgeFilter.getAttribute("id");

		String filterSQL = getTagValue("SCORESQL", filter);

		// Version-specific regex overrides are applied to the filter SQL first, keyed by the
		// filter id under "filters".
		filterSQL = parseSQLExceptions(filterSQL, filterId, false);

		String filterContentIdsStr = getTagValue("CONTENT_IDS", filter);

		// An empty CONTENT_IDS gives a one-element array holding null, which still produces the
		// single join on ContentID.
		String[] filterContentIds = filterContentIdsStr.length() > 0 ? filterContentIdsStr.split(",") : new String[1];

		if (metricNumContentIds < filterContentIds.length) {
			log.logp(Level.SEVERE, clsName, "buildFilterSQL", "Exception: Filter " + filterId + " not applicable to metric " + metricId + ". Invalid number of Content Ids.");
			return "";
		}

		String sql = " Inner Join (" + filterSQL + ") " + filterId + "_" + count;

		String sqlOnClause = "";
		// Blank entries keep their position number. For CONTENT_IDS "a, ,c", filterId "f" and
		// count 2 the clause is "On Content.ContentID = f_2.ContentID And Content.ContentID3 =
		// f_2.ContentID3".
		for (int i = 0; i < filterContentIds.length; i++) {
			// blank ids are skipped; a missing (null) id still joins on the default column
			if (filterContentIds[i] != null && filterContentIds[i].trim().length() == 0) {
				continue;
			}
			String contentId = "ContentID";
			String connector = "On";
			if (sqlOnClause.length() > 0) {
				connector = "And";
			}
			contentId = (i > 0) ? (contentId + (i + 1)) : contentId;
			sqlOnClause += (" " + connector) + " Content." + contentId + " = " + filterId + "_" + count + "." + contentId;
		}

		sql += sqlOnClause;

		NodeList params = badgeFilter.getElementsByTagName("PARAM");
		if (params != null) {
			for (int j = 0; j < params.getLength(); j++) {
				Node pNode = params.item(j);
				if (pNode.getNodeType() == Node.ELEMENT_NODE) {
					Element param = (Element) pNode;
					String name = param.getAttribute("name");
					String value = getElementValue(pNode);
					value = value.length() > 0 ? value : (paramOverride != null) ? paramOverride : "";
					sql = sql.replaceAll("\\{" + name + "\\}", value);
				}
			}
		}
		return sql;
	}

	/**
	 * Returns the mapToKey column of the single employee whose mapFromKey column equals id. The
	 * count subquery makes the result null when no row matches and also when several rows share
	 * the id, so only unambiguous ids map; the same id is bound to both placeholders.
	 */
	public static String mapKey(String id, String mapFromKey, String mapToKey) {
		String funcName = "mapToDefaultKey";
		String mappedId = null;

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();

				String sql = "Select " + mapToKey + " From " + "EMPINST.EMPLOYEE" + " "
						+ "Where (Select Count(*) From " + "EMPINST.EMPLOYEE" + " Where " + mapFromKey + " = ?) = 1 "
						+ "And " + mapFromKey + " = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, id);
				statement.setString(2, id);
				resultset = statement.executeQuery();

				if (resultset.next()) {
					mappedId = resultset.getString(1);
				}
			} catch (Exception e) {
				String strLog = "Could not map key, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "Could not map key, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}

		return mappedId;
	}

	/**
	 * Parses the string without any DOCTYPE prefix and returns every element with that tag name at
	 * any depth. Returns null for an empty string or a parse error, so callers have to expect
	 * null.
	 */
	public static NodeList getXmlNodes(String defStr, String defTagName) {
		String funcName = "getXmlNodes";
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		NodeList nodes = null;
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			if (defStr != null && defStr.length() != 0) {
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				doc = dBuilder.parse(new InputSource(new StringReader(defStr)));
				doc.getDocumentElement().normalize();
				nodes = doc.getElementsByTagName(defTagName);
			} else {
				log.logp(Level.SEVERE, clsName, funcName, "Could not parse definition to XML: Invalid definition String");
			}
		} catch (Exception e) {
			String strLog = "Could not convert XML, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return nodes;
	}
	
	/**
	 * Searches descendants at any depth and reads only the first match; an absent tag gives "".
	 */
	public static String getTagValue(String sTag, Element eElement) {
		NodeList tList = eElement.getElementsByTagName(sTag);
		if (tList.getLength() > 0) {
			return getElementValue(tList.item(0));
		} else {
			return "";
		}
	}

	/**
	 * Returns the value of the first child only: the text of a text or CDATA child, or null when
	 * the first child is an element, as the DOM defines for element nodes. A node with no children
	 * gives "".
	 */
	public static String getElementValue(Node node) {
		NodeList cList = node.getChildNodes();
		if (cList.getLength() > 0) {
			Node nValue = (Node) cList.item(0);
			return nValue.getNodeValue();
		} else {
			return "";
		}
	}
	
	/**
	 * Null when no licence is found; otherwise the licence's effective level as of the fixed
	 * release date.
	 */
	private static Integer getLicenceLevel(String url, boolean isAnalytics) {
		Licence licence = getLicence(url, isAnalytics);
		return licence == null ? null : licence.getEffectiveLevel(Utils.getReleaseDate(isAnalytics));
	}
	
	/**
	 * Tries the highest valid licence first, then the highest out-of-maintenance licence when
	 * maintenance has lapsed, then the highest expired licence when all have expired. A null url
	 * is mapped to "" so it shares a cache entry with the empty URL. The validator methods always
	 * return an object, so the null check before the lookup always passes.
	 */
	public static Licence getLicence(String url, boolean isAnalytics) {
		String funcName = "getLicence";
		Licence licence = null;
		if (url == null) {
			url = "";
		}
		LicenceValidator licenceValidator = isAnalytics ? getAnalyticsLicenceValidator(url) : getBadgesLicenceValidator(url);
		
		try{
			if (licenceValidator != null) {
				licence = licenceValidator.getHighestValidLicence();
			}
		} catch (MaintenanceExpiredException e) {
			licence = licenceValidator.getHighestOutOfMaintenanceLicence();
			if(log.isLoggable(Level.FINER)){
				log.logp(Level.FINER, clsName, funcName, "Error retrieving licence: " + e.getLocalizedMessage());
			}
		}catch (ExpiredLicenceException e) {
			if(log.isLoggable(Level.FINER)){
				log.logp(Level.FINER, clsName, funcName, "Error retrieving licence: " + e.getLocalizedMessage());
			}
			licence = licenceValidator.getHighestExpiredLicence();
		}
		return licence;
	}
	
	/**
	 * Each validator is built with the fixed release string and the licence file resolved when it
	 * is created, so a later change to the stats directory does not reach validators already
	 * cached.
	 */
	private static LicenceValidator getBadgesLicenceValidator(String url) {
		if (badgesLicenceValidators == null) {
			badgesLicenceValidators = new HashMap <String, LicenceValidator>();
		}
		
		LicenceValidator validator = badgesLicenceValidators.get(url);
		if (validator == null) {
			validator = new LicenceValidator(ApplicationType.BADGES, url, "20200211", Utils.getLicenceFile());
			badgesLicenceValidators.put(url, validator);
		}
		
		return validator;
	}
	
	private static LicenceValidator getAnalyticsLicenceValidator(String url) {
		if (analyticsLicenceValidators == null) {
			analyticsLicenceValidators = new HashMap <String, LicenceValidator>();
		}
		
		LicenceValidator validator = analyticsLicenceValidators.get(url);
		if (validator == null) {
			validator = new LicenceValidator(ApplicationType.ANALYTICS, url, "20200211", Utils.getLicenceFile());
			analyticsLicenceValidators.put(url, validator);
		}
		
		return validator;
	}
	
	
	/**
	 * Both branches pass the same fixed eight-digit string; the result is midnight of that day in
	 * the JVM's time zone, in epoch milliseconds.
	 */
	public static long getReleaseDate(boolean isAnalytics) {
		return getDateFromStr(isAnalytics ? "20200211" : "20200211");
	}
	
	/**
	 * Accepts only exactly eight digits, read as yyyyMMdd; anything else returns null.
	 * SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of failing,
	 * for example a month field of 13 moves into the following year.
	 */
	public static Long getDateFromStr(String dateStr) {
		Date date = null;
		if (dateStr != null && dateStr.length() == 8 && dateStr.matches("^[0-9]+$")) {
			try {
				date = new SimpleDateFormat("yyyyMMdd").parse(dateStr);
			} catch (ParseException e) {
				// invalid format
				e.printStackTrace();
			}
			return date != null ? date.getTime() : null;
		}
		return null;
	}
	
	
	/**
	 * Takes the stats directory from the database and falls back to the PROFILES_STATS_DIR server
	 * variable when that is empty. LicenceValidator.getLicenceFilePath turns the directory into
	 * the licence file path. Null when neither source gives a directory.
	 */
	public static File getLicenceFile() {
		File licenceFile = null;
		String customisationPath = getProfilesStatsDir();
		if (customisationPath == null || customisationPath.length() == 0) {
			customisationPath = getProfilesStatsDirWAS();
		}
		if (customisationPath != null) {
			customisationPath = LicenceValidator.getLicenceFilePath(customisationPath);
			licenceFile = new File(customisationPath);
		}
		return licenceFile;
	}
	
	public static boolean hasLicenceExactly(LicenceType licenceType, boolean isAnalytics) {
		return hasLicenceExactly(licenceType, isAnalytics, null);
	}
	
	/**
	 * The level passed to LicenceType.is is null when no licence exists.
	 */
	public static boolean hasLicenceExactly(LicenceType licenceType, boolean isAnalytics, String url) {
		return licenceType.is(getLicenceLevel(url, isAnalytics));
	}

		
	public static boolean hasLicence(LicenceType licenceType, boolean isAnalytics) {
		return hasLicence(licenceType, isAnalytics, null);
	}
	
	/**
	 * Asks licenceType whether it is less than or equal to the effective licence level, which is
	 * null when no licence exists.
	 */
	public static boolean hasLicence(LicenceType licenceType, boolean isAnalytics, String url) {
		return licenceType.isLessThanEqualTo(getLicenceLevel(url, isAnalytics));
	}
	
	/**
	 * Today at 23:50:00.000 in the JVM's default time zone, in epoch milliseconds.
	 */
	public static long getDefaultAwardStartDate() {
		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR_OF_DAY, 23);
		date.set(Calendar.MINUTE, 50);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTimeInMillis();
	}

	/**
	 * Returns the EXIDs of people with STATE 1 as a quoted, comma-separated list such as
	 * 'g1','g2', ready for an SQL IN list. Null when the homePageDataSource lookup fails; an empty
	 * string when no rows match or the query fails.
	 */
	public static String getInactiveUsers() {
		// Connection & Statement & ResultSet
		String funcName = "getInactiveUsers";
		StringBuilder inactiveUsers = new StringBuilder();
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				DataSource ds = getDataSource("homePageDataSource"); // DataSource for Connection
				if (ds == null) return null;
				connection = ds.getConnection();
				String sql = "Select EXID from HOMEPAGE.PERSON Where STATE = 1";
				statement = connection.createStatement();
				resultSet = statement.executeQuery(sql);// ResultSet containing Executed SQL query result
				while (resultSet.next()) {
					if(inactiveUsers.length() > 0) {
						inactiveUsers.append(",");
					}
					inactiveUsers.append("'" + resultSet.getString(1) + "'");
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Failed to get inactive users. Exception: " + e.getLocalizedMessage(), e);
			} finally {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Failed to get inactive users. Exception: " + e.getMessage(), e);
		}
		return inactiveUsers.toString();// Returns comma-separated, quoted inactive GUIDs
	}
	 
	/**
	 * Cache for the PROFILES_STATS_DIR server variable; it is queried again while it is null or
	 * empty.
	 */
	private static String profilesStatsDir = null;
	
	public static String getProfilesStatsDirWAS() {
		if (profilesStatsDir == null || profilesStatsDir.length() == 0) {
			profilesStatsDir = getWASVariable("PROFILES_STATS_DIR");
		}
		
		return profilesStatsDir;
	}
		


	/**
	 * Asks the application server's AdminOperations MBean to expand "${name}"; for
	 * PROFILES_STATS_DIR the call sends "${PROFILES_STATS_DIR}". When several such MBeans exist
	 * the first one returned is used. Null when none is found, the variable is undefined, or the
	 * call fails.
	 */
	public static String getWASVariable(String variableName) {
		String funcName = "getWASVariable";
		String value = null;
		try {
			AdminService adminService = AdminServiceFactory.getAdminService();
		
			ObjectName queryName = new ObjectName("WebSphere:*,type=AdminOperations");
			Set objs = adminService.queryNames(queryName, null);
			if (!objs.isEmpty()){
				// Get the object name of the AdminOperations object.
				ObjectName thisObj = (ObjectName) objs.iterator().next(); //gets first listed admin operations object
				String opName = "expandVariable";
				String[] signature = { "java.lang.String" };
				String param = "${" + variableName + "}";
				String[] params = { param };
	
				value = adminService.invoke(thisObj, opName, params, signature).toString();
				
				if(param.equals(value)) {
					// the variable is not defined, so it was returned unexpanded
					log.logp(Level.FINE, clsName, funcName, "No Variable defined for: " + variableName);
					value = null;
				}
			}
		} catch (Exception e) {
			String strLog = "Websphere Variable - 3. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return value;
	}
	
	/**
	 * Gets the current running Kudos release
	 * @return	Release No
	 */
	public static String getRelease()	{
		String rev = null;
		rev = getProperties().getProperty("Rev");
		return rev;
	}

	/**
	 * Decodes &amp;, &gt; and &lt; only. The loop repeats &amp; decoding while the text keeps
	 * shrinking, so "&amp;amp;lt;" becomes "&amp;lt;", then "&lt;", and the &lt; step then gives
	 * "<".
	 */
	public static String replaceSplChars(String str) {
		if (str != null) {
			//ensure special characters are not encoded
			int oldLength;
			do {
				oldLength = str.length();
				str = str.replaceAll("&amp;", "&");
			} while (str.length() < oldLength);
			str = str.replaceAll("&gt;", ">");
			str = str.replaceAll("&lt;", "<");
		}
		return str;
	}
	
	/**
	 * Ampersands are encoded first so the entities added afterwards are not encoded again. An &
	 * already followed by "amp;" is left alone, but other existing entities are encoded again:
	 * "&lt;" becomes "&amp;lt;". For example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	public static String encodeXMLChars(String str) {
		if (str != null) {
			str = str.replaceAll("&(?!amp;)", "&amp;");
			str = str.replaceAll("'", "&#39;");
			str = str.replaceAll("\"", "&quot;");
			str = str.replaceAll("<", "&lt;");
			str = str.replaceAll(">", "&gt;");
		}
		return str; 
	}
	
	/**
	 * Lower-cases the product name reported by the driver and renames "hsql database engine" to
	 * "hsqldb"; other names keep their full lower-cased text and parseDBSpecificSQL matches them
	 * by substring. Null when the connection or metadata call fails.
	 */
	public static String getDBNameFromDB() {
		String funcName = "getDBName";
		String dbName = null;

		try {
			Connection connection = null;

			try {
				connection = getDataSource().getConnection();

				DatabaseMetaData meta = connection.getMetaData();
				dbName = meta.getDatabaseProductName();
				dbName = dbName.toLowerCase().replace("hsql database engine", "hsqldb");

			} catch (Exception e) {
				String strLog = "1.Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (connection != null)
					connection.close();
			}

		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		return dbName;
	}
	
	/**
	 * Returns up to 100 users whose display name contains partName, ignoring case, as a JSON array
	 * text of {"name","key"} objects. The current user and users with empty mail are excluded.
	 * People the current user is connected to sort first, then everyone by display name. Returns
	 * "" when the connection cannot be opened.
	 */
	public static String getUsersForNameLike(String userKey, String partName, String dbName) {
		String funcName = "getUsersForNameLike";
		
		StringBuilder usersList = new StringBuilder();

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();

				usersList.append("[");
				
				// Get displayname col from resource properties
				String userDisplayName = getDisplayNameCol();

				String sql = "Select PROF_KEY, " + userDisplayName + " From " + "EMPINST.EMPLOYEE" + " sourceTbl "
						+ "Where UPPER(" + userDisplayName + ") like ? "
						+ "And PROF_KEY <> ? AND LENGTH(PROF_MAIL) > 0 "
						+ "Order BY "
							// People who appear in the currentUser's Connections list will be ranked first
						+ "Case When sourceTbl.PROF_KEY IN "
						+ "(Select PROF_TARGET_KEY From " + "EMPINST.PROF_CONNECTIONS"
						+ " Where PROF_SOURCE_KEY = ?) "
						+ "Then 0 Else 1 End, "
							// Sort by DisplayName next	
						+ userDisplayName;

				// LENGTH is rewritten to LEN here for SQL Server.
				sql = parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, ("%" + partName + "%").toUpperCase());
				statement.setString(2, userKey);
				statement.setString(3, userKey);
				resultset = statement.executeQuery();
				int count = 0;
				// The counter also advances for rows skipped because of null fields, so fewer than
				// 100 entries can be returned.
				while(resultset.next() && count < 100) {
					String key = resultset.getString(1);
					String userName = resultset.getString(2);
					if(key != null && userName != null)
					{
						// The buffer already holds "[", so a comma is added only when its length
						// is above one.
						usersList.append((usersList.length() > 1 ? "," : "") + "{" +
								"\"name\":\"" + userName +"\"," +
								"\"key\":\"" + key +  "\"" +
								"}");
					}
					count++;
				}
				
				usersList.append("]");
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return usersList.toString();
	}
	
	/**
	 * Left-pads with zeros up to length; longer numbers are returned as they are. pad(7, 2) gives
	 * "07" and pad(123, 2) gives "123".
	 */
	public static String pad(int number, int length) {
		String str = "" + number;
		while(str.length() < length) {
			str = "0" + str;
		}
		return str;
	}
	
	/**
	 * Replaces CR and LF with spaces and double quotes with single quotes; backslashes are left as
	 * they are.
	 */
	public static String encodeJsonChars(String s) {
		if (s != null) {
			s = s.replaceAll("\n", " ");
			s = s.replaceAll("\r", " ");
			s = s.replaceAll("\"", "\'");
		}
		return s;
	}

	public static void logBatchUpdateEx(BatchUpdateException buex, Logger logger, String className, String funcName, int errorNum) {
		logBatchUpdateEx(buex, logger, className, funcName, errorNum, null, null);
	}
	
	/**
	 * Skips all logging when the batch exception's own SQLSTATE is listed in ignoreSqlStates,
	 * chained exceptions included. Otherwise it logs every update count of zero or below, which
	 * includes the JDBC markers for failed statements and for success with no count, then each
	 * chained exception whose state is not ignored. errNum numbers only the entries that are
	 * logged.
	 */
	public static void logBatchUpdateEx(BatchUpdateException buex, Logger logger, String className, String funcName, int errorNum, String customMsg, String[] ignoreSqlStates) {
		
        String sqlState = buex.getSQLState();
        boolean ignore = ignoreSqlStates != null && Arrays.asList(ignoreSqlStates).indexOf(sqlState) >= 0;
        if (!ignore) {
			logger.logp(Level.SEVERE, className, funcName, "Exception. " + errorNum + " - BatchUpdateException - " + (customMsg != null ? customMsg : ""));

			int [] updateCounts = buex.getUpdateCounts();
			for (int i=0; i<updateCounts.length; i++) {
				int updateCount = updateCounts[i];
				if (updateCount <= 0) {
					logger.logp(Level.SEVERE, clsName, funcName, "UpdateCount statement " + i + ":" + updateCounts[i]);
				}
			}
	        int count = 0;
	        logger.logp(Level.SEVERE, className, funcName, "errNum: " + count + " | SQLSTATE: " + buex.getSQLState() + " | Message: " + buex.getMessage() + " | Error code: " + buex.getErrorCode());
	        SQLException ex = buex.getNextException();
	        while(ex != null) {
	        	sqlState = ex.getSQLState();
	            ignore = ignoreSqlStates != null && Arrays.asList(ignoreSqlStates).indexOf(sqlState) >= 0;
	            if (!ignore) {
		        	count++;
		            logger.logp(Level.SEVERE, className, funcName, "errNum: "+ count + " | SQLSTATE: " + ex.getSQLState() + " | Message: " + ex.getMessage() + " | Error code: " + ex.getErrorCode());
	            }
	            ex = ex.getNextException();
	        }
        }
	}
	    
	/**
	 * Builds "Delete from <table> Where c1 = ? And c2 = ?", binds each value as a string and
	 * returns the number of rows deleted. Returns 0 when the arrays differ in length or on
	 * failure. Empty arrays give no Where clause and so delete every row. A null dsName uses the
	 * default data source.
	 */
	public static int deleteFromTable(String tableName, String[] columnNames, String[] values, String dsName) {
		String funcName = "deleteFromTable";
		int delCount = 0;
		try {
			if (columnNames.length != values.length) {
				log.logp(Level.SEVERE, clsName, "deleteFromTable", "Invalid params");
				return delCount;
			}

			// Connection & Statement & ResultSet
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				if (dsName == null) {
					connection = getDataSource().getConnection();
				} else {
					connection = getDataSource(dsName).getConnection();
				}
				String whereClause = "";
				for (int i = 0; i < columnNames.length; i++) {
					whereClause += (whereClause.length() == 0 ? " Where " : " And ") ;
					whereClause += columnNames[i] + " = ?";
				}

				String sql = "Delete from " + tableName + whereClause;
				statement = connection.prepareStatement(sql);
				for (int i = 0; i < values.length; i++) {
					statement.setString(i + 1, values[i]);
				}
				delCount = statement.executeUpdate();
			} catch (Exception e) {
				String strLog =  "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog =  "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return delCount;
	}

	/**
	 * Uses the cached product name; while it is unknown, the result is the text "NULL".
	 */
	public static String getDbSpecificTimeStampStr(long timeStamp) {
		return getDbSpecificTimeStampStr(timeStamp, getDbName());
	}
	
	/**
	 * Renders the local time of timeStamp as a literal for the given database, dropping
	 * milliseconds. SQL Server gets a CAST of date "T" time, Oracle a TO_TIMESTAMP with an
	 * explicit format, and HSQLDB and DB2 a TIMESTAMP('date time') call. A null or unknown db
	 * yields "NULL".
	 */
	public static String getDbSpecificTimeStampStr(long timeStamp, String db) {
		String funcName = "getDbSpecificTimeStampStr";
		String timeStampStr = "NULL";
		Calendar date = Calendar.getInstance();
		date.setTime(new Date(timeStamp));
		// Calendar.MONTH counts from zero, hence the +1; pad makes month and day two digits, so
		// March becomes 03.
		String dateString = date.get(Calendar.YEAR) + "-" + pad(date.get(Calendar.MONTH) + 1, 2) + "-" + pad(date.get(Calendar.DATE), 2);
		String timeString = pad(date.get(Calendar.HOUR_OF_DAY), 2) + ":" + pad(date.get(Calendar.MINUTE), 2) + ":" + pad(date.get(Calendar.SECOND), 2);
		if (db != null) {
			if (db.indexOf("sql_server") >= 0 || db.indexOf("sql server") >= 0) {
				timeStampStr = " CAST('" + dateString + "T" + timeString + "' AS dateTime) ";
			} else if (db.equals("hsqldb")) {
				timeStampStr = " TIMESTAMP('" + dateString + " " + timeString + "') ";
			} else if (db.indexOf("oracle") >= 0) {
				timeStampStr = " TO_TIMESTAMP('" + dateString + " " + timeString + "', 'YYYY-MM-DD HH24:MI:SS') ";
			} else if (db.indexOf("db2") != -1) {
				timeStampStr = " TIMESTAMP('" + dateString + " " + timeString + "') ";
			} else {
				//unknown DB
				log.logp(Level.WARNING, clsName, funcName, "Unknown DbProductName:" + db);
			}
		}
		return timeStampStr;
	}
	
	/**
	 * Text containing a dot is parsed as a double and truncated toward zero, so "3.9" gives 3 and
	 * "-2.5" gives -2; Java's narrowing clamps out-of-range doubles to the int limits. Null or
	 * unparsable text is logged and gives 0, the same result as "0".
	 */
	public static int parseInt(String string) {
		try {
			return string.indexOf(".") > -1 ? (int) Double.parseDouble(string) : Integer.parseInt(string);
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "parseInt", "Could not parse:" + string, e);
			return 0;
		}
	}
	
	/**
	 * Null or unparsable text is logged and gives 0.
	 */
	public static long parseLong(String string) {
		try {
			return Long.parseLong(string);
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "parseLong", "Could not parse:" + string, e);
			return 0;
		}
	}
	
	/**
	 * Sends one message whose body is multipart/related. The first part is multipart/alternative
	 * holding the optional plain text, the optional gadget JSON and the HTML, with HTML last so
	 * MIME clients prefer it. An optional image follows with Content-ID <image>. A bad recipient
	 * list is only logged, which leaves the message without recipients, so the send that follows
	 * fails and false is returned. True only after Transport.send completes.
	 */
	public static boolean sendEmail(String toWhom, String fromEmail, String fromName, String subject, String plainText, String htmlText, byte[] imageBytes, String gadgetJson) {
		String funcName = "sendEmail";

		boolean sent = false;
		try {
			// Null until BadgeEngine has set its servlet mail session, in which case nothing is
			// attempted.
			Session mailSession = BadgeEngine.getServletMailSession();
			if (mailSession == null) {
				log.logp(Level.SEVERE, clsName, "sendEmail", "Exception: BadgeEngine not initialised - MailSession is null");
				return false;
			}
			
			MimeMessage msg = new MimeMessage(mailSession);
			try {
				msg.setRecipients(Message.RecipientType.TO,
						InternetAddress.parse(toWhom));	
			} catch (AddressException e) {
				//incorrect email address
				log.logp(Level.WARNING, clsName, "sendEmail", "Cannot send email - to|subject|error: " + toWhom + "|" + subject + "|" + e.getLocalizedMessage());
			}
			msg.setFrom(new InternetAddress(fromEmail, fromName));
			msg.setSubject(subject);
			msg.addHeader("MIME-Version", "1.0");
			msg.addHeader("Content-transfer-encoding", "7bit");
	
			MimeMultipart top = new MimeMultipart("related");
			MimeBodyPart altBody = new MimeBodyPart();
		    MimeMultipart altContentPart = new MimeMultipart("alternative");
	
		    altBody.setContent(altContentPart);
		    if (plainText != null) {
		    	MimeBodyPart plain = new MimeBodyPart();
				plain.setText(plainText, "UTF-8");
			    altContentPart.addBodyPart(plain);
		    }
		    
		    if (gadgetJson != null) {
		    	MimeBodyPart json = new MimeBodyPart();
		    	json.setHeader("Content-transfer-encoding", "7bit");
		    	json.setContent(gadgetJson, "application/embed+json; charset=UTF-8");
			    altContentPart.addBodyPart(json);
		    }
	
		    MimeBodyPart html = new MimeBodyPart();
	        html.setHeader("Content-transfer-encoding", "7bit");
		    html.setContent(htmlText, "text/html; charset=UTF-8");
		    altContentPart.addBodyPart(html);
		    top.addBodyPart(altBody);
		    
			if (imageBytes != null) {
			    MimeBodyPart imagePart = new MimeBodyPart();
			    BufferedDataSource fds = new BufferedDataSource(imageBytes, "AttName");
			    imagePart.setDataHandler(new DataHandler(fds));
			    // The HTML must reference this image as cid:image for it to display inline.
			    imagePart.setHeader("Content-ID", "<image>");// same CID as in img tag (without the < and > chars)
			    top.addBodyPart(imagePart);
			}
			
	        msg.setContent(top);
		    Transport.send(msg);
		    sent = true;
		} catch (Exception e) {
    		log.logp(Level.SEVERE, clsName, "sendEmail", "Exception:" + e.getLocalizedMessage(), e);
		}
	    
		return sent;
	}
	
	/**
	 * attrName is placed into the SQL as a column name; only userKey is bound. Returns "" when no
	 * employee matches or on failure, and null when the column is SQL NULL.
	 */
	public static String getUserAttribute(String attrName, String userKey){
		String funcName = "getUserAttribute";
		String attr = "";

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();

				String sql = "Select " + attrName + " From " + "EMPINST.EMPLOYEE"
						+ " Where PROF_KEY = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, userKey);
				resultset = statement.executeQuery();

				if (resultset.next()) {
					attr = resultset.getString(1);
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return attr;
	}
	
	/**
	 * Defaults to true when the person has no preference row with a non-empty LANG, or when the
	 * lookup fails. Otherwise the first such row decides: SEND_DIRECTED equal to 1 means true and
	 * any other value, SQL NULL included, means false.
	 */
	public static boolean getEmailPrefForUser(String uguid, String dbName) {
		String funcName = "getEmailPrefForUser";
		boolean pref = true;

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource("homePageDataSource").getConnection();

				String sql = "Select SEND_DIRECTED From HOMEPAGE.EMD_EMAIL_PREFS Where PERSON_ID = (SELECT PERSON_ID FROM HOMEPAGE.PERSON WHERE EXID = ?) And LANG IS NOT NULL AND LENGTH(LANG)>0";
				// LENGTH is rewritten to LEN here for SQL Server.
				sql = parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, uguid);
				resultset = statement.executeQuery();

				if (resultset.next()) {
					int prefInt = resultset.getInt(1) ;
					pref=(prefInt==1 ? true : false);
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}catch (Exception e) {
			String strLog = "3. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return pref;
	}
	
	/**
	 * Older settings are stored with the same text as both PROF_KEY and PROF_PROPERTY_ID. Returns
	 * "" when no row exists.
	 */
	public static String getOldConfigValue(String key) {
		return getValue(key, key);
	}
	
	/**
	 * Substitutes defaultValue for both a missing row and an empty value.
	 */
	public static String getOldConfigValue(String key, String defaultValue) {
		String value = getValue(key, key);
		if (value == null || value.length() <= 0) {
			value = defaultValue;
		}
		return value;
	}
	
	public static String getValue(String profKey, String propId) {
		return getColumn(profKey, propId, "PROF_VALUE");
	}
	
	/**
	 * colName is placed into the SQL as a column name; key and property are bound. Returns "" when
	 * no row exists or on failure, and null when the column is SQL NULL.
	 */
	public static String getColumn(String profKey, String propId, String colName) {
		String funcName = "getColumn";
		String s = "";

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				DataSource ds = getDataSource();
				connection = ds.getConnection();
				String sql = "Select " + colName + " From " + "EMPINST.PROFILE_EXTENSIONS"
						+ " Where PROF_KEY = ?"
						+ " And PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, profKey);
				statement.setString(2, propId);
				resultset = statement.executeQuery();

				if (resultset.next()) {
					s = resultset.getString(1);
				}
			} catch (Exception e) {
				String strLog = "Exception for profKey/propId:" + profKey + "/" + propId + " <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2. Exception for profKey/propId:" + profKey + "/" + propId + " <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return s;
	}
	
	/**
	 * Writes PROF_VALUE as a plain string under a row whose key and property are both profKey.
	 */
	public static int setValue(String profKey, String value) {
		return Utils.setColumn(profKey, profKey, "PROF_VALUE", value, false);
	}
	
	/**
	 * Inserts or updates one column of the (profKey, profProp) row: profDBRecordExits checks on
	 * its own connection whether the row exists, and the result decides between Update and Insert.
	 * With isBlob the value is bound as a UTF-8 byte stream, otherwise as a string. Returns the
	 * affected row count, or 0 for empty arguments or on failure. A null value throws
	 * NullPointerException to the caller.
	 */
	public static int setColumn(String profKey, String profProp, String colName, String value, boolean isBlob) {
		String funcName = "setColumn";
		int i = 0;
		if (profKey == null || profKey.length() == 0 || profProp == null || profProp.length() == 0 || colName == null || colName.length() == 0) {
			log.logp(Level.SEVERE, clsName, "setColumn", " 3. Exception:Invalid params");
    		return 0;
		}
		try {
			// Bytes are taken before any connection is opened; the non-blob branches do not use
			// them.
			byte[] valueBytes	=	value.getBytes("UTF-8");
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = Utils.getDataSource().getConnection();
				String sql = "";
				if (profDBRecordExits(profKey, profProp)) {
					sql = " Update " + "EMPINST.PROFILE_EXTENSIONS" + " Set " + colName + " = ?"
								+ " Where PROF_KEY=? and PROF_PROPERTY_ID = ?";
					statement = connection.prepareStatement(sql);
					if (isBlob){
						statement.setBinaryStream(1, new ByteArrayInputStream(valueBytes), valueBytes.length);
					} else {
						statement.setString(1, value);
					}
					statement.setString(2, profKey);
					statement.setString(3, profProp);
				} else {
					sql = "Insert into " + "EMPINST.PROFILE_EXTENSIONS" + "(PROF_KEY, PROF_PROPERTY_ID, " + colName + ") values(?,?,?)";
					statement = connection.prepareStatement(sql);
					statement.setString(1, profKey);
					statement.setString(2, profProp);
					if (isBlob) {
						statement.setBinaryStream(3, new ByteArrayInputStream(valueBytes), valueBytes.length);
					} else {
						statement.setString(3, value);
					}
				}

				i = statement.executeUpdate();
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, "setColumn", "Exception profKey/propId/colName/value: " 
						+ profKey + "/" + profProp + "/" + colName + "/" + value + " :" + e.getLocalizedMessage(), e);
			} finally {
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, "setColumn", " 2. Exception profKey/propId/colName/value: " 
						+ profKey + "/" + profProp + "/" + colName + "/" + value + " :" + e.getLocalizedMessage(), e);
		} catch(UnsupportedEncodingException e) {
			String strLog = "Encoding Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, "setColumn", strLog, e); 
		}
		return i;
	}
	
	/**
	 * Maps recipientKey column values to mapToKey column values across all employees, skipping
	 * rows with either value null. Keys that occur more than once are removed entirely, so rows
	 * (a,1), (a,2), (b,3) give {b=3}. The warning counts the extra rows, not distinct keys, so a
	 * key found three times adds two.
	 */
	public static HashMap<String, String> getKeyMap(String recipientKey, String mapToKey) {
		String funcName = "getKeyMap";
		HashMap<String, String> keyMap = new HashMap<String, String>();

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();
				statement = connection.createStatement();

				String sql = "Select " + recipientKey + "," + mapToKey + " From " + "EMPINST.EMPLOYEE" + " employee";
				resultset = statement.executeQuery(sql);
				
				ArrayList<String> keysToRemove = new ArrayList<String>();
				
				while (resultset.next()) {
					String fromKey = resultset.getString(1);
					String toKey = resultset.getString(2);
					if(fromKey != null && toKey != null) {
						String existingValue = keyMap.put(fromKey, toKey);
						if(existingValue != null)
						{
							keysToRemove.add(fromKey);
						}
					} 
				}
				
				// Remove duplicate keys if any
				if(keysToRemove.size() > 0) {
					log.logp(Level.WARNING, clsName, funcName, "Found " + keysToRemove.size() + " duplicate entries");
					for(String keyToRemove:keysToRemove) {
						keyMap.remove(keyToRemove);
					}					
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return keyMap;
	}
	
	/**
	 * Returns n colours spaced evenly around the hue circle from the base colour, keeping its
	 * saturation and brightness; element 0 is the base string exactly as passed. For base
	 * "#ff0000" and n 4 the hues are 0, 90, 180 and 270 degrees, the second being "#80ff00" and
	 * the third "#00ffff". An n of 1 or less returns only the base. An unparsable base is logged
	 * and gives an empty array.
	 */
	public static JSONArray getColors(int n, String baseColorStr) {
		JSONArray colorsArr = new JSONArray();
		try {
			Color baseColor = hex2Rgb(baseColorStr);
			float[] hsbValues = Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), null);
			float hue = hsbValues[0];
			float saturation = hsbValues[1];
			float brightness = hsbValues[2];

			colorsArr.put(baseColorStr); // Color 0 = base color

			double step = 360.0 / n;
			double hueDbl = hue * 360;
			
			for(int i=1; i<n; i++) {
				double nextHueDbl = (hueDbl + (step * i)) % 360.0;
				float nextHue = (float) (nextHueDbl / 360.0);

				Color nextColor = new Color(java.awt.Color.HSBtoRGB((float)nextHue, saturation, brightness));
				// getRGB includes a fully opaque alpha byte, so the hex text is always eight
				// digits and dropping the first two leaves the six RGB digits.
				String rgb = Integer.toHexString(nextColor.getRGB());
				colorsArr.put("#" + rgb.substring(2, rgb.length()));
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "getColors", "Exception:" + e.getLocalizedMessage(), e);
		}
		
		return colorsArr;
	}
	
	/**
	 * Reads characters 1 to 6 as three hex pairs in the form "#rrggbb". The first character is not
	 * checked, and a shorter string throws.
	 */
	public static Color hex2Rgb(String colorStr) {
	    return new Color(
	            Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
	            Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
	            Integer.valueOf( colorStr.substring( 5, 7 ), 16 ) );
	}
	
	/**
	 * Same query as getInactiveUsers, but returns the EXIDs as a list: empty when no rows match
	 * and null when the query fails.
	 */
	public static ArrayList<String> getInactiveGUIDs() {
		String funcName = "getInactiveGUIDs";
		ArrayList<String> inactiveGUIDS = new ArrayList<String>();

		// Connection & Statement & ResultSet
		try {
			Connection hpConn = null;
			Statement statement = null;
			ResultSet rs = null;
			try {
				hpConn = getDataSource("homePageDataSource").getConnection();
				statement = hpConn.createStatement();
				String sql = "Select EXID from HOMEPAGE.PERSON Where STATE = 1";
				rs = statement.executeQuery(sql);// ResultSet containing Executed SQL query result
				while (rs.next()) {
					inactiveGUIDS.add(rs.getString(1));
				}
				return inactiveGUIDS;
			} catch (Exception e) {
				String strLog = " Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (rs != null)
					rs.close();
				if (statement != null)
					statement.close();
				if (hpConn != null)
					hpConn.close();
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return null;
	}
	
	/**
	 * Null when the local host name cannot be resolved.
	 */
	public static String getHostName()
	{
	  try {
	    InetAddress localMachine = InetAddress.getLocalHost();
	    return localMachine.getHostName();
	    
	  } catch (Exception e) {
	    String strLog = " Exception <" + e.getLocalizedMessage() + ">";
	  	log.logp(Level.SEVERE, clsName, "getHostName", strLog, e); 
	  	return null;
	  }

	}
	
	/**
	 * Reads any value column as a string together with a timestamp column from one
	 * PROFILE_EXTENSIONS row. When the timestamp text is a whole number and the array has room, it
	 * is stored in timeStamp[0]; other text is ignored. Returns "" when no row exists or on
	 * failure.
	 */
	public static String getColumnTimed(String timeStampColName, String valueColName, String propId, String profKey, Long[] timeStamp) {
		String funcName = "getColumnTimed";
		String value = "";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
	
			try {
				connection = getDataSource().getConnection();
				String sql = "Select " + valueColName + "," + timeStampColName + " From " + "EMPINST.PROFILE_EXTENSIONS" 
							+ " Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, profKey);
				statement.setString(2, propId);
				resultSet = statement.executeQuery();
	
				if (resultSet.next()) {
					value = resultSet.getString(1);
					try {
						String timestampStr = resultSet.getString(2);
						if (timeStamp != null && timeStamp.length > 0 && timestampStr != null && timestampStr.length()>0) {
							timeStamp[0] = Long.parseLong(timestampStr);
						}
					} catch(NumberFormatException e) {
						//the string isn't long format so do nothing
					}
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, ". Exception: " + e.getLocalizedMessage(), e);
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "2. Exception: " + e.getMessage(), e);
		}
		return value;
	}
	
	public static boolean insertStringsProfDB(String tblName, String[] colNames, String[] values, boolean failSilent) {
		return insertStringsProfDB(tblName, colNames, values, failSilent, null, null);
	}
	
	/**
	 * Builds "Insert into <table> (cols[,blob]) Values(?,...)". The placeholder count comes from
	 * values.length, so colNames and values must have the same length. The blob is bound as a
	 * UTF-8 stream right after the string values. For colNames {A,B} and blob column X the SQL is
	 * "Insert into T (A,B,X) Values(?,?,?)". True only when exactly one row is inserted;
	 * failSilent suppresses logging.
	 */
	public static boolean insertStringsProfDB(String tblName, String[] colNames, String[] values, boolean failSilent, String blobColName, String blobData) {
		String funcName = "insertStringsProfDB";
		boolean returnBoo = false;

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = getDataSource().getConnection();
				String columnStr = "";
				String valueStr = "";
				for (String col : colNames) {
					columnStr = (columnStr + (columnStr.length() > 0 ? "," : "") + col);
				}
				for (int i = 0; i < values.length; i++) {
					valueStr = valueStr + (valueStr.length() > 0 ? "," : "") + "?";
				}
				
				if (blobColName != null && blobData != null) {
					columnStr = columnStr + (columnStr.length() > 0 ? "," : "") + blobColName;
					valueStr = valueStr + (valueStr.length() > 0 ? "," : "") + "?";
				}

				String sql = "Insert into " + tblName + " (" + columnStr + ") Values(" + valueStr + ")";
				statement = connection.prepareStatement(sql);
				
				
				int i = 0;
				for (i=0; i < values.length; i++) {
					statement.setString(i+1, values[i]);
				}
				if (blobColName != null && blobData != null) {
					byte[] blobBytes	=	blobData.getBytes("UTF-8");
					statement.setBinaryStream(i+1, new ByteArrayInputStream(blobBytes), blobBytes.length);				
				}
				
		        returnBoo = statement.executeUpdate() == 1;
			} catch (Exception e) {
				if (!failSilent) {
					String strLog = "Exception <" + e.getLocalizedMessage() + ">";
					log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				}
			} finally {
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			if (!failSilent) {
				String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}
		}
		return returnBoo;
	}

	
	/**
	 * The caller owns the returned connection and must close it; null when no connection could be
	 * opened.
	 */
	public static Connection getConnection() {
		try {
			return getDataSource().getConnection();
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "getConnection", ". Exception: " + e.getLocalizedMessage(), e);
			return null;
		}
	}
	
	public static boolean updateStringsProfDB(String tblName, String[] whereCols,
			String[] whereVals, String[] updateCols, String[] updateVals,
			String blobCol, String blobData) {

		// Uses "=" for every where column.
		return updateStringsProfDB(tblName, whereCols, whereVals, updateCols, updateVals, blobCol, blobData, null);
	}


	/**
	 * Builds "Update <table> Set u1 = ?[,blob = ?] Where w1 <op> ? AND ...", where each operator
	 * comes from whereOperators by position and defaults to "=". Parameters are bound in the order
	 * update values, blob, where values. Returns true only when exactly one row is updated, so an
	 * update that changes several rows also returns false.
	 */
	public static boolean updateStringsProfDB(String tblName, String[] whereCols,
				String[] whereVals, String[] updateCols, String[] updateVals,
				String blobCol, String blobData, String[] whereOperators) {
		String funcName = "updateStringsProfDB";
		boolean returnBoo = false;

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = getDataSource().getConnection();
				String updateStr = "";
				if (updateCols != null && updateVals != null) {
					for (int i = 0; i < updateCols.length; i++) {
						updateStr = (updateStr + (updateStr.length() > 0 ? "," : "") + updateCols[i] + " = ?");
					}
				}

				if (blobCol != null && blobData != null) {
					updateStr = (updateStr + (updateStr.length() > 0 ? "," : "") + blobCol + " = ?");
				}

				String whereStr = "";
				for (int i = 0; i < whereCols.length; i++) {
					String whereOperator = "=";
					if (whereOperators != null && whereOperators.length > i) {
						whereOperator = whereOperators[i];
					}
					whereStr = whereStr + (whereStr.length() > 0 ? " AND " : " ")
								+ whereCols[i] + " " + whereOperator + " ?";
				}

				String sql = "Update " + tblName + " Set " + updateStr + " Where " + whereStr;
				statement = connection.prepareStatement(sql);

				// i ends equal to the number of update columns and the blob step adds one, so the
				// where values start right after. With two update columns, a blob and one where
				// column, the positions are 1 and 2, then 3 for the blob, then 4.
				int i = 0;
				int j = 0;
				if (updateCols != null) {
					for (i = 0; i < updateCols.length; i++) {
						statement.setString(i+1, updateVals[i]);
					}
				}

				if (blobCol != null && blobData != null) {
					i++;
					byte[] blobBytes	=	blobData.getBytes("UTF-8");
					statement.setBinaryStream(i, new ByteArrayInputStream(blobBytes), blobBytes.length);				
				}
				
				for (j = 0; j < whereCols.length; j++) {
					statement.setString(i + j + 1, whereVals[j]);
				}
				returnBoo = statement.executeUpdate() == 1;
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return returnBoo;
	}

	/**
	 * Removes every badge's rank data, then runs EngineUtils.manualRanksOnlyAwardProcess.
	 */
	public static void resetRankData() {
		deleteRankData(null, null);
		EngineUtils.manualRanksOnlyAwardProcess();
	}
	
	/**
	 * Rewrites the SQL for the database, then collects the first column of each row into a set.
	 * Rows read before an error are kept. A null dataSource uses the default data source.
	 */
	public static HashSet<String> getSqlHashSet(String sql, String dataSource) {
		String funcName = "getSqlHashSet";
		HashSet<String> set = new HashSet<String>();

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
	
			try {
				sql = parseDBSpecificSQL(sql);
				connection = (dataSource != null ? getDataSource(dataSource) : getDataSource()).getConnection();
				statement = connection.createStatement();
				resultSet = statement.executeQuery(sql);
				
				while(resultSet.next()) {
					set.add(resultSet.getString(1));
				}
	
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, "getSqlHashSet", strLog, e); 
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, "getSqlHashSet", strLog, e); 
		}
		return set;
	}

	/**
	 * Maps the first column, as a string, to the second column's object; a repeated key keeps the
	 * value of its last row. Rows read before an error are kept.
	 */
	public static HashMap<String, Object> getSqlHashMap(String sql, String dataSource) {
		String funcName = "getSqlHashMap";
		HashMap<String, Object> set = new HashMap<String, Object>();

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
	
			try {
				sql = parseDBSpecificSQL(sql);
				connection = (dataSource != null ? getDataSource(dataSource) : getDataSource()).getConnection();
				statement = connection.createStatement();
				resultSet = statement.executeQuery(sql);
				
				while(resultSet.next()) {
					set.put(resultSet.getString(1), resultSet.getObject(2));
				}
	
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, "getSqlHashMap", strLog, e); 
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, "getSqlHashMap", strLog, e); 
		}
		return set;
	}

	/**
	 * Unlike the set and map helpers, the SQL is run without dialect rewriting. Reads only the
	 * first row's first column as Integer, String or Boolean. SQL NULL gives 0 for Integer and
	 * false for Boolean, as getInt and getBoolean return. Other types are logged and give null;
	 * null also when there are no rows or the query fails.
	 */
	public static <T> T getObjFromSql(String sql, String dataSource, Class<T> type) {
		String funcName = "getObjFromSql";
		if(log.isLoggable(Level.FINEST)) {
			log.logp(Level.FINEST, clsName, funcName, "SQL: " + sql);
		}
		T resp = null;

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
	
			try {
				connection = (dataSource != null ? getDataSource(dataSource) : getDataSource()).getConnection();
				statement = connection.createStatement();
				resultSet = statement.executeQuery(sql);
				
				if(resultSet.next()) {
					if (type == Integer.class) {
						resp = (T) new Integer(resultSet.getInt(1));
					} else if (type == String.class) {
						resp = (T) resultSet.getString(1);						
					} else if (type == Boolean.class) {
						resp = (T) new Boolean(resultSet.getBoolean(1));
					} else {
						log.logp(Level.SEVERE, clsName, funcName, "Unknown type: " + type);
					}
				}
	
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return resp;
	}	

	
	/**
	 * Zips the contents of a directory
	 * @param	directory	Directory to zip
	 * @return  Zipped bytes
	 */
	 public static byte[] zipDirectory(File directory) throws IOException{
		URI base = directory.toURI();
		Deque<File> queue = new LinkedList<File>();
		queue.push(directory);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Closeable res = null;
		try {
			ZipOutputStream zout = new ZipOutputStream(baos);
			res = zout;
			while (!queue.isEmpty()) {
				directory = queue.pop();
				for(File kid:directory.listFiles()) {
					// For a base of file:/data/x/ and a file at file:/data/x/a/b.txt, the entry
					// name is "a/b.txt".
					String name = base.relativize(kid.toURI()).getPath();
					if (kid.isDirectory()) {
						queue.push(kid);
					} else {
						zout.putNextEntry(new ZipEntry(name));
						copy(kid,zout);
						zout.closeEntry();
					}
				}
			}
			// The zip stream must be closed before reading the bytes, since closing writes the
			// central directory that makes the archive readable.
			zout.close();
			baos.close();
			return baos.toByteArray();
		} finally {
			res.close();
			baos.close();
		}
	}

	/**
	 * Extracts a zip stream into a directory
	 * @param	in	Zip stream
	 * @param	directory	Target directory
	 */
	public static void unzip(InputStream in, File directory) throws IOException {
		ZipInputStream zStream = null;
		Closeable res = null;
		try{
			zStream = new ZipInputStream(in);
			res = zStream;
			// The trailing separator stops a sibling such as /data/x2 from passing the prefix test
			// for /data/x.
			String targetDirPath = directory.getCanonicalPath() + File.separator;
			for(ZipEntry entry; (entry = zStream.getNextEntry()) != null; ){
				String entryName = entry.getName();
				File file = new File(directory, entryName);
				// skip entries that would be written outside the target directory
				if (!file.getCanonicalPath().startsWith(targetDirPath)) {
					continue;
				}
				// Names ending in '/' or '\' count as directories even when the entry does not
				// mark itself as one.
				if (entryName.endsWith("\\")||entryName.endsWith("/")||entry.isDirectory()){
					file.mkdirs();
				}
				else{
					file.getParentFile().mkdirs();
					// Reads until ZipInputStream reports the end of the current entry, not the end
					// of the archive.
					copy(zStream,file);
				}
			}
		} finally {
			if(res != null){
				res.close();
			}
			in.close();
		}
	}

	/**
	 * Copies with a 1 KB buffer until read returns -1; neither stream is closed here.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int readCount = in.read(buffer);
			if (readCount < 0) {
				break;
			}
			out.write(buffer, 0, readCount);
		}
	}

	/**
	 * Closes only the file stream it opens; out stays open for the next entry.
	 */
	private static void copy(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
	}

	/**
	 * Closes only the file stream it opens; in stays positioned at the next zip entry.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes the contents of a directory
	 * @param	directory	Folder whose contents are deleted
	 */
	public static void deleteDirectoryContents(File directory) throws IOException {
		if( (!directory.isDirectory()) || (!directory.getCanonicalPath().equals(directory.getAbsolutePath())))
			return;
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException("Error listing files for " + directory);
		}
		for (File file : files) {
			deleteRecursively(file);
		}
	}

	/**
	 * Deletes a file or directory recursively
	 */
	public static void deleteRecursively(File file) throws IOException {
		System.gc();
		if (file.isDirectory()) {
			deleteDirectoryContents(file);
		}
		if (!file.delete()) {
			throw new IOException("Failed to delete " + file);
		}
	}
	
	/**
	 * The seed is designSeed when AppMode is "design", else commSeed. Candidates must differ from
	 * excludeProfPropertyId, be at least the seed and match the seed's non-digit characters, plus
	 * "0" in design mode, followed by %; seed "B1000" gives "B0%" in design mode and "B%"
	 * otherwise. With no candidate the seed is returned. Returns "" on failure, including an id
	 * whose digits overflow an int.
	 */
	public static String getMaxId(String designSeed, String commSeed, String profKey,
									String excludeProfPropertyId) {
		// Returns the next PROF_PROPERTY_ID after the highest existing one
		String funcName = "getMaxId";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet rs = null;
			String itemId = "";
			try {
				boolean isDesign = Utils.getProperties().getProperty("AppMode").equals("design");
				String seed = isDesign ? designSeed : commSeed;
				// The class [^\D] matches digits, so this removes every digit and keeps the rest.
				String idLike = (seed.replaceAll("[^\\D]", "")) + (isDesign ? "0" : "") + "%";
				
				connection = Utils.getDataSource().getConnection();
				String sql = "Select Max(PROF_PROPERTY_ID) From " + "EMPINST.PROFILE_EXTENSIONS" 
							+ " Where PROF_KEY = ? And PROF_PROPERTY_ID <> ? And PROF_PROPERTY_ID>=? And PROF_PROPERTY_ID like ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, profKey);
				// A null value here makes the <> test unknown for every row, so no candidate is
				// found and the seed is returned.
				statement.setString(2, excludeProfPropertyId);
				statement.setString(3, seed);
				statement.setString(4, idLike);
				rs = statement.executeQuery();
				rs.next();
				String maxId = rs.getString(1);
				if (maxId == null || maxId.length() == 0) {
					itemId = seed;
				} else {
					String maxNumString = maxId.replaceAll("[^\\d]", ""); //get numeric part of maxId
					int i = Integer.parseInt(maxNumString);
					// Increments the digits and pads them back to their old width after the id's
					// non-digit characters, so "B0042" becomes "B0043". The comparisons in the
					// query are on text, not numbers.
					itemId = (maxId.replaceAll("[^\\D]", "")) + pad(i+1, maxNumString.length());
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, "getMaxId", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
			} finally {
				if (rs != null)
					rs.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
			return itemId;	
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, "getMaxId", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
		}
		
		return "";
	}

	/**
	 * Moves c to the start of the current day, week or month, then adds one unit fewer toward the
	 * target in either direction. For (Calendar.MONTH, 3) in mid-month the result is the first of
	 * the month two months later; for (Calendar.DATE, -2) it is the start of yesterday. Zero
	 * returns c untouched. The same Calendar is changed and returned.
	 */
	public static Calendar addCalendarUnits(Calendar c, int timeUnit, int numTimeUnits) {
		String funcName = "addCalendarUnits";
		if (Math.abs(numTimeUnits) == 0){
			return c;
		}
		
		switch(timeUnit) {
			case Calendar.DATE:
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				break;
			case Calendar.WEEK_OF_YEAR:
				// Monday is taken within the calendar's own week, so with a Sunday-first locale a
				// Sunday moves forward one day rather than back six.
				c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				break;
			case Calendar.MONTH:
				c.set(Calendar.DATE, 1);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				break;
			// Other units are logged and not truncated, but the add below still applies to them.
			default:
				log.logp(Level.INFO, clsName, funcName, "exception: invalid timeunit " + timeUnit + " - not Month, Week or day");
				break;
		}	
		c.add(timeUnit, numTimeUnits>0 ? (numTimeUnits - 1) : (numTimeUnits + 1)); // moves one unit less towards the target, as the current unit counts as the first
		return c;
	}
	
	/**
	 * The AppMode property must exist; a missing one throws NullPointerException to the caller.
	 */
	public static boolean isDesignMode() {
		return getProperties().getProperty("AppMode").equals("design");
	}

	/**
	 * True when any row has this key and property. A failed lookup, including no connection being
	 * available, also gives false.
	 */
	public static boolean profDBRecordExits(String profKey, String profProp) {
		String funcName = "profDBRecordExits";
		boolean returnBoo = false;

		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet rs = null;

			try {
				connection = getConnection();
				String sql = "Select * From "+ "EMPINST.PROFILE_EXTENSIONS" +" Where PROF_KEY=? And PROF_PROPERTY_ID=?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, profKey);
				statement.setString(2, profProp);
                rs = statement.executeQuery();
                if(rs.next()){
                    returnBoo = true;
                }
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (rs != null)
					rs.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
				}
		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return returnBoo;
	}
	
	/**
	 * Case-insensitive match of a '*' pattern anywhere in text: each piece must occur after the
	 * end of the previous one. "a*c" matches "xabcx" but not "cxa", and an empty pattern matches
	 * anything. Returns a boolean, not a position.
	 */
	public static boolean indexOfWildCard(String text, String pattern){
		String[] cards = pattern.toLowerCase().split("\\*");
		text = text.toLowerCase();
		for(String card:cards){
			int idx = text.indexOf(card);
			if(idx == -1) {
				return false;
			}
			text = text.substring(idx + card.length());
		}
		return true;
	}

	//Sorting a JSON Array with respect to a key
	public static JSONArray sortJSONObjectArray(JSONArray arr, final String prop, final int direction) throws JSONException {
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < arr.length(); i++) {
			jsonValues.add(arr.getJSONObject(i));
		}
		arr = null; // erase 'arr' for safety (to make sure it's not accidentally used in comparison)

		//This class sorts the array with respect to the prop passed in
		class JSONComparator implements Comparator<JSONObject> {
			public int compare(JSONObject first, JSONObject second) {
				String valA = "";
				String valB = "";
				try {
					valA = first.getString(prop); // Left item
					valB = second.getString(prop); // Right item
				}
				catch (JSONException e) {
					// missing values compare as empty strings
				} 
				// When the first object lacks prop, the second is never read and the pair compares
				// equal.
				return direction * valA.compareTo(valB);
			}
		}
		Collections.sort(jsonValues, new JSONComparator());
		return new JSONArray(jsonValues);
	}//end of sort JSONObjectArray method

	public static JSONArray getTypeAheadValues(DataSource ds, String tblName, String nameLike, String nameCol, String idCol, String nameProp, String idProp, int start, int numRecords) 
	{
		// Same as the full form with no extra lookup columns.
		return getTypeAheadValues(ds, tblName, nameLike, nameCol, null, idCol, nameProp, idProp, start, numRecords);
	}
	
	public static JSONArray getTypeAheadValues(DataSource ds, String tblName, String nameLike, String nameCol, String[] otherLookupCols, String idCol, String nameProp, String idProp, int start, int numRecords) 
	{
		// Same as the full form with no DISTINCT and no extra where conditions.
		return getTypeAheadValues(ds, tblName, nameLike, nameCol, false, otherLookupCols, idCol, nameProp, idProp, start, numRecords, null, null);
	}
	
	/**
	 * Method to get Type ahead data from a datasouce and create a json array
	 * @param ds
	 * @param tblName
	 * @param nameLike
	 * @param nameCol
	 * @param selectDistinct
	 * @param otherLookupCols
	 * @param idCol
	 * @param nameProp
	 * @param idProp
	 * @param start
	 * @param numRecords
	 * @return
	 */
	public static JSONArray getTypeAheadValues(DataSource ds, String tblName, String nameLike, String nameCol, boolean selectDistinct, String[] otherLookupCols, String idCol, String nameProp, String idProp, int start, int numRecords, String[] whereCols, String[] whereVals)
	{
		String funcName = "getTypeAheadValues2";
		
		JSONArray itemsArr = new JSONArray();
		
		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet rs = null;
			try {
				if (nameLike.length() == 0) {
					return itemsArr;
				}
				nameLike = "%" + nameLike.replaceAll("\\*", "%").toLowerCase();
				connection = ds.getConnection();
				String whereClause = " Where 1=1";
				int numWhereParams = 0;
				if (whereCols != null && whereVals != null) {
					for (int i=0; i<whereCols.length && i<whereVals.length; i++) {
						 whereClause += " AND " + whereCols[i] + " = ? ";
						 numWhereParams++;
					}
				}
				int numLikeParams = 1;
				whereClause += " And (LOWER(" + nameCol + ") like ?";
				if (otherLookupCols != null) {
					for (String col : otherLookupCols) {
						whereClause += " OR LOWER(" + col + ") like ? ";
						numLikeParams++;
					}
				}
				whereClause += ")";
				
				String sql = "Select " + (selectDistinct ? "DISTINCT " : "")
					+ idCol + "," + nameCol + " From " + tblName
					+ whereClause + " Order by " + nameCol;
				sql = Utils.parseDBSpecificSQL(sql);
				
				statement = connection.prepareStatement(sql);
				// Where values take the first positions and the like pattern fills every remaining
				// placeholder.
				for (int w = 0; w < numWhereParams; w++) {
					statement.setString(w + 1, whereVals[w]);
				}
				for (int p = 1; p <= numLikeParams; p++) {
					statement.setString(numWhereParams + p, nameLike);
				}
				rs = statement.executeQuery();
				int count = 0; // to keep track of total number of items in result
				while (rs.next()) {
					if(count >= start && count < numRecords + start) {
						Object name = rs.getObject(2);
						Object id = rs.getObject(1);
						itemsArr.put(new JSONObject().put(idProp, id).put(nameProp, name));
					} else if (count > numRecords + start) {
						return itemsArr;
					}
					count++;
				}
				
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
		}
		return itemsArr;
	}//end of getTypeAheadValues method
	
	/**
	 * Joins the url, or secureUrl, with contextRoot from the named entry in applicationConfig.js;
	 * "" when the entry is absent.
	 */
	public static String getAppUrl(String appName, boolean secure) {
		String appUrl = "";
		JSONObject appInfo = Utils.getApplicationContextInfo().optJSONObject(appName);
		if (appInfo != null) {
			appUrl = appInfo.optString(secure ? "secureUrl" : "url") + appInfo.optString("contextRoot");
		}
		return appUrl;
	}
	
	/**
	 * Chooses the older bundle names when the profile schema version is below 3; version 0, for an
	 * unknown schema, also chooses them.
	 */
	public static String getDojoUrl() {
		return getContextRoot("common_resources") + "/web/_js?include=" 
				+ (Utils.getConnVersion() < 3 ? "dojo.dojo.js~lconn.core.bundle_common.js" : "dojo.main~lconn.core.bundle_common")
				+ "&etag=20131106.014723&lang=en"; 
	}
	
	/**
	 * "" when no entry exists for name.
	 */
	public static String getContextRoot(String name) {
		JSONObject appInfo = getApplicationContextInfo().optJSONObject(name);
		String contextRoot = "";
		if (appInfo != null) {
			contextRoot = appInfo.optString("contextRoot");
		}
		return contextRoot;
	}
	
	public static JSONObject appContextInfo = null;

	/**
	 * Loads applicationConfig.js from the KudosProperties package on the first call, replacing
	 * <SERVER_URL> and <SECURE_SERVER_URL> with the cached server URLs before parsing it as JSON.
	 * A failure leaves the empty object assigned on entry in the field, which is not null, so
	 * later calls return it without retrying.
	 */
	public static JSONObject getApplicationContextInfo() {
		String funcName = "getApplicationContextInfo";
		if (appContextInfo != null) {	
			return appContextInfo;
		}else{
			try {
				appContextInfo = new JSONObject();
				Closeable res = null;
				try{
					InputStream inputstream = KudosProperties.class.getResourceAsStream("applicationConfig.js");
					res = inputstream;
					StringWriter writer = new StringWriter();
					IOUtils.copy(inputstream, writer, "UTF-8");
					String jsonString = writer.toString();
			        String serverUrl = Utils.getServerUrl(false);
			        String secureServerUrl = Utils.getServerUrl(true);
			        jsonString = jsonString.replaceAll("<SERVER_URL>", serverUrl);
			        jsonString = jsonString.replaceAll("<SECURE_SERVER_URL>", secureServerUrl);
					appContextInfo = new JSONObject(jsonString);
					log.logp(Level.FINE, clsName, funcName, "appContextInfo: "+appContextInfo);
				} catch (Exception e) {
					log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
				} finally {
					if(res != null){
						res.close();
					}
				}
			} catch (IOException e) {
				log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
				
			}
			return appContextInfo;
		}
	}
	
	public static JSONObject kudosWidgetConfig = null;
	/**
	 * langFiles, timestamp, isDesignMode and contextRoots are set only when the shared object is
	 * first created. Server URLs, advanced config, participation and the current user's GUID are
	 * written again on every call. categoryInfo is added only under an ENTERPRISE badges licence.
	 * The timestamp uses getDateStr, so it has the form yyyyMMdd_HHmm.
	 */
	public static String getKudosWidgetConfig() {
		String funcName = "getKudosWidgetConfig";
		if (kudosWidgetConfig == null) {
			kudosWidgetConfig = new JSONObject();
			
			try {
				kudosWidgetConfig.put("langFiles", new JSONObject());
				kudosWidgetConfig.put("timestamp", getDateStr(Utils.getAppTimestamp()));
				kudosWidgetConfig.put("isDesignMode", Utils.isDesignMode());
				kudosWidgetConfig.put("contextRoots", Utils.getApplicationContextInfo());
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
			}
		}

		try {
			kudosWidgetConfig.put("secureServerUrl", Utils.getServerUrl(true));
			kudosWidgetConfig.put("serverUrl", Utils.getServerUrl());
			kudosWidgetConfig.put("advancedConfig", ConfigManager.getConfigManager().getAdvancedConfig());
			kudosWidgetConfig.put("participation", ConfigManager.getParticipation());
			
			JSONObject user = new JSONObject();
			user.put("guid", UserUtils.getCurrentUserProfGUID());
			kudosWidgetConfig.put("currentUser", user);
			if (Utils.hasLicence(LicenceType.ENTERPRISE, false)) {
				kudosWidgetConfig.put("categoryInfo", CategoriesManager.getCategoryManager().getCategoriesInfo());
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
			
		return kudosWidgetConfig.toString();
	}
	
	/**
	 * Finds the single employee with any of the listed columns equal to userAttr, trimmed and
	 * compared in lower case. Single quotes are doubled because the value is written into the SQL
	 * text. Returns {key, name} only when exactly one row matches; zero or several matches give
	 * null.
	 */
	public static JSONObject getUserFromProfileParam(String userAttr, JSONArray colNames) {
		String funcName = "getUserFromProfileParam";
		JSONObject user = null;
		// Connection & Statement & ResultSet
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;

			try {
				connection = getDataSource().getConnection();
				statement = connection.createStatement();
				String whereClause = "";
				userAttr= userAttr.replaceAll("'", "''");
				for(int i=0; i<colNames.length(); i++){
					String colName = colNames.optString(i);
					if(colName != null){
						whereClause += (whereClause.length() > 0 ? " OR " : " ")
								+ "LOWER("+colName.toUpperCase() +")"
								+" = '" + userAttr.trim().toLowerCase() + "'";
					}

				}
				String sql = "Select PROF_KEY, " + Utils.getDisplayNameCol() + " From " + "EMPINST.EMPLOYEE"
						+ " Where ("+whereClause+")";
				resultset = statement.executeQuery(sql);
				int count = 0;
				while(resultset.next()){
					if(count > 0) {
						// more than one match, so the user is ambiguous
						user = null;
						break;
					}
					user = new JSONObject();
					String userKey = resultset.getString(1);
					String userName = resultset.getString(2);
					user.put("key", userKey);
					user.put("name", userName);
					count++;
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, "getUserFromProfileParam", strLog, e); 
			} finally {
				if (resultset != null)
					resultset.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "2, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, "getUserFromProfileParam", strLog, e); 
		}
		return user;
	}
	
	/**
	 * Reads the image bytes stored under key BadgeImage and property imageId. Returns null for an
	 * empty id, a missing row or a failure.
	 */
	public static byte[] getImage(String imageId) {
		byte[] buf = (byte[]) null;
		String funcName = "getImage";
		try {
			// Connection & Statement & ResultSet
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				if (imageId.length() <= 0) {
					return null;
				}
				connection = Utils.getConnection();
				statement = connection.prepareStatement("select PROF_VALUE_EXTENDED, PROF_DATA_TYPE from EMPINST.PROFILE_EXTENSIONS where PROF_KEY = ? And PROF_PROPERTY_ID = ?");
				statement.setString(1,"BadgeImage");
				statement.setString(2,imageId);
				resultSet = statement.executeQuery();
				if (!resultSet.next()) {
					return null;
				}
				Blob imageBlob = resultSet.getBlob("PROF_VALUE_EXTENDED");
				String mimeType = resultSet.getString("PROF_DATA_TYPE");
				if (mimeType == null || mimeType.length() == 0) {
					mimeType = "image/png";
				}
				InputStream is = imageBlob.getBinaryStream();
				buf = new byte[(int) imageBlob.length()];
				is.read(buf);
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, "getImage", "1. Failed to get Image data. Exception: " + e.getLocalizedMessage(), e);
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "getImage", "Failed to get Image data. Exception: " + e.getLocalizedMessage(), e);
		}
		return buf;
	}
	
	public static String getServerUrl() {
		return getServerUrl(false);
	}
	
	/**
	 * One cache per scheme; once filled, even with "", they are not computed again.
	 */
	private static String serverUrl = null;
	private static String secureServerUrl = null;
	
	/*
	* Returns the server name stored in the Kudos database
	* 
	* @return  		String serverName
	*/
	public static String getServerNameFromDB(){
		String serverName = Utils.getOldConfigValue("KudosConnectionsServerName", null);
		if (serverName == null) {
			log.logp(Level.SEVERE, clsName, "getServerUrl", "serverName is null");
			serverName = "";
		}
		return serverName;
	}
	
	/**
	 * Takes the serverUrl or secureServerUrl template from resource.properties, replaces
	 * <SERVER_NAME> with the server name from the database and caches the result. A missing
	 * template gives "". The local variable hides the static field, hence the explicit
	 * Utils.serverUrl.
	 */
	public static String getServerUrl(boolean secure) {
		String serverUrl = secure ? secureServerUrl : Utils.serverUrl;
		if (serverUrl == null) {
			String serverName = getServerNameFromDB();
			serverUrl = Utils.getProperties().getProperty(secure ? "secureServerUrl" : "serverUrl");
			if (serverUrl == null) {
				serverUrl = "";
			}
			serverUrl = serverUrl.replaceAll("<SERVER_NAME>", serverName);
			if (secure) {
				secureServerUrl = serverUrl;
			} else {
				Utils.serverUrl = serverUrl;
			}
		}
		return serverUrl;
	}

	/**
	 * Builds "Select * From <table> Where 1=1 And c1=? ..."; the 1=1 lets every condition start
	 * with And. dataSourceStr is a property name, not a JNDI name. Mismatched array lengths give
	 * false; empty arrays give true for any table with at least one row.
	 */
	public static boolean dbRecordExists(String tblName, String dataSourceStr, String[] colNames, String[] colValues) {
		String funcName = "dbRecordExists";
		boolean found = false;
		try {
			// Connection & Statement & ResultSet
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				connection = Utils.getDataSource(dataSourceStr).getConnection();
				if (colNames.length != colValues.length) {
					log.logp(Level.INFO, clsName, funcName, ". Exception: Invalid Parameters");
					return found;
				}
				
				String whereClause = " 1=1";
				for (int i=0; i<colNames.length; i++) {
					whereClause = whereClause + " And " + colNames[i] + "=?";
				}
				
				String sql = "Select * From " + tblName + " Where " + whereClause;
				statement = connection.prepareStatement(sql);
				for (int i=0; i<colValues.length; i++) {
					statement.setString(i + 1, colValues[i]);
				}
				resultSet = statement.executeQuery();

				if (resultSet.next()) {
					found = true;
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, ". Exception: " + e.getLocalizedMessage(), e);
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "2. Exception: " + e.getMessage(), e);
		}
		return found;
	}

	// Creates and returns a set of Ids of the applicable badges that the user is eligible for
	public static HashSet<String> getApplicableBadgeIds(String userKey, String badgeType, String category) { 
		HashSet<String> badgeIds = new HashSet<String>();
		
		String badgeDefs = EngineUtils.getDefs(null, "BadgeDefinition", badgeType, null, category);
		NodeList bList = Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");

		for(int j=0; j<bList.getLength(); j++) {
			Node bNode = bList.item(j);
			if (bNode.getNodeType() == Node.ELEMENT_NODE) {
				Element bElement = (Element) bNode;
				String awardeeGroupsStr = Utils.getTagValue("AWARDEE", bElement);
				boolean add = (((awardeeGroupsStr.length() == 0
						&& badgeType.equals("$LANG.TYPE_BADGES")) || GroupsManager.isUserKeyInGroups(userKey, awardeeGroupsStr)));
				if (add && !EngineUtils.isBadgeExpired(new BadgeDef(bElement))) {
					badgeIds.add(bElement.getAttribute("id"));
				}
			}
		}
		return badgeIds;
	}

	/**
	 * Starts from the default sizes, where -1 leaves that dimension out. A sizeObj whose w or h is
	 * not -1 replaces the style entirely: {w:40, h:-1} with defaults 50 and 50 gives "
	 * width:40px;". A sizeObj missing w or h is logged and the default style is kept.
	 */
	public static String getSizeStyleString(JSONObject sizeObj, int defaultWidth, int defaultHeight) {
		String funcName = "getSizeStyleString";
		String imageStyle = (defaultWidth != -1 ? (" width:" + defaultWidth + "px;") : "")
						+ (defaultHeight != -1 ? (" height:" + defaultHeight + "px;") : "");
		try {
			if (sizeObj != null) {
				int width = sizeObj.getInt("w");
				int height = sizeObj.getInt("h");
				if (width != -1 || height != -1) {
					imageStyle = "";
					if (width != -1) {
						imageStyle += " width:" + width + "px;";
					}
					if (height != -1) {
						imageStyle += " height:" + height + "px;";
					}
				}
			}
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "getSizeStyleString", "2. Exception: " + e.getMessage(), e);
		}
		return imageStyle;
	}
	
	/*
	 * This functions mixes a source JSON Object and a second JSON Object to mix. The result JSONOBject is contained in the source JSON Object
	 * @param   targetJSON source JSON Object that is to be mixed
	 * @param   jsonToMix JSON Object to be mixed on	
	 * @exception throws a JSONException
	 */
	public static void mixJSONObjects(JSONObject targetJSON, JSONObject jsonToMix) throws JSONException{
		Iterator<String> keys= jsonToMix.keys();
		while(keys.hasNext()){
			String key = keys.next();
			Object value = jsonToMix.get(key);
			targetJSON.put(key, value);
		}
	}
	
	/**
	 * This functions checks the first occurance of the JSON Object that matches the specified value and property
	 * @param	array	JSONArray object
	 * @param	value	String containing the value of the JSON object property
	 * @param	prop	String of the name of the property to match
	 * @return  JSONObject whose property matches the specified value; if nothing is matched null is returned
	 */
	public static JSONObject getFirstInstanceByPropJSON(JSONArray array, String value, String prop){
		int index = getFirstIndexByPropJSON(array, value, prop);
		if(index > -1) {
			return array.optJSONObject(index);
		}
		return null;
	}
	
	/**
	 * Compares the optString form of the property, so a number 5 matches "5". Elements that are
	 * not objects are skipped. Returns -1 when nothing matches.
	 */
	public static int getFirstIndexByPropJSON(JSONArray array, String value, String prop) {
		int index = -1;
		for (int i=0; i<array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && obj.has(prop) && obj.optString(prop) != null && obj.optString(prop).equals(value)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * tblName and colName are patterns for DatabaseMetaData.getColumns, so '_' and '%' act as
	 * wildcards; catalog and schema are not restricted. The caller's connection stays open. False
	 * on failure.
	 */
	public static boolean columnExists(Connection connection, String tblName, String colName) {
		try {
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet rs = null;
			try {
				rs = dbmd.getColumns(null, null, tblName, colName);
				
				if (rs.next()) {
					return true;
				}
			} finally {
				if (rs != null)
					rs.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, "columnExists", "Exception: " + e.getMessage(), e);
		}
		return false;
	}

	public static JSONObject versionInfo = null;
	
	/**
	 * Returns Connections version info using DB schema version
	 * version 1 -> 4.0
	 * version 2 -> 4.5
	 * version 3 -> 5.0
	 * version 4 -> 5.5
	 * @return JSONObject with dbSchemaVer, releaseVer and version
	 */
	public static JSONObject getConnsVersionInfo()
	{
		String funcName = "getConnectionsVersion";
		if (versionInfo == null || versionInfo.length() == 0) {
			versionInfo = new JSONObject();
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				try {
					connection = Utils.getConnection();
					String sql = "Select * From EMPINST.SNPROF_SCHEMA";
					statement = connection.createStatement();
					resultSet = statement.executeQuery(sql);
					if (resultSet.next()) {
						int schemaVer = resultSet.getInt(2);
						String releaseVer = resultSet.getString(3);
						int version = 0;
						if(schemaVer >= 33 && schemaVer < 36) {
							version = 1;
						} else if (schemaVer >= 36 && schemaVer < 46) {
							version = 2;
						} else if (schemaVer >= 46 && schemaVer < 55) {
							version = 3;
						} else if (schemaVer >= 55) {
							version = 4;
						}
						versionInfo.put("dbSchemaVer", schemaVer).put("releaseVer", releaseVer).put("version", version);
					}
				} catch (Exception e) {
					log.logp(Level.SEVERE, clsName, funcName, ". Exception: " + e.getLocalizedMessage(), e);
				} finally {
					if (resultSet != null)
						resultSet.close();
					if (statement != null)
						statement.close();
					if (connection != null)
						connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, "2. Exception: " + e.getMessage(), e);
			}
		}
		return Utils.versionInfo;
	}
	
	/**
	 * 0 when the version cannot be determined.
	 */
	public static int getConnVersion() {
		return getConnsVersionInfo().optInt("version");
	}

	/**
	 * Gets file content
	 * @param	fileName	Path of file to load
	 * @return  File Content
	 */
	public static String getPropFileContent(String fileName) {
		return Utils.getFileContent(fileName, BadgeEngine.servletInstance.getServletContext().getRealPath("/WEB-INF/classes/com/caldavel/properties"));
	}
	
	/**
	 * Strips comments and string joins before parsing; a parse error is logged and gives an empty
	 * object.
	 */
	public static JSONObject getJSONObjectFromFile(String fileName) {
		JSONObject returnObj = null;
		String jsonStr = Utils.getPropFileContent(fileName);
		try {
			jsonStr = Utils.cleanJSONStr(jsonStr);
			returnObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "getJSONObjectFromFile", "fileName:" + fileName + " | " + e.getLocalizedMessage(), e);
			returnObj = new JSONObject();
		}
		return returnObj;
	}
	
	/**
	 * Same as getJSONObjectFromFile, but for an array; a parse error gives an empty array.
	 */
	public static JSONArray getJSONArrayFromFile(String fileName) {
		JSONArray returnArr = null;
		String jsonStr = Utils.getPropFileContent(fileName);
		try {
			jsonStr = Utils.cleanJSONStr(jsonStr);
			returnArr = new JSONArray(jsonStr);
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "getJSONArrayFromFile", "fileName:" + fileName + " | " + e.getLocalizedMessage(), e);
			returnArr = new JSONArray();
		}
		return returnArr;
	}
	
	public static String cleanJSONStr(String jsonStr) {
		if (jsonStr != null) {
			jsonStr = jsonStr.replaceAll("(?m)^[\\s]*(?:(?:/[\\*]+[^\\*]*[\\*]+/)|(.*)//[^\\n\\r]*)$", "$1"); // cleans out single line comments
			// Removes a plus between two quoted pieces, joining `"ab" + "cd"` into `"abcd"`.
			jsonStr = jsonStr.replaceAll("(?m)\"[\\s]*\\+[\\s]*\"", ""); // cleans out plus + between strings used to create multi-line strings
		}
		return jsonStr;
	}
	
	/**
	 * Gets file content
	 * @param	fileName	Name of file to load
	 * @param	dirPath	Directory containing the file
	 * @return  File Content
	 */
	public static String getFileContent(String fileName, String dirPath)
	{
		String strReturn	=	null;
		String funcName = "getFileContent2";
		try
		{
			File dir = new File(dirPath);
    		if(dir.isDirectory() && dir.canRead())
    		{
    			File propFile = new File(dir,fileName);
    			if(propFile.canRead())
    			{
    				strReturn	=	getFileContent(propFile);
    			}
    		}
		}
		catch(Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getMessage(), e);
		}
		
		return strReturn;
	}
	private static JSONObject sqlExceptions = null;
	/**
	 * Builds the override table once by merging the version files in ascending order up to the
	 * detected version: _45 for 2, then _5 for 3, then _55 for 4. Below version 2 the table stays
	 * empty, and its zero length makes every later call check again.
	 */
	public static JSONObject getSQLExceptions() {
		String funcName = "getSQLExceptions";
		try {
			if (Utils.sqlExceptions == null || Utils.sqlExceptions.length() == 0) {
				Utils.sqlExceptions = new JSONObject();
				
				int version = Utils.getConnVersion();
				
				if (version >= 2) {
					Utils4.mixJSONObjectArrayInDepth(Utils.sqlExceptions, Utils.getSQLExceptionsForVersion(2));
				}
				if (version >= 3) {
					Utils4.mixJSONObjectArrayInDepth(Utils.sqlExceptions, Utils.getSQLExceptionsForVersion(3));
				}
				if (version >= 4) {
					Utils4.mixJSONObjectArrayInDepth(Utils.sqlExceptions, Utils.getSQLExceptionsForVersion(4));
				}
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getMessage(), e);
		}
		
		return sqlExceptions;
	}
	//Loads the SQL exception overrides for a Connections version
	private static JSONObject getSQLExceptionsForVersion(int version)
	{
		String funcName = "getSQLExceptionsForVersion";
		JSONObject localExceptions = null;
		try
		{
			String exceptionsFileName = "SQLExceptions";
			switch(version){
			case 2://4.5
				exceptionsFileName+="_45.js";
				break;
			case 3://5.0
				exceptionsFileName+="_5.js";
				break;
			case 4://5.5
				exceptionsFileName+="_55.js";
				break;
			default://everything else
				return null;
			}
			log.logp(Level.FINEST, clsName, "getSQLExceptionsForVersion ", "Filename:" + exceptionsFileName);
			String fileStr = Utils.getPropFileContent(exceptionsFileName);
			if(fileStr != null){
				localExceptions = new JSONObject(fileStr);
			}
		}catch(Exception e){
			log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getMessage(), e);
		}
		return localExceptions;
	}
	
	/**
	 * Overrides are laid out as {"metrics" or "filters": {id: [{searchExpr, replaceExpr}, ...]}}
	 * and applied as regex replacements in array order. For example,
	 * {"searchExpr":"OLD_T","replaceExpr":"NEW_T"} under filters.f1 changes every OLD_T in filter
	 * f1's SQL. Without overrides for the id the SQL is returned unchanged.
	 */
	public static String parseSQLExceptions(String sql, String id, boolean isMetric) {
		//replace all metric exceptions
		JSONObject sqlExceptions = Utils.getSQLExceptions();
		if (sqlExceptions != null) {
			String exKey = (isMetric ? "metrics" : "filters");
			JSONObject allExceptions = sqlExceptions.optJSONObject(exKey);
			if(allExceptions != null)
			{
				JSONArray exceptions = allExceptions.optJSONArray(id);
				if (exceptions != null) {
					for (int i=0; i<exceptions.length(); i++) {
						JSONObject exception = exceptions.optJSONObject(i);
						if (exception != null) {
							String searchExpr = exception.optString("searchExpr");
							String replaceExpr = exception.optString("replaceExpr");
							sql = sql.replaceAll(searchExpr, replaceExpr);
						}
						
					}
				}
			}	
		}
		return sql;
	}

	/**
	 * Produces yyyyMMdd_HHmm with each part after the year padded to two digits, so 9:05 gives the
	 * suffix "_0905".
	 */
	public static String getDateStr(Calendar cal) {
		return cal.get(Calendar.YEAR) + Utils.pad(cal.get(Calendar.MONTH) + 1, 2) + Utils.pad(cal.get(Calendar.DATE), 2) + "_"
				+ Utils.pad(cal.get(Calendar.HOUR_OF_DAY), 2) + Utils.pad(cal.get(Calendar.MINUTE), 2);
	}

	/**
	 * Filled on the first getAppTimestamp call unless setAppTimestamp has already run;
	 * displayNameCol is filled by getDisplayNameCol.
	 */
	private static Calendar appTimestamp = null;
	private static String displayNameCol = null;


	/**
	 * Gets the time at which the application timestamp was set
	 * @return  Timestamp
	 */
	public static Calendar getAppTimestamp() {
		// The first call fixes the timestamp, which then stays the same until setAppTimestamp runs
		// again.
		if (appTimestamp == null) {
			setAppTimestamp();
		}

		return appTimestamp;
	}
	
	/**
	 * sets the variable AppTimeStamp 
	 */
	public static void setAppTimestamp() {
		Utils.appTimestamp = Calendar.getInstance();
	}
	
	/**
	 * Gets file content by reading a file to String
	 * @param	file	File to be read
	 * @return  File Content
	 */
	public static String getFileContent(File file) throws IOException
	{
		StringWriter writer = new StringWriter();
		InputStream fileStream = new FileInputStream( file );
		try {
			IOUtils.copy(fileStream, writer, "UTF-8");
		} finally {
		    fileStream.close();
		}
		String fileStr = writer.toString();
	    if (fileStr.trim().length() == 0) {
	    	log.logp(Level.INFO, clsName, "getFileContent", "No content found in file:" + file.getName());
	    	return null;
	    }
		return fileStr;
	}
	
	/**
	 * Converts JS-object text to JSON by quoting keys made of capitals and underscores whose
	 * values are double-quoted strings, then strips block comments. The two objects are merged
	 * with jsToMix winning, and those keys are unquoted again. Source {TITLE: "A"} mixed with
	 * {TITLE: "B", NAME_X: "C"} gives TITLE:"B" and NAME_X:"C". Returns "" when both are empty or
	 * on a parse error.
	 */
	public static String mixJSObjects(String sourceJS, String jsToMix){
		String funcName = "mixJSObjects";
		final String jsToJSONExpr = "([A-Z_]+)\\s*:\\s*(\"[^\"]*\"[,]?)";
		final String jsToJSONReplace = "\"$1\":$2";
		final String jsonToJSExpr = "\"([A-Z_]+)\"\\s*:\\s*(\"[^\"]*\"[,]?)";
		final String jsonToJSReplace = "$1:$2";
		final String jsCommentExpr = "/\\*(?:(?!\\*/)[\\s\\S])*\\*/";
		String returnJSStr = "";
		try {
			//replace all JS Obj to JSON
			sourceJS = sourceJS == null ? "" : sourceJS;
			jsToMix = jsToMix == null ? "" : jsToMix;
			
			// `TITLE : "A",` becomes `"TITLE":"A",`; other keys and values must already be valid
			// for the JSON parser.
			sourceJS = sourceJS.replaceAll(jsToJSONExpr, jsToJSONReplace); // quotes upper-case property names
			sourceJS = sourceJS.replaceAll(jsCommentExpr, ""); // removes block comments
			JSONObject sourceJSON = sourceJS.length() > 0 ? new JSONObject(sourceJS) : new JSONObject();

	        jsToMix = jsToMix.replaceAll(jsToJSONExpr, jsToJSONReplace); // quotes upper-case property names
	        jsToMix = jsToMix.replaceAll(jsCommentExpr, ""); // removes block comments
	        JSONObject jsonToMix = jsToMix.length() > 0 ? new JSONObject(jsToMix) : new JSONObject();
	        
	        if (jsonToMix.length() > 0 || sourceJSON.length() > 0) {
	        	Utils.mixJSONObjects(sourceJSON, jsonToMix);
	        	returnJSStr = sourceJSON.toString();
	        	returnJSStr = returnJSStr.replaceAll(jsonToJSExpr, jsonToJSReplace); // Converts all fully quoted fields back to normal
	        }
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
		return returnJSStr;
	}
	
	/**
	 * Cached from the userNameDbColumn property; while that property is missing, the result is
	 * null and is read again on each call.
	 */
	public static String getDisplayNameCol() {
		if (Utils.displayNameCol == null) {
			Utils.displayNameCol = Utils.getProperties().getProperty("userNameDbColumn");
		}
		return Utils.displayNameCol;
	}
}
