/*
 * Sends HTTP requests to the CommunityLeaderboard servlet as alice over data seeded by
 * WidgetData.make. It checks the JSON ranks, categories, paging data and badge breakdown of a
 * community, and the steps of adding a community to the rankings and taking it out again. The get
 * helper escapes $ as %24 so the $LANG type names reach the servlet intact.
 */
package com.caldavel.servlets.widgets;

import static com.caldavel.servlets.widgets.WidgetData.CAT;
import static com.caldavel.servlets.widgets.WidgetData.DATA_COMM;
import static com.caldavel.servlets.widgets.WidgetData.RANK_COMM;
import static com.caldavel.servlets.widgets.WidgetData.SUBRANK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class CommunityLeaderboardTest {
	@BeforeAll
	static void start() throws Exception {
		WidgetData.make();
	}

	private static String get(String query) throws Exception {
		return KudosServer.get("alice", "CommunityLeaderboard?Op=" + query.replace("$", "%24")).body();
	}

	@Test
	void ranksCategoriesAndPaging() throws Exception {
		String rank = "&Type=$LANG.KUDOS_RANK&Context=" + DATA_COMM + "&Category=" + SUBRANK + "&Time=ALL&Id=guid-bob";
		String badges = "&Type=$LANG.KUDOS_BADGES&Context=" + DATA_COMM + "&Category=" + CAT + "&Id=guid-bob";
		// In the rank category only bob has points, 7 of 7, so he is listed alone; the paging data
		// then puts him at rank 1 of 1.
		assertEquals("[{\"userKey\":\"key-bob\",\"userGUID\":\"guid-bob\",\"name\":\"Bob Baker\",\"progress\":\"7\",\"max\":\"7\",\"message\":\"7 $LANG.POINTS\"}]", get("GetRanks&Start=1&End=5" + rank));
		String ranks = get("GetRanks&Start=1&End=5" + badges);
		// In the badge category alice comes first with 2 and bob second with 1; the paging data
		// for guid-bob accordingly gives rank 2 of 2.
		assertEquals("key-alice,key-bob 2,1", WidgetData.column(ranks, "userKey") + " " + WidgetData.column(ranks, "progress"));
		String categories = get("GetCats&Locale=en");
		assertTrue(categories.contains("\"widget Posts\"") && categories.contains("\"" + CAT + "\""), categories);
		assertEquals("{\"contextRank\":\"1\",\"categorySize\":\"1\"}", get("GetPagingData" + rank));
		assertEquals("{\"contextRank\":\"2\",\"categorySize\":\"2\"}", get("GetPagingData" + badges));
	}

	@Test
	void rankingACommunity() throws Exception {
		// Rank files for the subrank and a badge id are written for the community so that stopping
		// its ranking can be seen deleting them.
		File ranks = WidgetData.rankFile(SUBRANK, RANK_COMM, "key-alice,3.0,Alice Able");
		WidgetData.rankFile("Badge050001", RANK_COMM, "key-alice,3.0,Alice Able");
		String query = "&Context=" + RANK_COMM + "&Id=guid-alice";
		JSONObject status = new JSONObject(get("IsCommunityRanked" + query));
		// alice owns the community, which is not ranked yet; bob, who does not own it, is refused
		// below.
		assertTrue(status.getBoolean("isOwner") && !status.getBoolean("isRanked") && status.has("lastUpdated"), status.toString());
		assertEquals("$LANG.NOT_AUTHORISED_TO_MODIFY_COMMUNITY_RANK", get("RankCommunity&Context=" + RANK_COMM + "&Id=guid-bob"));
		assertEquals("$LANG.COMMUNITY_ADDED_TO_RANKINGS", get("RankCommunity" + query));
		assertTrue(new JSONObject(get("IsCommunityRanked" + query)).getBoolean("isRanked"));
		assertEquals("$LANG.COMMUNITY_RANKS_UPDATE_STARTED", get("UpdateCommunityRanks" + query));
		// Stopping removes the community from the rankings along with its rank data, including the
		// file written above.
		assertEquals("$LANG.COMMUNITY_REMOVED_FROM_RANKINGS.\n$LANG.RANK_DATA_FOR_COMMUNITY_DELETED", get("StopRankingCommunity" + query));
		assertFalse(ranks.exists());
		assertFalse(new JSONObject(get("IsCommunityRanked" + query)).getBoolean("isRanked"));
	}

	@Test
	void badgesBreakDown() throws Exception {
		JSONObject mine = WidgetData.entry(get("GetBreakDown&Type=$LANG.KUDOS_BADGES&Key=key-alice&Context=" + DATA_COMM), CAT);
		// alice holds 2 of the 4 badges in the category within the data community.
		assertEquals("2 of 4", mine.get("progress") + " of " + mine.get("max"));
	}
}
