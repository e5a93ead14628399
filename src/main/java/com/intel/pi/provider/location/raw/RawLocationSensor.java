/*
 * Adapts the strategy layer to an IRawLocationListener. start hands a strategy, options and filter
 * chain to its own StrategyManager, registering itself as the observer, and every non-null
 * location the strategy reports is forwarded to the listener. stop halts the strategy and drops
 * the listener, so start must be called again before updates resume.
 */
package com.intel.pi.provider.location.raw;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.IFilterChain;
import com.intel.pi.provider.location.strategy.IStrategyManager;
import com.intel.pi.provider.location.strategy.IStrategyObserver;
import com.intel.pi.provider.location.strategy.StrategyManager;

public class RawLocationSensor implements IStrategyObserver {

    public RawLocationSensor(Context context) {
        mContext = context;
        mStrategyManager = new StrategyManager(mContext);
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Null locations are dropped here, so the listener never receives one.
        if (location == null) {
            return;
        }
        mObserver.onLocationUpdate(location);
    }

    public void start (IStrategyManager.Strategy strategy, CustomizationOptions options, IRawLocationListener observer,
                       IFilterChain filterChain) throws StrategyException {
        if (observer == null) {
            Log.e(LOG_TAG, "start: IRawLocationListener object must not be null");
            throw new IllegalArgumentException ("IRawLocationListener object must not be null");
        }

        // A StrategyException is logged and passed on to the caller, and the listener is then not
        // stored.
        try {
            mStrategyManager.startStrategy(strategy, options, this, filterChain);
        } catch (StrategyException exception) {
            Log.e(LOG_TAG, exception.getMessage());
            throw exception;
        }
        mObserver = observer;
    }

    public void stop () {
        mStrategyManager.stopStrategy();
        mObserver = null;
    }

    public final static String LOG_TAG = "com.intel.pi.provider.location.raw.RawLocationSensor";
    private Context mContext = null;
    private IRawLocationListener mObserver = null;
    private StrategyManager mStrategyManager = null;
}
