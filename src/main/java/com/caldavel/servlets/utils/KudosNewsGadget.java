/*
 * Serves a gadget's likes and comments for news entries, reading and writing board tables through
 * JDBC and answering with JSON text. doGet resolves a cached DataSource and checks a licence for
 * the request's server name. It then maps the Op parameter to a case that may create a stub board
 * entry and add or remove a like or comment, and finally re-reads the likes or comments to return
 * the new state. Writes also create or delete a news item through the OAuth manager, and that
 * item's id becomes the stored like or comment id. Each database helper opens its own connection,
 * closes it in a finally block, and mostly logs failures instead of reporting them.
 */
package com.caldavel.servlets.utils;

import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.OAuth;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * Gadget servlet that reads and updates the likes and comments of news
 * entries.
 * 
 */
public class KudosNewsGadget extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Passed to every logp call as the source class, with each method's funcName as the source
	 * method.
	 */
	private static final String clsName = "KudosNewsGadget";

	private static final Logger log = Logger
			.getLogger("com.caldavel.servlets.widgets.KudosNewsGadget");

	/**
	 * Looked up on the first request and kept for later ones; while Utils.getDataSource returns
	 * null it stays null, and each request tries again.
	 */
	private DataSource datasource = null;

	/**
	 * The position of each name is its case number in doGet's switch, so reordering or inserting
	 * names changes which operation runs; an unknown or absent Op gives index -1 and a 400
	 * response.
	 */
	private static final List<String> OPS = Arrays.asList(new String[] {
			"GetLikesAndComments", "DoLike", "DoComment", "DeleteComment",
			"EditComment" });

	/**
	 * Stored as SOURCE of each stub entry that createStubEntry inserts.
	 */
	public static final String APPLICATION_CONTEXT = "Kudos";

	/**
	 * The init() method overrides javax.servlet.GenericServlet that gets called
	 * by the servers administration subsystem to indicate to the servlet that
	 * it is being placed in service.
	 * 
	 * @exception ServletException
	 *                This is thrown if the servlet cannot complete its
	 *                initialization
	 * 
	 */
	@Override
	public void init() throws ServletException {
		// Nothing is set up here; the data source is obtained lazily in doGet.
		super.init();
	}

	/**
	 * The doPost() method overrides javax.servlet.http.HttpServlet.doPost that
	 * would be called by the server when it receives a 'POST' request from a
	 * client. It is handled the same way as a 'GET' request.
	 * 
	 * @param request
	 *            The HttpServletRequest containing the information of the
	 *            request received
	 * 
	 * @param response
	 *            The HttpServletResponse to this request
	 * 
	 * @exception IOException
	 *                This is thrown if any error in the I/O with the client is
	 *                encountered
	 * 
	 * @exception ServletException
	 *                This is thrown if any general error relating to this
	 *                servlet is encountered
	 */
	protected void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {
		// Form-encoded POST parameters are read by the same getParameter calls, so both methods
		// share one dispatch.
		doGet(request, response);
	}

	/**
	 * The doGet() method overrides javax.servlet.http.HttpServlet.doGet that
	 * would be called by the server when it receives a 'GET' request from a
	 * client
	 * 
	 * @param request
	 *            The HttpServletRequest containing the information of the
	 *            request received
	 * 
	 * @param response
	 *            The HttpServletResponse to this request
	 * 
	 * @exception IOException
	 *                This is thrown if any error in the I/O with the client is
	 *                encountered
	 * 
	 * @exception ServletException
	 *                This is thrown if any general error relating to this
	 *                servlet is encountered
	 */
	protected void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {
		// Set before any parameter is read, because the request encoding only affects parameters
		// decoded after it is set.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		// Nothing is written to the writer before the checks below, so sendError can still replace
		// the response.
		final Writer printwriter = response.getWriter();

		if (datasource == null) {
			datasource = Utils.getDataSource("homePageDataSource");
		}
		// Still null after the lookup means no pool was found; this request ends with 500 and the
		// next one retries the lookup.
		if (datasource == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Could not get Profiles Data Source.");
			return;
		}

		final String baseURL = request.getServerName();
		// Without a licence for the requested host name the response is an empty body with the
		// default status, not an error code.
		if (!Utils.hasLicence(LicenceType.FREE, false, baseURL)) {
			printwriter.write("");
			printwriter.close();
			return;
		}

		String strReturn = "";

		final String userId = request.getParameter("User");
		final String entryId = request.getParameter("EntryId");
		final String actorId = request.getParameter("ActorId");
		final String commentId = request.getParameter("CommentId");
		final String likeId = request.getParameter("LikeId");
		final String content = request.getParameter("Content");
		final String numStr = request.getParameter("Number");
		// An absent Number means no comment details are listed, though the total still counts
		// every comment; see getComments.
		final int num = numStr == null ? 0 : Utils.parseInt(numStr);
		final String likeStr = request.getParameter("Like");
		// An absent Like counts as true, so DoLike adds unless Like is given and is not exactly
		// "true"; for example Like=TRUE removes the like.
		final boolean like = likeStr == null ? true : likeStr.equals("true");
		final String context = request.getParameter("Context");
		final String locale = request.getParameter("Locale");

		final String op = request.getParameter("Op");

		switch (OPS.indexOf(op)) {
		case 0:
			// Both helpers are called unwrapped, giving bare members, and the braces here join
			// them into one object of the form {"likes":{...},"comments":{...}}.
			strReturn = "{" + getLikes(userId, entryId, false) + ","
					+ getComments(entryId, num, false) + "}";
			break;
		case 1:
			if (like) {
				// A like or comment may target an entry with no BOARD_ENTRIES row yet, so a stub
				// row owned by the actor is inserted first.
				if (!hasEntry(entryId)) {
					createStubEntry(entryId, actorId);
				}
				addLikeForEntry(entryId, userId, context, locale);
			} else {
				// Removal is keyed by LikeId; EntryId only goes to the news item deletion.
				delLikeForEntry(likeId, userId, entryId);
			}
			// The state is re-read after the write, so the client gets the current count even when
			// the write failed and was only logged.
			strReturn = getLikes(userId, entryId, true);
			break;
		case 2:
			if (!hasEntry(entryId)) {
				createStubEntry(entryId, actorId);
			}
			addComment(entryId, content, userId, context, locale);
			strReturn = getComments(entryId, num, true);
			break;
		case 3:
			// Only the caller's own comment is removed; the comment list is re-read whatever the
			// outcome.
			delComment(commentId, content, userId, entryId);
			strReturn = getComments(entryId, num, true);
			break;
		case 4:
			// Only the caller's own comment is changed; the list is re-read as for a delete.
			updateComment(commentId, content, userId);
			strReturn = getComments(entryId, num, true);
			break;
		default:
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"Invalid operation");
			return;
		}

		// Output reaches the client only here; an IllegalStateException from getComments or
		// getLikes skips it and propagates to the container.
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}

	/**
	 * Deletes a like only when its recommender is the person whose EXID is userId, so another
	 * user's LikeId removes nothing. The news item is deleted only when exactly one row went,
	 * keyed by the like id, which addLikeForEntry took from the news item it created.
	 */
	private void delLikeForEntry(final String likeId, final String userId,
			final String originalEntryId) {
		final String funcName = "delLikeForEntry";
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = datasource.getConnection();

				String sql = "Delete From HOMEPAGE"
						+ ".BOARD_RECOMMENDATIONS Where RECOMMENDATION_ID = ?"
						+ " And RECOMMENDER_ID = (Select PERSON_ID From HOMEPAGE"
						+ ".PERSON Where EXID = ?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, likeId);
				statement.setString(2, userId);
				final int i = statement.executeUpdate();

				// A count of 0 means no such like or not the user's, and the news item is then
				// left in place.
				if (i == 1) {
					OAuth.getOAuthManager().deleteNewsItem(userId, likeId,
							originalEntryId, true);
				}
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			}
			finally {
				// Statement is closed before its connection; a SQLException from either close is
				// handled by the outer catch.
				if (statement != null) {
					statement.close();
				}

				if (connection != null) {
					connection.close();
				}
			}
		}
		catch (final SQLException e) {
			// Reached only from the close calls in finally, because the inner catch already
			// handles every error from the body.
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
	}

	/**
	 * Creates the news item first because its returned id becomes RECOMMENDATION_ID; the row then
	 * points at the entry through the column chosen by getBoardEntryIdColumnName. Failures are
	 * only logged, and doGet still returns the re-read likes.
	 */
	private void addLikeForEntry(final String entryId, final String userId,
			final String contextStr, final String locale) {
		final String funcName = "addLikeForEntry";
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				final String activityStreamId = OAuth.getOAuthManager().createSecondaryNewsItem(
						entryId, true, userId, contextStr, locale);

				connection = datasource.getConnection();

				// With isConn55OrGreater the column list gains RECOMMENDER_ID_DISPLAY and the
				// values gain a sixth placeholder filled by the same PERSON lookup, giving 6
				// placeholders instead of 5; the flag is read again when binding below, and both
				// reads must agree.
				String sql = "Insert into "
						+ "HOMEPAGE"
						+ ".BOARD_RECOMMENDATIONS (RECOMMENDATION_ID,RECOMMENDER_ID,"
						+ getBoardEntryIdColumnName()
						+ ",SOURCE_TYPE,CREATION_DATE"
						+ (Utils4.isConn55OrGreater() ? ",RECOMMENDER_ID_DISPLAY"
								: "") + ")" + " Values(?," + "(Select "
						+ "PERSON_ID" + " From " + "HOMEPAGE"
						+ ".PERSON" + " Where " + "EXID" + " = ?),"
						+ "?,?,?"
						+ (Utils4.isConn55OrGreater() ? ",(Select "
								+ "PERSON_ID" + " From " + "HOMEPAGE"
								+ ".PERSON" + " Where " + "EXID" + " = ?)" : "")
						+ ")";

				statement = connection.prepareStatement(sql);
				statement.setString(1, activityStreamId);
				statement.setString(2, userId);
				statement.setString(3, entryId);
				// SOURCE_TYPE is always stored as 0 here.
				statement.setInt(4, 0);
				statement.setTimestamp(5, new Timestamp(System
						.currentTimeMillis()));

				// Binds the sixth placeholder only when the SQL above added it.
				if (Utils4.isConn55OrGreater()) {
					statement.setString(6, userId);
				}
				statement.executeUpdate();
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
			}
			finally {
				if (statement != null) {
					statement.close();
				}

				if (connection != null) {
					connection.close();
				}
			}
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}
	}

	/**
	 * Lists comments newest first, emitting at most num of them but counting all rows; with num=2
	 * and five comments, total is 5 and details holds the two newest. wrap adds outer braces when
	 * the result is returned alone rather than merged by doGet.
	 */
	private String getComments(final String entryId, final int num,
			final boolean wrap) {
		final String funcName = "getComments";

		StringBuilder commentStr = new StringBuilder();
		String strReturn = "";

		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = datasource.getConnection();

				String sql = " Select BC.COMMENT_ID as commentId" + ", "
						+ "PERSON.EXID"
						+ " as userId" + ", BC.CREATION_DATE as createdDate"
						+ ", BC.CONTENT as commentContent" + ", "
						+ "PERSON.DISPLAYNAME as "
						+ "displayName" + " From "
						+ "HOMEPAGE" + "."
						+ "BOARD_COMMENTS BC" + ", " + "HOMEPAGE"
						+ "." + "PERSON PERSON" + " Where "
						+ "BC.ENTRY_ID = ?"
						+ " And BC.ACTOR_UUID = "
						+ "PERSON.PERSON_ID" + " Order By BC.CREATION_DATE DESC";
				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, entryId);
				resultset = statement.executeQuery();

				commentStr.append("[");

				// Counts every comment, but only the first "num" are listed
				int count = 0;
				// Rows beyond num are still read so that the total covers every comment of the
				// entry.
				while (resultset.next()) {
					count++;
					if (count <= num) {
						String comment = "";
						// Content is read as a CLOB when isConn45OrGreater holds and otherwise as
						// a BLOB decoded from UTF-8, mirroring how addComment and updateComment
						// store it; a null column gives an empty string.
						if (Utils4.isConn45OrGreater()) {
							final Clob commentClob = resultset
									.getClob("commentContent");
							if (commentClob != null) {
								// Clob and Blob positions start at 1, and the int cast holds only
								// for lengths below 2^31.
								comment = commentClob.getSubString(1,
										(int) commentClob.length());
							}
						} else {
							final Blob commentBlob = resultset
									.getBlob("commentContent");
							if (commentBlob != null) {
								comment = new String(commentBlob.getBytes(1,
										(int) commentBlob.length()), "UTF-8");
							}
						}

						final String commentId = resultset
								.getString("commentId");
						final String userId = resultset.getString("userId");
						final String displayName = resultset
								.getString("displayName");

						final Date created = resultset.getTimestamp("createdDate");
						// A comma is added only from the second object on, since until then the
						// builder holds just "["; every string value passes through jsonEscape and
						// the timestamp is epoch milliseconds.
						commentStr.append((commentStr.length() > 1 ? "," : "")
								+ "{" + "\"id\":\"" + jsonEscape(commentId) + "\"," +
								"\"content\":\"" + jsonEscape(comment) + "\"," +
								"\"author\":{\"id\":\"" + jsonEscape(userId) + "\",\"displayName\":\""
								+ jsonEscape(displayName) + "\"}," +
								"\"timestamp\":" + created.getTime() + "}");
					}
				}
				commentStr.append("]");

				// For example, unwrapped with 3 comments and num=1 this gives
				// "comments":{"total":3,"details":[{...}]}; wrap encloses it in braces.
				strReturn = ((wrap ? "{" : "")
						+ "\"comments\":" + "{"
						+ "\"total\":" + count + "," + "\"details\":" + commentStr + "}"
						+ (wrap ? "}" : ""));
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
				// Any failure in the query or formatting is logged and rethrown, so the caller
				// never receives a partial list.
				throw new IllegalStateException(strLog, e);
			}
			finally {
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
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}

		return strReturn;
	}

	/**
	 * Collects every like on the entry with no limit, reports count and authors, and marks whether
	 * userId is among them. With three likes, one by userId, number is 3, me is true and myLike
	 * holds that like's id; with none by userId, me is false and myLike is "". If userId appears
	 * more than once, the last row read wins.
	 */
	private String getLikes(final String userId, final String entryId,
			final boolean wrap) {
		final String funcName = "getLikes";

		String strReturn = "";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {

				connection = datasource.getConnection();

				String sql = "Select BR.RECOMMENDATION_ID as likeId" + ", "
						+ "PERSON.EXID"
						+ " as recommenderId" + ", "
						+ "PERSON.DISPLAYNAME as "
						+ "recommenderName From "
						+ "HOMEPAGE" + "."
						+ "BOARD_RECOMMENDATIONS BR" + ","
						+ "HOMEPAGE" + "." + "PERSON PERSON"
						+ " Where BR." + getBoardEntryIdColumnName()
						+ " = ? And BR.RECOMMENDER_ID = "
						+ "PERSON.PERSON_ID";
				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, entryId);
				resultset = statement.executeQuery();

				int count = 0;
				boolean me = false;
				String myLikeId = "";
				String userIds = "";
				String likeId = null;
				while (resultset.next()) {
					count++;

					likeId = resultset.getString("likeId");

					final String likeUserId = resultset
							.getString("recommenderId");

					final String likeUserName = resultset
							.getString("recommenderName");

					// Author objects are joined with commas, the first one without.
					userIds += ((userIds.length() > 0 ? "," : "")
							+ "{\"id\":\"" + likeUserId + "\","
							+ "\"displayName\":\"" + likeUserName + "\"}");

					if (likeUserId.equals(userId)) {
						me = true;
						myLikeId = likeId;
					}
				}

				// The query has no ordering, so the authors array follows the order the database
				// returns rows.
				strReturn = ((wrap ? "{" : "")
						+ "\"likes\":" + "{"
						+ "\"number\":" + count + ","
						+ "\"me\":" + me + ","
						+ "\"myLike\":\"" + myLikeId + "\","
						+ "\"authors\":[" + userIds + "]" + "}"
						+ (wrap ? "}" : ""));
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
				// As in getComments, the error is logged and rethrown, and doGet does not catch
				// it.
				throw new IllegalStateException(strLog, e);
			}
			finally {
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
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog);
		}

		return strReturn;
	}

	/**
	 * The news item id returned by createSecondaryNewsItem is stored as both COMMENT_ID and
	 * ITEM_ID, so the item must exist before the insert; delComment later deletes the item by that
	 * same comment id.
	 */
	private void addComment(final String entryId, final String content,
			final String userId, final String contextStr, final String locale) {
		final String funcName = "addComment";
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {

				final String activityStreamId = OAuth.getOAuthManager()
						.createSecondaryNewsItem(entryId, false, userId, contextStr, locale);

				connection = datasource.getConnection();

				final long currentTime = System.currentTimeMillis();

				// PUBLISHED_ORDER is one more than the entry's highest, or 1 for its first
				// comment: with orders 1, 2 and 3 the new comment gets 4. The Case on COUNT turns
				// the MAX over no rows into 0 before adding 1.
				final String sql = "Insert into "
						+ "HOMEPAGE" + "."
						+ "BOARD_COMMENTS"
						+ "("
						+ "COMMENT_ID,"
						+ "ACTOR_UUID,"
						+ "CREATION_DATE,"
						+ "ITEM_ID,"
						+ "ENTRY_ID,"
						+ "CONTENT,"
						+ "UPDATE_DATE,"
						+ "PUBLISHED_ORDER)"
						+ " Values(?,(Select " + "PERSON_ID" + " From "
						+ "HOMEPAGE" + "."
						+ "PERSON"
						+ " Where " + "EXID" + " = ?),"
						+ "?,?,?,?,?,((Select Case When COUNT(*) = 0 Then 0 Else "
						+ "MAX(PUBLISHED_ORDER) END FROM "
						+ "HOMEPAGE" + "."
						+ "BOARD_COMMENTS"
						+ " Where "
						+ "ENTRY_ID"
						+ " = ?)) + 1)";

				statement = connection.prepareStatement(sql);
				statement.setString(1, activityStreamId);
				statement.setString(2, userId);
				// CREATION_DATE and UPDATE_DATE share one clock reading, so they are equal on
				// insert.
				statement.setTimestamp(3, new java.sql.Timestamp(currentTime));
				statement.setString(4, activityStreamId);
				statement.setString(5, entryId);
				// The storage format follows the same flag getComments reads with; the length is a
				// char count for the character stream but a UTF-8 byte count for the binary one,
				// and these differ for non-ASCII text, as "é" is 1 char but 2 bytes.
				if (Utils4.isConn45OrGreater()) {
					statement.setCharacterStream(6, new StringReader(content),
							content.length());
				} else {
					final byte[] commentBytes = content.getBytes("UTF-8");
					statement.setBinaryStream(6, new ByteArrayInputStream(
							commentBytes), commentBytes.length);
				}
				statement.setTimestamp(7, new java.sql.Timestamp(currentTime));
				statement.setString(8, entryId);
				statement.executeUpdate();
			} catch (final UnsupportedEncodingException e) {
				final String strLog = "Encoding Exception <"
						+ e.getLocalizedMessage() + ">";
				log.logp(java.util.logging.Level.SEVERE, clsName, funcName,
						strLog);
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(java.util.logging.Level.SEVERE, clsName, funcName,
						strLog);
			}
			finally {
				if (statement != null) {
					statement.close();
				}

				if (connection != null) {
					connection.close();
				}
			}
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(java.util.logging.Level.SEVERE, clsName, funcName, strLog);
		}
	}

	/**
	 * Replaces CONTENT and UPDATE_DATE only on a comment whose author is the person with EXID
	 * userId; another user's comment stays unchanged without any error. Unlike delComment, no news
	 * item is touched.
	 */
	private void updateComment(final String commentId, final String content, final String userId) {
		final String funcName = "updateComment";
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			// Computed before the inner try for the binary branch below, so an encoding failure
			// here goes to the last outer catch.
			final byte[] commentBytes = content.getBytes("UTF-8");

			try {
				connection = datasource.getConnection();

				final long currentTime = System.currentTimeMillis();

				final String sql = "Update "
						+ "HOMEPAGE" + "."
						+ "BOARD_COMMENTS"
						+ " Set CONTENT = ?, "
						+ "UPDATE_DATE = ? Where COMMENT_ID = ?"
						+ " And ACTOR_UUID = (Select PERSON_ID From HOMEPAGE"
						+ ".PERSON Where EXID = ?)";

				statement = connection.prepareStatement(sql);
				// Same format choice as addComment, so getComments reads the updated text back the
				// same way.
				if (Utils4.isConn45OrGreater()) {
					statement.setCharacterStream(1, new StringReader(content),
							content.length());
				} else {
					statement.setBinaryStream(1, new ByteArrayInputStream(
							commentBytes), commentBytes.length);
				}
				statement.setTimestamp(2, new java.sql.Timestamp(currentTime));
				statement.setString(3, commentId);
				statement.setString(4, userId);
				statement.executeUpdate();
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(java.util.logging.Level.SEVERE, clsName, funcName,
						strLog);
			}
			finally {
				if (statement != null) {
					statement.close();
				}

				if (connection != null) {
					connection.close();
				}
			}
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(java.util.logging.Level.SEVERE, clsName, funcName, strLog);
		} catch (final UnsupportedEncodingException e) {
			final String strLog = "Encoding Exception <"
					+ e.getLocalizedMessage() + ">";
			log.logp(java.util.logging.Level.SEVERE, clsName, funcName, strLog);
		}
	}

	/**
	 * Removes a comment only when its author matches userId, and when exactly one row went,
	 * deletes the news item with the comment id, which addComment took from that item.
	 */
	private void delComment(final String commentId, final String content,
			final String userId, final String originalEntryId) {
		final String funcName = "delComment";
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = datasource.getConnection();

				final String sql = "Delete From "
						+ "HOMEPAGE" + "."
						+ "BOARD_COMMENTS Where COMMENT_ID = ?"
						+ " And ACTOR_UUID = (Select PERSON_ID From HOMEPAGE"
						+ ".PERSON Where EXID = ?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, commentId);
				statement.setString(2, userId);
				final int i = statement.executeUpdate();

				if (i == 1) {
					OAuth.getOAuthManager().deleteNewsItem(userId, commentId,
							originalEntryId, true);
				}
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(java.util.logging.Level.SEVERE, clsName, funcName,
						strLog);
			}
			finally {
				if (statement != null) {
					statement.close();
				}

				if (connection != null) {
					connection.close();
				}
			}
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(java.util.logging.Level.SEVERE, clsName, funcName, strLog);
		}
	}

	/**
	 * True when any BOARD_ENTRIES row has this ENTRY_ID; a failure is logged and yields false,
	 * which leads doGet to try inserting a stub.
	 */
	private boolean hasEntry(final String entryId) {
		final String funcName = "hasEntry";

		boolean exists = false;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;

			try {
				connection = datasource.getConnection();

				String sql = " Select * From " + "HOMEPAGE"
						+ ".BOARD_ENTRIES Where ENTRY_ID = ?";
				sql = Utils.parseDBSpecificSQL(sql);
				statement = connection.prepareStatement(sql);
				statement.setString(1, entryId);
				resultset = statement.executeQuery();

				if (resultset.next()) {
					exists = true;
				}
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(java.util.logging.Level.SEVERE, clsName, funcName,
						strLog);
			}
			finally {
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
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(java.util.logging.Level.SEVERE, clsName, funcName, strLog);
		}

		return exists;
	}

	/**
	 * Inserts a minimal BOARD_ENTRIES row for an entry that has none, so likes and comments have a
	 * row to refer to. entryId fills ENTRY_ID, ITEM_ID and ITEM_URL, while CONTAINER_ID and
	 * ACTOR_UUID both come from the PERSON row whose EXID is userId, the ActorId parameter in
	 * doGet.
	 */
	private void createStubEntry(final String entryId, final String userId) {
		final String funcName = "createStubEntry";
		try {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = datasource.getConnection();
				final String sql = "Insert into "
						+ "HOMEPAGE" + "."
						+ "BOARD_ENTRIES"
						+ " ("
						+ "ENTRY_ID,"
						+ "SOURCE,"
						+ "ITEM_ID,"
						+ "ITEM_URL,"
						+ "CONTAINER_ID,"
						+ "CREATION_DATE,"
						+ "UPDATE_DATE,"
						+ "ACTOR_UUID,"
						+ "SL_IS_UPDATED,"
						+ "SL_IS_DELETED,"
						+ "SL_UPDATE_DATE,"
						+ "CONTENT"
						+ ")"
						+ " Values "
						+ "("
						+ "?,?,?,?,"
						+ "(Select " + "PERSON_ID" + " From "
						+ "HOMEPAGE" + ".PERSON" + " Where "
						+ "EXID" + " = ?),"
						+ "?,?,"
						+ "(Select " + "PERSON_ID" + " From "
						+ "HOMEPAGE" + ".PERSON" + " Where "
						+ "EXID" + " = ?),"
						+ "?,?,?,?"
						+ ")";

				// One clock reading serves CREATION_DATE, UPDATE_DATE and SL_UPDATE_DATE.
				final long currentTime = System.currentTimeMillis();
				statement = connection.prepareStatement(sql);
				statement.setString(1, entryId);
				statement.setString(2, KudosNewsGadget.APPLICATION_CONTEXT);
				statement.setString(3, entryId);
				statement.setString(4, entryId);
				statement.setString(5, userId);
				statement.setTimestamp(6, new java.sql.Timestamp(currentTime));
				statement.setTimestamp(7, new java.sql.Timestamp(currentTime));
				statement.setString(8, userId);
				// SL_IS_UPDATED and SL_IS_DELETED both start at 0.
				statement.setInt(9, 0);
				statement.setInt(10, 0);
				statement.setTimestamp(11, new java.sql.Timestamp(currentTime));
				// CONTENT is null when isConn45OrGreater holds, else an empty binary stream,
				// matching the column format each setting uses.
				if (Utils4.isConn45OrGreater()) {
					statement.setObject(12, null);
				} else {
					statement.setBinaryStream(12, new ByteArrayInputStream(
							new byte[] {}), 0);
				}
				statement.executeUpdate();
			} catch (final Exception e) {
				final String strLog = "Exception <" + e.getLocalizedMessage()
						+ ">";
				log.logp(java.util.logging.Level.SEVERE, clsName, funcName,
						strLog);
			}
			finally {
				if (statement != null) {
					statement.close();
				}

				if (connection != null) {
					connection.close();
				}
			}
		}
		catch (final SQLException e) {
			final String strLog = "2. Exception <" + e.getLocalizedMessage()
					+ ">";
			log.logp(java.util.logging.Level.SEVERE, clsName, funcName, strLog);
		}
	}

	// Connections 4.5 and later reference the board entry by ITEM_ID
	private String getBoardEntryIdColumnName() {
		// Used by both the like insert and the like query, so they address the same column.
		return (Utils4.isConn45OrGreater() ? "ITEM_ID" : "ENTRY_ID");
	}

	private static String jsonEscape(final String s) {
		if (s == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (final char c : s.toCharArray()) {
			if (c == '"' || c == '\\' || c < 0x20 || c == '<' || c == '>'
					|| c == '&' || c == '\'') {
				// Characters outside these sets, including surrogate halves of characters above
				// 0xFFFF, pass through unchanged.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
