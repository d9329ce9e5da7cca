/*
 * Gathers the application's compile-time constants in one place. These cover configuration and
 * storage key names, tag names for badge, metric and filter definitions, display values prefixed
 * with $LANG., default record ids, resource folder paths and schema version numbers. Several
 * values are text templates with angle-bracket placeholders such as <USERNAME> or <TIMESTAMP>, and
 * the PH_ constants name those placeholders. The SQL templates pair inserts with lookups that find
 * the inserted row again by the same column values, and the email and HTML templates render thanks
 * and badge messages from the same placeholders. The String and int fields are inlined into the
 * classes that use them, so a changed value reaches those classes only when they are recompiled.
 */
package com.caldavel.utils;

/**
 * Every member is public static final. The String and int fields initialised from literals or from
 * other constants are compile-time constants, while the two array fields are ordinary objects
 * whose elements final does not freeze.
 */
public class Cons {

	public static final int MAX_RECURSE_COUNT = 1000;
	
	public static final String BADGE_IMAGE_SERVLET = "BadgeGetImage";
	/**
	 * ALL_RECORDS and ENTIRE_NETWORK both hold "All", so a comparison against one also matches the
	 * other; ALL_TIME holds "ALL", which a case-sensitive equals does not match.
	 */
	public static final String ALL_RECORDS = "All";
	public static final String ALL_CATEGORIES = "$LANG.CATEGORY_ALL";
	public static final String PROFILES_CATEGORY = "$LANG.CATEGORY_PROFILES";
	public static final String COMMUNITIES_CATEGORY = "$LANG.CATEGORY_COMMUNITIES";
	public static final String ENTIRE_NETWORK = "All";
	
	public static final String BADGE_TYPE_RANK = "$LANG.TYPE_RANKS";
	public static final String BADGE_TYPE_BADGE = "$LANG.TYPE_BADGES";
	public static final String BADGE_TYPE_THANKS = "$LANG.TYPE_THANKS";
	public static final String BADGE_TYPE_AWARD = "$LANG.TYPE_AWARDS";
	
	public static final String KUDOS_RANK = "$LANG.KUDOS_RANK";
	public static final String KUDOS_BADGES = "$LANG.KUDOS_BADGES";
	
	public static final String PROGRESS_BAR_KEYWORD = "progress";
	

	
	public static final String OVERALL_RANK_CATEGORY= "$LANG.CATEGORY_OVERALL_RANK";
	
	
	public static final String SERVLET_HOST_ATTR_NAME = "com.ibm.websphere.servlet.application.host";
	
	public static final String INSERT_FILE_NAME = "InsertDefaults";

	public static final int ENGINE_WAIT_TIMEOUT = 30;
	
	public static final String ALL_TIME = "ALL";
	
	public static final int CACHE_EXPIRY_TIME_LIMIT = 10;
	
	public static final int MAX_NEWS_BATCH_SIZE = 100;
	
	public static final int MAX_PROF_SEARCH_RETURN_SIZE = 100;
	
	public static final String BADGE_ZERO_SCORES = "BadgeZeroScores";
	
	public static final String RANK_ZERO_SCORES = "RankZeroScores";
	
	/**
	 * A charset name that the standard Java charset lookup accepts on every Java platform.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * The four award-from levels are distinct consecutive ints from 0 to 3, in the order
	 * anonymous, me, static user, SQL; any stored or switched-on value depends on these exact
	 * numbers.
	 */
	public static final int  AWARD_FROM_LEVEL_ANONYMOUS = 0;
	public static final int  AWARD_FROM_LEVEL_ME = 1;
	public static final int  AWARD_FROM_LEVEL_STATIC_USER = 2;
	public static final int  AWARD_FROM_LEVEL_SQL = 3;
	
