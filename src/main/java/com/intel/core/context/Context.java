/*
 * Client of the context service: situation items go to the items endpoint and sensing states to
 * the states endpoint, each request authorized with the three-legged token that Intel.auth holds.
 */
package com.intel.core.context;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.ContextException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Context {

    /**
     * Situation types an item can carry.
     */
    public static enum Types { CURRENT_LOCATION, PRIVATE }

    /**
     * Uploads situation items that were collected earlier.
     */
    public void setHistoricalStates(List<Item> items) throws ContextException {
        JSONArray body = new JSONArray();
        try {
            for (Item item : items) {
                body.put(item.objectToJson());
            }
        } catch (JSONException e) {
            throw new ContextException("Invalid item: " + e.getMessage(), e);
        }
        send(Settings.getItemsURL(), body);
    }

    /**
     * Uploads the current sensing states.
     */
    public void setStates(List<State> states, android.content.Context context) throws ContextException {
        JSONArray body = new JSONArray();
        try {
            for (State state : states) {
                body.put(state.objectToJson());
            }
        } catch (JSONException e) {
            throw new ContextException("Invalid state: " + e.getMessage(), e);
        }
        send(Settings.getSensingState(), body);
    }

    private void send(String url, JSONArray body) throws ContextException {
        String authorization;
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException e) {
            throw new ContextException("Authentication required to perform this action", e);
        }
        try {
            SyncroRestService service = new SyncroRestService(url);
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(body.toString());
            ServiceResponse response = service.executeResponse(2);
            if (response.getResponseCode() / 100 != 2) {
                throw new ContextException("Error " + response.getResponseCode() + ": " + response.getBody());
            }
        } catch (IOException e) {
            throw new ContextException("Error to perform this action: " + e.getMessage(), e);
        }
    }
}
