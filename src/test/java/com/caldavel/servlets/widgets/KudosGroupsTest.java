/*
 * Drives the KudosGroups servlet as alice, using POSTs to change and expand groups and GETs for
 * the typeahead pickers. Group ids are KudosGroup followed by six digits. manageGroups takes its
 * id from Op=Max, while the other tests use fixed ids in the 6000xx range, and each test deletes
 * the groups and profile extension rows it made in finally blocks. Expansion turns a list of
 * people objects into a flat array of name and key pairs. The objects can be persons, communities,
 * files, groups and profile attributes.
 */
package com.caldavel.servlets.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caldavel.KudosServer;

class KudosGroupsTest {
	@BeforeAll
	static void start() throws Exception {
		KudosServer.start();
	}

	/**
	 * POSTs the name-value pairs in params to KudosGroups as alice and returns the body, which,
	 * depending on Op, is a JSON message, an id or a list.
	 */
	private static String groups(String... params) throws Exception {
		return KudosServer.post("alice", "KudosGroups", params).body();
	}

	/**
	 * Creates a group whose content array holds the given comma-joined objects and is empty for an
	 * empty string; id and name are pasted into the JSON unescaped, so they must not contain
	 * quotes.
	 */
	private static String group(String id, String name, String content) throws Exception {
		return groups("Op", "Create", "Id", id, "Content", "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"content\":[" + content + "]}");
	}

	/**
	 * GETs a picker query appended after Op= and returns only its items array as text, for exact
	 * comparison.
	 */
	private static String items(String query) throws Exception {
		return new JSONObject(KudosServer.get("alice", "KudosGroups?Op=" + query).body()).getJSONArray("items").toString();
	}

	/**
	 * Wraps the given people objects into one JSON array and asks the servlet to expand them into
	 * users.
	 */
	private static String expand(String... objects) throws Exception {
		return groups("Op", "GetContentFromPplObj", "Content", "[" + String.join(",", objects) + "]");
	}

	@Test
	void manageGroups() throws Exception {
		// The everyone group has the fixed id KudosGroup000000.
		assertEquals("KudosGroup000000", groups("Op", "GetEveryoneGroupId"));
		String id = groups("Op", "Max");
		String def = "{\"id\":\"" + id + "\",\"name\":\"test crew\",\"content\":[{\"type\":\"person\",\"key\":\"key-carol\",\"name\":\"Carol Clark\"}]}";
		try {
			assertEquals("{\"msg\":\"$LANG.GROUP_SAVED_SUCCESSFULLY.\"}", groups("Op", "Create", "Id", id, "Content", def));
			// a second Create with the same id (two admins took the same Max) is not saved, and says so
			assertEquals("{\"error\":\"$LANG.GROUP_NOT_SAVED.\"}", groups("Op", "Create", "Id", id, "Content", def));
			// Max moves on by one after the Create. For id KudosGroup000041, substring(10) is
			// 000041, adding one gives 42, and padding to six digits gives KudosGroup000042.
			assertEquals("KudosGroup" + String.format("%06d", Integer.parseInt(id.substring(10)) + 1), groups("Op", "Max"));
			assertEquals("{\"msg\":\"$LANG.GROUP_UPDATED_SUCCESSFULLY\"}", groups("Op", "Update", "Id", id, "Content", def.replace("test crew", "test crew 2")));
			String all = groups("Op", "Retrieve");
			// Retrieve lists the renamed group and ends with the built-in Everyone group, of type
			// Special with empty content.
			assertTrue(all.contains("\"test crew 2\"") && all.endsWith(",{\"id\":\"KudosGroup000000\",\"name\":\"Everyone\",\"type\":\"Special\",\"content\":[]}]"), all);
		} finally {
			// Delete runs in finally so a failed assertion still removes the group, and its reply
			// is checked as well.
			assertEquals("{\"msg\":\"$LANG.GROUP_DELETED_SUCCESSFULLY\"}", groups("Op", "Delete", "Id", id));
		}
		assertFalse(groups("Op", "Retrieve").contains("test crew"));
	}

	@Test
	void groupContainingItselfIsRefused() throws Exception {
		// The group exists, empty, before the Update tries to make it contain itself.
		group("KudosGroup600061", "test loop", "");
		try {
			String self = "{\"id\":\"KudosGroup600061\",\"name\":\"test loop\",\"content\":[{\"type\":\"group\",\"id\":\"KudosGroup600061\",\"name\":\"test loop\"}]}";
			// The update is refused when the content holds a group entry carrying the group's own
			// id.
			assertEquals("{\"error\":\"$LANG.SELF_REFERENCING_GROUP\"}", groups("Op", "Update", "Id", "KudosGroup600061", "Content", self));
		} finally {
			groups("Op", "Delete", "Id", "KudosGroup600061");
		}
	}

