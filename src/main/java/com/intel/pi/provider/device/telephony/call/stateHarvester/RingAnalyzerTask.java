/*
 * Counts each timer tick as one ring and calls the listener's notifyNewCallState on every
 * mRingsPerNotification-th tick with the running total, e.g. rings 3, 6, 9 for a value of 3. The
 * counter lives in the instance, so each ringing episode starts from zero.
 */
package com.intel.pi.provider.device.telephony.call.stateHarvester;

import java.util.TimerTask;

/**
 * it counts how many rings has happened in order to notify CallStateListener
 * that it is time to push through the bus the current audio state.
 * 
 */

public class RingAnalyzerTask extends TimerTask {

    private int mRingsPerNotification = 3;
    private int rings = 0;
    private CallStateListener mCallStateListenerInstance;

    public RingAnalyzerTask(int ringsPerNotification, CallStateListener clInstance) {
        mRingsPerNotification = ringsPerNotification;
        mCallStateListenerInstance = clInstance;
    }

    public void run() {
        rings++;
        if (rings % mRingsPerNotification == 0) { // notify every mRingsPerNotification rings
            mCallStateListenerInstance.notifyNewCallState(rings);
        }
    }

}
