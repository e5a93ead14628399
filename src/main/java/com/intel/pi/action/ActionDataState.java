/*
 * Payload of ActionId.STATE_UPDATE: the type of the state and the state a provider produced.
 */
package com.intel.pi.action;

import com.intel.context.state.BaseState;
import com.intel.context.state.StateType;

public class ActionDataState extends ActionData {

    private StateType mState;
    private BaseState mValue;

    public ActionDataState(StateType state, BaseState value) {
        this.mState = state;
        this.mValue = value;
    }

    public StateType getState() {
        return mState;
    }

    public BaseState getValue() {
        return mValue;
    }
}
