/*
 * Helpers shared by the REST clients.
 */
package com.intel.util;

import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    private Utils() {
    }

    /**
     * Throws the error that a response carries: its HTTP code, and the body's "message" when the
     * body is JSON that has one, else the body itself.
     */
    public static void errorMessage(ServiceResponse response) throws RestException {
        String message = response.getBody();
        try {
            JSONObject json = response.getJson();
            if (json != null && json.has("message")) {
                message = json.getString("message");
            }
        } catch (JSONException e) {
            // The body is not JSON: its text is the message.
        }
        throw new RestException(response.getResponseCode(), message);
    }
}
