/*
 * Tests MetricsConfigurator by calling its op methods straight on the running servlet through
 * reflection, with proxy request and response objects, and by writing or removing
 * EMPINST.PROFILE_EXTENSIONS rows over the server's database connection. start boots the shared
 * server and makes one HTTP call, so the servlet has its data source before any run call reaches
 * past the licence check. manageMetricDefinitions takes one metric through add, update, usage
 * check and delete, and removes its rows in finally. testMetricSql checks the SQL preview table
 * and the refusal for non-admins. The static admin flag is read by every run call, so a test that
 * clears it must set it back.
 */
package com.caldavel.servlets.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class MetricsConfiguratorTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
		// over HTTP the licence check answers with nothing; the call also gives the servlet its data source, as in use
		assertEquals("", KudosServer.get("alice", "MetricsConfigurator?Op=Max").body());
	}

	/** Whether the user of {@link #run} is in role Admin. */
	static boolean admin = true;

	/** Calls a servlet's op method behind its licence check with request parameters (name, value, ...); returns what it wrote. */
	static String run(String servlet, String method, String... params) throws Exception {
		// Parameters are read in pairs, so ("Id", "x", "Content", "y") gives two entries; an odd
		// count throws ArrayIndexOutOfBoundsException on params[i + 1], and a repeated name keeps
		// its last value.
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		ClassLoader loader = MetricsConfiguratorTest.class.getClassLoader();
		// Only getParameter and isUserInRole are answered: a missing name gives null, and the role
		// is true only for "Admin" while admin is set. Every other method returns null, which
		// throws NullPointerException for any method with a primitive return type.
		Object request = Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getParameter") ? map.get(a[0]) : m.getName().equals("isUserInRole") ? admin && a[0].equals("Admin") : null);
		// sendError is written into the same buffer as normal output, as "Error <code> <message>",
		// so a refusal shows up in run's result; every other call except getWriter does nothing.
		Object response = Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
			if (m.getName().equals("getWriter")) {
				return writer;
			}
			if (m.getName().equals("sendError")) {
				writer.print("Error " + a[0] + " " + (a.length > 1 ? a[1] : ""));
			}
			return null;
		});
		// This is the instance held by the running server, so it already has the data source that
		// the HTTP call in start gave it.
		Object instance = KudosServer.servlet(servlet);
		// Each declared method with this name and two parameters is invoked. If none matches,
		// nothing runs and run returns an empty string.
		for (Method m : instance.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == 2) {
				m.setAccessible(true);
				m.invoke(instance, request, response);
			}
		}
		writer.flush();
		return out.toString();
	}

	/** Stores (content != null) or removes an EMPINST.PROFILE_EXTENSIONS row of these tests' data. */
	static void row(String key, String id, String content) throws Exception {
		// Delete runs first, so the same call replaces an existing row or only removes it when
		// content is null; removing a row that does not exist touches zero rows and does not fail.
		try (Connection connection = KudosServer.db();
				PreparedStatement delete = connection.prepareStatement("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?");
				PreparedStatement insert = connection.prepareStatement("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_NAME, PROF_VALUE_EXTENDED) Values (?, ?, 'Active', '$LANG.TYPE_BADGES', ?)")) {
			delete.setString(1, key);
			delete.setString(2, id);
			delete.executeUpdate();
			if (content != null) {
				insert.setString(1, key);
				insert.setString(2, id);
				insert.setBytes(3, content.getBytes(StandardCharsets.UTF_8));
				insert.executeUpdate();
			}
		}
	}

	@Test
	void manageMetricDefinitions() throws Exception {
		// getMaxId must give the next free id in the form Metric plus six digits, which the test
		// then uses for its own metric.
		String id = run("MetricsConfigurator", "getMaxId");
		assertTrue(id.matches("Metric\\d{6}"), id);
		String def = "<METRICDEFINITION id=\"" + id + "\"><NAME>test metric</NAME><SUBMETRICDEFINITION/></METRICDEFINITION>";
		// The finally block removes the rows even when an assertion fails, so a later run sees the
		// same starting max id.
		try {
			assertEquals("$LANG.METRIC_SAVED.", run("MetricsConfigurator", "addMetric", "Id", id, "Content", def));
			// The expected next id is the numeric part plus one, so adding Metric600006 must make
			// getMaxId answer Metric600007.
			assertEquals("Metric" + (Integer.parseInt(id.substring(6)) + 1), run("MetricsConfigurator", "getMaxId"));
			assertTrue(run("MetricsConfigurator", "getMetrics").contains(def));
			String changed = def.replace("test metric", "test metric 2");
			assertEquals("$LANG.METRIC_UPDATED.", run("MetricsConfigurator", "updateMetric", "Id", id, "Content", changed));
			assertTrue(run("MetricsConfigurator", "getMetrics").contains(changed));

			// A badge whose METRICS lists this metric, so testDelete must report the metric as
			// used, with badge name "test badge" and no using metrics.
			row("BadgeDefinition", "Badge600006", "<BADGEDEFINITION id=\"Badge600006\"><NAME>test badge</NAME><METRICS><METRIC><IDENTITY>" + id + "</IDENTITY></METRIC></METRICS></BADGEDEFINITION>");
			assertEquals("{\"used\":\"true\", \"Id\":\"" + id + "\", \"badges\":\"test badge\", \"metrics\":\"\"}", run("MetricsConfigurator", "testDelete", "Id", id));

			assertEquals("$LANG.NUM_METRICS_DELETED : 1", run("MetricsConfigurator", "delMetric", "Id", id).trim());
			assertFalse(run("MetricsConfigurator", "getMetrics").contains(id));
		} finally {
			row("BadgeDefinition", "Badge600006", null);
			row("MetricDefinition", id, null);
		}
	}

	@Test
	void testMetricSql() throws Exception {
		// Id carries the JNDI data source name and Content the statement. The answer is a header
		// row, then one row per record numbered from 1 (key-bob, score 7), then a count line.
		String result = run("MetricsConfigurator", "testSql", "Id", "jdbc/profiles", "Content", "Select PROF_KEY, 7 From EMPINST.EMPLOYEE Where PROF_UID = 'bob'");
		assertEquals("<tr><td>#</td><td>$LANG.RECIPIENT</td><td>$LANG.SCORE</td></tr><tr><td>1</td><td>key-bob</td><td>7</td></tr>\n1 $LANG.RECORDS_RETURNED.\n", result);
		// admin is static, so it is set back in finally; otherwise later run calls would all act
		// as a non-admin.
		admin = false;
		try {
			// not an admin: refused, and the statement is not run
			assertEquals("Error 403 You are not authorised to perform this request", run("MetricsConfigurator", "testSql", "Id", "jdbc/profiles", "Content", "Select PROF_KEY, 7 From EMPINST.EMPLOYEE"));
		} finally {
			admin = true;
		}
	}
}
