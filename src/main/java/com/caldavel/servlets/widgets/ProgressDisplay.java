package com.caldavel.servlets.widgets;

import com.caldavel.utils.BadgeDefManager;
import com.caldavel.utils.CategoriesManager;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.UserPrefManager;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;
import com.caldavel.utils.model.ParticipationUserPref;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves badge progress as JSON. Op=GetOverPro returns overall rank progress and Op=GetCatPro
 * returns per-category progress for the profile given by Id.
 */
public class ProgressDisplay extends HttpServlet implements Servlet {

	private static final long serialVersionUID = -6651733878001346720L;
	private static final String clsName = "Kudos_ProgressDisplay"; //$NON-NLS-1$
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets.ProgressDisplay"); //$NON-NLS-1$

	private DataSource datasource = null;
	private static final List<String> OPS = Arrays.asList(new String[] {"GetOverPro", "GetCatPro"}); //$NON-NLS-1$ //$NON-NLS-2$
	private boolean participationEnabled=false;
	
	public void init() throws ServletException {
		super.init();
	}

	public DataSource getDataSource() {
		// The data source is looked up lazily and cached once found. Each call while it is still
		// missing logs again.
		if (datasource == null) {
			datasource = Utils.getDataSource();
		}

		if (datasource == null) {
			log.logp(
					Level.SEVERE,
					clsName,
					"getDataSource", "Could not get Profiles Data Source."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return datasource;
	}

	/**
	 *
	 * <p>
	 * Dispatches the requested operation (Op): overall progress or category
	 * progress for the profile given by Id
	 * </p>
	 *
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		//Set encoding. Calling setContentType after setCharacterEncoding does not override charset
		request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		response.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
	    PrintWriter printwriter = response.getWriter();
	    participationEnabled = ConfigManager.participationEnabled();

		getDataSource();

		if (null == datasource) { // Unable to get the Data Source
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Could not get Profiles Data Source."); //$NON-NLS-1$
			return;
		}

		//Create return string
		String strReturn = ""; //$NON-NLS-1$

		String op = request.getParameter("Op"); //$NON-NLS-1$
		String uId = request.getParameter("Id"); //$NON-NLS-1$
		String badgeType = request.getParameter("Type"); //$NON-NLS-1$
		// Without an Id the viewer is never treated as the owner.
		boolean isUserSelf = (uId!=null)?uId.equals(UserUtils.profKeyFromSession(request)) : false;

		// An absent or unknown Op gives index -1 and a 400 response.
		switch (OPS.indexOf(op)) {
		case 0:
			// getOverallProgress writes the response itself, so strReturn stays empty on this
			// path.
			getOverallProgress(request, response);
			break;
		case 1:
			strReturn = getCategoryProgress(uId, isUserSelf, badgeType, false);
			break;
		default:
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"Invalid operation"); //$NON-NLS-1$
			return;
		}

		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}

	/**
	 * <p>
	 * Builds a JSON array with the badge progress per category for
	 * $LANG.TYPE_BADGES. Each entry is the category info with
	 * <ul>
	 * <li>progress (number of awarded badges)
	 * <li>max (number of badges counted for the category)
	 * </ul>
	 * CATEGORY_OVERALL_RANK is excluded.
	 * </p>
	 * 
	 * @param uId
	 *            profKey of the user
	 * @param isUserSelf
	 *            true if the viewer owns the profile
	 * @param breakDown
	 *            BOOLEAN Used to determine if the return set is being used for
	 *            the overall breakdown
	 * 
	 * @return String JSON
	 */
	public String getCategoryProgress(String uId, boolean isUserSelf, boolean breakDown) {
		
		return getCategoryProgress(uId,isUserSelf, "$LANG.TYPE_BADGES", breakDown); //$NON-NLS-1$
		
	}

	/**
	 * A null badgeType falls back to $LANG.TYPE_BADGES.
	 */
	public String getCategoryProgress(String uId, boolean isUserSelf, String badgeType, boolean breakDown) {
		String funcName = "getCategoryProgress"; //$NON-NLS-1$
		badgeType = (badgeType == null)?"$LANG.TYPE_BADGES":badgeType; //$NON-NLS-1$
		
		JSONArray contentArr = new JSONArray();
		// The inner catch only logs, so a failure returns the array as built so far, usually "[]".
		// The outer catch covers errors thrown while closing resources.
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;

			try {
				//Get connection from data source
				connection = getDataSource().getConnection();
				HashMap<String, Integer> progressMap = new HashMap<String, Integer>();
				HashMap<String, Integer> maxMap = new HashMap<String, Integer>();
				
				//Using participation so viewer is not the owner of this profile and
				//do not include the not participating badges
				boolean filterParticipation = (participationEnabled)? !isUserSelf:false;

				// get the badge definitions of badgeType, each flagged with
				// whether it has been awarded to the user
				String sql = "SELECT " //$NON-NLS-1$
						+ "\tPROF_EXT_KEY as category, defs.PROF_PROPERTY_ID as badgeId," //$NON-NLS-1$
						+ "\tCASE WHEN awarded.badgeId IS NULL THEN '0' ELSE '1' END as progress " //$NON-NLS-1$
						+ "From EMPINST.PROFILE_EXTENSIONS defs " //$NON-NLS-1$
						+ "LEFT JOIN (SELECT SUBSTR(PROF_PROPERTY_ID," + ("Awarded_".length() + 1) + ",20) as badgeId " //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
						+ "\tFROM EMPINST.PROFILE_EXTENSIONS " //$NON-NLS-1$
						+ "\tWHERE PROF_PROPERTY_ID like 'Awarded_%' " //$NON-NLS-1$
						+ "\tAND PROF_KEY = ?) as awarded " //$NON-NLS-1$
						+ "ON defs.PROF_PROPERTY_ID = awarded.badgeId "//$NON-NLS-1$
						+ "Where PROF_KEY = 'BadgeDefinition' " //$NON-NLS-1$
						+ "And PROF_DATA_TYPE <> 'Deleted' " //$NON-NLS-1$
						+ "And PROF_EXT_KEY <> '$LANG.CATEGORY_OVERALL_RANK' " //$NON-NLS-1$
						+ "And PROF_NAME = ?"; //$NON-NLS-1$

				log.logp(Level.FINE, clsName, funcName, "SQL:" + sql); //$NON-NLS-1$

				// Prepare sql by handling specific db needs like Oracle requirements
				sql = Utils.parseDBSpecificSQL(sql);

				// Create a statement using the connection.
				statement = connection.prepareStatement(sql);
				statement.setString(1, uId);
				statement.setString(2, badgeType);

				// Execute SQL and get the result set
				resultSet = statement.executeQuery();

				int totalBadgesAchieved = 0;
				int totalNumBadges = 0;
				String category, badgeId;
				boolean awarded;
				//iterate through resultSet, keep track of progress by category
				ParticipationUserPref partPref = (filterParticipation?UserPrefManager.getInstance().get(uId).getParticipation():null);

				HashMap<String,HashSet<String>> applicableIdsByCat = new HashMap<String,HashSet<String>>();

				while (resultSet.next()) {
					category = resultSet.getString("category"); //$NON-NLS-1$
					badgeId = resultSet.getString("badgeId"); //$NON-NLS-1$
					awarded = resultSet.getInt("progress") == 1; //$NON-NLS-1$

					// Rows without a category are not counted anywhere.
					if ((category == null) || (category.length() == 0)) {// If invalid category, do not process row
						continue;
					}
					// Strip the $LANG. marker so the keys match the category ids from
					// CategoriesManager at the id lookup below.
					category = category.replaceFirst("\\$LANG\\.", ""); //$NON-NLS-1$ //$NON-NLS-2$ //remove $LANG. marker from category

					// The first row of a category starts both counters at zero and fetches its
					// applicable badge ids once. Later rows reuse that set.
					if (!applicableIdsByCat.containsKey(category)) {
						progressMap.put(category, 0);
						maxMap.put(category, 0);
						HashSet<String> categoryBadges = Utils.getApplicableBadgeIds(uId, badgeType, category);
						applicableIdsByCat.put(category, categoryBadges);
						
						//Do not count badges that user does not participate in
						if (filterParticipation){
							for (Iterator<String> it = categoryBadges.iterator(); it.hasNext();){
								String id = it.next();
								// Badges whose effective participation value is below 2 are left
								// out of the max for viewers who are not the owner.
								if (partPref.getEffectiveBadge(id, badgeType)<2){
									it.remove();
								}
							}
						}
					}
					
					// An awarded badge is always counted, even if it is outside the applicable set
					// or the participation filter. Unawarded badges count toward max only when
					// applicable.
					if(!awarded && !applicableIdsByCat.get(category).contains(badgeId)){
						continue;
					}
					if (awarded) {
						progressMap.put(category, progressMap.get(category) + 1);
					}
					maxMap.put(category, maxMap.get(category) + 1);
				}

				for (String key : progressMap.keySet()) {
					int max = maxMap.get(key);
					int progress = progressMap.get(key);
					totalBadgesAchieved += progress;
					totalNumBadges += max;
				}

				// The combined CATEGORY_ALL totals are added only for the carousel view and only
				// when some badge was counted. They appear in the output only if the categories
				// info has an entry with that id.
				if ((totalNumBadges != 0) && !breakDown) {
					String name = "$LANG.CATEGORY_ALL".replaceFirst("\\$LANG\\.", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //remove $LANG. marker from category
					progressMap.put(name, totalBadgesAchieved);
					maxMap.put(name, totalNumBadges);
				}

				for (String key : progressMap.keySet()) {
					log.logp(Level.FINEST, clsName, funcName, key + " " //$NON-NLS-1$
							+ progressMap.get(key));
				}

				JSONArray catsInfo = new JSONArray(CategoriesManager.getCategoryManager().getCategoriesInfo().toString());
				boolean showInLeaderboard, showInCarousel;
				String id; int max;
				// Add to content array for return.
				for(int i=0; i< catsInfo.length(); i++){
					JSONObject catInfo = catsInfo.getJSONObject(i);
					showInLeaderboard = true;
					showInCarousel = true;
					//For awards, use the carousel flag for awards
					try{
						// Awards read "carouselAward" instead of "carousel". A missing flag leaves
						// the default of true.
						showInCarousel = catInfo.getBoolean("carousel" + ((badgeType.equals("$LANG.TYPE_AWARDS"))? "Award" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}catch (JSONException je){ //tags not present
					} 
					try{
						showInLeaderboard = catInfo.getBoolean("leaderboard"); //$NON-NLS-1$
					}catch (JSONException je){ //tags not present
					} 
					// The breakdown view is filtered by the leaderboard flag, the carousel view by
					// the carousel flag. Categories that end with max 0 are omitted.
					if (((breakDown && showInLeaderboard) || ((!breakDown && showInCarousel) ))) {
						id = catInfo.getString("id");
						if (maxMap.containsKey(id) && progressMap.containsKey(id)){
							max = maxMap.get(id);
							if ((max > 0)){
								int progress = progressMap.get(id);
								if ((progress > max)){
									max = progress;
								}
								catInfo.put("progress", progress); //$NON-NLS-1$
								catInfo.put("max", max); //$NON-NLS-1$
								contentArr.put(catInfo);	
							}
						}
					}
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName,
						"Failed to get categories progress Data. Exception: "
								+ e.getLocalizedMessage(), e);
			} finally {
				// Close resources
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
			log.logp(Level.SEVERE, clsName, funcName,
					"Failed to get categories Data. Exception: "
							+ e.getMessage(), e);
		}
		return contentArr.toString();
	}

	/**
	 * <p>
	 * Gets overall progress for the user given by Id: name, rank as number
	 * and string, and progress towards the next rank
	 * </p>
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws IOException
	 *             if an I/O error occurs
	 */

	private void getOverallProgress(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String funcName = "getOverallProgress"; //$NON-NLS-1$
		response.setContentType("application/json"); //$NON-NLS-1$
		// Set character encoding
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		Writer printwriter = response.getWriter();

		String strReturn = ""; //$NON-NLS-1$

		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;

			try {
				//Get URL parms
				String uId = request.getParameter("Id"); //$NON-NLS-1$
				String locale = request.getParameter("Locale");//$NON-NLS-1$ 
				// "en-US" becomes "en"; a locale without a dash is used as is.
				String baseLocale = (locale == null)? null : (locale.indexOf("-")!=-1)?locale.substring(0, locale.indexOf("-")): locale; //$NON-NLS-1$ //$NON-NLS-2$


				//Get connection from data source
				connection = getDataSource().getConnection();

				// get current rank blob, progress, badgeId, display name, next rank blob and the localized texts
				int awardedPrefixLength = "Awarded_".length()+1; //$NON-NLS-1$
				// SUBSTR is 1-based, so starting at "Awarded_".length() + 1 = 9 skips the
				// 8-character prefix; "Awarded_B7" yields "B7" (at most 20 characters). progress
				// drops the last two characters of PROF_VALUE before the cast, so "1234" becomes
				// 12. nextRankBlob is the overall-rank definition whose PROF_VALUE is one more
				// than the current badge's; its cast comes after the filters, as other
				// definitions hold an empty PROF_VALUE.
				String sql = "Select PROF_VALUE_EXTENDED as currentRankBlob, " //$NON-NLS-1$
						+ "CAST(SUBSTR(PROF_VALUE,1,LENGTH(PROF_VALUE)" //$NON-NLS-1$
						+ "-2) AS INT) as progress, PROF_PROPERTY_ID, SUBSTR(PROF_PROPERTY_ID," + awardedPrefixLength + ",20) as badgeId," //$NON-NLS-1$ //$NON-NLS-2$
						+ " (Select " + Utils.getDisplayNameCol() + " From EMPINST.EMPLOYEE Where PROF_KEY" //$NON-NLS-1$ //$NON-NLS-2$
						+ " = ?) as name" //$NON-NLS-1$
						+ " ," + "(Select PROF_VALUE_EXTENDED" //$NON-NLS-1$ //$NON-NLS-2$
						+ " from EMPINST.PROFILE_EXTENSIONS" //$NON-NLS-1$
						+ " Where PROF_KEY = 'BadgeDefinition'" //$NON-NLS-1$
						+ " And PROF_NAME = '$LANG.TYPE_BADGES'" //$NON-NLS-1$
						+ " And PROF_DATA_TYPE <> 'Deleted'" //$NON-NLS-1$
						+ " And PROF_EXT_KEY = '$LANG.CATEGORY_OVERALL_RANK'" //$NON-NLS-1$
						+ " And CAST(PROF_VALUE AS INT)" //$NON-NLS-1$
						+ " = ((Select CAST(PROF_VALUE AS INT)" //$NON-NLS-1$
						+ " from EMPINST.PROFILE_EXTENSIONS" //$NON-NLS-1$
						+ " Where PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID," + awardedPrefixLength + ",20)" //$NON-NLS-1$ //$NON-NLS-2$
						+ " And PROF_KEY = 'BadgeDefinition')" //$NON-NLS-1$
						+ " + 1))" //$NON-NLS-1$
						+ " as nextRankBlob" //$NON-NLS-1$
						+ " ," + "(Select PROF_VALUE_EXTENDED From " //$NON-NLS-1$ //$NON-NLS-2$
						+ "EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ?" //$NON-NLS-1$
						+ " And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID," + awardedPrefixLength + ",20))" //$NON-NLS-1$ //$NON-NLS-2$
						+ " as lang" //$NON-NLS-1$
						+ " ," + "(Select PROF_VALUE_EXTENDED From " //$NON-NLS-1$ //$NON-NLS-2$
						+ "EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ?" //$NON-NLS-1$
						+ " And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID," + awardedPrefixLength + ",20))" //$NON-NLS-1$ //$NON-NLS-2$
						+ " as baseLang" //$NON-NLS-1$
						+ " ," + "(Select PROF_VALUE_EXTENDED From " //$NON-NLS-1$ //$NON-NLS-2$
						+ "EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = (Select PROF_NAME From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'default'" //$NON-NLS-1$
						+ " And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID," + awardedPrefixLength + ",20))" //$NON-NLS-1$ //$NON-NLS-2$
						+ " And PROF_PROPERTY_ID = SUBSTR(PE.PROF_PROPERTY_ID," + awardedPrefixLength + ",20))" //$NON-NLS-1$ //$NON-NLS-2$
						+ " as defaultLang" //$NON-NLS-1$	
						+ " From EMPINST.PROFILE_EXTENSIONS PE" //$NON-NLS-1$
						+ " Where PROF_KEY = ?" //$NON-NLS-1$
						+ " And PROF_PROPERTY_ID Like 'Awarded_%'" //$NON-NLS-1$
						+ " And PROF_EXT_KEY = '$LANG.CATEGORY_OVERALL_RANK'"; //$NON-NLS-1$

				// Prepare sql by handling specific db needs like Oracle requirements
				sql = Utils.parseDBSpecificSQL(sql);

				// Create a statement using the connection.
				statement = connection.prepareStatement(sql);
				// The bind order follows the placeholders: the name subquery, lang (full locale),
				// baseLang (base locale), then the outer WHERE.
				statement.setString(1, uId);
				statement.setString(2, locale);
				statement.setString(3, baseLocale);
				statement.setString(4, uId);

				// Execute SQL and get the result set
				resultSet = statement.executeQuery();

				// Add to content array for return.
				strReturn = ""; //$NON-NLS-1$
				String rankXml="", nextRankXml="";
				String name = "";
				int progress = 0;
								
				// Only the first matching overall-rank row is used.
				if (resultSet.next()) {
					progress = resultSet.getInt("progress"); //$NON-NLS-1$
					name = resultSet.getString("name");
					String badgeId = resultSet.getString("badgeId");//$NON-NLS-1$
					
					Blob nextRankBlob = resultSet.getBlob("nextRankBlob");//$NON-NLS-1$ 
					if (nextRankBlob!=null){
						nextRankXml = new String(nextRankBlob.getBytes(1l, (int)nextRankBlob.length()), "UTF-8"); //$NON-NLS-1$
					}
				
					Blob currentBlob = resultSet.getBlob("currentRankBlob");	//$NON-NLS-1$
					
					Blob langBlob = resultSet.getBlob("lang");	//$NON-NLS-1$
					Blob baseLangBlob = resultSet.getBlob("baseLang");	//$NON-NLS-1$
					Blob defaultLangBlob = resultSet.getBlob("defaultLang");	//$NON-NLS-1$
					if (currentBlob!=null){
						rankXml = new String(currentBlob.getBytes(1l, (int)currentBlob.length()), "UTF-8"); //$NON-NLS-1$
						String lang = "";
						// Localized text falls back from the full locale to the base language and
						// then to the 'default' entry. If none exists, nothing is inserted.
						if (langBlob!=null){
							lang = new String(langBlob.getBytes(1l, (int)langBlob.length()), "UTF-8"); //$NON-NLS-1$
						}else if (baseLangBlob!=null){
							lang = new String(baseLangBlob.getBytes(1l, (int)baseLangBlob.length()), "UTF-8"); //$NON-NLS-1$	
						}else if (defaultLangBlob!=null){
							lang = new String(defaultLangBlob.getBytes(1l, (int)defaultLangBlob.length()), "UTF-8"); //$NON-NLS-1$	
						}
						String awardedDefStr = BadgeDefManager.getBadgeDefManager().getAwardedDefInfo(badgeId);
						
						// insert the localized text and definition info before the closing AWARDEDBADGE tag
						int indexOfDefTag = rankXml.length()-(("AWARDEDBADGE".length() + 3)); //$NON-NLS-1$
						rankXml = rankXml.substring(0,indexOfDefTag) + lang + ((awardedDefStr==null)? "" : awardedDefStr) + rankXml.substring(indexOfDefTag);
					}
				}
				
				//Markup if no rankXml left or dataBlob does not exist
				if (rankXml.length() == 0) {
					
					strReturn += "{" + "\"name\":\"" + "\"," + "\"rank\":\"" + "\"," + "\"ProgressBars\":[]," + "\"rankImage\":\"" + "\"" + "}";
					printwriter.write(strReturn);
					printwriter.flush();
					printwriter.close();
					return;
				}
				
				int rank = getRank(progress);
				if (rank == 0) {
					throw new SQLException("Could not get rank."); //$NON-NLS-1$
				}
				String rankSuffix = getSuffix(rank);
					
				String lowLimit = "";
				NodeList nextRankDef = null;
				if (nextRankXml.length()>0){	
					nextRankDef = Utils.getXmlNodes(nextRankXml, "BADGEDEFINITION"); //$NON-NLS-1$
				}
				if (nextRankDef!=null){
					// If several element nodes match, the last one's value wins.
					for (int i = 0; i < nextRankDef.getLength(); i++) {
						Node rNode = nextRankDef.item(i);
						if (rNode.getNodeType() == Node.ELEMENT_NODE) {
							lowLimit = Utils.getTagValue("SCORELOWLIMIT", (Element)rNode); //$NON-NLS-1$
						}
					}
				}
				int pointsToNextLevel = 0;
				if (lowLimit.length()>0){
					pointsToNextLevel = Integer.parseInt(lowLimit); 
				}
				String rankName = "", rankImage = "";
				NodeList rankDef = null;
				if (rankXml.length()>0){	
					rankDef = Utils.getXmlNodes(rankXml, "AWARDEDBADGE"); //$NON-NLS-1$
				}
				if (rankDef!=null){
					for (int i = 0; i < rankDef.getLength(); i++) {
						Node rNode = rankDef.item(i);
						if (rNode.getNodeType() == Node.ELEMENT_NODE) {
							rankName = Utils.getTagValue("NAME", (Element)rNode); //$NON-NLS-1$
							rankImage = Utils.getTagValue("IMAGEID", (Element)rNode); //$NON-NLS-1$
						}
					}
				}
				// With SCORELOWLIMIT 500 and progress 420 this reads "80
				// $LANG.POINTS_TO_NEXT_LEVEL". When no next-rank definition was found, the
				// congratulation text replaces it.
				String progressMessage = (pointsToNextLevel-progress) + " $LANG.POINTS_TO_NEXT_LEVEL"; //$NON-NLS-1$
				if (nextRankDef==null){
					progressMessage = "$LANG.CONGRATS_ON_ACHIEVING_RANK " + rankName + "!";
				}
				
				strReturn += "{" + "\"name\":" + JSONObject.quote(name) + "," + "\"rank\":\"" + "$LANG.CATEGORY_OVERALL_RANK" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						+ ": " + rank + rankSuffix + " (" + progress + " $LANG.POINTS)\"," + "\"ProgressBars\":[{" + "\"title\":" + JSONObject.quote(rankName.trim()) + "," //$NON-NLS-1$ //$NON-NLS-2$
						+ "\"progress\":\"" + progress + "\"," + "\"max\":" + JSONObject.quote(lowLimit) + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ "\"message\":" + JSONObject.quote(progressMessage) + "}],"  //$NON-NLS-1$     //$NON-NLS-2$
						+ "\"rankImage\":" + JSONObject.quote(rankImage.trim()) + "}"; //$NON-NLS-1$ //$NON-NLS-2$

				printwriter.write(strReturn);

			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName,
						"Failed to get overall progress Data. Exception: "
								+ e.getLocalizedMessage(), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Could not get ranks. " //$NON-NLS-1$
								+ e.getLocalizedMessage());
			} finally {
				// Close resources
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

			printwriter.flush();
			printwriter.close();
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName,
					"Failed to get overall progress. Exception: "
							+ e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Could not get ranks." + e.getLocalizedMessage()); //$NON-NLS-1$
		}

	}

	/**
	 * Any number whose tens digit is 1 takes TH, so 11, 12, 13 and 112 get TH, while 21 gets ST,
	 * 22 ND and 103 RD. Zero gets TH.
	 */
	private String getSuffix(int rank) {
		int iToDetSuff = rank;
		int iLastDigit = iToDetSuff % 10;
		String suff;
		int iLastTwoDigits = iToDetSuff % 100;
		int iSecondToLastDigit = iLastTwoDigits / 10;
		if (iSecondToLastDigit == 1) {
			suff = "$LANG.TH"; //$NON-NLS-1$
		} else {
			switch (iLastDigit) {
			case 1:
				suff = "$LANG.ST"; //$NON-NLS-1$
				break;
			case 2:
				suff = "$LANG.ND"; //$NON-NLS-1$ 
				break;
			case 3:
				suff = "$LANG.RD"; //$NON-NLS-1$ 
				break;
			default:
				suff = "$LANG.TH"; //$NON-NLS-1$ 
			}
		}
		return suff;
	}

	/**
	 * Overall rank for a point total: one more than the number of distinct users whose
	 * overall-rank progress is higher.
	 */
	private int getRank(int progress) {
		String funcName = "getRank"; //$NON-NLS-1$
		int intReturn = 0;
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;

			try {
				//Get connection from data source
				connection = getDataSource().getConnection();

				// rank = number of users with more overall points, plus one
				
				String sql = "Select Count(Distinct PROF_KEY) as rank from EMPINST.PROFILE_EXTENSIONS" //$NON-NLS-1$
						+ " Where PROF_EXT_KEY = '$LANG.CATEGORY_OVERALL_RANK'" //$NON-NLS-1$
						+ " And PROF_PROPERTY_ID Like 'Awarded_%'" //$NON-NLS-1$
						+ " And CAST(SUBSTR(PROF_VALUE,1,LENGTH(PROF_VALUE)-2) AS INT)" //$NON-NLS-1$
						+ " > " + progress; //$NON-NLS-1$

				// Prepare sql by handling specific db needs like Oracle requirements
				sql = Utils.parseDBSpecificSQL(sql);

				// Create a statement using the connection.
				statement = connection.createStatement();

				// Execute SQL and get the result set
				resultSet = statement.executeQuery(sql);

				if (resultSet.next()) {
					intReturn = resultSet.getInt("rank") + 1; //$NON-NLS-1$
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName,
						"1. Failed to get rank . Exception: "
								+ e.getLocalizedMessage(), e);
			} finally {
				// Close resources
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
			log.logp(Level.SEVERE, clsName, funcName,
					"2. Failed to get rank . Exception: " + e.getMessage(), e);
		}
		return intReturn;
	}
}
