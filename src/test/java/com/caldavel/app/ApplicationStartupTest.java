/*
 * Checks what the shared server start leaves behind. It looks at the custom language strings
 * served by KudosLang, the stats and analytics paths recorded in PROFILE_EXTENSIONS, and a
 * registered OAuth client. It also checks that BadgeConfigurator reports no licence while the
 * analytics timer is still scheduled.
 */
package com.caldavel.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class ApplicationStartupTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	@Test
	void startMergesCustomStringsRecordsPathsAndServes() throws Exception {
		String lang = KudosServer.get("alice", "KudosLang?File=UserInterfaceLang.js&Locale=en").body();
		// "Custom badges" comes from the stats resources that KudosServer copies into the data
		// directory before the start merges them.
		assertTrue(lang.contains("Custom badges"), lang);

		try (Connection connection = KudosServer.db();
				PreparedStatement statement = connection.prepareStatement("Select PROF_VALUE From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?")) {
			String[][] paths = { { "KudosProfilesStatsPath", "PROFILES_STATS_DIR" }, { "KudosAnalyticsPath", "KUDOS_ANALYTICS_DIR" } };
			for (String[] path : paths) {
				statement.setString(1, path[0]);
				// Both the key and the property use the path's name, for example
				// KudosProfilesStatsPath for both.
				statement.setString(2, path[0]);
				ResultSet rows = statement.executeQuery();
				assertTrue(rows.next(), path[0]);
				// Compared as absolute paths, so a relative and an absolute form of the same
				// directory match.
				assertEquals(new File(System.getProperty(path[1])).getAbsolutePath(), new File(rows.getString(1)).getAbsolutePath());
			}
			ResultSet client = connection.createStatement().executeQuery("Select CLIENTID From HOMEPAGE.OH2P_CLIENTCFG");
			assertTrue(client.next(), "OAuth client registered");
		}

		JSONObject config = new JSONObject(KudosServer.get("alice", "BadgeConfigurator?Op=GetKudosConfig").body());
		assertTrue(config.has("badgesLicenceInfo"), config.toString());
		assertEquals("$LANG.NOT_LICENCED", config.getString("badgesLicenceInfo"));
		// The next analytics run must lie in the future, which shows the start scheduled it.
		assertTrue(config.getJSONObject("analyticsStatus").getLong("nextSchedulerRun") > System.currentTimeMillis(), "analytics timer scheduled");

		// Without a licence, Retrieve answers an error message instead of the configuration.
		assertTrue(KudosServer.get("alice", "BadgeConfigurator?Op=Retrieve").body().contains("No valid licence for operation"));
	}
}
