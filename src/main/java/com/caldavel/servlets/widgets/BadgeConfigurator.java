/*
 * Serves admin requests for badge definitions, per-locale badge text, leaderboard widget
 * placement, engine and analytics runs and the app configuration, choosing the action from the Op
 * parameter. doPost hands over to doGet. doGet fills the shared datasource field once, checks
 * licences, reads every parameter up front and dispatches by the op's position in OPS to one
 * private helper. Each helper opens and closes its own connection and returns a string that doGet
 * writes as the response body; failures are logged and mostly yield an empty string. Definitions,
 * texts and awards are rows of EMPINST.PROFILE_EXTENSIONS told apart by PROF_KEY, PROF_PROPERTY_ID
 * and PROF_EXT_KEY, with PROF_DATA_TYPE "Deleted" marking soft-deleted rows.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.analytics.KudosAnalytics;
import com.caldavel.engine.EngineUtils;
import com.caldavel.licence.model.Licence;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.BadgeDefManager;
import com.caldavel.utils.CategoriesManager;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.DBUtils;
import com.caldavel.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.json.JSONObject;

/**
 * Row layout as used here: a definition has PROF_KEY "BadgeDefinition", PROF_PROPERTY_ID the badge
 * id, PROF_NAME the type label, PROF_EXT_KEY the category, PROF_VALUE the rank and
 * PROF_VALUE_EXTENDED the XML. A text row has PROF_KEY set to the locale, PROF_EXT_KEY "BadgeText"
 * and the same badge id. The per-badge "default" row stores the default locale in PROF_NAME.
 * Awards are rows whose PROF_PROPERTY_ID is "Awarded_" plus the badge id.
 */
