/*
 * Checks over HTTP that the ResourceJS servlet joins JavaScript into one response, whether the
 * files are named by a widget id or listed in the path. It also checks that a conditional request
 * for an unchanged file gets 304. The embedded server is started once, before either test.
 */
package com.caldavel.servlets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class ResourceJSTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	@Test
	void bundleByWidgetIdHasSiteAndOwnScripts() throws Exception {
		String bundle = KudosServer.get("alice", "ResourceJS?id=KudosWidget").body();
		assertTrue(bundle.contains("site stand-in: dojo.string"), bundle);
		assertTrue(bundle.contains("var kudosWidgetLoaded = true;"), bundle);
	}

	@Test
	void filesByPathAndNotModified() throws Exception {
		// a missing file is left out
		HttpResponse<String> files = KudosServer.get(null, "ResourceJS/KudosWidget.js/missing.js/KudosWidget.js");
		assertEquals(200, files.statusCode());
		// Splitting on the marker gives one piece more than there are matches, so two matches show
		// KudosWidget.js was sent once per mention while missing.js added nothing.
		assertEquals(2, files.body().split("kudosWidgetLoaded").length - 1, files.body());
		String lastModified = files.headers().firstValue("Last-Modified").get();
		// The Last-Modified value of the first answer is sent back as If-Modified-Since, so the
		// servlet sees nothing newer and answers without a body.
		assertEquals(304, HttpClient.newHttpClient().send(KudosServer.request(null, "ResourceJS/KudosWidget.js").header("If-Modified-Since", lastModified).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