	/**
	 * The PH_ constants are the tokens that appear in the templates below, and each must be
	 * replaced at every occurrence. DISCOVERY_SQL, for example, contains <USERNAME> and
	 * <USERFROMGUID> several times, so replacing only the first match would leave the rest as
	 * literal text in the SQL.
	 */
	public static final String PH_BADGE_NAME = "<BADGENAME>";
	/**
	 * Its token is <USERNAME>, the same text the SQL and HTML templates use for the displayed user
	 * name, so replacing this constant fills all those spots.
	 */
	public static final String PH_DISPLAY_NAME = "<USERNAME>";
	public static final String PH_USER_FROM_GUID = "<USERFROMGUID>";
	public static final String PH_USER_TO_GUID = "<USERTOGUID>";
	public static final String PH_USER_HOMEPAGE_UUID = "<USERUUID>";
    public static final String PH_USER_FROM_HOMEPAGE_UUID = "<USER1UUID>";
    public static final String PH_USER_TO_HOMEPAGE_UUID = "<USER2UUID>";
	/**
	 * The templates place <TIMESTAMP> without quotes, so its replacement must be a complete SQL
	 * timestamp expression or a quoted literal. The lookup queries compare CREATION_DATE or
	 * DATETIME_STAMP to it for equality, so an insert and its lookup must receive identical text.
	 */
	public static final String PH_TIME_STAMP = "<TIMESTAMP>";
	public static final String PH_BADGE_DESC = "<BADGEDESC>";
	public static final String PH_NEWS_MSG = "<NEWSMESSAGE>";
	public static final String PH_BADGE_MSG = "<BADGEMESSAGE>";
	public static final String PH_NOTIFICATION_SUBJECT = "";
	public static final String PH_NOTIFICATION_ID = "<NOTIFICATIONID>";
	public static final String PH_STORY_ID = "<STORYID>";
	/**
	 * Its text matches the reader-id placeholder in NEWSFEED_SQL_2 character for character, so the
	 * two must change together or that spot is no longer filled.
	 */
	public static final String PH_NETWORK_CONTACT_UUID = "<NETWORKCONTACTUUID";
	public static final String PH_BADGE_IMAGE_ID = "<BADGEIMAGEID>";
	public static final String PH_THANKEE_NAME = "<THANKEENAME>";
	public static final String PH_THANKER_NAME = "<THANKERNAME>";
	/**
	 * Built by compile-time concatenation with BADGE_IMAGE_SERVLET, so with the current value the
	 * image URL reads <KUDOS_APPLICATION_URL>/BadgeGetImage?id=<BADGEIMAGEID>. Filling it needs
	 * PH_KUDOS_APPLICATION_URL, PH_BADGE_IMAGE_ID, PH_BADGE_NAME and PH_BADGE_DESC.
	 */
	public static final String BADGE_DETAILS_HTML = "<img height=\"60\" src=\"<KUDOS_APPLICATION_URL>/"+BADGE_IMAGE_SERVLET+"?id=<BADGEIMAGEID>\" style=\"margin-right:10px\"><b><BADGENAME></b> - <BADGEDESC>";
	public static final String PH_THANKS_MSG = "<THANKSMESSAGE>";
	public static final String PH_NOTIFICATION_HTML = "<NOTIFICATIONHTML>";
	public static final String PH_USER_KEY = "<USERKEY>";
	public static final String PH_USER_TO_KEY = "<USERTOKEY>";
	public static final String PH_PROF_TAG_ID = "<PROF_TAG_ID>";
	public static final String PH_THANKS_BADGE_PARAM = "<THANKSBADGEPARAM>";
	public static final String PH_PROF_TAG = "<PROF_TAG>";
	public static final String PH_IMAGE_STYLE = "<PH_IMAGE_STYLE>";
	public static final String THANKS_DETAILS_HTML = "<b>\"<THANKSMESSAGE>\"</b><br><img height=\"40\" style=\"margin:8px 10px 0 0\" src=\"<KUDOS_APPLICATION_URL>/"+BADGE_IMAGE_SERVLET+"?id=<BADGEIMAGEID>\"><span class=\"lotusMeta\"><b><BADGENAME></b> - <BADGEDESC></span>";
	/**
	 * Identical to THANKS_DETAILS_HTML except for a leading <br> and a 10px bottom margin on the
	 * image, so a change to their shared parts must be made in both.
	 */
	public static final String THANKS_NOTIFY_MESSAGE = "<br><b>\"<THANKSMESSAGE>\"</b><br><img height=\"40\" style=\"margin:8px 10px 10px 0\" src=\"<KUDOS_APPLICATION_URL>/"+BADGE_IMAGE_SERVLET+"?id=<BADGEIMAGEID>\"><span class=\"lotusMeta\"><b><BADGENAME></b> - <BADGEDESC></span>";
	public static final String PH_SENDER_NAME = "<PH_SENDER_NAME>";
	
	
	/**
	 * Every value, including the tag id, comes from a placeholder inside single quotes. A
	 * substituted value must not contain an unescaped single quote, or the literal ends early and
	 * the statement fails.
	 */
	public static final String TAGS_SQL = "INSERT INTO EMPINST.PEOPLE_TAG (PROF_TAG_ID, PROF_SOURCE_KEY, PROF_TARGET_KEY, PROF_TAG) "+
 " Values( '<PROF_TAG_ID>', '<USERKEY>', '<USERTOKEY>', '<PROF_TAG>')";
	
	/**
	 * New ids are negative numbers stored as text. The subquery takes the rows whose
	 * NEWS_RECORDS_ID starts with '-', casts those ids to int, subtracts one from their minimum
	 * and trims the CHAR(16) result; with no such rows MIN is null and '-1' is used. For example,
	 * existing ids '-1' and '-7' give a minimum of -7, so the new id is '-8'. The same subquery
	 * also fills EVENT_RECORD_UUID and NEWS_STORY_ID.
	 */
	public static final String DISCOVERY_SQL = "INSERT INTO HOMEPAGE.NR_NEWS_DISCOVERY (NEWS_RECORDS_ID, EVENT_NAME, SOURCE, CONTAINER_ID, CONTAINER_NAME, CONTAINER_URL, ENTRY_NAME, ENTRY_URL, ENTRY_ATOM_URL, CREATION_DATE, BRIEF_DESC, IS_BRIEF_DESC_RTL, ACTOR_UUID, EVENT_RECORD_UUID, TAGS, META_TEMPLATE, TEXT_META_TEMPLATE, ITEM_ID, ITEM_CORRELATION_ID, N_COMMENTS, N_RECOMMANDATIONS, GROUP_TYPE, NEWS_STORY_ID, IS_COMMUNITY_STORY) "
+" VALUES ((Select Case When NextVal is Null Then '-1' Else NextVal End From (Select RTRIM(CAST((MIN(CAST(NEWS_RECORDS_ID as int)) -1) as CHAR(16))) As NextVal From HOMEPAGE.NR_NEWS_DISCOVERY Where NEWS_RECORDS_ID Like '-%') subquery)," 
+"'profiles.status.updated','profiles',NULL,'<USERNAME>','/html/profileView.do?userid=<USERFROMGUID>','<USERNAME>','/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>','/atom/profile.do?userid=<USERTOGUID>',<TIMESTAMP>,'<NOTIFICATIONHTML>',0,"
+"NULL,"
+"(Select Case When NextVal is Null Then '-1' Else NextVal End From (Select RTRIM(CAST((MIN(CAST(NEWS_RECORDS_ID as int)) -1) as CHAR(16))) As NextVal From HOMEPAGE.NR_NEWS_DISCOVERY Where NEWS_RECORDS_ID Like '-%') subquery),"
+"NULL,"
+"'profiles.status.updated<::>0<::>\\{actorProfiles\\}?=?<span class=\"vcard\"><a class=\"fn url\" title=\"{{info.template.profileImageLinkTitle,,<USERNAME>}}\" href=\"{[<profiles>]}/html/profileView.do?userid=<USERFROMGUID>\"><span class=\"photo\" src=\"{[<profiles>]}/photo.do?userid=<USERFROMGUID>\" alt=\"{{info.template.photoAltText,,<USERNAME>}}\" style=\"display : none\"></span><USERNAME></a><span class=\"x-lconn-userid\" style=\"display : none\"><USERFROMGUID></span></span><::>\\{profileStatusEntry\\}?=?<span class=\"profiles entry\"><NEWSMESSAGE></span><::>',"
+"'profiles.status.updated<::>0<::>\\{actorProfiles\\}?=?<USERNAME><::>\\{profileStatusEntry\\}?=?<NEWSMESSAGE><::>'," +
"NULL," +
"NULL," +
"0," +
"0," +
"0," +
"(Select Case When NextVal is Null Then '-1' Else NextVal End From (Select RTRIM(CAST((MIN(CAST(NEWS_RECORDS_ID as int)) -1) as CHAR(16))) As NextVal From HOMEPAGE.NR_NEWS_DISCOVERY Where NEWS_RECORDS_ID Like '-%') subquery),"
+"0)";
	
