/*
 * Exercises the KudosAnalyticsDashboard servlet over HTTP as user alice, against a server that
 * KudosServer.start brings up before the tests. One test saves a home-page dashboard's content
 * under a widget instance row that it inserts, then reads the content back. The other asks Op=Max
 * for a free id, saves a community dashboard under it and checks that Max moves on. It then
 * deletes that dashboard and checks that Max gives the first id again.
 */
package com.caldavel.servlets.widgets;

import static com.caldavel.KudosServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class KudosAnalyticsDashboardTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	@Test
	void homePageDashboardSavedAndRetrieved() throws Exception {
		// Inserts the widget instance row that the dashboard is saved under; the finally block
		// deletes it even when an assertion fails, so the row does not outlive the test.
		sql("Insert Into HOMEPAGE.HP_WIDGET_INST (WIDGET_INST_ID) Values (?)", "dashboard-widget");
		try {
			String content = "{\"reports\":[\"BADGE_AWARDS\"]}";
			assertEquals("{\"msg\":\"$LANG.DASHBOARD_UPDATED_SUCCESSFULLY\"}", KudosServer.post("alice", "KudosAnalyticsDashboard", "Op", "Update", "Id", "dashboard-widget", "Content", content).body());
			JSONObject data = new JSONObject(KudosServer.get("alice", "KudosAnalyticsDashboard?Op=Retrieve&Id=dashboard-widget").body());
			assertTrue(data.getBoolean("widgetApplicableToUser"));
			// the report instances need a licence, which the stand-in never finds
			assertEquals(0, data.getJSONArray("availableReports").length());
			// The saved Content comes back unchanged as the instanceData string.
			assertEquals(content, data.getString("instanceData"));
		} finally {
			sql("Delete From HOMEPAGE.HP_WIDGET_INST Where WIDGET_INST_ID = ?", "dashboard-widget");
		}
	}

	@Test
	void communityDashboardsGetTheirOwnIds() throws Exception {
		String id = KudosServer.get("alice", "KudosAnalyticsDashboard?Op=Max").body();
		assertEquals("{\"msg\":\"$LANG.DASHBOARD_UPDATED_SUCCESSFULLY\"}",
				KudosServer.post("alice", "KudosAnalyticsDashboard", "Op", "Update", "Id", id, "CommunityId", "community-sample", "Content", "{}").body());
		String next = KudosServer.get("alice", "KudosAnalyticsDashboard?Op=Max").body();
		// Once a dashboard is stored under the id, Max returns a different one.
		assertNotEquals(id, next);
		assertEquals("{\"msg\":\"$LANG.DASHBOARD_DELETED_SUCCESSFULLY\"}",
				KudosServer.post("alice", "KudosAnalyticsDashboard", "Op", "Delete", "Id", id, "CommunityId", "community-sample", "isAdmin", "true").body());
		// After the delete, Max gives the first id again, which shows the stored dashboard was
		// removed.
		assertEquals(id, KudosServer.get("alice", "KudosAnalyticsDashboard?Op=Max").body());
	}
}
