/*
 * Exercises the export and import code of ExportImportHandler and DBUtils mostly by calling their
 * methods directly, since the HTTP requests shown stop at the licence check. Export writes a zip
 * holding InsertDefaults entries of quoted, comma-separated rows; the test reads those entries and
 * then feeds the same zip back through importConfig. Other tests import user, award and thanks CSV
 * files, built as commons-fileupload items from the war's class loader. One test runs
 * DBUtils.uploadData on a directory to show that a failed insert leaves the old row in place. Each
 * test inserts its own rows and deletes them in a finally block.
 */
package com.caldavel.servlets.utils;

import static com.caldavel.KudosServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class ExportImportHandlerTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	/**
	 * Invokes a method of the ExportImportHandler servlet by name, passing the arguments as given.
	 */
	private static Object call(String method, Object... args) throws Exception {
		return KudosServer.call("ExportImportHandler", method, args);
	}

	/** An uploaded file as the program's commons-fileupload (in the war) gives it. */
	private static Object fileItem(String name, String type, byte[] content) throws Exception {
		// The item must come from the war's own class loader. A FileItem class loaded by the
		// test's class loader would be a different type to the handler, so the reflective call
		// would not match. createItem with isFormField false gives a file part, and closing its
		// output stream completes the content.
		ClassLoader war = KudosServer.servlet("ExportImportHandler").getClass().getClassLoader();
		Object factory = war.loadClass("org.apache.commons.fileupload.disk.DiskFileItemFactory").getConstructor().newInstance();
		Object item = factory.getClass().getMethod("createItem", String.class, String.class, boolean.class, String.class)
				.invoke(factory, "file", type, false, name);
		try (OutputStream out = (OutputStream) item.getClass().getMethod("getOutputStream").invoke(item)) {
			out.write(content);
		}
		return item;
	}

	/** POST op with a file, as multipart/form-data over HTTP. */
	private static HttpResponse<String> upload(String op, String fileName, String content) throws Exception {
		// Sends an op field and one text/plain file part with the boundary "boundary". The content
		// is a String, so this helper suits text bodies only.
		String body = "--boundary\r\nContent-Disposition: form-data; name=\"op\"\r\n\r\n" + op + "\r\n--boundary\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n"
				+ content + "\r\n--boundary--\r\n";
		return HttpClient.newHttpClient().send(KudosServer.request("alice", "ExportImportHandler")
				.header("Content-Type", "multipart/form-data; boundary=boundary").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Returns the row's PROF_VALUE_EXTENDED bytes decoded as UTF-8, or null when no row matches.
	 * Only the first matching row is read.
	 */
	private static String blob(String key, String propertyId) throws Exception {
		try (Connection connection = KudosServer.db(); PreparedStatement statement = connection
				.prepareStatement("Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?")) {
			statement.setString(1, key);
			statement.setString(2, propertyId);
			ResultSet rows = statement.executeQuery();
			return rows.next() ? new String(rows.getBytes(1), StandardCharsets.UTF_8) : null;
		}
	}

	@Test
	void exportThenImportGivesRowsBack() throws Exception {
		// The empty reply shows GetExportOps refused over HTTP, so the options are read by calling
		// DBUtils.getExportOptions reflectively in the war's class loader.
		assertEquals("", KudosServer.get("alice", "ExportImportHandler?Op=GetExportOps").body()); // licence gate
		ClassLoader war = KudosServer.servlet("ExportImportHandler").getClass().getClassLoader();
		String options = (String) war.loadClass("com.caldavel.utils.DBUtils").getMethod("getExportOptions").invoke(null);
		// Groups has to appear as an option, unchecked by default, for the export below to be able
		// to select it.
		assertTrue(options.contains("{\"name\":\"Groups\",\"checked\":false}"), options);

		// The row carries JSON bytes in PROF_VALUE_EXTENDED, so the export has an extended value
		// to carry as well as plain columns.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED)"
				+ " Values ('KudosGroup', 'exportGroup', 'export group', 'Active', 'export', ?)", "{\"export\":[1,2]}".getBytes(StandardCharsets.UTF_8));
		// values with a comma, a line break and quotes
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE) Values ('KudosGroup', 'exportGroup2', 'export, group', 'Active', ?)", "line 1\nline \"2\"");
		try {
			// The request proxy answers getParameter from params and returns null for every other
			// method. As a result, Export={"Groups":true} is the only input the handler reads.
			Map<String, String> params = Map.of("Export", "{\"Groups\":true}");
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : null);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			// Collects the handler's zip in memory. Implementing write(int) is enough, because the
			// inherited OutputStream array writes fall back to it one byte at a time.
			ServletOutputStream out = new ServletOutputStream() {
				public void write(int b) { zip.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener listener) { }
			};
			// Only getOutputStream is answered; calls such as setting headers do nothing and
			// return null.
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
			call("handleExportRequest", request, response);

			String data = "";
			try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
				// Concatenates the InsertDefaults entries of every exported table. Other entries
				// are skipped when the next entry is read.
				for (ZipEntry entry; (entry = entries.getNextEntry()) != null;) {
					data += entry.getName().endsWith("InsertDefaults") ? new String(entries.readAllBytes(), StandardCharsets.UTF_8) : "";
				}
			}
			// Every field is quoted and the third column is empty. After PROF_VALUE comes a value
			// beginning KudosBLOBs instead of the JSON itself, so the extended value travels apart
			// from the row.
			assertTrue(data.contains("\"KudosGroup\",\"exportGroup\",\"\",\"export group\",\"Active\",\"export\",\"KudosBLOBs"), data);

			// Emptied of the row, then the zip imported back (without overwrite, so no other row is touched)
			sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosGroup' And PROF_PROPERTY_ID Like 'exportGroup%'");
			// The form is a mutable HashMap whose only field is overwrite=false.
			HashMap<String, String> form = new HashMap<String, String>(Map.of("overwrite", "false"));
			String reply = (String) call("importConfig", fileItem("KudosData.zip", "application/zip", zip.toByteArray()), form);
			assertTrue(reply.startsWith("$LANG.NUM_RECORDS_UPDATED : "), reply);
			// The extended value comes back byte for byte, so the KudosBLOBs reference in the row
			// was resolved from the zip on import.
			assertEquals("{\"export\":[1,2]}", blob("KudosGroup", "exportGroup"));
			try (Connection connection = KudosServer.db(); ResultSet row = connection.createStatement()
					.executeQuery("Select PROF_NAME, PROF_VALUE From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID = 'exportGroup2'")) {
				assertTrue(row.next());
				// The comma, the line break and the quotes all survive export and import
				// unchanged, so the writer's quoting and the reader's parsing agree.
				assertEquals("export, group|line 1\nline \"2\"", row.getString(1) + "|" + row.getString(2));
			}
		} finally {
			// Removes both exportGroup rows whether or not the test reached the import.
			sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosGroup' And PROF_PROPERTY_ID Like 'exportGroup%'");
		}
	}

	@Test
	void importUsersMatchesAndSorts() throws Exception {
		// Over HTTP the import is refused, so importUsers is called directly below.
		assertEquals("$LANG.UPGRADE_TO_IMPORT_DATA", upload("ImportUsers", "users.csv", "alice@localhost").body()); // licence gate
		// Four addresses are given: carol, an unknown one, alice with a capital A, and bob. Three
		// users are expected back, with Alice Able first, bob second and Carol Clark third. The
		// capitalised address must still match alice, and nobody@localhost is the only invalid
		// entry.
		byte[] csv = "carol@localhost\nnobody@localhost\nAlice@localhost\nbob@localhost\n".getBytes(StandardCharsets.UTF_8);
		// The reply is read through toString, so the test does not depend on the exact JSON type
		// importUsers returns.
		JSONObject reply = new JSONObject(call("importUsers", fileItem("users.csv", "text/csv", csv), new HashMap<String, String>()).toString());
		JSONArray users = reply.getJSONArray("users");
		assertEquals(3, users.length(), reply.toString());
		assertEquals("Alice Able", users.getJSONObject(0).getString("name"));
		assertEquals("key-bob", users.getJSONObject(1).getString("key"));
		assertEquals("Carol Clark", users.getJSONObject(2).getString("name"));
		assertEquals("[\"nobody@localhost\"]", reply.getJSONArray("invalidEntries").toString());
	}

	@Test
	void importAwardsAndThanksReportsBadRow() throws Exception {
		// Defines the importAward badge as active in the profiles category, so award rows naming
		// it can be applied.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE_EXTENDED)"
				+ " Values ('BadgeDefinition', 'importAward', '$LANG.CATEGORY_PROFILES', '$LANG.TYPE_AWARDS', 'Active', ?)",
				"<BADGEDEFINITION><CATEGORY>$LANG.CATEGORY_PROFILES</CATEGORY></BADGEDEFINITION>".getBytes(StandardCharsets.UTF_8));
		try {
			// Three rows are imported: alice with a 2024-01-01 style date, nobody who matches no
			// user, and bob whose date is written as 01/02/2024. Each row ends with an empty
			// fourth field.
			byte[] csv = "alice,importAward,2024-01-01,\nnobody,importAward,2024-01-01,\nbob,importAward,01/02/2024,\n".getBytes(StandardCharsets.UTF_8);
			Object imported = call("importAwardsData", fileItem("awards.csv", "text/csv", csv), new HashMap<String, String>());
			// The results are also rendered as an HTML table, in which the nobody row, numbered 2,
			// is marked with the errorRow class.
			String html = (String) call("getMigrationResultsHtml", imported, 10);
			JSONObject awards = new JSONObject(imported.toString());
			assertTrue(html.contains("<tr class='errorRow'><td>2</td><td>nobody</td>"), html);
			JSONObject summary = awards.getJSONObject("summary");
			assertEquals(1, summary.getInt("SuccessCount"), summary.toString());
			// Three rows give one success and two errors.
			assertEquals(2, summary.getInt("ErrorCount"), summary.toString());
			// Result 3 is bob's row and result 2 is nobody's, matching the row numbers shown in
			// the HTML.
			assertEquals("Invalid date: 01/02/2024", awards.getJSONArray("results").getJSONObject(3).getString("Error"));
			assertEquals("No userFound with PROF_UID_LOWER: nobody", awards.getJSONArray("results").getJSONObject(2).getString("Error"));
			// The successful award is stored under alice's key as Awarded_importAward.
			assertTrue(blob("key-alice", "Awarded_importAward").contains("importAward"));

			// Two thanks rows from alice to bob: the first, dated 01/02/2024, is expected to fail,
			// and the second counts as the one success. The second row is then found on bob as
			// Received_importThanks.
			csv = "alice,bob,importThanks,Thanks dated,01/02/2024\nalice,bob,importThanks,Thanks from import,2024-01-02\n".getBytes(StandardCharsets.UTF_8);
			JSONObject thanks = new JSONObject(call("importThanksData", fileItem("thanks.csv", "text/csv", csv), new HashMap<String, String>()).toString());
			assertEquals(1, thanks.getJSONObject("summary").getInt("SuccessCount"), thanks.toString());
			assertTrue(blob("key-bob", "Received_importThanks").contains("Thanks from import"));
		} finally {
			// Removes the badge definition and every row the imports could create, including the
			// giver's Given_importThanks.
			sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_PROPERTY_ID In ('importAward', 'Awarded_importAward', 'Given_importThanks', 'Received_importThanks')");
		}
	}

	@Test
	void importLicenceFindsNoValidKey() throws Exception {
		// Content holding no valid key gives the invalid-key message. The Content-Length header
		// must equal the length of that ASCII body.
		HttpResponse<String> response = upload("ImportLicence", "licence.txt", "not a licence key");
		assertEquals("$LANG.INVALID_LICENCE_KEY", response.body());
		assertEquals(String.valueOf(response.body().length()), response.headers().firstValue("Content-Length").orElse(""));
	}

	@Test
	void importLineWhoseInsertFailsKeepsTheRow() throws Exception {
		// keptGroup exists before the import so the test can check that it survives when its
		// replacement fails.
		sql("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED)"
				+ " Values ('KudosGroup', 'keptGroup', 'kept group', 'Active', 'kept', ?)", "{\"kept\":[1]}".getBytes(StandardCharsets.UTF_8));
		// uploadData reads a directory holding one folder per table, here Groups, each with an
		// InsertDefaults file; this one has a single row.
		File dir = Files.createTempDirectory("import").toFile();
		File data = new File(new File(dir, "Groups"), "InsertDefaults");
		data.getParentFile().mkdirs();
		try {
			// PROF_NAME is VARCHAR(256): the delete of the old row succeeds, the insert fails
			Files.writeString(data.toPath(), "\"KudosGroup\",\"keptGroup\",\"\",\"" + "n".repeat(300) + "\",\"Active\",\"kept\",\n");
			// Called with true as the last argument. The 0 updated records and the unchanged blob
			// show that the old row was kept after the insert failed.
			String reply = (String) KudosServer.run("com.caldavel.utils.DBUtils", "uploadData", dir, "{\"Groups\":true}", true);
			assertTrue(reply.startsWith("$LANG.NUM_RECORDS_UPDATED : 0"), reply);
			assertEquals("{\"kept\":[1]}", blob("KudosGroup", "keptGroup"));
		} finally {
			sql("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosGroup' And PROF_PROPERTY_ID = 'keptGroup'");
			// Files are deleted before their folders, because File.delete removes only empty
			// directories.
			data.delete();
			data.getParentFile().delete();
			dir.delete();
		}
	}
}
