/*
 * Wraps BatteryHarvester as a state provider: start registers it for battery changes and power
 * disconnections, with the interval and operation mode read from the settings, and stop
 * unregisters it.
 */
package com.intel.pi.provider.device.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.intel.context.error.StateProviderException;
import com.intel.pi.provider.IProviderPublisher;
import com.intel.pi.provider.IStateProvider;
import com.intel.pi.provider.device.battery.stateHarvester.BatteryHarvester;

public class BatteryProvider implements IStateProvider {

	private Context mCtx;
	// Listener of battery broadcasts
	private BatteryHarvester mBatteryHarvester;

	@Override
	public void start(Context ctx, IProviderPublisher pPublisher, Bundle settings) throws StateProviderException {
		int MONITOR_INTERVAL = 0;
		String OPERATION_MODE = null;
		// Missing values leave the harvester's defaults in place.
		if (settings != null) {
			MONITOR_INTERVAL = settings.getInt("MONITOR_INTERVAL");
			OPERATION_MODE = settings.getString("OPERATION_MODE");
		}
		try {
			mCtx = ctx;
			mBatteryHarvester = new BatteryHarvester(pPublisher, MONITOR_INTERVAL, OPERATION_MODE);
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			mCtx.registerReceiver(mBatteryHarvester, filter);
		} catch (Exception e) {
			throw new StateProviderException("Error enabling provider.");
		}
	}

	public void stop() {
		mCtx.unregisterReceiver(mBatteryHarvester);
		mBatteryHarvester = null;
	}
}
