/*
 * Exercises the KudosAnalytics servlet on the shared running server. awardAndBuild inserts three
 * award rows into PROFILE_EXTENSIONS and builds the analytics database from them. The tests then
 * read AWARDED_BADGES through the servlet's own connection, run the BADGE_AWARDS report by calling
 * getReportDef and getReportData directly, and check the HTTP ops and their gate. One test
 * rebuilds and reinitialises the database, so row counts are checked both before and after.
 * removeAwards deletes the rows again by their Awarded_Badge10 prefix.
 */
package com.caldavel.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class KudosAnalyticsTest {
	// user key, badge id, award date
	private static final String[][] AWARDS = { { "key-bob", "Badge10A", "2026-03-02T12:00:00Z" }, { "key-carol", "Badge10A", "2026-03-03T12:00:00Z" },
			{ "key-bob", "Badge10B", "2026-04-10T12:00:00Z" } };

	/**
	 * Runs once before any test; the build must follow the inserts so that the analytics database
	 * holds all three awards.
	 */
	@BeforeAll
	static void awardAndBuild() throws Exception {
		KudosServer.start();
		try (Connection connection = KudosServer.db();
				PreparedStatement insert = connection.prepareStatement("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED) Values (?, ?, ?)")) {
			for (String[] award : AWARDS) {
				insert.setString(1, award[0]);
				insert.setString(2, "Awarded_" + award[1]);
				// Stored as UTF-8 XML bytes under property Awarded_<badge>, with the award date as
				// epoch milliseconds; for example 2026-03-02T12:00:00Z becomes
				// Instant.parse(...).toEpochMilli().
				insert.setBytes(3, ("<AWARDEDBADGE id=\"" + award[1] + "\"><AWARDDATE>" + Instant.parse(award[2]).toEpochMilli() + "</AWARDDATE></AWARDEDBADGE>").getBytes(StandardCharsets.UTF_8));
				insert.executeUpdate();
			}
		}
		KudosServer.call("KudosAnalytics", "buildAnalyticsDataViews", true, false);
	}

	@AfterAll
	static void removeAwards() throws Exception {
		try (Connection connection = KudosServer.db();
				PreparedStatement delete = connection.prepareStatement("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID Like ?")) {
			// The pattern matches Awarded_Badge10A and Awarded_Badge10B, which removes all three
			// inserted rows.
			delete.setString(1, "Awarded_Badge10%");
			delete.executeUpdate();
		}
	}

	private static List<String> dbFolders() {
		// list returns null when KudosData does not exist, which is turned into an empty list.
		String[] names = new File(System.getProperty("KUDOS_ANALYTICS_DIR"), "KudosData").list((dir, name) -> name.startsWith("AnalyticsDB_"));
		return names == null ? List.of() : Arrays.asList(names);
	}

	private static int count(String sql, String value) throws Exception {
		// The connection comes from the servlet, so the query reads the live analytics database;
		// the SQL must have one parameter and one counted column.
		try (Connection connection = (Connection) KudosServer.call("KudosAnalytics", "getAnalyticsDbConnection");
				PreparedStatement query = connection.prepareStatement(sql)) {
			query.setString(1, value);
			ResultSet rows = query.executeQuery();
			rows.next();
			return rows.getInt(1);
		}
	}

	private static int awardRows() throws Exception {
		// Badge10% matches Badge10A and Badge10B, and a non-null userName keeps only rows joined
		// to a person; the setup gives 3.
		return count("Select Count(*) From AWARDED_BADGES Where badgeId Like ? And userName Is Not Null", "Badge10%");
	}

	/** The report as the program's own JSON object (the web app has its own org.json classes). */
	private static Object report(String options, String... params) throws Exception {
		// params alternate name and value, so an odd count throws on the last name.
		HashMap<String, String> queryParams = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			queryParams.put(params[i], params[i + 1]);
		}
		Object reportDef = KudosServer.call("KudosAnalytics", "getReportDef", "BADGE_AWARDS");
		// The options are built with the report definition's own class, so getReportData receives
		// the web app's JSON type rather than the test's.
		Object optionsObject = reportDef.getClass().getConstructor(String.class).newInstance(options);
		return KudosServer.call("KudosAnalytics", "getReportData", reportDef, queryParams, optionsObject);
	}

	@Test
	void buildFillsViewsSwapsDatabaseAndReopensAtStart() throws Exception {
		assertEquals(3, awardRows());
		List<String> before = dbFolders();
		// A second build must leave exactly one AnalyticsDB_ folder, and a different one from
		// before, while keeping the same 3 award rows.
		KudosServer.call("KudosAnalytics", "buildAnalyticsDataViews", true, false);
		List<String> after = dbFolders();
		assertEquals(1, after.size(), after.toString());
		assertNotEquals(before, after);
		assertEquals(3, awardRows());

		// next start: the live database is shut down as destroy does, then init reopens the newest folder
		Object db = KudosServer.call("KudosAnalytics", "getHsqlDb", false);
		db.getClass().getMethod("shutdown").invoke(db);
		KudosServer.call("KudosAnalytics", "init");
		// Init reused the newest folder rather than building a new one, so the folder list is
		// unchanged.
		assertEquals(after, dbFolders());
		assertEquals(3, awardRows());
		JSONObject status = new JSONObject(KudosServer.get("alice", "KudosAnalytics?Op=GetSchedulerStatus").body());
		assertTrue(status.getBoolean("usingExistingDB"), status.toString());
		assertEquals(false, status.getBoolean("isSchedulerRunning"));
		// A positive nextSchedulerRun shows that init scheduled the next build even though none is
		// running.
		assertTrue(status.getLong("nextSchedulerRun") > 0, status.toString());
	}

	@Test
	void reportPagesSortsFiltersAndExportsCsv() throws Exception {
		// Page of 2 from row 0, filtered on column 0 by badge10% and sorted by badgeId ascending,
		// then userName descending. The order is Badge10A/Carol, Badge10A/Bob, Badge10B/Bob, so
		// the page holds Carol then Bob. The lower-case filter still matching shows that the
		// search ignores case.
		Object report = report("{}", "iDisplayStart", "0", "iDisplayLength", "2", "mDataProp_0", "badgeId", "mDataProp_1", "userName",
				"sSearch_0", "badge10%", "iSortCol_0", "0", "sSortDir_0", "asc", "iSortCol_1", "1", "sSortDir_1", "desc");
		JSONObject page = new JSONObject(report.toString());
		// iTotalRecords counts all 3 matching rows, not only the page of 2.
		assertEquals(3, page.getInt("iTotalRecords"), page.toString());
		JSONArray rows = page.getJSONArray("aaData");
		assertEquals(2, rows.length());
		assertEquals("Carol Clark", rows.getJSONObject(0).getString("userName"));
		assertEquals("carol@localhost", rows.getJSONObject(0).getString("email"));
		assertEquals("Bob Baker", rows.getJSONObject(1).getString("userName"));

		String csv = new String((byte[]) KudosServer.call("KudosAnalytics", "getCSVFromReport", report, new HashMap<String, String>()), StandardCharsets.UTF_8);
		// Each header and value is quoted, and theDate appears twice in the header.
		assertTrue(csv.startsWith("\"badgeId\",\"userName\",\"email\",\"theDate\",\"theDate\","), csv);
		assertTrue(csv.contains("\"Badge10A\",\"Carol Clark\",\"carol@localhost\","), csv);
		// Carol's 2026-03-03T12:00:00Z award is written as a yyyy/MM/dd date followed by a time.
		assertTrue(csv.contains("\"2026/03/03 "), csv);

		// the runtime view's table is cached: the next report with the same view query adds none
		int runtimeTables = count("Select Count(*) From INFORMATION_SCHEMA.TABLES Where TABLE_NAME Like ?", "PEOPLE%");
		assertTrue(runtimeTables > 0);
		// month time scale: rows grouped by badge and month, dated the first of the month
		String[] byBadge = { "ColumnsEnabled", "{\"badgeId\":true,\"awards\":true}", "mDataProp_0", "badgeId", "sSearch_0", "badge10%", "iSortCol_0", "0", "sSortDir_0", "asc" };
		JSONObject months = new JSONObject(report("{\"timeScaleValue\":2}", byBadge).toString());
		rows = months.getJSONArray("aaData");
		// By month the rows are Badge10A in March with 2 awards (3 March and 2 March) and Badge10B
		// in April with 1.
		assertEquals(2, rows.length(), months.toString());
		assertEquals(2, rows.getJSONObject(0).getInt("awards"));
		// theDate is epoch milliseconds for the first of the month in the JVM's zone.
		assertEquals(LocalDate.of(2026, 3, 1), Instant.ofEpochMilli(rows.getJSONObject(0).getLong("theDate")).atZone(ZoneId.systemDefault()).toLocalDate());
		assertEquals(1, rows.getJSONObject(1).getInt("awards"));
		// running totals: the summed column comes back as a long
		rows = new JSONObject(report("{\"timeScaleValue\":2,\"cumulativeToggle\":true}", byBadge).toString()).getJSONArray("aaData");
		// Cumulative totals add each row to the ones before it, so the April row shows 2 + 1 = 3.
		assertEquals(3, rows.getJSONObject(1).getInt("awards"), rows.toString());
		assertEquals(runtimeTables, count("Select Count(*) From INFORMATION_SCHEMA.TABLES Where TABLE_NAME Like ?", "PEOPLE%"));
	}

	@Test
	void definitionsDataViewAndGate() throws Exception {
		assertTrue(KudosServer.get("alice", "KudosAnalytics?Op=GetReportDefinitions").body().contains("\"BADGE_AWARDS\""));
		// The data view comes back as an HTML table whose header row is userKey, email.
		String view = KudosServer.get("alice", "KudosAnalytics?Op=GetDataView&DataView=PEOPLE&isAdmin=true").body();
		assertTrue(view.startsWith("<table><tbody><tr><th>userKey</th><th>email</th></tr>"), view);
		assertTrue(view.contains("<tr><td>key-bob</td><td>bob@localhost</td></tr>"), view);
		// The same request made as bob answers 403, so the data view depends on the user.
		assertEquals(403, KudosServer.get("bob", "KudosAnalytics?Op=GetDataView&DataView=PEOPLE&isAdmin=true").statusCode());
		// Over HTTP the report stops at the licence check, whereas report() above calls
		// getReportData behind it.
		assertTrue(KudosServer.get("alice", "KudosAnalytics?Op=GetReport&ReportId=BADGE_AWARDS&isAdmin=true").body().contains("You do not have the licences required"));
	}

	@Test
	void unknownOp() throws Exception {
		assertEquals("{\"error\":\"Please select a valid operation\"}", KudosServer.get("alice", "KudosAnalytics?Op=Nope").body());
	}

	@Test
	void unknownReportAnswersAnError() throws Exception {
		HttpResponse<String> response = KudosServer.get("alice", "KudosAnalytics?Op=GetReport&ReportId=NOPE&isAdmin=true");
		// An unknown report id still answers 200 and puts the message in a JSON error field.
		assertEquals(200, response.statusCode(), response.body());
		assertEquals("Invalid report def", new JSONObject(response.body()).getString("error"));
	}
}
