/*
 * Common base for every state. Subclasses supply their type, full JSON, sensing JSON and parsing,
 * and may override the situation values, which default to null. The base carries the activity, a
 * record id and a timestamp that fills itself lazily, plus flags telling where the state must be
 * pushed.
 */
package com.intel.context.state;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base Object representing the base class of all sensing states available.
 */

abstract public class BaseState {
    /**
     * Sensing push is on and situation push off by default; the LocationState and MusicState
     * constructors turn situation push on.
     */
    protected boolean pushToSensingRequired = true;
    protected boolean pushToSituationRequired = false;

    abstract public StateType getStateType();
    abstract public String toJson();
    abstract public void populateFromJson(String theJSONString);
    abstract public String getSensingValue();
    public String getSituationValue(){
        return null;
    }
    public String getSituationExtension(){
        return null;
    }

    private String mActivity = null;
    private long mTimestamp = 0;
    private long mId = 0;

    public final String getActivity() {
        return mActivity;
    }

    public final void setActivity(String mActivity) {
        this.mActivity = mActivity;
    }

    public final long getTimestamp() {
        // Zero means unset, so the first read stamps the current time and later reads return that
        // same value.
        if(mTimestamp==0){
            mTimestamp = new Date().getTime();
        }
        return mTimestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public final String getDateTime() {
        // Formats to whole seconds in GMT and appends a literal Z; a new formatter is made on each
        // call.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timezone = "Z";
        return df.format(getTimestamp()).concat(timezone);
    }

    public final long getmId() {
        return mId;
    }

    public final void setmId(long mId) {
        this.mId = mId;
    }

    public final boolean isPushToSituationRequired() {
        return pushToSituationRequired;
    }

    public final boolean isPushToSensingRequired() {
        return pushToSensingRequired;
    }
}
