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
		assertTrue(lang.contains("Custom badges"), lang);

		try (Connection connection = KudosServer.db();
				PreparedStatement statement = connection.prepareStatement("Select PROF_VALUE From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?")) {
			statement.setString(1, "KudosProfilesStatsPath");
			statement.setString(2, "KudosProfilesStatsPath");
			ResultSet rows = statement.executeQuery();
			assertTrue(rows.next());
			assertEquals(new File(System.getProperty("PROFILES_STATS_DIR")).getAbsolutePath(), new File(rows.getString(1)).getAbsolutePath());
		}

		JSONObject config = new JSONObject(KudosServer.get("alice", "BadgeConfigurator?Op=GetKudosConfig").body());
		assertTrue(config.has("badgesLicenceInfo"), config.toString());
		assertEquals("$LANG.NOT_LICENCED", config.getString("badgesLicenceInfo"));

		assertTrue(KudosServer.get("alice", "BadgeConfigurator?Op=Retrieve").body().contains("No valid licence for operation"));
	}
}
