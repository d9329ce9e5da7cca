/*
 * Tests the Leaderboard widget code by calling its methods inside the web application, against
 * scores and badges that WidgetData.make prepares first. SUBRANK, RANK and CAT name data set up
 * there. The checks cover ranking by points and by badges, a user's paging figures, one user's
 * rank breakdown and picking a user's line out of a score list.
 */
package com.caldavel.servlets.widgets;

import static com.caldavel.servlets.widgets.WidgetData.CAT;
import static com.caldavel.servlets.widgets.WidgetData.SUBRANK;
import static com.caldavel.servlets.widgets.WidgetData.column;
import static com.caldavel.servlets.widgets.WidgetData.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class LeaderboardTest {
	@BeforeAll
	static void start() throws Exception {
		WidgetData.make();
	}

	/**
	 * Runs a Leaderboard method and returns its result as a string, or "null" for a null result.
	 */
	private static String call(String method, Object... args) throws Exception {
		return String.valueOf(KudosServer.call("Leaderboard", method, args));
	}

	@Test
	void ranksCategoriesAndPaging() throws Exception {
		String ranks = call("getRanksByRanks", SUBRANK, "ALL", null, 1, 10);
		// column joins one field of every result with commas, so the expected string reads as
		// keys, GUIDs, names, progress, max and message in turn, for alice with 30 points and bob
		// with 10.
		assertEquals("key-alice,key-bob guid-alice,guid-bob Alice Able,Bob Baker 30,10 30,30 30 $LANG.POINTS,10 $LANG.POINTS",
				column(ranks, "userKey") + " " + column(ranks, "userGUID") + " " + column(ranks, "name") + " " + column(ranks, "progress") + " " + column(ranks, "max") + " " + column(ranks, "message"));
		// With guid-carol as the third argument the list is empty.
		assertEquals("[]", call("getRanksByRanks", SUBRANK, "ALL", "guid-carol", 1, 10));
		String badges = call("getRanksByBadges", request("Id", "guid-alice", "Context", "All", "Category", CAT, "Start", "1", "End", "3"), false, null);
		// Start 1 and End 3 return three users; alice holds 2 of the category's 4 badges, and max
		// is read from the first item.
		assertEquals("key-alice,key-bob,key-dana 2,1,1 4", column(badges, "userKey") + " " + column(badges, "progress") + " " + new JSONArray(badges).getJSONObject(0).get("max"));
		assertEquals("2 $LANG.OF 4 $LANG.BADGES", new JSONArray(badges).getJSONObject(0).get("message"));
		assertTrue(call("getRankBadgeNames", "en").contains("{\"name\":\"widget Posts\",\"id\":\"" + SUBRANK + "\"}"));
		assertTrue(call("getCategoriesBadges").contains("\"id\":\"" + CAT + "\""));
		// Ranked by SUBRANK points, bob is 2nd of 2; ranked by badges in CAT, he is 2nd of 3.
		assertEquals("{\"contextRank\":\"2\",\"categorySize\":\"2\"}", call("getPagingData", request("Id", "guid-bob", "Context", "All", "Category", SUBRANK, "Time", "ALL"), "$LANG.KUDOS_RANK"));
		assertEquals("{\"contextRank\":\"2\",\"categorySize\":\"3\"}", call("getPagingData", request("Id", "guid-bob", "Context", "All", "Category", CAT), "$LANG.KUDOS_BADGES"));
	}

	@Test
	void rankBreakDown() throws Exception {
		WidgetData.expire(WidgetData.app("com.caldavel.engine.EngineUtils"), "lastEngineRunUpdatedTimestamp", 0L);
		String breakDown = call("getRankBreakDown", request("Key", "key-alice", "Time", "ALL", "RankBadgeId", WidgetData.RANK));
		// alice's breakdown has one line, widget Posts, with 60.
		assertEquals("widget Posts 60", column(breakDown, "name") + " " + column(breakDown, "progress"));
		// a key that begins another user's key: the user's own line, not the first line holding the key
		ArrayList<String> ranks = new ArrayList<>(List.of("key-bobby,50.0,Bobby Brown", "key-bob,10.0,Bob Baker"));
		// Each line is key, score and name joined by commas, and the whole matching line is
		// returned.
		assertEquals("key-bob,10.0,Bob Baker", call("getUserScore", ranks, "key-bob"));
	}
}
