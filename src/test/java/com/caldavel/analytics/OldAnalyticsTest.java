/*
 * Exercises OldAnalytics' rank analysis and profile progress on the shared running server.
 * defineRankBadge inserts a metric that counts each person's Awarded_Old10 rows, a rank badge
 * weighting that metric by 1.5, and three such award rows: two for bob and one for carol. The
 * tests call the servlet's methods with html and xml flags through KudosServer.call, and check
 * over HTTP that the same op is gated. removeRankBadge deletes exactly the inserted rows.
 */
package com.caldavel.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.caldavel.KudosServer;

class OldAnalyticsTest {
	// PROF_KEY, PROF_PROPERTY_ID, PROF_NAME, definition or award
	private static final String[][] ROWS = {
			{ "MetricDefinition", "Metric10M", null, "<METRICDEFINITION id=\"Metric10M\"><NAME>Old ten awards</NAME><TYPE>$LANG.METRIC_TYPE_BASE</TYPE><SUBMETRICDEFINITION/>"
					+ "<SCORESQL>Select PROF_KEY as Recipient_KEY, PROF_PROPERTY_ID as ContentID From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID Like 'Awarded_Old10%'</SCORESQL>"
					+ "<SCORESQLDATASOURCE>jdbc/profiles</SCORESQLDATASOURCE><RECIPIENT_KEY>PROF_KEY</RECIPIENT_KEY></METRICDEFINITION>" },
			{ "BadgeDefinition", "Badge10R", "$LANG.TYPE_RANKS", "<BADGEDEFINITION id=\"Badge10R\"><NAME>Old ten rank</NAME><BADGETYPE>$LANG.TYPE_RANKS</BADGETYPE>"
					+ "<METRICS><METRIC><IDENTITY>Metric10M</IDENTITY><WEIGHT>1.5</WEIGHT></METRIC></METRICS></BADGEDEFINITION>" },
			{ "key-bob", "Awarded_Old10A", null, "<AWARDEDBADGE id=\"Old10A\"><AWARDDATE>0</AWARDDATE></AWARDEDBADGE>" },
			{ "key-bob", "Awarded_Old10B", null, "<AWARDEDBADGE id=\"Old10B\"><AWARDDATE>0</AWARDDATE></AWARDEDBADGE>" },
			{ "key-carol", "Awarded_Old10A", null, "<AWARDEDBADGE id=\"Old10A\"><AWARDDATE>0</AWARDDATE></AWARDEDBADGE>" } };

	@BeforeAll
	static void defineRankBadge() throws Exception {
		KudosServer.start();
		try (Connection connection = KudosServer.db();
				PreparedStatement insert = connection.prepareStatement("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) Values (?, ?, ?, 'Default', ?)")) {
			for (String[] row : ROWS) {
				insert.setString(1, row[0]);
				insert.setString(2, row[1]);
				insert.setString(3, row[2]);
				// The definition or award XML is stored as UTF-8 bytes in PROF_VALUE_EXTENDED.
				insert.setBytes(4, row[3].getBytes(StandardCharsets.UTF_8));
				insert.executeUpdate();
			}
		}
	}

	@AfterAll
	static void removeRankBadge() throws Exception {
		try (Connection connection = KudosServer.db(); PreparedStatement delete = connection.prepareStatement("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?")) {
			// Deletes by exact key and property, so only the five inserted rows go.
			for (String[] row : ROWS) {
				delete.setString(1, row[0]);
				delete.setString(2, row[1]);
				delete.executeUpdate();
			}
		}
	}

