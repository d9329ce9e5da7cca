/*
 * Checks the badge image servlets from start to finish. The upload servlet only answers with its
 * upgrade message, so the test writes an image row straight into the profile extensions table,
 * then lists it, fetches it and deletes it. Every step works on that one row, keyed
 * BadgeImage/Image000008, so the order matters: listing and serving expect the row to exist, and
 * only the last check expects it gone.
 */
package com.caldavel.servlets.images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class BadgeUploadImageTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	@Test
	void uploadIsGatedAndImagesAreListedServedAndDeleted() throws Exception {
		// A POST as alice gets the upgrade text back. This reply is the upload's whole response
		// here.
		assertEquals("$LANG.UPGRADE_TO_UPLOAD_IMAGE", KudosServer.post("alice", "BadgeUploadImage").body());
		// The upload's work sits inside doPost after its licence check: store the row as it does.
		try (Connection connection = KudosServer.db();
				PreparedStatement statement = connection.prepareStatement("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) values(?,?,?,?)")) {
			statement.setString(1, "BadgeImage");
			statement.setString(2, "Image000008");
			statement.setString(3, "image/gif");
			statement.setBytes(4, new byte[] { 8, 1, 2 });
			statement.executeUpdate();
		}
		assertTrue(Arrays.asList(KudosServer.get("alice", "BadgeImageList").body().split(",")).contains("Image000008"));

		// The request names no user, and the body is read as raw bytes so the three stored bytes
		// can be compared exactly.
		HttpResponse<byte[]> image = HttpClient.newHttpClient().send(KudosServer.request(null, "BadgeGetImage?id=Image000008").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/gif", image.headers().firstValue("Content-Type").get());
		assertArrayEquals(new byte[] { 8, 1, 2 }, image.body());

		// The reply must report exactly one row removed. The list check after it confirms the id
		// no longer appears.
		assertEquals("Number of records deleted: <1> Image Id:<Image000008> deleted", KudosServer.get("alice", "BadgeImageDelete?id=Image000008").body());
		assertFalse(KudosServer.get("alice", "BadgeImageList").body().contains("Image000008"));
	}
}
