/*
 * Exposes a local service's state manager and lets callers turn state providers on or off by
 * StateType, with optional Bundle parameters when enabling.
 */
package com.intel.pi;

import android.os.Bundle;

import com.intel.context.error.StateProviderException;
import com.intel.context.state.StateType;

/**
 * 
 * Interface to LocalService class.
 * 
 */
public interface ILocalService {
    public IStateManager getStateManager();

    public void enableProvider(StateType state, Bundle params)
            throws StartedStateProviderException, StateProviderException;

    public void disableProvider(StateType state) throws StateProviderException;
}
