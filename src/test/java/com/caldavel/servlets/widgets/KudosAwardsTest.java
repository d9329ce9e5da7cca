/*
 * Tests the KudosAwards widget code, mostly by calling its methods inside the running web
 * application through KudosServer.call. Setup loads the default categories and uploads a
 * TestCategory image through a hand-built multipart POST. It then adds three award badges, two
 * naming KudosGroup000000 in GROUPS and one naming KudosGroup119999. The tests check which awards
 * alice may hand out, and that giving posts a news entry and mails each recipient. They also check
 * that revoking removes one holder, and that a dollar sign in an award and an ampersand in a
 * giver's name survive storage, the news post and the mail.
 */
package com.caldavel.servlets.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.caldavel.KudosServer;
import com.caldavel.engine.BadgeEngineTest;
import com.icegreen.greenmail.util.GreenMailUtil;

import stubs.Launcher;
import stubs.SiteStandIn;

class KudosAwardsTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
		// The built-in categories from the default data, and one of ours, made as the admin does
		Launcher.webapp.getClassLoader().loadClass("com.caldavel.utils.DBUtils").getMethod("uploadData", File.class, String.class, boolean.class)
				.invoke(null, new File(System.getProperty("KUDOS_WAR"), "WEB-INF/DefaultData"), "{\"Categories\":true}", false);
		// The multipart body is built by hand with the boundary named boundary: each part opens
		// with --boundary and CRLF, and --boundary-- closes the body, so the Content-Type header
		// below must name the same boundary.
		String part = "--boundary\r\nContent-Disposition: form-data; name=";
		String body = part + "\"id\"\r\n\r\nTestCategory\r\n" + part + "\"rebuildcats\"\r\n\r\ntrue\r\n" + part + "\"datafile\"; filename=\"c.png\"\r\nContent-Type: image/png\r\n\r\npng\r\n--boundary--\r\n";
		// The upload's response is not checked; the badges added below name TestCategory as their
		// category.
		HttpClient.newHttpClient().send(KudosServer.request("alice", "CategoryUploadImage").header("Content-Type", "multipart/form-data; boundary=boundary")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		// BadgeConfigurator takes its data source on its first request
		KudosServer.get("alice", "BadgeConfigurator?Op=Max");
		// Each row is badge id, display name and GROUPS value. Listing Zeta before Alpha makes a
		// name-sorted result differ from insertion order, and TestAward3 names KudosGroup119999
		// instead of KudosGroup000000.
		String[][] awards = { { "TestAward1", "Test Zeta", "KudosGroup000000" }, { "TestAward2", "Test Alpha", "KudosGroup000000" }, { "TestAward3", "Test Mid", "KudosGroup119999" } };
		for (String[] a : awards) {
			// The last three arguments repeat the definition's category and badge type, followed
			// by an empty string.
			KudosServer.call("BadgeConfigurator", "addBadge", a[0], "<BADGEDEFINITION id=\"" + a[0] + "\"><BADGETYPE>$LANG.TYPE_AWARDS</BADGETYPE><NAME>" + a[1]
					+ "</NAME><DESCRIPTION>test desc</DESCRIPTION><IMAGEID>Test.png</IMAGEID><CATEGORY>TestCategory</CATEGORY><GROUPS>" + a[2]
					+ "</GROUPS><AWARDEE>KudosGroup000000</AWARDEE></BADGEDEFINITION>", "TestCategory", "$LANG.TYPE_AWARDS", "");
		}
	}

	@Test
	void awardsToGiveAreTheGiversPerCategorySortedByName() throws Exception {
		// Uses alice's profile key and the en locale; the reply is a JSON array of categories,
		// each with an id and a badges array.
		JSONArray categories = new JSONArray(KudosServer.call("KudosAwards", "getAwardsToGive", "key-alice", "en").toString());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < categories.length(); i++) {
			// Only TestCategory is read, because the default categories loaded in setup are in the
			// reply too.
			if (categories.getJSONObject(i).getString("id").equals("TestCategory")) {
				JSONArray badges = categories.getJSONObject(i).getJSONArray("badges");
				for (int j = 0; j < badges.length(); j++) {
					names.add(badges.getJSONObject(j).getString("name"));
				}
			}
		}
		// Alpha before Zeta shows the sort by name, and the absence of Test Mid shows that
		// TestAward3 is left out for alice.
		assertEquals(List.of("Test Alpha", "Test Zeta"), names);
	}

	@Test
	void giveAwardsNotifiesTheHoldersAndRevokeRemovesOne() throws Exception {
		// Gives TestAward1 to bob and carol with alice as giver; the reply holds one result object
		// per recipient.
		JSONArray given = new JSONArray(KudosServer.call("KudosAwards", "giveAwards", "TestAward1", "[{\"key\":\"key-bob\"},{\"key\":\"key-carol\"}]", true, "key-alice", true, true, "en").toString());
		assertEquals(2, given.length());
		for (int i = 0; i < 2; i++) {
			assertEquals("AWARDER_SUCCESSFULLY_AWARDED", given.getJSONObject(i).getString("message"));
		}
		// Holders come back as name and key pairs, and the exact string also fixes bob before
		// carol.
		assertEquals("[{\"name\":\"Bob Baker\",\"key\":\"key-bob\"},{\"name\":\"Carol Clark\",\"key\":\"key-carol\"}]",
				KudosServer.call("KudosAwards", "getUsersWithAward", "TestAward1").toString());

		for (String user : new String[] { "bob", "carol" }) {
			// The news entry is matched by the award name in its content and by the recipient as
			// actor, written as urn:person:guid- plus the user name.
			assertTrue(SiteStandIn.getEntries().stream().anyMatch(e -> e.getString("content").contains("Test Zeta") && e.getJSONObject("actor").getString("id").equals("urn:person:guid-" + user)));
			MimeMessage mail = null;
			// Keeps the last mail to this user that mentions Test Zeta, so mail sent by other
			// tests cannot decide the result; if none matches, mail stays null and getSubject
			// fails the test.
			for (MimeMessage m : KudosServer.mail.getReceivedMessages()) {
				mail = m.getAllRecipients()[0].toString().equals(user + "@localhost") && GreenMailUtil.getWholeMessage(m).contains("Test Zeta") ? m : mail;
			}
			assertEquals("You have received an award", mail.getSubject());
			// The giver's display name appears as link text in the body.
			assertTrue(GreenMailUtil.getWholeMessage(mail).contains("Alice Able</a> gave you an award."), GreenMailUtil.getWholeMessage(mail));
		}

		// Revokes carol only; the entries carry key and name, and the single result is read at
		// index 0.
		JSONObject revoked = new JSONArray(KudosServer.call("KudosAwards", "revokeAwards", "TestAward1", "[{\"key\":\"key-carol\",\"name\":\"Carol Clark\"}]").toString()).getJSONObject(0);
		assertEquals("AWARDER_SUCCESSFULLY_REVOKED", revoked.getString("message"));
		// Bob remains the only holder.
		assertEquals("[{\"name\":\"Bob Baker\",\"key\":\"key-bob\"}]", KudosServer.call("KudosAwards", "getUsersWithAward", "TestAward1").toString());
	}

	@Test
	void awardWithDollarAndAwarderWithAmpersandIsStoredPostedAndMailed() throws Exception {
		// TestAward4 has a dollar sign in its name and description. Like TestAward3, it names
		// KudosGroup119999 in GROUPS, so alice's TestCategory list in the first test stays the
		// same in any test order.
		KudosServer.call("BadgeConfigurator", "addBadge", "TestAward4", "<BADGEDEFINITION id=\"TestAward4\"><BADGETYPE>$LANG.TYPE_AWARDS</BADGETYPE><NAME>Test $5 Club</NAME>"
				+ "<DESCRIPTION>worth $5</DESCRIPTION><IMAGEID>Test.png</IMAGEID><CATEGORY>TestCategory</CATEGORY><GROUPS>KudosGroup119999</GROUPS>"
				+ "<AWARDEE>KudosGroup000000</AWARDEE></BADGEDEFINITION>", "TestCategory", "$LANG.TYPE_AWARDS", "");
		// Adds a giver whose display name has an ampersand; the finally block deletes the row.
		KudosServer.sql("Insert Into EMPINST.EMPLOYEE (PROF_KEY, PROF_UID, PROF_GUID, PROF_DISPLAY_NAME) Values ('key-dan', 'dan', 'guid-dan', 'Dan Smith & Sons')");
		try {
			JSONArray given = new JSONArray(KudosServer.call("KudosAwards", "giveAwards", "TestAward4", "[{\"key\":\"key-bob\"}]", true, "key-dan", true, true, "en").toString());
			assertEquals("AWARDER_SUCCESSFULLY_AWARDED", given.getJSONObject(0).getString("message"));
			// The stored award record on bob's Awarded_TestAward4 extension is XML, so parsing it
			// and reading FROMNAME shows the ampersand was escaped on storage and decodes back to
			// the plain name.
			String xml = BadgeEngineTest.value("key-bob", "Awarded_TestAward4", "PROF_VALUE_EXTENDED");
			assertEquals("Dan Smith & Sons", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName("FROMNAME").item(0).getTextContent());
			// The news content is the bold award name, a hyphen and the description, with each $5
			// kept as written.
			assertTrue(SiteStandIn.getEntries().stream().anyMatch(e -> e.getString("content").equals("<b>Test $5 Club</b> - worth $5")));
			String mail = null;
			for (MimeMessage m : KudosServer.mail.getReceivedMessages()) {
				// Takes the whole text of the last mail to bob naming the award, or null if there
				// is none, which the assertion below reports.
				mail = m.getAllRecipients()[0].toString().equals("bob@localhost") && GreenMailUtil.getWholeMessage(m).contains("Test $5 Club") ? GreenMailUtil.getWholeMessage(m) : mail;
			}
			// In the HTML mail the ampersand is written as the &amp; entity.
			assertTrue(mail != null && mail.contains("Dan Smith &amp; Sons</a> gave you an award."), mail);
		} finally {
			KudosServer.sql("Delete From EMPINST.EMPLOYEE Where PROF_KEY = 'key-dan'");
		}
	}
}
