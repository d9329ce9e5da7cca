/*
 * Serves a widget's badge data over HTTP. doGet checks a licence, picks one of five operations by
 * the Op parameter, and writes the returned text as the response body. The awarded and remaining
 * operations read badge definition rows and language rows from the profile extensions table, merge
 * each definition with its best-matching language text, and return concatenated markup. The other
 * two operations return JSON built from joins of the employee and profile extension tables. Each
 * request reloads the participation flag into an instance field and lazily caches the data source,
 * and the helper methods read both.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.BadgeDefManager;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.UserPrefManager;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;
import com.caldavel.utils.model.ParticipationUserPref;
import com.caldavel.utils.model.UserPref;

import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AwardedBadgeGet extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -6651733878001346720L;
	/**
	 * Passed as the source class name to every logp call in this servlet.
	 */
	private static final String clsName = "Kudos_"+AwardedBadgeGet.class.getSimpleName();

	private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets."+AwardedBadgeGet.class.getSimpleName());

	/**
	 * Fetched lazily from Utils on first use and kept for later requests. It stays null until a
	 * lookup succeeds, so each entry point retries the lookup before it opens a connection.
	 */
	private DataSource datasource = null;
	
	// When adding operations, add to the end of the list
	private static final List<String> OPS = Arrays.asList(new String[]{
			"GetAwarded",
			"GetRemaining",
			"GetAllBadges",
			"GetOthersWith",
			"GetAwardCount"
	});
	
	/**
	 * Refreshed from ConfigManager at the start of every doGet and read by the four data methods,
	 * so they see the value set by the request that called them. When true, badges or holders
	 * below effective participation level 2 are filtered out.
	 */
	private boolean participationEnabled = false;
	
	
	public void init() throws ServletException{
		super.init();
		
	}
	
	/**
	 * Checks the environment, then routes on Op. A missing data source gives a 500, and a missing
	 * licence gives an empty body. An absent or unknown Op, or a malformed BadgeId, gives a 400.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException{
		
		final String funcName = "doGet";
		
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		// Stored before dispatch because the helpers read the field rather than taking it as a
		// parameter.
		participationEnabled = ConfigManager.participationEnabled();
		
		Writer printwriter = response.getWriter();

		if( datasource == null ){
			datasource = Utils.getDataSource();
		}
		
		if(datasource == null){
			response.sendError(500, "Could not get Profiles Data Source.");
			return;
		}
		
		// Without a FREE licence for the requested host, the response is an empty, closed body
		// with the default status rather than an error.
		if (!Utils.hasLicence(LicenceType.FREE, false, request.getServerName())) {
			printwriter.write("");
			printwriter.close();
			return;
		}
		
		String strReturn = "";
		
		// ContextId is the profile key whose badges are read by the awarded and remaining
		// operations; it is not validated here.
		String userId = request.getParameter("ContextId");
		String locale = request.getParameter("Locale");
		
		String type = request.getParameter("Type");
		// This is the default badge type when none is given; the helpers pass it through as the
		// PROF_NAME filter.
		if(type == null) type = "$LANG.TYPE_BADGES";
		
		final String op = request.getParameter("Op");
		// True only when ContextId is present and equals the profile key in the session. That
		// turns off participation filtering in getAwarded and getRemaining, so viewers see their
		// own badges regardless of their participation settings.
		final boolean isUserSelf = (userId != null? userId.equals(UserUtils.profKeyFromSession(request)):false);
		// A missing NetworkOnly defaults to true. Any present value other than "true" (case
		// ignored) gives false.
		final boolean networkOnly = request.getParameter("NetworkOnly") != null?Boolean.parseBoolean( request.getParameter("NetworkOnly")):true;

		// indexOf returns -1 for a null or unlisted Op, which falls to the default 400. Case
		// numbers are list positions, which is why new operations go at the end of OPS.
		switch(OPS.indexOf(op)) {
			case 0: // getAwarded
				strReturn = getAwarded(userId, isUserSelf, locale, type);
				break;
			case 1: // getRemaining
				strReturn = getRemaining(userId, isUserSelf, locale, type);
				break;
			case 2: // getAllBadges
				strReturn = getAllBadges(userId, isUserSelf, locale, type);
				break;
			case 3: // getOthersWith
				// Zero for both means every holder, starting from the first row. A parse failure
				// in either value resets both rather than keeping the one that was valid.
				int limit = 0;
				int start = 0;
				final String _limit = request.getParameter("Limit");
				final String _start = request.getParameter("Start");
				
				try {
					limit = _limit != null? Integer.parseInt(_limit) : 0;
					start = _start != null? Integer.parseInt(_start) : 0;
				} catch (NumberFormatException e) {
					limit = 0;
					start = 0;
					AwardedBadgeGet.log.logp(Level.WARNING, AwardedBadgeGet.clsName, funcName, 
							"Limit or start was specified but invalid. Fetching all users. This could impact performance. " + e.getMessage(), e);
				}
				
				String badgeId = request.getParameter("BadgeId");
				// Checked only when BadgeId is present. It must be "Badge" followed by exactly six
				// digits, e.g. "Badge000042", with \A and \Z anchoring the whole string.
				if(badgeId != null && !badgeId.matches("\\A(Badge)[0-9]{6}\\Z")) {
					response.sendError(400, "Malformed badge id.");
					return;
				}
				strReturn = getOthersWith(badgeId, type, networkOnly, limit, start).toString();
				break;
			case 4: //getAwardCount
				// Several BadgeIds values may be sent; each one is validated inside getAwardCount.
				final String[] badgeIds = request.getParameterValues("BadgeIds");
				// An absent or non-"true" GetTotalUsers gives false, which leaves totalUsers out
				// of the result.
				final boolean getTotalUsers = Boolean.parseBoolean(request.getParameter("GetTotalUsers"));
				
				strReturn = getAwardCount(badgeIds, type, networkOnly, getTotalUsers).toString();
				break;
			default:
				response.sendError(400, "Invalid operation");
				return;
		}
		
		// Text helpers may return a plain message instead of markup, such as the data source or
		// participation messages, and that message is written with the normal status.
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException{
		// POST is handled exactly like GET and reads the same request parameters.
		doGet(request, response);
	}
	
	/**
	 * Runs getAwarded and then getRemaining, each on its own connection, and wraps the results in
	 * AWARDEDBADGES and REMAININGBADGES elements. A message string returned by either one ends up
	 * inside its wrapper.
	 */
	private String getAllBadges(String userId, boolean isUserSelf, String locale, String type){
		return new StringBuilder().append("<AWARDEDBADGES>").append(getAwarded(userId, isUserSelf, locale, type)).append("</AWARDEDBADGES>")
									.append("<REMAININGBADGES>").append(getRemaining(userId, isUserSelf, locale, type)).append("</REMAININGBADGES>").toString();
	}
	
	/**
	 * Builds markup for badges of the given type that the user has not been awarded. It first
	 * lists the user's Awarded_ property ids, then selects BadgeDefinition rows whose ids are not
	 * in that list. It keeps the rows Utils marks as applicable (and public, when filtering),
	 * merges language text into each, and appends the RemainingBadgeStructure value last.
	 */
	private String getRemaining(String userId, boolean isUserSelf, String locale, String badgeType){
		
		final String funcName = "getRemaining";
		
		StringBuilder strReturn = new StringBuilder();
		
		// A null locale becomes "default", which then serves as both the exact and the base
		// language key.
		if(locale == null){
			locale = "default";
		}
		
		// The base locale is the part before the first hyphen, e.g. "en-US" gives "en"; a locale
		// without a hyphen is its own base.
		final String baseLocale = locale.indexOf("-") != -1 ? locale.substring(0, locale.indexOf("-")) : locale;
		Connection connection;
		
		// Participation is enforced only when someone else's badges are viewed. partPref stays
		// null otherwise, and the short-circuit on filterParticipation keeps it from being
		// dereferenced.
		final boolean filterParticipation = participationEnabled && !isUserSelf;
		
		
		try {

			connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;

			try{
				final ParticipationUserPref partPref;
			    
				partPref = filterParticipation ? UserPrefManager.getInstance().get(userId).getParticipation() : null;
				final String feature = ParticipationUserPref.getFeatureName(badgeType);
					    
				// participation level 2 is public
			    if(filterParticipation && partPref.getEffectiveFeature(feature) < 2){
			    	// When the feature as a whole is below public, the caller gets this sentence
			    	// as the response body instead of any badge markup.
			    	log.logp(Level.SEVERE, clsName, "getRemaining", "This user's participation in " + feature + " is not public");
			    	return "This user's participation in " + feature + " is not public";
			    }
			    
				if( datasource == null ){
					datasource = Utils.getDataSource();
				}
				
				if(datasource == null){
					return "Could not get Profiles Data Source.";
				}				
				
				connection = this.datasource.getConnection();
				String sql;
				
				// The first query collects the PROF_PROPERTY_IDs of the user's awarded badges,
				// still carrying the "Awarded_" prefix, and skips the overall rank category.
				sql = "Select PROF_PROPERTY_ID ";
				sql += "From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID like ? And PROF_KEY = ? And PROF_EXT_KEY <> ? And PROF_NAME = ?";
				
				final ArrayList<String> badgeIds = new ArrayList<String>();
				
				try {
					//Build Awarded Badges List
					statement = connection.prepareStatement(sql);
					statement.setString(1, "Awarded_%");
					statement.setString(2, userId);
					statement.setString(3, "$LANG.CATEGORY_OVERALL_RANK");
					statement.setString(4, badgeType);
				
					resultSet = statement.executeQuery();
					while(resultSet.next()){
						badgeIds.add(resultSet.getString(1));						
					}
				}finally {
					if( resultSet != null ){
						resultSet.close();
					}
					if( statement != null ){
						statement.close();
					}
				
					// Nulled after closing so the outer finally does not close them a second time.
					statement = null;
					resultSet = null;
				}
				

			
				// One placeholder is for the structure row, plus one per awarded badge; with two
				// awarded badges this is "?,?,?". Starting from "?" keeps the IN list non-empty
				// when nothing has been awarded.
				String excludeBadges = "?";
				
				for(int b = 0; b < badgeIds.size(); b++){
					excludeBadges += ",?";
				}
				
				// Each definition row carries three language candidates: the exact locale, the
				// base locale, and the language named by the PROF_NAME of the 'default' row for
				// that badge. Rows marked Deleted are skipped at every level.
				sql = "Select PROF_VALUE_EXTENDED as def, PROF_PROPERTY_ID as awardedId " +
							",(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID And PROF_DATA_TYPE <> '"+"Deleted"+"') as lang" +
							" ,(Select PROF_VALUE_EXTENDED From " +
								"EMPINST.PROFILE_EXTENSIONS"+
								" Where PROF_KEY = ?"+
								" And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID"+
								" And PROF_DATA_TYPE <> '"+"Deleted"+"') as baseLang" +
							" " +
							",(Select PROF_VALUE_EXTENDED From " +
							"EMPINST.PROFILE_EXTENSIONS"+
							" Where PROF_KEY = (Select PROF_NAME from " +"EMPINST.PROFILE_EXTENSIONS"+
							" Where PROF_KEY = '"+"default"+"'"+
							" And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID)"+
							" And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID"+
							" And PROF_DATA_TYPE <> '"+"Deleted"+"') as defaultLang" +
							" From "+"EMPINST.PROFILE_EXTENSIONS PE"+
							" Where PROF_KEY = '"+"BadgeDefinition"+"'"+
							" And PROF_PROPERTY_ID NOT IN ("+excludeBadges+")"+
							" And PROF_DATA_TYPE <> '"+"Deleted"+"'"+
							" And PROF_EXT_KEY <> '$LANG.CATEGORY_OVERALL_RANK'"+
							" And PROF_NAME = ?";
				
				
				
				PreparedStatement s = null;
				try { 
					s = connection.prepareStatement(sql);
					// Parameters are bound in SQL text order: the locale and base locale for the
					// two language subqueries, then the NOT IN list (the BadgeDefinitionStructure
					// row first, then each awarded id), and the badge type last.
					int paramIndex = 1;
					s.setString(paramIndex++, locale);
					s.setString(paramIndex++, baseLocale);
					s.setString(paramIndex++, "BadgeDefinitionStructure");
					for(final String badge:badgeIds){
						// Drops the 8-character "Awarded_" prefix so the id matches definition
						// ids; "Awarded_Badge000123" becomes "Badge000123".
						s.setString(paramIndex++, badge.substring("Awarded_".length()));
					}
					s.setString(paramIndex++, badgeType);
					resultSet = s.executeQuery();
					Blob defBlob;
					Blob langBlob;
					Blob baseLangBlob;
					Blob defaultLangBlob;

					String def;
					String lang;
					String badgeId;
					int indexOfDefTag;

					// Loaded once before the loop. Definitions not in this set are left out even
					// when they have not been awarded.
					final HashSet<String> applicableBadges = Utils.getApplicableBadgeIds(
							userId, badgeType, null);

					while (resultSet.next()) {
						badgeId = resultSet.getString("awardedId");

						// Checked per badge, after the feature-level check above: a badge must be
						// applicable and, when filtering, have a public effective participation of
						// its own.
						if (applicableBadges.contains(badgeId) && (
							!filterParticipation ||
							partPref.getEffectiveBadge(badgeId, badgeType) >= 2
						) ) {
							defBlob = resultSet.getBlob("def");
							langBlob = resultSet.getBlob("lang");
							baseLangBlob = resultSet.getBlob("baseLang");
							defaultLangBlob = resultSet.getBlob("defaultLang");

							def = new String(defBlob.getBytes(1,
									(int) defBlob.length()), "UTF-8");
							// Language text falls back from the exact locale to the base locale to
							// the default language, and stays empty when none of the three exists.
							lang = "";

							if (langBlob != null) {
								lang = new String(langBlob.getBytes(1,
										(int) langBlob.length()), "UTF-8");
							} else if (baseLangBlob != null) {
								lang = new String(baseLangBlob.getBytes(1,
										(int) baseLangBlob.length()), "UTF-8");
							} else if (defaultLangBlob != null) {
								lang = new String(defaultLangBlob.getBytes(1,
										(int) defaultLangBlob.length()),
										"UTF-8");
							}

							// insert the language text before the closing BADGEDEFINITION tag
							indexOfDefTag = def.length()
									- ("BADGEDEFINITION".length() + 3);

							// The offset is the def length minus 18, the length of
							// "</BADGEDEFINITION>", so a 100-character def splits at 82. This only
							// places the text correctly when def ends exactly with that closing
							// tag.
							def = def.substring(0, indexOfDefTag) + lang
									+ def.substring(indexOfDefTag);

							strReturn.append(def);
						}
					}
				} finally {
					if( resultSet != null ){
						resultSet.close();
					}
					if( s != null ){
						s.close();
					}
					// Only resultSet is reset here; statement is still null from the first query's
					// cleanup.
					resultSet = null;
				}
					

				// The third query fetches the shared RemainingBadgeStructure value, stored with
				// that name as both property id and key, and appends it after all the definitions.
				sql = "Select PROF_VALUE_EXTENDED ";
				sql += "From "+"EMPINST.PROFILE_EXTENSIONS ";
				sql += "Where PROF_PROPERTY_ID = ? ";
				sql += "And PROF_KEY = ?";
									
				statement = connection.prepareStatement(sql);
				statement.setString(1, "RemainingBadgeStructure");
				statement.setString(2, "RemainingBadgeStructure");
				
				resultSet = statement.executeQuery();
				if(resultSet.next()){
					Blob blob = resultSet.getBlob(1);
					strReturn.append(new String(blob.getBytes(1, (int) blob.length()), "UTF-8"));
				}				
			}catch(Exception e){
				// Any failure is logged, and strReturn keeps whatever badges were appended before
				// it.
				log.logp(Level.SEVERE, clsName, "getRemaining", "Failed to get Badge Data. Exception: "+e.getLocalizedMessage(), e);
			}finally{
				// Closing can throw SQLException, which is why the whole block sits inside the
				// outer try.
				if (resultSet != null) {
					resultSet.close();
				}
				if( statement != null ){
					statement.close();
				}
				if( connection != null ){
					connection.close();
				}
			}	
	
		}catch (SQLException e1) {
			log.logp(Level.SEVERE, clsName, "getRemaining", "Failed to get Badge Data. Exception: "+e1.getMessage(), e1);
		}
		
		return strReturn.toString();
	}

	/**
	 * Builds markup for the user's awarded badges of the given type in a single query. Each
	 * Awarded_ row is joined with its language text and with definition info from BadgeDefManager,
	 * and the award structure string is appended at the end. Rows lacking definition info, or
	 * below public when filtering, are skipped.
	 */
	private String getAwarded(String userId, boolean isUserSelf, String locale, String badgeType){
		final String funcName = "getAwarded";
		StringBuilder strReturn = new StringBuilder();
		
		if(locale == null){
			locale = "default";
		}
		
		final String baseLocale = locale.indexOf("-") != -1 ? locale.substring(0, locale.indexOf("-")) : locale;

		Connection connection;
		
		PreparedStatement statement;
		ResultSet resultSet;

		try {
			
			connection = null;
			statement  = null;
			resultSet  = null;
			
			try {
				
				if( datasource == null ) {
					datasource = Utils.getDataSource();
				}
				
				if( datasource == null ){
					return "Could not get Profiles Data Source.";
				}
				
				
				// SQL SUBSTR is 1-based, so starting at 8 + 1 = 9 skips the "Awarded_" prefix.
				// "Awarded_Badge000123" yields "Badge000123", capped at 20 characters.
				final int awardedPrefixLength = "Awarded_".length()+1;
				
				connection = datasource.getConnection();
				
				final boolean filterParticipation = participationEnabled && !isUserSelf;
				final ParticipationUserPref partPref = filterParticipation ? 
					UserPrefManager.getInstance().get(userId).getParticipation() : null;
				
				String sql = "Select PE.PROF_VALUE_EXTENDED as def, SUBSTR(PE.PROF_PROPERTY_ID,"+awardedPrefixLength+",20) as awardedId, PE.PROF_PROPERTY_ID" +
					" ,(Select PROF_VALUE_EXTENDED From " + "EMPINST.PROFILE_EXTENSIONS" + 
						" Where PROF_KEY = ?" + // language
						" And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID,"+awardedPrefixLength+",20) "+ // id
						" And PROF_DATA_TYPE <> ?) as lang" +  // Deleted
					" ,(Select PROF_VALUE_EXTENDED From " + "EMPINST.PROFILE_EXTENSIONS" + 
						" Where PROF_KEY = ?" + // base language
						" And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID,"+awardedPrefixLength+",20)" + // id
						" And PROF_DATA_TYPE <> ?) as baseLang" +  //Deleted
					" ,(Select PROF_VALUE_EXTENDED From " + "EMPINST.PROFILE_EXTENSIONS" + 
						" Where PROF_KEY = (Select PROF_NAME from " + "EMPINST.PROFILE_EXTENSIONS" + 
							" Where PROF_KEY = ?" + // default
							" And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID,"+awardedPrefixLength+",20))" +
							" And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID,"+awardedPrefixLength+",20)" + // id
							" And PROF_DATA_TYPE <> ?) as defaultLang" +  // Deleted
					" From "+"EMPINST.PROFILE_EXTENSIONS PE "+
					" Where PROF_PROPERTY_ID like ? "+ // Awarded_%
					" And PROF_KEY = ? "+ // User
					" And PROF_EXT_KEY <> ?" + // $LANG.CATEGORY_OVERALL_RANK
					" And PROF_NAME = ?"; // badgeType
				
				// The SQL is rewritten for the database in use before preparing, and the
				// placeholder order below must still match it.
				sql = Utils.parseDBSpecificSQL(sql);
				
				statement = connection.prepareStatement(sql);

				// Ten parameters are bound in text order. First come the locale, base locale and
				// 'default' key, each paired with "Deleted" for the three language subqueries.
				// Then come the Awarded_ pattern, the user key, the excluded rank category and the
				// badge type.
				statement.setString(1, locale);
				statement.setString(2, "Deleted");
				statement.setString(3, baseLocale);
				statement.setString(4, "Deleted");
				statement.setString(5, "default");
				statement.setString(6, "Deleted");
				statement.setString(7, "Awarded_%");
				statement.setString(8, userId);
				statement.setString(9, "$LANG.CATEGORY_OVERALL_RANK");
				statement.setString(10, badgeType);							
				
				resultSet = statement.executeQuery();
				
				Blob defBlob;
				Blob langBlob;
				Blob baseLangBlob;
				Blob defaultLangBlob;
				
				String def;
				String lang;
				String awardedDefStr;
								
				int indexOfDefTag;
				String badgeId;
				
				while(resultSet.next()){
					// Trimmed before it is used as the lookup key for participation and definition
					// info.
					badgeId = resultSet.getString("awardedId").trim();
					
					// participation level 2 is public
					if(filterParticipation && 
						partPref.getEffectiveBadge(badgeId, badgeType) < 2
					){
						log.logp(Level.FINE, clsName, funcName, 
								"Skipping "+badgeId+" for participation below public.");
						continue;
					}
				
					defBlob = resultSet.getBlob("def");
					langBlob = resultSet.getBlob("lang");
					baseLangBlob = resultSet.getBlob("baseLang");
					defaultLangBlob = resultSet.getBlob("defaultLang");
					
					def = new String(defBlob.getBytes(1, (int) defBlob.length()), "UTF-8");
					// As in getRemaining, language text falls back from exact to base to default
					// language, and is empty when none exists.
					lang = "";

					if(langBlob != null){
						lang = new String(langBlob.getBytes(1, (int) langBlob.length()), "UTF-8");
					}else if(baseLangBlob != null){
						lang = new String(baseLangBlob.getBytes(1, (int) baseLangBlob.length()), "UTF-8");
					}else if(defaultLangBlob != null){
						lang = new String(defaultLangBlob.getBytes(1, (int) defaultLangBlob.length()), "UTF-8");
					}
					
					// Definition details come from BadgeDefManager rather than from the query.
					// Without them the row is dropped with a warning.
					awardedDefStr = BadgeDefManager.getBadgeDefManager().getAwardedDefInfo(badgeId);
					
					if(awardedDefStr == null){
						log.logp(Level.WARNING, 
								clsName, 
								funcName, 
								"Error finding badgeDef for badgeId/badgeType:"+badgeId+"/"+badgeType);
						
						continue;
					}
					
					// insert language text and definition before the closing AWARDEDBADGE tag
					indexOfDefTag = def.length()-("AWARDEDBADGE".length()+3);
					
					// The offset is the def length minus 15, the length of "</AWARDEDBADGE>".
					// Language text and then definition info go just before that tag, so def must
					// end exactly with it.
					def = def.substring(0, indexOfDefTag)+lang+awardedDefStr+def.substring(indexOfDefTag);

					strReturn.append(def);
				}

				// Appended once after the loop, even when no badge rows matched.
				strReturn.append( BadgeDefManager.getBadgeDefManager().getAwardStructureStrFromDB() );
			}catch(Exception e){
				log.logp(Level.SEVERE, clsName, "getAwarded", "Failed to get Badge Data. Exception: "+e.getLocalizedMessage(), e);
			}finally{
				if(resultSet!= null){
					resultSet.close();
				}

				if( statement != null ){
					statement.close();
				}

				if( connection != null ){
					connection.close();
				}

			}	
		}catch (SQLException e1) {
			// Reached only from the closes in the finally block; earlier failures are caught by
			// the inner handler.
			log.logp(Level.SEVERE, clsName, funcName, "Failed to get Badge Data. Exception: "+e1.getMessage());
		}
		
		return strReturn.toString();
	}
	
	/**
	 * getOthersWith get users who have the badge
	 * 
	 * @param {String} badgeId
	 * @param {String} type the badge type
	 * @param {boolean} network whether to limit to the current user's network
	 * @param {Int} limit the maximum number of users to retrieve, 0 for all
	 * @param {Int} start the index of the first user to return 
	 * 
	 * @return {Object} users who have the badge in the following SRO 
	 * {network|everyone:{badgeId:{users:[{name, guid}, {name, guid}]}}}
	 */
	private JSONObject getOthersWith(String badgeId, String type, boolean network, int limit, int start){
		final String funcName = "getOthersWith";
		final String badgeIdProp = "badgeId";
		final String nameProp = "name";
		final String guidProp = "guid";
		final String usersProp = "users";
		final JSONObject result = new JSONObject(); // SRO: schema response object
		Connection connection;
		PreparedStatement statement;
		ResultSet resultSet;
		
		try {

			connection = null;
			statement  = null;
			resultSet  = null;
			
			if(log.isLoggable(Level.FINEST)) log.logp(Level.FINEST, clsName, funcName, "arguments " + "badgeId " + badgeId + " network " + network + " limit " + limit + " start " + start);
			
			try { 
				
				
				/*
				 * Network constraint is applied by appending the following constraint to the generic SQL statement
				 * ' AND EMPLOYEE.PROF_KEY IN (<network keys> UNION ALL <user key>)'
				 */
				final String netGUID = network ? UserUtils.getCurrentUserProfGUID() : null;
				
				
				if( datasource == null ){
					datasource = Utils.getDataSource();
				}
				if( datasource == null ){
					log.logp(Level.SEVERE, clsName, funcName, "Could not get Profiles Data Source.");
					return new JSONObject();
				}
				connection = datasource.getConnection();
				String sql;
				// The network is the current user's profile plus every target of a connection with
				// PROF_STATUS 1 from that profile.
				final String networkKeys =      network ?
					"Select PROF_TARGET_KEY From "+"EMPINST.PROF_CONNECTIONS Where PROF_SOURCE_KEY IN (Select PROF_KEY From "+"EMPINST.EMPLOYEE Where PROF_GUID = '"+netGUID+"')" +
					" And PROF_STATUS = 1" +
					" UNION ALL" +
					" Select PROF_KEY From "+"EMPINST.EMPLOYEE Where PROF_GUID = '"+netGUID+"'"
				: null;
				

				// When participation is on, the user query is wrapped and LEFT JOINed to each
				// user's preference row, so users without a preference row still appear, with a
				// null userPref.
				final String selectUserPrefs = "SELECT PE.key as key, PREFS.PROF_VALUE_EXTENDED as userPref, badgeId, name, guid From (";
				final String joinUserPrefs = ") PE LEFT JOIN (SELECT PROF_KEY, PROF_VALUE_EXTENDED FROM "
					+ "EMPINST" + ".PROFILE_EXTENSIONS "
					+ "WHERE PROF_PROPERTY_ID = 'KudosUserPref') PREFS "
					+ "ON PE.key = PREFS.PROF_KEY";
				// Lists one row per holder of the badge, with display name and GUID. Rows are
				// sorted by display name, so paging with start and limit follows that order.
				final String selectUsers = 
					"SELECT "
						+ "EMPINST" + ".PROFILE_EXTENSIONS.PROF_KEY as key, "
						+ "EMPINST" + ".PROFILE_EXTENSIONS.PROF_PROPERTY_ID AS " + badgeIdProp + ", "
						+ Utils.getDisplayNameCol()+" AS " + nameProp + ", "
						+ "EMPINST" + ".EMPLOYEE" + "." + "PROF_GUID" + " AS " + guidProp
					+ " FROM "
						+ "EMPINST" + ".PROFILE_EXTENSIONS" + ", "
						+ "EMPINST" + ".EMPLOYEE"
					+ " WHERE "
						+ "EMPINST" + ".EMPLOYEE" + "." + "PROF_KEY" + " = "
						+ "EMPINST" + ".PROFILE_EXTENSIONS" + "." + "PROF_KEY"
						+ " AND PROF_PROPERTY_ID = ? "
						+ (network ? " AND "+"EMPINST"+".EMPLOYEE.PROF_KEY IN ("+networkKeys+")" : "")
					+ " ORDER BY " + Utils.getDisplayNameCol() + " ASC";
				
				if ( participationEnabled ) {
				    sql = selectUserPrefs + selectUsers + joinUserPrefs;
				} else {
				    sql = selectUsers;
				}
					
				sql = Utils.parseDBSpecificSQL(sql);												
				log.logp(Level.FINE, clsName, funcName, "SQL: " + sql);
												
				statement = connection.prepareStatement(sql);
				// The single placeholder is the awarded property id; "Badge000042" becomes
				// "Awarded_Badge000042".
				statement.setString(1, new StringBuilder().append("Awarded_").append(badgeId).toString());
				
				resultSet = statement.executeQuery();
				
				
				// {network}
				final JSONObject scope = new JSONObject();
				// The result shape is built before any rows are read, so a badge with no visible
				// holders still returns an empty users array.
				result.put(network?"network":"everyone", scope);
				
				// {badgeId}
				final JSONObject badge = new JSONObject();
				final JSONArray users = new JSONArray();
				scope.put(badgeId, badge);
				badge.put(usersProp, users);
				
				int i = 0;
				
				// Skips start raw rows before any participation check, so hidden users count
				// toward the offset. If the rows run out, the list is simply left empty.
				for(int k = 0; k < start; k++) {
					if ( !resultSet.next() ) {
						break;
					}
				}
				

				// A limit of 0 means no cap. Otherwise i counts only the users actually added;
				// with limit 10 and one hidden user among the first eleven rows, eleven rows are
				// read.
				for(; (limit == 0 || i < limit) && resultSet.next(); i++){
					// if user prefs are turned on, only get participating users
					if ( participationEnabled ) {
						final boolean above = UserPref.make(resultSet.getBlob("userPref")).getParticipation().
					    	getEffectiveBadge(badgeId, type) >= 2;
						
						if ( !above ) {
							log.logp(Level.FINEST, clsName, funcName, "Removing user" + resultSet.getString(nameProp) + " for less than public participation");
							// Undoes the loop's i++ so that a hidden user does not use up a place
							// in the limit.
							i--;
							continue;
						}
					}
					
					// {user1}
					final JSONObject user = new JSONObject();
					user.put(nameProp, resultSet.getString(nameProp));
					user.put(guidProp, resultSet.getString(guidProp));
 
					// append adds to the users array that is already stored under that key.
					badge.append(usersProp, user);
				} 
				
				if(log.isLoggable(Level.FINEST)) log.logp(Level.FINEST, clsName, funcName, "Result: " + result);
				
				return result;
				
			}catch(Exception e){
				log.logp(Level.SEVERE, clsName, funcName, "Failed to get others with badge data. Exception: "+e.getLocalizedMessage(), e);
			}finally{
				if ( resultSet != null ) {
					resultSet.close();
				}
				if( statement != null ){
					statement.close();
				}
				if( connection != null ){
					connection.close();
				}
			}	
				
		}catch (SQLException e1) {
			log.logp(Level.SEVERE, clsName, funcName, "Failed to get others with badge data. Exception: "+e1.getMessage());
		}	
		
		// After an exception, result holds whatever was put in it beforehand, possibly nothing.
		return result;
	}
	
	/**
	 * Get map of awarded users per badge
	 * 
	 * getAwardCount gets the number of users with awarded badges, optionally
	 * restricted to a social network. This will do the same thing as getOthersWith,
	 * but in a much more condensed output format.
	 * 
	 * @param badgeIds
	 * @param type the badge type
	 * @param network
	 * @param getTotalUsers used to decide whether or not to include the total
	 * number of badge users.
	 * @return {Object} counts awarded users for each badge in the following SRO 
	 * {network|everyone:{badgeId:{awardedUsers:n}, badgeId2:{awardedUsers:n2}, totalUsers:n}}
	 */
	private JSONObject getAwardCount(String[] badgeIds, String type, boolean network, boolean getTotalUsers){
		final String funcName = "getAwardCount";
		final String totalUsersProp = "totalUsers";
		final String awardedUsersProp = "awardedUsers";
		final String badgeIdProp = "badgeId";
		final String keyProp = "key";
		JSONObject result = new JSONObject();
		Connection connection;
		PreparedStatement statement;
		ResultSet resultSet;
		
		try {
			connection = null;
			statement  = null;
			resultSet  = null;
			
			try { 
				// A null BadgeIds array throws here, and the handler below turns that into an
				// empty result. Each id is checked against the same six-digit pattern as in doGet
				// before it is inlined into the SQL.
				for(final String id : badgeIds) {
					if(!id.matches("\\A(Badge)[0-9]{6}\\Z")) {
						throw new Exception("Malformed badge id.");
					}
				}
				// For example, {"Badge000001","Badge000002"} becomes
				// 'Awarded_Badge000001','Awarded_Badge000002'.
				final String badgeIdsString = new StringBuilder().append("'Awarded_")
						.append(StringUtils.join(badgeIds, "','Awarded_")).append("'").toString();
													
				if( datasource == null ){
					datasource = Utils.getDataSource();
				}
				if( datasource == null ){
					log.logp(Level.SEVERE, clsName, funcName, "Could not get Profiles Data Source.");
					return new JSONObject();
				}
				connection = datasource.getConnection();
				String sql;
				final String netGUID = network ? UserUtils.getCurrentUserProfGUID() : null;
				final String networkKeys =      network ?
					"Select PROF_TARGET_KEY From "+"EMPINST.PROF_CONNECTIONS Where PROF_SOURCE_KEY IN (Select PROF_KEY From "+"EMPINST.EMPLOYEE Where PROF_GUID = '"+netGUID+"')" +
					" And PROF_STATUS = 1" +
					" UNION ALL" +
					" Select PROF_KEY From "+"EMPINST.EMPLOYEE Where PROF_GUID = '"+netGUID+"'"
				: null;
				
				// The same LEFT JOIN wrapping as in getOthersWith, keeping only the key, badge id
				// and preference.
				final String selectUserPrefs = "SELECT PE.key as key, PE.badgeId as badgeId, PREFS.PROF_VALUE_EXTENDED as userPref From (";
				final String joinUserPrefs = ") PE LEFT JOIN (SELECT PROF_KEY, PROF_VALUE_EXTENDED FROM "
					+ "EMPINST" + ".PROFILE_EXTENSIONS "
					+ "WHERE PROF_PROPERTY_ID = 'KudosUserPref') PREFS "
					+ "ON PE.key = PREFS.PROF_KEY";
				// Yields one row per pair of user and requested badge, with no ordering, since
				// only counts are needed.
				final String badgeSelect =
					"SELECT "
					+ "EMPINST" + ".EMPLOYEE.PROF_KEY AS " + keyProp + ", "
					+ " PROF_PROPERTY_ID AS " + badgeIdProp
					+ " FROM "
						+ "EMPINST" + ".PROFILE_EXTENSIONS" + ", "
						+ "EMPINST" + ".EMPLOYEE"
					+ " WHERE "
						+ "EMPINST" + ".EMPLOYEE" + "." + "PROF_KEY" + " = "
						+ "EMPINST" + ".PROFILE_EXTENSIONS" + "." + "PROF_KEY"
						+ " AND PROF_PROPERTY_ID IN (" + badgeIdsString + ")"
						+ (network ? " AND "+"EMPINST"+".EMPLOYEE.PROF_KEY IN ("+networkKeys+")" : "");
				
				if(participationEnabled) {
					sql = selectUserPrefs + badgeSelect + joinUserPrefs;
				} else {
					sql = badgeSelect;
				}
				
				sql = Utils.parseDBSpecificSQL(sql);
				if(log.isLoggable(Level.FINEST)) log.logp(Level.FINEST, clsName, funcName, "SQL: " + sql);
				statement = connection.prepareStatement(sql);
				resultSet = statement.executeQuery();
				
				final JSONObject scope = new JSONObject();
				result.put(network?"network":"everyone", scope);
				final HashMap<String, Integer> counts = new HashMap<String, Integer>();
				
				// Every requested id starts at zero so that badges with no holders are still
				// reported. Repeated ids share one entry.
				for(String id : badgeIds) {
					counts.put(id, 0);
				}
				while(resultSet.next()) {
					String badgeId = resultSet.getString(badgeIdProp);
					// Strips "Awarded_" so the id matches a key seeded above. Rows come only from
					// the IN list, so the get below finds an existing count.
					badgeId = badgeId.substring("Awarded_".length());
				    
					if(participationEnabled) {
						final UserPref pref = UserPref.make(resultSet.getBlob("userPref"));
						final int level = pref.getParticipation().getEffectiveBadge(badgeId, type);
						// participation level 2 is public
				    	if(level < 2) {
				    		continue;
				    	}
					}
					
				    final Integer count = counts.get(badgeId);
					counts.put(badgeId, count + 1);
				}
				
				// Each count becomes {awardedUsers:n} under its badge id in the scope object;
				// HashMap gives the keys no set order.
				for(Map.Entry<String, Integer> entry : counts.entrySet()) {
					final JSONObject badge = new JSONObject();
					badge.put(awardedUsersProp, entry.getValue());
					scope.put(entry.getKey(), badge);
				}
				
				if(getTotalUsers) {
					// Adds a totalUsers number beside the badge entries, using the same network
					// choice.
					scope.put(totalUsersProp, getTotalBadgesUsers(network));
				}				
				
			}catch(Exception e){
				log.logp(Level.SEVERE, clsName, funcName, "Failed to get others with badge data. Exception: "+e.getLocalizedMessage(), e);
			}finally{
				if(resultSet != null) {
					resultSet.close();
				}
				if(statement != null) {
					statement.close();
				}
				if(connection != null) {
					connection.close();
				}
			}	
				
		}catch (SQLException e1) {
			log.logp(Level.SEVERE, clsName, funcName, "Failed to get others with badge data. Exception: "+e1.getMessage());
		}	
		
		return result;		
	}
	
	/**
	 * getTotalBadgesUsers gets the number of users eligible for badges,
	 * optionally limited to the current user's network.
	 * 
	 * @param network whether to limit to own network or service-wide
	 * @return the number of eligible users
	 */
	public static int getTotalBadgesUsers(boolean network) {
		final String funcName = "getTotalBadgesUsers";
		// Both exclusions apply only in the network branch; the service-wide count comes from
		// GroupsManager alone.
		final boolean exclInactive = ConfigManager.getInactiveOpt("$LANG.TYPE_BADGES");
		// External users are excluded only when both the version check and the config flag hold.
		final boolean exclExternal = Utils.getConnVersion() >= 3 && ConfigManager.excludeExternalUsersFromBadges();
		
		if (!network) {
			return GroupsManager.getEligibleCount();
		}
		final String netGUID = UserUtils.getCurrentUserProfGUID();
		final String networkKeys =      
			"Select PROF_TARGET_KEY From "+"EMPINST.PROF_CONNECTIONS Where PROF_SOURCE_KEY IN (Select PROF_KEY From "+"EMPINST.EMPLOYEE Where PROF_GUID = '"+netGUID+"')" +
			" And PROF_STATUS = 1" +
			" UNION ALL" +
			" Select PROF_KEY From "+"EMPINST.EMPLOYEE Where PROF_GUID = '"+netGUID+"'";
		
		// WHERE 1=1 lets each optional AND clause be appended without tracking which one comes
		// first.
		String sql = "SELECT PROF_KEY "
				+	 "FROM " + "EMPINST" + ".EMPLOYEE emp "
				+    "WHERE 1=1 "
				+    (exclExternal ? " AND emp.PROF_MODE\t= 0" : "")
				+    (exclInactive ? " AND emp.PROF_STATE = 0" : "")
				+	 " AND emp."+ "PROF_KEY"+" IN ("+networkKeys+")";
		
		if(log.isLoggable(Level.FINEST)) log.logp(Level.FINEST, clsName, funcName, "SQL: " + sql);
		final HashSet<String> users = 
			Utils.getSqlHashSet(sql, null);		
		// Keys that GroupsManager lists as excluded are removed after the query, and the size of
		// the remaining set is the count.
		users.removeAll(GroupsManager.getExcludedUserKeys());
		return users.size();
	}
}
