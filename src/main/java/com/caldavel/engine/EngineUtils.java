/*
 * Static helpers for the badge award engine that keep its bookkeeping rows in
 * EMPINST.PROFILE_EXTENSIONS and read the XML definitions the engine runs on. A run claims control
 * by inserting a marker row under its run request key, can refresh that marker with a
 * compare-and-set update, and deletes it only while the row still holds the date the run recorded.
 * Each run also gets a history row: createEngineRecord inserts it as running under the next
 * numbered id, endEngineRun marks it completed with the summaries built here, and
 * cleanUpEngineHistory prunes old ones. getDefs returns definitions wrapped in a root element,
 * which the usage checks and single-definition lookups parse, while the user-set methods fill a
 * map of profile keys with 0.0 scores. Each database method opens and closes its own connection
 * and catches and logs SQL errors instead of throwing them.
 */
package com.caldavel.engine;

import com.caldavel.engine.runparams.BadgeDef;
import com.caldavel.engine.runparams.EngineRun;
import com.caldavel.engine.runparams.EngineRunRequest;
import com.caldavel.engine.runparams.EngineRunStats;
import com.caldavel.engine.scheduler.AwardProcess;
import com.caldavel.engine.scheduler.ScheduledProcessManager;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EngineUtils
{
	private static final String clsName = EngineUtils.class.getSimpleName();
	private static final Logger log = Logger.getLogger(EngineUtils.class.getName());
	
	/**
	 * Filled on the first call to getDataSource and reused afterwards; several methods read this
	 * field directly after calling getDataSource.
	 */
	private static DataSource datasource = null;
	/**
	 * Null means the AppMode property has not been read yet; isDesignMode fills it once and then
	 * returns the cached value.
	 */
	private static Boolean isDesignMode = null;
	
	/**
	 * Cached test-run EngineRun handed out by getEngineRun and rebuilt once it is older than ten
	 * minutes.
	 */
	private static EngineRun engineRun = null;
	/**
	 * Time in milliseconds when engineRun was last rebuilt; starting at 0 makes the first
	 * getEngineRun call treat the cache as expired.
	 */
	private static long lastEngineRunUpdatedTimestamp = 0;

	/**
	 * Claims control for a run by inserting a marker row whose PROF_KEY and PROF_PROPERTY_ID are
	 * both the run request key and whose PROF_NAME is the current time in milliseconds. Returns
	 * true only when exactly one row was inserted, or when the request has no key, in which case
	 * no marker is needed. A failed insert is logged at INFO rather than SEVERE because it is the
	 * normal outcome when another run already holds the marker.
	 */
	public static boolean insertRunRequest(EngineRun engineRun)
	{
		String funcName = "insertRunRequest";
		boolean success = false;
				
		try 
		{
			String runRequestKey = engineRun.getRunRequest().getRunRequestKey();
			
			if (runRequestKey == null)
			{				
				// Requests without a key skip the marker entirely and count as having control, and
				// their run request date stays unset.
				return true;
			}
			
			Connection connection = null;
			PreparedStatement statement = null;
			
			try
			{
				connection = EngineUtils.getDataSource().getConnection();
				long requestUpdateDate = System.currentTimeMillis();
				String sql = "Insert into EMPINST.PROFILE_EXTENSIONS " +
								" (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME) " +
								" Values (?,?,?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, runRequestKey);
				statement.setString(2, runRequestKey);
				statement.setString(3, String.valueOf(requestUpdateDate));
				int i = statement.executeUpdate();
				// Anything other than exactly one inserted row counts as not getting control.
				success = i == 1;
				
				if (success)
    	    		engineRun.setRunRequestDate(requestUpdateDate);
			}
			catch (Exception e)
    	  	{
				String strLog = " Could not insert engine request.";
				log.logp(Level.INFO, clsName, funcName, strLog);
			}
			finally
			{
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}
		}
		catch (SQLException e)
		{
			String strLog = "2. Could not insert engine request, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		if (success) 
			log.logp(Level.FINE, clsName, funcName, "Got award control");
		else
			log.logp(Level.FINE, clsName, funcName, "Couldn't get award control");
		return success;
	}
	
	/**
	 * Reads the time stored in the run's marker row. Returns null when the request has no key, and
	 * returns the current time when no marker row exists or when reading or parsing fails, so
	 * callers always get a usable start time for keyed requests.
	 */
	public static Long getLastRunDate(EngineRun engineRun)
	{
		String funcName = "getLastRunDate";
		Long startDate = new Date().getTime();
		
		try 
		{
			String runRequestKey = engineRun.getRunRequest().getRunRequestKey();
			
			if (runRequestKey == null)
			{				
				return null;
			}
			
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
			
			try
			{
				connection = EngineUtils.getDataSource().getConnection();
				
				String sql = "Select PROF_NAME From EMPINST.PROFILE_EXTENSIONS " +
							 " Where PROF_KEY = ?" +
							 " And PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, runRequestKey);
				statement.setString(2, runRequestKey);
				resultset = statement.executeQuery();
				if (resultset.next())
				{
					// PROF_NAME holds the marker time as decimal milliseconds, for example
					// "1700000000000"; a non-numeric value throws here and leaves the current-time
					// default in place.
					startDate = Long.parseLong(resultset.getString(1));
				}
			}
			catch (Exception e)
    	  	{
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}
			finally
			{
				if (resultset != null) resultset.close();
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}
		}
		catch (SQLException e)
		{
			String strLog = " Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		return startDate;
	}
	
	/**
	 * Writes the current time into the run's marker row and returns that time, or null when the
	 * request has no key or when not exactly one row changed. When runDateLong is given the update
	 * is a compare-and-set: it only matches while PROF_NAME still equals that value. For example,
	 * if the row holds "1000" and the caller passes 1000, the row takes the new time; if another
	 * process has already rewritten it to "2000", no row matches and null is returned.
	 */
	public static Long updateRunRequest(EngineRun engineRun, Long runDateLong)
	{
		String funcName = "updateRunRequest";
		boolean success = false;
		Long updateDate = new Date().getTime();
		
		try 
		{
			String runRequestKey = engineRun.getRunRequest().getRunRequestKey();
			
			if (runRequestKey == null)
			{				
				return null;
			}
			
			Connection connection = null;
			PreparedStatement statement = null;
			
			try
			{
				connection = EngineUtils.getDataSource().getConnection();
				
				String sql = "Update EMPINST.PROFILE_EXTENSIONS" +
								" Set PROF_NAME = ?" +
								" Where PROF_KEY = ?" +
								" And PROF_PROPERTY_ID = ?";
				// The extra condition is added to the SQL only when there is an expected value,
				// and the fourth parameter below is bound under the same check, so the marker
				// count and the bound values always agree.
				if (runDateLong != null)
					sql += " And PROF_NAME = ?";

				statement = connection.prepareStatement(sql);
				statement.setString(1, String.valueOf(updateDate));
				statement.setString(2, runRequestKey);
				statement.setString(3, runRequestKey);
				if (runDateLong != null)
					statement.setString(4, String.valueOf(runDateLong));

	    	  	int i = statement.executeUpdate();
				success = i == 1;
			}
			catch (Exception e)
    	  	{
				String strLog = " Could not update engine request, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}
			finally
			{
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}
		}
		catch (SQLException e)
		{
			String strLog = "2. Could not update engine request, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		if (success) 
			log.logp(Level.FINE, clsName, funcName, "Updated run request");
		else
		{
			log.logp(Level.INFO, clsName, funcName, "Run request not updated");
			// Null tells the caller the marker was not refreshed, whether because it was missing,
			// because it had been changed by someone else, or because of an error.
			updateDate = null;
		}
		
		return updateDate;
	}
		
	/**
	 * Removes the run's marker row, but only when PROF_NAME still equals the run request date held
	 * by engineRun, so a marker that no longer carries that date is left in place. Returns without
	 * touching the database when the key or the date is missing, which covers runs that never got
	 * control.
	 */
	public static void deleteRunRequest(EngineRun engineRun)
	{
		String funcName = "deleteRunRequest";
		int success = 0;
		
		try 
		{
			Connection connection = null;
			PreparedStatement statement = null;
			
			try
			{
				String runRequestKey = engineRun.getRunRequest().getRunRequestKey();
				Long runRequestDate = engineRun.getRunRequestDate();
				
				if (runRequestKey == null || runRequestDate == null)
				{
					return;
				}

				connection = EngineUtils.getDataSource().getConnection();
				
				String sql = "Delete from EMPINST.PROFILE_EXTENSIONS" +
								" Where PROF_KEY = ?" +
								" And PROF_PROPERTY_ID = ?" +
								" And PROF_NAME = ?" ;

				statement = connection.prepareStatement(sql);
				statement.setString(1, runRequestKey);
				statement.setString(2, runRequestKey);
				statement.setString(3, String.valueOf(runRequestDate));

	    	  	int i = statement.executeUpdate();
				// The success flag only decides which FINE message is logged; the method returns
				// nothing.
				if (i == 1) success = 1;
			}
			catch (Exception e)
    	  	{
				String strLog = " Could not delete run request, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}
			finally
			{
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}
		}
		catch (SQLException e)
		{
			String strLog = "2. Could not delete run request, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		if (success == 1) 
			log.logp(Level.FINE, clsName, funcName, "Deleted Engine request record");
		else
			log.logp(Level.FINE, clsName, funcName, "No engine request found");
	}
	
	/**
	 * Inserts the history row for a run and returns the id it tried to use. The row is keyed by
	 * the release-specific engine record key, with the new id as PROF_PROPERTY_ID, "running" as
	 * its status in PROF_DATA_TYPE and the start time in milliseconds in PROF_NAME. The method is
	 * synchronized so that two callers in this process cannot read the same maximum id from
	 * getNewEngineRecordId and insert the same id twice.
	 */
	public static synchronized String createEngineRecord(EngineRun engineRun)
	{
		String funcName = "createEngineRecord";

		try
		{
			Connection connection = null;
			PreparedStatement statement = null;
			// The id is computed before the connection is opened; getNewEngineRecordId uses its
			// own connection.
			String newId = getNewEngineRecordId();
			
	    	try
			{
				connection = EngineUtils.getDataSource().getConnection();
				
				String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS " +
							 "(PROF_KEY,PROF_PROPERTY_ID,PROF_DATA_TYPE,PROF_NAME,PROF_EXT_KEY) " +
							 "Values(?,?,?,?,?)";
						
				statement = connection.prepareStatement(sql);
				statement.setString(1, "KudosEngineRecord_" + Utils.getRelease());
				statement.setString(2, newId);
				statement.setString(3, "running");
				// The start time is stored as a decimal millisecond string, the form
				// cleanUpEngineHistory compares against its cutoff.
				statement.setString(4, engineRun.getStartDate().getTime() + "");
				statement.setString(5, "");
				
				int i = statement.executeUpdate();
				// The run only gets its id when a row was actually inserted, but the id is
				// returned either way; null is returned only when closing the statement or
				// connection throws.
				if (i > 0) engineRun.setEngineRunId(newId);
			}
	    	catch (Exception e)
    	  	{
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			}
	    	finally
	    	{
	    		if (statement != null) statement.close();
	    		if (connection != null) connection.close();
	    	}
	        return newId;
		}
	    catch (SQLException e)
		{
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return null;
	}
	
	/**
	 * Builds the next history id from the largest existing id for this release. With no rows it
	 * starts at "KudosEngine_0000001". Otherwise the digits and non-digits of the maximum are
	 * separated: for "KudosEngine_0000041" the digits "0000041" parse to 41, the non-digits give
	 * "KudosEngine_", and the result is that prefix plus Utils.pad(42, 7). On any error the empty
	 * string is returned.
	 */
	public static String getNewEngineRecordId()
	{
		String funcName = "getNewEngineRecordId";
		String engineId = "";
		
		try
		{
		    Connection connection = null;
		    PreparedStatement statement = null;
		    ResultSet rs = null;
		    
		    try
		    {
				connection = EngineUtils.getDataSource().getConnection();
				
				// Max is taken over the id strings, so it orders the ids as text rather than as
				// numbers.
				String sql = "Select Max(PROF_PROPERTY_ID) From EMPINST.PROFILE_EXTENSIONS " +
						"Where PROF_KEY = ?";
						
				statement = connection.prepareStatement(sql);
				statement.setString(1, "KudosEngineRecord_" + Utils.getRelease());
				
				rs = statement.executeQuery();
				rs.next();
				
				String maxId = rs.getString(1);
				if (maxId == null || maxId.length() == 0)
				{	
					engineId = "KudosEngine_0000001";
				}
				else
				{
					String maxNumString = maxId.replaceAll("[^\\d]", "");
					int i = Integer.parseInt(maxNumString);
					// "[^\\D]" matches digits, so this removes every digit from the maximum id and
					// leaves only its non-digit characters as the prefix.
					engineId = maxId.replaceAll("[^\\D]", "") + Utils.pad(i + 1, maxNumString.length());
				}
		    }
		    catch(Exception e)
		    {
		    	log.logp(Level.SEVERE, clsName, "getNewEngineRecordId", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
		    }
		    finally
		    {
		    	if (rs != null) rs.close();
		    	if (statement != null) statement.close();
		    	if (connection != null) connection.close();
		    }
		}
		catch (SQLException e)
		{
			log.logp(Level.SEVERE, clsName, "getNewEngineRecordId", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
		}
		return engineId;
	}
	
	/**
	 * Synchronized so that concurrent first calls fetch the DataSource from Utils only once; a
	 * null result is not cached and is fetched again on the next call.
	 */
	public static synchronized DataSource getDataSource()
	{
		if (datasource == null)
		{
			datasource = Utils.getDataSource();
		}

		return datasource;
	}
	
	/**
	 * Marks the run's history row as completed, storing the end time in PROF_EXT_KEY, the awards
	 * summary as UTF-8 bytes in PROF_VALUE_EXTENDED and the summary stats in PROF_VALUE. The row
	 * is found by the engine run id and the current release key, so it must come after
	 * createEngineRecord has set that id; the number of rows updated is not checked.
	 */
	public static void endEngineRun(EngineRun engineRun)
	{
		String funcName = "endEngineRecord";
		
		String awardSummary = engineRun.getAwardsSummary();
		String summarystats = engineRun.getSummaryStats();
		Date endDate = engineRun.getEndDate();
		
		try
		{
		    Connection connection = null;
		    PreparedStatement statement = null;
		    byte[] summaryBytes = awardSummary.getBytes("UTF-8");
		    try
		    {
				connection = EngineUtils.getDataSource().getConnection();
				
				String sql = "Update EMPINST.PROFILE_EXTENSIONS " +
						"Set PROF_EXT_KEY = ?, PROF_DATA_TYPE = ?, PROF_VALUE_EXTENDED = ?, PROF_VALUE = ? " +
						"Where PROF_PROPERTY_ID = ? and PROF_KEY = ?";
						
				statement = connection.prepareStatement(sql);
				statement.setString(1, endDate.getTime() + "");
				statement.setString(2, "completed");
				statement.setBinaryStream(3, new ByteArrayInputStream(summaryBytes), summaryBytes.length);
				statement.setString(4, summarystats);
				statement.setString(5, engineRun.getEngineRunId());
				statement.setString(6, "KudosEngineRecord_" + Utils.getRelease());
				
				statement.executeUpdate();
				
		    }
		    catch(Exception e)
		    {
		    	String strLog = "Exception <" + e.getLocalizedMessage() + ">";
		    	log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		    }
		    finally
		    {
		    	if (statement != null) statement.close();
		    	if (connection != null) connection.close();
		    }
		}
		catch (SQLException e)
		{
			String strLog = "Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	    catch (UnsupportedEncodingException e)
		{
			String strLog = "Encoding Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}
	
	/**
	 * Builds the HTML run report stored as the awards summary: a block of counts, a table of
	 * per-user award rows taken from the run stats, and the timing analysis for the award process.
	 */
	public static StringBuilder buildEngineHistoryStr(EngineRun engineRun)
	{
		String funcName = "buildEngineHistoryStr";
		StringBuilder engineHistory = new StringBuilder();
		EngineRunRequest runRequest = engineRun.getRunRequest();
		EngineRunStats runStats = engineRun.getRunStats();
		String communityId = runRequest.getCommunityId();
		String badgeType = runRequest.getBadgeType();
		String badgeId = runRequest.getBadgeId();
		// The purpose label tests these flags in order, so a community id wins over a badge type,
		// which wins over a single badge id; "All" or an empty badge id means the full award
		// process.
		boolean isCommunity = (communityId != null && communityId.length() > 0);
		boolean isRanksOnly = (badgeType != null && badgeType.length() > 0);
		boolean isSingleBadge = (badgeId != null && (badgeId.length() > 0 && !badgeId.equals("All")));
		int numCommParams = engineRun.getCommParams().length;
		int numTimeParams = engineRun.getTimeParams().length;
		
		engineHistory.append(
    		"<div style='padding:10px'>" +
    		((engineRun.getRunRequestDate() == null && !isSingleBadge) ? "<div style=\"color:red\">Engine Run Aborted - Another instance already running</div>" : "") +
    		"<div>Started : " + engineRun.getStartDate() + "</div>" +
    		"<div>Ended : " + engineRun.getEndDate() + "</div>" +
    		"<div>Source/Purpose : " +
    				(isCommunity ? "Community Ranks Only" : (isRanksOnly ?  "Ranks Only" : (isSingleBadge ?  "Only " + badgeId : "Full Award Process"))) + "</div>" +
    		"<div>Host Name : " + (BadgeEngine.servletInstance.getServletContext() != null ? 
    				BadgeEngine.servletInstance.getServletContext().getAttribute("com.ibm.websphere.servlet.application.host") : "N/A") +"</div>" +
    		"<div>" + runStats.getBadgeCount() + " Badges processed</div>" +
    		"<div>" + (runStats.getRankBadgeCount() / ((numCommParams == 0 || numTimeParams == 0) ? 1 : numCommParams * numTimeParams)) + " Rank Badges processed</div>" +
    		"<div>" + runStats.getAwardBadgeCount() + " Award Badges processed</div>" +
    		"<div>" + runStats.getMetricCount() + " Metrics processed</div>" +
    		"<div>" + runStats.getAwardCount() + " Badges Awarded</div>" +
    		"<div>" + runStats.getUpdateCount() + " Badges Updated</div>" +
    		"<div>" + runStats.getDecertCount() + " Badges Decertified</div>" +
    		"<div>" + runStats.getRankUpdateCount() + " Ranks Updated</div>" +
    		"<div>" + numCommParams + " Comm Params</div>" +
    		"<div>" + numTimeParams + " Time Params</div>" +
    		"<div>" + runStats.getNotifyCount() + " Notifications created</div>" +
    		"<div>" + runStats.getNewsCount() + " Discover feed and News feed Items created</div>" +
    		"</div>"
    		).append(
            "<div style='padding-left:10px;'>" +
    		"<table border='1' cellpadding='5px' cellspacing='0px' style='width: 100%;color: #444444;border-collapse: collapse;word-wrap: break-word;'>" +
    		"<tr class='lotusFirstRow'>" +
    		"<th>Badge Name</th>" +
    		"<th>Recipient Name</th>" +
    		"<th>Qualified?</th>" +
    		"<th>Score</th>" +
    		"<th>Award Action Taken</th>" +
    		"</tr>" +
    		runStats.getHtmlAwardSummary().toString() +  
    		"</table>" +
    		"</div>");
		
    	engineHistory.append("<div style='padding:10px'>" +
    			runStats.getTimeKeeper().getTimeAnalysisDetails(true, "awardProcess") +
        		"</div>"
        		);
		
		return engineHistory;
	}
	
	/**
	 * Builds the compact JSON summary of a run, with the start date formatted as for example "Mar
	 * 05 2024 14:30:00" and every count written as a string. The badge total uses the same
	 * rank-badge division as buildEngineHistoryStr, so 5 badges, 24 rank badges over 3 by 4 params
	 * and 1 award badge give "8".
	 */
	public static String buildEngineSummary(EngineRun engineRun)
	{
		EngineRunStats stats = engineRun.getRunStats();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
		int numCommParams = engineRun.getCommParams().length;
		int numTimeParams = engineRun.getTimeParams().length;
		int numBadges = stats.getBadgeCount() + (stats.getRankBadgeCount() / ((numCommParams == 0 || numTimeParams == 0) ? 1 : numCommParams * numTimeParams)) + stats.getAwardBadgeCount();
		
		JSONObject summary = new JSONObject();
        try
		{
			summary.put("id", engineRun.getEngineRunId());
			summary.put("startDate", sdf.format(engineRun.getStartDate()));
			summary.put("duration", stats.getDurationStr());
			summary.put("numBadges", numBadges + "");
			// Counts are stored as quoted strings, which is the form the empty-record patterns in
			// cleanUpEngineHistory look for, such as "numAwarded":"0".
			summary.put("numAwarded", stats.getAwardCount() + "");
			summary.put("numUpdated", stats.getUpdateCount() + "");
			summary.put("numDecert", stats.getDecertCount() + "");
		}
		catch (JSONException e)
		{
			// A JSON failure only prints a stack trace; whatever keys were already added are still
			// returned.
			e.printStackTrace();
		}
        
        return summary.toString();
	}
	
	/**
	 * Shorthand for an awarded-badge entry with no expiry date and no awarding user.
	 */
	public static String buildXmlStr(String badgeId, String awardDate)
	{
		return buildXmlStr(badgeId, awardDate, null, null, null);
	}
	
	/**
	 * Shorthand for an awarded-badge entry with an expiry date but no awarding user.
	 */
	public static String buildXmlStr(String badgeId, String awardDate, String expiryDate)
	{
		return buildXmlStr(badgeId, awardDate, expiryDate, null, null);
	}
	
	/**
	 * Builds the AWARDEDBADGE XML kept for one awarded badge, with the badge id as an attribute
	 * and the award date, optional expiry and optional awarding user as child elements.
	 */
	public static String buildXmlStr(String badgeId, String awardDate, String expiryDate, String fromUserKey, String fromUserName)
	{
		// A missing award date becomes the current time in milliseconds, so every entry carries an
		// AWARDDATE.
		awardDate = awardDate == null ? Calendar.getInstance().getTimeInMillis() + "": awardDate;

		// Values are escaped before they are inserted into the XML. FROMKEY and FROMNAME are
		// written only when both are non-null.
		String xmlStr = "<AWARDEDBADGE id=\"" + Utils.encodeXMLChars(badgeId) + "\">" +
						"<" + "AWARDDATE" + ">" + Utils.encodeXMLChars(awardDate) + "</" + "AWARDDATE" + ">" +
						(expiryDate == null ? "" : "<EXPIRY_DATE>" + Utils.encodeXMLChars(expiryDate) + "</" + "EXPIRY_DATE" + ">") +
						(fromUserKey == null || fromUserName == null ? "" :
    						"<FROMKEY>" + Utils.encodeXMLChars(fromUserKey) + "</" + "FROMKEY" + ">" +
    						"<" + "FROMNAME" + ">" + Utils.encodeXMLChars(fromUserName) + "</" + "FROMNAME" + ">") +
						"</" + "AWARDEDBADGE" + ">";
		
		return xmlStr;
	}
	
	/**
	 * Runs a configured SQL query to find the user who gives an award to the recipient uKey,
	 * returning the first column of the first row, or null when nothing is found or the query
	 * fails. Each PH_FROM_USER_PROF_KEY placeholder, with or without surrounding single quotes, is
	 * turned into a bind marker and bound to uKey. For example, "... WHERE A =
	 * '<PH_FROM_USER_PROF_KEY>' OR B = <PH_FROM_USER_PROF_KEY>" becomes "... WHERE A = ? OR B = ?"
	 * with both markers set to uKey.
	 */
	public static String determineFromUserWithSQL(String fromSQL, String uKey)
	{
		String funcName = "determineFromUserWithSQL";
		String userKey = null;

		try
		{
			Connection connection = null;
			Statement statement = null;
			ResultSet rs = null;
	    	
			try
			{
		    	connection = Utils.getDataSource().getConnection();
		    	fromSQL = Utils.replaceSplChars(fromSQL);
		    	// The quoted alternative comes first so the quotes are consumed together with the
		    	// tag; otherwise only the tag would be replaced and the marker would end up inside
		    	// a string literal.
		    	Matcher keyMatcher = Pattern.compile("'<PH_FROM_USER_PROF_KEY>'|<PH_FROM_USER_PROF_KEY>").matcher(fromSQL);
		    	StringBuffer boundSQL = new StringBuffer();
		    	int keyCount = 0;
		    	while (keyMatcher.find())
		    	{
		    		// "?" contains no dollar sign or backslash, so appendReplacement inserts it
		    		// literally.
		    		keyMatcher.appendReplacement(boundSQL, "?");
		    		keyCount++;
		    	}
		    	keyMatcher.appendTail(boundSQL);
		    	fromSQL = boundSQL.toString();
		    	PreparedStatement keyStatement = connection.prepareStatement(fromSQL);
		    	// The prepared statement is also held in the plain Statement variable so the
		    	// finally block closes it.
		    	statement = keyStatement;
		    	for (int i = 1; i <= keyCount; i++)
		    	{
		    		keyStatement.setString(i, uKey);
		    	}
		    	rs = keyStatement.executeQuery();
		    	
		    	if (rs.next())
		    	{
		    		userKey = rs.getString(1);
		    	}
			}
	    	catch (Exception e)
	    	{
	    		String strLog = "Exception <" + e.getLocalizedMessage() + ">";
	    		log.logp(Level.SEVERE, clsName, "determineFromUserWithSQL", strLog, e);
	    	}
	    	finally
	    	{
	    		if (rs != null) rs.close();
	    		if (statement != null) statement.close();
	    		if (connection != null) connection.close();
				// The recipient and the final SQL are logged whenever no user was found, whatever
				// the reason.
				if (userKey == null)
				{
					log.logp(Level.INFO, clsName, "determineFromUserWithSQL", "Cannot determine Award 'FROM' User for recipient|SQL: " + uKey + "|" + fromSQL);
				}
	    	}
		}
    	catch (SQLException e)
    	{
    		String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
    		log.logp(Level.SEVERE, clsName, "determineFromUserWithSQL", strLog, e);
    	}
    	
		return userKey;
	}
	
	/**
	 * Adds the profile key of every given community member GUID to tmpMap with a score of 0.0,
	 * looking the GUIDs up in pages of at most 1000 bind markers per IN list. For 2500 members
	 * there are 2500 / 1000 = 2 full pages plus 1 for the remainder of 500, giving pages covering
	 * 0 to 999, 1000 to 1999 and 2000 to 2499. An empty list gives zero pages and no queries.
	 */
	public static void addCommunityMembers(HashMap<String, Double> tmpMap, ArrayList<String> commMembers)
	{
		String funcName = "addCommunityMembers";
		try
		{
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			
			try
			{
				connection = EngineUtils.getDataSource().getConnection();
				// One iterator is shared across all pages, so each page binds the next members in
				// list order and every GUID is bound exactly once.
				Iterator<String> memberIterator = commMembers.iterator();
				int numberOfUsers = commMembers.size();
				int pageSize = 1000;
				int pageNumbers = (numberOfUsers / pageSize) + ((numberOfUsers % pageSize) > 0 ? 1 : 0);
				
				for (int j=0; j < pageNumbers; j++)
				{
					int pageStart = j * pageSize;
					int pageEnd = pageStart + pageSize;
					pageEnd = (pageEnd > numberOfUsers) ? numberOfUsers : pageEnd;
					
					try
					{
						String sql;
						StringBuilder listOfParams = new StringBuilder();

						for (int i = pageStart; i < pageEnd; i++) 
							listOfParams.append((listOfParams.length() > 0 ? "," : "") + "?");

						sql = "Select PROF_KEY From EMPINST.EMPLOYEE Where PROF_GUID IN (" + listOfParams.toString() + ")";

						statement = connection.prepareStatement(sql);

						int paramCount = 1;
						for (int i = pageStart; i < pageEnd; i++)
						{
							statement.setString(paramCount, memberIterator.next());
							paramCount++;
						}
						if(listOfParams.length() > 0)
						{
							resultSet = null;
							try {
								resultSet = statement.executeQuery();
								while(resultSet.next())
								{
									// Keys already in the map are simply set back to 0.0, so
									// duplicate members or existing entries do not add extra
									// entries.
									tmpMap.put(resultSet.getString(1), 0.0);
								}
							}finally{
								if(resultSet!=null) resultSet.close();
							}
						}
					}catch(Exception e)
					{
						String strLog = "1. Exception <" + e.getLocalizedMessage() + ">";
						log.logp(Level.SEVERE, clsName, "addCommunityMembers", strLog, e);
					}finally{
						// Each page prepares its own statement and closes it here, while the
						// connection stays open for all pages and is closed in the outer finally.
						if(statement!=null) statement.close();
					}
				}
			}
			catch(Exception e)
			{
				log.logp(Level.SEVERE, clsName, "addCommunityMembers", "Exception: " + e.getLocalizedMessage(), e);
			}finally
			{
				if(connection!=null) connection.close();
			}
		}catch(Exception e)
		{
			log.logp(Level.SEVERE, clsName, "addCommunityMembers", "2. Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the directory UUIDs of the members of the community whose UUID is given, read from
	 * the separate community DataSource. Returns null when that DataSource is not available, and
	 * an empty or partly filled list when the query fails.
	 */
	public static ArrayList<String> getCommMembers(String context)
	{
		String funcName = "getCommMembers";
		ArrayList<String> memberGUIDS = new ArrayList<String>(1000);

		try
		{
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			
			try
			{
		    	DataSource ds = Utils.getDataSource("communityDataSource");
		    	
		    	if (ds == null) return null;
		    	
				connection = ds.getConnection();
				String sql = "Select DIRECTORY_UUID From SNCOMM.MEMBERPROFILE Where MEMBER_UUID In " +
								"(Select MEMBER_UUID From SNCOMM.MEMBER Where COMMUNITY_UUID = ?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, context);
		    	resultSet = statement.executeQuery();
				while(resultSet.next())
				{
					memberGUIDS.add(resultSet.getString(1));
				}
			}
			catch(Exception e)
			{
				log.logp(Level.SEVERE, clsName, "getCommMembers", "Failed to get community members. Exception: " + e.getLocalizedMessage(), e);
			}
			finally
			{
				if(resultSet!=null) resultSet.close();
				if(statement!=null) statement.close();
				if(connection!=null) connection.close();
			}
		}
		catch(SQLException e)
		{
			log.logp(Level.SEVERE, clsName, "getCommMembers", "Failed to get community members. Exception: " + e.getMessage(), e);
		}
		return memberGUIDS;
	}
	/**
	 * Puts every employee profile key into tmpMap with a score of 0.0; existing entries are reset
	 * to 0.0.
	 */
	public static void addAllEmployees(HashMap<String, Double> tmpMap)
	{
		String funcName = "addAllEmployees";

		try
		{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;
	    	
			try
			{
				connection = EngineUtils.getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Select PROF_KEY From EMPINST.EMPLOYEE";		
				resultset = statement.executeQuery(sql);
				
				while (resultset.next())
				{
					tmpMap.put(resultset.getString(1), 0.0);
				}
			}
	    	catch (Exception e)
	    	{
	    		String strLog = " Could not populate empty map, Exception <" + e.getLocalizedMessage() + ">";
	    		log.logp(Level.SEVERE, clsName, funcName, strLog, e);
	    	}
	    	finally
	    	{
	    		if (resultset != null) resultset.close();
	    		if (statement != null) statement.close();
	    		if (connection != null) connection.close();
	    	}
		}
    	catch (SQLException e)
    	{
    		String strLog = " Could not populate empty map, Exception <" + e.getLocalizedMessage() + ">";
    		log.logp(Level.SEVERE, clsName, funcName, strLog, e);
    	}
	}
	
	/**
	 * Removes from tmpMap every user key belonging to each group in the comma-separated
	 * groupsToExclude list. Group ids are used exactly as split, without trimming, so "g1, g2"
	 * looks up " g2". An unknown group is logged and skipped while the remaining groups are still
	 * processed; a null list ends up in the catch block and removes nothing.
	 */
	public static void filterExcludedGroups(String groupsToExclude, HashMap<String, Double> tmpMap)
	{
		String funcName = "filterExcludedGroups";
		
		try
		{
			HashMap<String, String> group = null;
			for(String groupId : groupsToExclude.split(","))
			{
				group = GroupsManager.getUserKeyList(groupId);
				if(group != null)
				{
					for(String userKey : group.keySet())
					{
						tmpMap.remove(userKey);
					}
				}else{
					log.logp(Level.SEVERE, clsName, "filterExcludedGroups", "No Group found with ID:" + groupId);
				}
			}
		}catch(Exception e)
		{
			log.logp(Level.SEVERE, clsName, "filterExcludedGroups", "Exception:" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Rewrites every stored awarded-badge entry into the form produced by buildXmlStr, keeping
	 * only the badge id and the award date. The updates are collected into a single batch,
	 * executed once, and then checked for failed entries.
	 */
	public static void updateAllAwardedBadges()
	{
		String funcName = "updateAllAwardedBadges";
		try
		{
			Connection connection = null;
			PreparedStatement selectStatement = null;
			PreparedStatement updateStatement = null;
			ResultSet resultSet = null;
			
			try
			{
				log.logp(Level.INFO, clsName, "updateAllAwardedBadges", "First engine run for this version - updating all awarded badges");
				// "Awarded_" has 8 characters and SUBSTR counts from 1, so starting at 9 returns
				// the badge id: "Awarded_B12" yields "B12", at most 20 characters long, and
				// trimmed below.
				final int awardedPrefixLength = "Awarded_".length()+1;
				connection = Utils.getConnection();
				
				String sql = "Select PROF_VALUE_EXTENDED as def, PROF_KEY as userKey, " +
							 "SUBSTR(PROF_PROPERTY_ID," + awardedPrefixLength +",20) as badgeId" +
							 " From " + "EMPINST.PROFILE_EXTENSIONS" +
							 " Where PROF_PROPERTY_ID like ? ";
				sql = Utils.parseDBSpecificSQL(sql);
				
				selectStatement = connection.prepareStatement(sql);
				selectStatement.setString(1, "Awarded_%");
				resultSet = selectStatement.executeQuery();
				
				// The award date capture accepts only digits and whitespace, so an entry whose
				// AWARDDATE holds anything else is not rebuilt.
				final Pattern pattern = Pattern.compile("<AWARDDATE>([\\s0-9]*)</AWARDDATE>");
				Matcher matcher = null;
				
			    String awardedUpdateSQL = "UPDATE EMPINST.PROFILE_EXTENSIONS SET PROF_VALUE_EXTENDED = ? WHERE PROF_KEY = ? AND PROF_PROPERTY_ID = ?";
			    log.logp(Level.FINEST, clsName, "updateAllAwardedBadges", "SQL:" + awardedUpdateSQL);
			    updateStatement = connection.prepareStatement(awardedUpdateSQL);
			    
			    int updateSize = 0;
			    
				while (resultSet.next())
				{
					Blob defBlob = resultSet.getBlob("def");
					String def = new String(defBlob.getBytes(1, (int) defBlob.length()), "UTF-8");
					String badgeId = resultSet.getString("badgeId");
					badgeId = badgeId.trim();
					String userKey = resultSet.getString("userKey");
					
					matcher = pattern.matcher(def);
					if(matcher.find())
					{
				    	String awardDate = matcher.group(1);
				    	// Any other elements of the old entry, such as an expiry date or awarding
				    	// user, are not carried into the rebuilt XML.
				    	def = buildXmlStr(badgeId, awardDate);
					}
					
				    // Entries without a matching award date are still added to the batch, but they
				    // are written back unchanged.
				    byte[] blobBytes = def.getBytes("UTF-8");
				    updateStatement.setBinaryStream(1, new ByteArrayInputStream(blobBytes), blobBytes.length);
				    updateStatement.setString(2, userKey);
				    updateStatement.setString(3, "Awarded_" + badgeId);
				    updateStatement.addBatch();
				    updateSize++;
				}
			    
				log.logp(Level.INFO, clsName, "updateAllAwardedBadges", "Executing batch update on all awarded badges: " + updateSize);
			    
			    int[] updates = updateStatement.executeBatch();
			    
			    // Quick sanity check
			    int numFailed = 0;
			    for(int updateCode : updates)
				{
					// Drivers may report counts other than EXECUTE_FAILED for successful entries,
					// so only explicit failures are counted here.
					if(updateCode == Statement.EXECUTE_FAILED) numFailed++;
				}

			    if(numFailed > 0)
			    {
			    	log.logp(Level.WARNING, clsName, "updateAllAwardedBadges", "FAILED to execute " + numFailed + " awarded definition updates.");
			    }
			}
			catch (Exception e)
			{
				log.logp(Level.SEVERE, clsName, "updateAllAwardedBadges", "Exception: " + e.getLocalizedMessage(), e);
			}
			finally
			{
				if(resultSet!=null) resultSet.close();
				if(selectStatement!=null) selectStatement.close();
				if(updateStatement!=null) updateStatement.close();
				if(connection!=null) connection.close();
			}
		}
		catch(SQLException e)
		{
			log.logp(Level.SEVERE, clsName, "updateAllAwardedBadges", "2. Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns true when no history row exists for the current release, meaning this is the first
	 * engine run of the release. It has to be checked before createEngineRecord inserts this run's
	 * own row, otherwise that row would be counted. An error leaves the count unread, so errors
	 * also return true.
	 */
	public static boolean isFirstRun()
	{
		String funcName = "isFirstRun";
		boolean found = false;
		try
		{
			Connection connection = null;
			Statement statement = null;
			ResultSet rs = null;
			
			try
			{		  
				connection = EngineUtils.getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Select Count(*) From EMPINST.PROFILE_EXTENSIONS " +
							 " Where PROF_KEY = 'KudosEngineRecord_" + Utils.getRelease() + "'";
					
				rs = statement.executeQuery(sql);
				if (rs.next())
				{
					found = rs.getInt(1) > 0;
				}
			}
		  	catch (Exception e)
		  	{
		  		String strLog = " Exception <" + e.getLocalizedMessage() + ">";
		  		log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		  	}
		  	finally
		  	{
		  		if (rs != null) rs.close();
		  		if (statement != null) statement.close();
		  		if (connection != null) connection.close();
		  	}
		}
		catch (SQLException e)
		{
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		if(!found)
		{
			log.logp(Level.INFO, clsName, funcName, "This is the first engine run for Kudos v" + Utils.getRelease() + " no notifications will be created.");
		}
		return !found;
	}
	
	/**
	 * Consumes the one-time flag row that marks that default data was uploaded, returning true
	 * when at least one flag row was deleted. Because the row is deleted, only the first call
	 * after an upload returns true.
	 */
	public static boolean deleteDataUploadedRequest()
	{
		String funcName = "defaultsUploaded";
		boolean uploaded = false;
		
		try 
		{
			Connection connection = null;
			Statement statement = null;
			
			try
			{
				connection = Utils.getConnection();
				statement = connection.createStatement();
				
				String sql = "Delete From EMPINST.PROFILE_EXTENSIONS " +
							 " Where PROF_KEY = 'KudosDefaultsUploaded' And PROF_PROPERTY_ID = 'KudosDefaultsUploaded'";

	    	  	int delCount = statement.executeUpdate(sql);
	    	  	uploaded = delCount >= 1;
			}
			catch (Exception e)
    	  	{
				String strLog = " Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}
			finally
			{
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}
		}
		catch (SQLException e)
		{
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		if (uploaded) 
			log.logp(Level.INFO, clsName, funcName, "Defaults have been uploaded. No notifications will be created.");
		
		return uploaded;
	}
	/**
	 * Reads the AppMode property once and caches whether it equals "design"; later changes to the
	 * property are not seen.
	 */
	public static boolean isDesignMode()
	{
		if (isDesignMode == null)
		{
			isDesignMode = Utils.getProperties().getProperty("AppMode").equals("design");
		}
		return isDesignMode;
	}
	
	/**
	 * Deletes history rows of every release that started before the configured number of days ago.
	 * With a limit of 30 days, any record whose start time is earlier than now minus 30 days is
	 * removed.
	 */
	public static void cleanUpEngineHistory()
	{
		String funcName = "cleanUpEngineHistory";
		boolean delOnlyOldRecords = true;
		// This flag is fixed at false, so the clause restricting deletion to runs with no awards,
		// updates or decertifications is never added.
		boolean delOnlyEmptyRecords = false;
		
		try
		{
			Connection connection = null;
			Statement statement = null;
			
			try
			{
				int numDaysOfHistoryToKeep = ConfigManager.getEngineHistoryLimit();
				Calendar cutoffCalendar = Calendar.getInstance();
				cutoffCalendar.add(Calendar.DATE, -1 * numDaysOfHistoryToKeep);
				long ageTimeStamp = cutoffCalendar.getTimeInMillis();
				
				connection = EngineUtils.getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY like 'KudosEngineRecord%'";
				
				if (delOnlyOldRecords)
				{
    				// PROF_NAME is compared as text; for millisecond timestamps with the same
    				// number of digits, text order is the same as numeric order.
    				sql += " And PROF_NAME < '" + ageTimeStamp + "'";
				}
				
				if (delOnlyEmptyRecords) 
				{
					sql += " And PROF_VALUE Like '%\"numAwarded\":\"0\"%' And PROF_VALUE Like '%\"numUpdated\":\"0\"%' And PROF_VALUE Like '%\"numDecert\":\"0\"%'";
				}
				statement.executeUpdate(sql);
			}
	    	catch (Exception e)
	    	{
	    		String strLog = " Exception <" + e.getLocalizedMessage() + ">";
	    		log.logp(Level.SEVERE, clsName, funcName, strLog, e);
	    	}
	    	finally
	    	{
	    		if (statement != null) statement.close();
	    		if (connection != null) connection.close();
	    	}
		}
		catch (SQLException e)
		{
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}
	
	// *****************************    UTILITY FUNCTIONS     *****************************
	
    public static String getDefs(String id, String key, String awardType)
	{
    	return getDefs(id, key, awardType, null, null);
	}
	
	/**
	 * Returns the definitions stored under key, wrapped in one root element, that are not marked
	 * Deleted. id "All" or null selects every record, awardType "All" or null skips the type
	 * filter, and a null category skips the category filter. For badge definitions the best
	 * matching translation is spliced into each definition. On failure the partly built string is
	 * returned, which may be empty or lack the closing root tag.
	 */
	public static String getDefs(String id, String key, String awardType, String locale, String category)
	{
    	String funcName = "getDefs";
		StringBuilder defs = new StringBuilder();
		
		if(locale == null) locale = ConfigManager.getLocale();
		
		// The base locale is the part before the first hyphen, so "fr-CA" gives "fr", while a
		// locale without a hyphen is used as it is.
		String baseLocale = (locale.indexOf("-") != -1 ? locale.substring(0, locale.indexOf("-")) : locale);
		
		try
		{
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
	    	
			boolean allRecords = id == null || id.equals("All");
			boolean allTypes = awardType == null || awardType.equals("All");
			// key must not be null; it is dereferenced here, outside the inner catch.
			boolean badgeDefs = key.equals("BadgeDefinition");
			// Installations with exactly the free licence only see badges in the profiles and
			// overall rank categories.
			boolean freeVersion = Utils.hasLicenceExactly(LicenceType.FREE, false);
			boolean allCats = category == null;
			
			try
			{
		    	if (datasource == null)
		    	{
		    		getDataSource();
		    	}
		    	
		    	connection = datasource.getConnection();
				
				String sql;
				// Values for the ? markers, in the order they appear in the SQL
				ArrayList<String> params = new ArrayList<String>();
				
				if (badgeDefs)
				{
					// The three subqueries look for a translation row for the same property: under
					// the full locale, under the base locale, and under the locale named in that
					// property's 'default' row.
					sql = "Select PROF_VALUE_EXTENDED as def, PROF_PROPERTY_ID "+
						" ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS" +
						" Where PROF_KEY = ?" +
						" And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID " + 
						"And PROF_DATA_TYPE <> 'Deleted') as lang" +
						" ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS" +
						" Where PROF_KEY = ?" + 
						" And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID " + 
						" And PROF_DATA_TYPE <> 'Deleted') as baseLang" +
						" ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS" +
						" Where PROF_KEY = (Select PROF_NAME from EMPINST.PROFILE_EXTENSIONS" +
						" Where PROF_KEY = 'default' And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID ) " +
						"And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID " +
						" And PROF_DATA_TYPE <> 'Deleted') as defaultLang" +
						" From EMPINST.PROFILE_EXTENSIONS PE" +
						" Where PROF_KEY = ?" +
						" And PROF_DATA_TYPE <> 'Deleted'" +
						" And (PROF_NAME IS NULL OR PROF_NAME <> '$LANG.TYPE_THANKS') " +
						((!allTypes) ? " And PROF_NAME = ?" : "") +
						(freeVersion ? " And (PROF_EXT_KEY='$LANG.CATEGORY_PROFILES' Or PROF_EXT_KEY='$LANG.CATEGORY_OVERALL_RANK')" : "") +
						(!allCats ? " And (PROF_EXT_KEY=? Or PROF_EXT_KEY=?)" : "") +
						(!allRecords ? " And PROF_PROPERTY_ID = ?" :
							" Order By Case When PROF_NAME = '$LANG.TYPE_BADGES' And PROF_EXT_KEY <> '$LANG.CATEGORY_OVERALL_RANK' Then 1 When PROF_EXT_KEY <> '$LANG.CATEGORY_OVERALL_RANK' Then 2 Else 3 End, PROF_PROPERTY_ID ");
					
					// Parameters must be added in the same order as the bind markers appear in the
					// SQL: locale, base locale, key, then the optional type, the category pair and
					// the id.
					params.add(locale);
					params.add(baseLocale);
					params.add(key);
					if (!allTypes) params.add(awardType);
					if (!allCats)
					{
						// The category is matched both with and without the "$LANG." prefix, so
						// definitions stored either way are found.
						params.add("$LANG." + category);
						params.add(category);
					}
					if (!allRecords) params.add(id);
				}
				else
				{
					sql = "Select PROF_VALUE_EXTENDED as def From EMPINST.PROFILE_EXTENSIONS" +
						  " Where PROF_KEY = ?" +
						  " And PROF_DATA_TYPE <> 'Deleted'";
					params.add(key);
					if (!allRecords)
					{
						sql += " And PROF_PROPERTY_ID = ?";
						params.add(id);
					}
				}
				
				statement = connection.prepareStatement(sql);
				for (int i = 0; i < params.size(); i++)
				{
					statement.setString(i + 1, params.get(i));
				}
				    	
				resultset = statement.executeQuery();

				defs.append("<root>");
				
				while (resultset.next())
				{
			    	Blob defBlob = resultset.getBlob("def");
			    	String def = new String(defBlob.getBytes(1, (int) defBlob.length()), "UTF-8");
			    	
			    	if (badgeDefs)
					{
						Blob langBlob = resultset.getBlob("lang");
						Blob baseLangBlob = resultset.getBlob("baseLang");
						Blob defaultLangBlob = resultset.getBlob("defaultLang");
						
						String lang = "";
						
						// The translation falls back from the full locale to the base locale to
						// the default locale, and to nothing when none of them exists.
						if (langBlob != null)
						{
							lang = new String(langBlob.getBytes(1, (int) langBlob.length()), "UTF-8");
						}
						else if (baseLangBlob != null)
						{
							lang = new String(baseLangBlob.getBytes(1, (int) baseLangBlob.length()), "UTF-8");
						}
						else if (defaultLangBlob != null)
						{
							lang = new String(defaultLangBlob.getBytes(1, (int) defaultLangBlob.length()), "UTF-8");
						}
						
						// "BADGEDEFINITION".length() + 3 is 18, the length of
						// "</BADGEDEFINITION>", so the translation is inserted just before that
						// closing tag; this relies on each definition ending exactly with the tag.
						int indexOfDefTag = (def.length() - (("BADGEDEFINITION".length() + 3)));
						def = def.substring(0, indexOfDefTag) + lang + def.substring(indexOfDefTag);
					}
					
			    	defs.append(def);
				}

				defs.append("</root>");
		    }
		    catch(Exception e)
		    {
		    	String strLog = " Could not get definitions, Exception <" + e.getLocalizedMessage() + ">";
		    	log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		    }
		    finally
		    {
		        if (resultset != null) resultset.close();
		    	if (statement != null) statement.close();
	    		if (connection != null) connection.close();
		    }
		}
		catch (SQLException e)
		{
			String strLog = "Could not get definitions, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
        return defs.toString();
	}
	
	/**
	 * Returns true when the badge is outside its validity window: its end date has passed or its
	 * start date is still in the future. A null bound imposes no limit, so a badge with neither
	 * date is never expired.
	 */
	public static boolean isBadgeExpired(BadgeDef badgeDef)
	{
		String funcName = "isBadgeExpired";
		boolean returnBoo = false;
		
		try
		{
			Long startDate = badgeDef.getStartDate();
			Long endDate = badgeDef.getEndDate();
			returnBoo = (endDate != null && endDate < System.currentTimeMillis()) || (startDate != null && startDate > System.currentTimeMillis());
		}
		catch (Exception e)
		{
			String strLog = "Could Not determine badge validity: Exception - " + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, "isBadgeExpired", strLog, e);
		}
		return returnBoo;
	}
	
	/**
	 * Returns whether metric mId is referenced anywhere, appending to the caller's lists the name
	 * of each badge whose METRICS entries include it and each metric whose SUBMETRICDEFINITION
	 * entries include it. Each badge or metric is added at most once because the inner loop stops
	 * at the first match. The lists are only ever added to, so callers should pass empty ones.
	 */
	public static boolean isMetricUsed(String mId, ArrayList<String> badges, ArrayList<String> metrics)
	{
		String funcName = "isMetricUsed(String)";
		boolean used = false;
		
		try 
		{
			getDataSource();
	    	
	    	if (datasource == null)
	    	{
				String strLog = "Could not get Data Source.";
	    		log.logp(Level.SEVERE, clsName, "isMetricUsed(String)", strLog);
	    		return used;
	    	}
	    	
	    	String badgeDefs = getDefs("All", "BadgeDefinition", null);
	    	
	    	// getDefs always returns a string, never null, so this check always passes; an empty
	    	// or failed result surfaces as a parse problem in the catch block instead.
	    	if (badgeDefs != null)
	    	{
	    		NodeList bList = Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");
	    		
	    		for (int i=0; i<bList.getLength(); i++)
				{
	    			Node bNode = bList.item(i);
	    			
					if (bNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element bElement = (Element) bNode;
						String badgeName = Utils.getTagValue("NAME", bElement);
						NodeList mList = bElement.getElementsByTagName("METRICS").item(0).getChildNodes();

						for (int j=0; j<mList.getLength(); j++)
						{
							Node mNode = mList.item(j);
							
							if (mNode.getNodeType() == Node.ELEMENT_NODE)
							{
								Element metric = (Element) mNode;
								String metricId = Utils.getTagValue("IDENTITY", metric);
								
								if (metricId.equals(mId))
								{
									used = true;
									badges.add(badgeName);
									break;
								}
							}
						}
					}
				}
	    	}
	    	
	    	String metricDefs = getDefs("All", "MetricDefinition", null);
	    	
	    	if (metricDefs != null)
	    	{
	    		NodeList mList = Utils.getXmlNodes(metricDefs, "METRICDEFINITION");
	    		
	    		for (int i=0; i<mList.getLength(); i++)
	    		{
	    			Node mNode = mList.item(i);
	    			
					if (mNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element mElement = (Element) mNode;
						String metricName = Utils.getTagValue("NAME", mElement);
						NodeList subList = mElement.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes();

						for (int j=0; j<subList.getLength(); j++)
						{
							Node subMetric = subList.item(j);
							
							if (subMetric.getNodeType() == Node.ELEMENT_NODE)
							{
								Element sElement = (Element) subMetric;
								String subId = Utils.getTagValue("IDENTITY", sElement);
								
								if (subId.equals(mId))
								{
									used = true;
									metrics.add(metricName);
									break;
								}
							}
						}
					}
	    		}
	    	}
		}
		catch (Exception e)
		{
			String strLog = " : Exception - " + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, "isMetricUsed(String)", strLog, e);
		}
		
		return used;
	}
	
	/**
	 * Returns whether filter filterId is used, appending to the caller's lists the names of badges
	 * whose metrics carry a FILTERS child with that id attribute and the names of metrics whose
	 * sub-metrics do. The found flags stop scanning a badge or metric after its first match, so
	 * each name is added once.
	 */
	public static boolean isFilterUsed(String filterId, ArrayList<String> badges, ArrayList<String> metrics)
	{
		String funcName = "isFilterUsed(String)";
		boolean used = false;
		
		try 
		{
			getDataSource();
	    	
	    	if (datasource == null)
	    	{
				String strLog = "Could not get Data Source.";
	    		log.logp(Level.SEVERE, clsName, "isFilterUsed(String)", strLog);
	    		return used;
	    	}
	    	
	    	boolean foundInBadge = false;
	    	String badgeDefs = getDefs("All", "BadgeDefinition", null);
	    	
	    	if (badgeDefs != null)
	    	{
	    		NodeList bList = Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");
	    		
	    		for (int i=0; i<bList.getLength(); i++)
				{
	    			foundInBadge = false;
	    			Node bNode = bList.item(i);
	    			
					if (bNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element bElement = (Element) bNode;
						String badgeName = Utils.getTagValue("NAME", bElement);
						NodeList mList = bElement.getElementsByTagName("METRICS").item(0).getChildNodes();

						for (int j=0; !foundInBadge && j<mList.getLength(); j++)
						{
							Node mNode = mList.item(j);
							
							if (mNode.getNodeType() == Node.ELEMENT_NODE)
							{
								Element metric = (Element) mNode;
								NodeList fList = metric.getElementsByTagName("FILTERS");
								
								// Without a FILTERS element the empty list returned by the lookup
								// is kept, so the loop below does nothing; with one, its children
								// are scanned instead.
								if (fList.getLength() > 0)
								{
									fList = fList.item(0).getChildNodes();
								}
								
								for (int k=0; k<fList.getLength(); k++)
								{
									Node fNode = fList.item(k);
									
									if (fNode.getNodeType() == Node.ELEMENT_NODE)
									{
										Element filter = (Element) fNode;
										String fId = filter.getAttribute("id");
										
										if (filterId.equals(fId))
										{
											used = true;
											badges.add(badgeName);
											foundInBadge = true;
											break;
										}
									}
								}
							}
						}
					}
				}
	    	}
	    	
	    	String metricDefs = getDefs("All", "MetricDefinition", null);
	    	
	    	if (metricDefs != null)
	    	{
	    		NodeList mList = Utils.getXmlNodes(metricDefs, "METRICDEFINITION");
	    		boolean foundInMetric = false;
	    		
	    		for (int i=0; i<mList.getLength(); i++)
	    		{
	    			foundInMetric = false;
	    			Node mNode = mList.item(i);
	    			
					if (mNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element mElement = (Element) mNode;
						String metricName = Utils.getTagValue("NAME", mElement);
						NodeList subList = mElement.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes();

						for (int j=0; !foundInMetric && j<subList.getLength(); j++)
						{
							Node subMetric = subList.item(j);
							
							if (subMetric.getNodeType() == Node.ELEMENT_NODE)
							{
								Element sElement = (Element) subMetric;
								NodeList fList = sElement.getElementsByTagName("FILTERS");
								
								if (fList.getLength() > 0)
								{
									fList = fList.item(0).getChildNodes();
								}
								
								for (int k=0; k<fList.getLength(); k++)
								{
									Node fNode = fList.item(k);
									
									if (fNode.getNodeType() == Node.ELEMENT_NODE)
									{
										Element filter = (Element) fNode;
										String fId = filter.getAttribute("id");
										
										if (filterId.equals(fId))
										{
											used = true;
											metrics.add(metricName);
											foundInMetric = true;
											break;
										}
									}
								}
							}
						}
					}
	    		}
	    	}
		}
		catch (Exception e)
		{
			String strLog = ": Exception - " + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, "isFilterUsed(String)", strLog, e);
		}
		
		return used;
	}
	
	/**
	 * Looks up one metric definition by id through getDefs and returns its element, or null when
	 * the definition is missing, the parse returns null or an error occurs. getElementById only
	 * finds the element if the parsed document treats its id attribute as an XML ID.
	 */
	public static Element getMetricDef(String metricId)
	{
		String funcName = "getMetricDef";
		Element metric = null;
		
		try
		{
			String metricDefs = getDefs(metricId, "MetricDefinition", null);
			Document metrics = Utils.parseStrToXML(metricDefs, "root", "METRICDEFINITION");
		    
			if (metrics != null)
			{
				metric = metrics.getElementById(metricId);
			}
	    }
	    catch(Exception e)
	    {
	    	String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
	    	log.logp(Level.SEVERE, clsName, funcName, strLog, e);
	    }
		
		return metric;
	}
	
	/**
	 * Looks up one filter definition by id in the same way as getMetricDef, returning null when it
	 * is not found or cannot be parsed.
	 */
	public static Element getFilterDef(String filterId)
	{
		String funcName = "getFilterDef";
		Element filter = null;
		
		try
		{
			String filterDefs = getDefs(filterId, "FilterDefinition", null);
			Document filters = Utils.parseStrToXML(filterDefs, "root", "FILTERDEFINITION");
		    
			if (filters != null)
			{
				filter = filters.getElementById(filterId);
			}
	    }
	    catch(Exception e)
	    {
	    	String strLog = "Exception <" + e.getLocalizedMessage() + ">";
	    	log.logp(Level.SEVERE, clsName, funcName, strLog, e);
	    }
		
		return filter;
	}
	
	/**
	 * Queues a full award process over all badges and all users, with news and notifications
	 * controlled by the flag.
	 */
	public static void manualAllUsersAwardProcess(boolean notifyAndNews)
	{
		EngineRunRequest runRequest = new EngineRunRequest();
		
		runRequest.setBadgeId("All");
		runRequest.setProcessAllUsers(true);
		runRequest.setCreateNewsAndNotifications(notifyAndNews);
    	AwardProcess ranksAwardProcess = new AwardProcess(runRequest);
    	ScheduledProcessManager.doWork(ranksAwardProcess);
	}
	
	/**
	 * Queues a ranks-only award process for the members of a single community.
	 */
	public static void manualOneCommunityAwardProcess(String commId)
	{
		EngineRunRequest runRequest = new EngineRunRequest();
		
		runRequest.setBadgeId("All");
		runRequest.setCommunityId(commId);
		runRequest.setBadgeType("$LANG.TYPE_RANKS");
    	AwardProcess commRanksAwardProcess = new AwardProcess(runRequest);
    	ScheduledProcessManager.doWork(commRanksAwardProcess);
	}
	
	/**
	 * Queues a ranks-only award process across the communities.
	 */
	public static void manualCommunitiesAwardProcess()
	{
		EngineRunRequest runRequest = new EngineRunRequest();
		
		runRequest.setBadgeId("All");
		runRequest.setProcessCommunities(true);
		runRequest.setBadgeType("$LANG.TYPE_RANKS");
    	AwardProcess ranksAwardProcess = new AwardProcess(runRequest);
    	ScheduledProcessManager.doWork(ranksAwardProcess);
	}
	
	/**
	 * Runs one badge as a test run directly through the servlet instance rather than through the
	 * scheduler, and returns the badge count parsed from the string result.
	 */
	public static int testBadgeRun(String badgeId)
	{
		EngineRunRequest runRequest = new EngineRunRequest();
		
		runRequest.setTestRun(true);
		runRequest.setBadgeId(badgeId);
		
		String numOfBadgesStr = BadgeEngine.servletInstance.run(runRequest);
		return Utils.parseInt(numOfBadgesStr);
	}
	
	/**
	 * Queues a ranks-only award process for all users.
	 */
	public static void manualRanksOnlyAwardProcess()
	{
		EngineRunRequest runRequest = new EngineRunRequest();
		runRequest.setBadgeId("All");
		runRequest.setProcessAllUsers(true);
		runRequest.setBadgeType("$LANG.TYPE_RANKS");
    	AwardProcess ranksAwardProcess = new AwardProcess(runRequest);
    	ScheduledProcessManager.doWork(ranksAwardProcess);
	}
	
	/**
	 * Queues an award process for one badge covering both all users and communities, with news and
	 * notifications controlled by notify.
	 */
	public static void manualOneBadgeAwardProcess(String badgeId, boolean notify)
	{
		EngineRunRequest runRequest = new EngineRunRequest();
		runRequest.setBadgeId(badgeId);
		runRequest.setProcessAllUsers(true);
		runRequest.setProcessCommunities(true);
		runRequest.setCreateNewsAndNotifications(notify);
    	AwardProcess ranksAwardProcess = new AwardProcess(runRequest);
    	ScheduledProcessManager.doWork(ranksAwardProcess);
	}
	
	/**
	 * Appends to the caller's list the name of every badge in category cId and returns whether
	 * there was any. The first "$LANG." in both the given id and each badge's category is removed
	 * before comparing, so "$LANG.CATEGORY_X" and "CATEGORY_X" match each other.
	 */
	public static boolean isCategoryUsed(String cId, ArrayList<String> badges)
	{
		String funcName = "isCategoryUsed(String)";
		boolean used = false;
		
		try 
		{
			getDataSource();
	    	
	    	if (datasource == null)
	    	{
				String strLog = "Could not get Data Source.";
	    		log.logp(Level.SEVERE, clsName, "isCategoryUsed(String)", strLog);
	    		return used;
	    	}
	    	
	    	cId = cId.replaceFirst("\\$LANG\\.", "");
	    	String badgeDefs = getDefs("All", "BadgeDefinition", null);
	    	
	    	if (badgeDefs != null)
	    	{
	    		NodeList bList = Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");
	    		
	    		for (int i=0; i<bList.getLength(); i++)
				{
	    			Node bNode = bList.item(i);
	    			
					if (bNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element bElement = (Element) bNode;
						String badgeName = Utils.getTagValue("NAME", bElement);
						String categoryId = Utils.getTagValue("CATEGORY", bElement);
						
						if (categoryId.replaceFirst("\\$LANG\\.", "").equals(cId))
						{
							used = true;
							badges.add(badgeName);
						}
					}
				}
	    	}
		}
		catch (Exception e)
		{
			String strLog = " : Exception - " + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, "isCategoryUsed(String)", strLog, e);
		}
		
		return used;
	}
	
	/**
	 * Deletes every awarded entry whose type is ranks, for all users at once.
	 */
	public static void deleteRankBadges()
	{
		String funcName = "deleteRankBadges";
		
		try
		{
			Connection connection = null;
			Statement statement = null;
			
			try
			{
				connection = EngineUtils.getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID Like 'Awarded_%' " +
							 " And PROF_NAME = '$LANG.TYPE_RANKS'";
					
				statement.executeUpdate(sql);
			}
	    	catch (Exception e)
	    	{
	    		String strLog = " Exception <" + e.getLocalizedMessage() + ">";
	    		log.logp(Level.SEVERE, clsName, funcName, strLog, e);
	    	}
	    	finally
	    	{
	    		if (statement != null) statement.close();
	    		if (connection != null) connection.close();
	    	}
		}
		catch (SQLException e)
		{
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}
	
	/**
	 * Deletes every awarded entry marked Decertified, for all users at once.
	 */
	public static void deleteDecertifiedBadges()
	{
		String funcName = "deleteDecertifiedBadges";
		
		try
		{
			Connection connection = null;
			Statement statement = null;
			
			try
			{
				connection = EngineUtils.getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID Like 'Awarded_%' " +
							 " And PROF_DATA_TYPE = 'Decertified'";
					
				statement.executeUpdate(sql);
			}
	    	catch (Exception e)
	    	{
	    		String strLog = " Exception <" + e.getLocalizedMessage() + ">";
	    		log.logp(Level.SEVERE, clsName, funcName, strLog, e);
	    	}
	    	finally
	    	{
	    		if (statement != null) statement.close();
	    		if (connection != null) connection.close();
	    	}
		}
		catch (SQLException e)
		{
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}
	
	/**
	 * Returns a shared test-run EngineRun, built again when there is none yet or when the last
	 * build is more than 600000 ms (ten minutes) old. The check happens before taking the lock, so
	 * threads that find the cache expired at the same moment each rebuild it, and the last build
	 * wins.
	 */
	public static EngineRun getEngineRun()
	{
		boolean cacheExpired = 
			((lastEngineRunUpdatedTimestamp) < (System.currentTimeMillis() - (600000)));
		
		if(engineRun == null || cacheExpired)
		{

			synchronized(EngineUtils.class)
			{
		    	EngineRunRequest runRequest = new EngineRunRequest();
		    	runRequest.setTestRun(true);
		    	engineRun = new EngineRun(runRequest);
				
				// Requests a garbage collection after building the new instance, once the previous
				// instance is no longer referenced.
				System.gc();
				lastEngineRunUpdatedTimestamp = System.currentTimeMillis();
			}
		}
		return engineRun;
	}
}
