/*
 * One situation item for the context service: its type, when the client created it, its value
 * and an optional extension.
 */
package com.intel.core.context;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {

    private Context.Types mType;
    private String mClientCreatedTime;
    private JSONObject mValue;
    private JSONObject mExtension;

    public Item(Context.Types type) {
        this.mType = type;
    }

    public void setClientCreatedTime(String clientCreatedTime) {
        this.mClientCreatedTime = clientCreatedTime;
    }

    public void setValue(JSONObject value) {
        this.mValue = value;
    }

    public void setExtension(JSONObject extension) {
        this.mExtension = extension;
    }

    /**
     * A null field is left out.
     */
    public JSONObject objectToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", mType.name());
        json.put("clientCreatedTime", mClientCreatedTime);
        json.put("value", mValue);
        json.put("extension", mExtension);
        return json;
    }
}
