package com.intel.context;

import com.intel.context.error.SensingStatus;

/**
 *	Application handler interface, the provided callback result method must be 
 *	implemented for receiving asynchronous results when starting the Sensing 
 *	service.
 */
public interface ServiceCallback {
	
    /**
     * Service Result status, if an error occurred with the error message and if 
     * the status is successful
     */
    void onStatus(SensingStatus status);
    
    /**
	 * Sets service instance after correctly binds to the context service.
	 * 
	 * @param sensing	Started Sensing instance
	 */
    void onStarted(Sensing sensing);

}
