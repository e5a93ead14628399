/*
 * Receives bind and unbind events for the local service, keeps the bound service, and reports the
 * first outcome to a one-shot start callback. All methods are synchronized, so the stored service
 * and callback are read and changed under one lock.
 */
package com.intel.pi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 
 * This class is responsible for dealing with service life cycle, binding with
 * it and notifying the calling application.
 */
public class LocalServiceConnection implements ServiceConnection {
    private LocalServiceStartServiceCallback mCallback = null;
    private ILocalService mService = null;

    public LocalServiceConnection(LocalServiceStartServiceCallback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name,
            IBinder service) {
        // The cast assumes the binder is a LocalBinder from the same process.
        LocalBinder binder = (LocalBinder) service;
        mService = binder.getService();
        if (mCallback != null) {
            mCallback.onSuccess(mService);
            mCallback = null;// to be sure that if we need to rebind the
                             // service, we will not have a left over callback
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // The error reaches the callback only if the service disconnects before a successful
        // connection has cleared it.
        if (mCallback != null) {
            mCallback.onError();
            mCallback = null;// to be sure that if we need to rebind the
                             // service, we will not have a left over callback
        }

        mService = null;

    }

    public synchronized ILocalService getService() {
        return mService;
    }

    public synchronized boolean isConnected() {
        return mService != null;
    }

}
