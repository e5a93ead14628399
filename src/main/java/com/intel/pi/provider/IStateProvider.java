/*
 * A source of one state type: start begins publishing through the publisher, with optional
 * settings, and stop ends it.
 */
package com.intel.pi.provider;

import android.content.Context;
import android.os.Bundle;

import com.intel.context.error.StateProviderException;

public interface IStateProvider {

    public void start(Context ctx, IProviderPublisher publisher, Bundle settings) throws StateProviderException;

    public void stop();
}
