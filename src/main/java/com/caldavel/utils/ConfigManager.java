/*
 * Holds the application's settings as two JSON documents, a main config and an advanced config,
 * each stored as one blob row in EMPINST.PROFILE_EXTENSIONS whose PROF_DATA_TYPE column carries
 * the millisecond time of the last save. A lazily built singleton caches both documents. getConfig
 * and getAdvancedConfig reload a document when it is missing or empty, older than five minutes, or
 * when the stored save time differs from the one last read. Loading fills absent keys with
 * defaults: from constants for the main config, and from a JSON structure resource for the
 * advanced one. An empty main row is filled by migrating legacy single-value records. Static typed
 * getters read one key through the singleton and fall back to a default, while saveConfig and
 * saveAdvancedConfig write a new blob, refresh the cache and, for the main config, reset the
 * dependent processes named by flags.
 */
package com.caldavel.utils;

import com.caldavel.engine.scheduler.ScheduledProcessManager;
import com.caldavel.properties.KudosProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, created by getConfigManager, and every static accessor below reaches
 * the cached documents through it.
 */
public class ConfigManager {
	private static ConfigManager cm = null;
	private static final Logger log = Logger.getLogger(ConfigManager.class.getName());
	private static final String clsName = "Kudos_" + ConfigManager.class.getSimpleName();
	/**
	 * Volatile so a reader on another thread sees a fully built object, because updateConfig fills
	 * defaults into a local object before publishing it here.
	 */
	private volatile JSONObject config = null;
	private JSONObject advancedConfig = null;
	/**
	 * Age after which a cached document is reloaded regardless of the database, 5 * 60 * 1000 =
	 * 300,000 ms.
	 */
	private static final int CACHE_EXPIRY = 5;//minutes 
	
	/**
	 * Key names inside the stored JSON documents; which document a key is read from is chosen by
	 * each getter's isAdvancedConfig argument, not by the key.
	 */
	public static final String BADGE_INACTIVE_OPT = "badgesInactiveOpt";
	public static final String RANK_INACTIVE_OPT = "ranksInactiveOpt";
	public static final String EMAIL_BADGE_PREF = "emailBadgePref";
	public static final String EMAIL_PREF = "emailPref";
	public static final String ENGINE_HISTORY_LIMIT = "engineHistoryLimit";
	public static final String START_DATE = "rankContentStartDate";
	public static final String EXCLUDE_GROUPS = "rankExcludeGroups";
	public static final String LOCALE = "defaultLang";
	public static final String NOTIFY_NEWS = "notifyAndNewsPref";
	public static final String RANK_TIME_INTERVALS = "rankTimeIntervals";
	public static final String AWARD_INTERVAL = "awardInterval";
	private static final String COMMUNITY_AWARD_INTERVAL = "communityAwardInterval";
	private static final String ANALYTICS_INTERVAL = "analyticsInterval";
	public static final String AWARD_START_DATE = "awardStartDate";
	private static final String COMMUNITY_AWARD_START_DATE = "communityAwardStartDate";
	private static final String ANALYTICS_START_DATE = "analyticsStartDate";
	private static final String THANKS_CALENDAR_OPT = "thanksCalendarOpt";
	private static final String THANKS_ALLOWANCE = "thanksAllowance";
	private static final String INCLUDE_NON_TIME_METRICS_PREF = "EngineIncludeNonTimeMetrics";
	private static final String TIME_PARAM_FOR_RANK_AGG = "timeParamForRankAggs";
	/**
	 * Radio option 0 means non-time metrics are included; includeNonTimeMetrics compares the
	 * stored position against 0.
	 */
	private static final int INCLUDE_NON_TIME_METRICS_RADIO_POSITION = 0; 
	private static final String EMAIL_SENDER_ADDRESS = "emailSenderAddress";
	private static final String APPLICATION_NAME= "kudosApplicationName";
	public static final String EXTERNAL_BADGES_EXCLUDE = "externalUsersBadgesExclude";
	public static final String EXTERNAL_COMMUNITY_RANKS_EXCLUDE = "externalUsersCommunityRanksExclude";
	public static final String EXTERNAL_THANKS_LOOKUP = "externalUsersThanksLookup";
	public static final String	PARTICIPATION_OPT = "participation";
	public	static final String	PARTICIPATION_ENABLED = "enabled";
	public	static final String	PARTICIPATION_PROFILE = "profile";
	public	static final String	PARTICIPATION_FEATURES = "features";
	public	static final String	PARTICIPATION_BADGES = "badges";
	/**
	 * Fallback returned by getParticipation when the main config has no participation object. The
	 * same instance is handed to every caller, so modifying it would change the default seen by
	 * all later callers.
	 */
	private static final JSONObject DEFAULT_PARTICIPATION_CONFIG = new JSONObject();
	static {
		try {
			DEFAULT_PARTICIPATION_CONFIG.put(PARTICIPATION_ENABLED, false);
			DEFAULT_PARTICIPATION_CONFIG.put(PARTICIPATION_PROFILE, 2);
			DEFAULT_PARTICIPATION_CONFIG.put(PARTICIPATION_FEATURES, false);
			DEFAULT_PARTICIPATION_CONFIG.put(PARTICIPATION_BADGES, false);
		} catch ( JSONException e ) {
			// If a put fails, the default is left partly filled; participationEnabled still
			// answers false for a missing enabled key.
			log.logp(Level.SEVERE, clsName, "DEFAULT_PARTICIPATION_CONFIG", e.getLocalizedMessage(), e);
		}
	}
	
