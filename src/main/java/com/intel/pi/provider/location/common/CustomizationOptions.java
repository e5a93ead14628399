/*
 * Reads optional minTime and minDistance from a JSON string. A null string, invalid JSON or a
 * missing key leaves the default 0, and errors are only logged, never thrown.
 */
package com.intel.pi.provider.location.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationOptions {

  public static final String LOG_TAG = CustomizationOptions.class.getName();

  private long mMinTime = 0;
  private float mMinDistance = 0;

  public CustomizationOptions( String jsonOptions )
  {
    if ( jsonOptions == null ) {
      return;
    } // quits if no string is being passed

    JSONObject jsonData = null;
    try {
      jsonData = new JSONObject(jsonOptions);
    }
    catch ( JSONException jsonEx )
    {
      Log.e( LOG_TAG, "CustomizationOptions: " + jsonEx.getMessage() );
      return;
    }
    catch ( NullPointerException nullEx )
    {
      Log.e( LOG_TAG, "CustomizationOptions: " + nullEx.getMessage() );
      return;
    }

    // Each key is read in its own try block, so a missing minTime does not stop minDistance from
    // being read.
    try
    {
      mMinTime = jsonData.getLong("minTime");
    }
    catch ( JSONException jsonEx )
    {
      Log.i( LOG_TAG, "CustomizationOptions: " + jsonEx );
    }
    try
    {
      mMinDistance = (float) jsonData.getDouble("minDistance");
    }
    catch ( JSONException jsonEx )
    {
      Log.i( LOG_TAG, "CustomizationOptions: " + jsonEx );
    }

  }

  public long getMinTime( )
  {
    return mMinTime;
  }

  public float getMinDistance( )
  {
    return mMinDistance;
  }
}
