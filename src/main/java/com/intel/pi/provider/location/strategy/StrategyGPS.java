/*
 * Delivers GPS fixes to a strategy observer. start wraps the observer and filter chain in a
 * LocationObserver and registers it with the system LocationManager for GPS_PROVIDER, and stop
 * unregisters that same listener. Only the listener from the latest start is kept, so start and
 * stop are meant to be paired. Every platform failure is rethrown as StrategyException.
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
 * A GPS strategy based on the LOCATION_PROVIDER GPS_PROVIDER.<br>
 */
public class StrategyGPS implements IStrategy {

    public StrategyGPS(Context context) {
        mContext = context;
    }

    @Override
    public void start(CustomizationOptions options, IStrategyObserver observer,
                      IFilterChain filterChain) throws StrategyException {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationObserver = new LocationObserver(observer, filterChain);

        // Null options fall back to CustomizationOptions built from null, whose getters supply the
        // minimum time and distance.
        if (options == null) {
            options = new CustomizationOptions(null);
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, options.getMinTime(),
                    options.getMinDistance(), mLocationObserver);
        } catch (SecurityException securityException) {
            Log.e(LOG_TAG, "start: ", securityException);
            throw new StrategyException(securityException.getMessage());
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(LOG_TAG, "start: ", illegalArgumentException);
            throw new StrategyException(illegalArgumentException.getMessage());
        } catch (RuntimeException runtimeException) {
            // Reached for any other RuntimeException. SecurityException and
            // IllegalArgumentException are its subclasses, so their clauses must come first. All
            // three paths log and rethrow with the same message.
            Log.e(LOG_TAG, "start: ", runtimeException);
            throw new StrategyException(runtimeException.getMessage());
        }
    }

    /**
     * Removes the listener stored by start, and the observer argument is not used. If start never
     * ran, the listener is null, which LocationManager rejects with IllegalArgumentException; that
     * surfaces here as StrategyException.
     */
    @Override
    public void stop(IStrategyObserver observer) throws StrategyException {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates(mLocationObserver);
        } catch (IllegalArgumentException exception) {
            Log.e(LOG_TAG, "stop: ", exception);
            throw new StrategyException(exception.getMessage());
        }
    }

    @Override
    public IStrategyManager.Strategy getName() {
        return IStrategyManager.Strategy.STRATEGY_GPS;
    }

    private final static String LOG_TAG = StrategyGPS.class.getName();
    private Context mContext = null;
    private LocationListener mLocationObserver = null;
}
