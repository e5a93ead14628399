/*
 * Chooses between the network and GPS strategies at run time and re-chooses whenever connectivity
 * or the network provider changes. It drives its own inner StrategyManager, registering itself as
 * the observer, and forwards each location to the outer observer. start registers a connectivity
 * receiver and a network-provider watcher. Both feed the private start(), which swaps the inner
 * strategy only when the choice changes. stop unregisters those watchers before stopping the inner
 * strategy.
 */
package com.intel.pi.provider.location.strategy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.IFilterChain;

public class StrategyNetworkOverGps implements IStrategy, IStrategyObserver {

    public StrategyNetworkOverGps (Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mLocationManager =  (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // This inner manager is separate from the StrategyManager that created this object.
        // Switching between network and GPS here therefore never replaces this strategy itself.
        mStrategyManager = new StrategyManager(context);
    }

    @Override
    public void start(CustomizationOptions options, IStrategyObserver observer, IFilterChain filterChain)
            throws StrategyException {
        Log.i(LOG_TAG, "start!");

        // The caller's options are ignored. Every inner strategy gets options parsed from the JSON
        // text {"minTime": 50000} built from SENSING_TIME.
        mOptions = new CustomizationOptions("{\"minTime\": " + SENSING_TIME + "}");
        mObserver = observer;
        mFilterChain = filterChain;
        // On a fresh instance both connectivity flags are false, so this first choice is GPS. The
        // receiver registered below switches to network once a connected mobile or Wi-Fi network
        // is reported. The choice left from an earlier start and stop is forgotten, since nothing
        // runs any more.
        mLastStrategy = null;
        start();

        // Hourly network updates, used to get provider enabled/disabled callbacks
        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000*60*60, 0, mNetworkProviderWatcher);
            Log.i(LOG_TAG, "start - network provider watcher registered");
        } catch (Exception e ) {
            // A failed registration is only logged, and provider changes then go unnoticed while
            // connectivity broadcasts still drive the choice.
            Log.e(LOG_TAG, "start - " + e.getMessage() );
        }
        mContext.registerReceiver(mConnectivityWatcher, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.i(LOG_TAG, "start - connectivity watcher registered");
    }

    @Override
    public void stop(IStrategyObserver observer) throws StrategyException {
        Log.i(LOG_TAG, "stop!");
        // The watchers are removed before the inner strategy is stopped, so their callbacks no
        // longer call start() afterwards.
        mLocationManager.removeUpdates(mNetworkProviderWatcher);
        mContext.unregisterReceiver(mConnectivityWatcher);
        mStrategyManager.stopStrategy();
    }

    @Override
    public IStrategyManager.Strategy getName() {
        return IStrategyManager.Strategy.STRATEGY_NETWORK_OVER_GPS;
    }

    @Override
    public void onLocationUpdate(Location location) {
        Log.i(LOG_TAG, "onLocationUpdate - " + location.getProvider());
        // Locations come from the inner strategy and are passed on unchanged.
        if (mObserver != null) {
            mObserver.onLocationUpdate(location);
        }
    }

    // Uses the network strategy when connected and the network provider is enabled, GPS otherwise
    private void start() throws StrategyException {
        IStrategyManager.Strategy strategy;
        if (isConnected() && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            strategy = IStrategyManager.Strategy.STRATEGY_NETWORK;
        } else {
            strategy = IStrategyManager.Strategy.STRATEGY_GPS;
        }
        // mLastStrategy starts as null, so the first call always starts a strategy. Later calls
        // with an unchanged choice do nothing: for example, a Wi-Fi drop while mobile data stays
        // connected keeps STRATEGY_NETWORK running.
        if (mLastStrategy == strategy) {
            return;
        }
        // Stopping explicitly first means startStrategy creates a new strategy instead of
        // returning early on a matching name.
        mStrategyManager.stopStrategy();
        // Cleared first: if startStrategy throws, nothing runs, so a later event that selects
        // either strategy starts it.
        mLastStrategy = null;
        mStrategyManager.startStrategy(strategy, mOptions, this, mFilterChain);
        mLastStrategy = strategy;
        Log.v(LOG_TAG, "start - strategy " + strategy.toString() + " started");
    }

    private boolean isConnected(){
        return mIsMobileDataAvailable || mIsWifiAvailable;
    }

    private BroadcastReceiver mConnectivityWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                Log.i(LOG_TAG, "ConnectivityWatcher - connectivity changed");
                try {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // The flag for the reported type follows isConnected. Other network types
                    // change no flag but still trigger a re-evaluation.
                    if (networkInfo.isConnected()) {
                        Log.i(LOG_TAG, "ConnectivityWatcher - " + networkInfo.getTypeName() + " is connected");
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            mIsMobileDataAvailable = true;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                            mIsWifiAvailable = true;
                        }
                    } else {
                        Log.i(LOG_TAG, "ConnectivityWatcher - " + networkInfo.getTypeName() + " is not connected");
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            mIsMobileDataAvailable = false;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                            mIsWifiAvailable = false;
                        }
                    }
                    start();
                } catch (StrategyException e) {
                    Log.e(LOG_TAG, "ConnectivityWatcher - " + e.getMessage());
                }
            }
        }
    };

    private LocationListener mNetworkProviderWatcher = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(LOG_TAG, "NetworkproviderWatcher - onProviderDisabled: " + provider);
            // Only the network provider matters here. Once it is disabled, the next evaluation
            // picks GPS regardless of connectivity.
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                try {
                    start();
                } catch (StrategyException e) {
                    Log.e(LOG_TAG, "NetworkproviderWatcher - " +  e.getMessage());
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LOG_TAG, "NetworkproviderWatcher - onProviderEnabled: " + provider);
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                // Re-evaluation runs only when ConnectivityManager reports an active network.
                // Otherwise the current inner strategy is kept until a connectivity broadcast
                // arrives.
                if (mConnectivityManager.getActiveNetworkInfo() != null) {
                    try {
                        start();
                    } catch (StrategyException e) {
                        Log.e(LOG_TAG, "NetworkproviderWatcher - " + e.getMessage());
                    }
                }
            }
        }
    };

    private Context mContext = null;
    private static final String LOG_TAG = StrategyNetworkOverGps.class.getName();
    /**
     * Kept as a string because it is spliced into the JSON options text in start.
     */
    private static final String SENSING_TIME = "50000";

    private boolean mIsMobileDataAvailable = false;
    private boolean mIsWifiAvailable = false;
    private IStrategyManager mStrategyManager = null;
    private IStrategyManager.Strategy mLastStrategy = null;
    private CustomizationOptions mOptions = null;
    private IStrategyObserver mObserver = null;
    private IFilterChain mFilterChain = null;
    private ConnectivityManager mConnectivityManager = null;
    private LocationManager mLocationManager = null;
}
