package com.caldavel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.ee8.servlet.ServletHolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import stubs.Launcher;
import stubs.Naming;

/**
 * Starts the program once for the whole test run, as README's start does: the launcher on the
 * exploded war, a fresh data directory, the site database seeded with the sample people and the tests' own rows, and
 * GreenMail as the SMTP server on this machine.
 */
public final class KudosServer {
	public static GreenMail mail;
	private static String baseUrl;
	private static final HttpClient http = HttpClient.newHttpClient();

	public static synchronized void start() throws Exception {
		if (baseUrl != null) {
			return;
		}
		File dataDir = new File("target/test-data/" + System.currentTimeMillis());
		System.setProperty("KUDOS_DATA_DIR", dataDir.getPath());
		System.setProperty("KUDOS_PORT", String.valueOf(freePort()));
		System.setProperty("SMTP_PORT", String.valueOf(freePort()));
		System.setProperty("KUDOS_SEED_SQL", "stubs/db/sample.sql,src/test/resources/seed.sql");
		// customisations that the start merges (PROFILES_STATS_DIR/KudosStrings ...)
		FileUtils.copyDirectory(new File("src/test/resources/stats"), new File(dataDir, "stats"));
		mail = new GreenMail(new ServerSetup(Integer.getInteger("SMTP_PORT"), "localhost", "smtp"));
		mail.start();
		Launcher.start();
		baseUrl = "http://localhost:" + System.getProperty("KUDOS_PORT") + "/kudos/";
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** GET servlet?query as user (null: anonymous); returns the status and body. */
	public static HttpResponse<String> get(String user, String servletAndQuery) throws Exception {
		return http.send(request(user, servletAndQuery).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POST form parameters (name, value, name, value, ...) to a servlet as user. */
	public static HttpResponse<String> post(String user, String servlet, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return http.send(request(user, servlet).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpRequest.Builder request(String user, String servletAndQuery) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + servletAndQuery));
		if (user != null) {
			builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		return builder;
	}

	/** The running program's instance of a servlet, for work behind its licence check. */
	public static Object servlet(String name) throws Exception {
		Object servlet = Launcher.webapp.getServletHandler().getServlet(name).getServlet();
		// Jetty wraps a servlet that does not support async
		return servlet instanceof ServletHolder.Wrapper ? ((ServletHolder.Wrapper) servlet).getWrapped() : servlet;
	}

	/** Calls a (possibly private) method of the running program's servlet, behind its licence check. */
	public static Object call(String servletName, String method, Object... args) throws Exception {
		Object servlet = servlet(servletName);
		for (Method m : servlet.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(servlet, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Runs an insert, update or delete on the site's database, with the values as parameters. */
	public static void sql(String sql, Object... params) throws Exception {
		try (Connection connection = db(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	/** Calls a static method of the running program's own copy of a class. */
	public static Object run(String className, String method, Object... args) throws Exception {
		for (Method m : Launcher.webapp.getClassLoader().loadClass(className).getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** A connection to the site's database, as the program's data sources give it. */
	public static Connection db() throws Exception {
		return ((DataSource) Naming.BINDINGS.get("jdbc/profiles")).getConnection();
	}
}
