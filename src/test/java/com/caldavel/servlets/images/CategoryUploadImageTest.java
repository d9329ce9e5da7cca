/*
 * Drives the category image upload with hand-built multipart requests. The first upload creates a
 * category that takes its defaults from categoryConfig.js, and a second upload to the same id
 * replaces its image. The test swaps the config file's contents for a single entry and restores it
 * in a finally block. It then reads the category list and the served image to confirm the hover
 * text, name, content type and bytes.
 */
package com.caldavel.servlets.images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.servlet.GenericServlet;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class CategoryUploadImageTest {
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	/**
	 * Builds a multipart/form-data body with the boundary "part": an id field, a rebuildcats field
	 * set to true, then the file part with the given content type. The text parts are UTF-8
	 * encoded, but the data is written as raw bytes, so binary content passes through unchanged.
	 */
	private static String upload(String id, String type, byte[] data) throws Exception {
		String part = "--part\r\nContent-Disposition: form-data; name=\"";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes((part + "id\"\r\n\r\n" + id + "\r\n" + part + "rebuildcats\"\r\n\r\ntrue\r\n" + part + "file\"; filename=\"cat\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(data);
		body.writeBytes("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
		return http.send(KudosServer.request("alice", "CategoryUploadImage").header("Content-Type", "multipart/form-data; boundary=part")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void uploadCreatesThenReplacesCategoryWithConfigDefaults() throws Exception {
		// Resolves the deployed categoryConfig.js through the KudosUtils servlet context, so the
		// upload servlet reads the replaced file.
		File config = new File(((GenericServlet) KudosServer.servlet("KudosUtils")).getServletContext().getRealPath("/WEB-INF/classes/com/caldavel/properties/categoryConfig.js"));
		String original = FileUtils.readFileToString(config, StandardCharsets.UTF_8);
		// The replacement config gives UploadCategory only a hover text, which the first upload is
		// expected to copy into the new category.
		FileUtils.writeStringToFile(config, "{\"UploadCategory\": {\"hover\": \"upload hover\"}}", StandardCharsets.UTF_8);
		try {
			assertTrue(upload("UploadCategory", "image/png", new byte[] { 1, 2 }).startsWith("Image uploaded successfully."));
		} finally {
			FileUtils.writeStringToFile(config, original, StandardCharsets.UTF_8);
		}
		// This runs after the original config is restored, so this second upload goes to a
		// category that already exists. The hover check below shows that the values set by the
		// first upload were kept.
		assertTrue(upload("UploadCategory", "image/gif", new byte[] { 3, 4, 5 }).startsWith("Image uploaded successfully."));

		JSONObject category = null;
		// optJSONObject skips entries that are not objects. If several entries match the id, the
		// last one wins; if none match, the asserts below fail with a NullPointerException.
		JSONArray info = new JSONArray(KudosServer.get("alice", "KudosUtils?Op=GetCategoriesInfo").body());
		for (int i = 0; i < info.length(); i++) {
			if (info.optJSONObject(i) != null && "UploadCategory".equals(info.getJSONObject(i).getString("id"))) {
				category = info.getJSONObject(i);
			}
		}
		assertEquals("upload hover", category.getString("hover"));
		assertEquals("UploadCategory", category.getString("name"));

		// The served content type and bytes must match the second upload (gif, three bytes), not
		// the first png.
		HttpResponse<byte[]> image = http.send(KudosServer.request(null, "CategoryGetImage?id=UploadCategory").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/gif", image.headers().firstValue("Content-Type").get());
		assertArrayEquals(new byte[] { 3, 4, 5 }, image.body());
	}
}
