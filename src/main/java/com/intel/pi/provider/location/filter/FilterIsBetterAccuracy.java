/*
 * Stateful filter that keeps the last accepted fix as the champion. It accepts a new fix only if
 * it beats the champion, and then the new fix becomes the champion. The checks run in order: the
 * first fix is accepted; a coarse fix implying an impossible speed is rejected; a fix more than 5
 * minutes newer is accepted; an older fix is rejected; a fix with a smaller radius is accepted; a
 * newer fix whose radius grows by at most 200 m is accepted.
 */
package com.intel.pi.provider.location.filter;

import android.location.Location;
import android.util.Log;

public class FilterIsBetterAccuracy implements IFilter{

  private static final int TIME_THRESHOLD = 1000 * 60 * 5;  // Last 5 minutes
  private static final int AGE_THRESHOLD = 0;   // Points that are older than mCurrentBestLocation
  private static final int ACCURACY_THRESHOLD = 200;
  private static final int ACCURACY_FINE = 50;
  /**
   * 300, compared against speed in km/h.
   */
  private static final double MAX_SPEED = 1.5f * 200f;

  private static final String LOG_TAG = FilterIsBetterAccuracy.class.getName();

  private Location mCurrentBestLocation = null;

  @Override
  public boolean pass(Location location) {
    // Return true and save the packet if the location is better than the current best one.
    // Otherwise return false
    boolean retValue = true;
    if ( isBetterLocation( location, mCurrentBestLocation ) )
    {
      // Copied so that later changes to the caller's object do not alter the champion.
      mCurrentBestLocation = new Location( location );
    }
    else {
      retValue = false;
    }
    return retValue;
  }


  private boolean isBetterLocation( Location location, Location championLocation )
  {
    String trace = "Checking (" + location.getLatitude() + ", " + location.getLongitude() + " x " + location.getAccuracy() + ")";

    if ( championLocation == null )
    {
      Log.v(LOG_TAG, trace);
      Log.i(LOG_TAG, "First location is accepted!");
      return true;
    }
    trace += " * (" + championLocation.getLatitude() + ", " + championLocation.getLongitude() + " x " + championLocation.getAccuracy() + ") -> " + championLocation.distanceTo( location );
    Log.v(LOG_TAG, trace);
    long timeDelta = location.getTime() - championLocation.getTime();
    double distance = location.distanceTo( championLocation );

    // Meters * 3600 / ms gives km/h. Example: 1000 m in 10,000 ms gives 360, above 300, so the fix
    // is rejected if its accuracy exceeds 50. A zero timeDelta gives Infinity, or NaN when
    // distance is also 0, and NaN never counts as faster.
    double currentSpeed = (distance * 3600) / timeDelta;
    boolean isFaster = currentSpeed > MAX_SPEED;
    if ( isFaster && location.getAccuracy() > ACCURACY_FINE ) {
      Log.w(LOG_TAG, "Location rejected. Jumps " + distance + " mts in " + timeDelta / 1000 + " secs.");
      return false;
    }

    boolean isSignificantlyNewer = timeDelta > TIME_THRESHOLD;
    // With AGE_THRESHOLD 0, any fix timed before the champion is rejected.
    boolean isSignificantlyOlder = timeDelta < -AGE_THRESHOLD;
    boolean isNewer = timeDelta > 0;

    if ( isSignificantlyNewer )
    {
      Log.i(LOG_TAG, "Location accepted. Is newer by " + (timeDelta/1000) + " secs.");
      return true;
    }
    else if ( isSignificantlyOlder )
    {
      Log.w(LOG_TAG, "Location rejected. Is older by " + (timeDelta/1000) + " secs.");
      return false;
    }

    // Truncated to int; a negative value means the new radius is smaller. Example: 20 vs 35 gives
    // -15, so the fix is accepted.
    int accuracyDelta = (int) (location.getAccuracy() - championLocation.getAccuracy() );
    boolean isLessAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_THRESHOLD;

    if ( isLessAccurate )
    {
      Log.i(LOG_TAG, "Location accepted. Is more accurate");
      return true;
    }
    else if ( isNewer && !isSignificantlyLessAccurate )
    {
      Log.i(LOG_TAG, "Location accepted. Is the best effort");
      return true;
    }
    Log.w(LOG_TAG, "Location rejected. No more chances to qualify");
    return false;
  }

}
