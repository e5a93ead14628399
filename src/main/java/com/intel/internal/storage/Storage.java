/*
 * Process-wide store of the client's string settings, such as the "locale" the app chose.
 */
package com.intel.internal.storage;

import java.util.HashMap;
import java.util.Map;

public class Storage {

    private static final Storage sInstance = new Storage();
    private final Map<String, String> mItems = new HashMap<String, String>();

    public static Storage getInstance() {
        return sInstance;
    }

    public synchronized String getItemString(String key) {
        return mItems.get(key);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setItemString(String key, String value) {
        if (value == null) {
            mItems.remove(key);
        } else {
            mItems.put(key, value);
        }
    }
}
