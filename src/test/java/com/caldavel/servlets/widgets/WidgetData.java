/*
 * make is the entry point: it starts the server, loads the default structure and categories
 * through the program's own classes, then inserts the widget rows and writes two rank files. It is
 * synchronized and guarded by made, so repeated or concurrent calls from several test classes
 * insert nothing twice. The remaining helpers write rows, run statements, load classes with the
 * web app's class loader, reset private cache fields and read JSON arrays in answers.
 */
package com.caldavel.servlets.widgets;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.caldavel.KudosServer;

import stubs.Launcher;

/**
 * The widget tests' data, made once a run: badges of its own category, awards as BadgeEngine.insertNewBadges
 * writes them, rank files as BadgeEngine.updateRankData writes them, a person, two communities; and
 * helpers for work behind the licence check.
 */
public final class WidgetData {
	public static final String CAT = "Category107071", B1 = "Badge070701", B2 = "Badge070702", B3 = "Badge070703", B4 = "Badge070704", LEVEL1 = "Badge070711",
			RANK = "Badge070721", SUBRANK = "Badge070722", BADGES = "$LANG.TYPE_BADGES", DATA_COMM = "comm-widget-data", RANK_COMM = "comm-widget-rank";
	private static final String OVERALL = "$LANG.CATEGORY_OVERALL_RANK";
	private static boolean made;

	public static synchronized void make() throws Exception {
		KudosServer.start();
		if (made) {
			return;
		}
		// made is set before any insert, so if a step fails, later calls do not try again and the
		// rows already written stay in place.
		made = true;
		// Loaded through app so that the upload runs in the web app's copy of DBUtils, against the
		// program's own state.
		app("com.caldavel.utils.DBUtils").getMethod("uploadData", File.class, String.class, boolean.class)
				.invoke(null, new File(System.getProperty("KUDOS_WAR"), "WEB-INF/DefaultData"), "{\"Structure\":true,\"Categories\":true}", false);
		try (Connection db = KudosServer.db()) {
			// our category as CategoryUploadImage makes it, after the built-in ones of the default data
			row(db, "CategoryImage", CAT, null, null, "image/png", null, "png");
			app("com.caldavel.utils.CategoriesManager").getMethod("rebuildCategoriesInfo").invoke(null);
			sql(db, "Insert Into EMPINST.EMPLOYEE (PROF_KEY, PROF_UID, PROF_GUID, PROF_DISPLAY_NAME) Values ('key-dana', 'dana', 'guid-dana', 'Dana Drew')");
			for (String b : new String[] { B1, B2, B3, B4 }) {
				badge(db, b, BADGES, CAT, "0", "<METRICS/>", "widget badge " + b);
			}
			// Overall levels by low score limit: Level One from 0 and Level Two from 100000.
			// Dana's 99999 leaves her in Level One, 1 point short of Level Two.
			badge(db, LEVEL1, BADGES, OVERALL, "7071", "<SCORELOWLIMIT>0</SCORELOWLIMIT><METRICS/>", "widget Level One");
			badge(db, "Badge070712", BADGES, OVERALL, "7072", "<SCORELOWLIMIT>100000</SCORELOWLIMIT><METRICS/>", "widget Level Two");
			// The rank badge weights Metric070701 by 2, and that metric aggregates SUBRANK, whose
			// scores come from the rank files written at the end of make.
			badge(db, RANK, "$LANG.TYPE_RANKS", "", "", "<METRICS><METRIC><IDENTITY>Metric070701</IDENTITY><WEIGHT>2</WEIGHT></METRIC></METRICS>", "widget Overall");
			badge(db, SUBRANK, "$LANG.TYPE_RANKS", "", "", "<METRICS/>", "widget Posts");
			// a metric definition as MetricsConfigurator stores it
			row(db, "MetricDefinition", "Metric070701", null, null, "Active", null, "<METRICDEFINITION id=\"Metric070701\"><TYPE>$LANG.METRIC_TYPE_RANK_AGGREGATE</TYPE>"
					+ "<SUBMETRICDEFINITION><METRIC><IDENTITY>" + SUBRANK + "</IDENTITY></METRIC></SUBMETRICDEFINITION></METRICDEFINITION>");
			// Each award is key, badge, category and score. key-alice holds B1 and B2 of CAT,
			// key-bob B1, and key-dana B4 plus LEVEL1 with 99999.
			String[][] awards = { { "key-alice", B1, CAT, "12.0" }, { "key-bob", B1, CAT, "5.0" }, { "key-alice", B2, CAT, "3.0" }, { "key-dana", B4, CAT, "2.0" },
					{ "key-dana", LEVEL1, OVERALL, "99999.0" } };
			for (String[] a : awards) {
				// Stored as property Awarded_<badge>, with the category as PROF_EXT_KEY, the score
				// as PROF_VALUE and the current time as award date.
				row(db, a[0], "Awarded_" + a[1], a[2], BADGES, null, a[3], "<AWARDEDBADGE id=\"" + a[1] + "\"><AWARDDATE>" + System.currentTimeMillis() + "</AWARDDATE></AWARDEDBADGE>");
			}
			// Alice is a member with role 1 in both communities, and Bob a member with role 0 in
			// DATA_COMM only.
			for (String comm : new String[] { DATA_COMM, RANK_COMM }) {
				sql(db, "Insert Into SNCOMM.COMMUNITY (COMMUNITY_UUID, NAME) Values (?, ?)", comm, comm);
				sql(db, "Insert Into SNCOMM.MEMBER (MEMBER_UUID, COMMUNITY_UUID, ROLE) Values ('member-alice', ?, 1)", comm);
			}
			sql(db, "Insert Into SNCOMM.MEMBER (MEMBER_UUID, COMMUNITY_UUID, ROLE) Values ('member-bob', ?, 0)", DATA_COMM);
		}
		// Rank lines are key, score and display name. "All" holds the global ranking and DATA_COMM
		// the ranking for that community.
		rankFile(SUBRANK, "All", "key-alice,30.0,Alice Able", "key-bob,10.0,Bob Baker");
		rankFile(SUBRANK, DATA_COMM, "key-bob,7.0,Bob Baker");
	}

