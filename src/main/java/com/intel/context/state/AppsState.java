/*
 * Holds the current application as a JSON object and the recent applications as a JSON array,
 * pushed to sensing only, as the BaseState defaults set. toJson and getSensingValue splice both
 * values into their output unquoted, through their string form, while populateFromJson reads them
 * back together with the activity.
 */
package com.intel.context.state;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AppsState Class handles Sensing state of the recent and current applications being
 * used on the device.
 */
public class AppsState extends BaseState {

    private final static String LOG_TAG = "com.intel.sensing.client.state.AppsState";

    /**
     * Null until set or populated; a null value is written as the bare word null, which is JSON
     * null, in both outputs.
     */
    private JSONObject mCurrentApplication;
    private JSONArray mLatestApplications;


    /**
     * Accessor to get the Json string containing the values of the current application.
     *
     * @return A Json Object containing the values for the current application running on the device
     */
    public JSONObject getCurrentApplication() {
        return mCurrentApplication;
    }

    /**
     * Mutator to set the current application running on the device.
     *
     * @param currentApplication A Json Object Corresponding to the application running on the device
     */
    public void setCurrentApplication(JSONObject currentApplication) {
        this.mCurrentApplication = currentApplication;
    }

    /**
     * Accessor to get a Json array containing recent Applications used on the device.
     *
     * @return A Json array of applications used on the phone
     */
    public JSONArray getLatestApplications() {
        return mLatestApplications;
    }

    /**
     * Mutator to set the recent applications used on the device.
     *
     * @param latestApplications A Json array containing applications recently used on the device
     */
    public void setLatestApplications(JSONArray latestApplications) {
        this.mLatestApplications = latestApplications;
    }

    /**
     * Returns the AppsState values in a Json string representation
     *
     * @see com.intel.context.state.BaseState#toJson()
     *
     * @return A Json string containing The AppsState Values
     */
    @Override
    public String toJson() {
        // The activity goes through String.valueOf before quoting, so an unset activity becomes
        // the quoted text null; the application fields are embedded as raw JSON.
        return ("{"
                + "\"activity\": " + JSONObject.quote(String.valueOf(getActivity()))
                + ",\"currentApplication\": " + mCurrentApplication
                + ",\"latestApplications\": " + mLatestApplications
                + "}"
               );
    }

    /**
     * Get's the current values of the AppsState object, and dumps them to a Json string so the
     * the objects state can be published or reviewed by other external entities.
     * 
     * @see com.intel.context.state.BaseState#getSensingValue()
     *
     * @return A json string containing the current values of the AppsState object
     */
    @Override
    public String getSensingValue() {
        // Same as toJson minus the activity, e.g. {"currentApplication":
        // {...},"latestApplications": [...]}.
        return ("{"
              + "\"currentApplication\": " + mCurrentApplication
              + ",\"latestApplications\": " + mLatestApplications
              + "}");
    }

    /**
     * Method to set the values of the AppsState object given a json string. This function
     * is used to read states retrieved from the cloud eco-system into local objects.
     * 
     * @see com.intel.context.state.BaseState#populateFromJson(String)
     *
     * @param theJSONString a Json string containing the values of a AppsState
     *
     * @return void 
     */
    @Override
    public void populateFromJson(String theJSONString) {
        // An application field that toJson wrote as null, or that is missing, reads as null. A
        // missing activity is only logged and leaves every field at its old value.
        try {
            JSONObject theJSON  = new JSONObject(theJSONString);

            setActivity(theJSON.getString("activity"));
            mCurrentApplication = theJSON.optJSONObject("currentApplication");
            mLatestApplications = theJSON.optJSONArray("latestApplications");

        } catch (JSONException jsonException) {
            Log.e(LOG_TAG, "fromJson:", jsonException);
        }
    }

    @Override
    public StateType getStateType(){
        return StateType.APPS;
    }
}
