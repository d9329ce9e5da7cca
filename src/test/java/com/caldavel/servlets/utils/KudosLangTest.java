/*
 * Checks how KudosLang builds a language file. Entries from a full locale override those of its
 * base language, which override the default strings. A file name that tries to leave the folder is
 * refused with 400. The test writes temporary zz and zz-xx folders under the deployed lang/nls
 * path and removes them afterwards.
 */
package com.caldavel.servlets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.servlet.GenericServlet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class KudosLangTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	@Test
	void localeIsMixedOverBaseLocaleOverDefault() throws Exception {
		File nls = new File(((GenericServlet) KudosServer.servlet("KudosLang")).getServletContext().getRealPath("/lang/nls"));
		File base = new File(nls, "zz"), locale = new File(nls, "zz-xx");
		// TYPE_AWARDS is set in both files and TYPE_RANKS only in the base, while TYPE_THANKS is
		// in neither. The reply therefore has to show a value from each level.
		FileUtils.writeStringToFile(new File(base, "UserInterfaceLang.js"), "{TYPE_RANKS: \"Rangs\", TYPE_AWARDS: \"Prix\"}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(locale, "UserInterfaceLang.js"), "{TYPE_AWARDS: \"Prix XX\"}", StandardCharsets.UTF_8);
		try {
			String lang = KudosServer.get(null, "KudosLang?File=UserInterfaceLang.js&Locale=zz-xx").body();
			assertTrue(lang.contains("TYPE_RANKS:\"Rangs\""), lang);
			assertTrue(lang.contains("TYPE_AWARDS:\"Prix XX\""), lang);
			assertTrue(lang.contains("TYPE_THANKS:\"Thanks\""), lang);
		} finally {
			FileUtils.deleteDirectory(base);
			FileUtils.deleteDirectory(locale);
		}
	}

	@Test
	void fileNameWithDotsIsRejected() throws Exception {
		// The encoded %2F decodes to the file name ../web.js, and the reply must be a 400 status
		// rather than any file.
		assertEquals(400, KudosServer.get(null, "KudosLang?File=..%2Fweb.js&Locale=en").statusCode());
	}
}
