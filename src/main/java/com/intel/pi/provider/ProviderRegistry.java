/*
 * Keeps the running state providers, one per StateType. start builds the provider of the asked
 * type and starts it with this registry as its publisher; stop and stopProviders end them. Every
 * state a provider publishes goes to the state manager as a STATE_UPDATE action, so it is stored,
 * handed to the listeners and pushed.
 */
package com.intel.pi.provider;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.intel.context.error.StateProviderException;
import com.intel.context.state.BaseState;
import com.intel.context.state.StateType;
import com.intel.pi.IStateManager;
import com.intel.pi.StartedStateProviderException;
import com.intel.pi.action.ActionDataState;
import com.intel.pi.action.ActionId;
import com.intel.pi.provider.device.apps.AppsProvider;
import com.intel.pi.provider.device.battery.BatteryProvider;
import com.intel.pi.provider.device.media.music.MusicProvider;
import com.intel.pi.provider.device.telephony.call.CallProvider;
import com.intel.pi.provider.location.LocationTrackingService;

import java.util.HashMap;

public class ProviderRegistry implements IProviderPublisher {

    private static final String LOG_TAG = ProviderRegistry.class.getName();

    private IStateManager mStateManager = null;
    private HashMap<StateType, IStateProvider> mProviders = new HashMap<StateType, IStateProvider>();

    public ProviderRegistry(IStateManager stateManager) {
        mStateManager = stateManager;
    }

    public synchronized void start(Context context, StateType type, Bundle settings)
            throws StartedStateProviderException, StateProviderException {
        if (mProviders.containsKey(type)) {
            throw new StartedStateProviderException("Provider already started: " + type.toString());
        }
        IStateProvider provider = createProvider(type);
        provider.start(context, this, settings);
        mProviders.put(type, provider);
        Log.d(LOG_TAG, "start: provider started for " + type.toString());
    }

    public synchronized void stop(StateType type) throws StateProviderException {
        IStateProvider provider = mProviders.remove(type);
        if (provider == null) {
            throw new StateProviderException("Provider not started: " + type.toString());
        }
        provider.stop();
        Log.d(LOG_TAG, "stop: provider stopped for " + type.toString());
    }

    public synchronized void stopProviders() {
        for (IStateProvider provider : mProviders.values()) {
            provider.stop();
        }
        mProviders.clear();
    }

    @Override
    public void updateState(StateType type, BaseState state) {
        mStateManager.actionTrigger(ActionId.STATE_UPDATE, new ActionDataState(type, state));
    }

    private IStateProvider createProvider(StateType type) {
        switch (type) {
        case LOCATION:
            return new LocationTrackingService();
        case CALL:
            return new CallProvider();
        case MUSIC:
            return new MusicProvider();
        case BATTERY:
            return new BatteryProvider();
        default:
            // APPS
            return new AppsProvider();
        }
    }
}