	@Test
	void analyseRanks() throws Exception {
		// The html flag gives HTML table rows. The expected 3.0 and 1.5 equal bob's two and
		// carol's one Awarded_Old10 rows times the weight of 1.5.
		String html = (String) KudosServer.call("OldAnalytics", "analyseRanksBadges", true, false);
		assertTrue(html.contains("<tr><td>Old ten rank</td><td>Badge10R</td><td>Old ten awards</td><td>Metric10M</td><td>Bob Baker</td><td>key-bob</td><td>null</td><td>1</td><td>3.0</td><td>1.5</td>"), html);
		assertTrue(html.contains("<td>Carol Clark</td><td>key-carol</td><td>null</td><td>1</td><td>1.5</td>"), html);
		// The xml flag gives one entry element per row inside a data element.
		String xml = (String) KudosServer.call("OldAnalytics", "analyseRanksBadges", false, true);
		assertTrue(xml.startsWith("<data><entry><bName>Old ten rank</bName><bId>Badge10R</bId>") && xml.endsWith("</entry></data>"), xml);
		// With both flags false the output is text, one row per line with " | " between the
		// values.
		String text = (String) KudosServer.call("OldAnalytics", "analyseRanksBadges", false, false);
		assertTrue(text.contains("\nOld ten rank | Badge10R | Old ten awards | Metric10M | Bob Baker | key-bob | null | 1 | 3.0 | 1.5 | "), text);
		// Over HTTP the op answers the upgrade error, so the analysis is reached here only through
		// call.
		assertEquals("{\"error\":\"NEED_TO_UPGRADE_TO_ENTERPRISE_FOR_ANALYTICS\"}", KudosServer.get("alice", "OldAnalytics?Op=AnalyseRanks").body());
	}

	@Test
	void profileProgress() throws Exception {
		String html = (String) KudosServer.call("OldAnalytics", "getProfileProgressData", true, false);
		// Progress rows start with key, name and class, and the class is null for the sample
		// people.
		assertTrue(html.contains("<tr><td>key-bob</td><td>Bob Baker</td><td>null</td><td>"), html);
		String xml = (String) KudosServer.call("OldAnalytics", "getProfileProgressData", false, true);
		assertTrue(xml.contains("<entry><uId>key-carol</uId><uName>Carol Clark</uName><uClass>null</uClass><score>"), xml);
		String text = (String) KudosServer.call("OldAnalytics", "getProfileProgressData", false, false);
		// The text form begins with a header line; alice appears although she holds none of these
		// awards.
		assertTrue(text.startsWith("UserKey | UserName | UserClass | ProfileProgress | UserState\n") && text.contains("\nkey-alice | Alice Able | null | "), text);
	}

	@Test
	void xmlEscapesBadgeNames() throws Exception {
		String insert = "Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) Values (?, ?, ?, 'Default', ?)";
		// The stored name is R&amp;D in XML, which reads back as "R&D rank", so the XML output
		// must escape the ampersand again to parse.
		KudosServer.sql(insert, "BadgeDefinition", "BadgeRandD", "$LANG.TYPE_RANKS", ("<BADGEDEFINITION id=\"BadgeRandD\"><NAME>R&amp;D rank</NAME><BADGETYPE>$LANG.TYPE_RANKS</BADGETYPE>"
				+ "<METRICS><METRIC><IDENTITY>Metric10M</IDENTITY><WEIGHT>1</WEIGHT></METRIC></METRICS></BADGEDEFINITION>").getBytes(StandardCharsets.UTF_8));
		try {
			String xml = (String) KudosServer.call("OldAnalytics", "analyseRanksBadges", false, true);
			// Parsing throws on an unescaped ampersand, which fails the test before the name
			// check.
			NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName("bName");
			boolean found = false;
			for (int i = 0; i < names.getLength(); i++) {
				// Other rank badges may be listed as well, so the loop looks for the name among
				// all bName elements.
				found |= "R&D rank".equals(names.item(i).getTextContent());
			}
			assertTrue(found, xml);
		} finally {
			// Removes the extra definition even when the check fails, so later rank analyses do
			// not list it.
			KudosServer.sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?", "BadgeDefinition", "BadgeRandD");
		}
	}
}