public class BadgeConfigurator extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Passed as the source class to every logp call, so log entries carry this name rather than
	 * the Java class name.
	 */
	private static final String clsName = "Kudos_BadgeConfigurator";
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets.BadgeConfigurator");
	/**
	 * Id prefix for widget instances that addLeaderboard inserts. Its delete step keeps only
	 * instances with this prefix, and getMaxWidgetInstIdNum numbers new ones from the largest
	 * existing id that begins with the same text.
	 */
	private static final String WIDGET_INST_ID_SUFF = "Widget_Inst_Id_";
	/**
	 * Ops that skip the licence check in doGet, so the configuration can be read with no licence
	 * present.
	 */
	private static final List<String> NO_LICENCE_OPS = Arrays.asList(new String[] { "UpdateLicenceKey", "GetKudosConfig" });
	/**
	 * Ops that may still run when the badges licence is missing, provided the analytics licence is
	 * valid.
	 */
	private static final List<String> ANALYTICS_ALLOWED_OPS = Arrays.asList(new String[] { "SetKudosConfig", "RunAnalyticsNow" });
	/**
	 * The switch in doGet uses each name's index as its case label, so "Create" is case 0 and
	 * "RunAnalyticsNow" is case 27; inserting or reordering names shifts every later case. A name
	 * not in the list, a null Op included, gives index -1, and the default branch answers 400.
	 */
	private static final List<String> OPS = Arrays.asList(new String[] { "Create", "Delete", "Retrieve", "Update", "Max", "TestDelete", "TestCreate", "TestUpdate", "AddLeaderboard", "UpdateLicenceKey", "DelBadgeLang", "GetCatsToUpload", "UploadDefaultData", "AwardBadgesNow", "GetEngineHistory", "GetHistoryList", "GetDebug",
			"SaveLang", "RemoveLeaderboards", "GetBadgeLang", "GetBadgeLangCodes", "GetAllBadgeLangs", "SetBadgeLangAsDefault", "GetKudosConfig", "SetKudosConfig", "GetCategories", "AwardCommunitiesNow", "RunAnalyticsNow" });
	/**
	 * Prefix that turns a badge id into the id of the throwaway definition row used by
	 * testBadgeCreateORUpdate, e.g. "Badge100042" becomes "tmpBadge100042".
	 */
	private static final String TEMP_BADGE = "tmp";
	/**
	 * Filled on the first request and then reused by every helper and every later request on this
	 * servlet instance; it stays null only while Utils.getDataSource keeps returning null.
	 */
	private DataSource datasource = null;

	@Override
	public void init() throws ServletException {
		super.init();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String FLAGS_PARAM = "Flags";
		String strReturn = "";
		// The request encoding is set before any getParameter call, because the servlet container
		// decodes parameters on the first read and a later setting has no effect.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		Writer printwriter = response.getWriter();

		// A failed lookup leaves the field null, so the next request tries again; a request that
		// still finds no datasource gets a 500.
		if (datasource == null) {
			datasource = Utils.getDataSource();
		}
		if (datasource == null) {
			response.sendError(500, "Could not get Profiles Data Source.");
			return;
		}

		String url = request.getServerName();
		String op = request.getParameter("Op");

		// A null Op is not in NO_LICENCE_OPS, so it still passes through the licence check before
		// reaching the 400 default.
		boolean licenceRequired = !NO_LICENCE_OPS.contains(op);
		if (licenceRequired) {
			boolean badgesLicence = Utils.hasLicence(LicenceType.FREE, false, url);
			boolean analyticsLicence = Utils.hasLicence(LicenceType.ENTERPRISE, true, url);
			// Refused only when the badges licence is absent and the op is not an analytics op
			// backed by a valid analytics licence. E.g. SetKudosConfig with only an analytics
			// licence passes, while Create with only an analytics licence gets the refusal text
			// with a normal 200 status.
			if (!badgesLicence && (!ANALYTICS_ALLOWED_OPS.contains(op) || !analyticsLicence)) {
				printwriter.write("No valid licence for operation");
				printwriter.close();
				return;
			}
		}

		String id = request.getParameter("Id");
		String content = request.getParameter("Content");
		String category = request.getParameter("Category");
		String type = request.getParameter("Type");
		String rank = request.getParameter("Rank");
		String locale = request.getParameter("Locale");
		String notifyAndNewsStr = request.getParameter("Notify");
		String key = request.getParameter("Key");
		String overwriteStr = request.getParameter("OverWrite");
		String pageSizeStr = request.getParameter("PageSize");
		String pageNumStr = request.getParameter("PageNum");
		String categories = request.getParameter("Categories");
		String flagsStr = request.getParameter(FLAGS_PARAM);
		// Boolean.parseBoolean accepts "true" in any letter case; a missing parameter gives false,
		// so deletes default to soft.
		boolean hardDelete = Boolean.parseBoolean(request.getParameter("HardDelete"));
		// These two checks run for every op, apart from the gate above, and later decide which
		// create and update ops may proceed.
		boolean hasEntLicence = Utils.hasLicence(LicenceType.ENTERPRISE, false, url);
		boolean hasStdLicence = Utils.hasLicence(LicenceType.STANDARD, false, url);
		String[] badgeIds = null;
		String[] flags = null;
		int sequence = 0;

		switch (OPS.indexOf(op)) {
		case 0: // Create badge
			// Enterprise may create any type, while standard may create only thanks definitions;
			// any other case returns the upgrade message without touching the database.
			if (hasEntLicence || (hasStdLicence && type.equals("$LANG.TYPE_THANKS"))) {
				strReturn = addBadge(id, content, category, type, rank);
			} else {
				strReturn = "$LANG.NEED_TO_UPGRADE_TO_ENTERPRISE_TO_CREATE";
			}
			break;
		case 1: // Delete Badge
			// Id carries a comma-separated list, e.g. "Badge100001,Badge100002" becomes two ids;
			// an empty entry such as the middle of "A,,B" is skipped by delBadge.
			badgeIds = id.split(",");
			strReturn = delBadge(badgeIds, hardDelete);
			break;
		case 2: // Retrieve Badges
			strReturn = getBadges(locale, type);
			break;
		case 3: // Update Badge
			if (hasStdLicence) {
				strReturn = updateBadge(id, content, category, type, rank, notifyAndNewsStr);
			} else {
				strReturn = "$LANG.NEED_TO_UPGRADE_TO_STD_OR_ENTERPRISE_TO_UPDATE";
			}
			break;
		case 4:// Get Max Badge ID
			strReturn = getMaxId();
			break;
		case 5:// Test Delete
			// Same comma list as Delete; testBadgeDel returns one JSON entry per non-empty id.
			badgeIds = id.split(",");
			strReturn = testBadgeDel(badgeIds, type);
			break;
		case 6: // Test Create
			if (hasStdLicence) {
				strReturn = testBadgeCreateORUpdate(id, content, type, true);
			} else {
				strReturn = "$LANG.NEED_TO_UPGRADE_TO_ENTERPRISE_TO_CREATE";
			}
			break;
		case 7: // Test Update
			if (hasStdLicence) {
				strReturn = testBadgeCreateORUpdate(id, content, type, false);
			} else {
				strReturn = "$LANG.NEED_TO_UPGRADE_TO_STD_OR_ENTERPRISE_TO_UPDATE";
			}
			break;
		case 8: // Add Leaderboard
			// Content carries the ORDER_SEQUENCE value for the new widget instances; with no
			// Content it is 0.
			sequence = content != null ? Utils.parseInt(content) : 0;
			strReturn = addLeaderboard(sequence, id);
			break;
		case 10:// Delete Language
			strReturn = delBadgeLang(key, locale);
			break;
		case 11: // Get available categories to upload
			// Lists what can be imported from the app's DefaultData folder; UploadDefaultData
			// below imports the chosen Categories from that same folder, passing OverWrite parsed
			// as a boolean.
			strReturn = DBUtils.getImportOptions(new File(getServletContext().getRealPath("/WEB-INF/DefaultData")), false, true);
			break;
		case 12: // Upload Default Data
			File defaultDataDir = new File(getServletContext().getRealPath("/WEB-INF/DefaultData"));
			strReturn = DBUtils.uploadData(defaultDataDir, categories, Boolean.parseBoolean(overwriteStr));
			break;
		case 13: // Award Badges Now
			strReturn = awardBadgesNow(notifyAndNewsStr);
			break;
		case 14: // Get run history data
			strReturn = getRunHistory(id);
			break;
		case 15: // Get list of runs
			// Missing values fall back to page 0 with 10 runs per page; pages count from 0.
			int pageSize = pageSizeStr != null ? Utils.parseInt(pageSizeStr) : 10;
			int pageNum = pageNumStr != null ? Utils.parseInt(pageNumStr) : 0;
			strReturn = getRunList(pageNum, pageSize);
			break;
		case 16: // Get debug mode
			strReturn = getDebug();
			break;
		case 17: // SaveBadgeLang
			strReturn = saveBadgeLang(key, content, locale);
			break;
		case 18: // Remove Leaderboard widgets
			strReturn = removeLeaderboards(id);
			break;
		case 19: // Get Badge Lang
			strReturn = getBadgeLang(locale, key);
			break;
		case 20: // Get BadgeLang codes
			strReturn = getBadgeLangCodes(key);
			break;
		case 21: // Get all Badge langs
			strReturn = getAllBadgeLangs(key);
			break;
		case 22: // Set Badge lang As Default
			// The boolean result is dropped, so this op always answers with an empty body.
			setBadgeLangAsDefault(key, locale);
			break;
		case 23: // Get Kudos Config
			// Each read of the config also saves the host name of this request as a setting.
			strReturn = getKudosConfig(url);
			Utils.setValue("KudosConnectionsServerName", url);
			break;
		case 24: // Set Kudos Config
			// A missing Flags parameter becomes an empty string, which split turns into one empty
			// element, so setKudosConfig always gets a non-null array.
			if (flagsStr == null) {
				flagsStr = "";
			}
			flags = flagsStr.split(",");
			strReturn = setKudosConfig(content, flags);
			break;
		case 25: // Get Categories
			strReturn = CategoriesManager.getCategoryList().toString();
			break;
		case 26: // Award community badges now
			strReturn = awardCommunitiesNow();
			break;
		case 27: // Run the analytics engine process
			strReturn = runAnalyticsNow();
			break;
		default:
			response.sendError(400, "Invalid operation");
			return;

		}

		// Every handled op writes its string here, even when it is empty after a logged failure.
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();

	}

	/**
	 * Removes every placed instance of the widget whose title matches, across all users' tabs,
	 * falling back to the title "Kudos Leaderboard" when none is given. It returns the count
	 * message only when at least one row was removed; no match and a database error both give an
	 * empty string. The inner finally closes statement and connection, and an SQLException from
	 * getting the connection or from closing is caught by the outer handler.
	 */
	private String removeLeaderboards(String leaderboardName) {
		String funcName = "removeLeaderboards";
		String strReturn = "";
		try {
			DataSource hompageDs = Utils.getDataSource("homePageDataSource");
			Connection connection = hompageDs.getConnection();
			String sql = " Delete from HOMEPAGE.HP_WIDGET_INST Where WIDGET_ID In (Select WIDGET_ID From HOMEPAGE.WIDGET Where WIDGET_TITLE = ?)";
			PreparedStatement statement = connection.prepareStatement(sql);
			try {
				if (leaderboardName == null || leaderboardName.length() == 0) {
					leaderboardName = "Kudos Leaderboard";
				}
				statement.setString(1, leaderboardName);

				int i = statement.executeUpdate();
				if (i > 0) {
					strReturn = new StringBuilder("$LANG.NUM_OF_WIDGETS_SUCCESSFULLY_REMOVED: ").append(i).toString();
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("1. exception:").append(e.getLocalizedMessage()).toString(), e);
			} finally {
				if (statement != null && !statement.isClosed()) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("2. exception:").append(e.getLocalizedMessage()).toString(), e);
		}
		return strReturn;
	}

	/**
	 * engineStatus is one of the keys getKudosConfig adds, so stripping it keeps a round-tripped
	 * config from storing that computed value; licenceInfo and licenceExpiry are stripped the same
	 * way. Content that is null or not valid JSON makes the JSONObject constructor throw, which is
	 * logged and gives an empty string.
	 */
	private String setKudosConfig(String configStr, String[] flags) {
		String funcName = "setKudosConfig";

		try {
			JSONObject config = new JSONObject(configStr);
			config.remove("licenceInfo");
			config.remove("licenceExpiry");
			config.remove("engineStatus");

			return ConfigManager.saveConfig(config.toString(), flags);
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Exception: ").append(e.getLocalizedMessage()).toString(), e);
		}
		return "";
	}

	/**
	 * Starts from the stored config and overlays computed keys: a version label, the HTML licence
	 * summaries for badges and analytics, the trimmed engine status and the analytics scheduler
	 * status. Any exception is logged and returns an empty string rather than a partial config.
	 */
	private String getKudosConfig(String serverName) {
		String funcName = "getKudosConfig";
		try {
			String badgesLicenceDetails = getLicenceDetailsStr(serverName, false);
			String analyticsLicenceDetails = getLicenceDetailsStr(serverName, true);
			String engineStatus = getEngineStatus();
			JSONObject config = ConfigManager.getConfigManager().getConfig();
			config.put("version", new StringBuilder("Kudos Badges V").append(Utils.getRelease()).toString());
			config.put("badgesLicenceInfo", badgesLicenceDetails);
			config.put("analyticsLicenceInfo", analyticsLicenceDetails);
			config.put("engineStatus", engineStatus.trim());
			config.put("analyticsStatus", KudosAnalytics.servletInstance.getSchedulerStatus());
			return config.toString();
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Exception: ").append(e.getLocalizedMessage()).toString(), e);
		}
		return "";

	}

	/**
	 * Upserts the per-badge row keyed "default", whose PROF_NAME holds the locale chosen as
	 * default. The update path also sets the row back to Active, so a default row soft-deleted by
	 * delBadge is revived. Returns true only when exactly one row changed; a failure is logged and
	 * gives false.
	 */
	private boolean setBadgeLangAsDefault(String badgeId, String locale) {
		String funcName = "setBadgeLangAsDefault";
		boolean returnBoo = false;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "";
			// The existence check on the pair ("default", badgeId) decides between update and
			// insert.
			if (Utils.profDBRecordExits("default", badgeId)) {
				sql = " Update EMPINST.PROFILE_EXTENSIONS Set PROF_NAME = ?, PROF_DATA_TYPE = ? Where PROF_KEY=? and PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, locale);
				statement.setString(2, "Active");
				statement.setString(3, "default");
				statement.setString(4, badgeId);
			} else {
				sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE) values(?,?,?,?,?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "default");
				statement.setString(2, badgeId);
				statement.setString(3, "BadgeText");
				statement.setString(4, locale);
				statement.setString(5, "Active");
			}
			returnBoo = statement.executeUpdate() == 1;
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return returnBoo;
	}

	/**
	 * Reads every non-deleted text row of the badge. The "default" row supplies the default locale
	 * code and, through a getBadgeLang call on a second connection, that locale's XML; the other
	 * rows make a comma list. E.g. rows en, fr and default pointing at fr give
	 * {"codes":"en,fr","defaultCode":"fr","defaultXML":"<fr text>"}, the XML fitting in a JSON
	 * string because getBadgeLang flattens line breaks and double quotes.
	 */
	private String getBadgeLangCodes(String badgeId) {
		String funcName = "getBadgeLangCodes";
		String strReturn = "";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Select PROF_KEY,PROF_NAME From EMPINST.PROFILE_EXTENSIONS Where PROF_EXT_KEY = ? And PROF_PROPERTY_ID = ? And PROF_DATA_TYPE <> ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, "BadgeText");
			statement.setString(2, badgeId);
			statement.setString(3, "Deleted");
			resultSet = statement.executeQuery();
			String code;
			String defaultXML = "";
			String defaultCode = "";
			String codes = "";
			while (resultSet.next()) {
				code = resultSet.getString(1);
				if (code.equals("default")) {
					defaultCode = resultSet.getString(2);
					defaultXML = getBadgeLang(defaultCode, badgeId);
				} else {
					codes = new StringBuilder(codes).append(codes.length() > 0 ? "," : "").append(code).toString();
				}
			}
			strReturn = new StringBuilder("{\"codes\":\"").append(codes).append("\",").append("\"defaultCode\":\"").append(defaultCode).append("\",").append("\"defaultXML\":\"").append(defaultXML).append("\"").append("}")
					.toString();
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not retrieve badge lang codes, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not retrieve badge lang codes, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn;
	}

	/**
	 * The ORDER BY puts the "default" row first, so defaultLocale is known before any locale row
	 * is compared with it; a default row read last would mark nothing as default. E.g. rows
	 * default pointing at fr, en and fr give
	 * [{"code":"en",...,"default":"false"},{"code":"fr",...,"default":"true"}]. The default row
	 * itself is not emitted.
	 */
	private String getAllBadgeLangs(String key) {
		String funcName = "getAllBadgeLangs";
		String badgeId = key;
		StringBuilder strReturn = new StringBuilder();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Select PROF_KEY as locale, PROF_NAME as defaultCode, PROF_VALUE_EXTENDED as lang " +
					"From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID = ? And PROF_EXT_KEY = ? And PROF_DATA_TYPE <> ? " +
					"Order By Case When PROF_KEY = ? Then 1 Else 2 End";
			statement = connection.prepareStatement(sql);
			statement.setString(1, badgeId);
			statement.setString(2, "BadgeText");
			statement.setString(3, "Deleted");
			statement.setString(4, "default");
			resultSet = statement.executeQuery();
			strReturn.append("[");
			String defaultLocale = "";
			while (resultSet.next()) {
				String locale = resultSet.getString("locale");
				if (locale.equals("default")) {
					defaultLocale = resultSet.getString("defaultCode");
				} else {
					boolean isDefault = defaultLocale.length() > 0 && locale.equals(defaultLocale);
					String lang = "";
					Blob langBlob = resultSet.getBlob("lang");
					lang = new String(langBlob.getBytes(1, (int) langBlob.length()), "UTF-8");
					// Line breaks are removed and double quotes become single quotes so the XML
					// can sit inside a JSON string literal; getBadgeLang does the same.
					lang = lang.replaceAll("\\n", "");
					lang = lang.replaceAll("\\r", "");
					lang = lang.replaceAll("\"", "'");
					// The builder already holds "[" (length 1), so a length above 1 means an
					// earlier entry exists and needs a comma.
					if (strReturn.length() > 1) {
						strReturn.append(",");
					}
					strReturn.append(new StringBuilder("{\"code\":\"").append(locale).append("\",").append("\"xml\":\"").append(lang).append("\",").append("\"default\":\"").append(isDefault).append("\"").append("}").toString());
				}
			}
			strReturn.append("]");
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not retrieve all badge langs, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not get all badge langs, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn.toString();
	}

	/**
	 * Returns the text XML of one locale for one badge, ignoring soft-deleted rows, or an empty
	 * string when there is none or the lookup fails. Only the first row read is used, and it gets
	 * the same flattening as in getAllBadgeLangs.
	 */
	private String getBadgeLang(String locale, String badgeId) {
		String funcName = "getBadgeLang";
		String strReturn = "";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ? And PROF_DATA_TYPE <> ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, locale);
			statement.setString(2, badgeId);
			statement.setString(3, "Deleted");
			resultSet = statement.executeQuery();
			String lang = "";
			if (resultSet.next()) {
				Blob langBlob = resultSet.getBlob(1);
				lang = new String(langBlob.getBytes(1, (int) langBlob.length()), "UTF-8");
				lang = lang.replaceAll("\\n", "");
				lang = lang.replaceAll("\\r", "");
				lang = lang.replaceAll("\"", "'");
				strReturn = lang;
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not retrieve badge lang, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("2. Could not retrieve badge lang, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn;
	}

	/**
	 * doGet passes Key as badgeId, Content as the XML and Locale as locale. Upserts the (locale,
	 * badgeId) text row as Active, which also revives a soft-deleted one. After a one-row save, a
	 * badge with no active default row gets this locale as default, so the first text saved for a
	 * badge becomes its default and the message gains a second line saying so.
	 */
	private String saveBadgeLang(String badgeId, String badgeTextXml, String locale) {
		String funcName = "saveBadgeLang";
		byte[] badgeXmlBytes = null;
		try {
			badgeXmlBytes = badgeTextXml != null ? badgeTextXml.getBytes("UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			String strLog = new StringBuilder("Encoding Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		String strReturn = "";
		// Badge id, XML and locale must all be non-empty; the byte array check also covers a
		// failed UTF-8 conversion.
		if (badgeId == null || badgeTextXml == null || badgeId.length() == 0 || badgeTextXml.length() == 0 || badgeXmlBytes == null || locale == null || locale.length() == 0) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not update badge, Error: Invalid params");
			return "Could not update badge - Error: Invalid Parameters";
		}
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement extraStatement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "";
			String profKey = locale;
			String profProp = badgeId;
			if (Utils.profDBRecordExits(profKey, profProp)) {

				sql = " Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ?, PROF_DATA_TYPE = ? Where PROF_KEY=? and PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setBinaryStream(1, new ByteArrayInputStream(badgeXmlBytes), badgeXmlBytes.length);
				statement.setString(2, "Active");
				statement.setString(3, profKey);
				statement.setString(4, profProp);
			} else {
				sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_VALUE_EXTENDED, PROF_DATA_TYPE) values(?,?,?,?,?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, profKey);
				statement.setString(2, profProp);
				statement.setString(3, "BadgeText");
				statement.setBinaryStream(4, new ByteArrayInputStream(badgeXmlBytes), badgeXmlBytes.length);
				statement.setString(5, "Active");
			}
			int save = statement.executeUpdate();
			boolean def = false;

			// hasDefaultLang and setBadgeLangAsDefault each open their own connection while this
			// method's connection is still open.
			if (save == 1 && !hasDefaultLang(badgeId)) {
				def = setBadgeLangAsDefault(badgeId, locale);
			}
			if (save == 1) {
				strReturn = "$LANG.BADGE_LANG_UPDATED_MESSAGE";
			}
			if (def) {
				strReturn = new StringBuilder(strReturn).append("\n$LANG.BADGE_LANG_SET_AS_DEFAULT_MESSAGE").toString();
			}

		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not save badge lang data, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (extraStatement != null) {
					extraStatement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not save badge lang data, exception:").append(e.getLocalizedMessage()).toString(), e);

			}
		}
		return strReturn;
	}

	/**
	 * Soft-deletes one locale's text by setting PROF_DATA_TYPE to "Deleted", so getBadges and the
	 * lang lookups stop seeing it while saveBadgeLang can revive it. The "default" pointer row
	 * cannot be removed this way. The success message is returned whatever number of rows matched;
	 * invalid input and failures give an empty string.
	 */
	private String delBadgeLang(String badgeId, String locale) {
		String funcName = "delBadgeLang";
		if ("default".equals(locale)) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not del badge lang, Error: Cannot delete default lang");
			return "";
		}
		if (badgeId == null || badgeId.length() == 0 || locale == null || locale.length() == 0) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not del badge lang, Error: Invalid params");
			return "";
		}
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, "Deleted");
			statement.setString(2, locale);
			statement.setString(3, badgeId);
			statement.executeUpdate();
			return "$LANG.BADGE_LANG_DELETED_MSG";

		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not del badge lang data, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not del badge lang data, exception:").append(e.getLocalizedMessage()).toString(), e);

			}
		}
		return "";
	}

	/**
	 * True when a non-deleted "default" row exists for the badge; a query failure is logged and
	 * reads as false, which makes saveBadgeLang set a default.
	 */
	private boolean hasDefaultLang(String badgeId) {
		String funcName = "hasDefaultLang";
		boolean hasDefault = false;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Select * From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'default' And PROF_PROPERTY_ID = ? And PROF_DATA_TYPE <> ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, badgeId);
			statement.setString(2, "Deleted");
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				hasDefault = true;
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not check for default lang, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("2. Could not check for default lang, exception:").append(e.getLocalizedMessage()).toString(), e);

			}
		}
		return hasDefault;
	}

	/**
	 * Returns "true" only when the AppMode property equals "design", otherwise "false".
	 */
	private String getDebug() {
		return new StringBuilder().append(Utils.getProperties().getProperty("AppMode").equals("design")).toString();
	}

	/**
	 * Paging happens in Java: every completed engine record is read in PROF_NAME descending order
	 * and counted, and only rows inside the requested window are kept. E.g. pageSize 10 and
	 * pageNum 1 keep rows 11 to 20; with 25 rows the result has total 25 and isLastPage false,
	 * since 25 > 20. Each kept PROF_VALUE is appended unquoted inside the content array.
	 */
	private String getRunList(int pageNum, int pageSize) {
		String funcName = "getRunList";
		String strReturn = "";
		Connection connection = null;
		Statement statement = null;
		ResultSet resultset = null;
		try {
			connection = datasource.getConnection();
			statement = connection.createStatement();
			String sql = "Select PROF_VALUE,PROF_NAME  From EMPINST.PROFILE_EXTENSIONS  " + "Where PROF_KEY Like 'KudosEngineRecord%' " + "And PROF_DATA_TYPE = 'completed' Order By PROF_NAME DESC";
			resultset = statement.executeQuery(sql);
			int count = 0;
			String list = "";
			while (resultset.next()) {
				count++;
				if (count > (pageSize * pageNum) && count <= (pageSize * (pageNum + 1))) {
					list = new StringBuilder(list).append(list.length() > 0 ? "," : "").append(resultset.getString(1)).toString();
				}
			}
			boolean isLastPage = count <= (pageSize * (pageNum + 1));
			strReturn = new StringBuilder("{\"meta\":{\"total\":").append(count).append(",").append("\"isLastPage\":").append(isLastPage).append("},").append("\"content\":[").append(list).append("]").append("}").toString();
		} catch (Exception e) {
			String strLog = new StringBuilder("Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		} finally {

			try {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				String strLog = new StringBuilder(" Exception <").append(e.getLocalizedMessage()).append(">").toString();
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}
		}
		return strReturn;
	}

	/**
	 * Reads the stored details of one run, looking only under the engine record key of the current
	 * release, so runs stored under another release's key are not found. Returns an empty string
	 * for no row, a null blob or a failure.
	 */
	private String getRunHistory(String runId) {
		String funcName = "getRunHistory";
		String details = "";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		try {
			connection = datasource.getConnection();
			String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS  Where PROF_KEY like ? And PROF_PROPERTY_ID = ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, new StringBuilder("KudosEngineRecord_").append(Utils.getRelease()).toString());
			statement.setString(2, runId);
			resultset = statement.executeQuery();
			if (resultset.next()) {
				Blob blob = resultset.getBlob(1);
				details = blob != null ? new String(blob.getBytes(1, (int) blob.length()), "UTF-8") : "";
			}
		} catch (Exception e) {
			String strLog = new StringBuilder("Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		} finally {

			try {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				String strLog = new StringBuilder(" Exception <").append(e.getLocalizedMessage()).append(">").toString();
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}
		}
		return details;
	}

	/**
	 * Utils.getLastEngineRecord gives state, start and end, the times as strings of epoch
	 * milliseconds, at positions 0, 1 and 2. No state means never run; "running" shows the start
	 * time; "completed" with an end time shows start and duration; any other combination is echoed
	 * as raw text.
	 */
	private String getEngineStatus() {
		String[] status = Utils.getLastEngineRecord();
		String strReturn = "$LANG.BADGE_ENGINE_NEVER_RUN";
		if (status[0].length() > 0) {
			if (status[0].equals("running")) {
				strReturn = new StringBuilder("<div>$LANG.BADGE_ENGINE_AWARD_IN_PROGRESS...</div>").append("<div>$LANG.BADGE_ENGINE_AWARD_STARTED_AT ").append(new Date(Long.parseLong(status[1]))).append("</div>").toString();
			} else if (status[0].equals("completed") && status[2].length() > 0) {
				// The duration is split into minutes, seconds and leftover milliseconds. E.g.
				// start 1,000 and end 126,450: the difference 125,450 gives mins 2, sec (125,450 -
				// 120,000) / 1000 = 5 and ms 450, shown as 2 minutes and 5.450 seconds.
				int mins = (int) ((Long.parseLong(status[2]) - Long.parseLong(status[1]))) / 60000;
				int sec = (int) (Long.parseLong(status[2]) - Long.parseLong(status[1]) - (mins * 60000)) / 1000;
				int ms = (int) (Long.parseLong(status[2]) - Long.parseLong(status[1]) - (mins * 60000) - (sec * 1000));
				strReturn = new StringBuilder("<div>$LANG.BADGE_ENGINE_LAST_RUN_LABEL ").append(new Date(Long.parseLong(status[1]))).append("</div>").append("<div>$LANG.BADGE_ENGINE_LAST_RUN_DURATION : ").append(mins).append(" $LANG.BADGE_ENGINE_LAST_RUN_MINS ")
						.append(sec).append(".").append(ms).append(" $LANG.BADGE_ENGINE_LAST_RUN_SECS</div>").toString();
			} else {
				strReturn = new StringBuilder(status[0]).append(" ").append(status[1]).append(" ").append(status[2]).toString();
			}
		}
		return strReturn;
	}

	/**
	 * Notifications are on only for the exact text "true"; anything else, a missing parameter
	 * included, turns them off. The message is returned once
	 * EngineUtils.manualAllUsersAwardProcess returns.
	 */
	private String awardBadgesNow(String notifyStr) {
		boolean notify = notifyStr != null && notifyStr.equals("true");
		EngineUtils.manualAllUsersAwardProcess(notify);
		return "$LANG.BADGE_ENGINE_INITIATED";
	}
	
	private String awardCommunitiesNow() {
		EngineUtils.manualCommunitiesAwardProcess();
		return "$LANG.COMMUNITIES_BADGE_ENGINE_INITIATED";
	}

	/**
	 * Reachable with only an analytics licence, since RunAnalyticsNow is in ANALYTICS_ALLOWED_OPS.
	 */
	private String runAnalyticsNow() {
		KudosAnalytics.runAnalyticsProcessNow();
		return "$LANG.ANALYTICS_PROCESS_INITIATED";
	}

	/**
	 * Builds an HTML summary of the badges or analytics licence with five lines joined by <br>:
	 * level name, current release maintenance date, expiry, maintenance date and user count.
	 * Colour marks status: a past expiry is red, a maintenance date earlier than the release date
	 * is red, and one that is only earlier than now is orange. With no licence only the
	 * not-licenced label is returned.
	 */
	private String getLicenceDetailsStr(String baseURL, boolean analytics) {
		String funcName = "getLicenceDetails";

		String returnStr = "";
		Licence licence = Utils.getLicence(baseURL, analytics);

		if (licence == null) {
			log.logp(Level.SEVERE, clsName, funcName, "No licence Defined");
			returnStr = "$LANG.NOT_LICENCED";
		} else {
			String alertContainer = "<span style='color:red'>";
			String warningContainer = "<span style='color:orange'>";
			String endContainer = "</span>";
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			String expiryStr = "$LANG.LICENCE_EXPIRY_LABEL : ";
			if (licence.isUnlimited()) {
				expiryStr += "$LANG.LICENCE_EXPIRY_NEVER";
			} else {
				Date expiryDate = new Date(licence.getExpiryDate());
				String expiryDateStr = sdf.format(expiryDate);
				if (expiryDate.before(new Date())) {
					expiryStr = alertContainer + expiryStr + expiryDateStr + endContainer;
				} else {
					expiryStr += expiryDateStr;
				}
			}

			Date releaseDate = new Date(com.caldavel.licence.utils.Utils.getDateFromStr(analytics ? "20200211" : "20200211"));
			String currentVersionMaintenanceStr = "$LANG.CURRENT_RELEASE_MAINTENANCE_DATE_LABEL : " + sdf.format(releaseDate);

			String maintenanceStr = "$LANG.MAINTENANCE_DATE_LABEL : ";
			Date maintenanceDate = new Date(licence.getMaintenanceDate());
			String maintenanceDateStr = sdf.format(maintenanceDate);
			if (maintenanceDate.before(releaseDate)) {
				maintenanceStr = alertContainer + maintenanceStr + maintenanceDateStr + endContainer;
			} else if (maintenanceDate.before(new Date())) {
				maintenanceStr = warningContainer + maintenanceStr + maintenanceDateStr + endContainer;
			} else {
				maintenanceStr += maintenanceDateStr;
			}
			// When the level in effect for the release date differs from the licensed level, the
			// name gets a red note naming the level it fell back to, so level A in effect as B
			// shows A followed by the reverted note quoting B.
			Integer licenceLevel = licence.getLicenceLevel();
			Integer effectiveLicenceLevel = licence.getEffectiveLevel(Utils.getReleaseDate(analytics));
			String effectiveLicenceNameStr = getLicenceLevelStr(effectiveLicenceLevel);
			effectiveLicenceNameStr = alertContainer + " - $LANG.LICENCE_EXPIRED_REVERTED '" + effectiveLicenceNameStr + "'" + endContainer;
			String licenceNameStr = getLicenceLevelStr(licenceLevel);
			licenceNameStr += !licenceLevel.equals(effectiveLicenceLevel) ? effectiveLicenceNameStr : "";
			String numUsersStr;
			// The sign of getNumUsers selects the unit: zero or more is a user count, and a
			// negative value is a PVU count shown without its sign, e.g. -500 shows as 500.
			if (licence.getNumUsers() >= 0) {
				numUsersStr = "$LANG.LICENSED_USERS_LABEL : " + Math.abs(licence.getNumUsers());
			} else {
				numUsersStr = "$LANG.LICENSED_PVU_LABEL : " + Math.abs(licence.getNumUsers());
			}
			returnStr = licenceNameStr + "<br>" + currentVersionMaintenanceStr + "<br>" + expiryStr + "<br>" + maintenanceStr + "<br>" + numUsersStr;
		}

		return returnStr;
	}

	/**
	 * Maps a level id to its LicenceType label; a null level reads as not licenced.
	 */
	private static String getLicenceLevelStr(Integer licenceLevel) {
		return licenceLevel == null ? "$LANG.NOT_LICENCED" : LicenceType.getLicenceTypeById(licenceLevel).getLabel();
	}

	private String updateLicenceKey(String licenceKey, String url, String type) {
		String funcName = "updateLicenceKey";
		String TYPE_ANALYTICS = "analytics";
		String strReturn = "";
		boolean isAnalytics = type.equals(TYPE_ANALYTICS);
		byte[] licenceBytes = null;
		try {
			licenceBytes = licenceKey.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			String strLog = new StringBuilder("Encoding Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		if (licenceKey == null || licenceKey.length() == 0 || licenceBytes == null) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not update Licence, Error: Invalid params");
			return "Could not update Licence - Error: Invalid Parameters";
		}
		Connection connection = null;
		Statement statement = null;
		PreparedStatement pStatement = null;
		ResultSet resultSet = null;
		try {
			boolean isValidKey = false;
			if (!isValidKey) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not update Licence, Error: Invalid Key | Analytics:").append(isAnalytics).toString());
				return "$LANG.INVALID_LICENCE_KEY";
			}
			boolean isCorrectUrl = false;
			if (!isCorrectUrl) {
				log.logp(Level.SEVERE, clsName, funcName, "Could not update Licence, Error: Invalid URL");
				return new StringBuilder("$LANG.INVALID_LICENCE_KEY_FOR_FOLLOWING_URL : \n").append(url).toString();
			}
			connection = datasource.getConnection();
			connection.setAutoCommit(false);
			statement = connection.createStatement();
			String dbLookupKey = isAnalytics ? "" : "";
			String sql = new StringBuilder("Delete from EMPINST.PROFILE_EXTENSIONS ").append("Where PROF_KEY = '").append(dbLookupKey).append("'").append(" And PROF_PROPERTY_ID = '").append(dbLookupKey).append("'").toString();
			statement.executeUpdate(sql);
			sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY,PROF_PROPERTY_ID,PROF_VALUE_EXTENDED) values(?,?,?)";
			pStatement = connection.prepareStatement(sql);
			pStatement.setString(1, dbLookupKey);
			pStatement.setString(2, dbLookupKey);
			pStatement.setBinaryStream(3, new ByteArrayInputStream(licenceBytes), licenceBytes.length);
			int r = pStatement.executeUpdate();
			connection.commit();
			if (r == 1) {
				strReturn = "$LANG.LICENCE_UPDATED";
			} else {
				strReturn = "$LANG.LICENCE_NOT_UPDATED.";
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not update licence, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {

			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}

			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not update licence, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		KudosAnalytics.licenceUpdated();
		return strReturn;
	}

	/**
	 * POST is handled exactly as GET, so every op reads its parameters the same way under either
	 * method.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		doGet(request, response);

	}

	/**
	 * Places the leaderboard widget on every update tab that lacks it, in four steps on one
	 * homepage connection: look up the enabled widget by title, delete its instances whose ids
	 * lack WIDGET_INST_ID_SUFF, find tabs whose name contains "panel.update" and have no instance
	 * of it, then batch-insert one instance per tab. Because the delete runs first, tabs that held
	 * such other instances are found again and get fresh prefixed ones. It returns early with a
	 * message when the widget is missing or every tab already has it.
	 */
	private String addLeaderboard(int sequence, String leaderboardName) {
		String funcName = "addLeaderboard";
		String strReturn = "";
		Connection connection = null;
		ResultSet resultset = null;

		try {
			try {
				DataSource hompageDs = Utils.getDataSource("homePageDataSource");
				connection = hompageDs.getConnection();
				PreparedStatement widgetStatement = null;
				String widgetId = null;
				try {
					if (leaderboardName == null || leaderboardName.length() == 0) {
						leaderboardName = "Kudos Leaderboard";
					}

					// A widget whose WIDGET_ENABLED is -1 is not matched, which leads to the
					// install message below.
					String sql = "Select WIDGET_ID From HOMEPAGE.WIDGET Where WIDGET_TITLE = ? AND WIDGET_ENABLED <> -1";
					widgetStatement = connection.prepareStatement(sql);
					widgetStatement.setString(1, leaderboardName);

					resultset = widgetStatement.executeQuery();

					if (resultset.next()) {
						widgetId = resultset.getString(1);
					}
				} catch (Exception e) {
					log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("1. Could not get widget ID, exception:").append(e.getLocalizedMessage()).toString(), e);
				} finally {
					if (resultset != null) {
						resultset.close();
					}
					if (widgetStatement != null && !widgetStatement.isClosed()) {
						widgetStatement.close();
					}
				}
				if (widgetId == null) {
					log.logp(Level.SEVERE, clsName, funcName, "Widget not found, end of method.");
					return "$LANG.NEED_TO_INSTALL_KUDOS_LEADERBOARD.";
				}
				String sql = new StringBuilder(" Delete ")
						.append("from HOMEPAGE.HP_WIDGET_INST ")
						.append("Where WIDGET_INST_ID NOT Like '" + WIDGET_INST_ID_SUFF + "%' ")
						.append("And WIDGET_ID = '")
						.append(widgetId).append("'").toString();

				Statement statement = null;
				try {
					statement = connection.createStatement();
					statement.executeUpdate(sql);
					statement.close();
				} finally {
					if (statement != null) {
						statement.close();
					}
				}
				// The NOT EXISTS subquery drops tabs that already hold an instance of the widget,
				// so a second run straight after the first adds nothing.
				sql = new StringBuilder("Select HOMEPAGE.HP_TAB_INST.TAB_INST_ID ")
						.append("From HOMEPAGE.HP_TAB_INST ")
						.append("Where HOMEPAGE.HP_TAB_INST.TAB_NAME Like '%panel.update%' ")
						.append("And NOT EXISTS (")
						.append("Select HOMEPAGE.HP_WIDGET_INST.TAB_INST_ID ")
						.append(" From HOMEPAGE.HP_WIDGET_INST")
						.append(" Where HOMEPAGE.HP_WIDGET_INST.TAB_INST_ID = HOMEPAGE.HP_TAB_INST.TAB_INST_ID")
						.append(" And HOMEPAGE.HP_WIDGET_INST.WIDGET_ID = '")
						.append(widgetId).append("'").append(")").toString();

				statement = null;
				resultset = null;

				// Ids are gathered into a comma string and then split; tabIds stays null when no
				// tab qualifies, which ends the method with the all-users message.
				String[] tabIds = null;
				try {
					String tabIdsStr = "";
					statement = connection.createStatement();
					resultset = statement.executeQuery(sql);
					while (resultset.next()) {
						if (tabIdsStr.length() > 0) {
							tabIdsStr += ",";
						}
						tabIdsStr += resultset.getString(1);
					}
					if (tabIdsStr.length() > 0) {
						tabIds = tabIdsStr.split(",");
					}

				} catch (Exception e) {
					log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("1. Could not add leaderboard, exception:").append(e.getLocalizedMessage()).toString(), e);
				} finally {
					if (resultset != null) {
						resultset.close();
					}
					if (statement != null && !statement.isClosed()) {
						statement.close();
					}
				}
				if (tabIds == null) {
					return "$LANG.ALL_USERS_HAVE_LEADERBOARD.";
				} else {
					log.logp(Level.INFO, clsName, funcName, new StringBuilder("Found ").append(tabIds.length).append(" update tabs that dont have the leaderboard").toString());
				}
				sql = "Insert Into HOMEPAGE.HP_WIDGET_INST (WIDGET_INST_ID,WIDGET_ID,TAB_INST_ID,CONTAINER,ORDER_SEQUENCE,IS_FIXED,IS_TOGGLED,LAST_MODIFIED,LAST_UPDATED)" + " Values(?,?,?,?,?,?,?,?,?)";

				// Numbering continues after the largest prefixed id: if that is
				// Widget_Inst_Id_0000042 and three tabs qualify, the new instances get the numbers
				// 43, 44 and 45, padded by Utils.pad to seven places.
				int widgetInstNum = getMaxWidgetInstIdNum(connection);
				PreparedStatement insertStatement = null;
				try {
					insertStatement = connection.prepareStatement(sql);
					for (int i = 0; i < tabIds.length; i++) {
						String widgetInstId = new StringBuilder(WIDGET_INST_ID_SUFF).append(Utils.pad(widgetInstNum + i + 1, 7)).toString();
						insertStatement.setString(1, widgetInstId);
						insertStatement.setString(2, widgetId);
						insertStatement.setString(3, tabIds[i]);
						// Each instance goes to container 1 at the requested ORDER_SEQUENCE, not
						// fixed and toggled on, with both timestamps set at insert time.
						insertStatement.setInt(4, 1);
						insertStatement.setInt(5, sequence);
						insertStatement.setInt(6, 0);
						insertStatement.setInt(7, 1);
						insertStatement.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
						insertStatement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
						insertStatement.addBatch();
					}
					if (tabIds.length > 0) {
						// The reported total is the length of the batch result array, one element
						// per statement added, so it equals tabIds.length.
						int addCount[] = insertStatement.executeBatch();
						int totalCount = addCount.length;
						strReturn = new StringBuilder("$LANG.NUMBER_OF_LEADERBOARDS_ADDED: ").append(totalCount).toString();
						log.logp(Level.INFO, clsName, funcName, new StringBuilder("Added widget to ").append(totalCount).append(" users' update tabs").toString());
					} else {
						strReturn = "$LANG.NO_WIDGETS_ADDED.";
					}
				} catch (BatchUpdateException buex) {
					// A batch failure is logged through Utils.logBatchUpdateEx and leaves
					// strReturn empty.
					Utils.logBatchUpdateEx(buex, log, clsName, funcName, 1);
				} catch (Exception e) {
					log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("2. Could not add leaderboard, exception:").append(e.getLocalizedMessage()).toString(), e);
				} finally {
					if (insertStatement != null && !insertStatement.isClosed()) {
						insertStatement.close();
					}
				}
			} finally {
				// This finally closes the connection on every path, the early returns included; an
				// SQLException from closing reaches the outer catch.
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("3. Could not add leaderboard, exception:").append(e.getLocalizedMessage()).toString(), e);
		}

		return strReturn;

	}

	/**
	 * Uses the caller's connection and leaves it open. MAX compares the ids as text, which matches
	 * numeric order because the ids are padded to equal width; non-digits are stripped and the
	 * rest parsed, e.g. "Widget_Inst_Id_0000042" gives 42. No prefixed id, or any failure, gives
	 * 0, so numbering starts at 1.
	 */
	private int getMaxWidgetInstIdNum(Connection connection) {
		String funcName = "getMaxWidgetInstId";
		int widgetInstNum = 0;
		Statement s = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT MAX(WIDGET_INST_ID) FROM HOMEPAGE.HP_WIDGET_INST Where WIDGET_INST_ID Like 'Widget_Inst_Id_%'";
			s = connection.createStatement();
			rs = s.executeQuery(sql);
			String maxId = "";
			if (rs.next()) {
				maxId = rs.getString(1);
			}
			if (maxId != null && maxId.length() > 0) {
				String maxNumString = maxId.replaceAll("[^\\d]", "");

				widgetInstNum = Integer.parseInt(maxNumString);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not get MaxWidgetInstId, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not get MaxWidgetInstId, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return widgetInstNum;
	}

	/**
	 * Estimates how many users a create or update would affect without saving it. For badges,
	 * awards or a null type it inserts the XML as a temporary Active definition under TEMP_BADGE
	 * plus the id, asks EngineUtils.testBadgeRun for the count, then deletes that row. For a
	 * thanks update it counts users holding the thanks; any other case leaves the message empty.
	 * The result is {"message":"...","Id":"<id>"}.
	 */
	private String testBadgeCreateORUpdate(String badgeId, String badgeXml, String bType, boolean isCreate) {
		String funcName = "testBadgeCrateORUpdate";
		String strReturn = "";
		byte[] badgeXmlBytes = null;
		try {
			badgeXmlBytes = badgeXml != null ? badgeXml.getBytes("UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			String strLog = new StringBuilder("Encoding Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		if (badgeId == null || badgeXml == null || badgeId.length() == 0 || badgeXml.length() == 0 || badgeXmlBytes == null) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not test badge, Error: Invalid params");
			return "Could not test badge - Error: Invalid Parameters";
		}
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			int numOfBadges;
			String msg = "";
			if (bType == null || bType.equals("$LANG.TYPE_BADGES") || bType.equals("$LANG.TYPE_AWARDS")) {
				String tmpBadgeId = new StringBuilder(TEMP_BADGE).append(badgeId).toString();
				connection = datasource.getConnection();
				String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS " + "(PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED, PROF_NAME) " + "Values(?, ?, ?, ?, ?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "BadgeDefinition");
				statement.setString(2, tmpBadgeId);
				statement.setString(3, "Active");
				statement.setBinaryStream(4, new ByteArrayInputStream(badgeXmlBytes), badgeXmlBytes.length);
				statement.setString(5, bType);
				statement.executeUpdate();
				numOfBadges = EngineUtils.testBadgeRun(tmpBadgeId);
				msg = new StringBuilder("$LANG.NUM_USERS_AFFECTED_UPDATE : ").append(numOfBadges).append(". $LANG.DO_YOU_WISH_TO_CONTINUE?").toString();
				sql = "Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, "BadgeDefinition");
				statement.setString(2, tmpBadgeId);
				statement.executeUpdate();
			} else if (!isCreate && bType.equals("$LANG.TYPE_THANKS")) {
				numOfBadges = getNumOfThanksInstances(badgeId);
				msg = new StringBuilder("$LANG.NUM_USERS_AFFECTED_UPDATE : ").append(numOfBadges).append(". $LANG.DO_YOU_WISH_TO_CONTINUE?").toString();
			}
			strReturn = new StringBuilder("{\"message\":\"").append(msg).append("\" , \"Id\":\"").append(badgeId).append("\"}").toString();
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not test badge, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {

			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not test badge, exception:").append(e.getLocalizedMessage()).toString(), e);
				strReturn = new StringBuilder("Could not test badge - Error: ").append(e.getLocalizedMessage()).toString();
			}
		}
		return strReturn;
	}

	/**
	 * Counts distinct PROF_KEY values among rows whose property id is "Received_" or "Given_" plus
	 * the badge id and whose PROF_NAME is the thanks label, so a user who both gave and received
	 * the thanks counts once. Failure gives 0.
	 */
	private int getNumOfThanksInstances(String badgeId) {
		String funcName = "getNumOfThanksAwarded";
		int counter = 0;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Select count(DISTINCT PROF_KEY) From EMPINST.PROFILE_EXTENSIONS Where (PROF_PROPERTY_ID = ? OR PROF_PROPERTY_ID = ?) And PROF_NAME = ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, new StringBuilder("Received_").append(badgeId).toString());
			statement.setString(2, new StringBuilder("Given_").append(badgeId).toString());
			statement.setString(3, "$LANG.TYPE_THANKS");
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				counter = resultSet.getInt(1);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("2. Exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return counter;
	}

	/**
	 * Builds a JSON array with one delete-confirmation entry per non-empty id, e.g. "B1,,B2" gives
	 * two entries. Badges, or a null type, are counted by a test engine run, awards by their
	 * Awarded_ rows; other types keep -1, and any count of 0 or less drops the users-affected
	 * phrase. The literal <BADGENAME> stays in the message, and each id is XML-encoded in its Id
	 * field.
	 */
	private String testBadgeDel(String[] badgeId, String bType) {
		String funcName = "testBadgeDel";
		String strReturn = "[";
		if (badgeId == null || badgeId.length == 0) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not test badge del, Error: Invalid params");
			return "Could not test badge - Error: Invalid Parameters";
		}
		try {
			boolean typeBadge = bType == null || bType.equals("$LANG.TYPE_BADGES");
			boolean typeAwards = bType != null && bType.equals("$LANG.TYPE_AWARDS");
			for (int i = 0; i < badgeId.length; i++) {
				String bId = badgeId[i];
				String msg = "";
				int numOfBadges = -1;
				if (bId.length() > 0) {
					if (typeBadge) {
						numOfBadges = EngineUtils.testBadgeRun(bId);
					} else if (typeAwards) {
						numOfBadges = getNumAwardedInstances(bId);
					}
					msg = new StringBuilder("<BADGENAME> - ").append(numOfBadges > 0 ? new StringBuilder("$LANG.NUM_USERS_AFFECTED_DELETE : ").append(numOfBadges).append(". ").toString() : "").append("$LANG.DO_YOU_REALLY_WANT_TO_DELETE??")
							.toString();
					strReturn = new StringBuilder(strReturn).append(strReturn.length() > 1 ? "," : "").append("{\"message\":\"").append(msg).append("\"").append(",\"Id\":\"").append(Utils.encodeXMLChars(bId)).append("\"}").toString();
				}
			}
			strReturn = new StringBuilder(strReturn).append("]").toString();
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not test badge del, exception:").append(e.getLocalizedMessage()).toString(), e);
		}

		return strReturn;
	}

	/**
	 * Counts Awarded_ rows for the badge by stepping through the result set; the connection comes
	 * from Utils.getConnection rather than the datasource field. Failure gives 0.
	 */
	public int getNumAwardedInstances(String badgeId) {
		String funcName = "getNumAwardedInstances";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		int numBadges = 0;
		try {
			connection = Utils.getConnection();
			String sql = "Select PROF_KEY From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID = ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, new StringBuilder("Awarded_").append(badgeId).toString());
			rs = statement.executeQuery();
			while (rs.next()) {
				numBadges++;
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not get MaxId, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not get MaxId, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return numBadges;
	}

	/**
	 * Proposes the next free badge id. Design mode uses seed "Badge050001" and pattern "Badge0%",
	 * otherwise seed "Badge100000" and pattern "Badge%", the pattern being the seed with its
	 * digits removed. The query takes the textual maximum among definition ids matching the
	 * pattern and not below the seed; with no match the seed is returned, and a failure returns an
	 * empty string.
	 */
	private String getMaxId() {
		String funcName = "getMaxId";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		String badgeId = "";
		try {
			boolean isDesign = Utils.isDesignMode();
			String seed = isDesign ? "Badge050001" : "Badge100000";
			String idLike = new StringBuilder(seed.replaceAll("[^\\D]", "")).append(isDesign ? "0" : "").append("%").toString();
			connection = datasource.getConnection();
			String sql = "Select Max(PROF_PROPERTY_ID) " + "From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID <> ? And PROF_PROPERTY_ID>=? " + "And PROF_PROPERTY_ID like ?";
			statement = connection.prepareStatement(sql);
			statement.setString(1, "BadgeDefinition");
			// "BadgeDefinitionStructure" matches "Badge%" and sorts above "Badge100000" because
			// "D" comes after the digits in character order, so without this exclusion it would be
			// the maximum.
			statement.setString(2, "BadgeDefinitionStructure");
			statement.setString(3, seed);
			statement.setString(4, idLike);
			rs = statement.executeQuery();
			// An aggregate query always returns one row, so next() needs no check; MAX is null
			// when nothing matches.
			rs.next();
			String maxId = rs.getString(1);
			if (maxId == null || maxId.length() == 0) {
				badgeId = seed;
			} else {
				String maxNumString = maxId.replaceAll("[^\\d]", "");
				int i = Integer.parseInt(maxNumString);
				// The digits are incremented, re-padded to their old width and placed behind the
				// non-digit part. E.g. "Badge100041" gives digits "100041", then 100042, then
				// "Badge100042"; "Badge050009" becomes "Badge050010".
				badgeId = new StringBuilder(maxId.replaceAll("[^\\D]", "")).append(Utils.pad(i + 1, maxNumString.length())).toString();
			}
			return badgeId;
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not get MaxId, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not get MaxId, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return "";
	}

	/**
	 * Overwrites a definition row in place and sets it Active, which also revives a soft-deleted
	 * definition; notify is on when the parameter is absent. After exactly one row changes it
	 * clears the definition cache, copies the new category onto every Awarded_ row for badges and
	 * awards, and starts a single-badge award run for badges, ranks and awards, or clears the
	 * thanks cache for thanks. Zero rows matched gives an empty string.
	 */
	private String updateBadge(String badgeIdTmp, String badgeXml, String category, String type, String rank, String notifyAndNewsStr) {
		String funcName = "updateBadge";
		String strReturn = "";
		String badgeId = badgeIdTmp;
		boolean notifyAndNews = notifyAndNewsStr == null || notifyAndNewsStr.equals("true");
		byte[] badgeXmlBytes = null;
		try {
			badgeXmlBytes = badgeXml != null ? badgeXml.getBytes("UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			String strLog = new StringBuilder("Encoding Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}

		if (badgeId == null || badgeXml == null || badgeId.length() == 0 || badgeXml.length() == 0 || badgeXmlBytes == null) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not update badge, Error: Invalid params");
			return "Could not update badge - Error: Invalid Parameters";
		}
		// Rank is reduced to digits, with "0" for missing or digit-free input: "12" stays "12",
		// "Rank 3a" becomes "3" and "abc" becomes "0".
		rank = rank != null && rank.length() != 0 ? rank : "0";
		rank = rank.replaceAll("[^\\d]", "");
		rank = rank.length() == 0 ? "0" : rank;
		boolean isBadge = type.equals("$LANG.TYPE_BADGES");
		boolean isRank = type.equals("$LANG.TYPE_RANKS");
		boolean isAward = type.equals("$LANG.TYPE_AWARDS");
		boolean isThanks = type.equals("$LANG.TYPE_THANKS");
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ?, PROF_EXT_KEY = ?, PROF_NAME = ?, PROF_VALUE = ?, PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
			statement = connection.prepareStatement(sql);
			statement.setBinaryStream(1, new ByteArrayInputStream(badgeXmlBytes), badgeXmlBytes.length);
			// Category is stored only for badges, ranks and awards, and rank only for badges;
			// other types get empty strings in those columns.
			statement.setString(2, isBadge || isRank || isAward ? category : "");
			statement.setString(3, type);
			statement.setString(4, isBadge ? rank : "");
			statement.setString(5, "Active");
			statement.setString(6, "BadgeDefinition");
			statement.setString(7, badgeId);
			int r = statement.executeUpdate();

			if (r == 1) {
				BadgeDefManager.clearCache();
				if (isBadge || isRank || isAward) {
					if (!isRank) {
						Utils.updateStringsProfDB("EMPINST.PROFILE_EXTENSIONS", new String[] { "PROF_PROPERTY_ID" }, new String[] { new StringBuilder("Awarded_").append(badgeId).toString() }, new String[] { "PROF_EXT_KEY" }, new String[] { category },
								null, null);
					}
					EngineUtils.manualOneBadgeAwardProcess(badgeId, notifyAndNews);
				} else if (isThanks) {
					KudosThanks.clearCache();
				}
				strReturn = "$LANG.BADGE_UPDATED_MESSAGE.";
				if (isBadge || isRank) {
					strReturn = new StringBuilder(strReturn).append("\n$LANG.BADGE_ENGINE_INITIATED_FOR_BADGE.").toString();
				}
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not update badge, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {

			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not update badge, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn;
	}

	/**
	 * Inserts a new Active definition; unlike updateBadge, type is checked here. Badges, ranks and
	 * awards then start a single-badge award run with notifications on, while any other type
	 * clears the thanks cache. The saved message, with a second line for badges and ranks, appears
	 * only when one row was inserted; an insert failure is logged and gives an empty string.
	 */
	private String addBadge(String badgeIdTmp, String badgeXml, String category, String type, String rank) {
		String funcName = "addBadge";
		String badgeId = badgeIdTmp;
		String strReturn = "";
		byte[] badgeXmlBytes = null;
		try {
			badgeXmlBytes = badgeXml != null ? badgeXml.getBytes("UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			String strLog = new StringBuilder("Encoding Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		if (badgeId == null || badgeXml == null || badgeId.length() == 0 || badgeXml.length() == 0 || type == null || type.length() == 0 || badgeXmlBytes == null) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not add badge, Error: Invalid params");
			return "ERROR: Invalid params";
		}
		rank = rank != null && rank.length() != 0 ? rank : "0";
		rank = rank.replaceAll("[^\\d]", "");
		rank = rank.length() == 0 ? "0" : rank;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			boolean isBadge = type.equals("$LANG.TYPE_BADGES");
			boolean isRank = type.equals("$LANG.TYPE_RANKS");
			boolean isAward = type.equals("$LANG.TYPE_AWARDS");
			boolean isThanks = type.equals("$LANG.TYPE_THANKS");

			connection = datasource.getConnection();
			String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS " + "(PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) " + "Values(?, ?, ?, ?, ?, ?, ?)";
			statement = connection.prepareStatement(sql);
			statement.setString(1, "BadgeDefinition");
			statement.setString(2, badgeId);
			statement.setString(3, isBadge ? rank : "");
			// Thanks definitions get an empty category; every other type stores the given value as
			// is.
			statement.setString(4, isThanks ? "" : category);
			statement.setString(5, type);
			statement.setString(6, "Active");
			statement.setBinaryStream(7, new ByteArrayInputStream(badgeXmlBytes), badgeXmlBytes.length);
			int r = statement.executeUpdate();
			if (isBadge || isRank || isAward) {
				EngineUtils.manualOneBadgeAwardProcess(badgeId, true);
			} else {
				KudosThanks.clearCache();
			}
			if (r == 1) {
				strReturn = new StringBuilder("$LANG.BADGE_SAVED_MESSAGE.\n").append((isBadge || isRank) ? "$LANG.BADGE_ENGINE_INITIATED_FOR_BADGE" : "").toString();
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not add badge, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {

			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not add badge, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn;
	}

	/**
	 * Returns the non-deleted definitions' XML concatenated with no wrapper, each with its text
	 * XML inserted. The text is picked per badge in order: exact locale, then the base language
	 * before the first "-", then the locale named by the badge's "default" row, else nothing. E.g.
	 * "fr-CA" with only "fr" and "en" texts and default "en" gets the "fr" text. A null locale
	 * becomes "default".
	 */
	private String getBadges(String locale, String badgeType) {
		String funcName = "getBadges";
		if (locale == null) {
			locale = "default";
		}
		String baseLocale = locale.indexOf("-") != -1 ? locale.substring(0, locale.indexOf("-")) : locale;
		StringBuilder strReturn = new StringBuilder();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		// With a Type, the filter keeps definitions of that type plus the
		// "BadgeDefinitionStructure" row, so the structure comes back with every typed request.
		boolean isSpecificType = badgeType != null;
		try {

			connection = datasource.getConnection();
			String sql = new StringBuilder("Select ").append("PROF_VALUE_EXTENDED as def, ").append("PROF_PROPERTY_ID, ").append("(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID ")
					.append(" And PROF_DATA_TYPE <> ?) as lang, ").append("(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID ").append(" And PROF_DATA_TYPE <> ?) as baseLang, ")
					.append("(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ").append("(Select PROF_NAME from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID)")
					.append(" And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID ").append(" And PROF_DATA_TYPE <> ?) as defaultLang ").append("From EMPINST.PROFILE_EXTENSIONS PE ").append(" Where PROF_KEY = ? And PROF_DATA_TYPE <> ?")
					.append((isSpecificType ? " And (PROF_NAME = ? OR PROF_PROPERTY_ID = ?)" : "")).toString();
			statement = connection.prepareStatement(sql);
			statement.setString(1, locale);
			statement.setString(2, "Deleted");
			statement.setString(3, baseLocale);
			statement.setString(4, "Deleted");
			statement.setString(5, "default");
			statement.setString(6, "Deleted");
			statement.setString(7, "BadgeDefinition");
			statement.setString(8, "Deleted");
			if (isSpecificType) {
				statement.setString(9, badgeType);
				statement.setString(10, "BadgeDefinitionStructure");
			}

			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				Blob defBlob = resultSet.getBlob("def");
				Blob langBlob = resultSet.getBlob("lang");
				Blob baseLangBlob = resultSet.getBlob("baseLang");
				Blob defaultLangBlob = resultSet.getBlob("defaultLang");
				String def = new String(defBlob.getBytes(1, (int) defBlob.length()), "UTF-8");
				String lang = "";
				if (langBlob != null) {
					lang = new String(langBlob.getBytes(1, (int) langBlob.length()), "UTF-8");
				} else if (baseLangBlob != null) {
					lang = new String(baseLangBlob.getBytes(1, (int) baseLangBlob.length()), "UTF-8");
				} else if (defaultLangBlob != null) {
					lang = new String(defaultLangBlob.getBytes(1, (int) defaultLangBlob.length()), "UTF-8");
				}
				// The text goes in just before the closing tag: "BADGEDEFINITION" is 15 characters
				// plus 3 for "</" and ">", so the cut is 18 characters from the end. This relies
				// on each stored definition ending exactly with "</BADGEDEFINITION>".
				int indexOfDefTag = def.length() - ("BADGEDEFINITION".length() + 3);
				def = new StringBuilder(def.substring(0, indexOfDefTag)).append(lang).append(def.substring(indexOfDefTag)).toString();
				strReturn.append(def);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not retrieve badges, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("2. Could not retrieve badges, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn.toString();
	}

	/**
	 * Deletes each non-empty id on one connection. Soft mode marks the definition and, except for
	 * thanks, its text rows "Deleted", while hard mode removes both. In both modes rank data is
	 * deleted for ranks and Awarded_ rows are removed for badges and awards. The summary message
	 * follows the type of the last processed id, while delCount and decertCount total across all
	 * ids.
	 */
	private String delBadge(String[] badgeIds, boolean hardDelete) {
		String funcName = "delBadge";
		String strReturn = "";
		if (badgeIds == null || badgeIds.length == 0) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not delete badge, Error: Invalid params");
			return "Could not delete badge, Error: Invalid params";
		}
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		try {
			connection = datasource.getConnection();
			int decertCount = 0;
			int delCount = 0;
			String sql;
			String badgeType = "";
			boolean isBadge = false;
			boolean isRank = false;
			boolean isThanks = false;
			boolean isAward = false;
			for (int i = 0; i < badgeIds.length; i++) {
				String badgeId = badgeIds[i];
				if (badgeId.length() <= 0) {
					continue;
				}
				// getBadgeType reads the definition without a status filter, so the type is found
				// even for an id already soft-deleted.
				badgeType = getBadgeType(badgeId);
				isBadge = badgeType.equals("$LANG.TYPE_BADGES");
				isRank = badgeType.equals("$LANG.TYPE_RANKS");
				isThanks = badgeType.equals("$LANG.TYPE_THANKS");
				isAward = badgeType.equals("$LANG.TYPE_AWARDS");
				log.logp(Level.INFO, clsName, funcName, new StringBuilder("Deleting ").append(badgeId).append(" hardDelete:").append(hardDelete).toString());
				if (!hardDelete) {
					String sql1;
					// First del from defintions table
					sql1 = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
					statement = connection.prepareStatement(sql1);
					statement.setString(1, "Deleted");
					statement.setString(2, "BadgeDefinition");
					statement.setString(3, badgeId);
					delCount += statement.executeUpdate();
				} else {
					sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
					statement = connection.prepareStatement(sql);
					statement.setString(1, "BadgeDefinition");
					statement.setString(2, badgeId);
					delCount += statement.executeUpdate();
				}
				// then lang table
				if (!isThanks && !hardDelete) {
					sql = "Update EMPINST.PROFILE_EXTENSIONS ";
					sql += "Set PROF_DATA_TYPE = ? ";
					sql += "Where PROF_EXT_KEY = ? And PROF_PROPERTY_ID = ?";
					ps2 = connection.prepareStatement(sql);
					ps2.setString(1, "Deleted");
					ps2.setString(2, "BadgeText");
					ps2.setString(3, badgeId);
					ps2.executeUpdate();
					BadgeDefManager.clearCache();
				} else if (hardDelete) {
					sql = "Delete from EMPINST.PROFILE_EXTENSIONS ";
					sql += "Where PROF_EXT_KEY = ? And PROF_PROPERTY_ID = ?";
					ps2 = connection.prepareStatement(sql);
					ps2.setString(1, "BadgeText");
					ps2.setString(2, badgeId);
					ps2.executeUpdate();
				}
				// Then clear rank & badge assignments
				if (isThanks) {
					KudosThanks.clearCache();
				}
				if (isRank) {
					Utils.deleteRankData(badgeId, null);
				} else if (isBadge || isAward) {
					sql = new StringBuilder("Delete from EMPINST.PROFILE_EXTENSIONS ").append("Where PROF_PROPERTY_ID = ?").toString();
					ps = connection.prepareStatement(sql);
					ps.setString(1, new StringBuilder("Awarded_").append(badgeId).toString());
					// Awarded_ rows are deleted outright in both modes, so reactivating the
					// definition through updateBadge does not bring those awards back.
					decertCount += ps.executeUpdate();
				}
			}
			if (isRank) {
				strReturn = "$LANG.DEFINITION_SUCCESSFULLY_DELETED.";
				strReturn = new StringBuilder(strReturn).append("\n$LANG.ASSOC_RANK_DATA_DELETED").toString();
			} else if (isBadge || isAward) {
				strReturn = new StringBuilder("$LANG.BADGES_DELETED : ").append(delCount).toString();
				strReturn = new StringBuilder(strReturn).append("\n$LANG.BADGES_DECERTIFIED : ").append(decertCount).toString();
			} else if (isThanks) {
				strReturn = "$LANG.DEFINITION_SUCCESSFULLY_DELETED.";
			}
			if (hardDelete) {
				strReturn = new StringBuilder(strReturn).append("\nBadges Have been Hard Deleted").toString();
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not delete badges, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (ps2 != null) {
					ps2.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not delete badges, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn;
	}

	/**
	 * Returns the type label from PROF_NAME of the badge's definition row, or an empty string when
	 * there is none or the lookup fails; delBadge then matches no type and skips the assignment
	 * cleanup. Parameters are bound by index, so the order of the two setString calls does not
	 * matter.
	 */
	private String getBadgeType(String badgeId) {
		String funcName = "getBadgeType";
		String strReturn = "";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = datasource.getConnection();
			String sql = "Select PROF_NAME From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
			statement = connection.prepareStatement(sql);
			statement.setString(2, badgeId);
			statement.setString(1, "BadgeDefinition");
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				strReturn = resultSet.getString(1);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("Could not retrieve badge lang, exception:").append(e.getLocalizedMessage()).toString(), e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("2. Could not retrieve badge lang, exception:").append(e.getLocalizedMessage()).toString(), e);
			}
		}
		return strReturn;
	}
}
