/*
 * Binder whose getService always returns the LocalService singleton, whichever binder instance is
 * used.
 */
package com.intel.pi;

import android.os.Binder;

import com.intel.context.core.LocalService;

/**
 * LocalBinder used to return LocalService upon binding procedure.
 * 
 */
public class LocalBinder extends Binder {

    public ILocalService getService() {

        return LocalService.getInstance();
    }
}