	/**
	 * Unlike DISCOVERY_SQL, the caller supplies the story id through <STORYID>, which fills
	 * STORY_ID, ITEM_ID and EVENT_RECORD_UUID; <USERUUID> fills CONTAINER_ID and ACTOR_UUID. In
	 * the meta templates each Java "\\{" becomes a backslash and a brace in the SQL text, and the
	 * parts are separated by <::>. The HTML template wraps <NEWSMESSAGE> in a span, while the text
	 * template uses it bare.
	 */
	public static final String NEWSFEED_SQL_1 = "INSERT INTO HOMEPAGE.NR_STORIES (STORY_ID, EVENT_NAME, SOURCE, CONTAINER_ID, CONTAINER_NAME, CONTAINER_URL, ITEM_NAME, ITEM_URL, ITEM_ATOM_URL, ITEM_ID, ITEM_CORRELATION_ID, CREATION_DATE, BRIEF_DESC, ACTOR_UUID, EVENT_RECORD_UUID, TAGS, META_TEMPLATE, TEXT_META_TEMPLATE, R_META_TEMPLATE, R_TEXT_META_TEMPLATE, N_COMMENTS, N_RECOMMANDATIONS, IS_COMMUNITY_STORY, ITEM_CORRELATION_NAME) "  
			+" VALUES ('<STORYID>','profiles.status.updated','profiles','<USERUUID>','<USERNAME>','/html/profileView.do?userid=<USERFROMGUID>','<USERNAME>','/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>','/atom/profile.do?userid=<USERTOGUID>','<STORYID>',NULL,<TIMESTAMP>,'<NOTIFICATIONHTML>','<USERUUID>','<STORYID>',NULL,"+
			"'profiles.status.updated<::>0<::>\\{actorProfiles\\}?=?<span class=\"vcard\"><a class=\"fn url\" title=\"{{info.template.profileImageLinkTitle,,<USERNAME>}}\" href=\"{[<profiles>]}/html/profileView.do?userid=<USERFROMGUID>\"><span class=\"photo\" src=\"{[<profiles>]}/photo.do?userid=<USERFROMGUID>\" alt=\"{{info.template.photoAltText,,<USERNAME>}}\" style=\"display : none\"></span><USERNAME></a><span class=\"x-lconn-userid\" style=\"display : none\"><USERFROMGUID></span></span><::>\\{profileStatusEntry\\}?=?<span class=\"profiles entry\"><NEWSMESSAGE></span><::>',"+
			"'profiles.status.updated<::>0<::>\\{actorProfiles\\}?=?<USERNAME><::>\\{profileStatusEntry\\}?=?<NEWSMESSAGE><::>',"+
			"NULL,"+
			"NULL,"+
			"0,"+
			"0,"+
			"0,"+
			"NULL)";
	
	/**
	 * Adds a per-reader row for a story, with its row id derived as in DISCOVERY_SQL: the next
	 * negative id of this table. CREATION_DATE reuses the date of rows already stored for the same
	 * STORY_ID and falls back to <TIMESTAMP> only when none exist, so every reader row of one
	 * story carries one date. The outer select reads HOMEPAGE.PERSON for <USERUUID>; if that
	 * person row is absent it yields no row and the date becomes null.
	 */
	public static final String NEWSFEED_SQL_2 = "INSERT INTO HOMEPAGE.NR_COMM_PERSON_STORIES (COMM_PER_STORY_ID, COMM_PER_READER_ID, CONTAINER_ID, ITEM_ID, RESOURCE_TYPE, CATEGORY_TYPE, CREATION_DATE, SOURCE, STORY_ID) "+
			" Values( (Select Case When NextVal is Null Then '-1' Else NextVal End From (Select RTRIM(CAST((MIN(CAST(COMM_PER_STORY_ID as int)) -1) as CHAR(16))) As NextVal From HOMEPAGE.NR_COMM_PERSON_STORIES Where COMM_PER_STORY_ID Like '-%') subquery),"+
			" '<NETWORKCONTACTUUID', '<USERUUID>', '<STORYID>', 10, 2, " +
			"(Select Case When (Select CREATION_DATE from HOMEPAGE.NR_COMM_PERSON_STORIES Where STORY_ID = '<STORYID>' Group by CREATION_DATE) Is Null Then <TIMESTAMP> Else (Select CREATION_DATE from HOMEPAGE.NR_COMM_PERSON_STORIES Where STORY_ID = '<STORYID>' Group by CREATION_DATE) End from HOMEPAGE.PERSON Where PERSON_ID = '<USERUUID>')," +
			" 'profiles', '<STORYID>')";
	
	/**
	 * Returns one column, id. It combines the colleague ids stored for the user in NR_NETWORK with
	 * the PERSON_ID of every follow on a resource whose CONTAINER_ID is the user. UNION drops
	 * duplicates, so someone who is both a colleague and a follower appears once.
	 */
	public static final String NEWSFEED_SQL_3 = "Select COLLEAGUE_ID as id From HOMEPAGE.NR_NETWORK Where PERSON_ID = '<USERUUID>' UNION "+
			"Select PERSON_ID as id From HOMEPAGE.NR_FOLLOWS Inner Join (Select RESOURCE_ID from HOMEPAGE.NR_RESOURCE Where CONTAINER_ID = '<USERUUID>') Res On HOMEPAGE.NR_FOLLOWS.RESOURCE_ID = Res.RESOURCE_ID";
	
