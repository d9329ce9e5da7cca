/*
 * Tests ProfileProgress through KudosServer.call on the shared WidgetData plus one metric,
 * Metric070702, whose score SQL counts each person's Awarded_Badge07070* rows. start stores the
 * saved configuration before the tests overwrite it. restore either writes that configuration back
 * or, if none existed, deletes the KudosProgressConfig row and clears the servlet's cached
 * progressConfig. Tests that change the configuration clear the servlet's metrics cache field so
 * that getProgress computes again.
 */
package com.caldavel.servlets.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class ProfileProgressTest {
	/**
	 * One metric with message id tip, optimum 5 and weight 2. key-alice holds Awarded_Badge070701
	 * and Awarded_Badge070702, so her count is 2, which fits the expected progress 4 of max 10
	 * (2×2 against 5×2).
	 */
	private static final String CONFIG = "<PROGRESSCONFIG><METRICS><METRIC id=\"Metric070702\"><MESSAGE>tip</MESSAGE><OPTIMUM>5</OPTIMUM><WEIGHT>2</WEIGHT><LEVEL>1</LEVEL></METRIC></METRICS></PROGRESSCONFIG>";
	private static String saved;

	@BeforeAll
	static void start() throws Exception {
		WidgetData.make();
		try (Connection db = KudosServer.db()) {
			WidgetData.row(db, "MetricDefinition", "Metric070702", null, null, "Active", null, "<METRICDEFINITION id=\"Metric070702\"><SUBMETRICDEFINITION/><SCORESQLDATASOURCE>jdbc/profiles</SCORESQLDATASOURCE>"
					+ "<RECIPIENT_KEY>PROF_KEY</RECIPIENT_KEY><SCORESQL>Select PROF_KEY As Recipient_KEY, Count(*) As Score From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID Like 'Awarded_Badge07070%' Group By PROF_KEY</SCORESQL></METRICDEFINITION>");
		}
		saved = config();
	}

	@AfterAll
	static void restore() throws Exception {
		// An empty string means no configuration was stored before these tests, so nothing can be
		// written back and the row they created is deleted instead.
		if (!saved.isEmpty()) {
			call("updateConfig", saved);
			return;
		}
		try (Connection db = KudosServer.db()) {
			WidgetData.sql(db, "Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosProgressConfig'");
		}
		WidgetData.expire(KudosServer.servlet("ProfileProgress"), "progressConfig", null);
	}

	private static String call(String method, Object... args) throws Exception {
		return String.valueOf(KudosServer.call("ProfileProgress", method, args));
	}

	/** What GetConfig answers. */
	private static String config() throws Exception {
		return (String) WidgetData.app("com.caldavel.utils.Utils").getMethod("getBlobStr", String.class, String.class, Long[].class, boolean.class).invoke(null, "KudosProgressConfig", "KudosProgressConfig", null, false);
	}

	@Test
	void progressAndTip() throws Exception {
		call("updateConfig", CONFIG);
		call("saveConfigLang", "<MESSAGES><MESSAGE id=\"tip\">Win more badges</MESSAGE></MESSAGES>", "xx");
		// Without clearing the cached metrics, getProgress could still answer from the
		// configuration it read before updateConfig.
		WidgetData.expire(KudosServer.servlet("ProfileProgress"), "metrics", null);
		// The messages were saved for "xx" but are asked for with "xx-XX", so the tip must be
		// found through the language part of the locale.
		assertEquals("{\"progress\":\"4\",\"max\":\"10\",\"message\":\"Win more badges\"}", call("getProgress", "key-alice", "xx-XX"));
	}

	@Test
	void configAndMessageLanguages() throws Exception {
		assertEquals("$LANG.CONFIG_SUCCESSFULLY_UPDATED.", call("updateConfig", CONFIG));
		assertEquals(CONFIG, config());
		assertEquals("true", call("saveConfigLang", "<MESSAGES><MESSAGE id=\"tip\">Gagnez</MESSAGE></MESSAGES>", "yy"));
		assertTrue(call("getAllConfigLangs").contains("{\"locale\":\"yy\",\"changed\":false,\"messages\":{\"tip\":\"Gagnez\"}}"));
		assertTrue(call("getProgress", "key-alice", "yy").contains("Gagnez"));
		// After deleteConfigLang, locale yy must neither be listed nor give its text to
		// getProgress.
		assertEquals("true", call("deleteConfigLang", "yy"));
		assertFalse(call("getAllConfigLangs").contains("\"yy\""));
		assertFalse(call("getProgress", "key-alice", "yy").contains("Gagnez"));
	}

	@Test
	void tipWithQuoteAndBackslashIsValidJson() throws Exception {
		call("updateConfig", CONFIG);
		call("saveConfigLang", "<MESSAGES><MESSAGE id=\"tip\">Fill in \"Job title\" under C:\\Profile</MESSAGE></MESSAGES>", "qq");
		WidgetData.expire(KudosServer.servlet("ProfileProgress"), "metrics", null);
		try {
			// Parsing the answer with JSONObject only succeeds if the quote and backslash in the
			// tip were escaped. The finally block removes the qq messages so they do not show up
			// in getAllConfigLangs for other tests.
			assertEquals("Fill in \"Job title\" under C:\\Profile", new JSONObject(call("getProgress", "key-alice", "qq")).getString("message"));
		} finally {
			call("deleteConfigLang", "qq");
		}
	}
}
