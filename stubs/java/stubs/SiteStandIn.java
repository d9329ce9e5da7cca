// Stand-in for the social-networking site's HTTP endpoints that the program calls: the
// activity-stream REST API (OAuth.java: who a token belongs to; post, read, list and delete
// entries) and the common-resources JavaScript that ResourceJS fetches. The launcher mounts it at
// context path "/" (mapping "/*"); the paths are those built from
// defaultProperties/applicationConfig.js. Posted entries are kept in memory; like the site, each is
// also a story of the discovery view (HOMEPAGE.NR_DISCOVERY_VIEW, STORY_ID = entry id), from which
// the program deletes entries directly, so an entry whose story is gone is no longer shown.
// A REST request must carry "Authorization: Bearer <token>" with a token of the site's token
// table (HOMEPAGE.OH2P_CACHE, written by OAuth.createOAuthToken); otherwise it gets 401.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteStandIn extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Context roots as in applicationConfig.js
	private static final String OPENSOCIAL = "/connections/opensocial";
	private static final String RESOURCES = "/connections/resources";

	private static final String PEOPLE_ME = OPENSOCIAL + "/oauth/rest/people/@me";
	private static final String STREAM_ALL = OPENSOCIAL + "/oauth/rest/activitystreams/@public/@all";
	private static final String STREAM_ME_POST = OPENSOCIAL + "/oauth/rest/activitystreams/@me/@all/@all/";
	private static final String RESOURCES_WEB = RESOURCES + "/web/";

	// The homePageDataSource of resource.properties
	private static final String HOMEPAGE_DATA_SOURCE = "jdbc/homepage";

	private static final String PERSON_PREFIX = "urn:person:";
	private static final String ENTRY_PREFIX = "urn:entry:";

	// Posted entries by id, in order of posting
	private static final Map<String, JSONObject> entries = Collections
			.synchronizedMap(new LinkedHashMap<String, JSONObject>());

	/**
	 * @return the entries posted so far and not deleted, in order of posting
	 */
	public static List<JSONObject> getEntries() {
		return new ArrayList<JSONObject>(getShownEntries().values());
	}

	private static Map<String, JSONObject> getShownEntries() {
		Map<String, JSONObject> shown = new LinkedHashMap<String, JSONObject>();
		try (Connection connection = getDataSource().getConnection();
				ResultSet stories = connection.createStatement()
						.executeQuery("Select STORY_ID From HOMEPAGE.NR_DISCOVERY_VIEW")) {
			Set<String> storyIds = new HashSet<String>();
			while (stories.next()) {
				storyIds.add(stories.getString(1));
			}
			synchronized (entries) {
				for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
					if (storyIds.contains(entry.getKey())) {
						shown.put(entry.getKey(), entry.getValue());
					}
				}
			}
		} catch (NamingException | SQLException e) {
			throw new IllegalStateException(e);
		}
		return shown;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String path = getPath(request);
		if (path.startsWith(RESOURCES_WEB)) {
			writeScript(request, response, path);
			return;
		}
		String userId = getTokenUser(request);
		if (userId == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		try {
			if (path.equals(PEOPLE_ME)) {
				writeJson(response, new JSONObject().put("entry",
						new JSONObject().put("id", PERSON_PREFIX + userId)));
			} else if (path.equals(STREAM_ALL) || path.equals(STREAM_ALL + "/@all")) {
				String filterValue = "object".equals(request.getParameter("filterBy"))
						? request.getParameter("filterValue") : null;
				JSONArray list = new JSONArray();
				for (JSONObject entry : getEntries()) {
					JSONObject object = entry.optJSONObject("object");
					if (filterValue == null
							|| (object != null && filterValue.equals(object.optString("id")))) {
						list.put(entry);
					}
				}
				writeJson(response, new JSONObject().put("list", list));
			} else if (path.startsWith(STREAM_ALL + "/@all/")) {
				JSONObject entry = getShownEntries().get(path.substring((STREAM_ALL + "/@all/").length()));
				if (entry == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				writeJson(response, new JSONObject().put("entry", entry));
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (JSONException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (!getPath(request).equals(STREAM_ALL)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String userId = getTokenUser(request);
		if (userId == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		JSONObject entry;
		try {
			entry = new JSONObject(new String(request.getInputStream().readAllBytes(),
					StandardCharsets.UTF_8));
		} catch (JSONException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		try {
			// The actor "@me" is the owner of the token
			String id = UUID.randomUUID().toString();
			entry.put("id", ENTRY_PREFIX + id);
			entry.put("actor", new JSONObject().put("id", PERSON_PREFIX + userId));
			entry.put("published", Instant.now().toString());
			entries.put(id, entry);
			JSONObject connections = entry.optJSONObject("connections");
			try (Connection connection = getDataSource().getConnection();
					PreparedStatement statement = connection.prepareStatement("Insert Into HOMEPAGE.NR_DISCOVERY_VIEW"
							+ " (STORY_ID, ROLLUP_ENTRY_ID, CREATION_DATE, USE_IN_ROLLUP) Values (?, ?, CURRENT_TIMESTAMP, 1)")) {
				statement.setString(1, id);
				statement.setString(2, connections != null ? connections.optString("rollupid", id) : id);
				statement.executeUpdate();
			}
			writeJson(response, new JSONObject().put("entry", entry));
		} catch (JSONException | NamingException | SQLException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String path = getPath(request);
		if (!path.startsWith(STREAM_ME_POST)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (getTokenUser(request) == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (entries.remove(path.substring(STREAM_ME_POST.length())) == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	private static String getPath(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		return request.getServletPath() + (pathInfo != null ? pathInfo : "");
	}

	/**
	 * @return the EXID of the person whose bearer token the request carries, or
	 *         null if it carries none the site issued
	 */
	private static String getTokenUser(HttpServletRequest request) throws ServletException {
		String auth = request.getHeader("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			return null;
		}
		String sql = "Select PERSON.EXID"
				+ " From HOMEPAGE.OH2P_CACHE TOKENS, HOMEPAGE.LOGINNAME LOGIN, HOMEPAGE.PERSON PERSON"
				+ " Where TOKENS.UNIQUEID = ?"
				+ " And LOWER(TOKENS.USERNAME) = LOWER(LOGIN.LOGINNAME)"
				+ " And LOGIN.PERSON_ID = PERSON.PERSON_ID";
		try {
			javax.sql.DataSource ds = (javax.sql.DataSource) new InitialContext()
					.lookup(HOMEPAGE_DATA_SOURCE);
			try (Connection connection = ds.getConnection();
					PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, auth.substring("Bearer ".length()).trim());
				try (ResultSet resultSet = statement.executeQuery()) {
					return resultSet.next() ? resultSet.getString(1) : null;
				}
			}
		} catch (NamingException | SQLException e) {
			throw new ServletException(e);
		}
	}

	private static javax.sql.DataSource getDataSource() throws NamingException {
		return (javax.sql.DataSource) new InitialContext().lookup(HOMEPAGE_DATA_SOURCE);
	}

	/**
	 * Answers a small script for each requested module: /web/_js?include=a~b
	 * or /web/<path>
	 */
	private static void writeScript(HttpServletRequest request, HttpServletResponse response,
			String path) throws IOException {
		String modules = path.equals(RESOURCES_WEB + "_js")
				? request.getParameter("include") : path.substring(RESOURCES_WEB.length());
		if (modules == null || modules.isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		StringBuilder script = new StringBuilder();
		for (String module : modules.split("~")) {
			script.append("/* site stand-in: ").append(module.replace("*/", "")).append(" */\n");
		}
		response.setContentType("text/javascript");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(script.toString());
	}

	private static void writeJson(HttpServletResponse response, JSONObject obj) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(obj.toString());
	}
}
