/*
 * Tests the award engine end to end. Each test writes metric, badge and filter definitions plus
 * HOMEPAGE.BOARD_ENTRIES activity straight into the databases. It then asks BadgeConfigurator for
 * a run through KudosServer.call and polls for the engine's completed-run record with awaitRun.
 * Finally it reads the resulting award rows, rank files, mails and activity entries. Ids ending in
 * 0595 plus two characters and entry ids starting with engine- let cleanUp remove everything by
 * pattern. Each metric filters on its own SOURCE value, so the tests' activity does not mix.
 */
package com.caldavel.engine;

import static com.caldavel.KudosServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;
import com.icegreen.greenmail.util.GreenMailUtil;

import stubs.SiteStandIn;

/**
 * The award engine on the running program, run as BadgeConfigurator's Run-now ops request it (behind
 * its licence check), over this class's own definitions and activity (HOMEPAGE.BOARD_ENTRIES rows).
 */
public class BadgeEngineTest {
	/**
	 * Shared by all tests and never reset, so the engine-<n> entry ids stay unique for the whole
	 * class.
	 */
	private static int posts;

	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	@AfterAll
	static void cleanUp() throws Exception {
		// '%0595__' matches any id ending in 0595 plus two characters, such as Metric059503 or
		// Awarded_Badge059501.
		sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID Like '%0595__'");
		sql("Delete From HOMEPAGE.BOARD_ENTRIES Where ENTRY_ID Like 'engine-%'");
		sql("Delete From SNCOMM.MEMBER Where COMMUNITY_UUID = 'community-engine'");
		sql("Delete From SNCOMM.MEMBERPROFILE Where MEMBER_UUID = 'member-engine-carol'");
		sql("Delete From SNCOMM.COMMUNITY Where COMMUNITY_UUID = 'community-engine'");
	}

	@Test
	void requestedRunAwardsAndDecertifies() throws Exception {
		// The badge and the award both need a score of 2. Alice posts 3 and scores 3, bob scores
		// 1, and carol has no posts.
		metric("Metric059501", "engineaward");
		badge("Badge059501", "Engine Poster", "$LANG.TYPE_BADGES", "Metric059501", 2, "");
		badge("Badge059502", "Engine Award", "$LANG.TYPE_AWARDS", "Metric059501", 2, "");
		post("engineaward", "guid-alice", "", 3);
		post("engineaward", "guid-bob", "", 1);
		// bob holds the badge from an earlier run
		awarded("key-bob", "Badge059501", "2.0");

		// Index 1 of the run record is its summary text.
		String summary = runNow("awardBadgesNow", "true")[1];

		// Alice's award stores her score, 3 posts, as "3.0".
		assertEquals("3.0", value("key-alice", "Awarded_Badge059501", "PROF_VALUE"));
		// Bob's earlier 2.0 award is removed because his new score of 1 is below 2; the summary
		// reports it as decertified.
		assertNull(value("key-bob", "Awarded_Badge059501", "PROF_VALUE"));
		assertNull(value("key-carol", "Awarded_Badge059501", "PROF_VALUE"));
		// The award badge is recorded too, with its type in PROF_NAME.
		assertEquals("$LANG.TYPE_AWARDS", value("key-alice", "Awarded_Badge059502", "PROF_NAME"));
		assertNull(value("key-bob", "Awarded_Badge059502", "PROF_NAME"));
		assertTrue(summary.contains("<td>Engine Poster</td><td>Bob Baker</td><td>No</td><td>N/A</td><td>Decertified existing badge</td>"), summary);
		// No KudosEngineRunRequest row is left after the requested run.
		assertNull(value("KudosEngineRunRequest", "KudosEngineRunRequest", "PROF_NAME"));
	}

