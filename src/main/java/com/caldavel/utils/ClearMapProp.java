package com.caldavel.utils;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * Removes one key from the shared map, holding the map's lock. Does nothing when the map or the
 * key is null.
 */
public class ClearMapProp extends TimerTask {

    private HashMap<String,String> map = null;
    private String propToClear = null;

    public ClearMapProp(HashMap<String,String> map,String propToClear) {
        this.map = map;
        this.propToClear = propToClear;
    }

    public void run() {
        if (this.map != null && this.propToClear != null) {
            synchronized (this.map) {
                this.map.remove(this.propToClear);
            }
        }
    }
}
