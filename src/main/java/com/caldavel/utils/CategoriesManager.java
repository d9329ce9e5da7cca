/*
 * Keeps the category settings as a JSON array, cached in one shared instance and stored as the
 * KudosCategoryInfo blob. getCategoriesInfo serves the cache and reloads it after five minutes, or
 * after a successful setCategoriesInfo zeroes the timestamp. When the stored array is missing or
 * empty, rebuildCategoriesInfo derives one entry per CategoryImage row. It reuses stored entries,
 * fills new ones from defaults and categoryConfig.js, and saves the result through
 * setCategoriesInfo. getCategoriesNameIdMap turns the cached array into a lookup map.
 */
package com.caldavel.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesManager {

    /**
     * Lazily created sole instance, built under the lock of the synchronized getCategoryManager.
     */
    private static CategoriesManager cm = null;
    private static final Logger log = Logger.getLogger(CategoriesManager.class.getCanonicalName());

    /**
     * Cached array; null means it must be loaded on the next getCategoriesInfo call.
     */
    private JSONArray categoriesInfo = null;
    /**
     * Millisecond time of the last cache reset; zero, which is both the start value and what a
     * successful save sets, forces a reload.
     */
    private long categoryUpdatedTimeStamp = 0;
    private static final String clsName = "Kudos_CategoriesManager";
    private static final int CACHE_EXPIRY = 5;

    private CategoriesManager() {
        categoriesInfo = null;
    }

    public static synchronized CategoriesManager getCategoryManager() {
        if (cm == null) {
            cm = new CategoriesManager();
        }
        return cm;
    }

    /**
     * Returns the cached array, loading it when empty. Example: with the stamp at 0 the difference
     * equals the current time, far above 300000, so the first call always loads. A null result
     * from the loader is cached as null, so the next call loads again; any exception yields null.
     */
    public synchronized JSONArray getCategoriesInfo() {
        final String funcName = "getCategoryInfo";

        // cached info expires after five minutes
        boolean cacheExpired = (System.currentTimeMillis() - this.categoryUpdatedTimeStamp) > 300000L;

        try {
            if (cacheExpired) {
                this.categoriesInfo = null;
                // The stamp moves before loading, so a slow or failed load still starts a new
                // five-minute window.
                this.categoryUpdatedTimeStamp = System.currentTimeMillis();
            }

            if (this.categoriesInfo == null) {
                this.categoriesInfo = this.getCategoriesInfoFromDB();
            }
            return this.categoriesInfo;
        }
        catch(Exception e) {
            log.logp(Level.SEVERE,  clsName, funcName, 
                    "Exception:<" + e.getLocalizedMessage() + ">", e);
        }
        return null;
    }

    /**
     * Parses the stored blob; an absent, empty or [] value triggers a rebuild, which also saves
     * its result. A parse error is logged and yields null.
     */
    private JSONArray getCategoriesInfoFromDB() {
        final String funcName = "getCategoriesFromDB";
        JSONArray catInfo = null;

        try {
            String catInfoStr = Utils.getBlobStr("KudosCategoryInfo", "KudosCategoryInfo", null, false);
            boolean setDefaultInfo = false;
            if (catInfoStr == null || catInfoStr.length() <= 0) {
                setDefaultInfo = true;
            } else {
                catInfo = new JSONArray(catInfoStr);
                if (catInfo.length() == 0) {
                    setDefaultInfo = true;
                }
            }

            if (setDefaultInfo) {
                catInfo = CategoriesManager.rebuildCategoriesInfo();
            }
        }
        catch(Exception e) {
            log.logp(Level.SEVERE,  clsName, funcName, 
                    "Exception:<" + e.getLocalizedMessage() + ">", e);
        }
        return catInfo;
    }

    /**
     * Produces a fresh array from the current category ids, saves it, and returns it even when
     * saving fails. Stored entries are taken out of the old array as they are matched, so what
     * remains afterwards belongs to ids no longer listed and is appended at the end. An unparsable
     * old value is logged and treated as empty.
     */
    public static JSONArray rebuildCategoriesInfo() {
        final String funcName = "rebuildCategoriesInfo";

        JSONArray newCatInfo = new JSONArray();
        try {
            String oldCatInfoStr = Utils.getBlobStr("KudosCategoryInfo", "KudosCategoryInfo", null, false);
            JSONArray oldCatInfo = new JSONArray();
            try {
                oldCatInfo = new JSONArray(oldCatInfoStr);
            }
            catch(JSONException e) {
                log.logp(Level.SEVERE,  clsName, "rebuildCategoriesInfo", "Could not parse existing category info:" + oldCatInfoStr + 
                            " | Exception:<" + e.getLocalizedMessage() + ">");
                log.logp(Level.FINE,  clsName, "rebuildCategoriesInfo", 
                        "JSONException:<" + e.getLocalizedMessage() + ">", e);
            }

            String defaultCatsString = Utils.getPropFileContent("categoryConfig.js");
            // categoryConfig.js is read as one JSON object keyed by category id; each value is
            // merged into a new entry with that id.
            JSONObject defaultCats = defaultCatsString == null ? new JSONObject() : new JSONObject(defaultCatsString);

            JSONArray catArray = getCategoryList();
            for(int i = 0; i < catArray.length(); i++) {
                String key = catArray.getString(i);
                //reuse existing info, if existing
                int oldIndex = Utils.getFirstIndexByPropJSON(oldCatInfo, key, "id");
                // Calling remove both returns the entry and keeps it from being appended again in
                // the leftover loop.
                JSONObject category = oldIndex == -1 ? new JSONObject() : (JSONObject)oldCatInfo.remove(oldIndex);

                if (oldIndex == -1) {
                    log.logp(Level.INFO,  clsName, "rebuildCategoriesInfo", "Found new category: " + key);

                    category.put("id", key);
                    category.put("name", key);
                    category.put("rollup", false);
                    category.put("leaderboard", true);
                    category.put("carousel", true);
                    category.put("carouselAward", true);
                    category.put("hover", "");
                    category.put("belowCarousel", "");
                    //check of defaults from categoryConfig.js
                    if(defaultCats.has(key)) {
                        Utils.mixJSONObjects(category, defaultCats.getJSONObject(key));
                    }
                }

                //the built-in categories take the first three slots
                int index = newCatInfo.length() < 3 ? 3 : newCatInfo.length();
                String langKey = "$LANG." + key;
                if (langKey.equals("$LANG.CATEGORY_ALL")) {
                    index = 0;
                } else if (langKey.equals("$LANG.CATEGORY_PROFILES")) {
                    index = 1;
                } else if (langKey.equals("$LANG.CATEGORY_COMMUNITIES")) {
                    index = 2;
                }
                // Putting at an index past the end pads the gap, and the three built-in ids then
                // overwrite their reserved slots. Example with ids CATEGORY_ALL,
                // CATEGORY_COMMUNITIES, CATEGORY_PROFILES, X: ALL goes to 0, COMMUNITIES goes to 2
                // and pads slot 1, PROFILES fills slot 1, and X goes to 3 because the length is
                // now 3.
                newCatInfo.put(index, category);
            }

            // just keep old stuff that is there.
            for(int i = 0; i < oldCatInfo.length(); i++) {
                newCatInfo.put(oldCatInfo.get(i));
            }

            //set
            CategoriesManager.getCategoryManager().setCategoriesInfo(newCatInfo.toString());
        }
        catch(Exception e) {
            log.logp(Level.SEVERE,  clsName, funcName, 
                    "Exception:<" + e.getLocalizedMessage() + ">", e);
        }

        return newCatInfo;
    }

    /**
     * Returns the PROF_PROPERTY_ID of every CategoryImage row, sorted, as the category ids. The
     * return inside the try still runs the closes in finally; on any failure the ids read so far
     * are returned, possibly none.
     */
    public static JSONArray getCategoryList() {
        final String funcName = "getCategoryList";
        JSONArray cats = new JSONArray();
        try {
            Connection connection = null;
            Statement statement = null;
            ResultSet resultset = null;
            try {
                DataSource ds = Utils.getDataSource();
                connection = ds.getConnection();
                statement = connection.createStatement();

                String sql =  "Select PROF_PROPERTY_ID From " + "EMPINST.PROFILE_EXTENSIONS" +
                        " Where PROF_KEY = '" + "CategoryImage" + "' ORDER By PROF_PROPERTY_ID";

                resultset = statement.executeQuery(sql);

                while (resultset.next()) {
                    cats.put(resultset.getString(1));
                }
                return cats;
            }
            catch(Exception e) {
                String strLog = "Exception:<" + e.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE,  clsName, funcName, strLog, e);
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
        catch(SQLException e) {
            String strLog = "2. Exception:<" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE,  clsName, funcName, strLog, e);
        }
        return cats;
    }

    /**
     * Saves the given array text when it parses and holds at least one JSON object entry; null or
     * empty input returns false without writing. Non-object entries are ignored when deciding
     * whether there is anything to save. Success means Utils.setColumn returned 1, and only then
     * is the timestamp zeroed so that the next read reloads from storage.
     */
    public boolean setCategoriesInfo(String categoryStr) {
        final String funcName = "setCategoriesInfo";
        boolean success = false;

        try {
            if (categoryStr != null && categoryStr.length() > 0) {
                JSONArray catInfo = new JSONArray(categoryStr);
                //First rm any invalid entries - eg. nulls.
                JSONArray filteredCatInfo = new JSONArray();
                for(int i = 0; i < catInfo.length(); i++) {
                    JSONObject cat = catInfo.optJSONObject(i);
                    if(cat == null || JSONObject.NULL.equals(cat)) {
                        //invalid; don't save
                    } else {
                        filteredCatInfo.put(cat);
                    }
                }
                catInfo = filteredCatInfo;
    
                if (catInfo.length() > 0) {
                    int i = Utils.setColumn("KudosCategoryInfo", "KudosCategoryInfo", "PROF_VALUE_EXTENDED", categoryStr, true);
                    success = i == 1;
                    if (success) {
                        // reset the categories timestamp
                        this.categoryUpdatedTimeStamp = 0L;
                    }
                } else {
                    log.logp(Level.SEVERE,  clsName, "setCategoriesInfo", 
                            "Exception:<Invalid CategoryInfoStr:" + categoryStr + ">");
                }
            }
        }
        catch(Exception e) {
            log.logp(Level.SEVERE,  clsName, funcName, 
                    "Exception:<" + e.getLocalizedMessage() + ">", e);
        }
        return success;
    }

    /**
     * Builds a map from category id to display name out of the cached array. Entries that are not
     * objects or that lack either value are skipped, and a null cache gives an empty map.
     */
    public HashMap<String, String> getCategoriesNameIdMap() {
        HashMap<String, String> nameIdMap = new HashMap<String, String>();
        JSONArray categories = this.getCategoriesInfo();
        if (categories == null) {
            return nameIdMap;
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) {
                continue;
            }

            String id = category.optString("id");
            String name = category.optString("name");
            if (id.length() == 0 || name.length() == 0) {
                continue;
            }

            nameIdMap.put(id, name);
        }

        return nameIdMap;
    }

}