	@Test
	void rankRunWritesRankFileInScoreOrder() throws Exception {
		// The rank badge has threshold 0; bob scores 2, carol 1 and alice 0.
		metric("Metric059503", "enginerank");
		badge("Badge059503", "Engine Rank", "$LANG.TYPE_RANKS", "Metric059503", 0, "");
		post("enginerank", "guid-bob", "", 2);
		post("enginerank", "guid-carol", "", 1);

		runNow("awardBadgesNow", "false");

		// The rank file lies under PROFILES_STATS_DIR/KudosRanks/<badge>/ALL/All, one
		// key,score,name line per person in descending score order. Only the first two lines are
		// fixed, since people with 0.0 can come in any order.
		List<String> ranks = rankFile("Badge059503", "All");
		assertEquals(Arrays.asList("key-bob,2.0,Bob Baker", "key-carol,1.0,Carol Clark"), ranks.subList(0, 2));
		assertTrue(ranks.contains("key-alice,0.0,Alice Able"), ranks.toString());
	}

	@Test
	void communityRunWritesCommunityRankFile() throws Exception {
		define("FilterDefinition", "Filter059505", null, "<FILTERDEFINITION id=\"Filter059505\"><TYPE>$LANG.FILTER_TYPE_COMMUNITY</TYPE>"
				+ "<SCORESQL>Select ENTRY_ID As ContentID From HOMEPAGE.BOARD_ENTRIES Where CONTAINER_ID = '{community}'</SCORESQL></FILTERDEFINITION>");
		// Unlike metric(), this SQL returns one row per entry with a ContentID and no Score
		// column.
		define("MetricDefinition", "Metric059505", null, "<METRICDEFINITION id=\"Metric059505\"><TYPE>$LANG.METRIC_TYPE_BASE</TYPE><SCORESQL>Select ACTOR_UUID As Recipient_KEY, "
				+ "ENTRY_ID As ContentID From HOMEPAGE.BOARD_ENTRIES Where SOURCE = 'enginecomm'</SCORESQL><SCORESQLDATASOURCE>jdbc/homepage</SCORESQLDATASOURCE><RECIPIENT_KEY>PROF_GUID</RECIPIENT_KEY></METRICDEFINITION>");
		// The filter keeps entries whose CONTAINER_ID equals the community being ranked, and the
		// badge leaves the community parameter empty.
		badge("Badge059505", "Engine Community Rank", "$LANG.TYPE_RANKS", "Metric059505", 0, "<FILTERS><FILTER id=\"Filter059505\"><PARAM name=\"community\"></PARAM></FILTER></FILTERS>");
		sql("Insert Into SNCOMM.COMMUNITY (COMMUNITY_UUID, NAME) Values ('community-engine', 'Engine Community')");
		sql("Insert Into SNCOMM.MEMBERPROFILE (MEMBER_UUID, DIRECTORY_UUID, DISPLAY) Values ('member-engine-carol', 'guid-carol', 'Carol Clark')");
		// Only alice and carol are members of community-engine; bob is not.
		sql("Insert Into SNCOMM.MEMBER (MEMBER_UUID, COMMUNITY_UUID, ROLE) Values ('member-alice', 'community-engine', 1), ('member-engine-carol', 'community-engine', 0)");
		post("enginecomm", "guid-carol", "community-engine", 2);
		post("enginecomm", "guid-alice", "community-engine", 1);
		post("enginecomm", "guid-alice", "community-sample", 2);
		post("enginecomm", "guid-bob", "community-engine", 1);
		// Saves any existing list so the finally block can put it back.
		String ranked = value("KudosCommunitiesToRank", "KudosCommunitiesToRank", "PROF_VALUE_EXTENDED");
		communitiesToRank(ranked == null ? "community-engine" : ranked + ",community-engine");
		try {
			runNow("awardCommunitiesNow");
		} finally {
			// Restores the saved list; null deletes the row altogether.
			communitiesToRank(ranked);
		}

		// The file holds only members' posts inside community-engine: carol 2 and alice 1. Alice's
		// two community-sample posts and bob's post are left out.
		assertEquals(Arrays.asList("key-carol,2.0,Carol Clark", "key-alice,1.0,Alice Able"), rankFile("Badge059505", "community-engine"));
	}

