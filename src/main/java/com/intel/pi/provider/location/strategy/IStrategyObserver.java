package com.intel.pi.provider.location.strategy;

import android.location.Location;

/**
 * This interface must be implemented by strategy observers in order to received location updates<br>
 */
public interface IStrategyObserver {

    /**
     * This method notifies a new location based on the strategy, options and filters passed as start parameters
     * @param location Must not be null
     */
    void onLocationUpdate(Location location);
}