	public static final boolean DEFAULT_INACTIVE_OPT = true;
	public static final boolean DEFAULT_EMAIL_PREF = true;
	public static final int DEFAULT_ENGINE_HISTORY_LIMIT = 30;
	public static final long DEFAULT_START_DATE = 0;
	public static final String DEFAULT_EXCLUDE_GROUPS = "";
	public static final String DEFAULT_LOCALE = "en";
	public static final boolean DEFAULT_NOTIFY_NEWS = true;
	/**
	 * Minutes, as are the other interval defaults; getAwardTimerDetails turns 1440 into 1440 * 60
	 * * 1000 = 86,400,000 ms, one day.
	 */
	public static final long DEFAULT_AWARD_INTERVAL = 1440;
	private static final long DEFAULT_COMMUNITY_AWARD_INTERVAL = 1440;
	private static final long DEFAULT_ANALYTICS_INTERVAL = 1440;
	public static final String DEFAULT_RANK_TIME_INTERVALS = "30,180,ALL";
	private static final boolean DEFAULT_CALENDAR_OPT = false;
	private static final boolean DEFAULT_INCLUDE_NON_TIME_METRICS = false;
	private static final int DEFAULT_TIME_PARAM_FOR_RANK_AGGS = 0;
	private static final String DEFAULT_SENDER_ADDRESS = "Kudos@no-reply.com";
	public static final String DEFAULT_APPLICATION_NAME= "Kudos";
	
	/**
	 * The first two stamps are save times read from each row's PROF_DATA_TYPE column and compared
	 * by hasConfigChanged. The cache stamps record when each document was last loaded into memory
	 * and drive the five-minute expiry.
	 */
	private long configUpdateTimeStamp = 0;
	private long cacheUpdateTimeStamp = 0;
	private long advancedConfigUpdateTimeStamp = 0;
	private long advancedCacheUpdateTimeStamp = 0;
	private static final String[] INSERT_COL_NAMES = {"PROF_KEY", "PROF_PROPERTY_ID", "PROF_DATA_TYPE"};
	/**
	 * Shared static arrays: insertConfigRecord and insertAdvancedConfigRecord overwrite slot 2,
	 * the PROF_DATA_TYPE value, in place on every call.
	 */
	private static String[] insertValues = {"KudosConfig", "KudosConfig", "0"};
	private static String[] advancedInsertValues = {"KudosAdvancedConfig", "KudosAdvancedConfig", "0"};
	private static final String[] UPDATE_COL_NAMES = {"PROF_KEY", "PROF_PROPERTY_ID"};
	/**
	 * An empty row whose save time is older than this many minutes is filled with content; a
	 * younger empty row is only read again.
	 */
	private static final int UPDATE_TIME_LIMIT = 5;//minutes
	/**
	 * Row identifiers matched by saveConfigToDB, where PROF_KEY and PROF_PROPERTY_ID both equal
	 * the row name.
	 */
	private static String[] updateValues = {"KudosConfig", "KudosConfig"};
	private static String[] advancedUpdateValues = {"KudosAdvancedConfig", "KudosAdvancedConfig"};
	private final String[] DEL_COL_NAMES = {"PROF_KEY", "PROF_PROPERTY_ID"};
	
	private ConfigManager() {
		// Both documents load eagerly with init set, which may create the rows on first run. The
		// update methods catch and log their own errors, so a database failure does not stop
		// construction.
		updateConfig(true); //Retrieving config details from database.
		updateAdvancedConfig(true);
	}
	
	//Singleton class
	public static synchronized ConfigManager getConfigManager() {
		if(cm == null) {
			cm = new ConfigManager();
		}
		return cm;
	}
	
	public JSONObject getConfig() {
		boolean cacheExpired = (System.currentTimeMillis() - cacheUpdateTimeStamp) 
				> CACHE_EXPIRY*60*1000;
		
		// Conditions are checked left to right, so a null config skips the database query. A
		// non-null, fresh cache still queries the row's save time on every call, so a save made
		// outside this instance is picked up on the next read. An empty object forces a reload
		// each time.
		if(config == null || cacheExpired || hasConfigChanged("KudosConfig", configUpdateTimeStamp) || config.length() == 0) { 
			updateConfig(false);
		}
		return config;
	}
	