	@Test
	void runAfterTheFirstSendsMailAndNews() throws Exception {
		metric("Metric059504", "enginenotify");
		badge("Badge059504", "Engine Notified", "$LANG.TYPE_BADGES", "Metric059504", 1, "");
		// notifications start with the second run of a release
		runNow("awardBadgesNow", "true");
		// Posting after the first run makes carol earn the badge in the second run, which sends
		// notifications.
		post("enginenotify", "guid-carol", "", 1);

		runNow("awardBadgesNow", "true");

		boolean mailed = false;
		for (MimeMessage message : KudosServer.mail.getReceivedMessages()) {
			// Mails from other tests also arrive, so all messages are scanned for one to carol
			// that names the badge.
			mailed |= message.getAllRecipients()[0].toString().equals("carol@localhost") && GreenMailUtil.getBody(message).contains("Engine Notified");
		}
		assertTrue(mailed);
		// The expected activity entry names the badge, and its actor is carol as
		// urn:person:guid-carol.
		assertTrue(SiteStandIn.getEntries().stream().anyMatch(entry -> entry.optString("content").contains("Engine Notified")
				&& entry.getJSONObject("actor").getString("id").equals("urn:person:guid-carol")), SiteStandIn.getEntries().toString());
	}

	@Test
	void failingMetricSqlLeavesItsBadgesAwards() throws Exception {
		// The SQL reads a table that does not exist, so this metric fails during the run.
		define("MetricDefinition", "Metric059506", null, "<METRICDEFINITION id=\"Metric059506\"><SCORESQL>Select Recipient_KEY, Score From HOMEPAGE.NO_SUCH_TABLE</SCORESQL>"
				+ "<SCORESQLDATASOURCE>jdbc/homepage</SCORESQLDATASOURCE><RECIPIENT_KEY>PROF_KEY</RECIPIENT_KEY></METRICDEFINITION>");
		badge("Badge059506", "Engine Broken", "$LANG.TYPE_BADGES", "Metric059506", 1, "");
		awarded("key-bob", "Badge059506", "5.0");

		runNow("awardBadgesNow", "false");

		// Bob keeps his earlier 5.0 after the failed metric.
		assertEquals("5.0", value("key-bob", "Awarded_Badge059506", "PROF_VALUE"));
	}

	private static String[] runNow(String op, Object... args) throws Exception {
		// Taken before the request, so the run it starts records a start of since or later.
		long since = System.currentTimeMillis();
		KudosServer.call("BadgeConfigurator", op, args);
		// awardBadgesNow runs are labelled Full Award Process; any other op is awaited as Ranks
		// Only.
		return awaitRun(since, op.equals("awardBadgesNow") ? "Full Award Process" : "Ranks Only");
	}

