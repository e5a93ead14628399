/*
 * What a REST call answered: the HTTP code and the body, read as JSON on demand.
 */
package com.intel.internal.communication;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResponse {

    private int mResponseCode;
    private String mBody;

    public ServiceResponse(int responseCode, String body) {
        this.mResponseCode = responseCode;
        this.mBody = body;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * The body as a JSON object, or null when the response has no body.
     */
    public JSONObject getJson() throws JSONException {
        if (mBody == null || mBody.length() == 0) {
            return null;
        }
        return new JSONObject(mBody);
    }
}
