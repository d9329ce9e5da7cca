/*
 * Reads and writes each user's preferences as JSON in the EMPINST.PROFILE_EXTENSIONS table, with
 * one row per PROF_KEY under a fixed PROF_PROPERTY_ID, and keeps a UserPref in the HTTP session.
 * fromSession returns the session copy or loads one through get. set chooses between update and
 * insert by checking a cached set of keys that already have a row. getKeys reads many rows in one
 * query into a UserPrefSet. Database access goes through Utils, and a single lazily created
 * instance holds the key cache.
 */
package com.caldavel.utils;

import com.caldavel.utils.model.UserPref;
import com.caldavel.utils.model.UserPrefSet;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserPrefManager {
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static UserPrefManager instance;

  public static final Logger log = Logger.getLogger(UserPrefManager.class.getCanonicalName());

  private static final String clsName = "UserPrefManager";

  private static final String KEY_SESSION_PREF = "KudosUserPref";

  public static class Sql {
    /**
     * Marks preference rows; it serves as the SQL filter value and as the key passed to
     * Utils.getBlobStr.
     */
    public static final String PROF_PROPERTY_ID_VAL = "KudosUserPref";

    private static final String PROF_DATA_TYPE_VAL = "application/json";

    /**
     * The order must match the value array in insertIntoDB: key, property id, data type,
     * timestamp.
     */
    private static final String[] INSERT_FIELDS = {
        "PROF_KEY",
        "PROF_PROPERTY_ID",
        "PROF_DATA_TYPE",
        "PROF_VALUE"
    };

    /**
     * The order must match the match values in updateIntoDB: key, property id, data type.
     */
    private static final String[] UPDATE_WHERE = {
        "PROF_KEY",
        "PROF_PROPERTY_ID",
        "PROF_DATA_TYPE"
    };

    private static final String GET_EXISTING_IDS =
        "SELECT PROF_KEY FROM EMPINST.PROFILE_EXTENSIONS WHERE PROF_PROPERTY_ID = '" + PROF_PROPERTY_ID_VAL + "'";

    private static final String GET_ALL_USER_PREFS = "SELECT PROF_KEY, PROF_VALUE_EXTENDED FROM EMPINST.PROFILE_EXTENSIONS WHERE PROF_PROPERTY_ID = '" + PROF_PROPERTY_ID_VAL + "'";
  }

  /**
   * Keys known to have a preference row, loaded on first use or on refresh. It is not updated
   * after an insert, so a later set on that key misses the cache once and then reloads it.
   */
  private Set<String> existingIds;

  public static UserPrefManager getInstance() {
    if(instance == null) {
      instance = new UserPrefManager();
    }

    return instance;
  }

  private UserPrefManager() {}


  /**
   * put UserPref object in session
   * Note: to get the object out of the session, use fromSession(request).
   */
  public static void toSession(HttpServletRequest request, UserPref pref) {
    HttpSession session = request.getSession();
    session.setAttribute(KEY_SESSION_PREF, pref);
    
  }


  public static UserPref fromSession(HttpServletRequest request) {
    HttpSession session = request.getSession();
    // A preference loaded below is returned but not stored in the session; toSession does that.
    UserPref pref = (UserPref) session.getAttribute(KEY_SESSION_PREF);
    
    if(pref == null) {
      // not in session yet: load it by the user's profile key
      String key = UserUtils.profKeyFromSession(request);
      
      // Without a profile key the method logs a warning and returns null.
      if(key != null) {
        pref = getInstance().get(key);
      }
      
      else {
        log.logp(Level.WARNING, clsName, "fromSession", "Unable to determine PROF_KEY");
      }
    }
    
    return pref;
  }


  private Set<String> getExistingIds(boolean refresh) {
    if(refresh || existingIds == null) {
      existingIds = Utils.getSqlHashSet(Sql.GET_EXISTING_IDS, null);
    }

    return existingIds;
  }


  /**
   * Returns the cached existing ids without refreshing.
   */
  private Set<String> getExistingIds() {
    return getExistingIds(false);
  }


  /**
   * null key yields blank settings.
   */
  public UserPref get(String key) {
    UserPref pref = null;

    // null profKey -> blank settings
    String json = (key != null) ? Utils.getBlobStr(Sql.PROF_PROPERTY_ID_VAL, key, null, false) : null;

    // A null key, a missing row and an empty value all parse as "{}", so get returns a validated
    // UserPref and never null.
    if(json == null || json.isEmpty()) {
      json = "{}";
    }

    pref = UserPref.make(json);
    pref.validate();

    return pref;
  }


  /**
   * Returns true when a row was inserted and false when an existing row was updated; validate runs
   * before either write.
   */
  public boolean set(String key, UserPref pref) {
    if(log.isLoggable(Level.FINE)) {
      log.logp(Level.FINE, clsName, "set", "key=" + key + " json=" + pref.toString());
    }

    pref.validate();

    // Because of short-circuiting, the refresh query runs only when the cached set lacks the key.
    if(getExistingIds().contains(key) || getExistingIds(true).contains(key)) {
      updateIntoDB(key, pref);
      return false;
    }

    else {
      insertIntoDB(key, pref);
      return true;
    }
  }


  private void insertIntoDB(String id, UserPref pref) {
    // PROF_VALUE receives the current time in milliseconds, while the JSON itself goes to
    // PROF_VALUE_EXTENDED.
    boolean oneUpdate = Utils.insertStringsProfDB(
        "EMPINST.PROFILE_EXTENSIONS",
        Sql.INSERT_FIELDS,
        new String[] {
            id,
            Sql.PROF_PROPERTY_ID_VAL,
            Sql.PROF_DATA_TYPE_VAL,
            String.valueOf((new java.util.Date()).getTime())
        }, false, "PROF_VALUE_EXTENDED", pref.toString());

    log.logp(Level.FINE, clsName, "insertIntoDB", "Exactly one row inserted: " + oneUpdate);
  }


  private void updateIntoDB(String id, UserPref pref) {
    // The row is matched on key, property id and data type, and only the PROF_VALUE timestamp and
    // the PROF_VALUE_EXTENDED JSON are rewritten.
    boolean oneUpdate = Utils.updateStringsProfDB(
        "EMPINST.PROFILE_EXTENSIONS",
        Sql.UPDATE_WHERE,
        new String[] {
          id,
          Sql.PROF_PROPERTY_ID_VAL,
          Sql.PROF_DATA_TYPE_VAL
        },
        new String[] {
          "PROF_VALUE"
        },
        new String[] {
          String.valueOf((new java.util.Date()).getTime())
        },
        "PROF_VALUE_EXTENDED",
        pref.toString());

    log.logp(Level.FINE, clsName, "updateIntoDB", "Exactly one row updated: " + oneUpdate);
  }


  public UserPrefSet getAll() {
    // A null key list adds no PROF_KEY filter, so every preference row is read.
    return getKeys(null);
  }


  public UserPrefSet getKeys(Iterable<String> keys) {
    final String funcName = "getPrefs";
    UserPrefSet prefs = new UserPrefSet();
    String keysSql = "";
    List<String> keyList = new ArrayList<String>();

    // For the keys a, b and c this builds " AND PROF_KEY IN (?,?,?)"; a null or empty iterable
    // leaves keysSql empty.
    if(keys != null && keys.iterator().hasNext()) {
      // one bind placeholder per requested key
      StringBuilder placeholders = new StringBuilder();
      for(String k : keys) {
        placeholders.append(keyList.isEmpty() ? "?" : ",?");
        keyList.add(k);
      }
      keysSql = " AND PROF_KEY IN (" + placeholders + ")";
    }

    // The inner catch turns any loading failure into IllegalStateException, so this outer catch
    // sees only SQLExceptions from the closes in finally. Such an exception replaces any pending
    // one, including that IllegalStateException.
    try {
      Connection connection = null;
      PreparedStatement statement = null;
      ResultSet resultSet = null;

      try {
        connection = Utils.getConnection();

        String sql = Sql.GET_ALL_USER_PREFS + keysSql;
        log.logp(Level.FINE, clsName, funcName, "SQL: " + sql);
        statement = connection.prepareStatement(sql);
        // JDBC parameter indexes start at 1 and follow the order of keyList.
        for(int i = 0; i < keyList.size(); i++) {
          statement.setString(i + 1, keyList.get(i));
        }
        resultSet = statement.executeQuery();

        while(resultSet.next()) {
          String key = resultSet.getString("PROF_KEY");
          Blob blob = resultSet.getBlob("PROF_VALUE_EXTENDED");
          // Blob positions start at 1, so getBytes(1, length) reads the whole value, which is
          // decoded as UTF-8.
          String prefString = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
          UserPref pref = UserPref.make(prefString);
          prefs.put(key, pref);
        }

        // fill in a default value for anything that
        // had no settings in the db
        prefs.setDefault(new UserPref());
        log.logp(Level.FINEST, clsName, funcName, prefs.toString());
        return prefs;
      }

      catch(Exception e) {
        // A failure while loading is passed on to the caller rather than returning a partial set.
        log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
        throw new IllegalStateException("Unable to load user preferences", e);
      }

      finally {
        if(resultSet != null) {
          resultSet.close();
        }

        if(statement != null) {
          statement.close();
        }

        if(connection != null) {
          connection.close();
        }
      }
    }

    catch(SQLException e) {
      log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
    }

    // Reached only after a failure while closing resources.
    return prefs;
  }
}