	/**
	 * The caller supplies NOTIFICATION_ID. Source and type are both the literal 'KudosEngine',
	 * which NOTIFY_LOOKUP_SQL filters on. NUM_RECIPIENTS is fixed at 1, with <USER1UUID> as sender
	 * and <USER2UUID> as the only recipient.
	 */
	public static final String NOTIFY_SQL_1 = "INSERT INTO HOMEPAGE.NT_NOTIFICATION (NOTIFICATION_ID,NOTIFICATION_SOURCE,NOTIFICATION_TYPE,DATETIME_STAMP,SUBJECT,MESSAGE,CONTAINER_NAME,CONTAINER_URL,ITEM_NAME,ITEM_URL,NUM_RECIPIENTS,IS_DELETED,PRIMARY_ACTION_URL,SECONDARY_ACTION_URL,SENDER_ID,FIRST_RECIPIENT_ID) "+
			"VALUES('<NOTIFICATIONID>','KudosEngine','KudosEngine',<TIMESTAMP>,'','<BADGEMESSAGE>','',NULL,'<BADGENAME>',NULL,1,0,NULL,NULL,'<USER1UUID>','<USER2UUID>')";
	
	/**
	 * Links the same <NOTIFICATIONID> to <USER2UUID>, the recipient named in NOTIFY_SQL_1. The row
	 * id is this table's next negative ID from the MIN-minus-one subquery, or '-1' when no
	 * negative id exists yet.
	 */
	public static final String NOTIFY_SQL_2 = "INSERT INTO HOMEPAGE.NT_NOTIFICATION_RECIPIENT (ID,NOTIFICATION_ID,RECIPIENT_ID,IS_DELETED) "+
			"VALUES((Select Case When NextVal is Null Then '-1' Else NextVal End From (Select RTRIM(CAST((MIN(CAST(ID as Int)) -1) as CHAR(16))) As NextVal From HOMEPAGE.NT_NOTIFICATION_RECIPIENT Where ID Like '-%') subquery),'<NOTIFICATIONID>','<USER2UUID>',0)";
	
	/**
	 * Finds a DISCOVERY_SQL row by the values that template wrote, because its negative id is
	 * computed inside the insert statement and the caller never sees it. It must be filled with
	 * the same replacements, including <THANKSBADGEPARAM> and the exact <TIMESTAMP>, or it matches
	 * nothing; rows with identical values all come back.
	 */
	public static final String DISCOVERY_LOOKUP_SQL = "SELECT NEWS_RECORDS_ID From HOMEPAGE.NR_NEWS_DISCOVERY  Where CONTAINER_NAME = '<USERNAME>' And CONTAINER_URL = '/html/profileView.do?userid=<USERFROMGUID>' And ENTRY_NAME = '<USERNAME>' And ENTRY_URL = '/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>' And ENTRY_ATOM_URL = '/atom/profile.do?userid=<USERTOGUID>' And BRIEF_DESC = '<NOTIFICATIONHTML>' And CREATION_DATE = <TIMESTAMP>";
	
	/**
	 * Selects STORY_ID by the columns NEWSFEED_SQL_1 writes, the fixed EVENT_NAME included, so it
	 * returns the ids of stories with the same user, text, target and time.
	 */
	public static final String NEWSFEED_LOOKUP_SQL = "SELECT STORY_ID FROM HOMEPAGE.NR_STORIES  Where EVENT_NAME = 'profiles.status.updated' And CONTAINER_ID = '<USERUUID>' And CONTAINER_NAME = '<USERNAME>' And CONTAINER_URL = '/html/profileView.do?userid=<USERFROMGUID>' AND BRIEF_DESC = '<NOTIFICATIONHTML>' And ACTOR_UUID = '<USERUUID>' And ITEM_URL = '/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>' And ITEM_NAME = '<USERNAME>' And ITEM_ATOM_URL = '/atom/profile.do?userid=<USERTOGUID>' And CREATION_DATE = <TIMESTAMP>";
	
	/**
	 * Matches the literals and placeholders of NOTIFY_SQL_1. A change to that insert's source,
	 * type, message, badge name, users or timestamp must be mirrored here, or the inserted row is
	 * no longer found.
	 */
	public static final String NOTIFY_LOOKUP_SQL = "SELECT NOTIFICATION_ID FROM HOMEPAGE.NT_NOTIFICATION Where NOTIFICATION_SOURCE = 'KudosEngine' And NOTIFICATION_TYPE = 'KudosEngine' And MESSAGE = '<BADGEMESSAGE>' And ITEM_NAME = '<BADGENAME>' And SENDER_ID = '<USER1UUID>' And FIRST_RECIPIENT_ID = '<USER2UUID>' And DATETIME_STAMP = <TIMESTAMP>";
	
