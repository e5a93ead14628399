/*
 * Keeps one process-wide Sensing object and the bound local service behind it in static fields,
 * and offers state tracking and listener registration on top of that service. startService creates
 * the object and asks the wrapper to start the service. The bound ILocalService arrives later
 * through InternalStartServiceCallback, which then hands the object to the caller's
 * ServiceCallback and to any caller that asked while it was binding. Every instance method needs
 * that binding, and until onSuccess runs, or after stopService or onError clears it, they throw
 * StateProviderException. Start and stop errors reach the callback's onStatus instead of being
 * thrown.
 */
package com.intel.context;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.intel.context.error.SensingStatus;
import com.intel.context.error.StateProviderException;
import com.intel.context.error.StatusCode;
import com.intel.context.state.StateType;
import com.intel.pi.ILocalService;
import com.intel.pi.ILocalServiceWrapper;
import com.intel.pi.LocalServiceStartServiceCallback;
import com.intel.pi.LocalServiceWrapper;
import com.intel.pi.StartedStateProviderException;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Sensing class.
 * To start sensing the device, you need to call first 
 * startService(Context,ServiceCallback). Then you can start tracking states,
 * using enableStateTracking or register listeners to receive callbacks
 * when state updates are received.
 *  
 */
public class Sensing {
	
	private static final String TAG  = Sensing.class.getName();
	/**
	 * Static so all callers share one binding; stopService resets instance, service and
	 * statusCallback together.
	 */
	private static Sensing instance = null;
	private static ILocalService service = null;
	private static ServiceCallback statusCallback = null;
	/**
	 * Callers that asked while the first start was still binding; told once it ends.
	 */
	private static List<ServiceCallback> waitingCallbacks = new ArrayList<ServiceCallback>();
	private static ILocalServiceWrapper localService = new LocalServiceWrapper();

	public static void startService(Context context, ServiceCallback callback) {
		if (context == null || callback == null) {
			throw new IllegalArgumentException("context or callback cannot be null");
		}
        // instance is set before the asynchronous start completes, so a second call arriving
        // before onSuccess waits for it and is told with the first caller.
        if (instance == null) {
        	instance = new Sensing();
        	Sensing.statusCallback = callback;
        	Log.i(TAG,"startService - Starting sensing service");

        	try {
				// A false result means the wrapper found no service to start, which is reported
				// through onStatus rather than thrown.
				boolean exists = localService.startService(context, instance.new InternalStartServiceCallback(callback), callback);
				if (!exists) {
					callback.onStatus(new SensingStatus("Error starting service. Make sure you included the service reference in the app manifest.", StatusCode.SERVICE_BOUND_ERROR));
				}
			} catch (SecurityException e) {
				callback.onStatus(new SensingStatus("Error starting service", StatusCode.SERVICE_SECURITY_ERROR));
			}
        } else if (service == null) {
        	Log.i(TAG,"startService - sensing service still starting");
        	waitingCallbacks.add(callback);
        } else {
        	Log.i(TAG,"startService - sensing service already started");
        	callback.onStarted(instance);
        }
	}
	
	public static void stopService(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		if (instance != null) {
			try {
				localService.stopService(context);
				Log.i(TAG,"stopService - Stopping sensing service");
				// Cleared only after the wrapper's stop succeeds; on SecurityException the fields
				// stay set and the first caller's callback gets the error.
				instance = null;
				service = null;
				statusCallback = null;
				waitingCallbacks.clear();
	    	} catch (SecurityException e) {
	    		if (Sensing.statusCallback != null) {
	    			Sensing.statusCallback.onStatus(new SensingStatus("Error stoping service", StatusCode.SERVICE_SECURITY_ERROR));
	    		}
			}
		}
	}
	
	private class InternalStartServiceCallback implements LocalServiceStartServiceCallback {
		private ServiceCallback callback;
		
		public InternalStartServiceCallback(ServiceCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(ILocalService boundService) {
		     // Stored in the static field so every instance method sees the binding.
		     service = boundService;        
	         callback.onStarted(instance);
	         for (ServiceCallback waiting : waitingCallbacks) {
	        	 waiting.onStarted(instance);
	         }
	         waitingCallbacks.clear();
		}

		@Override
		public void onError() {
			// Resetting instance lets a later startService try again instead of returning the old
			// object.
			instance = null;
			service = null;
			Log.e(TAG,"startService - Error starting service");
			callback.onStatus(new SensingStatus("Error starting service", StatusCode.SERVICE_START_ERROR));			
			for (ServiceCallback waiting : waitingCallbacks) {
				waiting.onStatus(new SensingStatus("Error starting service", StatusCode.SERVICE_START_ERROR));
			}
			waitingCallbacks.clear();
		}

	}
	
	public void enableStateTracking(StateType state, Bundle parameters) throws StateProviderException {
		if (state == null) {
			throw new IllegalArgumentException("state cannot be null");
		}		
		if (service != null) {
			try {
				service.enableProvider(state, parameters);
				Log.i(TAG,"enableStateTracking - State tracking enabled: " + state.toString());
			} catch (StartedStateProviderException e) {
				// Rewrapped so callers handle only StateProviderException; the original message is
				// kept.
				throw new StateProviderException(e.getMessage());
			}
		} else {
			Log.e(TAG,"enableStateTracking - Service not started");
			throw new StateProviderException("Service not started");
		}
	}
	
	public void disableStateTracking(StateType state) throws StateProviderException {
		if (state == null) {
			throw new IllegalArgumentException("state cannot be null");
		}		
		if (service != null) {
			service.disableProvider(state);
			Log.i(TAG,"disableStateTracking - Disabling state tracking: " + state.toString());
		} else {
			Log.e(TAG,"disableStateTracking - Service not started");
			throw new StateProviderException("Service not started");
		}
	}
	
	public void addStateListener(ListenerCallback listener) throws StateProviderException {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		if (service != null) {
			Log.i(TAG,"addStateListener - Adding Listener to state: " + listener.getState().toString());
			try {
				// Enables the provider with no parameters; if it is already running, the
				// StartedStateProviderException is ignored so several listeners can share one
				// state.
				service.enableProvider(listener.getState(), null);
			} catch (StartedStateProviderException e) {
				// Provider already enabled.
			}
			service.getStateManager().addListener(listener.getState(), listener);
		} else {
			Log.e(TAG,"addStateListener - Service not started");
			throw new StateProviderException("Service not started");
		}
	}
	
	public void removeStateListener(ListenerCallback listener) throws StateProviderException {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		if (service != null) {
			Log.i(TAG,"removeStateListener - Removing Listener");
			// Removes only the listener; the provider enabled in addStateListener stays on until
			// disableStateTracking.
			service.getStateManager().removeListener(listener);
		} else {
			Log.e(TAG,"addStateListener - Service not started");
			throw new StateProviderException("Service not started");
		}
	}
	
	/**
	 * Private so that startService is the only place an instance is created.
	 */
	private Sensing() {};
}