	@Test
	void pickers() throws Exception {
		// UserTypeAhead for key-alice with name a puts bob first, lists carol and leaves alice
		// herself out.
		String users = groups("Op", "UserTypeAhead", "Key", "key-alice", "Name", "a");
		assertTrue(users.startsWith("[{\"name\":\"Bob Baker\",\"key\":\"key-bob\"}") && users.contains("key-carol") && !users.contains("key-alice"), users);
		// The GetTA_ pickers treat a trailing * in name as a wildcard and return items of name
		// plus key or id; attribute ids join the profile column and the value with a colon, as in
		// PROF_SURNAME:Clark.
		assertTrue(items("GetTA_person&name=alice*").contains("{\"name\":\"Alice Able\",\"key\":\"key-alice\"}"));
		assertTrue(items("GetTA_community&name=sample*").contains("{\"name\":\"Sample Community\",\"id\":\"community-sample\"}"));
		assertTrue(items("GetTA_attribute&name=clark&subType=PROF_SURNAME").contains("{\"name\":\"Clark\",\"id\":\"PROF_SURNAME:Clark\"}"));
		group("KudosGroup600062", "test pickers", "");
		try (Connection connection = KudosServer.db(); Statement statement = connection.createStatement()) {
			// Gives bob a testOffice extension value for the extAttribute picker to find.
			statement.executeUpdate("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE) Values ('key-bob', 'testOffice', 'Dublin')");
			try {
				// %20 is the URL-encoded space in test pick*, and only the group created above
				// matches.
				assertEquals("[{\"name\":\"test pickers\",\"id\":\"KudosGroup600062\"}]", items("GetTA_group&name=test%20pick*"));
				// Extension attribute ids join the property id and the value with a colon.
				assertEquals("[{\"name\":\"Dublin\",\"id\":\"testOffice:Dublin\"}]", items("GetTA_extAttribute&name=dub*&subType=testOffice"));
			} finally {
				// The finally removes the row and the group even when an assertion fails.
				statement.executeUpdate("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'key-bob' And PROF_PROPERTY_ID = 'testOffice'");
				groups("Op", "Delete", "Id", "KudosGroup600062");
			}
		}
	}

	@Test
	void expandPeopleObjects() throws Exception {
		// test inner holds carol alone, so expanding it gives only carol.
		group("KudosGroup600063", "test inner", "{\"type\":\"person\",\"key\":\"key-carol\",\"name\":\"Carol Clark\"}");
		try (Connection connection = KudosServer.db(); Statement statement = connection.createStatement()) {
			statement.executeUpdate("Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE) Values ('key-carol', 'testDesk', 'D1')");
			try {
				String bob = "[{\"name\":\"Bob Baker\",\"key\":\"key-bob\"}]";
				String carol = "[{\"name\":\"Carol Clark\",\"key\":\"key-carol\"}]";
				// A community expands to its members minus the keys in excluded; with alice
				// excluded, only bob is left.
				assertEquals(bob, expand("{\"type\":\"community\",\"id\":\"community-sample\",\"name\":\"Sample Community\",\"excluded\":[\"key-alice\"]}"));
				// A file object carries its users inline and expands to them.
				assertEquals(bob, expand("{\"type\":\"file\",\"id\":\"test.csv\",\"name\":\"test.csv\",\"users\":[{\"key\":\"key-bob\",\"name\":\"Bob Baker\"}]}"));
				assertEquals(carol, expand("{\"type\":\"group\",\"id\":\"KudosGroup600063\",\"name\":\"test inner\"}"));
				// The id testDesk:D1 matches carol through the extension row added above.
				assertEquals(carol, expand("{\"type\":\"extAttribute\",\"id\":\"testDesk:D1\",\"name\":\"D1\"}"));
				assertEquals("[{\"name\":\"Alice Able\",\"key\":\"key-alice\"}]", expand("{\"type\":\"attribute\",\"id\":\"PROF_SURNAME:Able\",\"name\":\"Able\"}"));
				// Persons given as carol, bob, alice come back as alice, bob, carol, so the output
				// is reordered rather than kept in input order.
				assertEquals("[{\"name\":\"Alice Able\",\"key\":\"key-alice\"},{\"name\":\"Bob Baker\",\"key\":\"key-bob\"},{\"name\":\"Carol Clark\",\"key\":\"key-carol\"}]",
						expand("{\"type\":\"person\",\"key\":\"key-carol\",\"name\":\"Carol Clark\"}", "{\"type\":\"person\",\"key\":\"key-bob\",\"name\":\"Bob Baker\"}", "{\"type\":\"person\",\"key\":\"key-alice\",\"name\":\"Alice Able\"}"));
			} finally {
				statement.executeUpdate("Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'key-carol' And PROF_PROPERTY_ID = 'testDesk'");
				groups("Op", "Delete", "Id", "KudosGroup600063");
			}
		}
	}

	@Test
	void groupPickerPagesDoNotOverlap() throws Exception {
		group("KudosGroup600064", "test page a", "");
		group("KudosGroup600065", "test page b", "");
		try {
			// start is a zero-based offset and count a page size. Start 0 with count 1 returns
			// test page a, and start 1 with count 1 returns test page b, so consecutive pages
			// share no item.
			assertEquals("[{\"name\":\"test page a\",\"id\":\"KudosGroup600064\"}]", items("GetTA_group&name=test%20page*&start=0&count=1"));
			assertEquals("[{\"name\":\"test page b\",\"id\":\"KudosGroup600065\"}]", items("GetTA_group&name=test%20page*&start=1&count=1"));
		} finally {
			// One Delete takes several ids, comma-separated in Id.
			groups("Op", "Delete", "Id", "KudosGroup600064,KudosGroup600065");
		}
	}

	@Test
	void personGivenByIdOnly() throws Exception {
		// A person object with only a GUID id and no key is mapped to bob's key.
		assertEquals("[{\"name\":\"Bob Baker\",\"key\":\"key-bob\"}]", expand("{\"type\":\"person\",\"id\":\"guid-bob\",\"name\":\"Bob Baker\"}"));
	}
}
