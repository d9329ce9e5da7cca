/*
 * Serves one servlet endpoint that manages stored group definitions and answers type-ahead
 * lookups, choosing the action from the "Op" request parameter. doGet checks external-user access,
 * resolves the shared data source, normalizes paging parameters, then dispatches to group CRUD
 * helpers or to lookup helpers that return JSON text. Group definitions are rows of
 * EMPINST.PROFILE_EXTENSIONS keyed by PROF_KEY "KudosGroup", with the validated JSON kept as UTF-8
 * bytes in PROF_VALUE_EXTENDED. Successful create, update and delete calls clear the GroupsManager
 * cache. The instance helpers use the datasource field that doGet sets, so they must run only
 * after doGet has resolved it.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.MapUtil;
import com.caldavel.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

public class KudosGroups extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Passed as the source class name on every log record this class writes.
	 */
	private static final String clsName = "Kudos_KudosGroup";
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.servlets.KudosGroup");
	/**
	 * Resolved lazily by doGet and then reused across requests by this servlet instance; getMaxId,
	 * updateGroup, addGroup and delGroup use it directly, while the static helpers get their own
	 * data sources or connections.
	 */
	private DataSource datasource = null;

	/**
	 * Type codes for getTypeAheadValues: the switch there selects the table, columns and filters
	 * for each one.
	 */
	public static final int PERSON = 0;
	public static final int COMMUNITY = 1;
	public static final int GROUP = 2;
	public static final int ATTRIBUTE = 3;
	public static final int EXT_ATTRIBUTE = 4;
	/**
	 * The position of each name in this list is the case number in doGet's switch, so a new
	 * operation must be appended here and given a matching case.
	 */
	private static final List<String> OPS = Arrays.asList("Create", "Delete", "Retrieve", "Update", "Max", "UserTypeAhead", "GetEveryoneGroupId", "GetTA_community", "GetTA_person", "GetTA_group", "GetTA_attribute", "GetTA_extAttribute", "GetContentFromPplObj");

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public KudosGroups() {
		super();
	}

	public void init() throws ServletException {
		super.init();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain; charset=UTF-8");

		// The external-user check runs before the writer or data source is touched, so a refused
		// caller gets a 403 with no other work done.
		if (GroupsManager.isCurrentUserExternal() && !ConfigManager.allowExternalUsersThanksLookup()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "External users are not allowed access to this function.");
			return;
		}
		Writer printwriter = response.getWriter();
		// Resolved on first use; if the lookup still yields null, the request ends with a 500 and
		// the next request tries again.
		if (datasource == null) {
			datasource = Utils.getDataSource();
		}
		if (datasource == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
			return;
		}

		String strReturn = "";
		String userKey = request.getParameter("Key");
		String op;
		String name = request.getParameter("name");
		String contentStr = request.getParameter("Content");

		String startStr = request.getParameter("start");
		// Every non-digit is stripped, so "-5x" becomes "5", and an absent or all-non-digit value
		// becomes "0".
		startStr = (startStr != null) ? startStr.replaceAll("[^\\d]", "") : "";
		startStr = (startStr.length() == 0) ? "0" : startStr;
		int start = (startStr != null) ? Utils.parseInt(startStr) : 0;

		String countStr = request.getParameter("count");
		countStr = (countStr != null) ? countStr.replaceAll("[^\\d]", "") : "";
		countStr = (countStr.length() == 0) ? "0" : countStr;

		int count = (countStr != null) ? Utils.parseInt(countStr) : 0;
		// An absent, non-numeric or zero count falls back to a page of 10.
		count = (count == 0) ? 10 : count;

		op = request.getParameter("Op");
		// A missing or unknown Op gives index -1, which reaches the default branch and a 400
		// response.
		switch (OPS.indexOf(op)) {
		case 0: { // Create
			String groupDef = request.getParameter("Content");
			String groupId = request.getParameter("Id");
			strReturn = addGroup(groupId, groupDef);
			break;
		}
		case 1:  // Delete
			String groupdIdsStr = request.getParameter("Id");
			// A comma list such as "a,b" becomes two ids, each deleted by its own batched
			// statement.
			String[] groupIds = (groupdIdsStr != null) ? groupdIdsStr.split(",") : null;
			strReturn = delGroup(groupIds);
			break;
		case 2:  // Retrieve
			strReturn = getGroups(null, true);
			break;
		case 3: { // Update
			String groupDef = request.getParameter("Content");
			String groupId = request.getParameter("Id");
			strReturn = updateGroup(groupId, groupDef);
			break;
		}
		case 4:  // Max
			strReturn = getMaxId();
			break;
		case 5:  // UserTypeAhead
			String partName = request.getParameter("Name");
			strReturn = Utils.getUsersForNameLike(userKey, partName, Utils.getDbName());
			break;
		case 6:  // GetEveryoneGroupId
			// The same id that getGroups gives its appended "Everyone" entry.
			strReturn = "KudosGroup000000";
			break;
		case 7:  // GetTA_community
			strReturn = getTypeAheadValues(COMMUNITY, start, count, name).toString();
			break;
		case 8:  // GetTA_person
			strReturn = getTypeAheadValues(PERSON, start, count, name).toString();
			break;
		case 9: // GetTA_group
			strReturn = getTypeAheadValues(GROUP, start, count, name).toString();
			break;
		case 10: { // GetTA_attribute
			String subType = request.getParameter("subType");
			strReturn = getTypeAheadValues(ATTRIBUTE, start, count, name, subType).toString();
			break;
		}
		case 11: { // GetTA_extAttribute
			String subType = request.getParameter("subType");
			strReturn = getTypeAheadValues(EXT_ATTRIBUTE, start, count, name, subType).toString();
			break;
		}
		case 12:  // GetContentFromPplObj
			strReturn = getUsersFromPplObjects(contentStr).toString();
			break;
		default:  // Invalid
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation");
			return;
		}

		// Every successful branch ends here with a plain-text body; error branches have already
		// returned after sendError.
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET, so parameters may come from either the query or the
		// form body.
		doGet(request, response);
	}

	/**
	 * Expands an array of people objects into one name-sorted list of users; input that is not a
	 * JSON array, or an element that is not an object, is logged and leaves the result empty or
	 * partly filled.
	 */
	public static JSONArray getUsersFromPplObjects(String pplObjArrStr) {
		String funcName = "getUsersFromPplObjects";
		JSONArray returnArr = new JSONArray();
		try {
			JSONArray pplObjs = new JSONArray(pplObjArrStr);
			HashMap<String, String> userList = new HashMap<String, String>();
			for (int i = 0; i < pplObjs.length(); i++) {
				JSONObject pplObj = pplObjs.getJSONObject(i);
				// Results are merged into one map keyed by user key, so a user reached through
				// several objects appears once, with the name from the last object that listed
				// them.
				userList.putAll(GroupsManager.getUserListFromPplObj(pplObj, true));
			}
			userList = (HashMap<String, String>)MapUtil.sortByValue(userList, 1);
			for (String key: userList.keySet()) {
				String userName = userList.get(key);
				// Each entry becomes {"name": displayName, "key": userKey}, in the iteration order
				// of the map returned by MapUtil.sortByValue.
				returnArr.put(new JSONObject().put("name", userName).put("key", key));
			}
			return returnArr;
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:", e);
		}
		return returnArr;
	}

	public static JSONObject getTypeAheadValues(int type, int start, int count, String nameLike) {
		return getTypeAheadValues(type, start, count, nameLike, null);
	}

	/**
	 * Builds a store-style object with identifier, label and items; an empty nameLike returns it
	 * without an items array, and a null nameLike fails on length(), is caught below and yields
	 * the same shape.
	 */
	public static JSONObject getTypeAheadValues(int type, int start, int count, String nameLike, String subType) {
		String funcName = "getTypeAheadValues";
		JSONObject returnObj = new JSONObject();
		try {
			JSONArray itemsArr = new JSONArray();
			returnObj.put("identifier", "id");
			returnObj.put("label", "label");

			if (nameLike.length() == 0) {
				return returnObj;
			}
			switch (type) {
				case PERSON:
					// Only person results are keyed by "key"; every other type keeps "id" as the
					// identifier.
					returnObj.put("identifier", "key");
					itemsArr = Utils.getTypeAheadValues(Utils.getDataSource(), "EMPINST.EMPLOYEE", nameLike, Utils.getDisplayNameCol(), false, new String[] {
							"PROF_GIVEN_NAME",
							"PROF_SURNAME",
							"PROF_UID"
					}, "PROF_KEY", "name", "key", start, count, new String[] {"PROF_STATE"}, new String[] {"0"});
					break;
				case COMMUNITY:
					itemsArr = Utils.getTypeAheadValues(Utils.getDataSource("communityDataSource"), "SNCOMM.COMMUNITY", nameLike, "NAME", "COMMUNITY_UUID", "name", "id", start, count);
					break;
				case GROUP:
					itemsArr = GroupsManager.getGroupsTA(start, count, nameLike);
					break;
				case ATTRIBUTE:
					// subType is written into the SQL text here, as the search column and inside
					// the id expression, rather than bound as a parameter, so it is accepted only
					// when it looks like a plain column name; otherwise items stays an empty
					// array.
					if (!isColumnName(subType)) {
						log.logp(Level.SEVERE, clsName, funcName, "Invalid subType:" + subType);
						break;
					}
					// The id expression prefixes each value with its column name, so with subType
					// PROF_UID the expression is 'PROF_UID:'||PROF_UID.
					itemsArr = Utils.getTypeAheadValues(Utils.getDataSource(), "EMPINST.EMPLOYEE", nameLike, subType, true, null, "'" + subType + ":'||" + subType, "name", "id", start, count, null, null);
					break;
				case EXT_ATTRIBUTE:
					// Here subType is passed as the filter value for PROF_PROPERTY_ID, and each id
					// is the property id, a colon, then the value.
					itemsArr = Utils.getTypeAheadValues(Utils.getDataSource(), "EMPINST.PROFILE_EXTENSIONS", nameLike, "PROF_VALUE", true, null, "PROF_PROPERTY_ID||':'||PROF_VALUE", "name", "id", start, count, new String[] {"PROF_PROPERTY_ID"}, new String[] {subType});
					break;
				default:
					log.logp(Level.SEVERE, clsName, funcName, "Invalid Type:" + type);
					break;
			}
			// Reached for invalid types and invalid subTypes too, which then carry the empty array
			// created above.
			returnObj.put("items", itemsArr);
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:", e);
		}
		return returnObj;
	}

	private static boolean isColumnName(String name) {
		// Accepts "A_1" and "X$#@", rejects "1A", "a b" and null.
		return (name != null) && name.matches("[A-Za-z_][A-Za-z0-9_$#@]*");
	}

	private String getMaxId() {
		String funcName = "getMaxId";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			String groupId = "";
			try {
				// A missing AppMode property throws here, the exception is caught below, and the
				// method returns "".
				boolean isDesign = Utils.getProperties().getProperty("AppMode").equals("design");
				String seed = isDesign ? "KudosGroup000001" : "KudosGroup000001";
				// The "[^\\D]" class matches digits, so this keeps only the non-digit prefix:
				// design mode gives the pattern "KudosGroup0%", any other mode gives
				// "KudosGroup%".
				String idLike = seed.replaceAll("[^\\D]", "") + ((isDesign) ? "0" : "") + "%";
				connection = datasource.getConnection();
				String sql = "Select Max(PROF_PROPERTY_ID) From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID>=? And PROF_PROPERTY_ID Like ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "KudosGroup");
				statement.setString(2, seed);
				statement.setString(3, idLike);
				resultSet = statement.executeQuery();
				// An aggregate query returns one row even when nothing matches; MAX is then null
				// and the seed id is returned.
				resultSet.next();
				String maxId = resultSet.getString(1);
				if ((maxId != null) && (maxId.length() != 0)) {
					// For "KudosGroup000041" the digits are "000041", i becomes 41, and the prefix
					// "KudosGroup" is joined with Utils.pad(42, 6), which is given the stored
					// digit width.
					String maxNumString = maxId.replaceAll("[^\\d]", "");
					int i = Integer.parseInt(maxNumString);
					groupId = maxId.replaceAll("[^\\D]", "") + Utils.pad(i + 1, maxNumString.length());
				} else {
					groupId = seed;
				}
				return groupId;
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, "getMaxId", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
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
			log.logp(Level.SEVERE, clsName, "getMaxId", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
		}
		return "";
	}

	private String updateGroup(String groupId, String groupDefStr) {
		String funcName = "updateGroup";

		JSONObject returnObj = new JSONObject();
		byte[] groupDefBytes = null;
		// Missing input returns a plain string, not JSON, which callers receive as the whole
		// response body.
		if ((groupId == null) || (groupDefStr == null) || (groupId.length() == 0) || (groupDefStr.length() == 0)) {
			return "Invalid params";
		}
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				// When validation reports an error, that JSON is returned unchanged and the table
				// is not touched.
				JSONObject groupDef = GroupsManager.validateGroupStr(groupDefStr);
				if (groupDef.has("error")) {
					return groupDef.toString();
				}
				// The validated object's text is what gets stored, not the raw request string.
				groupDefBytes = groupDef.toString().getBytes("UTF-8");

				connection = datasource.getConnection();
				String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setBinaryStream(1, new ByteArrayInputStream(groupDefBytes), groupDefBytes.length);
				statement.setString(2, "KudosGroup");
				statement.setString(3, groupId);
				// Exactly one row must change; an id with no stored row updates nothing and
				// reports the not-updated error.
				if (statement.executeUpdate() == 1) {
					returnObj.put("msg", "$LANG.GROUP_UPDATED_SUCCESSFULLY");
					GroupsManager.clearAllCache();
				} else {
					returnObj.put("error", "$LANG.GROUP_NOT_UPDATED.");
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
				try {
					returnObj.put("error", "$LANG.GROUP_NOT_UPDATED.");
				} catch (JSONException je) {
					log.logp(Level.SEVERE, clsName, funcName, "exception:" + je.getLocalizedMessage(), je);
				}
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
		}
		return returnObj.toString();
	}

	private String addGroup(String groupId, String groupDefStr) {
		String funcName = "addFilter";

		JSONObject returnObj = new JSONObject();
		byte[] groupDefBytes = null;
		// The id comes from the caller as given, for example one obtained from the Max operation;
		// empty or missing input returns a plain string.
		if ((groupId == null) || (groupDefStr == null) || (groupId.length() == 0) || (groupDefStr.length() == 0)) {
			return "Invalid params.";
		}
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				// Same validation and storage format as updateGroup, so stored rows always hold
				// validated JSON text.
				JSONObject groupDef = GroupsManager.validateGroupStr(groupDefStr);
				if (groupDef.has("error")) {
					return groupDef.toString();
				}
				groupDefBytes = groupDef.toString().getBytes("UTF-8");
				connection = datasource.getConnection();
				String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED) Values(?, ?, ?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "KudosGroup");
				statement.setString(2, groupId);
				statement.setBinaryStream(3, new ByteArrayInputStream(groupDefBytes), groupDefBytes.length);
				int r = statement.executeUpdate();
				// Only a single inserted row counts as success and clears the group cache; a
				// failing insert is caught below and turns into the not-saved error.
				if (r == 1) {
					returnObj.put("msg", "$LANG.GROUP_SAVED_SUCCESSFULLY.");
					GroupsManager.clearAllCache();
				} else {
					returnObj.put("error", "$LANG.GROUP_NOT_SAVED.");
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, "addFilter", "Exception:" + e.getLocalizedMessage(), e);
				try {
					returnObj.put("error", "$LANG.GROUP_NOT_SAVED.");
				} catch (JSONException je) {
					log.logp(Level.SEVERE, clsName, "addFilter", "Exception:" + je.getLocalizedMessage(), je);
				}
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, "addFilter", "exception:" + e.getLocalizedMessage(), e);
		}
		return returnObj.toString();
	}

	/**
	 * Static and therefore using Utils.getConnection rather than the instance data source, so it
	 * can be called without a servlet request.
	 */
	public static String getGroups(String groupId, boolean includeEveryone) {
		String funcName = "getGroups";
		String strReturn = "";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				connection = Utils.getConnection();
				String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ?";
				// With a groupId the query is narrowed to that id; without one, every stored group
				// is read.
				if (groupId != null) {
					sql += " And PROF_PROPERTY_ID = ?"; 
				}
				statement = connection.prepareStatement(sql);
				statement.setString(1, "KudosGroup");
				if (groupId != null) {
					statement.setString(2, groupId);
				}
				resultSet = statement.executeQuery();
				int count = 0;
				while (resultSet.next()) {
					count++;
					Blob blob = resultSet.getBlob(1);
					// Each blob is decoded as UTF-8 and appended as raw JSON text, with a comma
					// before every element except the first.
					strReturn += ((strReturn.length() > 1) ? "," : "") + new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
				}
				if (includeEveryone) {
					// The built-in Everyone group is always written with an empty content list and
					// type "Special".
					strReturn += ((strReturn.length() > 1) ? "," : "") + "{" + "\"id\":" + "\"KudosGroup000000" + "\"," + "\"name\":\"Everyone\"," + "\"type\":\"Special\"," + "\"content\":[]" + "}";
				}
				// Only the unfiltered form is wrapped as a JSON array; with a groupId the caller
				// gets the stored object text without brackets, and on failure whatever text was
				// built so far.
				if (groupId == null) {
					strReturn = "[" + strReturn + "]";
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, "getGroups", "exception:" + e.getLocalizedMessage(), e);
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
			log.logp(Level.SEVERE, clsName, "getGroups", "exception:" + e.getLocalizedMessage(), e);
		}
		return strReturn;
	}

	private String delGroup(String[] groupIds) {
		String funcName = "delGroup";
		JSONObject strReturn = new JSONObject();
		// Empty or missing ids return a plain string; an exception during deletion leaves the
		// reply as the empty object "{}".
		if ((groupIds == null) || (groupIds.length == 0)) {
			return "Invalid Params";
		}
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				connection = datasource.getConnection();
				String sql = "Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				// The key parameter is set again for each batch entry because every addBatch
				// captures the full parameter set.
				for (int i = 0; i < groupIds.length; i++) {
					statement.setString(1, "KudosGroup");
					statement.setString(2, groupIds[i]);
					statement.addBatch();
				}
				int[] delCount = statement.executeBatch();
				// The message is chosen from how many statements the batch ran; the per-statement
				// row counts are not inspected.
				if (delCount.length == 0) {
					strReturn.put("error", "$LANG.GROUPS_NOT_DELETED");
				} else {
					strReturn.put("msg", "$LANG.GROUP_DELETED_SUCCESSFULLY");
					GroupsManager.clearAllCache();
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, "delGroup", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, "delGroup", "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
		}
		return strReturn.toString();
	}
}
