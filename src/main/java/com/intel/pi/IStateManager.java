/*
 * Defines how state listeners register and unregister and how new states and actions enter the
 * manager; in StateManager, actionTrigger routes STATE_UPDATE to updateState, which stores,
 * notifies and pushes the state.
 */
package com.intel.pi;

import com.intel.context.ListenerCallback;
import com.intel.context.state.StateType;
import com.intel.pi.action.ActionData;
import com.intel.pi.action.ActionDataState;
import com.intel.pi.action.ActionId;

/**
 * Listener identity in StateManager includes the calling thread's Looper, so addListener and
 * removeListener must be called from the same thread to match.
 */
public interface IStateManager {

    /**
     * Remove a listener to the state changed notification system
     * 
     * @param listener
     */
    public void removeListener(ListenerCallback listener);

    /**
     * Add a listener to the state changed notification system.
     * 
     * @param state
     *            the state on which to be notified
     * @param listener
     */
    public void addListener(StateType state, ListenerCallback listener);

    /**
     * @param newState
     */
    public void updateState(ActionDataState newState);

    /**
     * Action trigger notification method.
     * 
     * @param actionId
     * @param actionData
     */
    public void actionTrigger(ActionId actionId, ActionData actionData);

}
