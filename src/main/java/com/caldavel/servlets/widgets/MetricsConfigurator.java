/*
 * Serves as an HTTP endpoint that creates, lists, updates, soft-deletes and numbers metric
 * definitions stored as rows of EMPINST.PROFILE_EXTENSIONS, and lets admins preview a metric's
 * SQL. doGet, which doPost also uses, checks licences and picks a handler from the Op parameter
 * through the OPS list. Each handler then writes its own plain-text or HTML fragment. The handlers
 * share the lazily set datasource field, so doGet's lookup must succeed before any of them runs,
 * except testSql, which opens its own JNDI data source. Definition rows use PROF_KEY
 * MetricDefinition, and this servlet writes their state as Active or Deleted in PROF_DATA_TYPE.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.engine.EngineUtils;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * Servlet implementation class MetricsConfigurator
 */
public class MetricsConfigurator extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Passed as the source class to every logp call below, so log records carry this prefixed name
	 * rather than the logger's own name.
	 */
	private static final String clsName = "Kudos_" + MetricsConfigurator.class.getSimpleName();
	private static final Logger log = Logger.getLogger(MetricsConfigurator.class.getName());
	/**
	 * Set on the first request that finds it null and reused by later requests. The CRUD and Max
	 * handlers read it without a null check, relying on doGet having returned early when the
	 * lookup failed.
	 */
	private DataSource datasource = null;
	/**
	 * Each entry's position is its case label in doGet's switch, so inserting or reordering
	 * entries changes which handler an Op value reaches. An unknown or missing Op gives index -1
	 * and a 400 response.
	 */
	private static final List<String> OPS = Arrays.asList(
		new String[] {"Create",
						"Delete",
						"Retrieve",
						"Update",
						"Max",
						"TestSql",
						"TestDelete"}
		);

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public MetricsConfigurator() {
		super();
	}

	/* (non-Java-doc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	public void init() throws ServletException {
		super.init();
	}

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		Writer printwriter = response.getWriter();

		if (datasource == null) datasource = Utils.getDataSource();
		if (datasource == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
			return;
		}

		String baseURL = request.getServerName();
		// Without even the FREE licence for this host name, the request gets an empty 200 body
		// instead of an error, and no handler runs.
		if (!Utils.hasLicence(LicenceType.FREE, false, baseURL)){
			printwriter.write("");
			printwriter.close();
			return;
		}

		String op = request.getParameter ("Op");
		switch (OPS.indexOf(op)) {
			case 0:		// Create
				// Create and Update also need the ENTERPRISE licence. Without it, the refusal text
				// is written in a normal 200 response.
				if (Utils.hasLicence(LicenceType.ENTERPRISE, false, baseURL))addMetric(request, response);
				else printwriter.write("You need to upgrade to the Enterprise Version to create a new Metric");
				break;
			case 1:		// Delete
				delMetric(request, response);
				break;
			case 2:		// Retrieve
				getMetrics(request, response);
				break;
			case 3:		// Update
				if (Utils.hasLicence(LicenceType.ENTERPRISE, false, baseURL))updateMetric(request, response);
				else printwriter.write("You need to upgrade to the Enterprise Version to update a Metric");
				break;
			case 4:		// Max
				getMaxId(request, response);
				break;
			case 5:		// TestSql
				testSql(request, response);
				break;
			case 6:		// TestDelete
				testDelete(request, response);
				break;
			default:	// Error
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation");
				return;
		}

		// Some handlers have already closed the writer; closing a PrintWriter again has no effect.
		printwriter.close();
	}


	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Reports, for each comma-separated Id, whether EngineUtils.isMetricUsed treats the metric as
	 * used, plus the badge and metric names it put into the two lists. The results are JSON-like
	 * objects joined by semicolons. For Id=A,B the body looks like {"used":"true", "Id":"A",
	 * "badges":"b1,b2", "metrics":""};{...}. Only the Id is XML-encoded, and nothing in the
	 * database is changed.
	 */
	private void testDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String strReturn = "";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		String[] metricId = request.getParameter("Id") == null ? null : request.getParameter("Id").split(",");
		// An empty Id still splits into one empty string, so this check only stops a missing Id or
		// one made only of commas; in both cases the body is empty.
		if (metricId == null || metricId.length == 0) return;
		for (int i=0; i<metricId.length; i++) {
			String mId = metricId[i];
			// Fresh lists for each Id keep one metric's names from appearing in the next object.
			ArrayList<String>badges = new ArrayList<String>(0);
			ArrayList<String>metrics = new ArrayList<String>(0);
			String badgeStr = "";
			String metricStr = "";
			boolean used = EngineUtils.isMetricUsed(mId, badges, metrics);
			for (String badge : badges) {
				badgeStr += (badgeStr.length()>0 ? "," : "") + badge;
			}
			for (String metric : metrics) {
				metricStr += (metricStr.length()>0 ? "," : "") + metric;
			}
			if (strReturn.length()>0) strReturn += ";";
			strReturn += "{\"used\":\"" + used + "\", \"Id\":\"" + Utils.encodeXMLChars(mId) + "\", \"badges\":\"" + badgeStr + "\", \"metrics\":\"" + metricStr + "\"}";
		}
		printwriter.print(strReturn);
	}

	/**
	 * Runs the admin-supplied query from Content against the JNDI data source that
	 * Utils4.getDataSourceName gives for the Id parameter. It renders an HTML table of row number,
	 * recipient (column 1) and integer score (column 2). Every row is counted but only the first
	 * 100 are rendered, so 250 rows give 100 table rows and the trailer "250
	 * $LANG.RECORDS_RETURNED.". Query errors are written into the body with status 200 rather than
	 * sent as an HTTP error.
	 */
	private void testSql(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String funcName = "testSql";
		// Checked before anything is written, so sendError can still set the 403 status.
		if (!UserUtils.isAdmin(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorised to perform this request");
			return;
		}
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		String sql = request.getParameter("Content");
		sql = Utils.replaceSplChars(sql);
		String dsName = Utils4.getDataSourceName(request.getParameter("Id"));
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				InitialContext cxt = new InitialContext();
				javax.sql.DataSource testDs = (javax.sql.DataSource)cxt.lookup(dsName);
				connection = testDs.getConnection();
				// Applied after the data-source lookup, so a failure before this point logs the
				// query as replaceSplChars left it.
				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.createStatement();
				resultSet = statement.executeQuery(sql);
				String result = "<tr><td>#</td><td>$LANG.RECIPIENT</td><td>$LANG.SCORE</td></tr>";
				int count = 0;
				while (resultSet.next()) {
					count++;
					if (count <= 100) {
						String recipient = resultSet.getString(1);
						int score = resultSet.getInt(2);
						result += "<tr><td>" + count + "</td><td>" + Utils.encodeXMLChars(recipient) + "</td><td>" + score + "</td></tr>"; 
					}
				}
				result += "\n" + count + " $LANG.RECORDS_RETURNED.\n";

				printwriter.print(result);
			}
			catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Could not test metric sql :" + e.getLocalizedMessage() + " Sql:" + sql, e);
				printwriter.print("Could not test SQL - Error: " + e.getLocalizedMessage());
			}
			finally {
				// The writer is closed before the JDBC objects; the outer SQLException catch
				// handles failures of these close calls.
				printwriter.flush();
				printwriter.close();
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not test metric sql " + e.getLocalizedMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not test sql - Error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Proposes the next metric id: the largest existing definition id in the current numbering
	 * range, plus one in its numeric part. AppMode=design uses seed Metric050001; any other mode
	 * uses Metric100000. The >= seed filter compares strings, so it orders ids correctly only
	 * while they share the prefix and digit count. With no match, the seed itself is returned. A
	 * missing AppMode property throws here and ends in a 500.
	 */
	private void getMaxId(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String funcName = "getMaxId";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			String metricId = "";
			try {
				boolean isDesign = Utils.getProperties().getProperty("AppMode").equals("design");
				String seed = (isDesign ? "Metric050001" : "Metric100000");
				// Removing every digit from the seed leaves Metric, so design mode matches
				// Metric0% and run time matches Metric%.
				String idLike = seed.replaceAll("[^\\D]", "") + (isDesign ? "0" : "") + "%";	// Run time IDs start at 100000, design mode at 050001
				connection = datasource.getConnection();
				String sql = "Select Max(PROF_PROPERTY_ID) From EMPINST.PROFILE_EXTENSIONS"
											 + " Where PROF_KEY = ? And PROF_PROPERTY_ID <> ?"
											 + " And PROF_PROPERTY_ID>=? And PROF_PROPERTY_ID like ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "MetricDefinition");
				statement.setString(2, "MetricDefinitionStructure");
				statement.setString(3, seed);
				statement.setString(4, idLike);
				resultSet = statement.executeQuery();
				// A Max aggregate always yields exactly one row, holding null when nothing
				// matched, so the result of next() is not checked.
				resultSet.next();
				String maxId = resultSet.getString(1);
				if (maxId == null || maxId.length() == 0) metricId = seed;
				else {
					String maxNumString = maxId.replaceAll("[^\\d]", "");
					int i = Integer.parseInt(maxNumString);
					// Example: Metric100007 gives digits 100007 and prefix Metric, then
					// Utils.pad(100008, 6), which is passed the original digit width.
					metricId = maxId.replaceAll("[^\\D]", "") + Utils.pad(i+1, maxNumString.length());
				}
				printwriter.print(metricId);
			}
			catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get MaxId - Error: " + e.getLocalizedMessage());
			}
			finally {
				printwriter.flush();
				printwriter.close();
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get MaxId - Error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Replaces the stored definition for Id with the UTF-8 bytes of Content and sets its state
	 * back to Active, so updating a soft-deleted metric also restores it. Success means exactly
	 * one affected row. Zero rows, such as for an unknown Id, are logged and return
	 * $LANG.METRIC_NOT_UPDATED. with status 200. A missing or empty Id or Content yields "Invalid
	 * params." with status 200.
	 */
	private void updateMetric(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String funcName = "updateMetric";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		String metricId = request.getParameter("Id");
		String metricXml = request.getParameter("Content");
		byte[] metricXmlBytes = (byte[])null;
		try {
			// Java always supports UTF-8, so the byte array stays null only when Content is
			// absent.
			if (metricXml != null) metricXmlBytes = metricXml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			String strLog = "Encoding Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		if (metricId!=null && metricXml!=null && metricId.length()!=0 && metricXml.length()!=0 && metricXmlBytes!=null) {
			try {
				Connection connection = null;
				PreparedStatement statement = null;
				try {
					connection = datasource.getConnection();
					String sql = "Update EMPINST.PROFILE_EXTENSIONS"
											 + " Set PROF_VALUE_EXTENDED = ?, PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
					statement = connection.prepareStatement(sql);
					// Passing the byte length rather than the character count matters because
					// non-ASCII text encodes to more bytes than characters.
					statement.setBinaryStream(1, new ByteArrayInputStream(metricXmlBytes),metricXmlBytes.length);
					statement.setString(2, "Active");
					statement.setString(3, "MetricDefinition");
					statement.setString(4, metricId);
					int r = statement.executeUpdate();
					if (r == 1) printwriter.print("$LANG.METRIC_UPDATED.");
					else {
						log.logp(Level.SEVERE, clsName, funcName, "Could not update metric :" + metricId);
						printwriter.print("$LANG.METRIC_NOT_UPDATED.");
					}
				}
				catch (Exception e) {
					log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not update metric - Error: " + e.getLocalizedMessage());
				}
				finally {
					if (statement != null)
						statement.close();
					if (connection != null)
						connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error: " + e.getLocalizedMessage());
			}
		} else
			printwriter.print("Invalid params.");
	}

	/**
	 * Inserts a new Active definition row under the caller's Id, holding Content's UTF-8 bytes.
	 * The same parameter checks as updateMetric apply. The existing-id check is left to the
	 * database, so any exception from the insert becomes a 500 carrying the driver's message.
	 */
	private void addMetric(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String funcName = "addMetric";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		String metricId = request.getParameter("Id");
		String metricXml = request.getParameter("Content");
		byte[] metricXmlBytes = (byte[])null;
		try {
			if (metricXml != null) metricXmlBytes = metricXml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			String strLog = "Encoding Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		if (metricId!=null && metricXml!=null && metricId.length()!=0 && metricXml.length()!=0 && metricXmlBytes!=null) {
			try {
				Connection connection = null;
				PreparedStatement statement = null;
				try {
					connection = datasource.getConnection();
					String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS"
											 + " (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED)"
											 + " Values(?, ?, ?, ?)";
					statement = connection.prepareStatement(sql);
					statement.setString(1, "MetricDefinition");
					statement.setString(2, metricId);
					statement.setString(3, "Active");
					statement.setBinaryStream(4, new ByteArrayInputStream(metricXmlBytes),metricXmlBytes.length);
					int r = statement.executeUpdate();
					if (r == 1) printwriter.print("$LANG.METRIC_SAVED.");
					else printwriter.print("$LANG.METRIC_NOT_SAVED.");
				}
				catch (Exception e) {
					log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error: " + e.getLocalizedMessage());
				}
				finally {
					if (statement != null)
						statement.close();
					if (connection != null)
						connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error: " + e.getLocalizedMessage());
			}
		} else
			printwriter.print("Invalid params.");
	}

	/**
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void getMetrics(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String funcName = "getMetrics";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			String strReturn = "";
			try {
				connection = datasource.getConnection();
				String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS"
											 + " Where PROF_KEY = ? And PROF_DATA_TYPE <> ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "MetricDefinition");
				statement.setString(2, "Deleted");
				resultSet = statement.executeQuery();
				while (resultSet.next()) {
					Blob blob = resultSet.getBlob(1);
					strReturn += new String(blob.getBytes(1, (int)blob.length()),"UTF-8");
				}
				printwriter.print(strReturn);
			}
			catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error: " + e.getLocalizedMessage());
			} finally {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
				if (connection != null) connection.close();
				printwriter.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void delMetric(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String funcName = "delMetric";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		String[] metricId = request.getParameter("Id") == null ? null : request.getParameter("Id").split(",");
		// As in testDelete, a missing Id or one made only of commas ends here with an empty body.
		if (metricId == null || metricId.length == 0) return;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				connection = datasource.getConnection();
				int delCount = 0;
				for (int i=0; i<metricId.length; i++) {
					String sql = "Update EMPINST.PROFILE_EXTENSIONS"
											 + " Set PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
					// Closes the previous id's statement before preparing the next, so only one is
					// open at a time; the finally block closes the last one.
					if (statement != null) statement.close();
					statement = connection.prepareStatement(sql);
					statement.setString(1, "Deleted");
					statement.setString(2, "MetricDefinition");
					statement.setString(3, metricId[i]);
					delCount += statement.executeUpdate();
				}
				printwriter.println("$LANG.NUM_METRICS_DELETED : " + delCount);
			}
			catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get MaxId - Error: " + e.getLocalizedMessage());
			}
			finally {
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get MaxId - Error: " + e.getLocalizedMessage());
		}
	}
}
