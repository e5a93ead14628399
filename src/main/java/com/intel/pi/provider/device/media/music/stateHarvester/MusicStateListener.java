/*
 * Listens for music-player broadcasts and publishes a MusicState when a track is playing. The
 * constructor registers the receiver at once, so publishing can begin before construction
 * finishes, and stop removes it. Many player actions are registered, but the receiver only logs
 * most of them and publishes for just two. The author, album and title are taken straight from the
 * broadcast extras.
 */
package com.intel.pi.provider.device.media.music.stateHarvester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.util.Log;

import com.intel.context.state.MusicState;
import com.intel.context.state.StateType;
import com.intel.pi.provider.IProviderPublisher;

public class MusicStateListener extends PhoneStateListener {
	
	private String TAG = "MusicStateListener";
	private IProviderPublisher mPublisher;
	private Context mCtx;

	public MusicStateListener(IProviderPublisher pPublisher, Context pCtx){ 
		this.mPublisher = pPublisher;
		this.mCtx = pCtx;
		// Adding listener to receive intents about music status
		registerMusicMonitors();
	}	
		
	public void registerMusicMonitors()
	{
		IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.android.music.metachanged");
        iFilter.addAction("com.android.music.playstatechanged");
        iFilter.addAction("com.android.music.playbackcomplete");
        iFilter.addAction("com.android.music.queuechanged");
        iFilter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        iFilter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
        iFilter.addAction("com.sonyericsson.music.metachanged");
        iFilter.addAction("com.htc.music.metachanged");
        // Samsung
        iFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iFilter.addAction("com.sec.android.app.music.metachanged");
        // Last.fm and Winamp
        iFilter.addAction("fm.last.android.metachanged");
        iFilter.addAction("com.nullsoft.winamp.metachanged");
        // Amazon 
        iFilter.addAction("com.amazon.mp3.metachanged");
        // MIUI 
        iFilter.addAction("com.miui.player.metachanged");
        // Realplayer
        iFilter.addAction("com.real.IMP.metachanged");
        // Rdio
        iFilter.addAction("com.rdio.android.metachanged");
        // Apollo
        iFilter.addAction("com.andrew.apollo.metachanged");
        // Without a handler argument, broadcasts are delivered on the main thread of the context's
        // process.
        mCtx.registerReceiver(mMusicReceiver, iFilter);
	}
	
	
	/**
	 * Field initializers run before the constructor body, so this receiver already exists when the
	 * constructor calls registerMusicMonitors.
	 */
	private BroadcastReceiver mMusicReceiver = new BroadcastReceiver() {							
		public void onReceive(Context context, Intent intent) {							

			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");
			Log.v(TAG, "New music action detected: " + action + " / cmd: " + cmd);
			
			// If it is a new action about the music 
			String author = null;
			String album =  null;
			String title =  null;
			// A missing playing extra counts as not playing, so such a broadcast is only logged.
			boolean playing = intent.getBooleanExtra("playing", false);
			// If it is play action...
			if (action.equals("com.android.music.playstatechanged") || action.equals("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED")) {
				if(playing){
					// Extras that are absent come back as null and are passed on unchanged.
					author = intent.getStringExtra("artist");
					album = intent.getStringExtra("album");
					title = intent.getStringExtra("track");
					Log.v(TAG,"Music detected, author: "+ author + ", album: "+album+", title: "+ title);
					notifyNewMusicState(author, album, title);
				}
			}
		}
	};

	/**
	 * Builds and publishes a new state for every qualifying broadcast. Nothing here suppresses
	 * repeats of the same track.
	 */
	public void notifyNewMusicState(String pAuthor, String pAlbum, String pTitle){
		MusicState currentMusicState = new MusicState();
		currentMusicState.setActivity("urn:activity:listening");
		currentMusicState.setAuthor(pAuthor);
		currentMusicState.setAlbum(pAlbum);
		currentMusicState.setTitle(pTitle);
		// Notify the state
		mPublisher.updateState(StateType.MUSIC, currentMusicState);
	}

	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so this may
	 * be called only once per registration.
	 */
	public void stop() {		
		mCtx.unregisterReceiver(mMusicReceiver);
	}
}
