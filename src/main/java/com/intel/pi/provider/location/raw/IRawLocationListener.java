package com.intel.pi.provider.location.raw;

import android.location.Location;

/**
 * This interface must be implemented by services in order to receive location updates in raw mode<br>
 */
public interface IRawLocationListener {
    
    /**
     * This method notifies a new location based on the strategy, options and filters passed as start parameters
     * @param location Must not be null
     */
    void onLocationUpdate(Location location);

}
