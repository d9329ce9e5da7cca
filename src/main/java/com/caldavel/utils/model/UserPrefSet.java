package com.caldavel.utils.model;

import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * hold a set of userprefs
 * return either the default prefs (from from cfg)
 * or a specificly defined one
 * you can define a table of specific prefs and reuse references
 * or just define them ad lib
 *
 */
public class UserPrefSet {

	HashMap<String,UserPref> prefs;
	/**
	 * Null until setDefault runs, so get returns null for unknown keys until then.
	 */
	UserPref defaultPref;
	private static final String clsName = UserPrefSet.class.getCanonicalName();
	public static final Logger log = Logger.getLogger(clsName);
	
	// init
	
	public UserPrefSet( ) {
		prefs = new HashMap<String,UserPref>();
	}
	
	public UserPrefSet( HashMap<String,UserPref> prefs ) {
		// The given map is used directly, so changes made through either one are seen by both.
		this.prefs = prefs;
	}
	
	// output for debugging
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for ( String k : prefs.keySet() ) {
			sb.append( k+": "+prefs.get(k)+ "\n" );
		}
		return sb.toString();
	}
	
	// accessors
	
	public UserPref get(String k) {
		 
		// Any key not in the map, including one never put, gets the shared default instance.
		if ( prefs.containsKey(k) ) {
			log.logp(Level.FINEST, clsName, "get", "found "+prefs.get(k).toString() );
			return prefs.get(k);
		}
		log.logp(Level.FINEST, clsName, "get", "using default "+defaultPref );
		return defaultPref;
	}

	public void put(String k, UserPref v ) {
		prefs.put(k, v);
	}
	
	/***
	 * validate the given UserPref and use it as the default
	 * @param pref
	 */
	public void setDefault( UserPref pref ) {
		log.logp(Level.FINE, clsName, "setDefault", "Set default: "+pref.toString() );
	  // validate changes pref in place and returns the same object, so the caller's reference
	  // becomes the default.
	  this.defaultPref = pref.validate();
	}
	
	public ParticipationUserPref getParticipation( String k ) {
		UserPref pref = get(k);
		if ( pref != null) {
			return pref.getParticipation();
		}
		return null;
	}
	
	public int size() {
		return prefs.size();
	}
	
	/**
	 * return the sub set of prefs where the effective feature levels match the target values
	 * @param feature
	 * @param targets
	 * @return
	 */
	public UserPrefSet getPrefsByFeatureLevel( String feature, int[] targets ) {
		feature = ParticipationUserPref.getFeatureName(feature);
		UserPrefSet filtered = new UserPrefSet();
		for ( String k : prefs.keySet() ) {
			// Only explicitly stored prefs are checked, never the default. The result shares the
			// same UserPref instances and has no default set.
			int targetValue = prefs.get(k).getParticipation().getEffectiveFeature(feature);
			for ( int value : targets ) {
				// A value repeated in targets only puts the same entry again.
				if ( targetValue == value )
					filtered.put(k, prefs.get(k));
			}
		}
		return filtered;
	}

	/**
	 * return the sub set of prefs where the effective badge levels match the target values
	 * @param feature
	 * @param targets
	 * @return
	 */
	public UserPrefSet getPrefsByBadgeLevel( String badgeId, String feature, int[] targets ) {
		feature = ParticipationUserPref.getFeatureName(feature);
		UserPrefSet filtered = new UserPrefSet();
		for ( String k : prefs.keySet() ) {
			// Same filtering as getPrefsByFeatureLevel, but on badge levels, which are never above
			// the effective feature level.
			int targetValue = prefs.get(k).getParticipation().getEffectiveBadge(badgeId, feature);
			for ( int value : targets ) {
				if ( targetValue == value )
					filtered.put(k, prefs.get(k));
			}
		}
		return filtered;
	}
	
	public Set<String> keySet() {
		// A live view of the map's keys; removing from it removes the prefs.
		return prefs.keySet();
	}
}
