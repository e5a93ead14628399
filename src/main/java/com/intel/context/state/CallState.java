/*
 * Holds one phone-call event: caller, notification type, contact name, ring count and missed
 * count, plus the inherited activity. toJson writes all of these with the contact name nested
 * under contactInfo, and getSensingValue writes the same shape without the activity.
 * populateFromJson reverses toJson and treats contactInfo as the only optional key. Pushed to
 * sensing only, by the BaseState default.
 */
package com.intel.context.state;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the phone call state.
 *
 */
public class CallState extends BaseState {

    private final static String LOG_TAG = "com.intel.sensing.client.state.CallState";

    /**
     * Null until set; every string field is written through String.valueOf, so an unset value
     * appears as the quoted text null.
     */
    private String mCaller;
    private String mNotificationType;
    private String mContactName;
    /**
     * Zero until set and written as bare JSON numbers.
     */
    private int mRingQuantity;
    private int mMissedQuantity;


    /**
     * This method is an accessor to get the caller id string of the call state
     * 
     * @return  a String containing the caller ID
     */
    public String getCaller() {
        return mCaller;
    }

    /**
     * This method is used to set the caller ID string of the call state
     * 
     * @param caller a String containing the call state caller ID
     *
     * @return void
     */
    public void setCaller(String caller) {
        this.mCaller = caller;
    }

    /**
     * This method is used to set the notification type of the call state
     * 
     * @param notificationType a String containing the call state notification type
     *
     * @return void
     */
    public void setNotificationType(String notificationType) {
        this.mNotificationType = notificationType;
    }

    /**
     * This method is an accessor to get the notification type string of the state
     * 
     * @return A String containing information regarding the notification type
     */
    public String getNotificationType() {
        return mNotificationType;
    }

    /**
     * This is an accessor method used to get the contact name that is contained in the state object
     * 
     * @return a String containing the contact name of the call state.
     */
    public String getContactName() {
        return mContactName;
    }

    /**
     * This method is used to set the contact name string of the call state.
     * 
     * @param contactName a String containing the contact name of the call state
     *
     * @return void
     */
    public void setContactName(String contactName) {
        this.mContactName = contactName;
    }

    /**
     * This is an accessor method used to get the ring quantity that is contained in the state object
     * 
     * @return an integer containing the ring quantity of the call state.
     */
    public int getRingQuantity() {
        return mRingQuantity;
    }

    /**
     * This method is used to set the ring quantity of the call state object
     * 
     * @param ringQuantity an integer containing the ring quantity from the call state
     *
     * @return void
     */
    public void setRingQuantity(int ringQuantity) {
        this.mRingQuantity = ringQuantity;
    }

    /**
     * This is the accessor used to get the missed call quantity
     * 
     * @return an integer value corresponding to the amount of missed calls
     */
    public int getMissedQuantity() {
        return mMissedQuantity;
    }

    /**
     * Sets the missed quantity of calls in the call state. 
     * 
     * @param missedQuantity an integer containing the call states missed quantity value
     *
     * @return void
     */
    public void setMissedQuantity(int missedQuantity) {
        this.mMissedQuantity = missedQuantity;
    }

    /**
     * This method is used to obtain each of the call state values in their string form to be published to the cloud eco svstem
     * 
     * @return A string containing each of the json string values for the call state. 
     */
    @Override
    public String toJson() {
                // Example: with the caller unset and ringQuantity 2, the output holds "caller":
                // "null" and "ringQuantity": 2 and ends with "contactInfo": {"name": ...}}.
                String json = 
                    "{"
                  + "\"activity\": " + JSONObject.quote(String.valueOf(getActivity())) + ","
                  + "\"caller\": " + JSONObject.quote(String.valueOf(mCaller)) + ","
                  + "\"notificationType\": " + JSONObject.quote(String.valueOf(mNotificationType)) + ","
                  + "\"ringQuantity\": " + mRingQuantity + ","
                  + "\"missedQuantity\": " + mMissedQuantity + ","
                  + "\"contactInfo\": "
                  + "{\"name\": " + JSONObject.quote(String.valueOf(mContactName)) + "}"
                  + "}"
                ;
        return json;
    }

    /**
     * This is a method used to populate the call state objects values from a Json string that is contained from
     * the Cloud Eco System. 
     * 
     * @param theJSONString a String the Json string version of the call state to be populated
     *
     * @see com.intel.context.state.BaseState#populateFromJson(String)
     *
     * @return void 
     */
    @Override
    public void populateFromJson(String theJSONString) {
        try {
            JSONObject theJSON  = new JSONObject(theJSONString);
            // When contactInfo is absent, mContactName keeps its previous value; when it is
            // present but has no name, parsing stops before any other field changes.
            if (theJSON.has("contactInfo")) {
                JSONObject contactInfo = theJSON.getJSONObject("contactInfo");
                mContactName = contactInfo.getString("name");
            }
            // From here on, a missing key leaves that field and all later ones unchanged, and the
            // error is only logged.
            setActivity(theJSON.getString("activity"));
            mCaller = theJSON.getString("caller");
            mNotificationType = theJSON.getString("notificationType");
            mRingQuantity = theJSON.getInt("ringQuantity");
            mMissedQuantity = theJSON.getInt("missedQuantity");
        } catch (JSONException jsonException) {
            Log.e(LOG_TAG, "fromJson:", jsonException);
        }
    }

    /**
     * Returns the current values of the CallState in Json String format to be used when sending
     * information back to the server to recalculate a new value/state.
     *
     * @return A Json String reperesenting the current state of the call state object.
     *
     * @see com.intel.context.state.BaseState#getSensingValue()
     *
     */
    @Override
    public String getSensingValue() {
        // Matches toJson except that the activity is left out, so the sensing payload describes
        // the call alone.
        String json = 
                  "{"
                  + "\"caller\": " + JSONObject.quote(String.valueOf(mCaller)) + ","
                  + "\"notificationType\": " + JSONObject.quote(String.valueOf(mNotificationType)) + ","
                  + "\"ringQuantity\": " + mRingQuantity + ","
                  + "\"missedQuantity\": " + mMissedQuantity + ","
                  + "\"contactInfo\": "
                  + "{\"name\": " + JSONObject.quote(String.valueOf(mContactName)) + "}"
                  + "}"
                ;
        return json;
    }

    @Override
    public StateType getStateType(){
        return StateType.CALL;
    }
}
