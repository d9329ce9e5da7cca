package com.caldavel.utils;

import com.ibm.websphere.crypto.PasswordUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class OAuth {

	private static final String clsName = "Kudos_OAuth";
	private static final Logger log = Logger.getLogger("com.caldavel.utils.OAuth");

	// OAuth Client Parameters
	private static final String OAUTH_CLIENT_NAME = "Kudos";
	private static final String OAUTH_CLIENT_PROVIDER_NAME = "connectionsProvider";
	private static final String OAUTH_CLIENT_REDIRECT_URI = "https://{opensocial}/gadgets/oauth2callback";
	private static final String OAUTH_CLIENT_CTYPE = "confidential";
	private static final String OAUTH_CLIENT_GRANT_TYPE = "code";
	private static final String OAUTH_CLIENT_SECRET = "<CLIENT_SECRET>";
	private static final String OAUTH_CLIENT_ALLOWED_DOMAINS = "{connectionsAllowedDomains}";

	// OAuth Token Parameters
	private static final String OAUTH_TOKEN_TYPE = "access_token";
	private static final String OAUTH_TOKEN_SUBTYPE = "bearer";
	private static final String OAUTH_TOKEN_SCOPE = "Connections";
	private static final String OAUTH_CLIENTID_CONNECTIONS_EE = "conn-ee";
	private static final Long OAUTH_TOKEN_LIFETIME = 16000000L;
	private static final int CACHE_EXPIRY = 5; // minutes
	private OAuthService service = null;
	private long tokensUpdatedTimeStamp = 0;
	private HashMap<String, String> tokenStrs = null;
	private String serverUrl = null;
	public static OAuth oAuth = null;

	// Primary templates
	private static final String PH_DISPLAY_NAME = "<PH_DISPLAY_NAME>";
	private static final String PH_USER_ID = "<PH_USER_ID>";
	private static final String PH_BADGE_NAME = "<PH_BADGE_NAME>";
	private static final String PH_BADGE_MESSAGE = "<PH_BADGE_MESSAGE>";
	private static final String PH_BADGE_IMAGE = "<PH_BADGE_IMAGE>";
	private static final String PH_TIMESTAMP = "<PH_TIMESTAMP>";
	private static final String PH_MESSAGE_ID = "<PH_MESSAGE_ID>";
	private static final String PH_RECEIVER_USER_ID = "<PH_RECEIVER_USER_ID>";
	private static final String PH_RECEIVER_DISPLAY_NAME = "<PH_RECEIVER_DISPLAY_NAME>";
	private static final String PH_NEWS_DETAILS = "<PH_NEWS_DETAILS>";
	private static final String PH_SERVER_URL = "<PH_SERVER_URL>";
	private static final String PH_CONTENT_TYPE = "<PH_CONTENT_TYPE>";
	private static final String PH_ENTRY_TITLE = "<PH_ENTRY_TITLE>";

	// Secondary templates
	private static final String PH_ENTRY_SUMMARY = "<PH_ENTRY_SUMMARY>";
	private static final String PH_EMBEDDED_CONTEXT = "<PH_EMBEDDED_CONTEXT>";

	// EnterPrise Extenstion templates
	private static final String PH_TARGET_INFO = "<PH_TARGET_INFO>";
	private static final String PH_RECIPIENT_VCARD = "<PH_RECIPIENT_VCARD>";
	private static final String PH_VCARD_TITLE = "<PH_VCARD_TITLE>";
	private static final String PH_PROFILES_CONTEXT_ROOT = "<PH_PROFILES_CONTEXT_ROOT>";
	private static final String PH_KUDOS_CONTEXT_ROOT = "<PH_KUDOS_CONTEXT_ROOT>";
	public static final String PH_OPENSOCIAL_CONTEXT_ROOT = "<PH_OPENSOCIAL_CONTEXT_ROOT>";

	private static final String EXTENSION_PEOPLE_ME = PH_OPENSOCIAL_CONTEXT_ROOT
			+ "/oauth/rest/people/@me";
	private static final String EXTENSION_STREAM_ALL = PH_OPENSOCIAL_CONTEXT_ROOT
			+ "/oauth/rest/activitystreams/@public/@all";
	private static final String EXTENSION_STREAM_ME_POST = PH_OPENSOCIAL_CONTEXT_ROOT
			+ "/oauth/rest/activitystreams/@me/@all/@all/";

	private static final String PH_USER_VCARD = "<a class=\\\\\"fn url\\\\\" title=\\\\\"<PH_VCARD_TITLE>\\\\\" href=\\\\\"<PH_PROFILES_CONTEXT_ROOT>/html/profileView.do?userid=<PH_USER_ID>\\\\\"><PH_DISPLAY_NAME></a>";

	// Content templates
	private static final String GENERATOR_TEMPLATE = "\"generator\":"
			+ "{\"image\":{\"url\":\"" + PH_KUDOS_CONTEXT_ROOT
			+ "/images/kudos_stream.png\"},\"id\":\"kudos\",\"displayName\":"
			+ "\"Kudos\",\"url\":\"http://www.vendor.example/\"}";
	private static final String ACTOR_TEMPLATE = "\"actor\":{\"id\":\"@me\"}";
	private static final String UPDATED_TEMPLATE = "\"updated\":\""
			+ PH_TIMESTAMP + "\"";
	private static final String POST_TEMPLATE = "\"verb\":\"post\"";
	private static final String OBJECT_TEMPLATE = "\"object\":"
			+ "{\"objectType\":\"note\",\"id\":\"" + PH_MESSAGE_ID
			+ "\",\"displayName\":\"" + PH_DISPLAY_NAME + "\"}";
	private static final String CONNECTIONS_TEMPLATE = "\"connections\":"
			+ "{\"broadcast\": \"true\","
			+ "\"rollupid\": \"" + PH_MESSAGE_ID + "\"}";
	private static final String TARGET_TEMPLATE = "\"target\":"
			+ "{\"objectType\": \"person\",\"id\":\"" + PH_RECEIVER_USER_ID
			+ "\",\"displayName\":\"" + PH_RECEIVER_DISPLAY_NAME + "\"}";
	private static final String EMBEDDED_TEMPLATE = "\"openSocial\":{"
			+ "\"embed\":{"
			+ "\"gadget\":\""
			+ PH_SERVER_URL
			+ PH_KUDOS_CONTEXT_ROOT
			+ "/KudosNewsGadget.xml\","
			+ "\"context\":{\"type\":\""
			+ PH_CONTENT_TYPE
			+ "\",\""
			+ PH_CONTENT_TYPE
			+ "\":"
			+ PH_NEWS_DETAILS
			+ ","
			+ "\"id\":\""
			+ PH_MESSAGE_ID
			+ "\","
			+ "\"style\":{\"imageStr\":\""
			+ "<PH_IMAGE_STYLE>"
			+ "\"},"
			+ "\"author\":{\"id\":\""
			+ PH_USER_ID
			+ "\",\"displayName\":\""
			+ PH_DISPLAY_NAME
			+ "\"}" + PH_TARGET_INFO + "}}}";
	private static final String BADGE_TEMPLATE = "{" + GENERATOR_TEMPLATE
			+ "," + ACTOR_TEMPLATE + ","
			+ POST_TEMPLATE + "," + "\"title\":\"" + PH_ENTRY_TITLE
			+ "\"," + "\"content\":\"" + "<b>" + PH_BADGE_NAME + "</b>"
			+ " - " + PH_BADGE_MESSAGE + "\"," + UPDATED_TEMPLATE + ","
			+ OBJECT_TEMPLATE + "," + CONNECTIONS_TEMPLATE + ","
			+ EMBEDDED_TEMPLATE + "}";
	private static final String AWARD_TEMPLATE = "{" + GENERATOR_TEMPLATE
			+ "," + ACTOR_TEMPLATE + ","
			+ POST_TEMPLATE + "," + "\"title\":\"" + PH_ENTRY_TITLE
			+ "\"," + "\"content\":\"" + "<b>" + PH_BADGE_NAME + "</b>"
			+ " - " + PH_BADGE_MESSAGE + "\"," + UPDATED_TEMPLATE + ","
			+ OBJECT_TEMPLATE + "," + CONNECTIONS_TEMPLATE + ","
			+ TARGET_TEMPLATE + "," + EMBEDDED_TEMPLATE + "}";
	private static final String THANKS_TEMPLATE = "{" + GENERATOR_TEMPLATE
			+ "," + ACTOR_TEMPLATE + ","
			+ POST_TEMPLATE + "," + "\"title\":\"" + PH_ENTRY_TITLE
			+ "\"," + "\"content\":\"" + "<b>\\\"" + PH_BADGE_MESSAGE
			+ "\\\"</b>\"," + UPDATED_TEMPLATE + "," + OBJECT_TEMPLATE
			+ "," + CONNECTIONS_TEMPLATE + "," + TARGET_TEMPLATE + ","
			+ EMBEDDED_TEMPLATE + "}";

	// Template to use when replying to a content item eg comments and likes
	private static final String SECONDARY_POST_TEMPLATE = "{" + GENERATOR_TEMPLATE
			+ "," + ACTOR_TEMPLATE + ","
			+ POST_TEMPLATE + "," + "\"title\":\"" + PH_ENTRY_TITLE
			+ "\"," + UPDATED_TEMPLATE + "," + "\"object\":"
			+ "{\"summary\":\"" + PH_ENTRY_SUMMARY + "\","
			+ "\"objectType\":\"note\","
			+ "\"author\":{\"objectType\":\"person\","
			+ "\"id\":\"" + PH_RECEIVER_USER_ID
			+ "\",\"displayName\":\"" + PH_RECEIVER_DISPLAY_NAME + "\"},"
			+ "\"id\":\"" + PH_MESSAGE_ID + "\"},"
			+ CONNECTIONS_TEMPLATE + ","
			+ TARGET_TEMPLATE + "," + "\"openSocial\":{" + "\"embed\":{"
			+ "\"gadget\":\"" + PH_SERVER_URL + PH_KUDOS_CONTEXT_ROOT
			+ "/KudosNewsGadget.xml\"," + "\"context\":"
			+ PH_EMBEDDED_CONTEXT + "}}" + "}";

	/**
	 * Class constructor @see getOAuthManager() to retrieve the singleton
	 * instance
	 */
	private OAuth() {
		tokenStrs = new HashMap<String, String>();
		recreateService();
	}

	/**
	 * Lazy creation of static instance
	 * 
	 * @return singleton instance of the OAuth class
	 */
	synchronized public static OAuth getOAuthManager() {
		if (oAuth == null) {
			oAuth = new OAuth();
		} else {
			if (oAuth.serverUrl == null || oAuth.service == null) {
				oAuth.recreateService();
			}
		}

		return oAuth;
	}

	/**
	 * Initialise or re-initialise the OAuth service usually after the server
	 * URL has been provided
	 */
	private void recreateService() {
		serverUrl = Utils.getServerUrl(true);
		if (serverUrl == null) {
			log.logp(Level.SEVERE, clsName, "OAuth",
					"Error: Server URL not defined. "
							+ "Please open the Settings tab in the Badge configurator.");
		} else {
			service = buildOAuthService(serverUrl);
		}
	}

	/**
	 * Builds the OAuthService object to use
	 * 
	 * @return the built OAuthService object to use
	 */
	private OAuthService buildOAuthService(String serverUrl) {
		ConnectionsApi.serverUrl = serverUrl;
		String callBackUrl = (PH_OPENSOCIAL_CONTEXT_ROOT + "/gadgets/oauth2callback").replaceAll(
				PH_OPENSOCIAL_CONTEXT_ROOT, Utils
						.getContextRoot("widgetContainer_opensocial"));
		return new ServiceBuilder().provider(ConnectionsApi.class)
				.apiKey(OAUTH_CLIENT_NAME).apiSecret(OAUTH_CLIENT_SECRET)
				.scope(OAUTH_TOKEN_SCOPE)
				.callback(serverUrl + callBackUrl).build();
	}

	/**
	 * Replace each place holder key of the given map in the template with its
	 * value
	 * 
	 * @param template
	 *            template to process
	 * @param items
	 *            place holders and their replacement values
	 * @return processed template
	 */
	private static String replaceItems(String template,
			HashMap<String, String> items) {
		for (String placeHolder : items.keySet()) {
			template = template.replaceAll(placeHolder, items.get(placeHolder));
		}
		return template;
	}

	/**
	 * Encode a plain text value for use inside a JSON string of a template
	 * 
	 * @param value
	 *            text to encode
	 * @return replacement string for the value
	 */
	private static String jsonValue(String value) {
		String quoted = JSONObject.quote(value);
		return Matcher.quoteReplacement(quoted.substring(1,
				quoted.length() - 1));
	}

	/**
	 * Encode a plain text value for use as HTML inside a JSON string of a
	 * template
	 * 
	 * @param value
	 *            text to encode
	 * @return replacement string for the value
	 */
	private static String htmlValue(String value) {
		if (value == null) {
			return jsonValue(value);
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return jsonValue(sb.toString());
	}

	/**
	 * Get the formatted or 'processed' template to be used as the entry content
	 * for News Items
	 * 
	 * @param bName
	 *            badge name
	 * @param bDesc
	 *            badge description
	 * @param imageId
	 *            image unique identifier
	 * @param pMsg
	 *            personalised message
	 * @param badgeType
	 *            either badge, award or thanks (avoid translation)
	 * @return formatted template
	 */
	private static String getEETemplate(String bName, String bDesc,
			String imageId, String pMsg, String userId, String userName,
			String locale, String badgeType) {
		boolean isThanks = badgeType.equals("$LANG.TYPE_THANKS");
		boolean isBadge = badgeType.equals("$LANG.TYPE_BADGES");
		boolean isAward = badgeType.equals("$LANG.TYPE_AWARDS");

		bName = Utils.encodeJsonChars(bName.trim());
		bDesc = Utils.encodeJsonChars(bDesc.trim());
		imageId = imageId.trim();

		String template = isThanks ? THANKS_TEMPLATE : (isBadge ? BADGE_TEMPLATE
				: AWARD_TEMPLATE);
		String entryTitle = "";
		String message = "";
		String contentType = "";
		JSONObject imageStyleObj = null;
		if (isThanks) {
			pMsg = Utils.encodeJsonChars(pMsg.trim());
			message = jsonValue(pMsg);
			entryTitle = Utils.getMessages("TITLE_THANK", locale);
			contentType = "thank";
			template = template.replaceAll(PH_USER_ID, jsonValue(userId));
			template = template.replaceAll(PH_DISPLAY_NAME, jsonValue(userName));
		} else if (isBadge) {
			message = jsonValue(bDesc);
			entryTitle = Utils.getMessages("TITLE_BADGE", locale);
			contentType = "badge";
			imageStyleObj = ConfigManager.getConfigJSONObject(true,
					"ImageSizeEmbeddedBadge", null);
			template = template.replaceAll(PH_TARGET_INFO, "");
		} else if (isAward) {
			boolean isFromAward = userId != null;

			message = jsonValue(bDesc);
			entryTitle = Utils.getMessages(
					"TITLE_AWARD" + (isFromAward ? "_FROM" : ""), locale);
			contentType = "award";
			imageStyleObj = ConfigManager
					.getConfigJSONObject(true,
							"ImageSizeEmbeddedAward",
							null);
			if (isFromAward) {
				template = template.replaceAll(PH_TARGET_INFO,
						"," + TARGET_TEMPLATE);
				template = template.replaceAll(PH_RECEIVER_USER_ID, jsonValue(userId));
				template = template.replaceAll(PH_RECEIVER_DISPLAY_NAME, jsonValue(userName));
			} else {
				template = template.replaceAll(PH_TARGET_INFO, "");
			}
		}
		template = template.replaceAll(PH_ENTRY_TITLE, entryTitle);
		template = template.replaceAll(PH_SERVER_URL, oAuth.serverUrl);
		template = template.replaceAll(PH_BADGE_NAME, jsonValue(bName));
		template = template.replaceAll(PH_BADGE_MESSAGE, message);
		template = template.replaceAll(PH_BADGE_IMAGE, imageId);
		template = template.replaceAll(PH_CONTENT_TYPE, contentType);
		template = template
				.replaceAll(PH_KUDOS_CONTEXT_ROOT, Utils.getContextRoot("kudos"));
		template = template
				.replaceAll("<PH_IMAGE_STYLE>", Utils.getSizeStyleString(
						imageStyleObj, 50, -1).trim());

		// Create JSON Object for details
		JSONObject badge = new JSONObject();
		try {
			badge.put("name", bName);
			badge.put("desc", bDesc);
			badge.put("imageId", imageId);
			if (isThanks) {
				badge.put("message", pMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		template = template.replaceAll(PH_NEWS_DETAILS,
				Matcher.quoteReplacement(badge.toString()));

		return template;
	}

	/**
	 * Processes the template of a content object to supply the target data and
	 * data relating to the user
	 * 
	 * @param template
	 *            to use
	 * @param postId
	 *            of entry
	 * @param userId
	 *            user id
	 * @param userName
	 *            user display name
	 * @return processed template
	 */
	private static String processTemplate(String template, String postId,
			String userId, String userName) {
		// Add the receiver details
		template = template.replaceAll(PH_TARGET_INFO, "," + TARGET_TEMPLATE);
		template = template.replaceAll(PH_RECEIVER_USER_ID, jsonValue(userId));
		template = template.replaceAll(PH_RECEIVER_DISPLAY_NAME, jsonValue(userName));

		template = template.replaceAll(PH_MESSAGE_ID, postId);
		template = template.replaceAll(PH_TIMESTAMP, getCurrentTimestamp());
		template = template.replaceAll(PH_USER_ID, jsonValue(userId));
		template = template.replaceAll(PH_DISPLAY_NAME, jsonValue(userName));
		return template;
	}

	/**
	 * Builds the content of a secondary news item (like or comment) for the
	 * Activity Stream
	 * 
	 * @param entryId
	 * @param like
	 * @param contextStr
	 * @param creatorId
	 * @param locale
	 * @return content to post
	 */
	private static String getSecondaryContent(String entryId, boolean like,
			String contextStr, String creatorId, String locale) {
		String funcName = "getSecondaryContent";
		String template = SECONDARY_POST_TEMPLATE;
		try {
			JSONObject contextObj = new JSONObject(contextStr);

			// Retrieve the item from the context object
			String type = contextObj.getString("type");

			// Retrieve content details
			JSONObject content = contextObj.getJSONObject(type);
			String bName = content.getString("name");
			String message = content
					.getString(type.equals("thank") ? "message" : "desc");

			// Retrieve recipient details
			JSONObject author = contextObj.getJSONObject("author");
			String recipId = author.getString("id");
			String recipName = author.getString("displayName");

			String messageId = "SUB_TITLE_" + type.toUpperCase();

			// Get the target if available 
			String vCard = "";
			if (contextObj.has("target")) {
				if (type.equals("award")) {
					messageId += "_FROM";
				}
				JSONObject target = contextObj.getJSONObject("target");

				vCard = PH_USER_VCARD.replaceAll(PH_VCARD_TITLE,
						Utils.getMessages("VCARD_TITLE",
								locale));
				vCard = vCard.replaceAll(PH_USER_ID, Matcher
						.quoteReplacement(htmlValue(target.getString("id"))));
				vCard = vCard.replaceAll(PH_DISPLAY_NAME,
						Matcher.quoteReplacement(htmlValue(target
								.getString("displayName"))));
				vCard = vCard.replaceAll(PH_PROFILES_CONTEXT_ROOT, 
						Utils.getContextRoot("profiles"));
			}
			
			String title = Utils.getMessages("TITLE_"
					+ (like ? "LIKE" : "COMMENT")
					+ (creatorId.equals(recipId) ? "_ME" : ""), locale);
			String summary = Utils.getMessages(messageId, locale);

			// Process the message
			template = template.replaceAll(PH_SERVER_URL, oAuth.serverUrl);
			template = template.replaceAll(PH_ENTRY_TITLE, title);
			template = template.replaceAll(PH_ENTRY_SUMMARY, summary);
			template = template.replaceAll(PH_BADGE_NAME, htmlValue(bName));
			template = template.replaceAll(PH_BADGE_MESSAGE, htmlValue(message));
			template = template.replaceAll(PH_CONTENT_TYPE, htmlValue(type));
			template = template.replaceAll(PH_RECIPIENT_VCARD, vCard);
			template = template.replaceAll(PH_RECEIVER_USER_ID, jsonValue(recipId));
			template = template
					.replaceAll(PH_RECEIVER_DISPLAY_NAME, jsonValue(recipName));
			template = template.replaceAll(PH_MESSAGE_ID, jsonValue(entryId));
			template = template.replaceAll(PH_TIMESTAMP, getCurrentTimestamp());
			template = template.replaceAll(PH_EMBEDDED_CONTEXT,
					Matcher.quoteReplacement(contextObj.toString()));
			template = template
					.replaceAll(PH_KUDOS_CONTEXT_ROOT, Utils.getContextRoot("kudos"));
			
		} catch (JSONException j) {
			log.logp(Level.INFO, clsName, funcName,
					"Error parsing JSON Context for Content");
		} catch (Exception e) { 
			String strLog = "Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
        } 
        return template;
	}

	private static String getCurrentTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		String dateStr = sdf.format(new Date());

		return dateStr;
	}

	/**
	 * Create the OAuth Client Configuration tables required
	 * 
	 */
	public static void createOAuthClient() {
		String funcName = "createOAuthClient";
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			// Create the config in the OAUTH2_CLIENT table
			String dataSourceStr = "homePageDataSource";
			String tblName = "HOMEPAGE.OAUTH2_CLIENT";
			String colName = "NAME";

			try {
				DataSource ds = Utils.getDataSource(dataSourceStr);
				connection = ds.getConnection();
				if (!Utils.dbRecordExists(tblName, dataSourceStr,
						new String[] { colName },
						new String[] { OAUTH_CLIENT_NAME })) {

					// Create OAuth client if not existing
					String sql = "Insert Into " + tblName + "(" +
							colName + "," +
							"PROVIDER_NAME,"
							+ "REDIRECT_URI," +
							"CTYPE," +
							"GRANT_TYPE," +
							"CLIENT_ID," +
							"CLIENT_SECRET," +
							"ALLOWED_DOMAINS"
							+ ") Values(?,?,?,?,?,?,?,?)";
					statement = connection.prepareStatement(sql);
					statement.setString(1, OAUTH_CLIENT_NAME);
					statement.setString(2, OAUTH_CLIENT_PROVIDER_NAME);
					statement.setString(3, OAUTH_CLIENT_REDIRECT_URI);
					statement.setString(4, OAUTH_CLIENT_CTYPE);
					statement.setString(5, OAUTH_CLIENT_GRANT_TYPE);
					statement.setString(6, OAUTH_CLIENT_NAME);
					statement.setString(7,
							PasswordUtil.encode(OAUTH_CLIENT_SECRET));
					statement.setString(8, OAUTH_CLIENT_ALLOWED_DOMAINS);
					statement.executeUpdate();
				} else {

					// Update OAuth client if already existing
					String sql = "Update " + tblName + " Set" +
							" REDIRECT_URI = ?," +
							" CTYPE = ?,"
							+ " GRANT_TYPE = ?,"
							+ " CLIENT_ID = ?,"
							+ " CLIENT_SECRET = ?,"
							+ " ALLOWED_DOMAINS = ?"
							+ " Where NAME = ? and PROVIDER_NAME = ?";
					statement = connection.prepareStatement(sql);
					statement.setString(1, OAUTH_CLIENT_REDIRECT_URI);
					statement.setString(2, OAUTH_CLIENT_CTYPE);
					statement.setString(3, OAUTH_CLIENT_GRANT_TYPE);
					statement.setString(4, OAUTH_CLIENT_NAME);
					statement.setString(5,
							PasswordUtil.encode(OAUTH_CLIENT_SECRET));
					statement.setString(6, OAUTH_CLIENT_ALLOWED_DOMAINS);
					statement.setString(7, OAUTH_CLIENT_NAME);
					statement.setString(8, OAUTH_CLIENT_PROVIDER_NAME);
					statement.executeUpdate();
				}
			} catch (Exception e) {
				log.logp(Level.INFO, clsName, funcName,
						"Error, SQL response:" + e.getLocalizedMessage(), e);
			} finally {
				if (statement != null) {
					statement.close();
				}
			}

			// Create the config in the CLIENTCFG table
			tblName = "HOMEPAGE.OH2P_CLIENTCFG";
			colName = "CLIENTID";

			try {
				if (connection == null) {
					DataSource ds = Utils.getDataSource(dataSourceStr);
					connection = ds.getConnection();
				}
				if (!Utils.dbRecordExists(tblName, dataSourceStr,
						new String[] { colName },
						new String[] { OAUTH_CLIENT_NAME })) {

					// Create OAuth client if not existing
					String sql = "Insert Into "
							+ tblName
							+ " Values(?,?,?,?,(Select Max(REDIRECTURI) from "
							+ tblName
							+ " where REDIRECTURI is not NULL and CLIENTID = ?),?)";
					statement = connection.prepareStatement(sql);
					statement.setString(1, OAUTH_CLIENT_PROVIDER_NAME);
					statement.setString(2, OAUTH_CLIENT_NAME);
					statement.setString(3,
							PasswordUtil.encode(OAUTH_CLIENT_SECRET));
					statement.setString(4, OAUTH_CLIENT_NAME);
					statement.setString(5, OAUTH_CLIENTID_CONNECTIONS_EE);
					statement.setInt(6, 1);
					statement.executeUpdate();
				} else {

					// Update OAuth client if already existing
					String sql = "Update "
							+ tblName
							+ " Set"
							+ " CLIENTSECRET = ?,"
							+ " REDIRECTURI = (Select Max(REDIRECTURI) from "
							+ tblName
							+ " where REDIRECTURI is not NULL and CLIENTID = ?)"
							+ " Where COMPONENTID = ? and CLIENTID = ?";
					statement = connection.prepareStatement(sql);
					statement.setString(1,
							PasswordUtil.encode(OAUTH_CLIENT_SECRET));
					statement.setString(2, OAUTH_CLIENTID_CONNECTIONS_EE);
					statement.setString(3, OAUTH_CLIENT_PROVIDER_NAME);
					statement.setString(4, OAUTH_CLIENT_NAME);
					statement.executeUpdate();
				}
			} catch (Exception e) {
				log.logp(Level.INFO, clsName, funcName,
						"Error, SQL response:" + e.getLocalizedMessage(), e);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}

		} catch (SQLException s) {
			String strLog = "2. Exception <" + s.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
	}

	/**
	 * Generate an OAuth client Token for use by the user
	 * 
	 * @param loginName
	 * @return the created token, or null on failure
	 */
	public String createOAuthToken(String loginName) {
		String funcName = "createOAuthToken";
		String tokenReturn = null;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				DataSource ds = Utils.getDataSource("homePageDataSource");
				connection = ds.getConnection();
				String sql = "Insert Into "
						+ "HOMEPAGE.OH2P_CACHE"
						+ "(LOOKUPKEY,UNIQUEID,COMPONENTID,TYPE,SUBTYPE,CREATEDAT,LIFETIME,EXPIRES,"
						+ "TOKENSTRING,CLIENTID,USERNAME,SCOPE,REDIRECTURI,STATEID) Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				statement = connection.prepareStatement(sql);
				String token = UUID.randomUUID().toString();
				String hash = DigestUtils.shaHex(token);
				Long createdAt = new Date().getTime();

				// Generate the token and write it to the security cache table
				log.logp(Level.FINEST, clsName, funcName,
						"Creating OAuth Token - LoginName: " + loginName);
				statement.setString(1, hash);
				statement.setString(2, token);
				statement.setString(3, OAUTH_CLIENT_PROVIDER_NAME);
				statement.setString(4, OAUTH_TOKEN_TYPE);
				statement.setString(5, OAUTH_TOKEN_SUBTYPE);
				statement.setString(6, createdAt.toString());
				statement.setString(7, OAUTH_TOKEN_LIFETIME.toString());
				statement.setString(8, "" + (createdAt + OAUTH_TOKEN_LIFETIME
						* 1000L));
				statement.setString(9, PasswordUtil.encode(token));
				statement.setString(10, OAUTH_CLIENT_NAME);
				statement.setString(11, loginName);
				statement.setString(12, OAUTH_TOKEN_SCOPE);
				statement
						.setString(13, OAUTH_CLIENT_REDIRECT_URI);
				statement.setString(14, UUID.randomUUID().toString());
				int i = statement.executeUpdate();
				if (i == 1) {
					tokenReturn = token;
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException s) {
			String strLog = "2. Exception <" + s.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
		return tokenReturn;
	}

	/**
	 * 
	 * Retrieve all of the login names for a given user
	 * 
	 * @param userId
	 * @return list of login names for given user
	 */
	private List<String> getUserLoginNames(String userId) {
		String funcName = "getUserLoginNames";
		List<String> loginNames = new ArrayList<String>();
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
			try {
				DataSource ds = Utils.getDataSource("homePageDataSource");
				if (ds == null) {
					return null;
				}

				connection = ds.getConnection();

				// Retrieve all of the user's loginNames
				String sql = "Select LOGIN.LOGINNAME"
						+ " From HOMEPAGE.LOGINNAME LOGIN, HOMEPAGE.PERSON PERSON"
						+ " Where LOGIN.PERSON_ID = PERSON.PERSON_ID And PERSON.EXID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, userId);

				resultset = statement.executeQuery();
				while (resultset.next()) {
					loginNames.add(resultset.getString(1));
				}
				if (loginNames.size() == 0) {
					log.logp(Level.SEVERE, clsName, funcName,
							"No Login names found for UserId:" + userId);
				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			} finally {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException s) {
			String strLog = "2. Exception <" + s.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
		return loginNames;
	}

	/**
	 * Retrieve the OAuth Token for use with a given user, and return it
	 * 
	 * @param userId
	 * @return the retrieved, latest token for use with the user
	 */
	public String getOAuthTokenStrFromDB(String userId) {
		String funcName = "getOAuthTokenStrFromDB";
		String strReturn = null;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
			try {
				DataSource ds = Utils.getDataSource("homePageDataSource");
				if (ds == null) {
					return null;
				}
				connection = ds.getConnection();

				// Retrieve the latest token used with the user from the
				// OH2P_CACHE table
				String sql = "Select TOKENS.UNIQUEID"
						+ " From HOMEPAGE.OH2P_CACHE TOKENS, HOMEPAGE.LOGINNAME LOGIN, HOMEPAGE.PERSON PERSON"
						+ " Where LOWER(TOKENS.USERNAME) = LOWER(LOGIN.LOGINNAME)"
						+ " And LOGIN.PERSON_ID = PERSON.PERSON_ID"
						+ " And TOKENS.CLIENTID = '"
						+ OAUTH_CLIENT_NAME
						+ "'"
						+ " And TOKENS.TYPE = '"
						+ OAUTH_TOKEN_TYPE
						+ "'"
						+ " And TOKENS.EXPIRES > "
						+ System.currentTimeMillis()
						+ " And PERSON.EXID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, userId);
				resultset = statement.executeQuery();
				if (resultset.next()) {
					String token = resultset.getString(1);
					if (token != null) {
						strReturn = token;
					}

				}
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			} finally {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException s) {
			String strLog = "2. Exception <" + s.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
		return strReturn;
	}

	/**
	 * Delete a stored OAuth Token
	 * 
	 * @param tokenStr
	 */
	public void deleteOAuthToken(String tokenStr) {
		String funcName = "deleteOAuthToken";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				DataSource ds = Utils.getDataSource("homePageDataSource");
				if (ds == null) {
					return;
				}
				connection = ds.getConnection();

				// Delete the token from the OH2P_CACHE table
				String sql = "Delete From HOMEPAGE.OH2P_CACHE"
						+ " TOKENS Where TOKENS.CLIENTID = '" + OAUTH_CLIENT_NAME
						+ "'" + " And TOKENS.TYPE = '"
						+ OAUTH_TOKEN_TYPE + "' And TOKENS.UNIQUEID =?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, tokenStr);
				statement.executeUpdate();
			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException s) {
			String strLog = "2. Exception <" + s.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
	}

	public HashMap<String, String[]> createThanksNewsItems(
			String uName,
			String uId,
			String bName,
			String bDesc,
			String imageId,
			String pMsg,
			HashMap<String, String> recipients,
			String locale) {
		return createBulkNewsItems(uName, uId, bName, bDesc, imageId, pMsg,
				recipients, locale, "$LANG.TYPE_THANKS");
	}

	public HashMap<String, String[]> createBadgeNewsItems(
			String bName,
			String bDesc,
			String imageId,
			HashMap<String, String> recipients,
			String locale) {
		return createBulkNewsItems(null, null, bName, bDesc, imageId, null,
				recipients, locale, "$LANG.TYPE_BADGES");
	}

	public HashMap<String, String[]> createAwardNewsItems(
			String uName,
			String uId,
			String bName,
			String bDesc,
			String imageId,
			HashMap<String, String> recipients,
			String locale) {
		return createBulkNewsItems(uName, uId, bName, bDesc, imageId, null,
				recipients, locale, "$LANG.TYPE_AWARDS");
	}

	/**
	 * Create a News item for each of the users listed in the recipients
	 * hashMap. The key is the exId of the user and the value is the user's
	 * display name.
	 * 
	 * @param uName
	 * @param uId
	 * @param bName
	 * @param bDesc
	 * @param imageId
	 * @param pMsg
	 * @param recipients
	 * @param locale
	 * @param badgeType
	 * @return map of recipient id to entry id and embedded context
	 */
	public HashMap<String, String[]> createBulkNewsItems(
			String uName,
			String uId,
			String bName,
			String bDesc,
			String imageId,
			String pMsg,
			HashMap<String, String> recipients,
			String locale,
			String badgeType) {
		boolean isThanks = badgeType.equals("$LANG.TYPE_THANKS");

		HashMap<String, String[]> entries = new HashMap<String, String[]>();
		String funcName = "createBulkNewsItems";
		try {
			if (oAuth.serverUrl != null) {
				String template = getEETemplate(bName, bDesc, imageId, pMsg,
						uId, uName, locale, badgeType);
				for (String recipientId : recipients.keySet()) {
					String recipientName = recipients.get(recipientId);
					String authorGUID = isThanks ? uId : recipientId;
					createNewsItem(entries, template, recipientId,
							recipientName, authorGUID);
				}
			} else {
				log.logp(Level.INFO, clsName, "createBulkNewsItems",
						"Cannot Create News Item as ServerURL is null");
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "createBulkNewsItems",
					"Exception: " + e.getMessage(), e);
		}
		return entries;
	}

	/**
	 * Create an individual news item
	 * 
	 * @param entries
	 * @param template
	 * @param recipId
	 * @param recipName
	 * @param senderId
	 */
	@SuppressWarnings("javadoc")
	private void createNewsItem(HashMap<String, String[]> entries,
			String template, String recipId, String recipName, String senderId) {
		String funcName = "createNewsItem";
		try {
			String postId = UUID.randomUUID().toString();

			// Create the content to post
			String postContent = processTemplate(template, postId, recipId,
					recipName);
			JSONObject postObj = new JSONObject(postContent);
			String embeddedStr = null;

			// Extract just the embed context string
			if (postObj.has("openSocial")) {
				JSONObject openSocial = postObj.getJSONObject("openSocial");
				if (openSocial.has("embed")) {
					JSONObject embed = openSocial.getJSONObject("embed");
					embeddedStr = embed.toString();
				}
			}

			// Create the News item
			String entryId = createNewsItems(senderId, postContent);

			// Add the new session details to the Map
			entries.put(recipId, new String[] { entryId, embeddedStr });
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "createNewsItem",
					"Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Create a Secondary News item
	 * 
	 * @param entryId
	 * @param like
	 * @param uId
	 * @param contextStr
	 * @param locale
	 * @return id of the created entry, or a random id if none was returned
	 */
	public String createSecondaryNewsItem(
			String entryId,
			boolean like,
			String uId,
			String contextStr,
			String locale) {
		String funcName = "createSecondaryNewsItem";
		String strReturn = UUID.randomUUID().toString();
		try {
			if (oAuth.serverUrl != null) {
				String postContent = getSecondaryContent(entryId, like,
						contextStr, uId, locale);

				// Create the News item
				String temp = createNewsItems(uId, postContent);
				if (temp != null) {
					strReturn = temp;
				}
			} else {
				log.logp(Level.INFO, clsName, "createSecondaryNewsItem",
						"Cannot Create News Item as ServerURL is null");
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "createSecondaryNewsItem",
					"Exception: " + e.getMessage(), e);
		}
		return strReturn;
	}

	/**
	 * Posts the given content to the Activity Stream on behalf of a given user
	 * 
	 * @param senderId
	 * @param content
	 * @return id of the created entry
	 */
	public String createNewsItems(String senderId, String content) {
		String funcName = "createNewsItems";
		String strReturn = null;
		try {
			String tokenStr = getOAuthTokenStr(senderId);
			if (tokenStr != null) {
				if (serverUrl == null || service == null) {
					log.logp(Level.SEVERE, clsName, "createNewsItems",
							"Failed to initialise Service - "
									+ "Please check the server URL definition.");
					return null;
				}
				String extension = EXTENSION_STREAM_ALL.replaceAll(
						PH_OPENSOCIAL_CONTEXT_ROOT, Utils.getContextRoot("widgetContainer_opensocial"));

				OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST,
						serverUrl + extension);
				oAuthRequest.addHeader("Content-Type",
						"application/json; charset=UTF-8");
				oAuthRequest.addHeader("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

				Token accessToken = new Token(tokenStr, "");
				service.signRequest(accessToken, oAuthRequest);

				oAuthRequest.setCharset("UTF-8");
				oAuthRequest.addPayload(content);

                Response oAuthResponse = oAuthRequest.send();
                JSONObject respObt = new JSONObject(oAuthResponse.getBody());
				JSONObject entry = respObt.getJSONObject("entry");
				if (entry != null) {
					 strReturn = entry.getString("id");
					 if (strReturn != null) {
						 strReturn = cutAfterChar(strReturn, ":");
					 }
				}
			} else {
				log.logp(Level.SEVERE, clsName, "createNewsItems",
						"Exception: Could not get token.");
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "createNewsItems",
					"Exception: " + e.getMessage(), e);
		}
		return strReturn;
	}

	/**
	 * Retrieve information from a given URL using OAuth
	 * 
	 * @param tokenStr
	 * @param url
	 * @return response body
	 */
	public String getBodyFromURL(String tokenStr, String url) {
		String funcName = "getBodyFromURL";
		String strReturn = null;
		try {
			if (tokenStr != null && url != null && service != null) {
				OAuthRequest oAuthRequest = new OAuthRequest(Verb.GET,
						url);
				oAuthRequest.addHeader("Content-Type",
						"application/json; charset=UTF-8");
				oAuthRequest.addHeader("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

				Token accessToken = new Token(tokenStr, "");
				service.signRequest(accessToken, oAuthRequest);

				Response oAuthResponse = oAuthRequest.send();
				strReturn = oAuthResponse.getBody();
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "getBodyFromURL",
					"Exception: " + e.getMessage(), e);
		}
		return strReturn;
	}

	/**
	 * Delete the content at the given URL
	 * 
	 * @param tokenStr
	 * @param url
	 * @return true if the request was successful
	 */
	public boolean deleteContentAtURL(String tokenStr, String url) {
		String funcName = "deleteContentAtURL";
		boolean success = false;
		try {
			if (tokenStr != null && url != null && service != null) {
				OAuthRequest oAuthRequest = new OAuthRequest(Verb.DELETE, url);
				oAuthRequest.addHeader("Content-Type",
						"application/json; charset=UTF-8");
				oAuthRequest.addHeader("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

				Token accessToken = new Token(tokenStr, "");
				service.signRequest(accessToken, oAuthRequest);

				Response oAuthResponse = oAuthRequest.send();

				success = oAuthResponse.isSuccessful();
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "deleteContentAtURL",
					"Exception: " + e.getMessage(), e);
		}
		return success;
	}

	/**
	 * Validate a token by retrieving the profile it belongs to and comparing
	 * it with the given user
	 * 
	 * @param userId
	 * @param tokenStr
	 * @return true if the token belongs to the user
	 */
	public boolean validateToken(String userId, String tokenStr) {
		String funcName = "validateToken";
		boolean valid = false;
		try {
			if (tokenStr != null) {
				if (serverUrl == null || service == null) {
					log.logp(Level.SEVERE, clsName, "validateToken",
							"Failed to initialise Service - "
									+ "Please check the server URL definition.");
					return false;
				}

				String extension = EXTENSION_PEOPLE_ME.replaceAll(
						PH_OPENSOCIAL_CONTEXT_ROOT, Utils.getContextRoot("widgetContainer_opensocial"));
				String url = serverUrl + extension;

				// Use the tokenStr to get content in restricted area
				String body = getBodyFromURL(tokenStr, url);
				if (body != null) {
					try {
						JSONObject respObt = new JSONObject(body);
						JSONObject entry = respObt.getJSONObject("entry");
						String id = "";
						if (entry != null) {
							id = entry.getString("id");
							if (id != null) {
								id = cutAfterChar(id, ":");
							}
						}

						// Confirm valid token by comparing
						valid = userId.equals(id);
						if (!valid) {
							log.logp(Level.INFO, clsName, "validateToken",
									"Invalid Token");
						}
					} catch (JSONException j) {
						log.logp(Level.FINE, clsName, "validateToken",
								"Invalid OAuth Token - UserId|URL: "
										+ userId + "|" + url);
						log.logp(Level.FINEST, clsName, "validateToken",
								"Invalid OAuth Token - URL Response: " + body);
					}
				}
			} else {
				log.logp(Level.SEVERE, clsName, "validateToken",
						"Exception: Could not get token.");
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "validateToken",
					"Exception: " + e.getMessage(), e);
		}
		return valid;
	}

	/**
	 * Identify the specific orignal news items and all associated news (rollups)
	 * and delete them all.
	 * 
	 * @param senderId
	 * @param originalEntryId
	 */
	public void deleteOriginalNewsItemAndAllSecondary(String senderId,
			String originalEntryId) {
		String funcName = "deleteOriginalNewsItemAndAllSecondary";
		try {
			String tokenStr = getOAuthTokenStr(senderId);
			if (tokenStr != null) {
				if (serverUrl == null || service == null) {
					log.logp(Level.SEVERE, clsName,
							"deleteOriginalNewsItemAndAllSecondary",
							"Failed to initialise Service - "
									+ "Please check the server URL definition.");
					return;
				}

				// First retrieve the rollup ID
				String extension = EXTENSION_STREAM_ALL.replaceAll(
						PH_OPENSOCIAL_CONTEXT_ROOT, Utils.getContextRoot("widgetContainer_opensocial"));
				String body = getBodyFromURL(tokenStr, serverUrl + extension +
						"/@all/" + originalEntryId);
				if (body != null) {
					JSONObject respObt = new JSONObject(body);
					JSONObject entry = respObt.getJSONObject("entry");
					if (entry.has("connections")) {
						JSONObject connections = entry
								.getJSONObject("connections");
						String id = connections.getString("rollupid");
						id = cutAfterChar(id, ":");

						if (id != null && id.length() > 0) {

							// Use the rollupId to get all associated items
							String recentUpdatesBody = getBodyFromURL(tokenStr,
									serverUrl + extension +
											"/@all?filterBy=object&filterOp=equals&filterValue=" + id +
											"&sortBy=published");
							if (recentUpdatesBody != null) {
								JSONObject recentUpdatesResp = new JSONObject(
										recentUpdatesBody);
								JSONArray list = recentUpdatesResp
										.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									try {
										JSONObject item = list
												.getJSONObject(i);
										JSONObject actor = item
												.getJSONObject("actor");
										String userId = cutAfterChar(
												actor.getString("id"), ":");
										String itemId = cutAfterChar(
												item.getString("id"), ":");

										// Delete the current item
										deleteNewsItem(userId, itemId, null, false);

									} catch (Exception e) {
										log.logp(Level.SEVERE,
												clsName,
												"deleteOriginalNewsItemAndAllSecondary",
												"Exception: " +
														e.getMessage(), e);
									}
								}
							}
						}
					}
				}
			} else {
				log.logp(Level.SEVERE, clsName,
						"deleteOriginalNewsItemAndAllSecondary",
						"Exception: Could not get token.");
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName,
					"deleteOriginalNewsItemAndAllSecondary",
					"Exception: " + e.getMessage(), e);
		}
	}

	public void deleteNewsItem(String senderId, String itemId,
			String originalEntryId, boolean isRollUp) {
		String funcName = "deleteNewsItem";
		try {
			boolean success = false;
			if (Utils4.isConn45OrGreater()) {
				// Connections 4.5 or greater
				success = deleteDiscoveryEntry(itemId);
			} else {
				// Earlier Connections versions
				String tokenStr = getOAuthTokenStr(senderId);
				if (tokenStr != null && (serverUrl == null || service == null)) {
					log.logp(Level.SEVERE, clsName, "deleteNewsItem",
							"Failed to initialise Service - "
									+ "Please check the server URL definition.");
					return;
				}
				String extension = EXTENSION_STREAM_ME_POST.replaceAll(
						PH_OPENSOCIAL_CONTEXT_ROOT, Utils.getContextRoot("widgetContainer_opensocial"));
				success = deleteContentAtURL(tokenStr, serverUrl
						+ extension + itemId);
			}
			if (!success) {
				log.logp(Level.INFO, clsName, "deleteNewsItem",
						"Error deleting Activity Stream news item");
			}
			if (isRollUp && success) {
				updatePreviousEntryRollup(originalEntryId);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "deleteNewsItem",
					"Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Return the part of the string after the last occurrence of the given
	 * character
	 * 
	 * @param item
	 * @param character
	 * @return the remaining part, or the item unchanged if the character is
	 *         not found
	 */
	public String cutAfterChar(String item, String character) {
		if (item != null) {
			int pos = item.lastIndexOf(character);
			if (pos != -1) {
				item = item.substring(pos + 1);
			}
		}
		return item;
	}

	/**
	 * 
	 * Delete all of the Kudos news items from all users from the selected user's
	 * news stream
	 * 
	 * @param senderId
	 */
	public void deleteAllNewsItem(String senderId) {
		String funcName = "deleteNewsItem";
		try {
			String tempTokenStr = getOAuthTokenStr(senderId);
			if (tempTokenStr != null) {
				if (serverUrl == null || service == null) {
					log.logp(Level.SEVERE, clsName, "deleteNewsItem",
							"Failed to initialise Service - "
									+ "Please check the server URL definition.");
					return;
				}
				String opensocialContext = Utils.getContextRoot("widgetContainer_opensocial");
				String extension = EXTENSION_STREAM_ALL.replaceAll(
						PH_OPENSOCIAL_CONTEXT_ROOT, opensocialContext);
				String body = getBodyFromURL(tempTokenStr, serverUrl
						+ extension);
				if (body != null) {
					JSONObject feed = new JSONObject(body);
					JSONArray list = feed.getJSONArray("list");
					extension = EXTENSION_STREAM_ME_POST.replaceAll(
							PH_OPENSOCIAL_CONTEXT_ROOT, opensocialContext);

					for (int i = 0; i < list.length(); i++) {
						try {
							JSONObject item = list.getJSONObject(i);
							JSONObject generator = item
									.getJSONObject("generator");
							String genId = generator.getString("id");
							JSONObject actor = item.getJSONObject("actor");
							String userId = cutAfterChar(
									actor.getString("id"), ":");

							if (genId.equals("kudos")) {
								String itemId = cutAfterChar(
										item.getString("id"), ":");
								String tokenStr = getOAuthTokenStr(userId);
								if (tokenStr != null && itemId != null) {
									deleteContentAtURL(
											tokenStr, serverUrl + extension
											+ itemId);
								}
							}
						} catch (JSONException j) {
							log.logp(Level.SEVERE, clsName, "deleteNewsItem",
									"Exception: " + j.getMessage(), j);
						}
					}
				}
			} else {
				log.logp(Level.SEVERE, clsName, "deleteNewsItem",
						"Exception: Could not get token.");
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, "deleteNewsItem", "Exception: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Set the last entry of a rollup to be used in the rollup
	 * 
	 * @param originalEntryId
	 *            of the original story
	 * 
	 * @return boolean if successful
	 */
	private boolean updatePreviousEntryRollup(String originalEntryId) {
		String funcName = "updatePreviousEntryRollup";
		boolean success = false;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				DataSource ds = Utils.getDataSource("homePageDataSource");
				if (ds == null) {
					return success;
				}
				connection = ds.getConnection();

				// Update the last non deleted entry in the rollup to use in
				// rollup as it has been deleted
				String sql = "Update (Select * FROM HOMEPAGE.NR_DISCOVERY_VIEW" +
						" where ROLLUP_ENTRY_ID=?"
						+ " order by CREATION_DATE DESC" +
						" fetch first 1 rows only"
						+ ") Set USE_IN_ROLLUP = 1";
				statement = connection.prepareStatement(sql);
				statement.setString(1, originalEntryId);
				success = (1 == statement.executeUpdate());

			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException s) {
			String strLog = "2. Exception <" + s.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
		return success;
	}

	/**
	 * Gets a OAuth token string for use with the given user
	 * 
	 * 1. Checks for an existing token in municipal memory 2. Checks for an
	 * existing token in the DB (cache table) and the checks its validity 3.
	 * Creates a new token for the user and stores it in the cache table
	 * 
	 * @param userId
	 * @return String OAuth Token
	 */
	private synchronized String getOAuthTokenStr(String userId) {
		String funcName = "getOAuthTokenStr";
		boolean cacheExpired = (System.currentTimeMillis() - tokensUpdatedTimeStamp) > CACHE_EXPIRY * 60 * 1000;
		try {
			if (cacheExpired) {
				// Remove tokens from municipal memory
				tokenStrs.clear();
				tokensUpdatedTimeStamp = System.currentTimeMillis();
			}

			if (!tokenStrs.containsKey(userId)) {

				// Search the OH2P_CACHE table
				String tokenStr = getOAuthTokenStrFromDB(userId);
				if (tokenStr != null && !validateOrDeleteToken(userId, tokenStr)) {
					tokenStr = null;

					// Invalidated the token in the DB
					log.logp(Level.INFO, clsName, funcName,
							"Existing OAuth Token validation Failure. "
									+ "Creating new Token for UserId: "
									+ userId);
				}

				// Create a new token for the user
				if (tokenStr == null) {
					List<String> loginNames = getUserLoginNames(userId);

					// Create and validate a token for the user
					for (String loginName : loginNames) {
						tokenStr = createOAuthToken(loginName);

						// Validate new token
						if (validateOrDeleteToken(userId, tokenStr)) {
							break;
						}

						// Remove tokens which fail validation
						log.logp(Level.FINE, clsName, funcName,
								"New OAuth Token validation failure for UserId|LoginName: "
										+ userId
										+ "|"
										+ loginName);
					}
				}
			}
			return tokenStrs.get(userId);
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName,
					"Exception:<" + e.getLocalizedMessage() + ">", e);
		}
		return null;
	}

	/**
	 * Determine whether the given Token is valid. If it is valid, cache it in
	 * municipal memory otherwise delete it from the database.
	 * 
	 * @param userId
	 *            of user for whom the token was created
	 * @param tokenStr
	 *            token to validate
	 * @return true if the token is valid
	 */
	private boolean validateOrDeleteToken(String userId, String tokenStr) {
		String funcName = "validateOrDeleteToken";
		if (validateToken(userId, tokenStr)) {
			// Put the token into municipal memory
			log.logp(Level.FINE, clsName, funcName,
					"OAuth Token valid. Caching Token - UserId: "
							+ userId);
			tokenStrs.put(userId, tokenStr);
			return true;
		}

		// Delete the token from the DB
		log.logp(Level.FINE, clsName, funcName,
				"OAuth Token invalid. Deleting Token - UserId: "
						+ userId);
		deleteOAuthToken(tokenStr);
		return false;
	}

	/**
	 * Deletes the news item with the given id from the DISCOVERY view
	 * 
	 * @param entryId
	 *            id for the entry
	 * @return boolean set to true if successful
	 */
	private boolean deleteDiscoveryEntry(String entryId) {
		String funcName = "deleteDiscoveryEntry";
		boolean success = false;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				DataSource ds = Utils.getDataSource("homePageDataSource");
				if (ds == null) {
					return success;
				}
				connection = ds.getConnection();

				// Delete the entry from the discovery view
				String sql = "Delete FROM HOMEPAGE.NR_DISCOVERY_VIEW" +
						" where STORY_ID = ?";
				statement = connection.prepareStatement(sql);
				statement.setString(1, entryId);
				success = (1 == statement.executeUpdate());

			} catch (Exception e) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException s) {
			String strLog = "2. Exception <" + s.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
		return success;
	}
}
