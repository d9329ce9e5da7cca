/*
 * Serves a thanks widget over HTTP: doGet reads an Op parameter, picks one handler, and writes
 * that handler's JSON or message string back as the response body. Each user's thanks live as JSON
 * array blobs in PROFILE_EXTENSIONS rows, keyed by the user and by "Given_" or "Received_"
 * followed by the badge id, with PROF_VALUE holding the entry count. Giving thanks appends
 * mirrored entries to the thanker's given list and to the recipient's received list, after
 * canGiveThanks checks group membership and allowance. It can also create news items, emails and
 * people tags. Badge definitions are XML assembled per locale from database rows and cached
 * statically for ten minutes, and the set of deleted badge ids is cached per servlet instance for
 * the same span.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.OAuth;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KudosThanks extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed as the source class name to every logp call, so log records from this servlet can be
	 * filtered by one name.
	 */
	private static final String clsName = "Kudos_KudosThanks";
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets.KudosThanks");

	/**
	 * Set in the constructor and retried in doGet if still null; only instance methods use it,
	 * while the static methods open connections through Utils.getConnection.
	 */
	private DataSource datasource = null;

	/**
	 * A name's position in this list is its case number in the doGet switch, so new operations
	 * must be appended at the end; inserting one in the middle would shift every later case onto
	 * the wrong handler.
	 */
	private static final List<String> OPS = Arrays.asList(new String[] { "GetThanksGivenSummary", "GetThanksReceivedSummary", "GetThanksGiven", "GetThanksReceived",
			"GetThanksOverview", "GetThanksBadges", "GiveThanks", "GetUsersForNameLike", "DeleteThanks", "GetUserKey", "ClearAllThanks", "GetThanksBadgeDefs" });

	/**
	 * For these operations the Key parameter is replaced by the logged-in user's key, unless the
	 * caller is an admin and supplied a non-empty Key.
	 */
	private static final List<String> FORCE_CURRENT_USER_OPS = Arrays.asList(new String[] { "GetThanksBadges", "GiveThanks", "GetUsersForNameLike", "GetUserKey",
			"ClearAllThanks" });

	/**
	 * Used when the request has no Locale parameter.
	 */
	private final static String DEFAULT_LOCALE = "en";

	/**
	 * Maps a locale string to its parsed badge definition document; it is static, so all servlet
	 * instances share it, and only the synchronized getBadgeDefs reads or writes it.
	 */
	private static HashMap<String, Document> allThanksDefs = null;
	/**
	 * Ids of badge definitions marked Deleted, reloaded by isBadgeDeleted once
	 * deletedListUpdateDate is more than ten minutes old; null until the first check.
	 */
	private HashSet<String> deletedThanksBadges = null;

	/**
	 * Millisecond time of the last full clear of allThanksDefs; zero makes the next getBadgeDefs
	 * call treat the cache as expired, which is how clearCache forces a reload.
	 */
	private static Long thanksDefsUpdateDate = 0L;
	/**
	 * Millisecond time of the last load of deletedThanksBadges; the starting zero makes the first
	 * isBadgeDeleted call load the set.
	 */
	private Long deletedListUpdateDate = 0L;

	public KudosThanks() {
		if (datasource == null) {
			datasource = Utils.getDataSource();
		}
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * POST and GET behave the same, so parameters may come from either the query string or a form
	 * body.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Checks the data source and the licence, resolves the user key, then dispatches on Op; most
	 * handlers return a string that is written as the body, and an empty string gives an empty
	 * body.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		Writer printwriter = response.getWriter();

		if (datasource == null) {
			datasource = Utils.getDataSource();
		}

		// The second check runs after the retry above, so a data source that appears after
		// construction is still picked up.
		if (datasource == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
			return;
		}

		String baseURL = request.getServerName();
		// A missing licence for the request's server name ends the request with a JSON error whose
		// message is a $LANG key, sent with the normal success status.
		if (!Utils.hasLicence(LicenceType.STANDARD, false, baseURL)) {
			printwriter.write("{\"error\":true,\"message\":\"$LANG.UPGRADE_TO_STD_OR_ENTERPRISE_FOR_THIS_FEAT\"}");
			printwriter.close();
			return;
		}

		String strReturn = "";

		String locale = request.getParameter("Locale");
		if (locale == null) {
			locale = DEFAULT_LOCALE;
		}
		String userKey = request.getParameter("Key");
		String op = request.getParameter("Op");

		// Example: a non-admin sending Op=GiveThanks with Key set to another user's key has it
		// replaced by their own key, so they cannot give thanks on someone else's behalf; an admin
		// with an empty Key also gets their own key.
		if (FORCE_CURRENT_USER_OPS.contains(op) && (userKey == null || userKey.equals("") || !UserUtils.isAdmin(request))) {
			userKey = UserUtils.getCurrentUserProfKey();
		}

		// Every operation except GetThanksBadgeDefs needs a user key; when the substitution above
		// still yields null or empty, as for a caller who is not logged in, the login message is
		// returned.
		if (!"GetThanksBadgeDefs".equals(op) && (userKey == null || userKey.equals(""))) {
			printwriter.write("{\"error\":true,\"message\":\"$LANG.LOGIN_TO_GIVE_THANKS\"}");
			printwriter.close();

			return;
		}

		String thankee = request.getParameter("Thankee");
		String message = request.getParameter("Message");
		String thanksBadgeId = request.getParameter("ThanksId");
		String newsStr = request.getParameter("News");
		String emailStr = request.getParameter("Email");
		String tags = request.getParameter("Tags");
		String partName = request.getParameter("Name");
		String deleter = request.getParameter("Deleter");
		String deletee = request.getParameter("Deletee");
		String timeStamp = request.getParameter("Time");
		String isReceivedStr = request.getParameter("IsReceived");
		String userGUID = request.getParameter("Id");
		String entryId = request.getParameter("EntryId");

		// An empty EntryId becomes null so that deleteThanksRecord falls back to matching by date
		// and message instead of comparing entry ids against an empty string.
		if (entryId != null && entryId.length() == 0) {
			entryId = null;
		}

		// indexOf gives -1 for a null or unknown Op, which lands in the default case.
		switch (OPS.indexOf(op)) {

		case 0: // GetThanksGivenSummary
			strReturn = getThanks(userKey, locale, false, false);
			break;

		case 1: // GetThanksReceivedSummary
			strReturn = getThanks(userKey, locale, true, false);
			break;

		case 2: // GetThanksGiven
			strReturn = getThanks(userKey, locale, false, true);
			break;

		case 3: // GetThanksReceived
			strReturn = getThanks(userKey, locale, true, true);
			break;

		case 4: // GetThanksOverview
			strReturn = getThanksOverview(userKey);
			break;

		case 5: // GetThanksBadges
			strReturn = getThanksDefs(locale, userKey);
			break;

		case 6: // GiveThanks
			// News and email are on unless the parameter is present and is anything other than
			// "true".
			boolean news = (newsStr == null || newsStr.equals("true"));
			boolean email = (emailStr == null || emailStr.equals("true"));

			// Thankee is a comma-separated list of keys, and its length is the number of thanks
			// requested, so the allowance must cover all recipients at once. Example: three
			// recipients with numRemaining 2 fails the check, strReturn stays empty and nothing is
			// stored.
			if (thankee != null && message != null && thanksBadgeId != null && canGiveThanks(locale, userKey, thanksBadgeId, thankee.split(",").length)) {
				strReturn = giveThanks(userKey, thankee, message, thanksBadgeId, locale, news, email, tags, 0L);
			}
			break;

		case 7: // GetUsersForNameLike
			strReturn = Utils.getUsersForNameLike(userKey, partName, Utils.getDbName());
			break;

		case 8: // DeleteThanks
			// Non-admins can only delete as themselves; admins may name any Deleter.
			if (!UserUtils.isAdmin(request)) {
				deleter = UserUtils.getCurrentUserProfKey();
			}
			// Deletion needs all five of these values; if any is missing the response body is
			// empty.
			if (deleter != null && deletee != null && message != null && thanksBadgeId != null && isReceivedStr != null) {
				boolean isReceived = isReceivedStr.equals("true");
				strReturn = deleteThanks(deleter, deletee, thanksBadgeId, timeStamp, message, locale, isReceived, entryId);
			}
			break;

		case 9: // GetUserKey
			strReturn = GroupsManager.getUserKey(userGUID);
			break;

		case 10: // ClearAllThanks
			String passCode = request.getParameter("Code");
			// Runs only when Code matches this fixed value; clearAllThanks(null) then deletes the
			// given and received lists of all badges for all users.
			if (passCode != null && passCode.equals("PLACEHOLDER_CLEAR_ALL_CODE")) {
				strReturn = clearAllThanks(null);
				// clearAllThanks returns null after a database error, which is written as an empty
				// body here.
				if (strReturn == null) {
					strReturn = "";
				}
			}
			break;

		case 11: // GetThanksBadgeDefs
			// Uses the one-argument overload, which skips group and allowance checks, so this
			// works without a user key.
			strReturn = getThanksDefs(locale);
			break;

		default: // Invalid op
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation");
			return;
		}

		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}

	/**
	 * Lists every non-deleted badge definition for the locale as thanksId, name, description and
	 * imageId, in document order, with no group or allowance filtering. It returns an empty string
	 * when no definitions could be loaded, and after an exception it returns the entries gathered
	 * before it.
	 */
	private String getThanksDefs(String locale) {
		String funcName = "getThanksDefs2";

		JSONArray thanksDefsArr = new JSONArray();

		try {
			Document thanksDefs = KudosThanks.getBadgeDefs(locale);

			if (thanksDefs == null) {
				return "";
			}

			NodeList thanksDefsList = thanksDefs.getElementsByTagName("BADGEDEFINITION");
			if (thanksDefsList == null) {
				return "";
			}

			for (int j = 0; j < thanksDefsList.getLength(); j++) {
				Node thanksDefNode = thanksDefsList.item(j);

				if (thanksDefNode.getNodeType() == Node.ELEMENT_NODE) {
					Element thanksDef = (Element) thanksDefNode;

					String thanksId = thanksDef.getAttribute("id");
					// Badges marked Deleted stay in the definition XML and are skipped here by id.
					if (isBadgeDeleted(thanksId)) {
						continue;
					}
					String image = Utils.getTagValue("IMAGEID", thanksDef);
					String name = Utils.getTagValue("NAME", thanksDef);
					String description = Utils.getTagValue("INTENT", thanksDef);

					JSONObject thanksDefObj = new JSONObject();
					thanksDefObj.put("thanksId", thanksId);
					thanksDefObj.put("name", name);
					thanksDefObj.put("description", description);
					thanksDefObj.put("imageId", image);

					thanksDefsArr.put(thanksDefObj);
				}
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:<" + e.getLocalizedMessage() + ">", e);
		}

		return thanksDefsArr.toString();
	}

	/**
	 * Deletes the given and received thanks rows of one badge, or of all badges when thanksBadgeId
	 * is null, for every user. It returns "Deleted:" followed by the affected row count, or null
	 * after an error.
	 */
	public String clearAllThanks(String thanksBadgeId) {
		String funcName = "clearAllThanks";

		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = datasource.getConnection();

				// The PROF_NAME condition limits the delete to thanks rows, so other profile
				// extensions whose property id happens to start with Given_ or Received_ are kept.
				String sql = "Delete From EMPINST.PROFILE_EXTENSIONS Where (PROF_PROPERTY_ID like ?  or PROF_PROPERTY_ID like ?) And PROF_NAME = '$LANG.TYPE_THANKS'";

				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				// A null id becomes "%", so the two patterns match "Given_" and "Received_"
				// followed by any badge id.
				statement.setString(1, "Given_" + (thanksBadgeId == null ? "%" : thanksBadgeId));
				statement.setString(2, "Received_" + (thanksBadgeId == null ? "%" : thanksBadgeId));
				int delCount = statement.executeUpdate();
				return "Deleted:" + delCount;
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (statement != null) {
					// Close failures throw SQLException, which the outer catch logs before null is
					// returned.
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

		return null;
	}

	/**
	 * Stores one thanks from thankerKey to each comma-separated key in thankee and returns JSON
	 * with the thanker's userName and userId plus a responses array holding one object per
	 * recipient key. Each response carries success and the recipient's name and id, or a message
	 * when the recipient is the thanker. Callers pass 0 for timeStamp to use the current time.
	 */
	public static String giveThanks(String thankerKey, String thankee, String message, String thanksBadgeId, String locale, boolean news, boolean email, String tags,
			long timeStamp) {
		String funcName = "giveThanks";

		JSONObject statusObj = new JSONObject();

		try {
			// The message is XML-encoded here and JSON-encoded again in updateThanksRecord, so the
			// stored text carries both encodings.
			message = Utils.encodeXMLChars(message);
			String[] recipients = thankee.split(",");
			String userName = Utils.getUserName(thankerKey);
			String userId = GroupsManager.getUserId(thankerKey);

			statusObj.put("userName", userName);
			statusObj.put("userId", userId);
			HashMap<String, String> userGUIDs = new HashMap<String, String>();
			HashMap<String, String> newsRecipients = new HashMap<String, String>();

			// The thanker's own key is left out of both maps, so no news item or email goes to the
			// thanker. A key listed twice in thankee collapses to one map entry but is still
			// stored twice by the loop below.
			for (String recipientKey : recipients) {
				if (!thankerKey.equals(recipientKey)) {
					String recipientName = Utils.getUserName(recipientKey);
					String recipientId = GroupsManager.getUserId(recipientKey);
					newsRecipients.put(recipientId, recipientName);

					userGUIDs.put(recipientKey, recipientId);
				}
			}

			HashMap<String, String[]> newsEntries = new HashMap<String, String[]>();

			// newsEntries maps a recipient's user id to the ids created for them; element 0 is
			// stored with the thanks as its entryId, which later lets a deletion find the matching
			// news item.
			if (news || email) {
				newsEntries.putAll(createNewsAndEmail(userName, userId, thanksBadgeId, message, newsRecipients, locale, news, email));
			}

			JSONArray respArray = new JSONArray();
			for (String recipientKey : recipients) {
				try {
					JSONObject thanksResp = new JSONObject();
					boolean success = false;
					String recipientId = userGUIDs.get(recipientKey);
					String[] newsEntryIds = newsEntries.get(recipientId);
					String newsEntryId = newsEntryIds != null ? newsEntryIds[0] : null;

					if (thankerKey.equals(recipientKey)) {
						thanksResp.put("message", "$LANG.CANNOT_THANK_YOURSELF_MSG");
					} else {

						// timeStamp is set once, at the first recipient other than the thanker,
						// and then reused, so every record written by one call carries the same
						// date; a caller-supplied nonzero value is kept as is.
						if (timeStamp == 0L) {
							timeStamp = System.currentTimeMillis();
						}

						// Update the user's Thanks-Given
						int thanksGiven = updateThanksRecord(thankerKey, recipientKey, message, thanksBadgeId, false, locale, timeStamp, newsEntryId);

						// Update recipients's Thanks-Received
						int thanksReceived = updateThanksRecord(recipientKey, thankerKey, message, thanksBadgeId, true, locale, timeStamp, newsEntryId);

						// Success needs both mirrored writes to report exactly one row; a single
						// failed side still leaves the other side's entry in place.
						if (thanksGiven == 1 && thanksReceived == 1) {
							success = true;
						}

						thanksResp.put("userName", newsRecipients.get(recipientId));
						thanksResp.put("userId", recipientId);
					}
					thanksResp.put("success", success);
					respArray.put(thanksResp);

					// When storing fails, the news item already created for that recipient is
					// removed; self-thanks also reach this call with success false and a null
					// entry id, because the thanker has no entry in userGUIDs.
					if (!success) {
						OAuth.getOAuthManager().deleteNewsItem(userId, newsEntryId, null, false);
					}
				} catch (JSONException e) {
					String strLog = "JSONException <" + e.getLocalizedMessage() + ">";
					log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				}
			}
			statusObj.put("responses", respArray);

			// Tags are applied to the full recipients array, including any self or failed
			// recipient, not only to the recipients whose thanks were saved.
			if (tags != null && tags.length() > 0) {
				createTagsOnPeople(thankerKey, recipients, tags.split(","));
			}
		} catch (Exception e) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return statusObj.toString();
	}

	/**
	 * Looks up the badge definition, then creates news items and emails for the recipients (user
	 * id to name). It returns a map from recipient id to the created entry ids, which is empty
	 * when the badge is unknown or an error occurs.
	 */
	private static HashMap<String, String[]> createNewsAndEmail(String uName, String uId, String thanksBadgeId, String message, HashMap<String, String> recipients,
			String locale, boolean news, boolean email) {
		String funcName = "createNewsAndEmail";

		HashMap<String, String[]> entries = new HashMap<String, String[]>();

		try {
			Document badgeDefs = getBadgeDefs(locale);

			// No definitions, or no element with this id, means nothing is sent and giveThanks
			// stores the thanks without entry ids.
			Element thanksDef = badgeDefs != null ? badgeDefs.getElementById(thanksBadgeId) : null;

			if (thanksDef == null) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: Could not get badge definition for " + thanksBadgeId);
				return entries;
			}

			String bImg = Utils.getTagValue("IMAGEID", thanksDef);
			String bName = Utils.getTagValue("NAME", thanksDef);
			String bIntent = Utils.getTagValue("INTENT", thanksDef);
			String bEmail = Utils.getTagValue("EMAIL", thanksDef);

			// A badge's EMAIL tag can switch email off: a missing, empty or "true" value keeps the
			// caller's choice, while any other value disables email even if it was requested.
			email = email && (bEmail == null || bEmail.length() == 0 || bEmail.equals("true"));

			if (news) {
				// News items are created first, and the same entries map is then handed to
				// createThanksEmail, so the email step sees the news entry ids.
				entries.putAll(OAuth.getOAuthManager().createThanksNewsItems(uName, uId, bName, bIntent, bImg, message, recipients, locale));
			}
			if (email) {
				Utils4.createThanksEmail(uName, uId, bName, thanksBadgeId, bIntent, bImg, message, recipients, locale, entries);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getMessage(), e);
		}

		return entries;
	}

	/**
	 * Appends one entry to entryUserKey's list for this badge and direction, received or given,
	 * recording who the other party is. It writes the whole list back with an update or an insert
	 * and returns the number of rows written, which is 1 on success and 0 after any error.
	 */
	private static int updateThanksRecord(String entryUserKey, String thanksUserKey, String message, String thanksBadgeId, boolean isReceivedThanks, String locale,
			long timeStamp, String notificationEntry) {
		String funcName = "updateThanksRecord";
		int saved = 0;

		try {
			// JSON-encoding applies to the stored copy only; the caller's message variable is not
			// changed.
			message = Utils.encodeJsonChars(message);
			String thanksUserName = Utils.getUserName(thanksUserKey);

			// For a concrete badge id this reads a single row's array, or an empty string when the
			// user has no row yet.
			String currentThanksList = getThanksList(thanksBadgeId, entryUserKey, isReceivedThanks);

			// Create new Thanks
			JSONObject newThanks = new JSONObject();
			newThanks.put("userId", thanksUserKey);
			newThanks.put("name", thanksUserName);
			newThanks.put("message", message);
			// Dates are stored as strings of epoch milliseconds; getCurrentAllowance parses them
			// and deleteThanksRecord compares them as text.
			newThanks.put("date", "" + timeStamp);
			if (notificationEntry != null) {
				newThanks.put("entryId", notificationEntry);
			}

			// Add new Thanks to current Thanks list
			JSONArray currentThanksArr = null;

			if (currentThanksList == null || currentThanksList.length() <= 0) {
				currentThanksArr = new JSONArray();
			} else {
				currentThanksArr = new JSONArray(currentThanksList);
			}
			// New entries go at the end, so list order is insertion order, oldest first.
			int index = currentThanksArr.length();
			currentThanksArr.put(index, newThanks);

			String thanksStr = currentThanksArr.toString();
			byte[] thanksBytes = thanksStr.getBytes("UTF-8");

			Connection connection = null;
			PreparedStatement statement = null;

			try {
				String thanksType = isReceivedThanks ? "Received_" : "Given_";
				// The static context has no datasource field, so the connection comes from Utils.
				connection = Utils.getConnection();

				String sql = "";
				String profKey = entryUserKey;
				String profProp = thanksType + thanksBadgeId;

				// An insert happens only when no row exists for this key and property, so the list
				// then holds just the new entry and PROF_VALUE starts at "1". An update writes the
				// new length as PROF_VALUE, which the overview queries sum with
				// SUM(CAST(PROF_VALUE as INT)).
				if (Utils.profDBRecordExits(profKey, profProp)) {
					sql = " Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ?, PROF_VALUE = ? Where PROF_KEY=? and PROF_PROPERTY_ID = ?";

					statement = connection.prepareStatement(sql);

					statement.setBinaryStream(1, new ByteArrayInputStream(thanksBytes), thanksBytes.length);
					statement.setString(2, currentThanksArr.length() + "");
					statement.setString(3, profKey);
					statement.setString(4, profProp);
				} else {
					sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME, PROF_VALUE, PROF_VALUE_EXTENDED) values(?,?,?,?,?)";

					statement = connection.prepareStatement(sql);
					statement.setString(1, profKey);
					statement.setString(2, profProp);
					statement.setString(3, "$LANG.TYPE_THANKS");
					statement.setString(4, "1");
					statement.setBinaryStream(5, new ByteArrayInputStream(thanksBytes), thanksBytes.length);
				}

				saved = statement.executeUpdate();
			} // try
			catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		} catch (JSONException e) {
			String strLog = "3. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		} catch (UnsupportedEncodingException e) {
			String strLog = "Encoding Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return saved;
	}

	/**
	 * Reads the thanks lists of one user, for one badge or for all badges when thanksId is null or
	 * empty, and joins the arrays of all matching rows into one JSON array string. It returns an
	 * empty string when no row has entries or an error happens before any row is read.
	 */
	private static String getThanksList(String thanksId, String userKey, boolean isReceivedThanks) {
		String funcName = "getThanksList";

		String thanksList = "";

		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				String thanksType = isReceivedThanks ? "Received_" : "Given_";
				thanksId = (thanksId == null || thanksId.length() == 0) ? "%" : thanksId;

				connection = Utils.getConnection();

				String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID Like ?";

				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, userKey);
				statement.setString(2, thanksType + thanksId);
				resultset = statement.executeQuery();

				// With a "%" badge pattern, several rows match, one per badge, and their arrays
				// are gathered here.
				while (resultset.next()) {
					Blob thanksBlob = resultset.getBlob(1);

					if (thanksBlob != null) {
						JSONArray thanksArr = getJSONArrayFromBlob(thanksBlob);
						// an emptied list adds nothing to the join
						if (thanksArr.length() > 0) {
							// Arrays are appended back to back, e.g. ["a","b"] and ["c"] become
							// ["a","b"]["c"], which the replaceAll below turns into ["a","b","c"]
							// by replacing each "][" boundary with a comma. Skipping empty arrays
							// keeps "[]" out of the join, where it would leave a stray comma.
							thanksList += thanksArr;
						}
					}
				}

				// Join consecutive JSON arrays into a single array
				thanksList = thanksList.replaceAll("\\][\\s\\n\\r]*\\[", ",");
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return thanksList;
	}

	/**
	 * Builds the JSON list of badges the user may give: only badges whose GROUPS tag names a group
	 * the user belongs to, each with its remaining count, total, turnover date and allowance
	 * string. Badges with no GROUPS value are never listed. The result is sorted by name and then
	 * by ORDER when any badge has one, and an empty string comes back when no definitions loaded.
	 */
	private String getThanksDefs(String locale, String userKey) {
		String funcName = "getThanksDefs";

		JSONArray thanksDefsArr = new JSONArray();

		try {
			Document thanksDefs = KudosThanks.getBadgeDefs(locale);

			boolean ordered = false;

			if (thanksDefs == null) {
				return "";
			}

			NodeList thanksDefsList = thanksDefs.getElementsByTagName("BADGEDEFINITION");
			if (thanksDefsList == null) {
				return "";
			}

			for (int j = 0; j < thanksDefsList.getLength(); j++) {
				Node thanksDefNode = thanksDefsList.item(j);

				if (thanksDefNode.getNodeType() == Node.ELEMENT_NODE) {
					Element thanksDef = (Element) thanksDefNode;

					boolean authorised = false;

					String thanksId = thanksDef.getAttribute("id");
					if (isBadgeDeleted(thanksId)) {
						continue;
					}
					String groupIdsStr = Utils.getTagValue("GROUPS", thanksDef);
					// userKey must be non-null here; doGet only calls this after rejecting a null
					// or empty key.
					if (groupIdsStr.length() > 0 && userKey.length() > 0) {
						String[] groupIds = groupIdsStr.split(",");
						for (String groupId : groupIds) {
							if (GroupsManager.isUserKeyInGroups(userKey, groupId)) {
								authorised = true;
								break;
							}
						}
					}
					if (authorised) {
						// When an overall allowance is configured it replaces every badge's own
						// ALLOWANCE and is counted across thanks given with all badges.
						boolean calendarUnits = ConfigManager.getThanksCalendarPref();
						String overallAllowanceStr = ConfigManager.getOverallThanksAllowance();
						boolean isOverallAllowance = (overallAllowanceStr != null && overallAllowanceStr.length() > 0);

						String allowanceStr = isOverallAllowance ? overallAllowanceStr : Utils.getTagValue("ALLOWANCE", thanksDef);
						long[] allowanceDetails = getCurrentAllowance(thanksId, userKey, allowanceStr, calendarUnits, isOverallAllowance);
						long numRemaining = allowanceDetails[0];
						long numTotal = allowanceDetails[1];
						long turnOverDate = allowanceDetails[2];

						String image = Utils.getTagValue("IMAGEID", thanksDef);
						String name = Utils.getTagValue("NAME", thanksDef);
						String description = Utils.getTagValue("INTENT", thanksDef);
						String order = Utils.getTagValue("ORDER", thanksDef);
						// Badges without ORDER get "9999", so they sort after every badge that has
						// an order of up to four digits.
						if (order.equals("")) {
							order = "9999";
						} else {
							ordered = true;
						}

						JSONObject thanksDefObj = new JSONObject();
						thanksDefObj.put("thanksId", thanksId);
						thanksDefObj.put("name", name);
						thanksDefObj.put("description", description);
						thanksDefObj.put("numRemaining", numRemaining);
						thanksDefObj.put("numTotal", numTotal);
						thanksDefObj.put("turnOverDate", turnOverDate);
						thanksDefObj.put("allowance", allowanceStr);
						thanksDefObj.put("imageId", image);
						// Left-padding to four digits makes the text sort agree with numeric
						// order: "7" becomes "0007" and "12" becomes "0012".
						thanksDefObj.put("order", ("0000".substring(order.length()) + order));

						thanksDefsArr.put(thanksDefObj);
					}
				}
			}
			// The list is sorted by name first and then by order, so name stays the tie-breaker
			// among equal orders only if Utils.sortJSONObjectArray keeps equal elements in their
			// current order.
			thanksDefsArr = Utils.sortJSONObjectArray(thanksDefsArr, "name", 1);
			if (ordered) {
				thanksDefsArr = Utils.sortJSONObjectArray(thanksDefsArr, "order", 1);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:<" + e.getLocalizedMessage() + ">", e);
		}

		return thanksDefsArr.toString();
	}

	/**
	 * Reuses getThanksDefs, so a badge must pass the group check as well as have enough allowance;
	 * a badge missing from that list, or a JSON error, gives false.
	 */
	private boolean canGiveThanks(String locale, String userKey, String thanksBadgeId, int count) {
		try {
			JSONArray thanksDefsArr = new JSONArray(getThanksDefs(locale, userKey));
			for (int i = 0; i < thanksDefsArr.length(); i++) {
				JSONObject thanksDefObj = thanksDefsArr.getJSONObject(i);
				if (thanksBadgeId.equals(thanksDefObj.getString("thanksId"))) {
					long numRemaining = thanksDefObj.getLong("numRemaining");
					// -1 means no allowance applies, so any number is allowed. Otherwise the
					// remaining count must cover all recipients; e.g. 2 remaining allows count 2
					// but not 3.
					return numRemaining < 0 || numRemaining >= count;
				}
			}
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "canGiveThanks", "Exception:<" + e.getLocalizedMessage() + ">", e);
		}
		return false;
	}

	/**
	 * Returns {remaining, total, next turnover millis}. All three stay -1 when there is no
	 * allowance string or no user key, or when parsing fails, because the array is only filled at
	 * the end.
	 */
	private long[] getCurrentAllowance(String thanksId, String userKey, String allowanceStr, boolean calendarUnits, boolean isOverallAllowance) {
		String funcName = "getCurrentAllowance";

		long[] allowanceDetails = new long[] { -1L, -1L, -1L };

		try {
			if (allowanceStr == null || userKey == null || allowanceStr.length() == 0 || userKey.length() == 0) {
				return allowanceDetails;
			}

			Calendar c = Calendar.getInstance();

			// Allowance format: count|units|unitType
			String[] allowance = allowanceStr.split("\\|");
			// The allowance string has three fields, count|units|unitType, e.g. "5|1|WEEK"; fewer
			// than three fields throws here and is caught below, leaving all values at -1.
			int timeUnit = getTimeUnit(allowance[2]);
			int numTimeUnits = Utils.parseInt(allowance[1]);

			long numAllowed = Utils.parseInt(allowance[0]);
			long dateToCheckFrom = 0;

			// Calendar mode moves back through Utils.addCalendarUnits, while rolling mode simply
			// subtracts the window length from now.
			if (calendarUnits) {
				c = Utils.addCalendarUnits(c, timeUnit, -1 * numTimeUnits);
			} else {
				c.add(timeUnit, -1 * numTimeUnits);
			}

			// Only thanks dated strictly after this instant count toward the allowance.
			dateToCheckFrom = c.getTimeInMillis();

			// Get the current number awarded
			long lastBadgeAwardDate = 0L;
			long numGivenInLastInterval = 0L;
			// With an overall allowance the null id makes getThanksList merge the user's given
			// lists from all badges.
			String thanksGivenList = getThanksList(isOverallAllowance ? null : thanksId, userKey, false);

			if (thanksGivenList != null && thanksGivenList.length() > 0) {
				// the lists of several thanks badges come one after another: put them in time order
				JSONArray thanksArr = Utils.sortJSONObjectArray(new JSONArray(thanksGivenList), "date", 1);

				// Walks from newest to oldest, counting entries inside the window and stopping at
				// the first older one or once numAllowed is reached; lastBadgeAwardDate ends as
				// the oldest counted date. Example: "3|1|WEEK" with thanks given today, 2 days ago
				// and 10 days ago counts 2, so 1 remains.
				for (int i = thanksArr.length() - 1; i >= 0; i--) {
					String date = thanksArr.getJSONObject(i).getString("date");
					long thanksGivenDate = Utils.parseLong(date);
					if (thanksGivenDate > dateToCheckFrom && numGivenInLastInterval < numAllowed) {
						numGivenInLastInterval++;
						lastBadgeAwardDate = thanksGivenDate;
					} else {
						break;
					}
				}
			}

			long nextDate = 0L;

			// Rolling mode: the next slot frees when the oldest counted thanks leaves the window,
			// e.g. one counted 2 days ago under a one-week window frees in 5 days. Calendar mode
			// moves the window start forward by one window length.
			if (numGivenInLastInterval > 0 && lastBadgeAwardDate > 0) {
				if (calendarUnits) {
					c.add(timeUnit, numTimeUnits);
				} else {
					c.setTime(new Date(lastBadgeAwardDate));
					c.add(timeUnit, numTimeUnits);
				}

				nextDate = c.getTimeInMillis();
			}

			// Remaining is the allowed count minus the counted thanks, held at zero or above;
			// nextDate stays 0 when nothing was counted.
			allowanceDetails[0] = numAllowed >= numGivenInLastInterval ? (numAllowed - numGivenInLastInterval) : 0L;
			allowanceDetails[1] = numAllowed;
			allowanceDetails[2] = nextDate;

		} catch (Exception e) {
			String strLog = "Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return allowanceDetails;
	}

	/**
	 * Maps the unit name after trimming; DAY, WEEK and MONTH have their own fields, and any other
	 * text, "YEAR" included, falls back to Calendar.YEAR.
	 */
	private int getTimeUnit(String string) {
		string = string.trim();
		int timeUnit;
		if (string.equals("DAY")) {
			timeUnit = Calendar.DAY_OF_YEAR;
		} else if (string.equals("WEEK")) {
			timeUnit = Calendar.WEEK_OF_YEAR;
		} else if (string.equals("MONTH")) {
			timeUnit = Calendar.MONTH;
		} else {
			timeUnit = Calendar.YEAR;
		}
		return timeUnit;
	}

	/**
	 * Returns JSON with the user's display name and total given and received counts, summing
	 * PROF_VALUE over their Given_ and Received_ rows. Badges whose definition row has a null
	 * PROF_VALUE_EXTENDED are left out of the totals. The result is an empty string when the user
	 * has no EMPLOYEE row or the query fails.
	 */
	private String getThanksOverview(String userKey) {
		String funcName = "getThanksOverview";

		String overviewStr = "";

		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = datasource.getConnection();

				// SQL SUBSTR is 1-based, hence the +1: "Given_" is 6 characters, so SUBSTR starts
				// at 7 and "Given_abc" yields "abc"; at most 20 characters of the id are compared.
				int givenPrefixLength = "Given_".length() + 1;
				int receivePrefixLength = "Received_".length() + 1;

				String sql = "Select " + Utils.getDisplayNameCol() + " as displayName, " + " (Select SUM(CAST(PROF_VALUE as INT))" + " From EMPINST.PROFILE_EXTENSIONS"
						+ " Where PROF_KEY = ?" + " And PROF_PROPERTY_ID Like 'Given_%'" + " And RTRIM(SUBSTR(PROF_PROPERTY_ID," + givenPrefixLength + ",20)) NOT IN"
						+ " (Select PROF_PROPERTY_ID From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'BadgeDefinition'" + " And PROF_NAME = '$LANG.TYPE_THANKS'"
						+ " And PROF_VALUE_EXTENDED IS NULL)" + ") as givenCount," + " (Select SUM(CAST(PROF_VALUE as INT))" + " From EMPINST.PROFILE_EXTENSIONS"
						+ " Where PROF_KEY = ?" + " And PROF_PROPERTY_ID Like 'Received_%'" + " And RTRIM(SUBSTR(PROF_PROPERTY_ID," + receivePrefixLength + ",20)) NOT IN"
						+ " (Select PROF_PROPERTY_ID From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'BadgeDefinition'" + " And PROF_NAME = '$LANG.TYPE_THANKS'"
						+ " And PROF_VALUE_EXTENDED IS NULL)" + ") as receivedCount" + " From EMPINST.EMPLOYEE" + " Where PROF_KEY = ?";

				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, userKey);
				statement.setString(2, userKey);
				statement.setString(3, userKey);
				resultset = statement.executeQuery();

				// SUM yields NULL when the user has no matching rows, which the checks below turn
				// into 0.
				if (resultset.next()) {
					String givenCountStr = resultset.getString("givenCount");
					int givenCount = givenCountStr != null && givenCountStr.length() > 0 ? Integer.parseInt(givenCountStr) : 0;

					String receivedCountStr = resultset.getString("receivedCount");
					int receivedCount = receivedCountStr != null && receivedCountStr.length() > 0 ? Integer.parseInt(receivedCountStr) : 0;

					String name = resultset.getString("displayName");

					JSONObject overviewObj = new JSONObject();
					overviewObj.put("name", name);
					overviewObj.put("totalGiven", givenCount);
					overviewObj.put("totalReceived", receivedCount);

					overviewStr = overviewObj.toString();
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return overviewStr;
	}

	/**
	 * For one badge id, or "All" for every badge, returns per-employee given and received totals
	 * plus maxNum, the largest total of either kind. thanksBadgeId must be non-null, and after a
	 * database error the returned object is empty.
	 */
	public static JSONObject getAllUsersThanksOverview(String thanksBadgeId) {
		String funcName = "getAllUsersThanksOverview";

		JSONObject thanksCountInfo = new JSONObject();
		JSONArray allThanksCounts = new JSONArray();
		int maxNum = 0;

		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			boolean allBadges = thanksBadgeId.equals("All");
			String givenBadgeExpr = "Given_" + (allBadges ? "%" : thanksBadgeId);
			String receivedBadgeExpr = "Received_" + (allBadges ? "%" : thanksBadgeId);

			try {
				connection = Utils.getConnection();

				String sql = "Select PROF_KEY,  (Select SUM(CAST(PROF_VALUE as INT)) From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = EMP.PROF_KEY And PROF_PROPERTY_ID Like ?) as givenCount,"
						+ " (Select SUM(CAST(PROF_VALUE as INT))" + " From EMPINST.PROFILE_EXTENSIONS" + " Where PROF_KEY = EMP.PROF_KEY"
						+ " And PROF_PROPERTY_ID Like ?) as receivedCount" + " From EMPINST.EMPLOYEE EMP";

				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, givenBadgeExpr);
				statement.setString(2, receivedBadgeExpr);
				resultset = statement.executeQuery();

				while (resultset.next()) {
					// JDBC getInt returns 0 for SQL NULL, so employees without thanks rows appear
					// with zero counts.
					int givenCount = resultset.getInt("givenCount");
					int receivedCount = resultset.getInt("receivedCount");
					String userKey = resultset.getString("PROF_KEY");
					maxNum = (givenCount > maxNum) ? givenCount : maxNum;
					maxNum = (receivedCount > maxNum) ? receivedCount : maxNum;

					JSONObject userCounts = new JSONObject();
					userCounts.put("userKey", userKey);
					userCounts.put("given", givenCount);
					userCounts.put("received", receivedCount);

					allThanksCounts.put(userCounts);
				}
				thanksCountInfo.put("counts", allThanksCounts);
				thanksCountInfo.put("maxNum", maxNum);
				// The finally block still closes the resources after this return.
				return thanksCountInfo;
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return thanksCountInfo;
	}

	/**
	 * Returns a JSON array with one object per stored row (one user and one badge) for the given
	 * direction, for one user or for every user when userKey is null. Each object holds the badge
	 * id, count, user name and entries; details adds the badge name, description and image, and
	 * otherwise the row owner's userKey is added. Rows whose badge has no definition in the locale
	 * are skipped.
	 */
	public static String getThanks(String userKey, String locale, boolean isReceived, boolean details) {
		String funcName = "getThanks";

		log.logp(Level.FINEST, clsName, funcName, "userKey~" + userKey);
		log.logp(Level.FINEST, clsName, funcName, "locale~" + locale);
		log.logp(Level.FINEST, clsName, funcName, "isReceived~" + isReceived);
		log.logp(Level.FINEST, clsName, funcName, "details~" + details);

		JSONArray thanksArr = new JSONArray();

		try {
			locale = locale == null ? ConfigManager.getLocale() : locale;

			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			boolean allUsers = (userKey == null);

			try {
				connection = Utils.getConnection();

				String thanksType = isReceived ? "Received_" : "Given_";
				int prefixLength = thanksType.length();

				// The direction prefix is concatenated into the SQL, but it is one of the two
				// constants above; only the user key is a bound parameter.
				String sql = " Select PROF_VALUE_EXTENDED as thanksEntries, PROF_PROPERTY_ID as thanksId, PROF_VALUE as thanksCount,PROF_KEY as userKey," + "(Select "
						+ Utils.getDisplayNameCol() + " from EMPINST.EMPLOYEE" + " emp Where emp.PROF_KEY = PE.PROF_KEY) as userName" + " From EMPINST.PROFILE_EXTENSIONS PE"
						+ " Where PROF_PROPERTY_ID Like '" + thanksType + "%' " + (!allUsers ? " And PROF_KEY = ?" : "");

				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				if (!allUsers) {
					statement.setString(1, userKey);
				}
				resultset = statement.executeQuery();

				log.logp(Level.FINEST, clsName, funcName, "sql~" + sql);
				log.logp(Level.FINEST, clsName, funcName, "resultset~" + resultset.toString());

				while (resultset.next()) {
					String thanksCountStr = resultset.getString("thanksCount");
					log.logp(Level.FINEST, clsName, funcName, "thanksCountStr~" + thanksCountStr);

					int thanksCount = thanksCountStr != null && thanksCountStr.length() > 0 ? Integer.parseInt(thanksCountStr) : 0;

					String thanksId = resultset.getString("thanksId");
					String userName = resultset.getString("userName");
					String thanksUserKey = resultset.getString("userKey");

					try {
						// Strips "Given_" or "Received_" to recover the badge id used in the
						// definition lookup.
						thanksId = thanksId.substring(prefixLength, thanksId.length());
						String name = null;
						String description = null;
						String image = null;

						// Fetched per row, but getBadgeDefs serves repeat calls from its cache.
						Document thanksDefs = getBadgeDefs(locale);

						Element thanksDef = thanksDefs != null ? thanksDefs.getElementById(thanksId) : null;
						if (thanksDef != null) {
							image = Utils.getTagValue("IMAGEID", thanksDef);
							name = Utils.getTagValue("NAME", thanksDef);
							description = Utils.getTagValue("INTENT", thanksDef);

							description = Utils.encodeJsonChars(description);
							name = Utils.encodeJsonChars(name);
							image = Utils.encodeJsonChars(image);
							userName = Utils.encodeJsonChars(userName);

							Blob thanksBlob = resultset.getBlob("thanksEntries");
							JSONArray thanksList = getJSONArrayFromBlob(thanksBlob);
							log.logp(Level.FINEST, clsName, funcName, "thanksList~" + thanksList.toString());
							log.logp(Level.FINEST, clsName, funcName, "name~" + name);
							log.logp(Level.FINEST, clsName, funcName, "description~" + description);
							log.logp(Level.FINEST, clsName, funcName, "image~" + image);

							// If there are no values or no username, ignore
							if (thanksList.length() <= 0 || userName == null) {
								// Entries emptied by deletions, or rows without an employee name,
								// produce no output.
								continue;
							}

							// Add the attributes
							JSONObject thankObj = new JSONObject();
							thankObj.put("thanksId", thanksId);
							thankObj.put("count", thanksCount);
							thankObj.put("userName", userName);
							thankObj.put("thanksList", thanksList);
							for (int i = 0; i < thanksList.length(); i++) {
								try {
									JSONObject thanks = thanksList.getJSONObject(i);
									// thankObj already holds this JSONArray, and org.json stores
									// the array itself rather than a copy, so the userGUID added
									// to each entry shows up in the output; a failure on one entry
									// is logged and the rest still get theirs.
									String awarderKey = thanks.get("userId").toString();
									thanksList.getJSONObject(i).put("userGUID", GroupsManager.getUserId(awarderKey));
									log.logp(Level.FINEST, clsName, funcName, "thanks~" + thanks.toString());
								} catch (Exception e) {
									log.logp(Level.SEVERE, clsName, funcName, "Error adding thanker GUID to to thanksList", e);
								}
							}

							if (details) {
								thankObj.put("name", name);
								thankObj.put("description", description);
								thankObj.put("imageId", image);
							} else {
								thankObj.put("userKey", thanksUserKey);
							}

							// Add the Thanks JSON to the ThanksArray
							thanksArr.put(thankObj);
						}
					} catch (Exception e) {
						String strLog = "Exception parsing Thanks for id|user|type: " + thanksId + "|" + userName + "|" + thanksType + " <" + e.getLocalizedMessage()
								+ ">";
						log.logp(Level.SEVERE, clsName, funcName, strLog, e);
					}
				}
			} catch (Exception e) {
				String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			String strLog = "3. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		log.logp(Level.FINEST, clsName, funcName, "thanks~" + thanksArr.toString());
		return thanksArr.toString();
	}

	/**
	 * Decodes a stored thanks blob into a JSON array, trying UTF-8 first and then the platform
	 * default encoding. A null blob or text that parses in neither encoding gives an empty array,
	 * so callers never receive null.
	 */
	private static JSONArray getJSONArrayFromBlob(Blob blob) {
		String funcName = "getJSONArrayFromBlob";

		JSONArray jsonArr = new JSONArray();
		if (blob == null) {
			return jsonArr;
		}

		// The blob length is cast to int, so a blob can only be read in full if it is shorter than
		// 2 GB.
		try {
			// Get as UTF-8
			String tmp = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");

			try {
				JSONArray tmpArr = new JSONArray(tmp);
				jsonArr = tmpArr;
			} catch (JSONException e) {
				// Fall back to the platform default encoding
				String tmp2 = new String(blob.getBytes(1, (int) blob.length()));
				try {
					JSONArray tmpArr = new JSONArray(tmp2);
					jsonArr = tmpArr;
				} catch (JSONException e2) {
					log.logp(Level.SEVERE, clsName, funcName, "JSON Exception, Thanks as UTF-8: " + tmp);
					log.logp(Level.SEVERE, clsName, funcName, "JSON Exception, Thanks as System Default (" + System.getProperty("file.encoding") + "): " + tmp2);
				}
			}
		} catch (Exception e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return jsonArr;
	}

	/**
	 * Returns the parsed badge definitions for a locale, building them when missing or when the
	 * shared cache is over ten minutes old. Expiry is global, not per locale: e.g. with "en"
	 * cached at minute 0 and "fr" at minute 9, the first call after minute 10 clears both, and the
	 * other locales reload on their next request.
	 */
	private static synchronized Document getBadgeDefs(String locale) {
		if (allThanksDefs == null) {
			allThanksDefs = new HashMap<String, Document>();
		}

		// Cached definitions expire after ten minutes
		boolean cacheExpired = (thanksDefsUpdateDate < System.currentTimeMillis() - (10 * 60 * 1000));

		// A locale whose parse produced null stays null in the map, so it is fetched again on the
		// next call.
		if (allThanksDefs.get(locale) == null || cacheExpired) {
			String badgeDefsStr = getThanksDefStr(locale);

			if (cacheExpired) {
				allThanksDefs.clear();
				thanksDefsUpdateDate = System.currentTimeMillis();
			}
			// The root and element names must match what getThanksDefStr builds and what the
			// callers search for.
			allThanksDefs.put(locale, Utils.parseStrToXML(badgeDefsStr, "root", "BADGEDEFINITION"));
		}

		return allThanksDefs.get(locale);
	}

	/**
	 * The servlet instance is shared by request threads, and this instance-level cache is read and
	 * replaced without synchronization; any exception in the load leaves an empty set, so nothing
	 * is filtered until the next reload.
	 */
	private boolean isBadgeDeleted(String badgeId) {
		boolean cacheExpired = (deletedListUpdateDate < System.currentTimeMillis() - (10 * 60 * 1000));
		if (deletedThanksBadges == null || cacheExpired) {
			deletedThanksBadges = getDeletedListFromDB();
			deletedListUpdateDate = System.currentTimeMillis();
		}
		return deletedThanksBadges.contains(badgeId);
	}

	/**
	 * Collects the property ids of thanks badge definition rows whose data type is Deleted; it
	 * returns an empty set when the query fails.
	 */
	private HashSet<String> getDeletedListFromDB() {
		String funcName = "getDeletedListFromDB";

		HashSet<String> deletedList = new HashSet<String>();

		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;

			try {
				connection = datasource.getConnection();
				statement = connection.createStatement();

				String sql = "Select PROF_PROPERTY_ID From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'BadgeDefinition' And PROF_DATA_TYPE = 'Deleted' And PROF_NAME = '$LANG.TYPE_THANKS'";

				resultset = statement.executeQuery(sql);

				while (resultset.next()) {
					deletedList.add(resultset.getString(1));
				}

				return deletedList;
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (resultset != null) {
					resultset.close();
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

		return deletedList;
	}

	/**
	 * Builds "<root>...</root>" from each stored thanks badge definition, inserting a language
	 * fragment chosen in this order: the exact locale, the base locale, then the locale named in
	 * the badge's 'default' row. Rows without a definition blob are skipped, and if the query
	 * fails before the loop the result is an empty string.
	 */
	public static String getThanksDefStr(String locale) {
		String funcName = "getThanksDefStr";

		StringBuilder defs = new StringBuilder();

		// The base locale is the part before the first hyphen, e.g. "en" from "en-GB"; a locale
		// without a hyphen is used as is.
		String baseLocale = locale.indexOf("-") != -1 ? locale.substring(0, locale.indexOf("-")) : locale;

		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = Utils.getConnection();

				String sql = "Select PROF_VALUE_EXTENDED as def, PROF_PROPERTY_ID ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ?"
						+ " And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID And PROF_DATA_TYPE <> 'Deleted') as lang"
						+ " ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ?"
						+ " And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID And PROF_DATA_TYPE <> 'Deleted') as baseLang"
						+ " ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = (Select PROF_NAME from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'default'"
						+ " And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID) And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID And PROF_DATA_TYPE <> 'Deleted') as defaultLang"
						+ " From EMPINST.PROFILE_EXTENSIONS PE" + " Where PROF_KEY = 'BadgeDefinition'" + " And PROF_NAME = '$LANG.TYPE_THANKS'";

				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, locale);
				statement.setString(2, baseLocale);
				resultset = statement.executeQuery();

				defs.append("<root>");
				while (resultset.next()) {
					Blob defBlob = resultset.getBlob("def");
					Blob langBlob = resultset.getBlob("lang");
					Blob baseLangBlob = resultset.getBlob("baseLang");
					Blob defaultLangBlob = resultset.getBlob("defaultLang");

					if (defBlob == null) {
						continue;
					}

					// Definitions are decoded as UTF-8 with no fallback, unlike thanks lists in
					// getJSONArrayFromBlob.
					String def = new String(defBlob.getBytes(1, (int) defBlob.length()), "UTF-8");

					String lang = "";
					if (langBlob != null) {
						lang = new String(langBlob.getBytes(1, (int) langBlob.length()), "UTF-8");
					} else if (baseLangBlob != null) {
						lang = new String(baseLangBlob.getBytes(1, (int) baseLangBlob.length()), "UTF-8");
					} else if (defaultLangBlob != null) {
						lang = new String(defaultLangBlob.getBytes(1, (int) defaultLangBlob.length()), "UTF-8");
					}

					// Insert the language part just before the closing BADGEDEFINITION tag
					int indexOfDefTag = def.length() - ("BADGEDEFINITION".length() + 3);
					// The index is the length minus 18, the length of "</BADGEDEFINITION>" (15
					// plus "</" and ">"), so each definition must end exactly with that closing
					// tag, with nothing after it; the fragment lands inside the element, or an
					// empty string is inserted when no language row exists.
					def = def.substring(0, indexOfDefTag) + lang + def.substring(indexOfDefTag);

					defs.append(def);
				}
				defs.append("</root>");
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (resultset != null) {
					resultset.close();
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

		return defs.toString();
	}

	/**
	 * The deleter owns the record shown: when isReceived is true the deleter received the thanks
	 * and the deletee gave it, otherwise the roles swap. Both mirrored entries are removed; the
	 * result is "" if at least one was removed and the not-deleted message key if neither was.
	 */
	private String deleteThanks(String deleter, String deletee, String thanksId, String timeStamp, String message, String locale, boolean isReceived, String entryId) {
		String strReturn = "";

		String thankee = isReceived ? deleter : deletee;
		String thanker = isReceived ? deletee : deleter;

		boolean success1 = deleteThanksRecord(thanker, thankee, message, thanksId, timeStamp, locale, false, entryId);
		boolean success2 = deleteThanksRecord(thankee, thanker, message, thanksId, timeStamp, locale, true, entryId);

		if (!success1 && !success2) {
			strReturn = "$LANG.THANKS_NOT_DELETED_MSG";
		}

		return strReturn;
	}

	/**
	 * Removes the first matching entry from entryUserKey's list and writes the shortened list back
	 * with PROF_VALUE set to the new length. It returns true only when that update changed one
	 * row, and false when the list is empty, no entry matches, or an error occurs.
	 */
	private boolean deleteThanksRecord(String entryUserKey, String thanksUserKey, String message, String thanksBadgeId, String timeStamp, String locale,
			boolean isReceivedThanks, String entryId) {
		String funcName = "deleteThanksRecord";

		int saved = 0;
		boolean success = false;

		try {
			String thanksListStr = getThanksList(thanksBadgeId, entryUserKey, isReceivedThanks);

			if (thanksListStr != null && thanksListStr.length() > 0) {
				JSONArray thanksArr = new JSONArray(thanksListStr);
				boolean found = false;

				for (int i = 0; i < thanksArr.length(); i++) {
					JSONObject thanks = thanksArr.getJSONObject(i);
					String thisUserId = thanks.getString("userId");
					String thisDate = thanks.getString("date");
					String thisMessage = thanks.getString("message");
					String thanksEntryId = null;

					if (thanks.has("entryId")) {
						thanksEntryId = thanks.getString("entryId");
					}
					boolean entryMatch = (thanksEntryId != null && entryId != null && thanksEntryId.equals(entryId));

					// An entry matches when its userId is the other party and either its stored
					// entryId equals the given one, or both its date string and its message equal
					// the values passed in.
					if (thisUserId.equals(thanksUserKey) && (entryMatch || (thisDate.equals(timeStamp) && thisMessage.equals(message)))) {
						thanksArr.remove(i);
						found = true;
						break;
					}
				}

				if (!found) {
					// Nothing is written when no entry matched, so the row keeps its previous list
					// and count.
					return false;
				}

				String thanksStr = thanksArr.toString();
				byte[] thanksBytes = thanksStr.getBytes("UTF-8");

				Connection connection = null;
				PreparedStatement statement = null;

				try {
					String thanksType = isReceivedThanks ? "Received_" : "Given_";

					connection = datasource.getConnection();

					String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ?, PROF_VALUE = ? Where PROF_KEY = ? and PROF_PROPERTY_ID = ?";

					sql = Utils.parseDBSpecificSQL(sql);

					statement = connection.prepareStatement(sql);
					statement.setBinaryStream(1, new ByteArrayInputStream(thanksBytes), thanksBytes.length);
					// PROF_VALUE is updated with the list so the summed totals in the overview
					// queries drop by one.
					statement.setString(2, thanksArr.length() + "");
					statement.setString(3, entryUserKey);
					statement.setString(4, thanksType + thanksBadgeId);

					saved = statement.executeUpdate();

					if (saved == 1) {
						success = true;
					}

					// News items are removed only from the received-side call, so one deleteThanks
					// removes them once, using the thanker's user id as the item's owner.
					if (success && isReceivedThanks && entryId != null) {
						String thankerId = GroupsManager.getUserId(thanksUserKey);
						OAuth.getOAuthManager().deleteOriginalNewsItemAndAllSecondary(thankerId, entryId);
					}
				} // try
				catch (Exception e) {
					String strLog = "Exception <" + e.getLocalizedMessage() + ">";
					log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				} finally {
					if (statement != null) {
						statement.close();
					}
					if (connection != null) {
						connection.close();
					}
				}
			}
		} catch (Exception e) {
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		return success;
	}

	/**
	 * Inserts one PEOPLE_TAG row for each recipient and tag pair, each with a new random UUID as
	 * its id; e.g. 2 recipients and 3 tags give 6 rows in one batch. Empty or null inputs return
	 * without touching the database, and recipients with empty keys are skipped.
	 */
	private static void createTagsOnPeople(String userFromKey, String[] recipients, String[] tags) {
		String funcName = "createTagsOnPeople";

		try {
			DataSource ds = Utils.getDataSource("dataSource");
			Connection connection = null;

			if ((userFromKey == null) || (userFromKey.length() == 0) || (recipients == null) || (recipients.length == 0) || (tags == null) || (tags.length == 0)) {
				return;
			}

			try {
				connection = ds.getConnection();

				String sql = Utils.parseDBSpecificSQL("INSERT INTO EMPINST.PEOPLE_TAG (PROF_TAG_ID, PROF_SOURCE_KEY, PROF_TARGET_KEY, PROF_TAG) "
						+ " Values( ?, ?, ?, ?)");

				PreparedStatement statement = connection.prepareStatement(sql);

				for (int i = 0; i < recipients.length; i++) {
					String userToKey = recipients[i];

					if (userToKey == null || userToKey.length() <= 0) {
						continue;
					}

					for (int j = 0; j < tags.length; j++) {
						statement.setString(1, UUID.randomUUID().toString());
						statement.setString(2, userFromKey);
						statement.setString(3, userToKey);
						statement.setString(4, tags[j]);

						statement.addBatch();
					}
				}
				try {
					// A batch failure is logged through Utils.logBatchUpdateEx; rows the driver
					// already applied are not removed here.
					statement.executeBatch();
				} catch (BatchUpdateException buex) {
					Utils.logBatchUpdateEx(buex, log, clsName, funcName, 3);
				} catch (Exception e) {
					String strLog = "Error 1: Could not insert all tag items, Exception <" + e.getLocalizedMessage() + ">";
					log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				} finally {
					statement.close();
				}
			} catch (Exception e) {
				String strLog = "Error 2: Could not insert all tag items, Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (connection != null) {
					connection.close();
				}
			}
		} catch (Exception e) {
			String strLog = "Error 3: Could not insert all tag items, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}

	/**
	 * Resetting the timestamp to 0 makes the next getBadgeDefs call clear and reload every locale;
	 * the per-instance deleted-badge set is not affected.
	 */
	public static synchronized void clearCache() {
		thanksDefsUpdateDate = 0L;
	}
}
