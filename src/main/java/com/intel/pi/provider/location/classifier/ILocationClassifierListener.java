/*
 * Callback through which LocationClassifier hands each classified LocationState to its observer.
 */
package com.intel.pi.provider.location.classifier;

import com.intel.context.state.LocationState;

public interface ILocationClassifierListener {

    public void onLocationEvent(LocationState data);
}
