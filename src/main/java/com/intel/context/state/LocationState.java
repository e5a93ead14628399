/*
 * Holds a location fix as an Android Location, with a name, a separate accuracy radius and the
 * inherited activity, and is pushed to both sensing and the situation API. toJson writes the full
 * fix with its own time and the state timestamp. getSensingValue and getSituationValue both send
 * longitude, latitude and the radius, and the situation extension carries the activity.
 * populateFromJson rebuilds the Location from the shape toJson produces, treating accuracy,
 * altitude, speed and bearing as optional.
 */
package com.intel.context.state;

import android.location.Location;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LocationState class represents a GPS location state and the related 
 * operational methods relative to the state object.
 */
public class LocationState extends BaseState {

    private final static String LOG_TAG = "com.intel.sensing.client.state.LocationState";

    private String mName;


    /** The location. */
    private Location mLocation;

    /** The accuracy. */
    private double mAccuracy;

    /**
     * Initialize the LocationState object, which is also pushed to the Situation API.
     */

     public LocationState() {
         // Turns on the situation push that BaseState leaves off.
         pushToSituationRequired = true;
     }
    /**
     * This is the accessor method that returns the name
     *
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * This is the accessor method that returns the location
     *
     * @return the location
     */
    public Location getLocation() {

        return mLocation;
    }

    /**
     * Sets the location
     *
     * @param location the new location
     */
    public void setLocation(Location location) {

        this.mLocation = location;
    }

    /**
     * This is the accessor method that returns the accuracy
     *
     * @return the accuracy
     */
    public double getAccuracy() {
        return mAccuracy;
    }

    /**
     * Sets the accuracy
     *
     * @param accuracy the new accuracy
     */
    public void setAccuracy(double accuracy) {
        this.mAccuracy = accuracy;
    }

    /* (non-Javadoc)
     * @see com.intel.context.state.BaseState#toJson()
     */
    @Override
    public String toJson() {
        // Initialize the date formatter used to format the times
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Every output method reads mLocation, so a location must be set or populated before any
        // of them is called.
        Date time = new Date();
        Date timeStamp = new Date();

        // The pattern's Z writes a numeric offset in the device's default time zone, e.g. +0100,
        // unlike BaseState.getDateTime, which uses GMT and a literal Z.
        time.setTime(mLocation.getTime());
        // getTimestamp stamps the current time here if no timestamp was set.
        timeStamp.setTime(getTimestamp());

        // radius is mAccuracy, kept apart from location.accuracy, which comes from the Location
        // itself.
        String json = 
                    "{"
                  + "\"activity\": " + JSONObject.quote(String.valueOf(getActivity())) + ","
                  + " \"name\": " + JSONObject.quote(String.valueOf(mName)) + ","
                  + " \"location\": {"
                  + " \"provider\": " + JSONObject.quote(String.valueOf(mLocation.getProvider())) + ","
                  + " \"longitude\": " + mLocation.getLongitude() + ","
                  + " \"latitude\": " + mLocation.getLatitude() + ","
                  + " \"accuracy\": " + mLocation.getAccuracy() + ","
                  + " \"altitude\": " + mLocation.getAltitude() + ","
                  + " \"speed\": " + mLocation.getSpeed() + ","
                  + " \"bearing\": " + mLocation.getBearing() + ","
                  + " \"time\": \"" + df.format(time) +"\"},"
                  + " \"radius\": " + mAccuracy + ","
                  + " \"timestamp\": \"" + df.format(timeStamp) +"\""
                  + "}"
                ;
        return json;
    }

    /**
     * Returns a String containing the Sensing definable JSon method
     * 
     * @return A String containing the JSON values of the Location State 
     */
    @Override
    public String getSensingValue() {
        String json = 
                    "{"
                    + "\"longitude\": " + mLocation.getLongitude()
                    + ","
                    + "\"latitude\": " + mLocation.getLatitude() 
                    + ","
                    + "\"accuracy\": " + mAccuracy
                    + "}"
                ;
        return json;
    }

    /**
     * Returns the Situation Api representation for location
     *
     * @return String containing Situation Api values
     */
    @Override
    public String getSituationValue() {
      // Same content as getSensingValue.
      String json = "{"
          + "\"longitude\": " + mLocation.getLongitude()
          + ","
          + "\"latitude\": " + mLocation.getLatitude()
          + ","
          + "\"accuracy\": " + mAccuracy
          + "}";
      return json;
    }

    /**
     * Returns the Situation Api extension for location
     *
     * @return String containing Situation Api extension
     */
    @Override
    public String getSituationExtension() {
      // An unset activity is written as the quoted text null.
      String json = "{\"activity\": " + JSONObject.quote(String.valueOf(getActivity())) + "}";
      return json;
    }

    /**
     * Populates the Location State from a Json string.
     * 
     * @param theJSONString a Json String containing the JSON values of a 
     * Location State.
     */
    @Override
    public void populateFromJson(String theJSONString) {
        // Same pattern that toJson writes with, so its output parses back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            JSONObject theJSON  = new JSONObject(theJSONString);
            JSONObject theLocationJSON = null;
            setActivity(theJSON.getString("activity"));
            mName = theJSON.getString("name");
            theLocationJSON = theJSON.getJSONObject("location");

            // Provider, latitude, longitude and time are required: if one fails, mName is already
            // updated, mLocation is left as a partly filled new object, and radius and timestamp
            // are not read.
            mLocation = new Location(theLocationJSON.getString("provider"));
            mLocation.setLatitude(theLocationJSON.getDouble("latitude"));
            mLocation.setLongitude(theLocationJSON.getDouble("longitude"));
            mLocation.setTime(format.parse(theLocationJSON.getString("time")).getTime());
            // The inner try lets a missing optional field skip only the ones after it here; e.g.
            // if speed is absent, accuracy and altitude are set, bearing is not, and radius and
            // timestamp are still read.
            try {
                // we don't know if fields in the json string will be available or not, so be carefull
                mLocation.setAccuracy((float) theLocationJSON.getDouble("accuracy"));
                mLocation.setAltitude(theLocationJSON.getDouble("altitude"));
                mLocation.setSpeed((float) theLocationJSON.getDouble("speed"));
                mLocation.setBearing((float) theLocationJSON.getDouble("bearing"));
            } catch (JSONException je) {
                Log.e(LOG_TAG, "fromJson:", je);
            }
            mAccuracy = theJSON.getDouble("radius");
            // Restores the stored timestamp, so getTimestamp does not fall back to the current
            // time.
            setTimestamp(format.parse(theJSON.getString("timestamp")).getTime());
        } catch (JSONException jsonException) {
            Log.e(LOG_TAG, "fromJson:", jsonException);
        } catch (ParseException p) {
            Log.e(LOG_TAG, "fromJson:", p);
        }
    }

    @Override
    public StateType getStateType(){
        return StateType.LOCATION;
    }

}
