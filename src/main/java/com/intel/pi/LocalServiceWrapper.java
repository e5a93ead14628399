/*
 * Passes start and stop requests straight to LocalService's static methods, so callers can hold an
 * ILocalServiceWrapper instead. startService returns whatever LocalService.startService returns,
 * with the callback and notification handed on unchanged.
 */
package com.intel.pi;

import android.content.Context;

import com.intel.context.ServiceCallback;
import com.intel.context.core.LocalService;

/**
 * 
 * LocalServiceWrapper allow a level of indirection to LocalService in
 * order to replace it with a mock while testing.
 * 
 */
public class LocalServiceWrapper implements ILocalServiceWrapper {

    public LocalServiceWrapper() {

    }

    @Override
    public boolean startService(Context context,
            LocalServiceStartServiceCallback callback,
            ServiceCallback notification) {
        return LocalService.startService(context, callback, notification);
    }

    @Override
    public void stopService(Context context) {
        LocalService.stopService(context);
    }
}
