/*
 * Runs at most one IStrategy at a time. startStrategy validates its arguments, stops any running
 * strategy, builds the implementation for the requested Strategy value and starts it with the
 * caller's observer and filter chain. stopStrategy stops and forgets the current strategy,
 * clearing the flag, the observer and the strategy reference together.
 */
package com.intel.pi.provider.location.strategy;

import android.content.Context;
import android.util.Log;

import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.IFilterChain;

public class StrategyManager implements IStrategyManager {

    public StrategyManager(Context context) {
        mContext = context;
    }

    @Override
    public void startStrategy(Strategy name, CustomizationOptions options, IStrategyObserver observer,
                              IFilterChain filterChain) throws StrategyException {
        if (name == null) {
            throw new IllegalArgumentException ("Strategy must not be null");
        }
        if (filterChain == null) {
            throw new IllegalArgumentException ("IFilterChain object must not be null");
        }
        // Asking for the strategy already held does nothing, and the new options, observer and
        // filter chain are not applied. Example: a second STRATEGY_GPS call leaves the first
        // registration in place.
        if (mStrategy != null && mStrategy.getName().equals(name)) {
            return;
        }
        if (mIsRunningAStrategy) {
            stopStrategy();
        }

        // The observer is stored so that stopStrategy can pass it to IStrategy.stop later. The
        // strategy is kept only once it has started, so a failed start can be retried.
        mStrategyObserver = observer;
        IStrategy strategy = createStrategy(name);
        strategy.start(options, observer, filterChain);
        mStrategy = strategy;
        mIsRunningAStrategy = true;
    }

    @Override
    public void stopStrategy() {
        // With nothing held this returns at once, so repeated calls are harmless.
        if (mStrategy == null) {
            return;
        }
        // A failing stop is only logged. The state is cleared either way, so a new strategy can be
        // started afterwards.
        try {
            mStrategy.stop(mStrategyObserver);
        } catch (StrategyException exception) {
            Log.e(LOG_TAG, "stopStrategy: ", exception);
        }

        mStrategyObserver = null;
        mStrategy = null;
        mIsRunningAStrategy = false;
    }

    private IStrategy createStrategy(Strategy name) throws StrategyException {
        IStrategy strategy = null;
        switch (name) {
            case STRATEGY_NETWORK:
                strategy = new StrategyNetwork(mContext);
                break;
            case STRATEGY_GPS:
                strategy = new StrategyGPS(mContext);
                break;
            case STRATEGY_NETWORK_OVER_GPS:
                strategy = new StrategyNetworkOverGps(mContext);
                break;
            default:
                // Every current Strategy value has a case above.
                throw new StrategyException(name + " is not supported");
        }
        return strategy;
    }

    private final static String LOG_TAG = "com.intel.pi.locationtracker.StrategyManager";
    private Context mContext = null;
    private IStrategyObserver mStrategyObserver = null;
    private IStrategy mStrategy = null;
    private boolean mIsRunningAStrategy = false;
}
