/*
 * Hosts the sensing runtime as a started, bound Android service that runs in the foreground. The
 * static startService records the caller's notification callback, then starts and binds the
 * service, and onCreate later reads that callback to build the shared DAO, recent-state map, cloud
 * connector and state manager. The manager is handed to a provider registry, which enableProvider
 * and disableProvider drive by state type. Clients reach the instance through the binder or
 * getInstance. stopService unbinds and stops the service, and onDestroy stops every running
 * provider before clearing the static instance.
 */
package com.intel.context.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.intel.context.ServiceCallback;
import com.intel.context.error.StateProviderException;
import com.intel.context.state.StateType;
import com.intel.pi.CloudConnector;
import com.intel.pi.ILocalService;
import com.intel.pi.IStateManager;
import com.intel.pi.LocalBinder;
import com.intel.pi.LocalServiceConnection;
import com.intel.pi.LocalServiceStartServiceCallback;
import com.intel.pi.StartedStateProviderException;
import com.intel.pi.StateManager;
import com.intel.pi.provider.ProviderRegistry;
import com.intel.pi.state.RecentStatesMap;
import com.intel.pi.state.StateDAO;

/**
 * A Service that wraps a Binder
 */
public class LocalService extends Service implements ILocalService {


    private static final String TAG = LocalService.class.getName();
    private final IBinder mBinder = new LocalBinder();
    private ProviderRegistry mRegistry;

    /**
     * Static, so one connection is shared by every caller; a non-null, connected value means the
     * service is already bound and is reused.
     */
    private static LocalServiceConnection mConnection = null;
    /**
     * Must be assigned before the service is created, because onCreate passes it to the cloud
     * connector; while a connection is live, a later notification argument is ignored.
     */
    private static ServiceCallback mNotification =null;
    private static LocalService mInstance = null;

    private IStateManager mStateManager = null;


    public static synchronized boolean startService(Context context, LocalServiceStartServiceCallback callback, ServiceCallback notification) {
        Log.d(TAG, "Executing startService");
        // A new connection is made only when none exists or the old one has disconnected;
        // otherwise the bound service goes straight to the callback and true is returned without
        // binding again.
        if (( mConnection == null ) || !mConnection.isConnected() ) {
            // A pending or disconnected binding is released before it is replaced.
            if (mConnection != null) {
                context.unbindService(mConnection);
            }
            mConnection = new LocalServiceConnection(callback);
            mNotification = notification;
            Intent intent = new Intent(context, LocalService.class);
            // Starting as well as binding lets the service outlive the binding; the method's
            // result is whatever bindService reports.
            context.startService(intent);
            return context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            callback.onSuccess(mConnection.getService());
            return true;
        }
    }

    public static synchronized void stopService(Context context) {
        Log.d(TAG, "Executing removeServiceInstance");
        // Does nothing if no connection was ever made or it was already cleared; clearing it makes
        // the next startService bind afresh.
        if ( mConnection != null ) {
            context.unbindService(mConnection);
            context.stopService(new Intent(context, LocalService.class));
            mConnection = null;
        }
    }

    /**
     * Synchronized on the service instance, so provider starts and stops from different threads
     * run one at a time; registry exceptions pass through unchanged.
     */
    @Override
    public synchronized void enableProvider(StateType stateType, Bundle parameters) throws StartedStateProviderException, StateProviderException {
        mRegistry.start(this.getApplicationContext(), stateType, parameters);
    }

    @Override
    public synchronized void disableProvider(StateType stateType) throws StateProviderException {
        mRegistry.stop(stateType);
    }

    @Override
    public synchronized IStateManager getStateManager() {
        Log.d(TAG, "Returning getNotificationService");
        return mStateManager;
    }

    /**
     * Not synchronized; returns null before onCreate and after onDestroy.
     */
    public static LocalService getInstance(){
        return mInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Returning IBinder onBind");
        return mBinder;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Published first; the DAO and the connector below share one RecentStatesMap.
        mInstance = this;

        RecentStatesMap map = new RecentStatesMap();
        StateDAO dao = new StateDAO(this.getApplicationContext(), map);
        CloudConnector connector = new CloudConnector(this.getApplicationContext(), dao, map, mNotification);
        mStateManager = new StateManager(dao, connector);

        // Built last because it needs the finished state manager.
        mRegistry = new ProviderRegistry(mStateManager);
		Log.d(TAG, "Host Service created ...");
	}

	@Override
	public void onDestroy() {
        // Providers are stopped before the static instance is cleared and the superclass teardown
        // runs.
        mRegistry.stopProviders();
        mInstance = null;
		super.onDestroy();
		Log.d(TAG, "Host Service destroyed ...");
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The app's own label and icon fill the ongoing notification that startForeground
        // requires.
        CharSequence notiText = this.getApplicationInfo().loadLabel(this.getPackageManager());
        int icon = this.getApplicationInfo().icon;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, notiText, when);
        Intent notificationIntent = new Intent(this, Object.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        CharSequence contentText = "Sensing Device States";
        notification.setLatestEventInfo(this, notiText, contentText, contentIntent);
        // Runs on every start command; START_STICKY asks the system to recreate the service if it
        // is killed.
        startForeground(1337488146, notification);
        return START_STICKY;
    }
}
