/*
 * Tests the thanks feature, mostly by calling KudosThanks methods inside the web application with
 * KudosServer.call. The results are checked in the database, in the SiteStandIn news entries and
 * in the GreenMail inbox. Setup adds four thanks badges with differing groups and allowances, and
 * stores a three-byte Test.png image under the BadgeImage profile key. The helpers give and find
 * wrap giveThanks and getThanks. The tests share the badges, so each one uses its own message text
 * to pick out its entries. The allowance test rewrites the advanced config and restores it in
 * finally.
 */
package com.caldavel.servlets.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;
import com.ibm.websphere.security.auth.WSSubject;
import com.icegreen.greenmail.util.GreenMailUtil;

import stubs.SiteStandIn;

class KudosThanksTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
		// BadgeConfigurator takes its data source on its first request
		KudosServer.get("alice", "BadgeConfigurator?Op=Max");
		// Each row is badge id, GROUPS value and ALLOWANCE, whose first field is the count later
		// seen as numTotal; TestThanks3 names KudosGroup119999, and TestThanks3 and TestThanks4
		// have no allowance.
		String[][] defs = { { "TestThanks1", "KudosGroup000000", "5|1|WEEK" }, { "TestThanks2", "KudosGroup000000", "2|1|WEEK" }, { "TestThanks3", "KudosGroup119999", "" },
				{ "TestThanks4", "KudosGroup000000", "" } };
		for (String[] d : defs) {
			// Thanks definitions get an empty category and the $LANG.TYPE_THANKS type; INTENT is
			// what getThanksDefs returns as description.
			KudosServer.call("BadgeConfigurator", "addBadge", d[0], "<BADGEDEFINITION id=\"" + d[0] + "\"><NAME>" + d[0] + " name</NAME><INTENT>test intent</INTENT><IMAGEID>Test.png</IMAGEID><GROUPS>"
					+ d[1] + "</GROUPS><ALLOWANCE>" + d[2] + "</ALLOWANCE></BADGEDEFINITION>", "", "$LANG.TYPE_THANKS", "");
		}
		// Stores image bytes under profile key BadgeImage with Test.png as property id, the
		// IMAGEID that every definition names.
		try (Connection db = KudosServer.db();
				PreparedStatement image = db.prepareStatement("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) Values ('BadgeImage', 'Test.png', 'image/png', ?)")) {
			image.setBytes(1, new byte[] { 1, 2, 3 });
			image.executeUpdate();
		}
	}

	/**
	 * Calls giveThanks from one profile key to another with the en locale and returns the parsed
	 * reply, whose responses array the tests read at index 0.
	 */
	private static JSONObject give(String from, String to, String message, String id, String tags) throws Exception {
		return new JSONObject((String) KudosServer.call("KudosThanks", "giveThanks", from, to, message, id, "en", true, true, tags, 0L));
	}

	/** The thanks entry with the message in a getThanks reply, with its group's fields (thanksId, userKey, name...). */
	private static JSONObject find(String userKey, boolean received, boolean details, String message) throws Exception {
		// getThanks returns groups that each hold a thanksList; received chooses thanks received
		// over thanks given, and details adds badge fields such as name and imageId to each group.
		JSONArray groups = new JSONArray((String) KudosServer.call("KudosThanks", "getThanks", userKey, "en", received, details));
		for (int i = 0; i < groups.length(); i++) {
			JSONArray list = groups.getJSONObject(i).getJSONArray("thanksList");
			for (int j = 0; j < list.length(); j++) {
				if (list.getJSONObject(j).getString("message").equals(message)) {
					// Attaches the enclosing group under group, so callers can read fields such as
					// userKey from the one entry; null means no message matched, which the delete
					// and self-thanks tests rely on.
					return list.getJSONObject(j).put("group", groups.getJSONObject(i));
				}
			}
		}
		return null;
	}

	@Test
	void giveThanksRecordsBothSidesWithNewsMailAndTags() throws Exception {
		// alice is set as caller only around getCurrentUserProfKey and cleared straight after, so
		// no later call runs as her.
		WSSubject.setCallerPrincipal("alice");
		String thanker = (String) KudosServer.run("com.caldavel.utils.UserUtils", "getCurrentUserProfKey");
		WSSubject.setCallerPrincipal(null);
		assertEquals("key-alice", thanker);

		JSONObject reply = give(thanker, "key-bob", "test well done", "TestThanks1", "testtag");
		JSONObject response = reply.getJSONArray("responses").getJSONObject(0);
		assertTrue(response.getBoolean("success"), reply.toString());
		assertEquals("guid-bob", response.getString("userId"));

		// The same entryId on alice's given list and on bob's received list shows that one thanks
		// is recorded on both sides.
		String entryId = find("key-alice", false, false, "test well done").getString("entryId");
		assertEquals(entryId, find("key-bob", true, false, "test well done").getString("entryId"));
		// News entry ids end with the thanks entryId, and the actor is the thanker as
		// urn:person:guid-alice.
		JSONObject entry = SiteStandIn.getEntries().stream().filter(e -> e.getString("id").endsWith(entryId)).findFirst().get();
		assertEquals("urn:person:guid-alice", entry.getJSONObject("actor").getString("id"));

		MimeMessage mail = null;
		// Keeps the last mail that mentions this test's message, since other tests also mail bob.
		for (MimeMessage m : KudosServer.mail.getReceivedMessages()) {
			mail = GreenMailUtil.getWholeMessage(m).contains("test well done") ? m : mail;
		}
		assertEquals("bob@localhost", mail.getAllRecipients()[0].toString());
		assertEquals("You have been thanked", mail.getSubject());
		String text = GreenMailUtil.getWholeMessage(mail);
		assertTrue(text.contains("Alice Able thanked you.") && text.contains("Open this item") && text.contains("This message was sent by Kudos."), text);
		// Content-ID: <image> shows the mail carries an inline image part.
		assertTrue(text.contains("Content-ID: <image>"), text);

		// The tag is stored as a people tag from the thanker's key to the recipient's key.
		try (Connection db = KudosServer.db();
				ResultSet tag = db.createStatement().executeQuery("Select PROF_SOURCE_KEY, PROF_TARGET_KEY From EMPINST.PEOPLE_TAG Where PROF_TAG = 'testtag'")) {
			assertTrue(tag.next());
			assertEquals("key-alice", tag.getString(1));
			assertEquals("key-bob", tag.getString(2));
		}
	}

	@Test
	void readingThanksGivesTheListsAndTotals() throws Exception {
		// Totals are read before giving, so the test checks a difference of one whatever other
		// tests have given.
		JSONObject aliceBefore = new JSONObject((String) KudosServer.call("KudosThanks", "getThanksOverview", "key-alice"));
		JSONObject carolBefore = new JSONObject((String) KudosServer.call("KudosThanks", "getThanksOverview", "key-carol"));
		give("key-alice", "key-carol", "test read", "TestThanks1", null);

		JSONObject given = find("key-alice", false, false, "test read");
		// On alice's given list the entry names the recipient by userGUID, while its group carries
		// the giver's key as userKey.
		assertEquals("guid-carol", given.getString("userGUID"));
		assertEquals("key-alice", given.getJSONObject("group").getString("userKey"));
		// On the received side, the entry's userId is the giver's key.
		assertEquals("key-alice", find("key-carol", true, false, "test read").getString("userId"));
		JSONObject received = find("key-carol", true, true, "test read").getJSONObject("group");
		// Setup built each badge name from the id plus name.
		assertEquals("TestThanks1 name", received.getString("name"));
		assertEquals("Carol Clark", received.getString("userName"));
		assertEquals("Test.png", find("key-alice", false, true, "test read").getJSONObject("group").getString("imageId"));

		JSONObject alice = new JSONObject((String) KudosServer.call("KudosThanks", "getThanksOverview", "key-alice"));
		assertEquals(aliceBefore.getInt("totalGiven") + 1, alice.getInt("totalGiven"));
		assertEquals(carolBefore.getInt("totalReceived") + 1, new JSONObject((String) KudosServer.call("KudosThanks", "getThanksOverview", "key-carol")).getInt("totalReceived"));
	}

	private static JSONObject def(String reply, String id) {
		JSONArray defs = new JSONArray(reply);
		for (int i = 0; i < defs.length(); i++) {
			if (defs.getJSONObject(i).getString("thanksId").equals(id)) {
				return defs.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	void thanksBadgesShowTheAllowanceLeftAndDefsShowAll() throws Exception {
		// Over HTTP the GetThanksBadgeDefs op replies with the upgrade message.
		assertTrue(KudosServer.get("alice", "KudosThanks?Op=GetThanksBadgeDefs").body().contains("$LANG.UPGRADE_TO_STD_OR_ENTERPRISE_FOR_THIS_FEAT"));

		String defs = (String) KudosServer.call("KudosThanks", "getThanksDefs", "en");
		// Without a user key, getThanksDefs lists every definition, TestThanks3 included.
		assertEquals("test intent", def(defs, "TestThanks3").getString("description"));

		// Before giving, carol has TestThanks2's full allowance of 2.
		assertEquals(2, def((String) KudosServer.call("KudosThanks", "getThanksDefs", "en", "key-carol"), "TestThanks2").getLong("numRemaining"));
		give("key-carol", "key-bob", "test allowance", "TestThanks2", null);
		String badges = (String) KudosServer.call("KudosThanks", "getThanksDefs", "en", "key-carol");
		JSONObject allowance = def(badges, "TestThanks2");
		assertEquals(1, allowance.getLong("numRemaining"));
		assertEquals(2, allowance.getLong("numTotal"));
		// turnOverDate is a millisecond time after now, when the allowance period resets.
		assertTrue(allowance.getLong("turnOverDate") > System.currentTimeMillis());
		// With carol's key TestThanks3 is left out, because its group is KudosGroup119999.
		assertNull(def(badges, "TestThanks3"));
	}

	@Test
	void overallAllowanceCountsTheThanksGivenUnderEveryBadge() throws Exception {
		// The advanced config is read as text first, so finally can save it back unchanged.
		Object manager = KudosServer.run("com.caldavel.utils.ConfigManager", "getConfigManager");
		String advanced = manager.getClass().getMethod("getAdvancedConfig").invoke(manager).toString();
		String given = "Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED) Values ('key-bob', ?, ?)";
		try {
			// Sets an overall allowance in the same count|period form as the badge allowances.
			KudosServer.run("com.caldavel.utils.ConfigManager", "saveAdvancedConfig", new JSONObject(advanced).put("thanksAllowance", "5|1|WEEK").toString(), null);
			// a list emptied by a delete, then a thanks given today under a lower badge id than an older one
			KudosServer.sql(given, "Given_TestThanks1", "[]".getBytes());
			// Given lists are JSON arrays of thanks stored as bytes; this one is an hour old.
			KudosServer.sql(given, "Given_TestThanks2", thanks(System.currentTimeMillis() - 3600000L));
			// At thirty days old, this one is outside a one-week period.
			KudosServer.sql(given, "Given_TestThanks4", thanks(System.currentTimeMillis() - 30 * 86400000L));
			JSONObject allowance = def((String) KudosServer.call("KudosThanks", "getThanksDefs", "en", "key-bob"), "TestThanks1");
			// Of the 5, only the hour-old thanks under TestThanks2 counts, leaving 4: the empty
			// list adds nothing and the 30-day-old thanks is too old, so thanks under other badges
			// count against TestThanks1.
			assertEquals(4, allowance.getLong("numRemaining"), allowance.toString());
			assertEquals(5, allowance.getLong("numTotal"));
		} finally {
			KudosServer.run("com.caldavel.utils.ConfigManager", "saveAdvancedConfig", advanced, null);
			// The Like pattern removes all three rows inserted above in one statement.
			KudosServer.sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'key-bob' And PROF_PROPERTY_ID Like 'Given_Test%'");
		}
	}

	/**
	 * Builds a one-element Given list as bytes, with the date as a string of epoch milliseconds.
	 */
	private static byte[] thanks(long date) {
		return new JSONArray().put(new JSONObject().put("userId", "key-carol").put("name", "Carol Clark").put("message", "allowance").put("date", "" + date)).toString().getBytes();
	}

	@Test
	void deleteThanksRemovesBothEntriesAndTheNewsAndClearAllDeletesTheRows() throws Exception {
		give("key-alice", "key-bob", "test delete me", "TestThanks1", null);
		String entryId = find("key-bob", true, false, "test delete me").getString("entryId");
		assertTrue(SiteStandIn.getEntries().stream().anyMatch(e -> e.getString("id").endsWith(entryId)));

		// An empty reply marks a successful delete.
		assertEquals("", KudosServer.call("KudosThanks", "deleteThanks", "key-bob", "key-alice", "TestThanks1", null, "test delete me", "en", true, entryId));
		assertNull(find("key-bob", true, false, "test delete me"));
		assertNull(find("key-alice", false, false, "test delete me"));
		// The news entry with the same entryId is gone too.
		assertFalse(SiteStandIn.getEntries().stream().anyMatch(e -> e.getString("id").endsWith(entryId)));
		// a second delete of the same thanks finds nothing to remove
		assertEquals("$LANG.THANKS_NOT_DELETED_MSG", KudosServer.call("KudosThanks", "deleteThanks", "key-bob", "key-alice", "TestThanks1", null, "test delete me", "en", true, entryId));

		give("key-alice", "key-bob", "test clear me", "TestThanks4", null);
		// The count of 2 matches one row on each side of the single TestThanks4 thanks given
		// above.
		assertEquals("Deleted:2", KudosServer.call("KudosThanks", "clearAllThanks", "TestThanks4"));
		assertNull(find("key-bob", true, false, "test clear me"));
	}

	@Test
	void usersForNameLikeRankTheUsersConnectionsFirstAndUserKeyMapsTheId() throws Exception {
		// With alice's key, the name prefix a and the hsqldb database type, bob comes first.
		JSONArray users = new JSONArray((String) KudosServer.run("com.caldavel.utils.Utils", "getUsersForNameLike", "key-alice", "a", "hsqldb"));
		assertEquals("key-bob", users.getJSONObject(0).getString("key"));
		assertEquals("Bob Baker", users.getJSONObject(0).getString("name"));
		// getUserKey maps a GUID to a profile key.
		assertEquals("key-carol", KudosServer.run("com.caldavel.utils.GroupsManager", "getUserKey", "guid-carol"));
	}

	@Test
	void thankingYourselfIsRefused() throws Exception {
		JSONObject response = give("key-alice", "key-alice", "test self", "TestThanks1", null).getJSONArray("responses").getJSONObject(0);
		assertFalse(response.getBoolean("success"));
		assertEquals("$LANG.CANNOT_THANK_YOURSELF_MSG", response.getString("message"));
		// No entry is recorded on alice's received list either.
		assertNull(find("key-alice", true, false, "test self"));
	}

	@Test
	void thanksMessageWithApostropheAndDollarReachesNewsAndMail() throws Exception {
		JSONObject reply = give("key-alice", "key-bob", "Bob's lunch was $5", "TestThanks1", null);
		assertTrue(reply.getJSONArray("responses").getJSONObject(0).getBoolean("success"), reply.toString());
		// giveThanks stores the message HTML-encoded
		String entryId = find("key-bob", true, false, "Bob&#39;s lunch was $5").getString("entryId");
		JSONObject entry = SiteStandIn.getEntries().stream().filter(e -> e.getString("id").endsWith(entryId)).findFirst().get();
		// The news content wraps the quoted, still-encoded message in bold and keeps $5 as
		// written.
		assertEquals("<b>\"Bob&#39;s lunch was $5\"</b>", entry.getString("content"));

		String text = null;
		for (MimeMessage m : KudosServer.mail.getReceivedMessages()) {
			String whole = GreenMailUtil.getWholeMessage(m);
			// The search text leaves out the apostrophe, so it matches however the mail writes it.
			text = whole.contains("lunch was $5") ? whole : text;
		}
		// The mail holds &#39; encoded once; &amp;#39; would mean it had been encoded twice.
		assertTrue(text != null && text.contains("Bob&#39;s lunch was $5") && !text.contains("&amp;#39;"), String.valueOf(text));
	}
}
