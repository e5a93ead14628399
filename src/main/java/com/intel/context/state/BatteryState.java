/*
 * Holds a battery reading: level, temperature, time on battery, remaining life, presence, status
 * and plug state. toJson and getSensingValue write the same seven fields in the same order but
 * differ in form: toJson wraps batteryPresent and plugged in quotes, while getSensingValue writes
 * them as bare booleans. populateFromJson reads the fields back with typed getters. The activity
 * inherited from BaseState is neither written nor read here, and only sensing push applies.
 */
package com.intel.context.state;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Battery class represents the state of the devices battery level. 
 */

public class BatteryState extends BaseState {
    private final static String LOG_TAG = "com.intel.sensing.client.state.BatteryState";

    /**
     * All numeric fields start at zero, the flags at false and the status at null; values are
     * stored as given, with no unit conversion.
     */
    private long mTimeOnBattery;
    private long mRemainingBatteryLife;
    private int mLevel;
    private int mTemperature;
    private boolean mBatteryPresent;
    private String mStatus;
    private boolean mPlugged;

    /**
     * This method is an accessor to get current level of the battery state 
     * remaining on the device.
     * 
     * @return An integer representing how much battery life is remaining. 
     *         The value is represented in integer format varying from 1 to 100.
     */
    public int getLevel() {

        return mLevel;
    }

    /**
     * This is a mutator to set the level of the battery currently on the device. 
     * 
     * @param level An integer representing the current battery level on the device
     */
    public void setLevel(int level) {

        this.mLevel = level;
    }

    /**
     * This is an accessor method used to get the temperature of the battery at any given point. 
     * 
     * @return An integer containing the current temperature of the battery 
     */
    public int getTemperature() {
        return mTemperature;
    }

    /**
     * Mutator function used to set the temperature of the batter.
     * 
     * @param temperature the temperature of the battery
     */
    public void setTemperature(int temperature) {
        this.mTemperature = temperature;
    }

    /**
     * Accessor method used to get the amount of time spent that the device 
     * has been powered by battery.
     * 
     * @return a long containing the amount of time spent on battery.
     */
    public long getTimeOnBattery() {
        return mTimeOnBattery;
    }

    /**
     * Mutator method to set the amount of time spent that the device 
     * has used battery to power the device. 
     * 
     * @param timeOnBattery the amount of time spent on battery.
     */
    public void setTimeOnBattery(long timeOnBattery) {
        this.mTimeOnBattery = timeOnBattery;
    }

    /**
     * Accessor used to find out if the battery is currently present. 
     * 
     * @return a boolean value of true or false is returned if the 
     *         battery is present.
     */
    public boolean getBatteryPresent() {
        return mBatteryPresent;
    }

    /**
     * Mutator used to set the boolean value if the battery is currently present.
     * 
     * @param batteryPresent a boolean value or true if the battery is present.
     */
    public void isBatteryPresent(boolean batteryPresent) {
        // Despite its is- prefix this method sets the flag; getBatteryPresent reads it.
        this.mBatteryPresent = batteryPresent;
    }

    /**
     * Accessor used to get the estimated remaining battery life.
     * 
     * @return a long value representing the estimated remaining battery life.
     */
    public long getRemainingBatteryLife() {
        return mRemainingBatteryLife;
    }

    /**
     * Mutator used to set the estimated remaining battery life.
     * 
     * @param remainingBatteryLife a long value of estimated remaining battery life
     */
    public void setRemainingBatteryLife(long remainingBatteryLife) {
        this.mRemainingBatteryLife = remainingBatteryLife;
    }

    /**
     * This is the accessor method that returns the status.
     *
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * Sets the status.
     *
     * @param status the new status
     */
    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * This is the accessor method that returns whether the device is plugged in.
     *
     * @return the plugged flag
     */
    public boolean getPlugged() {
        return mPlugged;
    }

    /**
     * Sets whether the device is plugged in.
     *
     * @param plugged the new plugged flag
     */
    public void setPlugged(boolean plugged) {
        this.mPlugged = plugged;
    }

    /**
     * <p>Produces a JSON string representation of the current BatteryState object.</p>
     * 
     * @return a String containing a JSON representation of the current object
     */
    @Override
    public String toJson() {
                // Example: level 80, status unset and not plugged gives {"level": 80,...,"status":
                // "null","plugged": "false"}, since String.valueOf turns a null status into the
                // text null.
                String json = 
                    "{"
                  + "\"level\": " + mLevel
                  + ","
                  + "\"temperature\": " + mTemperature
                  + ","
                  + "\"timeOnBattery\": " + mTimeOnBattery
                  + ","
                  + "\"batteryPresent\": \"" + mBatteryPresent
                  + "\","
                  + "\"remainingBatteryLife\": " + mRemainingBatteryLife
                  + ","
                  + "\"status\": " + JSONObject.quote(String.valueOf(mStatus))
                  + ","
                  + "\"plugged\": \"" + mPlugged
                  + "\"}"
                ;
        return json;
    }

    /* (non-Javadoc)
     * @see com.intel.context.state.BaseState#populateFromJson(java.lang.String)
     */
    @Override
    public void populateFromJson(String theJSONString) {
        // A missing or mistyped key stops parsing at that field: fields before it take the new
        // values and the rest keep their old ones, and the error is only logged. Android's
        // getBoolean also accepts the quoted true or false that toJson writes.
        try {
            JSONObject theJSON  = new JSONObject(theJSONString);
            mLevel = theJSON.getInt("level");
            mTemperature = theJSON.getInt("temperature");
            mTimeOnBattery = theJSON.getLong("timeOnBattery");
            mBatteryPresent = theJSON.getBoolean("batteryPresent");
            mRemainingBatteryLife = theJSON.getLong("remainingBatteryLife");
            mStatus = theJSON.getString("status");
            mPlugged = theJSON.getBoolean("plugged");
        } catch (JSONException jsonException) {
            Log.e(LOG_TAG, "fromJson:", jsonException);
        }
    }

    /* (non-Javadoc)
     * @see com.intel.context.state.BaseState#getSensingValue()
     */
    @Override
    public String getSensingValue() {
        // Same fields and order as toJson, but the booleans are bare, e.g. "batteryPresent": true.
        String json = 
                "{"
              + "\"level\": " + mLevel
              + ","
              + "\"temperature\": " + mTemperature
              + ","
              + "\"timeOnBattery\": " + mTimeOnBattery
              + ","
              + "\"batteryPresent\": " + mBatteryPresent
              + ","
              + "\"remainingBatteryLife\": " + mRemainingBatteryLife
              + ","
              + "\"status\": " + JSONObject.quote(String.valueOf(mStatus))
              + ","
              + "\"plugged\": " + mPlugged
              + "}"
            ;
    return json;
    }

    @Override
    public StateType getStateType(){
        return StateType.BATTERY;
    }
}
