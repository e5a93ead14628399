/*
 * Turns battery broadcasts into BatteryState snapshots and hands them to the publisher, limited by
 * a minimum interval and an operation-mode filter. Each onReceive call reopens the shared
 * preferences and editor and keeps them in fields, so the private helpers work only after
 * onReceive has set them. The preferences keep the power-disconnect time and the time and level of
 * the last level change. The last plug state, state hash and sample time live only in this object.
 */
package com.intel.pi.provider.device.battery.stateHarvester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.intel.context.state.BatteryState;
import com.intel.context.state.StateType;
import com.intel.pi.provider.IProviderPublisher;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class BatteryHarvester extends BroadcastReceiver {

	public static final String FULL_MODE = "FULL_MODE";
	public static final String MEDIUM_MODE = "MEDIUM_MODE";
	public static final String ECONOMIZER_MODE = "ECONOMIZER_MODE";
	
	// Operation mode, decides when a new state is notified.
	private String OPERATION_MODE = FULL_MODE; 
	private final String PREFS_NAME = "BatteryHarvesterPreferences"; 
	private final String LAST_CONNECTED = "lastConnected"; 
	private final String REMAINING_BATTERY_LIFE_SAVED = "remainingBatteryLifeSaved";
	private final String LEVEL_SAVED = "levelSaved";
	
	// Min time to report again, in milliseconds
	private int MONITOR_INTERVAL = 2*1000*60;  
	
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private IProviderPublisher mPublisher = null;
	private long lastTimeUpdated;
	private long lastRemainingBatteryLife=0;
	private int  lastStateHashCode = 0;
	private boolean lastPluggedState = false;
	
	
	/**
	 * A zero or negative interval keeps the default of 120000 ms and a null or empty mode keeps
	 * FULL_MODE.
	 * A mode string matching none of the three constants is stored as given and then never allows
	 * a publish.
	 */
	public BatteryHarvester(IProviderPublisher pPublisher, int pMonitorInterval, String pOperationMode){
		// Setting the publisherI/F 
		this.mPublisher=pPublisher;
		// Setting the update interval time set by the user or set it to default value
		if (pMonitorInterval > 0)
			this.MONITOR_INTERVAL = pMonitorInterval;
		// Setting the operation mode or setting to default if none set.
		if (pOperationMode !=null && !pOperationMode.equals(""))
			this.OPERATION_MODE = pOperationMode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = pref.edit();
		// The stored value is the moment power was removed. calculateTimeOnBattery measures from
		// it and clears it once the battery reports charging.
		if (action.equals(Intent.ACTION_POWER_DISCONNECTED)){
			editor.putLong(LAST_CONNECTED,Calendar.getInstance().getTimeInMillis());
			editor.commit();
		}
		else{
			// If the difference between now and the last time updated state is greater than the MONITOR_INTERVAL, update state:
			if ((Calendar.getInstance().getTimeInMillis() - lastTimeUpdated) > MONITOR_INTERVAL){
				BatteryState batteryState = new BatteryState();
				// Check if we have to notify the new state based on the operation mode parameter.
				boolean updateState = checkUpdateStateConditions(intent);
				// The mode check above must run before calculateRemainingBatteryLife, which may
				// overwrite LEVEL_SAVED with the current level and make the level difference read
				// as zero.
				batteryState.setPlugged(getPlugged(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))); 
				batteryState.setLevel(getCurrentBatteryLevel(intent)); 
				batteryState.setStatus(getStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)));	 	
				batteryState.isBatteryPresent(intent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT));
				// EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division drops
				// the fraction, so 285 becomes 28.
				batteryState.setTemperature(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10);
				batteryState.setTimeOnBattery(calculateTimeOnBattery(intent));
				batteryState.setRemainingBatteryLife(calculateRemainingBatteryLife(intent));
				// If the current state is the same as the last state, don't publish the state. This may happen when the remaining battery life it's the same.
				int currentStateHashCode = batteryState.getSensingValue().hashCode();
				// The hash is saved only on publish, so a state the mode filtered out is compared
				// against the last published one next time.
				if (lastStateHashCode != currentStateHashCode && updateState ){
					mPublisher.updateState(StateType.BATTERY, batteryState);
					// Saving the new state hash code 
					lastStateHashCode = currentStateHashCode;
				}
				// The timer restarts after every sampled broadcast, published or not, so the
				// interval spaces samples rather than publications.
				lastTimeUpdated = Calendar.getInstance().getTimeInMillis();
			}
		}
	}
	
	/**
	 * Overwrites lastPluggedState, so it must run exactly once per sample. That field starts
	 * false, so a first sample taken while plugged counts as a plug change. In MEDIUM_MODE, a
	 * saved level of 80 and a current level of 77 give levelDiff 3 and a publish, while 78 gives 2
	 * and no publish unless the plug state flipped. ECONOMIZER_MODE needs 5.
	 */
	private boolean checkUpdateStateConditions(Intent intent){
		boolean updateState = false;
		// Battery level change since the last saved measurement
		int levelDiff = (int) Math.abs(pref.getLong(LEVEL_SAVED, 0) - getCurrentBatteryLevel(intent));
		// Check if there are changes from plugged to unplugged
		boolean currentPluggedState = getPlugged(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
		boolean pluggedChanged = (lastPluggedState != currentPluggedState);
		// Save the last plugged state reported
		lastPluggedState = currentPluggedState;
		// Check for conditions to notify a sensor reading based on the operation mode.
		if (OPERATION_MODE.equals(FULL_MODE))
			updateState = true;
		else if (OPERATION_MODE.equals(MEDIUM_MODE) && (levelDiff >= 3 || pluggedChanged) || (OPERATION_MODE.equals(ECONOMIZER_MODE) && (levelDiff >= 5 || pluggedChanged)))
			updateState = true;
		return updateState;
	}
	
	/**
	 * Integer percentage: level 45 on scale 50 gives 90. A missing or zero scale returns 0 instead
	 * of dividing by zero.
	 */
	private int getCurrentBatteryLevel(Intent intent){
		int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		if (scale > 0) 
			return (currentLevel * 100)/scale;
		else
			return 0;
	}
	
	/**
	 * Returns whole minutes since the stored disconnect time, so 150000 ms gives 150 s and then 2.
	 * A charging status clears the stored time and returns 0, and counting resumes only after the
	 * next disconnect broadcast.
	 */
	private long calculateTimeOnBattery(Intent intent){
		long elapsedTime = 0;
		
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
		long timeConnected = pref.getLong(LAST_CONNECTED, 0);
		
		if (charging && timeConnected > 0) {
			// Resets the timer
			editor.putLong(LAST_CONNECTED, 0);
			editor.commit();
		} else if (timeConnected > 0){
			// Still disconnected, continue counting the elapsed time...
			elapsedTime = Calendar.getInstance().getTimeInMillis() - timeConnected;
		}	
		
		return TimeUnit.MILLISECONDS.toSeconds(elapsedTime)/60;
	}
	
	/**
	 * The first call only seeds time and level and returns 0. Example: a saved level of 80, a
	 * current level of 78 and 600000 ms between them give 300000 ms per point, times 78 is
	 * 23400000 ms, which is 390 minutes. If the level has not moved, the saved point is kept and
	 * the previous estimate is returned.
	 */
	private long calculateRemainingBatteryLife(Intent intent){
		long remainingBatteryLife=0, lastLevel=0, lastTimeSaved=0, currentTime=0, timeDiff=0, currentLevel=0;
		currentLevel = getCurrentBatteryLevel(intent);
		// Getting the last remaining battery time stored
		lastTimeSaved = pref.getLong(REMAINING_BATTERY_LIFE_SAVED, 0);
		// Getting the battery level saved
		lastLevel = pref.getLong(LEVEL_SAVED, 0);
		// If there is no remainingBatteryLife stored before, save the current time and level, and return 0 for now...
		if (lastTimeSaved == 0){
			editor.putLong(REMAINING_BATTERY_LIFE_SAVED, Calendar.getInstance().getTimeInMillis());
			editor.putLong(LEVEL_SAVED, currentLevel);
			editor.commit();
			return 0;
		}
		// The last time is stored, calculate the time differences and return the remainingBatteryLife.
		currentTime = Calendar.getInstance().getTimeInMillis();
		// This is the time in milliseconds it takes to change the level
		timeDiff = currentTime - lastTimeSaved;
		long levelDiff = Math.abs(lastLevel - currentLevel);
		if (levelDiff > 0){
			long timePerLevel = timeDiff/levelDiff;
			remainingBatteryLife = timePerLevel * currentLevel;   
			// Storing the new time and level
			editor.putLong(REMAINING_BATTERY_LIFE_SAVED,currentTime);
			editor.putLong(LEVEL_SAVED, currentLevel);
			editor.commit();
			// Saving the last remainingBatteryLife and send it to listeners.
			lastRemainingBatteryLife = TimeUnit.MILLISECONDS.toSeconds(remainingBatteryLife)/60;
		}
		
		return lastRemainingBatteryLife; 
	}
	
	/**
	 * Any other code, including a missing extra read as 0, gives UNKNOWN.
	 */
	private String getStatus(int status){
		String statusName = "UNKNOWN";
		switch (status){
		case BatteryManager.BATTERY_STATUS_CHARGING: 
			statusName = "CHARGING";
			break;		
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			statusName = "DISCHARGING";
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			statusName = "FULL";
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			statusName = "NOT_CHARGING";
			break;
		}
		return statusName;
	}	
	
	/**
	 * Only AC and USB count as plugged. A value of 0, meaning on battery, and every other source
	 * code give false.
	 */
	private boolean getPlugged(int pPlugged){
		boolean plugged=false;
		switch (pPlugged){
		case BatteryManager.BATTERY_PLUGGED_AC:
			plugged = true;
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			plugged = true;
			break;
		}
		return plugged;
	}			

}
