/*
 * Starts and stops call-state monitoring. start reads two ring settings, builds a
 * CallStateListener with the audio service, publisher and context, and subscribes it to call-state
 * changes, and stop unsubscribes it and ends any ringing it was reporting.
 */
package com.intel.pi.provider.device.telephony.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.intel.context.error.StateProviderException;
import com.intel.pi.provider.IProviderPublisher;
import com.intel.pi.provider.IStateProvider;
import com.intel.pi.provider.device.telephony.call.stateHarvester.CallStateListener;

public class CallProvider implements IStateProvider {
	
	private IProviderPublisher mPublisher = null;
	
	// Call state manager
	private TelephonyManager mTelephonyManager;
	private AudioManager mAudioManager;
	
	private CallStateListener mCallListener;
	

	@Override
	public void start(Context ctx, IProviderPublisher pPublisher, Bundle settings ) throws StateProviderException{
		// Setting local variables
		mPublisher = pPublisher;		

    	int RING_DELAY=0, RINGS_PER_NOTIFICATION=0;
    	
		// With null settings both values stay 0, and Bundle.getInt also gives 0 for a missing key,
		// so either way the listener receives 0.
		if (settings != null){
			// Setting preferences
			RING_DELAY = settings.getInt("RING_DELAY");
			RINGS_PER_NOTIFICATION = settings.getInt("RINGS_PER_NOTIFICATION");
		}		
    	
    	try{
			mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			mCallListener = new CallStateListener(RING_DELAY, RINGS_PER_NOTIFICATION, mPublisher, mAudioManager, ctx);
			// Get new event at every call state change
			mTelephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
			
		}catch(Exception e){
			// Any failure, such as a missing permission when subscribing, surfaces as this
			// exception and the original is dropped.
			throw new StateProviderException("Error enabling provider, check required permissions.");		
		}	
	}
	
	public void stop(){		
		// Removing all device state monitors
		mTelephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
		// Ends a ringing episode's timer, as the phone going idle would.
		mCallListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null);
		mCallListener = null;
	}
}