	/**
	 * Several of the tag names that follow share text: BADGE_NAME_TAG and METRIC_NAME_TAG are both
	 * NAME, BADGE_MSG_TAG and PROGRESS_MESSAGE_TAG are both MESSAGE, and METRIC_SQL_TAG and
	 * FILTER_SQL_TAG are both SCORESQL. Changing one constant moves only its own users to the new
	 * name.
	 */
	public static final String USER_RANK_START_TAG = "FROMUSERRANK";
	public static final String USER_RANK_END_TAG = "TOUSERRANK";
	public static final String BADGE_DEF_TAG = "BADGEDEFINITION";
	public static final String ID_ATTR = "id";
	public static final String LOW_LIMIT_TAG = "SCORELOWLIMIT";
	public static final String HIGH_LIMIT_TAG = "SCOREHIGHLIMIT";
	public static final String STARTDATE_TAG = "STARTDATE";
	public static final String ENDDATE_TAG = "ENDDATE";
	public static final String NOTIFY_TAG = "NOTIFY";
	public static final String NEWSFEED_TAG = "NEWSFEED";
	public static final String METRICS_TAG = "METRICS";
	public static final String METRIC_SCORE_TAG = "SCORE";
	public static final String METRIC_IDENTITY_TAG = "IDENTITY";
	public static final String METRIC_MAX_POINTS_TAG = "MAXPOINTS";
	public static final String METRIC_WEIGHT_TAG = "WEIGHT";
	public static final String METRIC_DEF_TAG = "METRICDEFINITION";
	public static final String SUB_METRIC_DEF_TAG = "SUBMETRICDEFINITION";
	public static final String METRIC_DATA_SOURCE_TAG = "SCORESQLDATASOURCE";
	public static final String METRIC_SQL_TAG = "SCORESQL";
	public static final String AWARDED_BADGE_TAG = "AWARDEDBADGE";
	public static final String AWARD_DATE = "AWARDDATE";
	public static final String EXPIRY_DATE = "EXPIRY_DATE";
	public static final String AWARDED_STRUC_TAG = "AWARDEDBADGESTRUCTURE";
	public static final String RECIPIENT_KEY_TAG = "RECIPIENT_KEY";
	public static final String BADGE_CAT_TAG = "CATEGORY";
	public static final String BADGE_TYPE_TAG = "BADGETYPE";
	public static final String BADGE_NAME_TAG = "NAME";
	public static final String BADGE_IMAGE_TAG = "IMAGEID";
	public static final String BADGE_DESCR_TAG = "DESCRIPTION";
	public static final String METRIC_NAME_TAG = "NAME";
	public static final String BADGE_MSG_TAG = "MESSAGE";
	public static final String FILTERS_TAG = "FILTERS";
	public static final String TYPE_TAG = "TYPE";
	public static final String BADGE_VALIDITY_TAG = "VALIDITY";
	public static final String SUB_TYPE_TAG = "SUBTYPE";
	/**
	 * Starts with a space so it can be appended straight after other SQL text. It groups by
	 * Recipient_Key, the column the outer selects below return next to their aggregate.
	 */
	public static final String METRIC_SQL_GROUP_BY_CLAUSE = " Group By Recipient_Key";
	public static final String FILTER_DEF_TAG = "FILTERDEFINITION";
	public static final String METRIC_SUB_TYPE_SUM = "$LANG.SUB_TYPE_SUM";
	/**
	 * Both outer selects end with "From " and read Content.Recipient_Key and Content.ContentID, so
	 * the appended text must be a row source that exposes those two columns, followed by the alias
	 * that BASE_METRIC_ALIAS supplies with its leading space. The count form gives the number of
	 * rows per recipient, while the sum form adds up their ContentID values.
	 */
	public static final String BASE_METRIC_OUTER_COUNT_SELECT = "Select Content.Recipient_Key, Count(Content.ContentID) As Score From ";
	public static final String BASE_METRIC_OUTER_SUM_SELECT = "Select Content.Recipient_Key, Sum(Content.ContentID) As Score From ";
	public static final String BASE_METRIC_ALIAS = " Content";
	public static final String METRIC_TYPE_SCORE = "";
	public static final String METRIC_TYPE_BASE = "$LANG.METRIC_TYPE_BASE";
	public static final String FILTER_TYPE_TIME = "$LANG.FILTER_TYPE_TIME";
	public static final String FILTER_TYPE_COMMUNITY = "$LANG.FILTER_TYPE_COMMUNITY";
	public static final String FILTER_TYPE_GENERIC = "$LANG.FILTER_TYPE_GENERIC";
	public static final String FILTER_SQL_TAG = "SCORESQL";
	public static final String FILTER_PARAMS_TAG = "PARAMS";
	public static final String FILTER_PARAM_TAG = "PARAM";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String METRIC_TYPE_RANK_AGGREGATE = "$LANG.METRIC_TYPE_RANK_AGGREGATE";
	public static final String PROGRESS_CONFIG_TAG = "PROGRESSCONFIG";
	public static final String PROGRESS_MESSAGE_TAG = "MESSAGE";
	public static final String OPTIMUM_SCORE_TAG = "OPTIMUM";
	public static final String METRIC_LEVEL_TAG = "LEVEL";
	public static final String GROUP_TAG = "GROUPS";
	public static final String AWARDEE_GROUPS_TAG = "AWARDEE";
	public static final String BADGE_INTENT_TAG = "INTENT";
	public static final String BADGE_ALLOWANCE_TAG = "ALLOWANCE";
	public static final String CONTENT_IDS_TAG = "CONTENT_IDS";
	
	public static final String OPTIONAL_METRIC_TAG = "OPTIONALMETRIC";
	public static final String BADGE_LEVEL_TAG = "RANK";
	public static final String BADGE_ORDER_TAG = "ORDER";
	/**
	 * These name the result columns of the outer selects; JDBC lookups of result columns by name
	 * ignore case, so Recipient_KEY finds Recipient_Key.
	 */
	public static final String RECIPIENT_KEY_COL = "Recipient_KEY";
	public static final String SCORE_COL = "Score";
	public static final String FROM_USER_KEY = "FROMKEY";
	public static final String FROM_USER_NAME = "FROMNAME";
	public static final String BADGE_FROM_TAG = "FROMVALUE";
	public static final String BADGE_FROM_TYPE_TAG = "FROMTYPE";
	public static final String DECERTIFIED = "Decertified";
	public static final String DEFAULT_MIME = "image/png";
	public static final String DELETED = "Deleted";
	public static final String BADGE_TEXT_EXT_KEY = "BadgeText";
	public static final String ACTIVE = "Active";
	public static final String DEFAULT = "Default";
	public static final String ENGINE_RUNNING = "running";
	public static final String ENGINE_ENDED = "completed";
	public static final String DEFAULT_LOCALE = "default";
	public static final String KUDOS_RANKS_FOLDER_NAME = "KudosRanks";
	
	
	public static final String PROF_KEY = "PROF_KEY";
	public static final String PROF_SOURCE_UID = "PROF_SOURCE_UID";
	public static final String PROFILE_EXTENSIONS = "EMPINST.PROFILE_EXTENSIONS";
	public static final String EMPLOYEE = "EMPINST.EMPLOYEE";
	public static final String EMPLOYEE_ROLE_MAP = "EMPINST.EMP_ROLE_MAP";
	public static final String BOARD_COMMENTS = "HOMEPAGE.BOARD_COMMENTS";
	public static final String PERSON_TABLE = "HOMEPAGE.PERSON";
	public static final String BOARD_RECOMMENDATIONS = "HOMEPAGE.BOARD_RECOMMENDATIONS";
	public static final String BOARD_ENTRIES = "HOMEPAGE.BOARD_ENTRIES";
	public static final String PROF_GUID = "PROF_GUID";
	
