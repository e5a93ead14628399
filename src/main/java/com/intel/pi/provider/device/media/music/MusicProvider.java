/*
 * Wraps MusicStateListener as a state provider: start creates the listener, whose constructor
 * registers its broadcast receiver, and stop unregisters it and drops the reference.
 */
package com.intel.pi.provider.device.media.music;

import android.content.Context;
import android.os.Bundle;

import com.intel.context.error.StateProviderException;
import com.intel.pi.provider.IProviderPublisher;
import com.intel.pi.provider.IStateProvider;
import com.intel.pi.provider.device.media.music.stateHarvester.MusicStateListener;

public class MusicProvider implements IStateProvider {
	
	private IProviderPublisher mPublisher = null;
	
	// Listener of music
	private MusicStateListener mMusicListener;

	@Override
	public void start(Context ctx, IProviderPublisher pPublisher, Bundle settings ) throws StateProviderException{
		// Setting local variables
		this.mPublisher = pPublisher;
		// Setting music listener...
		try{
			mMusicListener = new MusicStateListener(mPublisher, ctx);
			
		}catch(Exception e){
			// Any failure, including one from receiver registration, is reported as this exception
			// without the original cause.
			throw new StateProviderException("Error enabling provider.");		
		}
	}
	
	/**
	 * Needs a successful start first, otherwise mMusicListener is null when it is dereferenced
	 * here.
	 */
	public void stop()
	{		
		// Removing all device state monitors
		mMusicListener.stop();
		mMusicListener = null;
	}
}
