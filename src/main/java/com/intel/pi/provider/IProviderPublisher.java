/*
 * Where a state provider hands each new state; ProviderRegistry passes it on to the state manager.
 */
package com.intel.pi.provider;

import com.intel.context.state.BaseState;
import com.intel.context.state.StateType;

public interface IProviderPublisher {

    public void updateState(StateType type, BaseState state);
}