	/** Waits for a run of the purpose, started at since or later, to complete: its start and its summary. */
	public static String[] awaitRun(long since, String purpose) throws Exception {
		// 300 polls 100 ms apart give the run about 30 seconds to complete.
		for (int i = 0; i < 300; i++) {
			try (Connection connection = KudosServer.db();
					PreparedStatement statement = connection.prepareStatement("Select PROF_NAME, PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS"
							+ " Where PROF_KEY Like 'KudosEngineRecord%' And PROF_DATA_TYPE = 'completed' And PROF_NAME >= ?")) {
				// PROF_NAME holds the run's start as a string; epoch milliseconds of equal length
				// compare in the same order as numbers.
				statement.setString(1, String.valueOf(since));
				ResultSet rows = statement.executeQuery();
				while (rows.next()) {
					String summary = new String(rows.getBytes(2), StandardCharsets.UTF_8);
					if (summary.contains("Source/Purpose : " + purpose)) {
						return new String[] { rows.getString(1), summary };
					}
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so the return only satisfies the compiler.
		return fail("No completed run: " + purpose);
	}

	private static List<String> rankFile(String badgeId, String community) throws Exception {
		return Files.readAllLines(new File(System.getProperty("PROFILES_STATS_DIR"), "KudosRanks/" + badgeId + "/ALL/" + community).toPath());
	}

	private static void communitiesToRank(String communities) throws Exception {
		// Deleting first keeps at most one KudosCommunitiesToRank row.
		sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosCommunitiesToRank'");
		if (communities != null) {
			sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED) Values ('KudosCommunitiesToRank', 'KudosCommunitiesToRank', ?)", communities.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void metric(String id, String source) throws Exception {
		define("MetricDefinition", id, null, "<METRICDEFINITION id=\"" + id + "\"><SCORESQL>Select ACTOR_UUID As Recipient_KEY, Count(*) As Score From HOMEPAGE.BOARD_ENTRIES Where SOURCE = '" + source
				+ "' Group By ACTOR_UUID</SCORESQL><SCORESQLDATASOURCE>jdbc/homepage</SCORESQLDATASOURCE><RECIPIENT_KEY>PROF_GUID</RECIPIENT_KEY></METRICDEFINITION>");
	}

	private static void badge(String id, String name, String type, String metricId, int score, String filters) throws Exception {
		define("BadgeDefinition", id, type, "<BADGEDEFINITION id=\"" + id + "\"><NAME>" + name + "</NAME><DESCRIPTION>" + name + " badge</DESCRIPTION><BADGETYPE>" + type
				+ "</BADGETYPE><CATEGORY>$LANG.CATEGORY_PROFILES</CATEGORY><AWARDEE>KudosGroup000000</AWARDEE><METRICS><METRIC><IDENTITY>" + metricId + "</IDENTITY><SCORE>" + score
				+ "</SCORE><WEIGHT>1</WEIGHT><OPTIONALMETRIC>false</OPTIONALMETRIC>" + filters + "</METRIC></METRICS></BADGEDEFINITION>");
	}

	/** A definition row as the configurators write it. */
	private static void define(String key, String id, String type, String xml) throws Exception {
		// Rows are written as Active; PROF_EXT_KEY gets the category only when a type is given, as
		// badge() does, and stays null for metrics and filters.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_NAME, PROF_EXT_KEY, PROF_VALUE_EXTENDED) Values (?, ?, 'Active', ?, ?, ?)", key, id, type,
				type == null ? null : "$LANG.CATEGORY_PROFILES", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** A badge awarded by an earlier run. */
	private static void awarded(String key, String badgeId, String score) throws Exception {
		// PROF_VALUE holds the earlier score as text, and AWARDDATE is fixed at 1700000000000 ms.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_VALUE, PROF_NAME, PROF_VALUE_EXTENDED) Values (?, ?, '$LANG.CATEGORY_PROFILES', ?, '$LANG.TYPE_BADGES', ?)", key,
				"Awarded_" + badgeId, score, ("<AWARDEDBADGE id=\"" + badgeId + "\"><AWARDDATE>1700000000000</AWARDDATE></AWARDEDBADGE>").getBytes(StandardCharsets.UTF_8));
	}

	private static void post(String source, String actor, String community, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// posts++ numbers the entries across the class: engine-0, engine-1 and so on.
			sql("Insert Into HOMEPAGE.BOARD_ENTRIES (ENTRY_ID, SOURCE, ACTOR_UUID, CONTAINER_ID) Values (?, ?, ?, ?)", "engine-" + posts++, source, actor, community);
		}
	}

	public static String value(String key, String property, String column) throws Exception {
		try (Connection connection = KudosServer.db();
				PreparedStatement statement = connection.prepareStatement("Select " + column + " From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?")) {
			statement.setString(1, key);
			statement.setString(2, property);
			ResultSet rows = statement.executeQuery();
			// Returns null when there is no row or the column is null. Columns ending in EXTENDED
			// are decoded from UTF-8 bytes and the others read as strings. column is placed into
			// the SQL as is, so it must be a plain column name.
			return !rows.next() || rows.getObject(1) == null ? null : column.endsWith("EXTENDED") ? new String(rows.getBytes(1), StandardCharsets.UTF_8) : rows.getString(1);
		}
	}

}
