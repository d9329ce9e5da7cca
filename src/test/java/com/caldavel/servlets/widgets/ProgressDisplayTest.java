/*
 * Calls ProgressDisplay over HTTP as bob on WidgetData's data and checks the JSON it returns.
 * key-dana holds the overall Level One badge with 99999 points, just under Level Two's low limit
 * of 100000, so she ranks first and is 1 point from the next level. key-alice holds two of the
 * four badges of the test category, so her entry reads 2 of 4. The last test checks that the rank
 * text is the same when no Locale is given.
 */
package com.caldavel.servlets.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class ProgressDisplayTest {
	@BeforeAll
	static void start() throws Exception {
		WidgetData.make();
	}

	@Test
	void overallProgress() throws Exception {
		String progress = KudosServer.get("bob", "ProgressDisplay?Op=GetOverPro&Id=key-dana&Locale=de-DE").body();
		// similar compares content and ignores key order, so the check does not depend on how the
		// servlet orders its fields.
		assertTrue(new JSONObject("{\"name\":\"Dana Drew\",\"rank\":\"$LANG.CATEGORY_OVERALL_RANK: 1$LANG.ST (99999 $LANG.POINTS)\",\"rankImage\":\"" + WidgetData.LEVEL1 + ".png\","
				+ "\"ProgressBars\":[{\"title\":\"widget Level One\",\"progress\":\"99999\",\"max\":\"100000\",\"message\":\"1 $LANG.POINTS_TO_NEXT_LEVEL\"}]}").similar(new JSONObject(progress)), progress);
	}

	@Test
	void categoryProgress() throws Exception {
		JSONObject mine = WidgetData.entry(KudosServer.get("bob", "ProgressDisplay?Op=GetCatPro&Id=key-alice").body(), WidgetData.CAT);
		assertEquals("2 of 4", mine.get("progress") + " of " + mine.get("max"));
	}

	@Test
	void overallProgressWithoutLocale() throws Exception {
		String progress = KudosServer.get("bob", "ProgressDisplay?Op=GetOverPro&Id=key-dana").body();
		assertEquals("$LANG.CATEGORY_OVERALL_RANK: 1$LANG.ST (99999 $LANG.POINTS)", new JSONObject(progress).getString("rank"), progress);
	}
}
