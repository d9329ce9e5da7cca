/*
 * Tests the FilterConfigurator servlet through the run and row helpers of MetricsConfiguratorTest.
 * It covers saving, updating, listing and deleting filter definitions, running a filter's SQL as
 * an admin and as a non-admin, and type-ahead values for a filter parameter. Each test writes rows
 * with row and, in a finally block, calls row with null for them.
 */
package com.caldavel.servlets.widgets;

import static com.caldavel.servlets.widgets.MetricsConfiguratorTest.row;
import static com.caldavel.servlets.widgets.MetricsConfiguratorTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class FilterConfiguratorTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
		// over HTTP the licence check answers with nothing; the call also gives the servlet its data source, as in use
		assertEquals("", KudosServer.get("alice", "FilterConfigurator?Op=Retrieve").body());
	}

	@Test
	void manageFilterDefinitions() throws Exception {
		// getMaxId gives the next free id, "Filter" plus six digits.
		String id = run("FilterConfigurator", "getMaxId");
		assertTrue(id.matches("Filter\\d{6}"), id);
		String def = "<FILTERDEFINITION id=\"" + id + "\"><NAME>test filter</NAME></FILTERDEFINITION>";
		try {
			assertEquals("$LANG.FILTER_SAVED.", run("FilterConfigurator", "addFilter", "Id", id, "Content", def));
			// substring(6) drops "Filter", so Filter600016 gives 600016 and the next id expected
			// after the save is Filter600017.
			assertEquals("Filter" + (Integer.parseInt(id.substring(6)) + 1), run("FilterConfigurator", "getMaxId"));
			String changed = def.replace("test filter", "test filter 2");
			assertEquals("$LANG.FILTER_UPDATED.", run("FilterConfigurator", "updateFilter", "Id", id, "Content", changed));
			assertTrue(run("FilterConfigurator", "getFilters").contains(changed));

			// A badge whose metric names the filter makes testDelete report the filter as used, by
			// that badge's name, with no metrics.
			row("BadgeDefinition", "Badge600016", "<BADGEDEFINITION id=\"Badge600016\"><NAME>test filtered badge</NAME><METRICS><METRIC><FILTERS><FILTER id=\"" + id + "\"/></FILTERS></METRIC></METRICS></BADGEDEFINITION>");
			assertEquals("{\"used\":\"true\", \"Id\":\"" + id + "\", \"badges\":\"test filtered badge\", \"metrics\":\"\"}", run("FilterConfigurator", "testDelete", "Id", id));

			assertEquals("$LANG.NUM_FILTERS_DELETED : 1", run("FilterConfigurator", "delFilter", "Id", id).trim());
			assertFalse(run("FilterConfigurator", "getFilters").contains(id));
		} finally {
			row("BadgeDefinition", "Badge600016", null);
			row("FilterDefinition", id, null);
		}
	}

	@Test
	void testFilterSql() throws Exception {
		// The SQL runs on jdbc/profiles, and the rows come back as HTML table rows with a running
		// number, followed by a line with the record count.
		String result = run("FilterConfigurator", "testSql", "Id", "jdbc/profiles", "Content", "Select PROF_KEY From EMPINST.EMPLOYEE Where PROF_UID = 'carol'");
		assertEquals("<tr><th>#</th><th>Content ID</th></tr><tr><td>1</td><td>key-carol</td></tr>\n1 $LANG.RECORDS_RETURNED.\n", result);
		// admin is a static switch in MetricsConfiguratorTest; while it is false the same call is
		// refused with a 403 message, and the finally block turns it back on for other tests.
		MetricsConfiguratorTest.admin = false;
		try {
			assertEquals("Error 403 You are not authorised to perform this request", run("FilterConfigurator", "testSql", "Id", "jdbc/profiles", "Content", "Select PROF_KEY From EMPINST.EMPLOYEE"));
		} finally {
			MetricsConfiguratorTest.admin = true;
		}
	}

	@Test
	void filterTypeAhead() throws Exception {
		// {surname} and {mail} mark where the typed part goes, inside a Like pattern; the values
		// found are those of the named column that contain or start with it.
		row("FilterDefinition", "Filter600016", "<FILTERDEFINITION id=\"Filter600016\"><NAME>test surname</NAME><SCORESQL>Select PROF_KEY From EMPINST.EMPLOYEE Where PROF_SURNAME Like '%{surname}%' </SCORESQL><SCORESQLDATASOURCE>jdbc/profiles</SCORESQLDATASOURCE></FILTERDEFINITION>");
		row("FilterDefinition", "Filter600017", "<FILTERDEFINITION id=\"Filter600017\"><NAME>test mail</NAME><SCORESQL>Select m.PROF_KEY From EMPINST.EMPLOYEE m Where m.PROF_MAIL Like '{mail}%'</SCORESQL><SCORESQLDATASOURCE>jdbc/profiles</SCORESQLDATASOURCE></FILTERDEFINITION>");
		try {
			// the filter definitions are cached with the engine run for 10 minutes: start a new one
			Class<?> engineUtils = KudosServer.servlet("FilterConfigurator").getClass().getClassLoader().loadClass("com.caldavel.engine.EngineUtils");
			// Setting the private static timestamp to 0 by reflection makes the next call load the
			// definitions written just above.
			java.lang.reflect.Field updated = engineUtils.getDeclaredField("lastEngineRunUpdatedTimestamp");
			updated.setAccessible(true);
			updated.setLong(null, 0L);
			// "ak" is found inside Baker, so that PROF_SURNAME value comes back as the key.
			assertEquals("[{\"key\":\"Baker\"}]", run("FilterConfigurator", "getFilterTypeAhead", "Id", "Filter600016", "Param", "surname", "Part", "ak").trim());
			// the column named through a table alias
			assertEquals("[{\"key\":\"carol@localhost\"}]", run("FilterConfigurator", "getFilterTypeAhead", "Id", "Filter600017", "Param", "mail", "Part", "car").trim());
		} finally {
			row("FilterDefinition", "Filter600016", null);
			row("FilterDefinition", "Filter600017", null);
		}
	}
}
