package com.caldavel.utils.model;

import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-backed participation prefs: "profile" holds the overall level, "widgets" holds per-feature
 * levels and "badges" holds per-badge levels.
 */
public class ParticipationUserPref extends JSONObject {
	
	
	// different levels of participation
	public static class PLevel {
		public static final int OFF = 0;			// don't participate
		public static final int PRIVATE = 1;	// participate anonymously
		public static final int PUBLIC = 2;		// participate publicly
		/**
		 * CUSTOM is valid only as a profile level; it makes getEffectiveFeature read the
		 * per-feature levels from "widgets".
		 */
		public static final int CUSTOM = 10;
	}
	
	public static final Logger log = Logger.getLogger( ParticipationUserPref.class.getCanonicalName() );
	public static final String clsName = "ParticipationUserPref";
	
	/***
	 * fields in ParticipationUserPref;
	 */
	public static class Key {
		public final static String PROFILE = "profile";		// profile level
		public final static String WIDGETS = "widgets";		// holds badges, awards, thanks etc
		public final static String BADGES = "badges";			// holds individual badges
		public static class Feature {		// available types of participation. == the container on user prefs.
			public final static String LEADERBOARD = "leaderboard";
			public final static String AWARDS = "awards";
			public final static String BADGES = "badges";
			public final static String PROF_PROGRESS = "prof_progress";
			public final static String THANKS = "thanks";
		}
	}
	
	private static JSONObject partConfig = null;

	/**
	 * Starting at 0 means the first getConfig call always loads the config.
	 */
	private static Long cacheUpdateTimeStamp = 0L;
	private static int CACHE_EXPIRY = 0;
	
	static {
		try {
		  // Expiry is in milliseconds; any failure to read or parse the property falls back to
		  // 10000.
		  CACHE_EXPIRY = Integer.parseInt( Utils.getProperties().getProperty("participationConfigExpiry") );
		    log.logp(Level.FINEST, clsName, "participationConfigExpiry", "from resource.properties: "+CACHE_EXPIRY);
		} catch (Exception e) {
		    log.logp(Level.FINEST, clsName, "participationConfigExpiry", "default to 10000", e);
		    CACHE_EXPIRY = 10000;
		}
	}

	/**
	 * create an empty participation preference
	 */
	public ParticipationUserPref( ) {
		super();
		// Loads the shared config so that getProfileLevel and getEffectiveBadge, which read
		// partConfig directly, have it available.
		getConfig();
	}
	
	/***
	 * Initialize from a serialized JSON object
	 * @param prefsString
	 * @throws JSONException
	 */
	public ParticipationUserPref(String prefsString) throws JSONException {
		super(prefsString);
		getConfig();
	}
	
	private static JSONObject updateConfig() {
		partConfig = ConfigManager.getParticipation();
		cacheUpdateTimeStamp = System.currentTimeMillis();
		return partConfig;
	}

	/**
	 * get participation config. cahced for CACHE_EXPIRY ms
	 * @return
	 */
	public static JSONObject getConfig() {
			// With an expiry of 10000 and a refresh at t=5000, a call at t=15001 reloads the
			// config, but a call at t=15000 does not.
			boolean updateCache = ( System.currentTimeMillis() - cacheUpdateTimeStamp ) > CACHE_EXPIRY;
			
			if ( updateCache ) {
				updateConfig();
			}
			return partConfig;
	}
	
	public static boolean configEnabled() {
		JSONObject config = getConfig();
		if ( config != null ) {
			// A missing "enabled" key counts as disabled.
			return config.optBoolean("enabled");
		}
		return false;
	}