	private boolean hasConfigChanged(String key, long expected) {
		// Reads the PROF_DATA_TYPE column holding the millisecond save time; any difference,
		// earlier or later, counts as a change.
		long newTimeStamp = Utils.parseLong(Utils.getColumn(key, key, "PROF_DATA_TYPE"));
		
		if(expected != newTimeStamp) {
			return true;
		} else {
			return false;
		}
	}
	
	//Assign details from db to a JSON object.
	private void updateConfig(boolean init) {
		String funcName = "updateConfig";
		try {		
			// One-element array used as an out parameter: getBlobStr writes the row's save time
			// into slot 0.
			Long[] timeStamp = {0L};
			
			String configStr = Utils.getBlobStr("KudosConfig", "KudosConfig", timeStamp, false);
			configUpdateTimeStamp = timeStamp[0];
			
			// An empty blob means the row is new or was never written. With init true, a
			// successful silent insert means this instance created the row. Otherwise an existing
			// row whose save time is before now minus 300,000 ms is treated as left empty. Either
			// case migrates the legacy values into it.
			if(configStr.length() == 0) {
				if((init && insertConfigRecord(null, true)) ||
					(configUpdateTimeStamp > 0 &&
					configUpdateTimeStamp < System.currentTimeMillis()-(UPDATE_TIME_LIMIT*60*1000))) {
					
					configStr = getOldConfig();
					
					if(configStr != null && configStr.length() > 0) {
						boolean saved = saveConfigToDB(configStr, updateValues);
						
						if(saved) {
							// Legacy records are deleted only after the migrated blob is stored,
							// so a failed save leaves them for the next attempt.
							deleteOldConfigRecords();
						}
					}
				} else { //get row again, just in case
					configStr = Utils.getBlobStr("KudosConfig", "KudosConfig", timeStamp, false);
				}
			}
			// An empty string yields an empty object rather than a parse error, so the defaults
			// below still apply. This local shadows the field until it is published.
			JSONObject config =  configStr.length() == 0 ? new JSONObject() : new JSONObject(configStr);
			
			//Initializing values that do not exist.
			
			if(!config.has(AWARD_INTERVAL)) {
				config.put(AWARD_INTERVAL, DEFAULT_AWARD_INTERVAL);
			}
			if(!config.has(AWARD_START_DATE)) {
				config.put(AWARD_START_DATE, Utils.getDefaultAwardStartDate());
			}
			if(!config.has(COMMUNITY_AWARD_INTERVAL)) {
				config.put(COMMUNITY_AWARD_INTERVAL, DEFAULT_COMMUNITY_AWARD_INTERVAL);
			}
			if(!config.has(COMMUNITY_AWARD_START_DATE)) {
				config.put(COMMUNITY_AWARD_START_DATE, Utils.getDefaultAwardStartDate());
			}
			if(!config.has(ANALYTICS_INTERVAL)) {
				config.put(ANALYTICS_INTERVAL, DEFAULT_ANALYTICS_INTERVAL);
			}
			if(!config.has(ANALYTICS_START_DATE)) {
				config.put(ANALYTICS_START_DATE, Utils.getDefaultAwardStartDate());
			}
			
			// Published only after all defaults are in place, so readers of the volatile field
			// never see a half-filled object.
			this.config = config;
			// Taken again from timeStamp, which the second read may have changed. This also
			// replaces the value insertConfigRecord set, so after a migration the next
			// hasConfigChanged sees the later save time and reloads the migrated blob.
			configUpdateTimeStamp = timeStamp[0];
			cacheUpdateTimeStamp = System.currentTimeMillis();
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+ e.getLocalizedMessage(), e);
		}
	}
	
	private void deleteOldConfigRecords() {
		// Each legacy record uses the same string as PROF_KEY and PROF_PROPERTY_ID. The log
		// records whether exactly one row was removed; a missing row is not treated as an error.
		for(String key:Cons.OLD_CONFIG_KEYS) {
			int deleted = Utils.deleteFromTable("EMPINST.PROFILE_EXTENSIONS", DEL_COL_NAMES, new String[] {key, key}, null);
			
			log.logp(Level.INFO, clsName, "deleteOldConfigRecords:", "Delete record for " + key + ":" + (deleted == 1));
		}
	}
	
	/**
	 * Returns a message key string describing the outcome. flags name follow-up actions and may be
	 * null.
	 */
	public static String saveConfig(String configStr, String[] flags) {
		String strReturn =  "$LANG.PREF_NOT_UPDATED_MSG";
		try {
			// Parsed only to reject malformed JSON before writing; a parse error is caught below
			// and the not-updated message is returned.
			new JSONObject(configStr);
			
			boolean success = saveConfigToDB(configStr, updateValues);
			
			if(success) {
				strReturn =  "$LANG.PREF_UPDATED_MSG.";
				// The cache is refreshed before the flag actions, so any config read made during
				// the resets sees the saved values.
				getConfigManager().updateConfig(false);
				
				if(flags != null) {
					List<String> flagsList = Arrays.asList(flags);
					
					// Each flag is matched by exact, case-sensitive name. Unknown flags are
					// ignored, and several may apply in one call.
					if(flagsList.indexOf("RankTimeIntervals") != -1) {
						Utils.resetRankData();
						strReturn =  "$LANG.RANK_TIME_INTERVALS_UPDATED_MSG." +
								"\n$LANG.RANKING_PROCESS_INITIATED_MSG..";
					}
									
					if(flagsList.indexOf("EngineSchedule") != -1) {
						ScheduledProcessManager.servletInstance.resetAwardProcess();
					}
					
					if(flagsList.indexOf("CommunityEngineSchedule") != -1) {
						ScheduledProcessManager.servletInstance.resetCommunityAwardProcess();
					}
					
					if(flagsList.indexOf("AnalyticsSchedule") != -1) {
						ScheduledProcessManager.servletInstance.resetAnalyticsProcess();
					}
				}
			} else {
				log.logp(Level.SEVERE, clsName, "saveConfig", "Could not update record:"+configStr);
			}
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, "saveConfig", "1. JSON Exception:"+ e.getLocalizedMessage(), e);
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, "saveConfig", "Exception:"+ e.getLocalizedMessage(), e);
			
		}
		
		return strReturn;
	}
	
	/**
	 * Writes the blob to PROF_VALUE_EXTENDED and stamps PROF_DATA_TYPE with the current millis,
	 * the value hasConfigChanged compares. values selects the row by PROF_KEY and
	 * PROF_PROPERTY_ID.
	 */
	private static boolean saveConfigToDB(String configStr, String[] values) {
		return Utils.updateStringsProfDB("EMPINST.PROFILE_EXTENSIONS", 
				UPDATE_COL_NAMES, values,
				new String[]{"PROF_DATA_TYPE"},
				new String[]{System.currentTimeMillis()+""},
				"PROF_VALUE_EXTENDED",
				configStr);
	}
	
	/**
	 * Returns the raw stored value, or null when the key is absent, because JSONObject.get throws
	 * JSONException for a missing key and that exception is logged here.
	 */
	public static Object get(String key) {
		try {
			return getConfigManager().getConfig().get(key);
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, "get", "Exception:"+ e.getLocalizedMessage(), e);
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, "get", "Exception:"+ e.getLocalizedMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Sets the in-memory save time first and writes it into slot 2 of the shared insertValues, so
	 * the new row's PROF_DATA_TYPE matches configUpdateTimeStamp. configStr may be null, which
	 * creates an empty row.
	 */
	private boolean insertConfigRecord(String configStr, boolean failSilent) {
		configUpdateTimeStamp = System.currentTimeMillis();
		insertValues[2] = configUpdateTimeStamp+"";
		return Utils.insertStringsProfDB("EMPINST.PROFILE_EXTENSIONS", 
				INSERT_COL_NAMES, insertValues,  failSilent,
				"PROF_VALUE_EXTENDED", configStr);
	}
	
	/**
	 * Same steps as insertConfigRecord, applied to the advanced row and its own stamp.
	 */
	private boolean insertAdvancedConfigRecord(String configStr, boolean failSilent) {
		advancedConfigUpdateTimeStamp = System.currentTimeMillis();
		advancedInsertValues[2] = advancedConfigUpdateTimeStamp + "";
		return Utils.insertStringsProfDB("EMPINST.PROFILE_EXTENSIONS", 
				INSERT_COL_NAMES, advancedInsertValues,  failSilent,
				"PROF_VALUE_EXTENDED", configStr);
	}
	
	//Builds the config JSON from the old single-value config records.
	private synchronized String getOldConfig() {
		String funcName = "cleanUpConfigValues";
		String configStr = null;
		
		try {
			// Each legacy value has a fallback matching this class's defaults. Booleans are true
			// only for the exact string "true", so "TRUE" reads as false.
			String emailPrefStr = Utils.getOldConfigValue("KudosEmailPref", "true");
			boolean emailPref = emailPrefStr.equals("true");
			
			String engineHistoryLimitStr = Utils.getOldConfigValue("KudosEngineHistoryLimit", "30");
			int engineHistoryLimit = Utils.parseInt(engineHistoryLimitStr);
			
			String rankExcludeGroups = Utils.getOldConfigValue("KudosRanksExGroups");
			
			String ranksInactiveOptStr = Utils.getOldConfigValue("KudosRanksInactiveUsersOpt", "true");
			boolean ranksInactiveOpt = ranksInactiveOptStr.equals("true");
			
			String badgesInactiveOptStr = Utils.getOldConfigValue("KudosBadgesInactiveUsersOpt", "true");
			boolean badgesInactiveOpt = badgesInactiveOptStr.equals("true");
			
			String rankContentStartDateStr = Utils.getOldConfigValue("KudosStartDate", "0");
			long rankContentStartDate = Utils.parseLong(rankContentStartDateStr);
			
			String defaultLang = Utils.getOldConfigValue("KudosLocale", "en");
			
			String notifyAndNewsPrefStr = Utils.getOldConfigValue("KudosNotifyPref", "true");
			boolean notifyAndNewsPref = notifyAndNewsPrefStr.equals("true");
			
			String rankTimeIntervals = Utils.getOldConfigValue("KudosRankTimeIntervals", "30,180,ALL");
			
			// The award interval and its start date come from two columns of one legacy row. An
			// empty column falls back to 1440 minutes or the default start date.
			String awardIntervalStr = Utils.getColumn("KudosAwardInterval", "KudosAwardInterval", "PROF_VALUE");
			String awardStartDateStr = Utils.getColumn("KudosAwardInterval", "KudosAwardInterval", "PROF_EXT_KEY");
			
			awardIntervalStr = awardIntervalStr.length() == 0 ? "1440" : awardIntervalStr;
			awardStartDateStr = awardStartDateStr.length() == 0 ? Utils.getDefaultAwardStartDate()+"" : awardStartDateStr;
			
			long awardInterval = Utils.parseLong(awardIntervalStr);
			long awardStartDate = Utils.parseLong(awardStartDateStr);
			
			// Community and analytics timers are not migrated; updateConfig fills those keys with
			// defaults after this returns.
			JSONObject newConfig = new JSONObject();
			newConfig.put(AWARD_INTERVAL, awardInterval);
			newConfig.put(AWARD_START_DATE, awardStartDate);
			newConfig.put(LOCALE, defaultLang);
			newConfig.put(RANK_INACTIVE_OPT, ranksInactiveOpt);
			newConfig.put(BADGE_INACTIVE_OPT, badgesInactiveOpt);
			newConfig.put(START_DATE, rankContentStartDate);
			newConfig.put(RANK_TIME_INTERVALS, rankTimeIntervals);
			newConfig.put(EMAIL_PREF, emailPref);
			newConfig.put(NOTIFY_NEWS, notifyAndNewsPref);
			newConfig.put(EXCLUDE_GROUPS, rankExcludeGroups);
			newConfig.put(ENGINE_HISTORY_LIMIT, engineHistoryLimit);
			
			configStr = newConfig.toString();
			
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, "cleanUpConfigValues", "Exception:"+ e.getLocalizedMessage(), e);
		}
		
		// Null when any step throws, and updateConfig then saves nothing.
		return configStr;
	}
	
	/**
	 * Never returns null: a failed load yields an empty object, so the typed getters fall back to
	 * their defaults.
	 */
	private static JSONObject getConfig(boolean isAdvancedConfig) {
		ConfigManager manager = getConfigManager();
		JSONObject config = isAdvancedConfig ? manager.getAdvancedConfig() : manager.getConfig();
		return config != null ? config : new JSONObject();
	}
	
	/**
	 * Returns defaultValue when the key is absent. A value that cannot be read as the requested
	 * type raises JSONException, which is logged and also yields the default.
	 */
	private static boolean getConfigBoolean(boolean isAdvancedConfig, String key, boolean defaultValue) {
		String funcName = "getConfigBoolean";
		boolean opt = defaultValue;
		
		try {
			JSONObject config = getConfig(isAdvancedConfig);
			
			if(config.has(key)) {
				opt = config.getBoolean(key);
			}
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Key: " + key + ", Exception:" + e.getMessage(), e);
		}
		
		return opt;
	}
	
	/**
	 * Same fallback rules as getConfigBoolean, for strings.
	 */
	private static String getConfigString(boolean isAdvancedConfig, String key, String defaultValue) {
		String funcName = "getConfigString";
		String opt = defaultValue;
		
		try {
			JSONObject config = getConfig(isAdvancedConfig);
			
			if(config.has(key)) {
				opt = config.getString(key);
			}
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Key: " + key + ", Exception:" + e.getMessage(), e);
		}
		
		return opt;
	}
	/**
	 * Public variant for nested objects, with the same fallback rules as the other typed getters.
	 */
	public	static JSONObject	getConfigJSONObject(boolean isAdvancedConfig, String key, JSONObject defaultValue) {
		String funcName = "getConfigJSONObject";
		JSONObject opt = defaultValue;
		
		try {
			JSONObject config = getConfig(isAdvancedConfig);
			
			if(config.has(key)) {
				opt = config.getJSONObject(key);
			}
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Key: " + key + ", Exception:" + e.getMessage(), e);
		}
		
		return opt;
	}
	
	/**
	 * Same fallback rules as getConfigBoolean, for ints.
	 */
	private static int getConfigInt(boolean isAdvancedConfig, String key, int defaultValue) {
		String funcName = "getConfigInt";
		int opt = defaultValue;
		
		try {
			JSONObject config = getConfig(isAdvancedConfig);
			
			if(config.has(key)) {
				opt = config.getInt(key);
			}
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Key: " + key + ", Exception:" + e.getMessage(), e);
		}
		
		return opt;
	}
	
	/**
	 * Used for intervals and start dates, with the same fallback rules as getConfigBoolean.
	 */
	private static long getConfigLong(boolean isAdvancedConfig, String key, long defaultValue) {
		String funcName = "getConfigLong";
		long opt = defaultValue;
		
		try {
			JSONObject config = getConfig(isAdvancedConfig);
			
			if(config.has(key)) {
				opt = config.getLong(key);
			}
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Key: " + key + ", Exception:" + e.getMessage(), e);
		}
		
		return opt;
	}
	
	public static Long[] getAwardTimerDetails() {
		
		// Slot 0 is the interval in ms and slot 1 is the start time. The default start is computed
		// on every call, even when a start date is stored.
		Long[] timerDetails = new Long[] {
				getConfigLong(false, AWARD_INTERVAL, DEFAULT_AWARD_INTERVAL) * 60 * 1000, //Converting minutes into millisecs
				getConfigLong(false, AWARD_START_DATE, Utils.getDefaultAwardStartDate())
		};
		
		return timerDetails;
	}
	
	public static Long[] getCommunityAwardTimerDetails() {
		// Same layout as getAwardTimerDetails, for the community award timer.
		Long[] timerDetails = new Long[] {
				getConfigLong(false, COMMUNITY_AWARD_INTERVAL, DEFAULT_COMMUNITY_AWARD_INTERVAL) * 60 * 1000, //Converting minutes into millisecs
				getConfigLong(false, COMMUNITY_AWARD_START_DATE, Utils.getDefaultAwardStartDate())
		};
		return timerDetails;
	}
	
	public static Long[] getAnalyticsTimerDetails() {
		// Same layout as getAwardTimerDetails, for the analytics timer.
		Long[] timerDetails = new Long[] {
				getConfigLong(false, ANALYTICS_INTERVAL, DEFAULT_ANALYTICS_INTERVAL) * 60 * 1000, //Converting minutes into millisecs
				getConfigLong(false, ANALYTICS_START_DATE, Utils.getDefaultAwardStartDate())
		};
		return timerDetails;
	}
	
	//METHODS FOR RETRIEVING VALUES
	
	public static String getRanksTimeIntervals() {
		// Returned as stored, a comma-separated list such as the default "30,180,ALL", without any
		// parsing here.
		return getConfigString(false, RANK_TIME_INTERVALS, DEFAULT_RANK_TIME_INTERVALS);
	}
	
	public static boolean getNotifyAndNewsPref() {
		return getConfigBoolean(false, NOTIFY_NEWS, DEFAULT_NOTIFY_NEWS);
	}
	
	public static String getLocale() {
		return getConfigString(false, LOCALE, DEFAULT_LOCALE);
	}
	
	public static String getGroupsToExclude() {
		return getConfigString(false, EXCLUDE_GROUPS, DEFAULT_EXCLUDE_GROUPS);
	}
	
	public static long getKudosStartDate() {
		return getConfigLong(false, START_DATE, DEFAULT_START_DATE);
	}
	
	public static int getEngineHistoryLimit() {
		return getConfigInt(false, ENGINE_HISTORY_LIMIT, DEFAULT_ENGINE_HISTORY_LIMIT);
	}
	
	public static boolean getEmailBadgePref() {
		// A missing key defaults to true, the same as getEmailPref.
		return getConfigBoolean(false, EMAIL_BADGE_PREF, true);
	}

	public static boolean getEmailPref() {
		return getConfigBoolean(false, EMAIL_PREF, true);
	}
	
	public static boolean getInactiveOpt(String badgeType) {
		// Only the exact label "$LANG.TYPE_RANKS" selects the ranks key. Null or any other type
		// reads the badges key, and both default to true.
		String optKey = BADGE_INACTIVE_OPT;
		if(badgeType != null) {
			if(badgeType.equals("$LANG.TYPE_RANKS")) {
				optKey = RANK_INACTIVE_OPT;
			}
		}
		
		return getConfigBoolean(false, optKey, DEFAULT_INACTIVE_OPT);
	}
	
	//ADVANCED CONFIG METHODS
	
	public JSONObject getAdvancedConfig() {
		boolean cacheExpired = (System.currentTimeMillis() - advancedCacheUpdateTimeStamp) 
				> CACHE_EXPIRY*60*1000;
		
		// Same reload rules as getConfig, but the empty check comes before the database query, so
		// an empty document reloads without it.
		if(advancedConfig == null || cacheExpired || advancedConfig.length() == 0 ||
				hasConfigChanged("KudosAdvancedConfig", advancedConfigUpdateTimeStamp)) { 
			updateAdvancedConfig(false);
		}
		return advancedConfig;
	}

	/**
	 * Lazily parsed description of the advanced settings, also used by validateAdvancedConfig for
	 * defaults. It stays null after a failed load, so each later call retries.
	 */
	private JSONArray advancedConfigStructure = null;
	public JSONArray getAdvancedConfigStructure() {
		String funcName = "getAdvancedConfigStructure";
		try {
			if(advancedConfigStructure == null) {
				loadAdvancedConfigStructure();
			}
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+ e.getLocalizedMessage(), e);
		}
		
		return advancedConfigStructure;
	}
	
	private void loadAdvancedConfigStructure() {
		String funcName = "loadAdvancedConfigStructure";
		InputStream inputstream = null;
		StringWriter writer = null;
			try {
				// The resource name resolves relative to the package of KudosProperties. Its text
				// is read as UTF-8 and must be a JSON array. A missing resource makes the copy
				// fail; the error is logged and the structure stays null.
				inputstream = KudosProperties.class.getResourceAsStream(("advancedConfig.properties"));
				
				writer = new StringWriter();
				IOUtils.copy(inputstream, writer, "UTF-8");
				String configStr = writer.toString();
				
				advancedConfigStructure = new JSONArray(configStr);
			}
			catch(Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception:"+ e.getLocalizedMessage(), e);
			} finally {
				// The stream is released here even when parsing fails. Closing a StringWriter has
				// no effect, so only the stream close matters.
				try {
					if(inputstream != null) {
						inputstream.close();
					}
					
					if(writer != null) {
						writer.close();
					}
				} catch(IOException e) {
					log.logp(Level.SEVERE, clsName, funcName, "2 Exception:"+ e.getLocalizedMessage(), e);
				}
			}
	}
	
	/**
	 * Mirrors updateConfig, but an empty row is filled with defaults from the structure instead of
	 * migrated legacy values.
	 */
	private void updateAdvancedConfig(boolean init) {
		String funcName = "updateAdvancedConfig";
		try {
			Long[] timeStamp = {0L};
			
			String configStr = Utils.getBlobStr("KudosAdvancedConfig", "KudosAdvancedConfig", timeStamp, false);
			advancedConfigUpdateTimeStamp = timeStamp[0];
			
			if(configStr.length() == 0) {
				if((init && insertAdvancedConfigRecord(null, true)) || 
						(advancedConfigUpdateTimeStamp > 0 &&
						advancedConfigUpdateTimeStamp < System.currentTimeMillis()-(UPDATE_TIME_LIMIT*60*1000))) { 
					
					// configStr stays empty on this path, so the cache below is also built from
					// defaults alone, matching what was stored.
					boolean saved = saveConfigToDB(validateAdvancedConfig(null).toString(), advancedUpdateValues); 
					
					if(!saved) {
						log.logp(Level.INFO, clsName, funcName, "Error saving values");
					}
				} else {
					configStr = Utils.getBlobStr("KudosAdvancedConfig", "KudosAdvancedConfig", timeStamp, false);
				}
			}
			// Applies structure defaults to whatever was read. Unlike the main config, the cache
			// is set from the defaults even when the blob is empty.
			advancedConfig = validateAdvancedConfig(configStr);
			
			advancedConfigUpdateTimeStamp = timeStamp[0];
			advancedCacheUpdateTimeStamp = System.currentTimeMillis();
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+ e.getLocalizedMessage(), e);
		}
	}
	
	//Fills in default values from the config structure for missing entries.
	private JSONObject validateAdvancedConfig(String configStr) {
		// Each structure entry is a section whose optional "content" array lists items with "id",
		// "type" and "defaultValue". Items missing an id or a default are skipped.
		String funcName = "validateAdvancedConfig";
		JSONObject tmpConfig = null;
		
		try {
			tmpConfig = configStr != null && configStr.length() > 0 ? new JSONObject(configStr) : new JSONObject();
			
			if(advancedConfigStructure == null) {
				loadAdvancedConfigStructure();
			}
			for(int i=0; i<advancedConfigStructure.length(); i++) {
				JSONObject section = advancedConfigStructure.getJSONObject(i);
				
				if(section.has("content")) {
					JSONArray content = section.getJSONArray("content");
					
					for(int j=0; j<content.length(); j++) {
						JSONObject configItem = content.getJSONObject(j);
						
						if(configItem.has("id") && configItem.has("defaultValue")) {
							
							String id = configItem.getString("id");
							
							// Existing values are never overwritten, even when their type differs
							// from the structure's.
							if(!tmpConfig.has(id)) {
								String type = configItem.getString("type");
								
								// The type picks the JSON reader: text and html as strings, int
								// and radio as ints, checkbox as booleans, size as a nested
								// object, and anything else as a string. An item with an id and a
								// default but no "type" raises JSONException, which stops the pass
								// with only the items filled so far.
								if(type.equals("text") || type.equals("html")) { 
									tmpConfig.put(id, configItem.getString("defaultValue"));
								} else if(type.equals("int") || type.equals("radio")) {
									tmpConfig.put(id, configItem.getInt("defaultValue"));
								} else if(type.equals("checkbox")) {
									tmpConfig.put(id, configItem.getBoolean("defaultValue"));
								}
								else if(type.equals("size")) {
									tmpConfig.put(id, configItem.getJSONObject("defaultValue"));
								} else {
									tmpConfig.put(id, configItem.getString("defaultValue"));
								}
							}
						}
						
					}
				}
			}
			
			return tmpConfig;
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+ e.getLocalizedMessage(), e);
		}
		
		// Reached after an exception, returning the partly filled object. It is null only when
		// configStr itself fails to parse.
		return tmpConfig;
	}
	
	public static String saveAdvancedConfig(String configStr, String[] flags) {
		String funcName = "saveAdvancedConfig";
		String strReturn =  "$LANG.PREF_NOT_UPDATED_MSG";
		try {
			// Same validation and write steps as saveConfig, against the advanced row. No
			// follow-up actions run after the refresh.
			new JSONObject(configStr);
			
			boolean success = saveConfigToDB(configStr, advancedUpdateValues);
			
			if(success) {
				getConfigManager().updateAdvancedConfig(false);
				strReturn = "$LANG.PREF_UPDATED_MSG.";
			} else {
				log.logp(Level.SEVERE, clsName, funcName, "Could not update record:"+configStr);
			}
		} catch(JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "1. Exception:"+ e.getLocalizedMessage(), e);
		} catch(Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+ e.getLocalizedMessage(), e);
		}
		return strReturn;
	}
	
	//METHODS FOR RETRIEVING VALUES
		
	public static boolean getThanksCalendarPref() {
		return getConfigBoolean(true, THANKS_CALENDAR_OPT, DEFAULT_CALENDAR_OPT);
	}
	
	public static String getOverallThanksAllowance() {
		return getConfigString(true, THANKS_ALLOWANCE, "");
	}
	
	public static boolean includeNonTimeMetrics() {
		// Stored as a radio position where 0 means include. The fallback passed is 1 because
		// DEFAULT_INCLUDE_NON_TIME_METRICS is false, so a missing key yields false; with the
		// default set to true, 0 would be passed and a missing key would yield true.
		if(getConfigInt(true, INCLUDE_NON_TIME_METRICS_PREF, DEFAULT_INCLUDE_NON_TIME_METRICS?INCLUDE_NON_TIME_METRICS_RADIO_POSITION:1) == 0) {
			return true;
		}
		return false;
	}
	
	public static int getTimeParamForRankAgg() {
		return getConfigInt(true, TIME_PARAM_FOR_RANK_AGG, DEFAULT_TIME_PARAM_FOR_RANK_AGGS);
	}
	
	public static String getAppName() {
		return getConfigString(true, APPLICATION_NAME, DEFAULT_APPLICATION_NAME);
	}
	
	public static String getEmailSenderAddress() {
		return getConfigString(true, EMAIL_SENDER_ADDRESS, DEFAULT_SENDER_ADDRESS);
	}
	
	public static boolean excludeExternalUsersFromBadges(){
		// Defaults differ per key: external users are excluded from badges unless set otherwise,
		// while community-rank exclusion and thanks lookup default to false.
		return getConfigBoolean(true, EXTERNAL_BADGES_EXCLUDE, true);
	}
	
	public static boolean excludeExternalUsersFromCommunityRanks(){
		return getConfigBoolean(true, EXTERNAL_COMMUNITY_RANKS_EXCLUDE, false);
	}
	
	public static boolean allowExternalUsersThanksLookup(){
		return getConfigBoolean(true, EXTERNAL_THANKS_LOOKUP, false);
	}
	
	public	static JSONObject	getParticipation() {
		// Read from the main config, not the advanced one. The default has enabled, features and
		// badges set to false and profile set to 2.
		return	getConfigJSONObject(false, PARTICIPATION_OPT, DEFAULT_PARTICIPATION_CONFIG);
	}
	
	public	static boolean	participationEnabled() {
		JSONObject	participation = getParticipation();
		if(participation != null) {
			// optBoolean gives false when the enabled key is missing or cannot be read as a
			// boolean.
			return	participation.optBoolean(PARTICIPATION_ENABLED);
		}
		return false;
	}
}
