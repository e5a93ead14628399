/*
 * Tracks whether the device has a connected network and, when it does, starts background threads
 * that upload collected data. The constructor registers the object as a receiver for connectivity
 * broadcasts and reads the current active network once. Each later broadcast refreshes the three
 * status flags from the active network and then calls pushStates. pushStates starts a
 * ContextPusher and a SensingPusher, each on its own thread and each given this object, so their
 * getters expose the context, data source, recent states map, notification callback and context
 * wrapper. A pusher whose earlier thread is still alive is not started again.
 */
package com.intel.pi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.intel.context.ServiceCallback;
import com.intel.pi.pushers.ContextPusher;
import com.intel.pi.pushers.SensingPusher;
import com.intel.pi.state.RecentStatesMap;
import com.intel.pi.state.StateDAO;

/**
 * 
 * CloudConnector is responsible for keep track on the network connection and
 * send data to past collected to the server as soon a network connection become
 * available.
 * 
 */
public class CloudConnector extends BroadcastReceiver implements
        ICloudConnector {
    private static String LOG_TAG = CloudConnector.class.getName();
    private Context mContext = null;
    private StateDAO datasource = null;
    private RecentStatesMap mRecentStatesMap = null;
    private ServiceCallback mNotification = null;
    /**
     * Static, so one ContextWrapper is shared by every instance and returned by
     * getContextReference.
     */
    private static IContextWrapper contextReference = new ContextWrapper();

    /**
     * Set together by updateNetworkStatus; the two type flags are all reset to false whenever the
     * connection is lost, so they are only true while mIsConnected is true.
     */
    private boolean mIsConnected = false;
    private boolean mIsWifiAvailable = false;
    private boolean mIsMobileDataAvailable = false;

    private ContextPusher mContextPusher;
    /**
     * Starts as an unstarted Thread, whose isAlive() is false, so the first pushStates call
     * launches a pusher without needing a null check.
     */
    private Thread mContextPusherThread = new Thread();
    private SensingPusher mSensingPusher;
    private Thread mSensingPusherThread = new Thread();

    public CloudConnector(Context context, StateDAO sDAO,
            RecentStatesMap recentStatesMap, ServiceCallback notification) {
        Log.v(LOG_TAG, "CloudConnector: Start");
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        this.datasource = sDAO;
        this.mRecentStatesMap = recentStatesMap;
        this.mContext = context;
        // The constructor only records the network state; no push happens until a connectivity
        // broadcast arrives or pushStates is called.
        mContext.registerReceiver(this, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        mNotification = notification;

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        updateNetworkStatus(networkInfo);
        Log.v(LOG_TAG, "CloudConnector: End");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "onReceive: Start");
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The broadcast names the network that changed, which may not be the active one, so
            // the status follows the active network.
            NetworkInfo networkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            updateNetworkStatus(networkInfo);
            pushStates();
        }
        Log.v(LOG_TAG, "onReceive: End");
    }

    private void updateNetworkStatus(NetworkInfo networkInfo) {
        Log.v(LOG_TAG, "updateNetworkStatus: Start");
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.v(LOG_TAG, "updateNetworkStatus: Network active and connected");
            this.mIsConnected = true;
            // Only mobile and Wi-Fi types change the two type flags; for another connected type
            // they keep their earlier values.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                this.mIsWifiAvailable = false;
                this.mIsMobileDataAvailable = true;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                this.mIsWifiAvailable = true;
                this.mIsMobileDataAvailable = false;
            }
        } else {
            Log.v(LOG_TAG, "updateNetworkStatus: No network available or active");
            this.mIsConnected = false;
            this.mIsWifiAvailable = false;
            this.mIsMobileDataAvailable = false;
        }
        Log.v(LOG_TAG, "updateNetworkStatus: End");
    }

    public void pushStates() {
        if (this.mIsConnected) {
            // A finished or never-started thread is replaced with a fresh pusher and thread, while
            // a running one is left alone so two uploads of the same kind do not overlap.
            if (!mContextPusherThread.isAlive()) {
                mContextPusher = new ContextPusher(this);
                mContextPusherThread = new Thread(mContextPusher);
                mContextPusherThread.start();
            } else {
                Log.d(LOG_TAG, "pushStates: mContextPusherThread is still running, skipping launch");
            }

            if (!mSensingPusherThread.isAlive()) {
                mSensingPusher = new SensingPusher(this);
                mSensingPusherThread = new Thread(mSensingPusher);
                mSensingPusherThread.start();
            } else {
                Log.d(LOG_TAG, "pushStates: mSensingPusherThread is still running, skipping launch");
            }
        } else {
            Log.v(LOG_TAG, "pushStates: No network connection available");
        }
    }

    public boolean isWifiAvailable() {
        return mIsWifiAvailable;
    }

    public boolean isMobileDataAvailable() {
        return mIsMobileDataAvailable;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public Context getContext() {
        return mContext;
    }

    public ServiceCallback getNotificationCallback() {
        return mNotification;
    }

    public StateDAO getDataSource() {
        return datasource;
    }

    public RecentStatesMap getRecentStatesMap() {
        return mRecentStatesMap;
    }

    public IContextWrapper getContextReference() {
        return contextReference;
    }
}
