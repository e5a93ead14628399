/*
 * Declares pushStates, which StateManager calls after storing and announcing each new state.
 */
package com.intel.pi;

/**
 * Interface of the CloudConnector class.
 * 
 */
public interface ICloudConnector {
    public void pushStates();
}
