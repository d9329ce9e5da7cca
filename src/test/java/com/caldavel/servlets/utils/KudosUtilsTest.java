/*
 * Calls KudosUtils operations over HTTP as alice, each named by the Op query parameter. The checks
 * cover people lookups, colour arrays, category and advanced config round trips, type-ahead
 * searches and a JSON config file. Tests that change stored settings read the current value first
 * and write it back afterwards. The badge type-ahead needs the analytics database, which the test
 * builds when getting a connection fails.
 */
package com.caldavel.servlets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class KudosUtilsTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	/**
	 * The query is appended after Op= as given, so callers must URL-encode any special characters
	 * themselves.
	 */
	private static String op(String query) throws Exception {
		return KudosServer.get("alice", "KudosUtils?Op=" + query).body();
	}

	@Test
	void peopleHelpers() throws Exception {
		// The name search matches "aker" inside Bob Baker's name and returns his name and key.
		assertTrue(op("GetUsersForNameLike&Name=aker&Key=key-alice").contains("{\"name\":\"Bob Baker\",\"key\":\"key-bob\"}"));
		assertEquals("key-bob", op("GetUserKey&Id=guid-bob"));
		assertEquals("guid-bob", op("GetUserGUID&Key=key-bob"));
		assertEquals("bob", op("GetUserID&Key=key-bob"));
		// dora is both inactive and excluded, while bob is neither.
		assertEquals("true", op("IsUserInactive&Key=key-dora"));
		assertEquals("false", op("IsUserInactive&Key=key-bob"));
		assertEquals("true", op("IsUserExcluded&Key=key-dora"));
		assertEquals("false", op("IsUserExcluded&Key=key-bob"));

		// each badge type reads its own inactive-users option
		String config;
		try (Connection connection = KudosServer.db();
				PreparedStatement statement = connection.prepareStatement("Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosConfig' And PROF_PROPERTY_ID = 'KudosConfig'")) {
			ResultSet rows = statement.executeQuery();
			rows.next();
			config = new String(rows.getBytes(1), StandardCharsets.UTF_8);
		}
		// With badgesInactiveOpt off, dora is no longer excluded for badges. The ranks type, given
		// as the URL-encoded $LANG.TYPE_RANKS, still excludes her.
		KudosServer.call("BadgeConfigurator", "setKudosConfig", new JSONObject(config).put("badgesInactiveOpt", false).toString(), new String[0]);
		try {
			assertEquals("false", op("IsUserExcluded&Key=key-dora"));
			assertEquals("true", op("IsUserExcluded&Key=key-dora&Type=%24LANG.TYPE_RANKS"));
		} finally {
			// The saved config is written back even if an assertion fails.
			KudosServer.call("BadgeConfigurator", "setKudosConfig", config, new String[0]);
		}
	}

	@Test
	void colorArrays() throws Exception {
		// From base 336699 the expected three colours are the base itself, then 993366 and 669933,
		// its hex pairs rotated.
		assertEquals("[\"#336699\",\"#993366\",\"#669933\"]", op("GetColorArray&Num=3&BaseColor=336699"));
		// KeyArray is the URL-encoded JSON [{"key":"utils","num":2}]. The reply maps the key utils
		// to an array of two colours.
		assertEquals(2, new JSONObject(op("GetColorArrayForKeys&BaseColor=336699&KeyArray=%5B%7B%22key%22:%22utils%22,%22num%22:2%7D%5D")).getJSONArray("utils").length());
	}

	@Test
	void categoriesInfoSetAndMax() throws Exception {
		String original = op("GetCategoriesInfo");
		// Appends one category to the current list. An empty reply means it was saved, and the
		// original list is posted back afterwards.
		JSONArray info = new JSONArray(original).put(new JSONObject().put("id", "UtilsSetCategory").put("name", "Utils set"));
		assertEquals("", KudosServer.post("alice", "KudosUtils", "Op", "SetCategoriesInfo", "Content", info.toString()).body());
		assertTrue(op("GetCategoriesInfo").contains("\"Utils set\""));
		KudosServer.post("alice", "KudosUtils", "Op", "SetCategoriesInfo", "Content", original);
		// The highest category id has the form Category1 followed by five digits.
		assertTrue(op("GetMaxCategory").matches("Category1\\d{5}"));
	}

	@Test
	void advancedConfig() throws Exception {
		assertTrue(op("GetAdvancedConfigStructure").contains("\"id\":\"thanksAllowance\""));
		String original = op("GetAdvancedConfig");
		JSONObject config = new JSONObject(original).put("kudosApplicationName", "Kudos utils");
		// Saving a changed kudosApplicationName returns the updated message. Reading the config
		// back confirms the change, and then the original is posted again.
		assertEquals("$LANG.PREF_UPDATED_MSG.", KudosServer.post("alice", "KudosUtils", "Op", "SetAdvancedConfig", "Content", config.toString()).body());
		assertEquals("Kudos utils", new JSONObject(op("GetAdvancedConfig")).getString("kudosApplicationName"));
		KudosServer.post("alice", "KudosUtils", "Op", "SetAdvancedConfig", "Content", original);
	}

	@Test
	void typeAheadAndJsonConfigFile() throws Exception {
		// A leading * lets the name match at any position and a trailing * matches a prefix. With
		// UseKey=true the search is by key, and the key is returned as the id.
		assertTrue(op("GetTypeAhead&Type=userId&start=0&name=*aker").contains("{\"name\":\"Bob Baker\",\"id\":\"guid-bob\"}"));
		assertTrue(op("GetTypeAhead&Type=userId&start=0&UseKey=true&id=key-bob").contains("\"id\":\"key-bob\""));
		assertTrue(op("GetTypeAhead&Type=communityId&start=0&name=sample*").contains("{\"name\":\"Sample Community\",\"id\":\"community-sample\"}"));

		Connection analytics;
		// Through reflection, getAnalyticsDbConnection throws when it cannot connect. In that case
		// buildAnalyticsDataViews is called once and the connection is asked for again.
		try {
			analytics = (Connection) KudosServer.call("KudosAnalytics", "getAnalyticsDbConnection");
		} catch (InvocationTargetException noDatabaseYet) {
			KudosServer.call("KudosAnalytics", "buildAnalyticsDataViews", true, false);
			analytics = (Connection) KudosServer.call("KudosAnalytics", "getAnalyticsDbConnection");
		}
		// Adds one awarded badge row, so the badgeId search over the AWARDED_BADGES data view has
		// exactly one item to return. The connection is closed whether or not the insert succeeds.
		try (PreparedStatement statement = analytics.prepareStatement("Insert into AWARDED_BADGES (badgeId, userKey) Values(?,?)")) {
			statement.setString(1, "UtilsBadge");
			statement.setString(2, "key-bob");
			statement.executeUpdate();
		} finally {
			analytics.close();
		}
		// utils* matches UtilsBadge despite the different case. The reply names id as the
		// identifier and name as the label of each item.
		assertEquals("{\"identifier\":\"id\",\"label\":\"name\",\"items\":[{\"name\":\"UtilsBadge\",\"id\":\"UtilsBadge\"}]}",
				op("GetTypeAhead&Type=badgeId&DataView=AWARDED_BADGES&start=0&name=utils*"));

		assertTrue(op("GetJsonConfigFile&FileName=applicationConfig").contains("\"common_resources\""));
	}

	@Test
	void typeAheadReturnsCountItems() throws Exception {
		// With count=1 and a name of *, only one item comes back, even though several users match.
		JSONObject page = new JSONObject(op("GetTypeAhead&Type=userId&start=0&count=1&name=*"));
		assertEquals(1, page.getJSONArray("items").length(), page.toString());
	}
}
