/*
 * Drives the BadgeConfigurator servlet's methods directly and checks their effects with SQL on the
 * EMPINST and HOMEPAGE tables. It covers badge definitions of every type, previews of how many
 * users a change touches, translations, leaderboard widgets, default-data import, engine runs and
 * the saved scheduler settings. Before any test, one request gives the servlet its data source,
 * and then the default structure and categories are uploaded. Engine runs are checked by polling:
 * awaitIdleEngine waits until no run record is marked running, and runsSince reads the purposes of
 * runs completed after a start time. Several tests delete the rows they insert.
 */
package com.caldavel.servlets.widgets;

import static com.caldavel.KudosServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.servlet.GenericServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class BadgeConfiguratorTest {
	/**
	 * The servlet name under which KudosServer finds it, and the start of its request paths.
	 */
	private static final String BC = "BadgeConfigurator";

	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
		// the servlet takes its data source at its first request, as the running program does
		KudosServer.get("alice", BC + "?Op=GetDebug");
		uploadDefaults();
	}

	private static Object uploadDefaults() throws Exception {
		// Imports the WEB-INF/DefaultData folder of the deployed servlet with Structure and
		// Categories chosen; importDefaultData checks the message it returns.
		File dir = new File(((GenericServlet) KudosServer.servlet(BC)).getServletContext().getRealPath("/WEB-INF/DefaultData"));
		return run("com.caldavel.utils.DBUtils", "uploadData", dir, "{\"Structure\":true,\"Categories\":true}", false);
	}

	private static Object call(String method, Object... args) throws Exception {
		return KudosServer.call(BC, method, args);
	}

	private static String sql(String sql, Object... params) throws Exception {
		// Runs one statement with positional parameters. An update returns its update count as
		// text; a query returns the first column of every row joined by commas, with blobs decoded
		// as UTF-8, or null when no row came back.
		try (Connection connection = KudosServer.db(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			if (!statement.execute()) {
				return String.valueOf(statement.getUpdateCount());
			}
			ResultSet rows = statement.getResultSet();
			String values = null;
			while (rows.next()) {
				Object value = rows.getObject(1);
				// Blob.getBytes counts positions from 1, so reading from 1 for the blob's length
				// takes the whole value.
				value = value instanceof Blob ? new String(((Blob) value).getBytes(1, (int) ((Blob) value).length()), StandardCharsets.UTF_8) : value;
				// values starts as null so the first row adds no leading comma; rows holding 3 and
				// 5 give "3,5".
				values = values == null ? String.valueOf(value) : values + "," + value;
			}
			return values;
		}
	}

	private static boolean await(Callable<Boolean> done) throws Exception {
		// Polls at most 300 times, 100 ms apart (about 30 seconds), then checks the condition once
		// more and returns it so the caller can assert on it.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
		}
		return done.call();
	}

	/** Waits for the engine runs in progress to end (the engine takes one bulk run at a time). */
	private static void awaitIdleEngine() throws Exception {
		// Run records are rows whose key starts with KudosEngineRecord; the engine counts as idle
		// when none of them has the data type 'running'.
		await(() -> "0".equals(sql("Select Count(*) From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY Like 'KudosEngineRecord%' And PROF_DATA_TYPE = 'running'")));
	}

	/** The purpose of each engine run completed since the time given, as its history shows it. */
	private static String runsSince(long started) throws Exception {
		// PROF_NAME is cast to BIGINT and compared with the start time in milliseconds;
		// PROF_PROPERTY_ID is the run id passed to getRunHistory.
		String runs = sql("Select PROF_PROPERTY_ID From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY Like 'KudosEngineRecord%' And PROF_DATA_TYPE = 'completed' And CAST(PROF_NAME As BIGINT) >= ?", started);
		String purposes = "";
		// A null answer from sql means no completed run, which leaves the result empty.
		for (String run : runs == null ? new String[0] : runs.split(",")) {
			// The regex keeps only the "Source/Purpose : ..." text up to the next tag and adds a
			// semicolon, e.g. "Source/Purpose : Ranks Only;".
			purposes += call("getRunHistory", run).toString().replaceAll(".*(Source/Purpose : [^<]*).*", "$1;");
		}
		return purposes;
	}

	private static String def(String id, String extra) {
		// Builds a minimal definition in the $LANG.CAT_CONF category, with extra XML placed before
		// the empty METRICS element.
		return "<BADGEDEFINITION id=\"" + id + "\"><CATEGORY>$LANG.CAT_CONF</CATEGORY>" + extra + "<METRICS/></BADGEDEFINITION>";
	}

	@Test
	void manageBadgeDefinitionsOfAllTypes() throws Exception {
		String[] types = { "$LANG.TYPE_BADGES", "$LANG.TYPE_RANKS", "$LANG.TYPE_AWARDS", "$LANG.TYPE_THANKS" };
		String[] ids = new String[4];
		for (int i = 0; i < 4; i++) {
			// getMaxId gives the next free id, "Badge" plus six digits; each addBadge takes it up,
			// so the next call gives a new id, as the check after the loop shows.
			ids[i] = (String) call("getMaxId");
			assertTrue(ids[i].matches("Badge\\d{6}"), ids[i]);
			assertTrue(((String) call("addBadge", ids[i], def(ids[i], ""), "$LANG.CAT_CONF", types[i], "2")).startsWith("$LANG.BADGE_SAVED_MESSAGE."));
		}
		assertFalse(ids[3].equals(call("getMaxId")));
		call("saveBadgeLang", ids[0], "<NAME>Badge en</NAME>", "en");
		call("saveBadgeLang", ids[0], "<NAME>Badge de</NAME>", "de");
		// The de-AT locale picks up the de translation; the list also holds the structure
		// definition and leaves out badges of other types.
		String badges = (String) call("getBadges", "de-AT", types[0]);
		assertTrue(badges.contains("<METRICS/><NAME>Badge de</NAME></BADGEDEFINITION>"), badges);
		assertTrue(badges.contains("id=\"BadgeDefinitionStructure\""), badges);
		assertFalse(badges.contains(ids[3]), badges);
		// A null type gives badges of any type, and a null locale still finds the thanks badge.
		assertTrue(((String) call("getBadges", "en", null)).contains("<NAME>Badge en</NAME>"));
		assertTrue(((String) call("getBadges", null, types[3])).contains("<BADGEDEFINITION id=\"" + ids[3] + "\">"));

		assertTrue(((String) call("updateBadge", ids[0], def(ids[0], "<X/>"), "$LANG.CAT_CONF", types[0], "3", "false")).startsWith("$LANG.BADGE_UPDATED_MESSAGE."));
		// The "3" passed to updateBadge is stored in PROF_VALUE of the definition row.
		assertEquals("3", sql("Select PROF_VALUE From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'BadgeDefinition' And PROF_PROPERTY_ID = ?", ids[0]));
		assertTrue(((String) call("getBadges", "en", types[0])).contains("<X/><METRICS/>"));

		// The soft delete marks the row Deleted and hides it from getBadges; the hard delete with
		// true then removes every row carrying the four ids.
		assertEquals("$LANG.BADGES_DELETED : 1\n$LANG.BADGES_DECERTIFIED : 0", call("delBadge", new String[] { ids[0] }, false));
		assertEquals("Deleted", sql("Select PROF_DATA_TYPE From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'BadgeDefinition' And PROF_PROPERTY_ID = ?", ids[0]));
		assertFalse(((String) call("getBadges", "en", types[0])).contains(ids[0]));
		assertTrue(((String) call("delBadge", ids, true)).endsWith("Badges Have been Hard Deleted"));
		assertEquals("0", sql("Select Count(*) From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID In (?, ?, ?, ?)", (Object[]) ids));
	}

	@Test
	void previewCountsTheUsersAffected() throws Exception {
		// The metric scores exactly key-alice and key-bob, so previewing a badge that needs a
		// score of 1 on it reports 2 users.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) Values ('MetricDefinition', 'MetricPreview', 'Active', ?)",
				("<METRICDEFINITION id=\"MetricPreview\"><SCORESQL>Select PROF_KEY as Recipient_KEY, 1 as Score From EMPINST.EMPLOYEE Where PROF_KEY In ('key-alice', 'key-bob')</SCORESQL>"
						+ "<SCORESQLDATASOURCE>jdbc/profiles</SCORESQLDATASOURCE><RECIPIENT_KEY>PROF_KEY</RECIPIENT_KEY></METRICDEFINITION>").getBytes());
		String badge = "<BADGEDEFINITION id=\"PreviewBadge\"><SCORELOWLIMIT>1</SCORELOWLIMIT><METRICS><METRIC><IDENTITY>MetricPreview</IDENTITY><SCORE>1</SCORE><WEIGHT>1</WEIGHT></METRIC></METRICS></BADGEDEFINITION>";
		assertEquals("{\"message\":\"$LANG.NUM_USERS_AFFECTED_UPDATE : 2. $LANG.DO_YOU_WISH_TO_CONTINUE?\" , \"Id\":\"PreviewBadge\"}", call("testBadgeCreateORUpdate", "PreviewBadge", badge, "$LANG.TYPE_BADGES", true));
		// No tmp-prefixed row of the previewed badge is left behind after the preview.
		assertEquals("0", sql("Select Count(*) From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID = 'tmpPreviewBadge'"));

		// For thanks the preview counts the Received_ rows of the id, and for awards the Awarded_
		// rows, as the rows inserted here and the counts show.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME) Values ('key-carol', 'Received_PreviewThanks', '$LANG.TYPE_THANKS')");
		assertTrue(((String) call("testBadgeCreateORUpdate", "PreviewThanks", "<BADGEDEFINITION/>", "$LANG.TYPE_THANKS", false)).contains("AFFECTED_UPDATE : 1."));
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID) Values ('key-alice', 'Awarded_PreviewAward'), ('key-bob', 'Awarded_PreviewAward')");
		assertEquals("[{\"message\":\"<BADGENAME> - $LANG.NUM_USERS_AFFECTED_DELETE : 2. $LANG.DO_YOU_REALLY_WANT_TO_DELETE??\",\"Id\":\"PreviewAward\"}]", call("testBadgeDel", new String[] { "PreviewAward" }, "$LANG.TYPE_AWARDS"));
		// Removes the metric and the received and awarded rows inserted by this test.
		sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID In ('MetricPreview', 'Received_PreviewThanks', 'Awarded_PreviewAward')");
	}

	@Test
	void badgeTranslations() throws Exception {
		String id = "LangBadge";
		// The first translation saved for a badge becomes its default; the double quotes in the
		// XML come back as single quotes from getBadgeLang.
		assertEquals("$LANG.BADGE_LANG_UPDATED_MESSAGE\n$LANG.BADGE_LANG_SET_AS_DEFAULT_MESSAGE", call("saveBadgeLang", id, "<NAME>\"en\"</NAME>", "en"));
		assertEquals("$LANG.BADGE_LANG_UPDATED_MESSAGE", call("saveBadgeLang", id, "<NAME>de</NAME>", "de"));
		assertEquals("<NAME>'en'</NAME>", call("getBadgeLang", "en", id));
		JSONObject codes = new JSONObject((String) call("getBadgeLangCodes", id));
		assertEquals("en", codes.getString("defaultCode"));
		assertEquals("<NAME>'en'</NAME>", codes.getString("defaultXML"));
		// codes is a comma-separated list of the saved languages, here en and de.
		assertEquals(2, codes.getString("codes").split(",").length);
		assertEquals(2, new JSONArray((String) call("getAllBadgeLangs", id)).length());
		assertEquals(true, call("setBadgeLangAsDefault", id, "de"));
		assertEquals("de", new JSONObject((String) call("getBadgeLangCodes", id)).getString("defaultCode"));
		// After de is deleted, en is the only code left and de has no XML.
		assertEquals("$LANG.BADGE_LANG_DELETED_MSG", call("delBadgeLang", id, "de"));
		assertEquals("", call("getBadgeLang", "de", id));
		assertEquals("en", new JSONObject((String) call("getBadgeLangCodes", id)).getString("codes"));
		// Translation rows carry the badge id as PROF_PROPERTY_ID, so one delete clears all of
		// them.
		sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID = ?", id);
	}

	@Test
	void leaderboardOnEveryUpdatesTab() throws Exception {
		// A widget row that the leaderboard methods find by its title.
		sql("Insert Into HOMEPAGE.WIDGET (WIDGET_ID, WIDGET_TITLE, WIDGET_ENABLED) Values ('widget-conf', 'Conf Leaderboard', 1)");
		// One leaderboard is added per tab whose name contains panel.update, so the number of such
		// tabs is the expected count.
		String tabs = sql("Select Count(*) From HOMEPAGE.HP_TAB_INST Where TAB_NAME Like '%panel.update%'");
		assertEquals("$LANG.NUMBER_OF_LEADERBOARDS_ADDED: " + tabs, call("addLeaderboard", 2, "Conf Leaderboard"));
		// Each added instance sits at order 2 and gets an id starting with Widget_Inst_Id_.
		assertEquals(tabs, sql("Select Count(*) From HOMEPAGE.HP_WIDGET_INST Where WIDGET_ID = 'widget-conf' And ORDER_SEQUENCE = 2 And WIDGET_INST_ID Like 'Widget_Inst_Id_%'"));
		// A second add finds that every tab already has the leaderboard and adds none.
		assertEquals("$LANG.ALL_USERS_HAVE_LEADERBOARD.", call("addLeaderboard", 2, "Conf Leaderboard"));
		assertEquals("$LANG.NUM_OF_WIDGETS_SUCCESSFULLY_REMOVED: " + tabs, call("removeLeaderboards", "Conf Leaderboard"));
		assertEquals("0", sql("Select Count(*) From HOMEPAGE.HP_WIDGET_INST Where WIDGET_ID = 'widget-conf'"));
		sql("Delete From HOMEPAGE.WIDGET Where WIDGET_ID = 'widget-conf'");
	}

	@Test
	void importDefaultData() throws Exception {
		File dir = new File(((GenericServlet) KudosServer.servlet(BC)).getServletContext().getRealPath("/WEB-INF/DefaultData"));
		String options = (String) run("com.caldavel.utils.DBUtils", "getImportOptions", dir, false, true);
		// Both choices are offered unchecked.
		assertTrue(options.contains("{\"name\":\"Structure\",\"checked\":false}") && options.contains("{\"name\":\"Categories\",\"checked\":false}"), options);
		// The second upload still reports 8 records updated and none ignored, although the same
		// data was uploaded before the tests.
		assertEquals("$LANG.NUM_RECORDS_UPDATED : 8\n$LANG.NUM_RECORD_IGNORED : 0\n$LANG.CHANGES_VISIBLE_ON_REFRESH.", uploadDefaults());
		assertEquals("<METRICDEFINITION id=\"MetricDefinitionStructure\"><SUBMETRICDEFINITION/></METRICDEFINITION>",
				sql("Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'MetricDefinition' And PROF_PROPERTY_ID = 'MetricDefinitionStructure' And PROF_DATA_TYPE = 'Default'").trim());
		// Five rows in all carry the five structure ids.
		assertEquals("5", sql("Select Count(*) From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID In ('BadgeDefinitionStructure', 'AwardedBadgeStructure', 'RemainingBadgeStructure', 'MetricDefinitionStructure', 'FilterDefinitionStructure')"));
		// the site's built-in categories take the first three places of the category info
		JSONArray categories = new JSONArray(KudosServer.get("alice", "KudosUtils?Op=GetCategoriesInfo").body());
		assertEquals("CATEGORY_ALL CATEGORY_PROFILES CATEGORY_COMMUNITIES", categories.getJSONObject(0).getString("id") + " " + categories.getJSONObject(1).getString("id") + " " + categories.getJSONObject(2).getString("id"));
	}

	@Test
	void runNowHandsTheProcessesToTheWorkManager() throws Exception {
		// started is taken before waiting, so any run completing after it counts and runs are told
		// apart by their purpose.
		long started = System.currentTimeMillis();
		// Waiting for an idle engine first lets the run asked for below start.
		awaitIdleEngine();
		assertEquals("$LANG.BADGE_ENGINE_INITIATED", call("awardBadgesNow", "false"));
		assertTrue(await(() -> runsSince(started).contains("Source/Purpose : Full Award Process;")));
		assertEquals("$LANG.COMMUNITIES_BADGE_ENGINE_INITIATED", call("awardCommunitiesNow"));
		assertTrue(await(() -> runsSince(started).contains("Source/Purpose : Ranks Only;")));
		assertEquals("$LANG.ANALYTICS_PROCESS_INITIATED", call("runAnalyticsNow"));
		// Analytics leaves no engine record, so its end is read from the scheduler status
		// timestamp instead.
		assertTrue(await(() -> new JSONObject(KudosServer.call("KudosAnalytics", "getSchedulerStatus").toString()).getLong("lastSchedulerRunCompleted") >= started));
	}

	@Test
	void runHistoryListAndDetail() throws Exception {
		long started = System.currentTimeMillis();
		awaitIdleEngine();
		call("awardBadgesNow", "false");
		assertTrue(await(() -> runsSince(started).contains("Full Award Process;")));
		JSONObject page = new JSONObject((String) call("getRunList", 0, 1));
		int total = page.getJSONObject("meta").getInt("total");
		// With one run per page, isLastPage holds exactly when there is at most one run.
		assertEquals(total <= 1, page.getJSONObject("meta").getBoolean("isLastPage"));
		JSONObject newest = page.getJSONArray("content").getJSONObject(0);
		// The first entry is the newest run, which has the largest id among completed records.
		assertEquals(newest.getString("id"), sql("Select Max(PROF_PROPERTY_ID) From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY Like 'KudosEngineRecord%' And PROF_DATA_TYPE = 'completed'"));
		// Asking for two per page gives two entries, or fewer when there are fewer runs.
		assertEquals(Math.min(total, 2), new JSONObject((String) call("getRunList", 0, 2)).getJSONArray("content").length());
		assertTrue(((String) call("getRunHistory", newest.getString("id"))).contains("<div>Source/Purpose : Full Award Process</div>"));
	}

	@Test
	void settingsReachTheScheduler() throws Exception {
		// Over HTTP the config answer carries the engine's status.
		assertTrue(new JSONObject(KudosServer.get("alice", BC + "?Op=GetKudosConfig").body()).has("engineStatus"));
		assertEquals("false", call("getDebug"));
		// A CategoryImage row for a category name makes it appear in the category list; the row is
		// removed again right after.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID) Values ('CategoryImage', '$LANG.CAT_CONF')");
		assertTrue(run("com.caldavel.utils.CategoriesManager", "getCategoryList").toString().contains("\"$LANG.CAT_CONF\""));
		sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'CategoryImage' And PROF_PROPERTY_ID = '$LANG.CAT_CONF'");

		String saved = sql("Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosConfig' And PROF_PROPERTY_ID = 'KudosConfig'");
		// Rounds now down to the whole minute and adds 10080 minutes, e.g. 10:42:37 becomes
		// 10:42:00 seven days on, so the start dates lie in the future.
		long next = (System.currentTimeMillis() / 60000 + 7 * 24 * 60) * 60000;
		JSONObject config = new JSONObject(saved).put("awardInterval", 720).put("awardStartDate", next).put("communityAwardStartDate", next).put("analyticsStartDate", next);
		// Each flag names a part of the config to apply; with RankTimeIntervals a ranking process
		// starts, as the message and the Ranks Only run show.
		String[] flags = { "RankTimeIntervals", "EngineSchedule", "CommunityEngineSchedule", "AnalyticsSchedule" };
		long started = System.currentTimeMillis();
		awaitIdleEngine();
		assertEquals("$LANG.RANK_TIME_INTERVALS_UPDATED_MSG.\n$LANG.RANKING_PROCESS_INITIATED_MSG..", call("setKudosConfig", config.toString(), flags));
		for (String process : new String[] { "ScheduleAwardProcess", "ScheduleCommAwardProcess", "ScheduleAnalyticsProcess" }) {
			// Each of the three schedules now has the new start date as its next run.
			assertEquals(new Date(next), run("com.caldavel.engine.scheduler.ScheduledProcessManager", "getNextScheduledProcessDate", process));
		}
		assertEquals(720, new JSONObject((String) call("getKudosConfig", "localhost")).getInt("awardInterval"));
		assertTrue(await(() -> runsSince(started).contains("Source/Purpose : Ranks Only;"))); // the ranks run of the new intervals
		// The original config is written back with the schedule flags but not RankTimeIntervals,
		// and the answer is then only the preferences message.
		assertEquals("$LANG.PREF_UPDATED_MSG.", call("setKudosConfig", saved, new String[] { "EngineSchedule", "CommunityEngineSchedule", "AnalyticsSchedule" }));
	}

	@Test
	void createWithoutParametersIsRefused() throws Exception {
		// With every parameter null, addBadge returns an error string rather than throwing.
		assertEquals("ERROR: Invalid params", call("addBadge", null, null, null, null, null));
	}
}
