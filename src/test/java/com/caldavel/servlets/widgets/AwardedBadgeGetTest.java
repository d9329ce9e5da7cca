/*
 * Calls the AwardedBadgeGet servlet's methods directly through KudosServer.call on data seeded by
 * WidgetData.make. It checks the XML of awarded and remaining badges, the JSON lists of holders
 * and award counts, and how a participation setting hides people. The helpers send an HTTP request
 * first so the servlet has read that setting before the direct call. One test changes the stored
 * KudosConfig and writes it back in a finally block, then sends a request so the servlet reads the
 * restored value.
 */
package com.caldavel.servlets.widgets;

import static com.caldavel.servlets.widgets.WidgetData.B1;
import static com.caldavel.servlets.widgets.WidgetData.B2;
import static com.caldavel.servlets.widgets.WidgetData.B3;
import static com.caldavel.servlets.widgets.WidgetData.B4;
import static com.caldavel.servlets.widgets.WidgetData.BADGES;
import static com.caldavel.servlets.widgets.WidgetData.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;
import com.ibm.websphere.security.auth.WSSubject;

class AwardedBadgeGetTest {
	@BeforeAll
	static void start() throws Exception {
		WidgetData.make();
	}

	private static String call(String method, Object... args) throws Exception {
		// String.valueOf turns a null result into the text "null" instead of throwing.
		return String.valueOf(KudosServer.call("AwardedBadgeGet", method, args));
	}

	/** Who holds the badge, as the servlet answers once a request has read the participation setting. */
	private static String holders(String badge, boolean network, int limit, int start) throws Exception {
		KudosServer.get("alice", "AwardedBadgeGet");
		// The JSON pointer takes the "network" or "everyone" branch by the flag, then the badge's
		// users array, e.g. /everyone/<badge>/users.
		return new JSONObject(call("getOthersWith", badge, BADGES, network, limit, start)).query("/" + (network ? "network/" : "everyone/") + badge + "/users").toString();
	}

	private static Object count(String badge, boolean network) throws Exception {
		// Asks for a single badge and returns its awardedUsers value from the same branch layout
		// as holders.
		return new JSONObject(call("getAwardCount", new String[] { badge }, BADGES, network, true)).query("/" + (network ? "network/" : "everyone/") + badge + "/awardedUsers");
	}

	@Test
	void awardedRemainingAndAllBadges() throws Exception {
		// Over HTTP this operation answers with an empty body, so the XML is read through the
		// direct call below.
		assertEquals("", KudosServer.get("alice", "AwardedBadgeGet?Op=GetAwarded&ContextId=key-alice").body());
		String awarded = call("getAwarded", "key-alice", false, "en-US", BADGES);
		assertTrue(awarded.contains("<AWARDEDBADGE id=\"" + B1 + "\">") && awarded.contains("<NAME>widget badge " + B1 + "</NAME>")
				&& awarded.contains("<IMAGEID>" + B2 + ".png</IMAGEID><BADGETYPE>" + BADGES + "</BADGETYPE></AWARDEDBADGE>") && awarded.endsWith("</AWARDEDBADGESTRUCTURE>"), awarded);
		// B3 is among the remaining badges of key-alice, so it must not appear in the awarded
		// list.
		assertFalse(awarded.contains(B3));
		String remaining = call("getRemaining", "key-alice", false, "de", BADGES);
		assertTrue(remaining.contains("<NAME>widget badge " + B3 + "</NAME><DESCRIPTION>widget</DESCRIPTION></BADGEDEFINITION>") && remaining.endsWith("</REMAININGBADGESTRUCTURE>"), remaining);
		assertFalse(remaining.contains(B1));
		String all = call("getAllBadges", "key-alice", false, "en", BADGES);
		assertTrue(all.startsWith("<AWARDEDBADGES><AWARDEDBADGE") && all.contains("</AWARDEDBADGES><REMAININGBADGES><BADGEDEFINITION") && all.endsWith("</REMAININGBADGES>"), all);
	}

