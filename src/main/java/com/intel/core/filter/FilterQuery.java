/*
 * Conditions of a catalog query: each one asks that a value field equal a given value.
 */
package com.intel.core.filter;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterQuery {

    private JSONObject mConditions = new JSONObject();

    public FilterQuery addCondition(String field, Object value) throws JSONException {
        mConditions.put(field, value);
        return this;
    }

    /**
     * The conditions as MongoDB-style query text, for example {"color":"red","size":2}.
     */
    public String toMongoDBString() {
        return mConditions.toString();
    }
}