	/**
	 * Each prefix ends in an underscore, so a key built as prefix plus id, such as Awarded_ plus
	 * Badge100000, reads Awarded_Badge100000.
	 */
	public static final String AWARDED_PREFIX = "Awarded_";
	public static final String THANKS_RECEIVED_PREFIX = "Received_";
	public static final String THANKS_GIVEN_PREFIX = "Given_";
	/**
	 * The metric, filter, category, image and badge defaults each have a DESIGN_DEFAULT_ partner
	 * with a different number.
	 */
	public static final String DEFAULT_METRIC_ID = "Metric100000";
	public static final String DESIGN_DEFAULT_METRIC_ID = "Metric050001";
	public static final String DESIGN_DEFAULT_FILTER_ID = "Filter050001";
	public static final String DEFAULT_FILTER_ID = "Filter100000";
	public static final String DEFAULT_CATEGORY_ID = "Category100000";
	public static final String DESIGN_DEFAULT_CATEGORY_ID = "Category050001";
	/**
	 * DESIGN_DEFAULT_GROUP_ID and DEFAULT_GROUP_ID hold the same id, so the two cannot be told
	 * apart by value; EVERYONE_GROUP_ID is a separate id.
	 */
	public static final String DESIGN_DEFAULT_GROUP_ID = "KudosGroup000001";
	public static final String DEFAULT_GROUP_ID = "KudosGroup000001";
	public static final String EVERYONE_GROUP_ID = "KudosGroup000000";
	public static final String DEFAULT_ENGINE_RECORD_ID = "KudosEngine_0000001";
	public static final String DEFAULT_IMAGE_ID = "Image100000";
	public static final String DESIGN_DEFAULT_IMAGE_ID = "Image050001";
	public static final String DEFAULT_BADGE_ID = "Badge100000";
	public static final String DESIGN_DEFAULT_BADGE_ID = "Badge050001";
	
	public static final String BADGE_IMAGE_KEY = "BadgeImage";
	public static final String METRIC_KEY = "MetricDefinition";
	/**
	 * Built by compile-time concatenation, so METRIC_STRUCTURE is MetricDefinitionStructure.
	 * BADGE_STRUCTURE and FILTER_STRUCTURE follow the same pattern, and each changes whenever its
	 * base key does.
	 */
	public static final String METRIC_STRUCTURE = METRIC_KEY+"Structure";
	public static final String BADGE_KEY = "BadgeDefinition";
	public static final String BADGE_STRUCTURE = BADGE_KEY+"Structure";
	public static final String CATEGORY_IMAGE_KEY = "CategoryImage";
	
	public static final String REMAIN_STRUC_KEY = "RemainingBadgeStructure";
	public static final String ENGINE_RECORD_KEY = "KudosEngineRecord";
	public static final String ENGINE_REQUEST_KEY = "KudosEngineRunRequest";
	public static final String COMM_ENGINE_REQUEST_KEY = "KudosCommEngineRunRequest";
	public static final String FILTER_KEY = "FilterDefinition";
	public static final String FILTER_STRUCTURE = FILTER_KEY+"Structure";
	public static final String KUDOS_COMMUNITIES_KEY = "KudosCommunitiesToRank";
	public static final String PROGRESS_CONFIG_KEY = "KudosProgressConfig";
	public static final String PROGRESS_MESSAGES_KEY = "KudosProgressMessages";
	public static final String PROFILES_STATS_DIR_PATH_KEY = "KudosProfilesStatsPath";
	public static final String PROFILES_STATS_DIR_WAS = "PROFILES_STATS_DIR";
	public static final String KUDOS_ANALYTICS_DIR_PATH_KEY = "KudosAnalyticsPath";
	public static final String KUDOS_ANALYTICS_DIR_WAS = "KUDOS_ANALYTICS_DIR";
	public static final String AWARDED_STRUC_KEY = "AwardedBadgeStructure";
	public static final String DEFAULTS_UPLOADED = "KudosDefaultsUploaded";
	public static final String GROUP_KEY = "KudosGroup";
	public static final String CATEGORY_INFO_KEY = "KudosCategoryInfo";
	public static final String KUDOS_CONFIG_KEY = "KudosConfig";
	public static final String KUDOS_ADVANCED_CONFIG_KEY = "KudosAdvancedConfig";
	public static final String KUDOS_ANALYTICS_DASHBOARD_INSTANCE = "KudosAnalyticsDashboardInstance";
	public static final String KUDOS_EMAIL_PREF = "KudosEmailPref";
	public static final String KUDOS_ENGINE_HISTORY_LIMIT_KEY = "KudosEngineHistoryLimit";
	public static final String EXCLUDED_GROUPS_KEY = "KudosRanksExGroups";
	public static final String KUDOS_RANKS_INACTIVE_OPT = "KudosRanksInactiveUsersOpt";
	public static final String KUDOS_BADGES_INACTIVE_OPT = "KudosBadgesInactiveUsersOpt";
	public static final String KUDOS_START_DATE_KEY = "KudosStartDate";
	public static final String KUDOS_LOCALE_KEY = "KudosLocale";
	public static final String KUDOS_NOTIFY_PREF_KEY = "KudosNotifyPref";
	public static final String KUDOS_RANK_TIME_INTERVALS = "KudosRankTimeIntervals";
	public static final String AWARD_INTERVAL_KEY = "KudosAwardInterval";
	