	public void setProfileLevel( int level ) {
		try {
			this.putOpt( Key.PROFILE, level);
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "setProfileLevel", "", e );
		}
	}
	
	/***
	 * get this user's profile level
	 * If the user has elected CUSTOM but FEATURES are turned OFF, return the default, not CUSTOM.
	 */
	public int getProfileLevel() {
		// -1 marks a profile that was never set.
		int actual = this.optInt( Key.PROFILE, -1);

		// Reads the cached config without refreshing it.
		boolean featuresEnabled =  partConfig.optBoolean( "features", false );

		// CUSTOM with config "features" false, or no profile set, falls back to the config
		// "profile" value, which is 0 (OFF) when absent.
		if ( actual != -1 ) {
			if ( actual != PLevel.CUSTOM || featuresEnabled ) {
				return actual;
			}
		}
		// at this point the user has elected CUSTOM but features are off, so return the default prof part level
		return partConfig.optInt("profile");
	}
	
	public boolean hasFeatures() {
		// True both when the key is missing and when it holds JSON null.
		return !this.isNull( Key.WIDGETS );
	}
	
	/**
	 * get the feature json object (lazy creates if it doesn't exist)
	 * @return
	 */
	public JSONObject getFeatures() {
		// Even a read creates and stores an empty "widgets" object, so getters can change this
		// object.
		JSONObject widgets = this.optJSONObject(Key.WIDGETS);
		if ( widgets == null ) {
			widgets = new JSONObject();
			try {
				this.put(Key.WIDGETS, widgets );
			} catch (JSONException e) {
				log.logp(Level.SEVERE, clsName, "getFeatures", "", e );
			}
		}
		return widgets;
	}
	
	/**
	 * set and feature's value;
	 * @param feature
	 * @param level
	 */
	public void setFeature( String feature, int level ) {
		try {
			getFeatures().put( feature, level);
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "setFeature", "", e );
		}
	}
	
	/**
	 * get a feature value or -1 if none is defined
	 * @param feature
	  * @return
	 */
	public int getFeature(String feature) {
		JSONObject obj = getFeatures();
		if ( obj != null ) {
			// getFeatures never returns null; -1 is returned for a missing key or one whose value
			// can't be read as an int.
			return getFeatures().optInt(feature, -1);
		}
		return -1;
	}
	
	public void setBadgesFeature(int level) {
		setFeature( Key.Feature.BADGES, level );
	}
	
	/**
	 * get the feature value or -1 if none is specified.
	 * @return
	 */
	public int getBadgesFeature() {
		return getFeature(Key.Feature.BADGES);
	}
	
	public void setAwardFeature(int level) {
		setFeature( Key.Feature.AWARDS, level );
	}
	
	public int getAwardsFeature() {
		return getFeature(Key.Feature.AWARDS);
	}

	public void setLeaderboardFeature(int level) {
		setFeature( Key.Feature.LEADERBOARD, level );
	}
	
	public int getLeaderboardFeature() {
		return getFeature(Key.Feature.LEADERBOARD);
	}

	public void setProfileProgressFeature(int level) {
		setFeature( Key.Feature.PROF_PROGRESS, level );
	}
	
	public int getProfileProgressFeature() {
		return getFeature(Key.Feature.PROF_PROGRESS);
	}
	
	//////////////////////////////////////////////////////////////

	public JSONObject getBadges() {
		JSONObject badges = this.optJSONObject(Key.BADGES);
		if ( badges == null ) {
			badges = new JSONObject();
		}
		// The badges object is stored back on every call, so even a read adds an empty "badges"
		// entry.
		try {
			this.put(Key.BADGES, badges );
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "getBadges", "", e );
		}
		return badges;
	}
	
	public boolean hasBadges() {
		return !this.isNull( Key.BADGES );
	}
	
	public int getBadge( String badgeId ) {
		JSONObject obj = getBadges();
		if ( obj != null ) {
			return getBadges().optInt(badgeId, -1);
		}
		return -1;
	}
	
	public void setBadge( String badgeId, int level ) {
		try {
			getBadges().put( badgeId, level);
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "setBadge", "", e );
		}
	}
	
	///////////////////////////////////////////////////////////////
	
	/***
	 * set any unset values to the default value, e.g. if there's a new widget or especially during testing
	 * @param defaultLevel
	 */
	public void ensureDefaults( int defaultLevel ) {
		try {
			// Only absent keys are filled; existing values, even out-of-range ones, are kept.
			if ( !this.has(Key.PROFILE)) {
				this.putOpt( Key.PROFILE, defaultLevel );
			}
			JSONObject widgets = getFeatures();
			String[] widgetNames = { Key.Feature.AWARDS, Key.Feature.BADGES, Key.Feature.LEADERBOARD, Key.Feature.PROF_PROGRESS, Key.Feature.THANKS };
			for ( String key : widgetNames ) {
				if ( !widgets.has(key)) {
					widgets.putOpt(key,defaultLevel);
				}
			}
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "ensureDefaults", "", e );
		}
	}
	
	
	/**
	 * return the effective level for this feature range checked
	 * i.e. from profile level if profile level is not custom; or from the specified widget
	 * @param feature
	 * @return
	 */
	public int getEffectiveFeature( String feature ) {
		// Any profile level other than CUSTOM overrides every feature, so profile PUBLIC gives 2
		// for all features. Under CUSTOM an unset feature gives -1.
		int level = getProfileLevel() != PLevel.CUSTOM ? getProfileLevel() : getFeature(feature);
		// leaderboard can't be only visible if anonymous
		if ( Key.Feature.LEADERBOARD.equals(feature) && level < PLevel.PUBLIC ) {
			// Leaderboard below PUBLIC, including unset (-1) and PRIVATE (1), becomes OFF.
			level = PLevel.OFF;
		}
		return level;
	}

	/***
	 * get the feature name corresponding to a particular badge type
	 * @param featureName
	 * @return
	 */
	public static String getFeatureName( String featureName ) {
		// Maps language tokens and plain names to feature keys; any other name is returned
		// unchanged. A null name throws NullPointerException.
		if ( featureName.equals("$LANG.TYPE_BADGES") || featureName.equals("badges") ) {
			return Key.Feature.BADGES;
		}
		if ( featureName.equals("$LANG.TYPE_AWARDS") || featureName.equals("awards") ) {
			return Key.Feature.AWARDS;
		}
		if ( featureName.equals("$LANG.TYPE_RANKS") || featureName.equals("leaderboard") ) {
			return Key.Feature.LEADERBOARD;
		}
		if ( featureName.equals("$LANG.TYPE_THANKS") || featureName.equals("thanks") ) {
			return Key.Feature.THANKS;
		}
		return featureName;
	}
	

	/**
	 * get the badge level for the specified badge 
	 * but not above the level for the featurer or profile
	 * @param badgeId
	 * @param feature
	 * @return
	 */
	public int getEffectiveBadge( String badgeId, String feature ) {
		feature = getFeatureName(feature);
		int featureLev = getEffectiveFeature( feature );
		int badgeLev = getBadge(badgeId);
		// A badge level only narrows the feature level, and only when config "badges" is true.
		// Feature 2 with badge 1 gives 1; feature 1 with badge 2 gives 1.
		if ( badgeLev != -1 && badgeLev <= featureLev &&  partConfig.optBoolean("badges", false) ) {
			return badgeLev;
		}
		return featureLev;
	}
	

	/**
	 * call validations of features and badges
	 */
	public void validate( ) {
		validateFeatures();
		validateBadges();
	}
	
	/***
	 * ensure that all feature prefs are valid
	 */
	public void validateFeatures( ) {
		JSONObject features = getFeatures();
		String[] names = JSONObject.getNames(features);
		if ( names == null ) { return; }
		for ( String name : names ) {
			// Valid feature levels are 0 to 2; CUSTOM (10), -1 and PRIVATE on the leaderboard are
			// reset to OFF.
			if ( getFeature(name) < PLevel.OFF || getFeature(name) > PLevel.PUBLIC || ( name.equals(Key.Feature.LEADERBOARD) && getFeature(name) == PLevel.PRIVATE ) ) {
				log.logp(Level.FINE, clsName, "validateFeatures", "Feature participation not within valid range : "+name+" "+getFeature(name)+" "+this);
				setFeature(name, PLevel.OFF);
			}
		}
	}
	
	public void validateBadges( ) {
		// Called only for its side effect of making sure a "badges" object exists.
		this.getBadges();
		// there's no further checking on the validity of the badges specified by the user
		// anything over the maximum for the featureor profile ( or off ) will be disregarded when getEffectiveBadge is called
	}
	
}
