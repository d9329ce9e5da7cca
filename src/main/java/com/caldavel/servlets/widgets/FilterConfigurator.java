/*
 * Manages filter definitions stored as UTF-8 XML blobs in EMPINST.PROFILE_EXTENSIONS rows, where
 * PROF_KEY is "FilterDefinition", PROF_PROPERTY_ID holds the filter id and PROF_DATA_TYPE is
 * "Active" or "Deleted". doGet resolves the shared data source and checks the licence for the
 * request's server name. It then hands the request to one private handler chosen by the "Op"
 * parameter, and doPost sends everything through doGet. Each handler opens and closes its own JDBC
 * connection and writes plain text, HTML table rows or JSON-like text to the response writer.
 * Deleting only changes the data type, so Retrieve skips deleted rows while Max still counts their
 * ids.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.w3c.dom.Element;

public class FilterConfigurator extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Passed as the source class name to every logp call, so log records carry this label rather
	 * than the Java class name.
	 */
	private static final String clsName = "Kudos_FiltersConfigurator";
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets.FiltersConfigurator");
	
	/**
	 * Servlet instance field shared by all requests; doGet fills it lazily and the handlers read
	 * it without checking it again.
	 */
	private DataSource datasource = null;

	public void init() throws ServletException {
		super.init();
	}

	
	/**
	 * The position of each name is the case number in doGet's switch, so a new operation must be
	 * appended here and given a matching case; reordering would route requests to the wrong
	 * handler.
	 */
	private static final List<String> OPS = Arrays.asList(new String[] {
		"Create",
		"Delete",
		"Retrieve",
		"Update",
		"Max",
		"TestSql",
		"TestDelete",
		"GetFilterTypeAhead"
	});
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		/*
		 * This servlet creates, retrieves, updates and deletes Filter definitions.
		 * 
		 * Methods:
		 * 
		 * Create -
		 * Required: Content, Id
		 * Optional: None
		 * 
		 * Performs an INSERT of the Filter XML into the profile extensions.
		 * 
		 * 
		 * Delete -
		 * Required: Id
		 * Optional: None
		 * Marks the Filters with the given comma separated Ids as Deleted.
		 * 
		 * Retrieve - 
		 * Required: None
		 * Optional: None
		 * 
		 * This method returns all filters that are not deleted.
		 * 
		 * Update -
		 * Required: Content, Id
		 * Optional: None
		 * 
		 * Updates a Filter. This method performs an UPDATE SQL statement.
		 * 
		 * Max - 
		 * Required: None
		 * Optional: None
		 * 
		 * This method gets the next free Filter Id, based on the maximum Id allocated to a Filter.
		 * 
		 * TestSQL - 
		 * Required: Content, Id
		 * Optional: None
		 * 
		 * Tests the SQL supplied in the content against the datasource specified by Id to determine whether the 
		 * SQL is valid or not.
		 * 
		 * */
		request.setCharacterEncoding("UTF-8");
		// Encoding and content type must be set before getWriter, because the writer's charset is
		// fixed once it is obtained.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		// Handlers call getWriter again for their own output; doGet closes this writer after the
		// handler returns, and some handlers also close it themselves.
		Writer printwriter = response.getWriter();
		
		// Looked up on the first request and reused; a null lookup is retried on the next request,
		// and the null check below stops the handlers from using it.
		if(datasource == null) {
			datasource = Utils.getDataSource(); // Get the profiles datasource.
		}
		
		if(datasource == null) {
			response.sendError(500, "Could not get Profiles Data Source.");
			return;
		}
		
		//Check the licence.
		String baseURL = request.getServerName();
		// Failing the FREE licence check yields an empty 200 response, not an error status.
		boolean licence = Utils.hasLicence(LicenceType.FREE, false, baseURL);
		if (!licence) {
			printwriter.write("");
			printwriter.close();
			return;
		}
		
		String op = request.getParameter("Op");
		// indexOf returns -1 for a missing or unknown Op, which falls through to the 400 branch.
		switch (OPS.indexOf(op)) {
			case 0: // Create
				// Create and Update also need the ENTERPRISE licence; the other operations need
				// only the FREE check above.
				if(Utils.hasLicence(LicenceType.ENTERPRISE, false, baseURL)) {
					addFilter(request, response);
				} else {
					printwriter.write("You need to upgrade to the Enterprise Version to create a new Filter");
				}
				break;
			case 1: // Delete
				delFilter(request, response);
				break;
			case 2: // Retrieve
				getFilters(request, response);
				break;
			case 3: // Update
				if(Utils.hasLicence(LicenceType.ENTERPRISE, false, baseURL)) {
					updateFilter(request, response);
				} else {
					printwriter.write("You need to upgrade to the Enterprise Version to update a Filter");
				}
				break;
			case 4: // Max
				getMaxId(request, response);
				break;
			case 5: // TestSQL
				testSql(request, response);
				break;
			case 6: // TestDelete
				testDelete(request, response);
				break;
			case 7: // GetFilterTypeAhead
				getFilterTypeAhead(request, response);
				break;

			default:
			  	response.sendError(400, "Invalid operation");
				return;
		}
		printwriter.close();
	}
	
	/**
	 * For each comma-separated Id, EngineUtils.isFilterUsed reports whether the filter is in use
	 * and fills the badge and metric lists it is given. One object is written per id, joined by
	 * ";" rather than wrapped in a JSON array, e.g. Id "F1,F2" gives {"used":"true", "Id":"F1",
	 * "badges":"B1,B2", "metrics":""};{"used":"false", ...}. A missing Id writes nothing. A
	 * non-null string always splits into at least one element, so an empty Id yields one entry
	 * with Id "".
	 */
	private void testDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		String strReturn = "";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter(); // print writer
		String filterIds = request.getParameter("Id");	
		if(filterIds == null)return;
		String [] fIds = filterIds.split(",");
		if(fIds == null || fIds.length == 0)return;
		
		for(int i = 0; i < fIds.length; i++) {
			String fId = fIds[i];
			// Fresh lists for each id, so names from one filter never carry over to the next.
			ArrayList<String> badges = new ArrayList<String>(0);
			ArrayList<String> metrics = new ArrayList<String>(0);
			String badgeStr = "";
			String metricStr = "";
			boolean used = EngineUtils.isFilterUsed(fId, badges, metrics);
			
			for(String badge : badges) {		
				
				// The comma is added only once the string is non-empty, giving "B1,B2" with no
				// leading separator.
				badgeStr += (badgeStr.length()  > 0 ? "," : "") + badge;
			}
			for(String metric : metrics) {		
				metricStr += (metricStr.length()  > 0 ? "," : "") + metric;
			}
			if(strReturn.length() > 0)strReturn += ";";
			// The boolean is written as the quoted string "true" or "false", not as a JSON
			// boolean.
			strReturn += "{\"used\":\""+used+"\", \"Id\":\""+Utils.encodeXMLChars(fId)+"\", \"badges\":\""+badgeStr+"\", \"metrics\":\""+metricStr+"\"}";
		}//end-for
		printwriter.print(strReturn);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests take the same Op dispatch as GET.
		doGet(request, response);
	}
	
	/*
	 * This tests the SQL supplied in the Content against the DataSource named by the Id.
	 * 
	 * Outputs the first 100 returned records and the record count to the response.
	 * */
	private void testSql(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String funcName = "testSql";
		// Only admins may run arbitrary SQL; others get 403 before any parameter is read.
		if (!UserUtils.isAdmin(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorised to perform this request");
			return;
		}
		
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter(); // print writer
		String sql = request.getParameter("Content");
		sql = Utils.replaceSplChars(sql);
		String dsName = request.getParameter("Id");
		// The Id parameter is mapped through Utils4.getDataSourceName to the JNDI name that is
		// looked up below.
		dsName = Utils4.getDataSourceName(dsName);
  		String strLog;
		
		Connection connection = null; // connect to DB
  	    Statement statement = null; // create Statement object				
  	    ResultSet resultSet = null; // create ResultSet object
  	    
		try {				
			// The inner catch takes any failure in lookup, SQL rewriting or execution and writes
			// the message into a normal response body. The outer catch only sees SQLExceptions
			// thrown while closing resources in the finally block.
			try {
		    	InitialContext ctxt = new InitialContext(); // Connect to datasource obtained from context  	 			
		    	DataSource testDs = (DataSource) ctxt.lookup(dsName);
		    	connection = testDs.getConnection();                 			    	
    	    	sql = Utils.parseDBSpecificSQL(sql);		    	 
    	    	statement = connection.createStatement(); // create Statement
    	    	resultSet = statement.executeQuery(sql); // Execute SQL 
    	    
    	    	// The output is HTML table rows without an enclosing table element, followed by a
    	    	// plain-text count line.
    	    	String result = "<tr><th>#</th><th>Content ID</th></tr>"; // Table Header	 	                                
    	    	String recipient;
    	    	
    	    	int count = 0;
    	    	// Every row is read so the count is exact, but only the first 100 are rendered;
    	    	// 250 rows give 100 table rows and "250 $LANG.RECORDS_RETURNED.".
    	    	while (resultSet.next()) {
    	    		count++;
    	    		if(count <= 100) {
    	    			// Only the first column of each row is shown, HTML-encoded through
    	    			// Utils.encodeXMLChars.
    	    			recipient = resultSet.getString(1);
    	    			result += "<tr><td>"+count+"</td><td>"+Utils.encodeXMLChars(recipient)+"</td></tr>";    			
    	    		}
    	    	}
    	    	result += "\n"+count+ " $LANG.RECORDS_RETURNED.\n";
 	    
    	    	printwriter.print(result); //send result in response
    	    	result = null;
			
			} 
			catch (Exception e) {
				strLog = "Could not test Filter sql "+e.getLocalizedMessage()+" Sql:"+sql;
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
				printwriter.print("Could not test SQL - Error: "+e.getLocalizedMessage());
			}
			finally {
				printwriter.flush();
				printwriter.close();
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}
		} catch (SQLException e) {
			strLog = "Could not test Filter sql "+e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
			response.sendError(500, "Could not test sql - Error: "+e.getLocalizedMessage());
		}
		
	}

	/*
	 * Gets the next Filter Id after the MAX Id allocated to a Filter.  The Filter Id is Filter{6Digits}, e.g. Filter100001
	 * */
	private void getMaxId(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String funcName = "getMaxId";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter(); // print writer
		String strLog;
		
		Connection connection = null;
		PreparedStatement prepStatementSql = null;
		ResultSet rsResults = null;
		
		try {
			String filterId = ""; 
			try {
				// AppMode selects the id range. A missing AppMode property makes getProperty
				// return null, so equals throws and the inner catch answers 500.
				boolean isDesign = Utils.getProperties().getProperty("AppMode").equals("design");
				String seed = isDesign ? "Filter050001" : "Filter100000";
				// Removing the digits from the seed leaves "Filter", so design mode searches
				// "Filter0%" from Filter050001, and any other mode searches "Filter%" from
				// Filter100000.
				String idLike = seed.replaceAll("[^\\D]","") + (isDesign ? "0" : "")+"%";		
				connection = datasource.getConnection();
				// PROF_PROPERTY_ID >= ? compares text, so the ids only order numerically while
				// their digit runs have equal width. The row with id FilterDefinitionStructure is
				// excluded, and deleted filters are still counted.
				String sql = "Select Max(PROF_PROPERTY_ID) From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID <> ? And PROF_PROPERTY_ID>=? And PROF_PROPERTY_ID Like ?" ;		
				prepStatementSql = connection.prepareStatement(sql);
				prepStatementSql.setString(1, "FilterDefinition"); 
				prepStatementSql.setString(2, "FilterDefinitionStructure");
				prepStatementSql.setString(3, seed);
				prepStatementSql.setString(4, idLike); 
				rsResults = prepStatementSql.executeQuery();
				// A MAX aggregate returns one row, holding null when nothing matches, so next() is
				// not checked.
				rsResults.next();
				String maxId = rsResults.getString(1);				
				// With no matching ids the seed itself is returned, so the first non-design id is
				// Filter100000.
				if(maxId == null || maxId.length() == 0) { //If Max KEY is null or empty this is the first filter. Start from the seed.					
					filterId = seed;
				} else {										
					// The digits are incremented and re-padded to their original width, then
					// prefixed with the id's non-digit characters, e.g. Filter100041 becomes
					// Filter100042 and Filter050007 becomes Filter050008. A digit run too large
					// for int throws NumberFormatException, which is answered with 500.
					String maxNumString = maxId.replaceAll("[^\\d]","");
					int i = Integer.parseInt(maxNumString); //Max ID
					filterId = maxId.replaceAll("[^\\D]","") + pad(i + 1, maxNumString.length());						
				}				
				printwriter.print(filterId); 			
			} 
			catch (Exception e) {
				strLog = "Could not get MaxId, exception:" + e.getLocalizedMessage();
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
				response.sendError(500, "Could not get MaxId - Error: " +e.getLocalizedMessage());
			}
			finally {				
				// Close the database connection
				printwriter.flush();
				printwriter.close();
				if (rsResults != null)
					rsResults.close();
				if (prepStatementSql != null)
					prepStatementSql.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			strLog = "Could not get MaxId, exception:" + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
			response.sendError(500, "Could not get MaxId - Error: " +e.getLocalizedMessage());
		}
	}
	
	//Returns the number as a String left-padded with zeros to the given length, e.g. 5 padded to 6 gives 000005
	private String pad(int number, int length) {
		
	    // A number already longer than the requested length is returned unchanged, so 1000000
	    // padded to 6 stays seven digits.
	    String str = "" + number;
	    while (str.length() < length) {
	        str = "0" + str;
	    }
	    return str;
	}

	private void updateFilter(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String funcName = "updateFilter";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter();
		
		String filterId = request.getParameter("Id"); 
		String filterXml = request.getParameter("Content");
		
		byte[] filterXmlBytes = null;
		
		try {
			// The stream length below is this byte count, not the character count, which differ
			// for non-ASCII XML. UTF-8 is a standard charset, so the catch is not expected to run.
			if (filterXml != null) filterXmlBytes = filterXml.getBytes("UTF-8" );
		} catch (UnsupportedEncodingException e) {
			String strLog = "Encoding Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
		}
		
		// Id and Content must both be present and non-empty; otherwise a plain message is written
		// with status 200 and nothing is changed.
		if(filterId == null || filterXml == null || filterId.length() == 0 || filterXml.length() == 0 || filterXmlBytes == null ) {
			printwriter.print("Invalid params.");
			String strLog = "Invalid params";
			log.logp(Level.SEVERE, clsName, funcName, strLog); // log
			return;
		}	
		
		Connection connection = null;
		PreparedStatement prepStatementSql = null;
		
		try {
			try {
				connection = datasource.getConnection();	
				
				String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ?, PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?" ;		
				prepStatementSql = connection.prepareStatement(sql);
				// The bytes are streamed into the blob column. Setting the data type to "Active"
				// means updating a filter that was marked Deleted restores it to Retrieve results.
				prepStatementSql.setBinaryStream(1, new ByteArrayInputStream(filterXmlBytes), filterXmlBytes.length);				
				prepStatementSql.setString(2, "Active");
				prepStatementSql.setString(3, "FilterDefinition");
				prepStatementSql.setString(4, filterId);
				// Exactly one row counts as success; 0 means no FilterDefinition row has this id.
				int r = prepStatementSql.executeUpdate();
				if(r == 1) {
					printwriter.print("$LANG.FILTER_UPDATED.");
				} else {
					printwriter.print("$LANG.FILTER_NOT_UPDATED.");
				}
			} 
			catch (Exception e) {
				String strLog = "exception:" + e.getLocalizedMessage();
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
				// Any failure inside the update is answered with 500 carrying the exception
				// message, and the connection is still closed in finally.
				response.sendError(500, "Could not update filter - Error: "+e.getLocalizedMessage());
			}
			finally {
				// Close the database connection
				if (prepStatementSql != null)
					prepStatementSql.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "Exception:" + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
			response.sendError(500, "Error: "+e.getLocalizedMessage());
		}
	}

	
	/**
	 * Inserts a new FilterDefinition row with data type "Active" and the XML as a blob. Whether a
	 * duplicate id is rejected depends on the table's constraints; any resulting exception is
	 * answered with 500.
	 */
	private void addFilter(HttpServletRequest request,
							HttpServletResponse response) throws ServletException, IOException {
		
		String funcName = "addFilter";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter(); // print writer
		
		String filterId = request.getParameter("Id");
		String filterXml = request.getParameter("Content");
		
		byte[] filterXmlBytes = null;
		
		try {
			if (filterXml != null) filterXmlBytes = filterXml.getBytes("UTF-8" );
		} catch (UnsupportedEncodingException e) {
			String strLog = "Encoding Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
		}
		
		// Same parameter rules as updateFilter, but the rejection is not logged.
		if(filterId == null || filterXml == null || filterId.length() == 0 || filterXml.length() == 0 || filterXmlBytes == null ) {
			printwriter.print("Invalid params.");
			return;
		}	
		
		Connection connection = null;
		PreparedStatement prepStatementSql = null;
		
		try {
			try {
				connection = datasource.getConnection();	
				
				String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) Values(?, ?, ?, ?)" ;		
				prepStatementSql = connection.prepareStatement(sql);
				prepStatementSql.setString(1, "FilterDefinition"); 
				prepStatementSql.setString(2, filterId);
				prepStatementSql.setString(3, "Active");
				prepStatementSql.setBinaryStream(4, new ByteArrayInputStream(filterXmlBytes), filterXmlBytes.length);
				int r = prepStatementSql.executeUpdate();
				if(r == 1) {
					printwriter.print("$LANG.FILTER_SAVED.");
				} else {
					printwriter.print("$LANG.FILTER_NOT_SAVED.");
				}
			} 
			catch (Exception e) {
				String strLog = "Exception:" + e.getLocalizedMessage();
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
				response.sendError(500, "Error: "+e.getLocalizedMessage());
			}
			finally {
				// Close the database connection
				if (prepStatementSql != null)
					prepStatementSql.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "exception:" + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
			response.sendError(500, "Error: "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Writes the XML of every non-deleted filter one after another, with no separator or wrapping
	 * element, so the caller receives the stored fragments concatenated. No rows give an empty
	 * body.
	 */
	private void getFilters(HttpServletRequest request,	HttpServletResponse response) throws ServletException, IOException {
		
		String funcName = "getFilters";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter(); // print writer
		String strLog;
		
		Connection connection = null;
		PreparedStatement prepStatementSql = null;
		ResultSet rsResults = null;
		String strReturn = "";
		try {

			try {
				connection = datasource.getConnection();	
				
				String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_DATA_TYPE <> ?" ;		
				prepStatementSql = connection.prepareStatement(sql);
				prepStatementSql.setString(1, "FilterDefinition"); 		
				prepStatementSql.setString(2, "Deleted");
				rsResults = prepStatementSql.executeQuery();			
				Blob blob;

				while(rsResults.next()){
					blob = rsResults.getBlob(1);
					// Blob positions start at 1 in JDBC, so this reads the whole blob; the length
					// is cast to int before the read.
					strReturn += new String(blob.getBytes( 1, (int) blob.length()),"UTF-8"); 
				}		
				printwriter.print(strReturn); 			
			} 
			catch (Exception e) {
				strLog = "exception:" + e.getLocalizedMessage();
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
				response.sendError(500, "Error: "+e.getLocalizedMessage());
			}
			finally {
				if (rsResults != null)
					rsResults.close();
				if (prepStatementSql != null)
					prepStatementSql.close();
				if (connection != null)
					connection.close();
				// The writer is closed here as well as in doGet after this returns.
				printwriter.close();
			}
		} catch (SQLException e) {
			strLog = "exception:" + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
			response.sendError(500, "Error: "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Soft delete: each comma-separated id is updated separately, and the total number of changed
	 * rows is reported. For "F1,F2,F3" where F3 has no row, the output is
	 * "$LANG.NUM_FILTERS_DELETED : 2". A missing Id returns an empty body.
	 */
	private void delFilter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String funcName = "delFilter";
		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter(); // print writer

		String filterId = request.getParameter("Id"); 
		if(filterId == null) {
			return;
		}
		String[] filterIds = filterId.split(",");
		if(filterIds == null || filterIds.length == 0) {
			return;
		}
		
		Connection connection = null;
		PreparedStatement prepStatementSql = null;
		
		try {
			try {
				connection = datasource.getConnection();
								
				String sql;
				int delCount = 0;
				for(int i  = 0; i< filterIds.length; i++) {

					sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";		
					// The previous iteration's statement is closed before a new one is prepared;
					// the last one is closed in finally.
					if (prepStatementSql != null) prepStatementSql.close();
					prepStatementSql = connection.prepareStatement(sql);
					prepStatementSql.setString(1, "Deleted");
					prepStatementSql.setString(2, "FilterDefinition"); 
					prepStatementSql.setString(3, filterIds[i]);
					delCount += prepStatementSql.executeUpdate();
				}
				printwriter.println("$LANG.NUM_FILTERS_DELETED : " + delCount);
			} 
			catch (Exception e) {
				String strLog = "Could not get MaxId, exception:" + e.getLocalizedMessage();
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); 
				response.sendError(500, "Could not get MaxId - Error: " +e.getLocalizedMessage());
			}
			finally {
				// Close the database connection
				if (prepStatementSql != null)
					prepStatementSql.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			String strLog = "Could not get MaxId, exception:" + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
			response.sendError(500, "Could not get MaxId - Error: " +e.getLocalizedMessage());
		}
	}
	
	/**
	 * Suggests values for a filter parameter. The filter's stored SCORESQL is searched for a
	 * comparison against the quoted placeholder {Param}, and the column on the left of it is
	 * resolved to a table. The distinct values of that column containing Part, ignoring case, are
	 * then queried from the filter's SCORESQLDATASOURCE. At most 100 rows are read, and the result
	 * is written as a JSON-like array.
	 */
	private void getFilterTypeAhead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		String funcName = "getFilterTypeAhead";

		response.setContentType("text/html");
		PrintWriter printwriter = response.getWriter(); // print writer
		
		// Stays empty unless the value query runs, so any earlier failure produces a blank line in
		// the response.
		StringBuilder resultsList = new StringBuilder();
		
		try {
			
			String filterId = request.getParameter("Id");
			String param = request.getParameter("Param");
			String part = request.getParameter("Part");
			
			log.logp(Level.FINEST, clsName, funcName, "Performing SQL Search on '"+filterId+"' for parameter: '"+param+"' with term: '"+part+"'" );
			
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			
			try {
				
				// The filter definition comes from the engine's loaded filters via EngineUtils,
				// not from the database rows this servlet manages.
				Element filter = EngineUtils.getEngineRun().getFilterDef(filterId);
				String filterSQL = Utils.getTagValue("SCORESQL", filter);
				String dsName = Utils4.getDataSourceName(Utils.getTagValue("SCORESQLDATASOURCE", filter));;
				log.logp(Level.FINEST, clsName, funcName, "DataSource: "+dsName);
				log.logp(Level.FINEST, clsName, funcName, "Analysing SQL: "+filterSQL);

				String sql = "";
				
				// Matches whitespace, an optional NOT, an operator token, whitespace, then a
				// quoted '{Param}' optionally wrapped in %. In "WHERE u.NAME LIKE '%{Name}%'" with
				// Param "Name", the match begins at the space before LIKE. Pattern.quote makes any
				// regex characters in the parameter name literal.
				String search = "[\\s]+(NOT\\s+)?[\\S]+[\\s]+[\\S]*'[%]?\\{"+Pattern.quote(String.valueOf(param))+"\\}[%]?'[\\S]*";
				Pattern p = Pattern.compile(search, Pattern.CASE_INSENSITIVE); //comp pattern
				Matcher matcher = p.matcher(filterSQL);

				if(matcher.find()) {
					int pos = matcher.start();
					
					log.logp(Level.FINEST, clsName, funcName, "Found parameter at Pos: " + pos + ". SQL Length: "+filterSQL.length());
					
					//Find preceding spaces
					int afterColumn = filterSQL.lastIndexOf(" ", pos);
					// The match begins at the space before the operator, so that space ends the
					// column token and the previous space starts it; in the example above this
					// yields "u.NAME".
					int beforeColumn = filterSQL.lastIndexOf(" ", (afterColumn-1));
					
					if(afterColumn != -1 && beforeColumn != -1) {
						
						String tableName = "";
						String qualifiedColumnName = filterSQL.substring((beforeColumn+1),afterColumn);
						String upperTag = "UPPER(";
						String lowerTag = "LOWER(";
						
						// A wrapping UPPER( or LOWER( is removed by cutting the first six
						// characters and the last one, so "UPPER(u.NAME)" becomes "u.NAME".
						if(qualifiedColumnName.toUpperCase().indexOf(upperTag) != -1) {
							qualifiedColumnName = qualifiedColumnName.substring(upperTag.length(), (qualifiedColumnName.length()-1));
						} else if(qualifiedColumnName.toUpperCase().indexOf(lowerTag) != -1) {
							qualifiedColumnName = qualifiedColumnName.substring(lowerTag.length(), (qualifiedColumnName.length()-1));
						}
						
						String columnName = qualifiedColumnName;
						int lastDotPos = qualifiedColumnName.lastIndexOf(".");
						
						log.logp(Level.FINEST, clsName, funcName, "Found Column: '"+columnName+"'" );
						
						// Without a dot, the word after each "FROM " or "INNER JOIN " is probed in
						// order, and the first table where selecting the column succeeds is used.
						if (lastDotPos == -1) { //Not Qualified.										
							log.logp(Level.FINEST, clsName, funcName, "Column is not qualified.  Begin search for TableName" );
							
							p = Pattern.compile("(FROM )|(INNER JOIN )", Pattern.CASE_INSENSITIVE);
							matcher = p.matcher(filterSQL);						
							while(matcher.find()) {
								
								int beforeTable = matcher.end();
								int afterTable = filterSQL.indexOf(" " , beforeTable);
								String tableToCheck = filterSQL.substring(beforeTable, afterTable);
								
								log.logp(Level.FINEST, clsName, funcName, "Found tableToCheck: '"+tableToCheck+"' at "+beforeTable+"-"+afterTable);
								
								if(checkColumnInTableExists(columnName, tableToCheck, dsName)) {
									tableName = tableToCheck;
									log.logp(Level.FINEST, clsName, funcName, "Found Column: '"+columnName+"' in Table: "+tableName);
									break;
								} else {
									log.logp(Level.FINEST, clsName, funcName, "Column: '"+columnName+"' does not exist in Table: '"+tableToCheck+"'");
								}									
							}
						} else { //May be qualified.
							
							// Text before the last dot is tried as a table first. If the probe
							// fails, it is treated as an alias and the word just before " alias "
							// in the SQL becomes the table, e.g. "FROM EMPINST.EMPLOYEE u"
							// resolves alias u to EMPINST.EMPLOYEE.
							tableName = qualifiedColumnName.substring(0, lastDotPos);
							columnName = qualifiedColumnName.substring(lastDotPos + 1);
							
							log.logp(Level.FINEST, clsName, funcName, "ColumnName is qualified.  Check if Column: '"+columnName+"' exists in Table: '"+tableName+"'" );
							
							if(checkColumnInTableExists(columnName, tableName, dsName)) {
								log.logp(Level.FINEST, clsName, funcName, "Found Column: '"+columnName+"' in Table: "+tableName);
							} else { //Wasn't found in the table.
								log.logp(Level.FINEST, clsName, funcName, "Column: '"+columnName+"' does not exist in Table: '"+tableName+"'.  Must be an Alias.");
								//Look for the Alias.
								int aliasPos = filterSQL.indexOf(" " + tableName + " " );
								
								if(aliasPos != -1) {
									
									log.logp(Level.FINEST, clsName, funcName, "Found Alias: '"+tableName+"' at "+aliasPos);
									
									//Get the table name preceding the Alias.
									int beforeTablePos = filterSQL.lastIndexOf(" ", aliasPos - 1) + 1;
									// lastIndexOf finds the space before the word that precedes
									// the alias, and adding 1 moves to that word's first
									// character.
									tableName = filterSQL.substring(beforeTablePos, aliasPos);
									
									log.logp(Level.FINEST, clsName, funcName, "Found Table: '"+tableName+"'");
								} else {
									log.logp(Level.FINEST, clsName, funcName, "Alias not found.  Cannot find Content to return.");
								}
							}
						}
						
						if(tableName.length() > 0) {
							// The table gets alias S, and UPPER on both sides makes the match
							// case-insensitive. If no table was resolved, sql stays empty and no
							// query runs.
							sql = "Select DISTINCT "+columnName+" FROM "+tableName+" S Where UPPER(S."+columnName+") Like UPPER(?) Order BY "+columnName;
						}
						
					} else {
						log.logp(Level.FINEST, clsName, funcName, "Error Extracting Column name between: "+beforeColumn+"-"+afterColumn );
					}
				} else {
					log.logp(Level.FINEST, clsName, funcName, "Parameter: '"+param+"' is not found as String object in SQL");
				}
				
				if(sql.length() > 0) {
					//Get the results from the datasource.
					final InitialContext cxt = new InitialContext();
					// Values come from the filter's own data source, not from the profiles data
					// source used by the other operations.
					DataSource testDs = (DataSource)cxt.lookup(dsName);
					connection = testDs.getConnection();
			    	sql = Utils.parseDBSpecificSQL(sql);
					log.logp(Level.FINEST, clsName, funcName, "Searching with SQL: "+sql);
			    	statement = connection.prepareStatement(sql); // create Statement
			    	// Part is wrapped in % on both sides so it matches anywhere in the value; a
			    	// missing Part becomes the text "null" through string concatenation.
			    	statement.setString(1, "%" + part + "%");
	    	    	resultSet = statement.executeQuery(); // Execute SQL 
	    	    	
	    	    	resultsList.append("[");
	    	    	
	    	    	int count = 0;
	    	    	// next() is called before the count test, so at most 100 rows are read; null
	    	    	// values also count toward the 100.
	    	    	while (resultSet.next() && count < 100) {
	    	    		
	    	    		String key = resultSet.getString(1);
	    	    		
						if(key != null) {
							
							// & is replaced first so the & in the entities added by later
							// replacements is not escaped again.
							key = key.replace("&", "&amp;");
							key = key.replace("'", "&#39;");
							key = key.replace("\"", "&quot;");
							key = key.replace("<", "&lt;");
							key = key.replace(">", "&gt;");
							
							// The builder already holds "[", so a comma is added only when its
							// length is above 1, giving [{"key":"A"},{"key":"B"}].
							resultsList.append((resultsList.length() > 1 ?"," : "") +
									"{" +
									"\"key\":\"" + key + "\"" +
									"}");
								
						}

						count++;
	    	    	}
	    	    	
	    	    	resultsList.append("]");
	    	    	
				}
				
			} catch (Exception e) {
				// Failures are only logged; the client gets no error status and receives whatever
				// text had been built so far.
				String strLog = "Exception <"+e.getLocalizedMessage()+">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
			}
			finally {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}

		} catch (Exception e) {
			String strLog = "2. Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
		}
		
		printwriter.println(resultsList.toString());
	
	}
	

	/**
	 * Tests whether a column exists by running "Select column FROM table" on the named data
	 * source. A query that executes counts as existing, and any exception, including a failed
	 * lookup or connection, counts as missing. No rows are read.
	 */
	private boolean checkColumnInTableExists(String columnName, String tableName, String dsName) {
		
		String funcName = "getFilterTypeAhead";
		
		boolean exists = false;
		
		try {
			
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
		try {
				final InitialContext cxt = new InitialContext();
				DataSource testDs = (DataSource)cxt.lookup(dsName);
				connection = testDs.getConnection();
		    	statement = connection.createStatement(); // create Statement
		    	String sql = "Select "+columnName+" FROM "+tableName;
		    	sql = Utils.parseDBSpecificSQL(sql);
   		    	resultSet = statement.executeQuery(sql); // Execute SQL   
					
				exists = true;
	    	    
			} catch (Exception e) {
				exists = false;
			}
			finally {
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}
				
		} catch (Exception e) {
			// Only failures while closing resources reach here; they are logged and the result
			// already decided is returned.
			String strLog = "2. Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e); // log
		}
		
		return exists;
		
	}

}