	/** A badge definition as BadgeConfigurator.addBadge stores it, with its English text as saveBadgeLang stores it. */
	private static void badge(Connection db, String id, String type, String category, String rank, String xml, String name) throws Exception {
		// Three rows per badge: the definition, with category as PROF_EXT_KEY, type as PROF_NAME
		// and rank as PROF_VALUE; the English text under key "en"; and a "default" row whose
		// PROF_NAME points to "en".
		row(db, "BadgeDefinition", id, category, type, "Active", rank, "<BADGEDEFINITION id=\"" + id + "\"><BADGETYPE>" + type + "</BADGETYPE><IMAGEID>" + id + ".png</IMAGEID>" + xml + "</BADGEDEFINITION>");
		row(db, "en", id, "BadgeText", null, "Active", null, "<NAME>" + name + "</NAME><DESCRIPTION>widget</DESCRIPTION>");
		row(db, "default", id, "BadgeText", "en", "Active", null, null);
	}

	/**
	 * The arguments follow the column order of the insert. The blob is stored as UTF-8 bytes, and
	 * a null blob stays SQL null.
	 */
	public static void row(Connection db, String key, String property, String extKey, String name, String dataType, String value, String blob) throws Exception {
		sql(db, "Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED) Values (?, ?, ?, ?, ?, ?, ?)",
				key, property, extKey, name, dataType, value, blob == null ? null : blob.getBytes("UTF-8"));
	}

	/**
	 * Values are bound to the ? markers in order, starting at 1. executeUpdate allows only
	 * statements that change data, so queries cannot go through here.
	 */
	public static void sql(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * Path: <PROFILES_STATS_DIR>/KudosRanks/<badge>/ALL/<context>, read from the system property,
	 * which must be set first. Lines are joined by the platform line separator with no trailing
	 * one, and an existing file is overwritten.
	 */
	public static File rankFile(String badge, String context, String... lines) throws Exception {
		File file = new File(System.getProperty("PROFILES_STATS_DIR"), "KudosRanks/" + badge + "/ALL/" + context);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), String.join(System.lineSeparator(), lines));
		return file;
	}

	/** A class of the running program. */
	public static Class<?> app(String name) throws Exception {
		// The web app's loader gives the class the running program uses. The same name loaded by
		// another loader would be a separate class with its own static fields.
		return Launcher.webapp.getClassLoader().loadClass(name);
	}

	/** Lets a cache of the running program expire now, as its own expiry would later. */
	public static void expire(Object owner, String field, Object value) throws Exception {
		// A Class owner means a static field, set with a null target; anything else means a field
		// of that instance. getDeclaredField sees only fields declared on that exact class, and a
		// wrong name throws NoSuchFieldException.
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	/** A request with these parameters (name, value, ...), for work behind the licence check that reads its request. */
	public static HttpServletRequest request(String... params) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		// Only getParameter is answered, with null for absent names. Any other method gives null,
		// and throws NullPointerException where it returns a primitive.
		return (HttpServletRequest) Proxy.newProxyInstance(WidgetData.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") ? map.get(args[0]) : null);
	}

	/** One field of each entry of a JSON array, joined by commas. */
	public static String column(String array, String field) {
		// For example [{"id":"a"},{"id":"b"}] with field "id" gives "a,b". An empty array gives
		// "", and an entry without the field makes get throw JSONException.
		StringBuilder values = new StringBuilder();
		JSONArray entries = new JSONArray(array);
		for (int i = 0; i < entries.length(); i++) {
			values.append(i == 0 ? "" : ",").append(entries.getJSONObject(i).get(field));
		}
		return values.toString();
	}

	/** The entry of a JSON array with this id. */
	public static JSONObject entry(String array, String id) {
		JSONArray entries = new JSONArray(array);
		for (int i = 0; i < entries.length(); i++) {
			// opt gives null for an entry without id, so such entries are skipped. The first match
			// wins, and no match throws AssertionError carrying the whole array, which fails the
			// calling test.
			if (id.equals(entries.getJSONObject(i).opt("id"))) {
				return entries.getJSONObject(i);
			}
		}
		throw new AssertionError(id + " not in " + array);
	}
}
