/*
 * Tests the news gadget's likes and comments by calling KudosNewsGadget's methods directly. Each
 * action is checked against the entries SiteStandIn has recorded as posted. Setup makes one HTTP
 * request before any direct call. Each test uses its own entry id, so likes and comments on one
 * entry do not show up in another.
 */
package com.caldavel.servlets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;



import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

import stubs.SiteStandIn;

class KudosNewsGadgetTest {
	/**
	 * A JSON context describing an award by Bob Baker. Every like and comment passes it along,
	 * with the locale en.
	 */
	private static final String CONTEXT = "{\"type\":\"award\",\"award\":{\"name\":\"news award\",\"desc\":\"news desc\"},"
			+ "\"author\":{\"id\":\"guid-bob\",\"displayName\":\"Bob Baker\"}}";

	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
		// Behind the licence check the servlet answers nothing; the request also opens its data source
		assertEquals("", KudosServer.get("alice", "KudosNewsGadget?Op=GetLikesAndComments&EntryId=news-like&User=guid-alice&Number=5").body());
	}

	private static Object call(String method, Object... args) throws Exception {
		return KudosServer.call("KudosNewsGadget", method, args);
	}

	/**
	 * True when any recorded entry id ends in a colon followed by the given like or comment id.
	 */
	private static boolean posted(String id) {
		return SiteStandIn.getEntries().stream().anyMatch(e -> e.optString("id").endsWith(":" + id));
	}

	@Test
	void likeAndUnlike() throws Exception {
		// DoLike on an entry the board does not know yet
		assertFalse((Boolean) call("hasEntry", "news-like"));
		// The entry is created with guid-bob before alice likes it, and hasEntry is checked again
		// afterwards.
		call("createStubEntry", "news-like", "guid-bob");
		call("addLikeForEntry", "news-like", "guid-alice", CONTEXT, "en");
		assertTrue((Boolean) call("hasEntry", "news-like"));
		// Fetches the likes on the entry as seen by alice. number counts the likes, me is true
		// because alice is one of the likers, and myLike holds her like's id, which is used to
		// unlike and to find the posted entry.
		JSONObject likes = new JSONObject((String) call("getLikes", "guid-alice", "news-like", true)).getJSONObject("likes");
		assertEquals(1, likes.getInt("number"));
		assertTrue(likes.getBoolean("me"));
		assertEquals("Alice Able", likes.getJSONArray("authors").getJSONObject(0).getString("displayName"));
		String likeId = likes.getString("myLike");
		assertTrue(posted(likeId));

		// Unlike: the like and its news entry go
		call("delLikeForEntry", likeId, "guid-alice", "news-like");
		likes = new JSONObject((String) call("getLikes", "guid-alice", "news-like", true)).getJSONObject("likes");
		assertEquals(0, likes.getInt("number"));
		assertFalse(posted(likeId));
	}

	@Test
	void commentEditAndDelete() throws Exception {
		// Any comment stamped at or after one second before this call passes the timestamp check
		// below.
		long before = System.currentTimeMillis() - 1000;
		call("addComment", "news-comment", "first words", "guid-bob", CONTEXT, "en");
		JSONObject comments = new JSONObject((String) call("getComments", "news-comment", 5, true)).getJSONObject("comments");
		assertEquals(1, comments.getInt("total"));
		JSONObject comment = comments.getJSONArray("details").getJSONObject(0);
		assertEquals("first words", comment.getString("content"));
		assertEquals("guid-bob", comment.getJSONObject("author").getString("id"));
		assertTrue(comment.getLong("timestamp") >= before, comment.toString());
		String id = comment.getString("id");
		assertTrue(posted(id));

		// The edit is made by guid-bob, the same user who wrote the comment.
		call("updateComment", id, "second words", "guid-bob");
		comments = new JSONObject((String) call("getComments", "news-comment", 5, true)).getJSONObject("comments");
		assertEquals("second words", comments.getJSONArray("details").getJSONObject(0).getString("content"));

		// delComment takes the comment id, its current text, the author and the entry. Afterwards
		// total falls to 0 and the posted entry is gone.
		call("delComment", id, "second words", "guid-bob", "news-comment");
		comments = new JSONObject((String) call("getComments", "news-comment", 5, true)).getJSONObject("comments");
		assertEquals(0, comments.getInt("total"));
		assertFalse(posted(id));
	}
	@Test
	void commentWithQuotesAndMarkupIsListed() throws Exception {
		// Quotes, an ampersand and a line break must come back from getComments exactly as
		// written, not escaped.
		String words = "He said \"hi\" & left\nsecond line";
		call("addComment", "news-quotes", words, "guid-bob", CONTEXT, "en");
		JSONObject comments = new JSONObject((String) call("getComments", "news-quotes", 5, true)).getJSONObject("comments");
		JSONObject comment = comments.getJSONArray("details").getJSONObject(0);
		assertEquals(words, comment.getString("content"));
		// Deleting the comment afterwards leaves the news-quotes entry empty for later runs.
		call("delComment", comment.getString("id"), words, "guid-bob", "news-quotes");
	}
}
