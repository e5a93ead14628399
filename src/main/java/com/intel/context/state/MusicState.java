/*
 * Holds the track now playing: title, author, album and a type that starts as music, plus the
 * inherited activity. It pushes to both sensing and situation: the sensing value and the situation
 * extension share one shape with album nested under additionalProperties, while the situation
 * value is a fixed typeId string whatever the fields hold. toJson keeps album flat, and
 * populateFromJson reads that flat form back.
 */
package com.intel.context.state;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicState extends  BaseState {

    private final static String LOG_TAG = "com.intel.sensing.client.state.MusicState";

    private String mTitle;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Starts as music and has no setter, so only populateFromJson changes it.
     */
    private String mType = "music";
    private String mAuthor;
    private String mAlbum;

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String albumName) {
        this.mAlbum = albumName;
    }

    public MusicState() {
        // Turns on the situation push that BaseState leaves off.
        pushToSituationRequired = true;
    }

    @Override
    public String toJson() {
        String json =
                "{"
                        + "\"activity\": " + JSONObject.quote(String.valueOf(getActivity())) + ","
                        + "\"title\": " + JSONObject.quote(String.valueOf(mTitle)) + ","
                        + "\"type\": " + JSONObject.quote(String.valueOf(mType)) + ","
                        + "\"author\": " + JSONObject.quote(String.valueOf(mAuthor)) + ","
                        + "\"album\": " + JSONObject.quote(String.valueOf(mAlbum))
                        + "}";
        return json;
    }

    @Override
    public void populateFromJson(String theJSONString) {
        try {
            JSONObject theJSON  = new JSONObject(theJSONString);
            // Keys are read in order and type comes last, so a missing album leaves type at its
            // previous value; failures are only logged.
            setActivity(theJSON.getString("activity"));
            mTitle = theJSON.getString("title");
            mAuthor = theJSON.getString("author");
            mAlbum = theJSON.getString("album");
            mType = theJSON.getString("type");
        } catch (JSONException jsonException) {
            Log.e(LOG_TAG, "fromJson:", jsonException);
        }
    }

    @Override
    public String getSensingValue() {
        String json =
                "{"
                        + "\"title\": " + JSONObject.quote(String.valueOf(mTitle)) + ","
                        + "\"type\": " + JSONObject.quote(String.valueOf(mType)) + ","
                        + "\"author\": " + JSONObject.quote(String.valueOf(mAuthor)) + ","
                        + "\"additionalProperties\": {"
                        + "\"album\": " + JSONObject.quote(String.valueOf(mAlbum))
                        + "}"
                        + "}";
        return json;
    }

    @Override
    public String getSituationValue() {
        // Constant; none of the state's fields affect it.
        return "{\"typeId\": \"13413243\"}";
    }

    @Override
    public String getSituationExtension() {
        // Gives exactly the same output as getSensingValue.
        String json =
                "{"
                        + "\"title\": " + JSONObject.quote(String.valueOf(mTitle)) + ","
                        + "\"type\": " + JSONObject.quote(String.valueOf(mType)) + ","
                        + "\"author\": " + JSONObject.quote(String.valueOf(mAuthor)) + ","
                        + "\"additionalProperties\": {"
                        + "\"album\": " + JSONObject.quote(String.valueOf(mAlbum))
                        + "}"
                        + "}";
        return json;
    }

    @Override
    public StateType getStateType(){
        return StateType.MUSIC;
    }
}
