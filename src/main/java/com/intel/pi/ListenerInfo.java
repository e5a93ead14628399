/*
 * Holds one listener registration: the callback, the Looper of the thread that registered it, and
 * the owning state manager. StateManager builds these both to store registrations and, through
 * equality, to find duplicates and removals.
 */
package com.intel.pi;

import android.os.Looper;

import com.intel.context.ListenerCallback;

/**
 * 
 * This class store information about listeners.
 */
public class ListenerInfo {
    private ListenerCallback mListener = null;
    private Looper mLooper = null;
    /**
     * Must be non-null, because hashCode and equals call methods on it without a check.
     */
    private IStateManager mStateManager = null;

    public ListenerInfo(ListenerCallback listener, Looper looper,
            IStateManager stateManager) {
        this.mListener = listener;
        this.mLooper = looper;
        this.mStateManager = stateManager;
    }

    public ListenerCallback getListener() {
        return mListener;
    }

    public Looper getLooper() {
        return mLooper;
    }

    private IStateManager getStateManager() {
        return mStateManager;
    }

    /**
     * Combines manager, listener and looper with the usual 31 multiplier; a null listener or
     * looper contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getStateManager().hashCode();
        result = prime * result
                + ((mListener == null) ? 0 : mListener.hashCode());
        result = prime * result + ((mLooper == null) ? 0 : mLooper.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        // Exact class comparison, so a subclass instance never equals a ListenerInfo. All three
        // fields must match, so one callback registered from two threads with different loopers
        // counts as two registrations.
        if (getClass() != obj.getClass())
            return false;
        ListenerInfo other = (ListenerInfo) obj;
        if (!getStateManager().equals(other.getStateManager()))
            return false;
        if (mListener == null) {
            if (other.mListener != null)
                return false;
        } else if (!mListener.equals(other.mListener))
            return false;
        if (mLooper == null) {
            if (other.mLooper != null)
                return false;
        } else if (!mLooper.equals(other.mLooper))
            return false;
        return true;
    }

}