	@Test
	void othersWithAndAwardCount() throws Exception {
		// With limit 0 and start 0 both holders come back, with names and guids in the same order.
		assertEquals("Alice Able,Bob Baker guid-alice,guid-bob", column(holders(B1, false, 0, 0), "name") + " " + column(holders(B1, false, 0, 0), "guid"));
		// Limit 1 from start 1 gives only the second holder, so start counts from 0.
		assertEquals("Bob Baker", column(holders(B1, false, 1, 1), "name"));
		JSONObject counts = new JSONObject(call("getAwardCount", new String[] { B1, B2, B3 }, BADGES, false, true)).getJSONObject("everyone");
		assertEquals("2 1 0", counts.query("/" + B1 + "/awardedUsers") + " " + counts.query("/" + B2 + "/awardedUsers") + " " + counts.query("/" + B3 + "/awardedUsers"));
		assertTrue(counts.getInt("totalUsers") >= 3); // the seeded people at least (the count is cached)
		// As carol, the network branch has no holders of B1 and a network total of 1; the
		// principal is cleared in finally so later tests do not run as carol.
		WSSubject.setCallerPrincipal("carol");
		try {
			assertEquals("[]", holders(B1, true, 0, 0));
			assertEquals("0 1", count(B1, true) + " " + new JSONObject(call("getAwardCount", new String[] { B1 }, BADGES, true, true)).query("/network/totalUsers"));
		} finally {
			WSSubject.setCallerPrincipal(null);
		}
	}

	@Test
	void savedParticipationPreferenceHidesBadges() throws Exception {
		Class<?> managerClass = WidgetData.app("com.caldavel.utils.UserPrefManager"), prefClass = WidgetData.app("com.caldavel.utils.model.UserPref");
		Object manager = managerClass.getMethod("getInstance").invoke(null);
		Object pref = prefClass.getMethod("make", String.class).invoke(null, "{\"participation\":{\"profile\":0}}");
		// Saving dana's preference with profile 0 returns true, and reading it back gives the same
		// value.
		assertEquals(true, managerClass.getMethod("set", String.class, prefClass).invoke(manager, "key-dana", pref));
		assertEquals(0, new JSONObject(managerClass.getMethod("get", String.class).invoke(manager, "key-dana").toString()).query("/participation/profile"));
		// With the config as seeded, dana's saved preference does not yet hide her as a holder of
		// B4.
		assertEquals("Dana Drew", column(holders(B4, false, 0, 0), "name"));
		String config;
		// The config is read straight from its row and decoded as UTF-8 so the exact text can be
		// written back in the finally block.
		try (Connection db = KudosServer.db(); ResultSet row = db.createStatement().executeQuery("Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosConfig'")) {
			row.next();
			config = new String(row.getBytes(1), "UTF-8");
		}
		try {
			// Once participation is enabled in the config, dana's preference takes effect: no
			// holders of B4, a count of 0 and no awarded badges in her XML.
			KudosServer.call("BadgeConfigurator", "setKudosConfig", new JSONObject(config).put("participation", new JSONObject("{\"enabled\":true,\"profile\":2}")).toString(), new String[0]);
			assertEquals("[]", holders(B4, false, 0, 0));
			assertEquals(0, count(B4, false));
			assertFalse(call("getAwarded", "key-dana", false, "en", BADGES).contains("<AWARDEDBADGE "));
		} finally {
			KudosServer.call("BadgeConfigurator", "setKudosConfig", config, new String[0]);
			// A request after the restore makes the servlet read the setting again for later
			// tests.
			KudosServer.get("alice", "AwardedBadgeGet");
		}
	}

	@Test
	void malformedBadgeIdGivesNoCounts() throws Exception {
		// A single malformed id among the ids empties the whole answer, even though B1 on its own
		// has a count.
		assertEquals("{}", call("getAwardCount", new String[] { B1, "Badge07" }, BADGES, false, false));
	}
}
