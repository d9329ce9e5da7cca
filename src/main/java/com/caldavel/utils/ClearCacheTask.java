/*
 * Timer task that, when it fires, empties the caller's list in place through the shared reference
 * and then drops that reference.
 */
package com.caldavel.utils;

import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONObject;

public class ClearCacheTask extends TimerTask {

    private ArrayList<JSONObject> cache = null;

    public ClearCacheTask(ArrayList<JSONObject> cachedObject) {
        this.cache = cachedObject;
    }

    public void run() {
        this.cache.clear();
        this.cache = null;
    }
}
