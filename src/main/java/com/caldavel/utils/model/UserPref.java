/*
 * Holds a user's preferences as a JSON object, built through make from a database Blob or a JSON
 * string. Both constructors call ensureDefaults, which fills the participation part with the
 * profile level from the shared participation config. getParticipation wraps the "participation"
 * entry in a ParticipationUserPref and keeps it in a field, so later calls return the same object,
 * and setParticipation updates the entry and the field together.
 */
package com.caldavel.utils.model;

import java.sql.Blob;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPref extends JSONObject {

	public static final String clsName = "Kudos_UserPref";

	public static final Logger log = Logger.getLogger("com.caldavel.utils.model.UserPref");
	
	public static class Key {
		public final static String PARTICIPATION = "participation";
	}
	
	ParticipationUserPref participation;
	
	public static UserPref make( Blob blob ) {
		String s = null;
		if ( blob == null) {
			return new UserPref();
		}
		try {
			// Blob positions start at 1, so this reads the whole blob as UTF-8. If reading fails,
			// s stays null and make(String) returns an empty UserPref.
			s = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
		} catch (Exception e) {
		  log.logp(Level.SEVERE, clsName, "make", "Failed to convert blob to string", e );
		}
		return make(s);
	}
	
	/***
	 * parse JSON from string, and return new UserPref.
	 * @param s
	 * @return
	 */
	public static UserPref make( String s ) {
		UserPref pref = null;
		if ( s == null ) {
			return new UserPref();
		}
		try {
			pref = new UserPref(s);
		} catch (JSONException e) {
		  log.logp(Level.SEVERE, clsName, "make", "Failed to parse JSON from into UserPref. string: ["+s );
		}
		// On a parse error pref stays null, so the caller gets null, not an empty UserPref.
		return pref;
	}
	
	private UserPref( String s ) throws JSONException {
		super(s);
		ensureDefaults();
	}

	public UserPref() {
		super();
		ensureDefaults();
	}

	public ParticipationUserPref getParticipation() {
		if ( participation != null ) {
			return participation;
		}
		JSONObject obj = this.optJSONObject(Key.PARTICIPATION);
		if ( obj == null ) {
			// none created yet, so return an empty ParticipationUserPref
			ParticipationUserPref p = new ParticipationUserPref();
			setParticipation(p);
			return p;
		} else {
			// An existing plain entry is reparsed from its text into a ParticipationUserPref,
			// which then replaces it under the same key.
			try {
				setParticipation( new ParticipationUserPref(obj.toString()));
				return participation;
			} catch (JSONException e) {
				log.logp(Level.SEVERE, clsName, "getParticipation", "", e );
				return null;
			}
		}
	}
	
	public void setParticipation( ParticipationUserPref p ) {
		try {
			this.putOpt(Key.PARTICIPATION, p);
			this.participation = p;
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "setParticipation", "", e );
		}
	}
	
	/***
	 * make sure that the specified groups have items specified for each item, so that default values get applied and override presets
	 */
	public UserPref ensureDefaults() {
		ParticipationUserPref part = this.getParticipation();
		int defaultParticipation = 0;
		try {
			// If the config has no "profile" entry, getInt throws and the default stays 0, which
			// is PLevel.OFF.
			defaultParticipation = ParticipationUserPref.getConfig().getInt(ParticipationUserPref.Key.PROFILE);
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "ensureDefaults", "Missing profile level participation from config. ", e );
		}
		part.ensureDefaults( defaultParticipation );
		return this;
	}
	
	/**
	 * call validations and return this userPref
	 * @return
	 */
	public UserPref validate( ) {
		getParticipation().validate();
		return this;
	}
}