	/**
	 * Lists ten keys, those declared just above from KUDOS_EMAIL_PREF to AWARD_INTERVAL_KEY, in
	 * that order. final fixes only the array reference, so its elements can still be reassigned
	 * and every caller must treat the array as read-only.
	 */
	public static final String[] OLD_CONFIG_KEYS = {KUDOS_EMAIL_PREF,KUDOS_ENGINE_HISTORY_LIMIT_KEY,EXCLUDED_GROUPS_KEY,KUDOS_RANKS_INACTIVE_OPT,
		KUDOS_BADGES_INACTIVE_OPT,KUDOS_START_DATE_KEY,KUDOS_LOCALE_KEY,KUDOS_NOTIFY_PREF_KEY,KUDOS_RANK_TIME_INTERVALS,AWARD_INTERVAL_KEY};
	
	/**
	 * Within this class these four tokens appear only in the email templates below, next to the
	 * shared ones such as <USERTOGUID> and <THANKSMESSAGE>.
	 */
	public static final String PH_PROFILES_URL = "<PROFILES_URL>";
	public static final String PH_EMAIL_TITLE = "<EMAILTITLE>";
	public static final String PH_OPEN_THIS_ITEM = "<OPENTHISITEM>";
	public static final String PH_EMAIL_FOOTER = "<EMAILFOOTER>";
	
	/**
	 * The image source cid:image refers to a mail part whose Content-ID is image, so a message
	 * using this markup must attach that part. <PH_IMAGE_STYLE> sits inside the style attribute
	 * after the margin rule, so its replacement must be CSS declarations.
	 */
	public static final String THANKS_EMAIL_DETAILS_HTML = "<br><b>\"<THANKSMESSAGE>\"</b><br><img style=\"margin:8px 10px 10px 0;<PH_IMAGE_STYLE>\" src=\"cid:image\"><span style=\"color: #666666;font-size:0.9em;\"><b><BADGENAME></b> - <BADGEDESC></span>";
	/**
	 * Plain-text twin of THANKS_EMAIL_TEMPLATE_HTML: it uses the same placeholders except
	 * <PH_IMAGE_STYLE> and <USERFROMGUID>, and breaks lines with \n, so values put into it should
	 * be plain text, not HTML.
	 */
	public static final String THANKS_EMAIL_TEMPLATE_PLAIN = "<THANKERNAME> <EMAILTITLE>\n\n\"<THANKSMESSAGE>\"\n\n<BADGENAME> - <BADGEDESC>\n\n................................................\n<OPENTHISITEM>: [<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>]\n\n................................................\n<EMAILFOOTER>";
	/**
	 * Links the thanker's name to the profile of <USERFROMGUID>, and the open-item link to
	 * <USERTOGUID> plus <THANKSBADGEPARAM>. Its middle block repeats THANKS_EMAIL_DETAILS_HTML
	 * inside a div, so a layout change there must be made in both.
	 */
	public static final String THANKS_EMAIL_TEMPLATE_HTML = "<div style='font-size:1.1em; background-color:#E8F0FB;padding:10px;margin:10px 0;'><a href='<PROFILES_URL>/html/profileView.do?userid=<USERFROMGUID>'><THANKERNAME></a> <EMAILTITLE></div>"+
			"<div><br><b>\"<THANKSMESSAGE>\"</b><br><img style=\"margin:8px 10px 10px 0;<PH_IMAGE_STYLE>\" src=\"cid:image\"><span style=\"color: #666666;font-size:0.9em;\"><b><BADGENAME></b> - <BADGEDESC></span></div>"+
			"<br><div style='background-color:#efefef;padding:10px;margin:10px 0;'><a href='<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>'><font size='2' color='#0060a0'><u><OPENTHISITEM></u></font></a></div>"+
			"<p><font size='2' color='#a2a2a2'><EMAILFOOTER></font></p>"; 
	public static final String BADGE_EMAIL_DETAILS_HTML = "<br><b><BADGEMESSAGE></b><br><img style=\"margin:8px 10px 10px 0;<PH_IMAGE_STYLE>\" src=\"cid:image\"><span style=\"color: #666666;font-size:0.9em;\"><b><BADGENAME></b> - <BADGEDESC></span>";
	/**
	 * Badge counterpart of the plain thanks template: it quotes <BADGEMESSAGE>, names no sender,
	 * and links to <USERTOGUID> without <THANKSBADGEPARAM>.
	 */
	public static final String BADGE_EMAIL_TEMPLATE_PLAIN = "<EMAILTITLE>\n\n\"<BADGEMESSAGE>\"\n\n<BADGENAME> - <BADGEDESC>\n\n................................................\n<OPENTHISITEM>: [<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID>]\n\n................................................\n<EMAILFOOTER>";
	/**
	 * Same layout as the thanks HTML email, but its title carries no sender link. Its middle block
	 * repeats BADGE_EMAIL_DETAILS_HTML, which sets <BADGEMESSAGE> in bold without the quotes the
	 * plain version adds.
	 */
	public static final String BADGE_EMAIL_TEMPLATE = "<div style='font-size:1.1em; background-color:#E8F0FB;padding:10px;margin:10px 0;'><EMAILTITLE></div>"+
			"<div><br><b><BADGEMESSAGE></b><br><img style=\"margin:8px 10px 10px 0;<PH_IMAGE_STYLE>\" src=\"cid:image\"><span style=\"color: #666666;font-size:0.9em;\"><b><BADGENAME></b> - <BADGEDESC></span></div>"+
			"<br><div style='background-color:#efefef;padding:10px;margin:10px 0;'><a href='<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID>'><font size='2' color='#0060a0'><u><OPENTHISITEM></u></font></a></div>"+
			"<p><font size='2' color='#a2a2a2'><EMAILFOOTER></font></p>"; 
	public static final String BADGE_EMAIL_TAG = "EMAIL";
	
	public static final String HSQLDB_FOLDERNAME = "KudosData";
	public static final String KUDOS_DB_REQ_KEY = "KudosDataStoreRequest";
	
	public static final String SERVER_URL_KEY = "KudosConnectionsServerName";

	public static final String PH_APP_NAME = "<APP_NAME>";
	
