/*
 * One sensing state for the context service: its type URN, the activity and the value.
 */
package com.intel.core.context;

import org.json.JSONException;
import org.json.JSONObject;

public class State {

    private String mType;
    private String mActivity;
    private JSONObject mValue;

    public void setType(String type) {
        this.mType = type;
    }

    public void setActivity(String activity) {
        this.mActivity = activity;
    }

    public void setValue(JSONObject value) {
        this.mValue = value;
    }

    /**
     * A null field is left out.
     */
    public JSONObject objectToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", mType);
        json.put("activity", mActivity);
        json.put("value", mValue);
        return json;
    }
}
