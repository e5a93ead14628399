/*
 * An object that reads itself from and writes itself to JSON.
 */
package com.intel.util;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONable {

    public void jsonToObject(JSONObject aJsonObject) throws JSONException;

    public JSONObject objectToJson() throws JSONException;
}
