/*
 * Serves a JSON endpoint for recognition awards. doGet, which doPost also uses, checks the data
 * source, the licence and the caller's identity, and checks that the caller may give the requested
 * badge. It then dispatches on the Op parameter to one helper. Badge definitions come as XML from
 * EngineUtils, and whether a user can give a badge depends on its GROUPS tag. Held awards are rows
 * in EMPINST.PROFILE_EXTENSIONS, keyed by profile key and a property id of "Awarded_" plus the
 * badge id. Listing and revoking work on those rows directly, while giving hands the work to
 * BadgeEngine.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.engine.BadgeEngine;
import com.caldavel.engine.EngineUtils;
import com.caldavel.engine.runparams.AwardableBadgeRun;
import com.caldavel.engine.runparams.BadgeDef;
import com.caldavel.engine.runparams.BadgeRun;
import com.caldavel.engine.runparams.EngineRun;
import com.caldavel.engine.runparams.EngineRunRequest;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.BadgeDefManager;
import com.caldavel.utils.CategoriesManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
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
 * 
 *         Create a recognition
 * 
 */
public class KudosAwards extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Used as the source class name in every log record written here.
	 */
	private static final String clsName = "Kudos_KudosAwards";
	private static final Logger log = Logger
			.getLogger("com.caldavel.servlets.servlets.KudosAwards");

	// The datasource for the Kudos schema
	private DataSource datasource = null;
	/**
	 * The position of the Op parameter in this list picks the case in doGet's switch. An Op not in
	 * the list gives index -1, which reaches the default branch and a 400.
	 */
	private static final List<String> OPS = Arrays.asList("GetAwardsToGive",
			"GetUsersWithAward", "RevokeAwards", "GiveAwards",
			"GetUserAchievedAwards", "GetAllUserAwards");

	/**
	 * 
	 */
	public KudosAwards() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=UTF-8");

		Writer printwriter = response.getWriter();

		// Looked up lazily and kept in the field, so a successful lookup is reused by later
		// requests, while a failed one is retried on the next request.
		if (datasource == null) {
			datasource = Utils.getDataSource();
		}
		if (datasource == null) {
			// Can't access profiles data source
			response.sendError(500, "Could not get Profiles Data Source.");
			return;
		}

		String baseURL = request.getServerName();
		// Without a STANDARD licence for the requested host, the caller gets an empty JSON array
		// with a normal status rather than an error.
		if (!Utils.hasLicence(LicenceType.STANDARD, false, baseURL)) {
			printwriter.write("[]");
			printwriter.close();
			return;
		}

		String userKey;
		String op;

		String strReturn = "";

		userKey = request.getParameter("Key");

		if (userKey == null || userKey.equals("") || // User isn't an admin user
				!UserUtils.isAdmin(request) // -- in which case we ignore the
													// User Key provided and use
													// the user key from the
													// session.
		) {
			userKey = UserUtils.getCurrentUserProfKey();
		} else {
			log.logp(Level.INFO, clsName, "doGet", "userKey provided by Admin: "
					+ userKey);
		}

		String locale = request.getParameter("Locale");

		// For the passed badgeId, if the user is not authorised to give this
		// award then return a 403
		String badgeId = request.getParameter("BadgeId");

		// This check runs only when a BadgeId is sent, and before the Op is read. So it guards
		// every operation that names a badge, including listing holders and revoking.
		if (badgeId != null && badgeId.length() > 0
				&& !isAuthorisedToGive(userKey, badgeId)) {
			log.logp(Level.WARNING, clsName, "doGet", "Current User '"
					+ userKey + "' not authorised to access badgeId: "
					+ badgeId);
			response.sendError(403);
			return;
		}
		op = request.getParameter("Op");

		switch (OPS.indexOf(op)) {
		case 0:
			strReturn = getAwardsToGive(userKey, locale).toString();
			break;
		case 1:
			strReturn = getUsersWithAward(badgeId).toString();
			break;
		case 2: {
			String usersStr = request.getParameter("Users");

			strReturn = revokeAwards(badgeId, usersStr).toString();
			break;
		}
		case 3: {
			// Boolean.parseBoolean gives false for a missing parameter and true only for "true" in
			// any letter case, so News and Override default to off.
			boolean news = Boolean.parseBoolean(request.getParameter("News"));
			String usersStr = request.getParameter("Users");
			String awarderId = request.getParameter("AwarderId");
			boolean override = Boolean.parseBoolean(request
					.getParameter("Override"));

			// With Override on, a caller who is not an admin may only name themselves as the
			// awarder. A missing or empty AwarderId skips this check.
			if (override && awarderId != null && awarderId.length() > 0
					&& !UserUtils.isAdmin(request) && !awarderId.equals(userKey)) {
				response.sendError(403);
				return;
			}

			// Emails are always requested from this endpoint; only news and notifications follow
			// the News parameter.
			JSONArray awardResp = giveAwards(badgeId, usersStr, override,
					awarderId, news, true, locale);
			// Null comes back when giveAwards hits a JSON error before the engine call, or when
			// the engine itself returns null.
			if (awardResp == null) {
				response.sendError(400, "Could not give awards.");
				return;
			}
			strReturn = awardResp.toString();
			break;
		}
		default:
			response.sendError(400, "Invalid operation");
			return;
		}

		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Is the given user authorised to give the given recognition? Loops
	 * through the badge definitions and, for the one with the requested id,
	 * checks whether the user is in one of the groups assigned to it.
	 */
	private boolean isAuthorisedToGive(String userKey, String badgeId) {

		// Stays false when no definition carries the requested id, so doGet refuses an unknown
		// badge id with a 403.
		boolean auth = false; // Assume not authorised

		String badgeDefs = EngineUtils.getDefs(badgeId, "BadgeDefinition",
				"$LANG.TYPE_AWARDS");

		NodeList bList = Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");

		// Each node's id is compared again even though getDefs was given the badge id, so only an
		// exact match counts. The loop stops at the first matching definition whose groups contain
		// the user.
		for (int j = 0; j < bList.getLength(); j++) {
			Node bNode = bList.item(j);

			// Node type 1 is an element node; text and other node types between definitions are
			// skipped.
			if (bNode.getNodeType() == 1) {
				Element bElement = (Element) bNode;
				String groupIdsStr = Utils.getTagValue("GROUPS", bElement);

				// If the requested badgeId is found in the definitions
				// then check whether the user is in the badge's groups.
				String thisBadgeId = bElement.getAttribute("id");
				if (thisBadgeId.equals(badgeId)) {
					if (GroupsManager.isUserKeyInGroups(userKey, groupIdsStr)) {
						auth = true;
						break;
					}
				}

			}
		}
		return auth;
	}

	/**
	 * Return an array of categories, for which each category holds an array of
	 * awards the user can give
	 * 
	 * @param userKey
	 * @return a JSONArray
	 */
	private JSONArray getAwardsToGive(String userKey, String locale) {
		// Each category becomes an object with id, name and a badges array. The array holds only
		// the definitions whose GROUPS include the user.
		JSONArray returnArr = new JSONArray();

		try {

			JSONArray categoriesArr = CategoriesManager.getCategoryManager()
					.getCategoriesInfo();

			for (int i = 0; i < categoriesArr.length(); i++) {

				JSONObject categoryInfo = categoriesArr.getJSONObject(i);

				String catId = categoryInfo.getString("id");
				String catName = categoryInfo.getString("name");

				JSONArray badges = new JSONArray();

				JSONObject categoryArrItem = new JSONObject();
				categoryArrItem.put("id", catId);
				categoryArrItem.put("name", catName);
				categoryArrItem.put("badges", badges);

				// Definitions are fetched per category id with the requested locale and no badge
				// id filter.
				String badgeDefs = EngineUtils.getDefs(null,
						"BadgeDefinition", "$LANG.TYPE_AWARDS", locale, catId);

				NodeList bList = Utils.getXmlNodes(badgeDefs,
						"BADGEDEFINITION");

				for (int j = 0; j < bList.getLength(); j++) {
					Node bNode = bList.item(j);

					if (bNode.getNodeType() == 1) {
						Element bElement = (Element) bNode;
						String groupIdsStr = Utils.getTagValue("GROUPS",
								bElement);
						if (GroupsManager.isUserKeyInGroups(userKey,
								groupIdsStr)) {
							badges.put(getAwardAsJSON(bElement));
						}
					}
				}

				// Sort the JSONObject array by name
				badges = Utils.sortJSONObjectArray(badges, "name", 1);
				// The array returned by the sort is put again, replacing the one stored when the
				// item was built; otherwise the category would keep that earlier array.
				categoryArrItem.put("badges", badges);

				// Categories where the user can give nothing are left out, so a user in no giving
				// group gets an empty array.
				if (badges.length() > 0) {
					returnArr.put(categoryArrItem);
				}

			}

		} catch (JSONException e) {
			// A JSON error ends the loop early, and the categories already added are still
			// returned.
			log.logp(Level.SEVERE, clsName, "getAwardsToGive",
					"Exception:<" + e.getLocalizedMessage() + ">", e);
		}

		return returnArr;
	}

	/**
	 * Copies a badge definition's tags into the flat JSON shape sent to the client. On a JSON
	 * error, the object is returned with whatever keys were put before the failure.
	 */
	private static JSONObject getAwardAsJSON(Element bElement) {

		JSONObject badgeDetails = new JSONObject();

		try {

			String badgeId = bElement.getAttribute("id");
			String badgeName = Utils.getTagValue("NAME", bElement);
			String badgeIntent = Utils.getTagValue("INTENT", bElement);
			String badgeMessage = Utils.getTagValue("MESSAGE", bElement);
			String badgeDesc = Utils.getTagValue("DESCRIPTION", bElement);
			String badgeImage = Utils.getTagValue("IMAGEID", bElement);
			String appGroups = Utils.getTagValue("AWARDEE", bElement);

			String newsStr = Utils.getTagValue("NEWSFEED", bElement);
			String notifyStr = Utils.getTagValue("NOTIFY", bElement);
			String emailStr = Utils.getTagValue("EMAIL", bElement);
			String category = Utils.getTagValue("CATEGORY", bElement);

			String validForMonths = Utils.getTagValue("VALIDITY", bElement);

			// An empty NEWSFEED, NOTIFY or EMAIL tag means true. Otherwise only the exact text
			// "true" does, so "false", "TRUE" or "yes" all give false.
			boolean news = newsStr.length() == 0 || newsStr.equals("true");
			boolean notify = notifyStr.length() == 0
					|| notifyStr.equals("true");
			boolean email = emailStr.length() == 0 || emailStr.equals("true");

			String fromTypeStr = Utils.getTagValue("FROMTYPE", bElement);
			// A missing or empty FROMTYPE gives 0; any other text goes through Utils.parseInt.
			int fromType = (fromTypeStr != null && fromTypeStr.length() > 0) ? Utils
					.parseInt(fromTypeStr) : 0;
			String fromValue = Utils.getTagValue("FROMVALUE", bElement);

			badgeDetails.put("id", badgeId).put("name", badgeName)
					.put("intent", badgeIntent).put("message", badgeMessage)
					.put("description", badgeDesc).put("imageId", badgeImage)
					.put("category", category).put("news", news)
					.put("notify", notify).put("email", email)
					.put("validForMonths", validForMonths)
					.put("appGroups", appGroups).put("fromValue", fromValue)
					.put("fromType", fromType);

		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "getAwards", "Exception:<"
					+ e.getLocalizedMessage() + ">", e);
		}

		return badgeDetails;
	}

	/**
	 * Return an array of the users holding the given award, sorted by name
	 * 
	 * @param badgeId
	 * @return a JSONArray
	 */
	private JSONArray getUsersWithAward(String badgeId) {
		String funcName = "getUsersWithAward";
		JSONArray usersWithAward = new JSONArray();

		try {

			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {

				connection = Utils.getDataSource().getConnection();
				// Holders are found by property id, so badge id 42 is looked up as Awarded_42. The
				// connection comes from Utils.getDataSource() here, not from the servlet's cached
				// field.
				String sql = "Select PROF_KEY from EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "Awarded_" + badgeId);

				resultset = statement.executeQuery();

				while (resultset.next()) {
					JSONObject user = new JSONObject();

					String userKey = resultset.getString(1);

					// Each row triggers a separate name lookup through the engine, so the cost
					// grows with the number of holders.
					String userName = EngineUtils.getEngineRun().getUserName(
							userKey);

					user.put("key", userKey);
					user.put("name", userName);

					usersWithAward.put(user);
				}

				// Sort the JSONObject array by name
				usersWithAward = Utils.sortJSONObjectArray(usersWithAward,
						"name", 1);

			} catch (Exception e) {
				// Any failure while reading is logged, and the users gathered so far are returned,
				// unsorted if the failure came before the sort.
				String strLog = "2, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (null != resultset) {
					resultset.close();
				}
				if (null != statement) {
					statement.close();
				}
				if (null != connection) {
					connection.close();
				}
			}

		} catch (SQLException e) {
			// The outer catch receives SQLExceptions thrown by the close calls in the finally
			// block, which the inner catch cannot see.
			String strLog = "2, Exception <"
					+ e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return usersWithAward;
	}

	/**
	 * Remove the given award from the given users
	 * 
	 * @param badgeId
	 * @param usersStr
	 * @return an array of per-user results
	 */
	private JSONArray revokeAwards(String badgeId, String usersStr) {
		String funcName = "revokeAwards";

		JSONArray responsesArr = new JSONArray();

		try {

			Connection connection = null;
			PreparedStatement statement = null;

			try {

				// Users must be a JSON array of objects with key and name. A parse error here
				// skips all deletes and returns an empty array.
				JSONArray usersToRevoke = new JSONArray(usersStr);

				connection = Utils.getDataSource().getConnection();
				String sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where "
						+ "PROF_KEY=? And PROF_PROPERTY_ID=?";

				statement = connection.prepareStatement(sql);

				// All deletes are queued as one batch on a single statement, so they are sent to
				// the database together by executeBatch.
				for (int i = 0; i < usersToRevoke.length(); i++) {
					JSONObject user = usersToRevoke.getJSONObject(i);

					statement.setString(1, user.getString("key"));
					statement.setString(2, "Awarded_" + badgeId);

					statement.addBatch();
				}

				int[] results = statement.executeBatch();

				JSONObject responseObj;

				// Batch results come back in the order rows were added, so results[i] is matched
				// to usersToRevoke[i]. A count of 1 or SUCCESS_NO_INFO is success, while 0 means
				// the user held no such row.
				for (int i = 0; i < results.length; i++) {
					boolean success = (results[i] == 1 || results[i] == Statement.SUCCESS_NO_INFO);
					JSONObject user = usersToRevoke.getJSONObject(i);
					responseObj = new JSONObject();

					responseObj.put("success", success);
					// A missing name throws only after the batch has run, so rows can be deleted
					// while the response array is cut short.
					responseObj.put("userName", user.getString("name"));
					responseObj
							.put("message",
									(success ? "AWARDER_SUCCESSFULLY_REVOKED"
											: "AWARDER_ERROR_REVOKING"));

					responsesArr.put(responseObj);
				}

			} catch (Exception e) {
				String strLog = "2, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (null != statement) {
					statement.close();
				}
				if (null != connection) {
					connection.close();
				}
			}

		} catch (SQLException e) {
			String strLog = "2, Exception <"
					+ e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return responsesArr;
	}

	/**
	 * Gives the given award to the users in usersStr through the badge
	 * engine and returns its response.
	 * 
	 * @param badgeId
	 * @param usersStr
	 *            JSON array of users, each with a "key"
	 * @param overrideFrom
	 * @param awarderId
	 * @param news
	 *            true if news and notifications are to be created
	 * @param email
	 *            true if emails are to be created
	 * @param locale
	 * @return the engine's response, or null on error
	 */
	public JSONArray giveAwards(String badgeId, String usersStr,
			boolean overrideFrom, String awarderId, boolean news,
			boolean email, String locale) {
		String funcName = "giveAwards";
		JSONArray awardResp = null;

		try {

			Element badge = BadgeDefManager.getBadgeDef(badgeId, locale);

			// Users must be a JSON array of objects; optString gives an empty key for an entry
			// without one.
			JSONArray usersToAward = new JSONArray(usersStr);

			// Just store user keys against a specific score of 0, as this is
			// required for the given badge's assignments
			HashMap<String, Double> scoreMap = new HashMap<String, Double>();

			// Keys go into a map, so a user listed twice is scored once.
			for (int i = 0; i < usersToAward.length(); i++) {
				JSONObject user = usersToAward.getJSONObject(i);

				scoreMap.put(user.optString("key"), 0.0);
			}

			// The badge id and type go on the engine request, and the parsed definition is wrapped
			// in a BadgeDef for the run.
			EngineRunRequest engineRequest = new EngineRunRequest();
			engineRequest.setBadgeId(badgeId);
			engineRequest.setBadgeType("$LANG.TYPE_AWARDS");
			engineRequest.setCreateNewsAndNotifications(news);

			BadgeRun badgeRun = new AwardableBadgeRun(new BadgeDef(badge),
					new EngineRun(engineRequest));

			badgeRun.setCreateNews(news);
			badgeRun.setCreateEmails(email);
			// The override key is set whether or not overrideFrom is true; the flag is passed on
			// separately.
			badgeRun.setOverrideFromKey(awarderId);
			badgeRun.setOverrideFrom(overrideFrom);

			// Only JSONException is caught in this method, so any other exception from the engine
			// passes back to doGet.
			awardResp = BadgeEngine.insertNewAwards(scoreMap, badgeRun, locale,
					false);

		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:<"
					+ e.getLocalizedMessage() + ">", e);
		}

		return awardResp;
	}

}