	/**
	 * The _DEST and DEFAULT_ paths begin with a slash, while CUSTOM_DIR_NAME, CUSTOM_IMAGE_DIR and
	 * CUSTOM_DEFAULTS_DIR_NAME are bare folder names without one. The three groups pair up as
	 * strings, images and properties.
	 */
	public static final String LANG_FILES_DEST = "/lang/nls";
	public static final String DEFAULT_LANG_DIR = "/defaultLang";
	public static final String CUSTOM_DIR_NAME = "KudosStrings";
	public static final String IMAGE_FILES_DEST = "/images";
	public static final String DEFAULT_IMAGE_DIR = "/defaultImages";
	public static final String CUSTOM_IMAGE_DIR = "KudosImages";
	public static final String DEFAULTS_FILES_DEST = "/WEB-INF/classes/com/caldavel/properties";
	public static final String DEFAULT_DEFAULTS_DIR = "/defaultProperties";
	public static final String CUSTOM_DEFAULTS_DIR_NAME = "KudosProperties";
	
	
	public static final String DEFAULT_DATA_PATH = "/WEB-INF/DefaultData";
	
	public static final String PH_SERVER_NAME = "<SERVER_NAME>";
	public static final String PH_SERVER_URL = "<SERVER_URL>";
	public static final String PH_SECURE_SERVER_URL = "<SECURE_SERVER_URL>";
	public static final String PH_KUDOS_APPLICATION_URL = "<KUDOS_APPLICATION_URL>";
	
	/**
	 * The schema numbers rise in the same order as the aliases below, but CONN55 and CONN6 both
	 * hold 55, so a check on schema version alone cannot tell those two apart.
	 */
	public static final int CONN3_SCHEMA_VER=30;
	public static final int CONN4_SCHEMA_VER=33;
	public static final int CONN45_SCHEMA_VER=36;
	public static final int CONN5_SCHEMA_VER=46;
	public static final int CONN55_SCHEMA_VER=55;
	public static final int CONN6_SCHEMA_VER=55;
	
	/**
	 * The aliases are distinct consecutive ints from 0 to 5 in the same order as the schema
	 * constants, so comparing aliases by size keeps that order and also separates the two entries
	 * that share schema 55.
	 */
	public static final int CONN3_VERSION_ALIAS = 0;
	public static final int CONN4_VERSION_ALIAS = 1;
	public static final int CONN45_VERSION_ALIAS = 2;
	public static final int CONN5_VERSION_ALIAS = 3;
	public static final int CONN55_VERSION_ALIAS = 4;
	public static final int CONN6_VERSION_ALIAS = 5;
	
	
	/**
	 * Joins each event in F_TRX_EVENTS to its source, scope, item type and event operation through
	 * comma joins with equality conditions, so an event lacking any matching dimension row is left
	 * out. DATE, DAY, WEEK, MONTH and YEAR split EVENT_TS into separate columns. The text ends
	 * inside the Where clause with no trailing space, so appended conditions must begin with a
	 * space and And.
	 */
	public static final String METRICS_BASE_SQL_PREDEFINED_REPORTS = "Select fe.ID, fe.USER_ID as userId, ds.TYPE as source, dsc.TYPE as scope, di.TYPE as itemType, do.TYPE as eventType, fe.COMMUNITY_ID as communityId, DATE(fe.EVENT_TS) as theDate, DAY(fe.EVENT_TS) as theDay, WEEK(fe.EVENT_TS) as theWeek, MONTH(fe.EVENT_TS) as theMonth, YEAR(fe.EVENT_TS) as theYear "+
			"From METRICS.F_TRX_EVENTS fe, METRICS.D_SOURCE ds, METRICS.D_SCOPE dsc, METRICS.D_ITEM_TYPE di, METRICS.D_EVENT_OP do Where fe.SOURCE_ID"+
			"=ds.ID And fe.SCOPE_ID=dsc.ID And fe.ITEM_TYPE_ID=di.ID And fe.EVENT_OP_ID=do.ID";
	
	/**
	 * Extends the report query with the user's UUID from F_TRX_USERS, the community UUID from
	 * D_COMMUNITY, the item UUID and the raw timestamp. The extra equality joins also drop events
	 * with no matching user or community row. deviceOS and deviceType are the constant 'N/A' in
	 * every row, and like the report query the text ends inside the Where clause.
	 */
	public static final String METRICS_BASE_SQL_DATA_VIEW = "Select fe.ID as eventId, fe.USER_ID as metricsUserId, fu.UUID as userId, ds.TYPE as source, dsc.TYPE as scope, fe.ITEM_UUID as itemId, di.TYPE "+
			"as itemType, do.TYPE as eventType, dc.UUID as communityId, DATE(fe.EVENT_TS) as theDate, DAY(fe.EVENT_TS) as theDay, WEEK(fe.EVENT_TS) as theWeek, MONTH(fe.EVENT_TS) as theMonth, YEAR(fe.EVENT_TS) as theYear, fe.EVENT_TS as theTimestamp,'N/A' as deviceOS,'N/A'" +
			" as deviceType From METRICS.F_TRX_EVENTS fe, METRICS.D_SOURCE ds, METRICS.D_SCOPE dsc, METRICS.D_ITEM_TYPE di, METRICS.F_TRX_USERS fu, METRICS.D_EVENT_OP do, METRICS.D_COMMUNITY dc Where fe.SOURCE_ID"+
			"=ds.ID And fe.SCOPE_ID=dsc.ID And fe.ITEM_TYPE_ID=di.ID And fe.USER_ID=fu.ID And fe.EVENT_OP_ID=do.ID And fe.COMMUNITY_ID=dc.ID";
	
	/**
	 * Twelve source names: ALL first, then the rest in alphabetical order. Like OLD_CONFIG_KEYS,
	 * its elements stay writable despite final.
	 */
	public static final String[] ANALYTICS_SOURCES = {"ALL","ACTIVITIES","BLOGS","BOOKMARKS","COMMUNITIES","FILES", "FORUMS","HOMEPAGE","IDEATIONBLOG","MEDIAGALLERY","PROFILES","WIKIS"};
	
	public static final String SQL_EXCEPTIONS_FILE_PREFIX = "SQLExceptions";

}
