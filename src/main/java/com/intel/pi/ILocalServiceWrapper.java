/*
 * Abstracts starting and stopping the local service so LocalServiceWrapper's static calls can be
 * replaced, and the start callback receives either the service or an error.
 */
package com.intel.pi;

import android.content.Context;

import com.intel.context.ServiceCallback;

/**
 * 
 * Interface to LocalService used to manage its start and stop sequence.
 * 
 */
public interface ILocalServiceWrapper {

    public boolean startService(Context context,
            LocalServiceStartServiceCallback callback,
            ServiceCallback notification);

    public void stopService(Context context);
}
