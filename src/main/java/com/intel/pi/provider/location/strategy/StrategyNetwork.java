/*
 * Delivers NETWORK_PROVIDER fixes to a strategy observer. It registers a LocationObserver, which
 * wraps the observer and the filter chain, with the system LocationManager, and stop removes the
 * listener registered by the latest start. Any platform exception from registering or removing
 * updates is logged and rethrown as StrategyException carrying the original message.
 */
package com.intel.pi.provider.location.strategy;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.common.LocationObserver;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.IFilterChain;

/**
 * A Network strategy based on the LOCATION_PROVIDER NETWORK_PROVIDER.<br>
 */
public class StrategyNetwork implements IStrategy {

    public StrategyNetwork( Context context ) {
        mContext = context;
    }

    @Override
    public void start(CustomizationOptions options, IStrategyObserver observer,
                      IFilterChain filterChain) throws StrategyException {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationObserver = new LocationObserver(observer, filterChain);

        // Without options, a CustomizationOptions built from null supplies the minimum time and
        // distance passed to requestLocationUpdates.
        if (options == null) {
            options = new CustomizationOptions(null);
        }

        try {
            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, options.getMinTime(),
                    options.getMinDistance(), mLocationObserver);
        } catch ( SecurityException securityException ) {
            Log.e (LOG_TAG, "start: ", securityException);
            throw new StrategyException(securityException.getMessage());
        } catch ( IllegalArgumentException illegalArgumentException ) {
            Log.e(LOG_TAG, "start: ", illegalArgumentException);
            throw new StrategyException( illegalArgumentException.getMessage());
        } catch ( RuntimeException runtimeException) {
            // Catches any remaining RuntimeException. The narrower SecurityException and
            // IllegalArgumentException clauses have to come before it for the code to compile.
            Log.e(LOG_TAG, "start: ", runtimeException);
            throw new StrategyException( runtimeException.getMessage());
        }
    }

    /**
     * The observer parameter is ignored, and only the stored listener is removed. Called before
     * any start, that listener is null; LocationManager rejects it with IllegalArgumentException,
     * which becomes a StrategyException.
     */
    @Override
    public void stop( IStrategyObserver observer ) throws StrategyException {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates( mLocationObserver );
        } catch ( IllegalArgumentException exception ) {
            Log.e (LOG_TAG, "stop: ", exception);
            throw new StrategyException(exception.getMessage());
        }
    }

    @Override
    public IStrategyManager.Strategy getName() {
        return IStrategyManager.Strategy.STRATEGY_NETWORK;
    }

    private final static String LOG_TAG = StrategyNetwork.class.getName();
    private Context mContext = null;
    private LocationListener mLocationObserver = null;
}
