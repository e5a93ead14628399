/*
 * Abstract listener that ties one StateType, fixed at construction, to callbacks for new state
 * values and errors; Sensing.addStateListener reads getState to enable that state's provider and
 * register the listener under it.
 */
package com.intel.context;

import com.intel.context.error.SensingStatus;
import com.intel.context.state.BaseState;
import com.intel.context.state.StateType;

/**
 * Base class for all listener callback classes.
 */
public abstract class ListenerCallback {
	  
	private StateType state;
	
	/**
	 * @param state The associated state.
	 */
	public ListenerCallback(StateType state) {		
		this.state = state;		
	}
	
	/**
	 * Returns the state associated with this listener.
	 * @return State associated with this listener
	 */
	public final StateType getState() {
		return state;
	}
	
	/**
	 * Receives a new state instance from Sensing.
	 * @param state State object associated with the associated state type.
	 */
	public abstract void onReceive(BaseState state);
	
	/**
	 * Called for errors
	 * @param status Status of the error
	 */
	public abstract void onStatus(SensingStatus status);

}
