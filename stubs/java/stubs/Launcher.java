// Stand-in for the application server's start (the program's host is not available here): opens, or
// creates and fills, the site's database, binds the JNDI names, sets up sign-in, and runs the exploded
// war on Jetty beside the site stand-in. Settings: system property, else environment, else default.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.hsqldb.jdbc.JDBCDataSource;

import com.ibm.websphere.security.auth.WSSubject;

public class Launcher {
	public static final String[] DATA_SOURCES = { "jdbc/profiles", "jdbc/homepage", "jdbc/sncomm", "jdbc/metrics" };
	public static WebAppContext webapp;

	public static String setting(String name, String defaultValue) {
		String value = System.getProperty(name, System.getenv(name));
		value = value == null || value.isEmpty() ? defaultValue : value;
		// The chosen value is written back as a system property, so later readers such as
		// AdminServiceFactory's expandVariable see the default as well.
		System.setProperty(name, value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		start().join();
	}

	public static Server start() throws Exception {
		int port = Integer.parseInt(setting("KUDOS_PORT", "9080"));
		String dataDir = new File(setting("KUDOS_DATA_DIR", "target/data")).getAbsolutePath();
		String statsDir = setting("PROFILES_STATS_DIR", dataDir + "/stats");
		setting("KUDOS_ANALYTICS_DIR", dataDir + "/analytics");
		Path realmFile = Paths.get(setting("KUDOS_REALM", "stubs/realm.properties"));

		JDBCDataSource site = new JDBCDataSource();
		// allow_empty_batch: an empty executeBatch returns no counts, as on DB2, instead of failing
		site.setUrl("jdbc:hsqldb:file:" + dataDir + "/db/site;sql.syntax_db2=true;hsqldb.write_delay=false;allow_empty_batch=true");
		site.setUser("SA");
		site.setPassword("");
		openDatabase(site);
		customiseSiteAddress(new File(statsDir, "KudosProperties/resource.properties"), port);

		System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
		// Every data source name gives this one HSQLDB database, so schemas that the server keeps
		// behind separate data sources share one store here.
		for (String name : DATA_SOURCES) {
			Naming.BINDINGS.put(name, site);
		}
		HostServices hostServices = new HostServices();
		// One HostServices object answers to both the work manager and the timer manager names, so
		// requested work and timer runs share its four threads.
		Naming.BINDINGS.put("java:comp/env/wm/default", hostServices);
		Naming.BINDINGS.put("java:comp/env/tm/default", hostServices);
		Naming.BINDINGS.put("UserRegistry", new RealmRegistry("KudosRealm", realmFile));
		Properties mail = new Properties();
		mail.put("mail.smtp.host", setting("SMTP_HOST", "localhost"));
		mail.put("mail.smtp.port", setting("SMTP_PORT", "2525"));
		Naming.BINDINGS.put("java:comp/env/emailNotification", javax.mail.Session.getInstance(mail));
		// The mail provider writes the embedded-experience part of notification mails as text.
		((MailcapCommandMap) CommandMap.getDefaultCommandMap()).addMailcap("application/embed+json;; x-java-content-handler=com.sun.mail.handlers.text_plain");

		Server server = new Server(port);
		String war = setting("KUDOS_WAR", "target/kudos");
		webapp = new WebAppContext(war, "/kudos") {
			{
				// The application server answers getRealPath also for files and folders not made yet, Jetty only for existing ones.
				_apiContext = new ServletAPIContext() {
					@Override
					public String getRealPath(String path) {
						String realPath = super.getRealPath(path);
						return realPath != null ? realPath : new File(war, path).getAbsolutePath();
					}
				};
			}
		};
		webapp.setAttribute("com.ibm.websphere.servlet.application.host", InetAddress.getLocalHost().getHostName());
		// Sign-in checks the realm file's passwords through Jetty rather than the server's user
		// registry; RealmRegistry reads the same file, so both know the same users.
		webapp.getSecurityHandler().setLoginService(new HashLoginService("KudosRealm", ResourceFactory.of(server).newResource(realmFile.toAbsolutePath())));
		Filter callerFilter = (request, response, chain) -> {
			WSSubject.setCallerPrincipal(((HttpServletRequest) request).getRemoteUser());
			try {
				chain.doFilter(request, response);
			} finally {
				WSSubject.setCallerPrincipal(null);
			}
		};
		webapp.addFilter(new FilterHolder(callerFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletContextHandler siteContext = new ServletContextHandler();
		siteContext.setContextPath("/");
		siteContext.addServlet(SiteStandIn.class, "/*");
		server.setHandler(new ContextHandlerCollection(webapp.getCoreContextHandler(), siteContext.getCoreContextHandler()));
		server.start();
		return server;
	}

	// The site's address carries this server's port: set in the program's customisation folder,
	// which ApplicationStartup merges into resource.properties.
	private static void customiseSiteAddress(File customProperties, int port) throws Exception {
		Properties properties = new Properties();
		if (customProperties.exists()) {
			try (InputStream in = new FileInputStream(customProperties)) {
				properties.load(in);
			}
		}
		properties.setProperty("serverUrl", "http://<SERVER_NAME>:" + port);
		properties.setProperty("secureServerUrl", "http://<SERVER_NAME>:" + port);
		customProperties.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(customProperties)) {
			properties.store(out, "Site address of the launcher");
		}
	}

	private static void openDatabase(JDBCDataSource site) throws Exception {
		try (Connection connection = site.getConnection(); Statement statement = connection.createStatement()) {
			if (!statement.executeQuery("Select 1 From INFORMATION_SCHEMA.SCHEMATA Where SCHEMA_NAME = 'EMPINST'").next()) {
				runScript(statement, Paths.get("stubs/db/schema.sql"));
				for (String seed : setting("KUDOS_SEED_SQL", "stubs/db/sample.sql").split(",")) {
					runScript(statement, Paths.get(seed));
				}
			}
			// The site's server name, as the admin widget records it (GetKudosConfig), so the code's URLs point here.
			PreparedStatement serverName = connection.prepareStatement("Merge Into EMPINST.PROFILE_EXTENSIONS t Using (Values(?, ?)) s(K, V) On t.PROF_KEY = s.K And t.PROF_PROPERTY_ID = s.K"
					+ " When Matched Then Update Set t.PROF_VALUE = s.V When Not Matched Then Insert (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE) Values (s.K, s.K, s.V)");
			serverName.setString(1, "KudosConnectionsServerName");
			serverName.setString(2, "localhost");
			serverName.executeUpdate();
		}
	}

	private static void runScript(Statement statement, Path script) throws Exception {
		StringBuilder sql = new StringBuilder();
		for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
			if (line.trim().startsWith("--")) {
				continue;
			}
			sql.append(line).append('\n');
			if (line.trim().endsWith(";")) {
				statement.execute(sql.substring(0, sql.lastIndexOf(";")));
				sql.setLength(0);
			}
		}
	}
}
