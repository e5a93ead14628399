/*
 * Exposes the location classifier as a state provider. start builds a LocationClassifier for the
 * given context with this object as listener, and stop shuts it down. Each LocationState the
 * classifier reports is forwarded to the publisher under StateType.LOCATION. The publisher is
 * stored before the classifier starts, so events arriving from then on find it.
 */
package com.intel.pi.provider.location;

import android.content.Context;
import android.os.Bundle;

import com.intel.context.error.StateProviderException;
import com.intel.context.state.LocationState;
import com.intel.context.state.StateType;
import com.intel.pi.provider.IProviderPublisher;
import com.intel.pi.provider.IStateProvider;
import com.intel.pi.provider.location.classifier.ILocationClassifierListener;
import com.intel.pi.provider.location.classifier.LocationClassifier;
import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.FilterChain;

/**
 * State provider publishing location events produced by the location classifier.
 */
public class LocationTrackingService implements IStateProvider, ILocationClassifierListener {

    private LocationClassifier mLocationClassifier = null;
    private IProviderPublisher mPublisher = null;

    public LocationTrackingService() {
    }

    @Override
    public void start(Context ctx, IProviderPublisher publisher, Bundle options)
            throws StateProviderException {
        // Both stay null: the options reach the strategy manager as null, and the classifier
        // replaces the null chain with an empty FilterChain.
        CustomizationOptions locationOptions = null;
        FilterChain filterChain = null;
        mPublisher = publisher;
        mLocationClassifier = new LocationClassifier(ctx);

        try {
            // starting the tracking engine, we could send a few extra parameters passed as function arguments
            mLocationClassifier.start(this, locationOptions, filterChain);
        } catch (StrategyException exc) {
            // The StrategyException is replaced by a fixed message; its cause is not attached.
            throw new StateProviderException("Error enabling provider");
        }
    }

    @Override
    public void stop() {
        // Makes stop harmless before start or when called twice.
        if (mLocationClassifier == null) {
            return;
        }
        mLocationClassifier.stop();
        mLocationClassifier = null;
    }

    @Override
    public void onLocationEvent(LocationState data) {
        mPublisher.updateState(StateType.LOCATION, data);
    }

}
