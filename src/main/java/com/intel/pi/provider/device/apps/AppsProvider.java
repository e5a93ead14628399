/*
 * Publishes the running applications as an AppsState. Every MONITOR_INTERVAL ms it reads the
 * running app processes: the foreground one becomes the current application and the others the
 * latest applications. A state is published only when it differs from the last one; stop cancels
 * the polling.
 */
package com.intel.pi.provider.device.apps;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.intel.context.error.StateProviderException;
import com.intel.context.state.AppsState;
import com.intel.context.state.StateType;
import com.intel.pi.provider.IProviderPublisher;
import com.intel.pi.provider.IStateProvider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsProvider implements IStateProvider {

	private static final String LOG_TAG = AppsProvider.class.getName();

	// Time between two readings, in milliseconds
	private int MONITOR_INTERVAL = 2*1000*60;

	private IProviderPublisher mPublisher;
	private ActivityManager mActivityManager;
	private Handler mHandler;
	private String mLastSensingValue = null;

	private Runnable mMonitor = new Runnable() {
		public void run() {
			checkRunningApps();
			mHandler.postDelayed(this, MONITOR_INTERVAL);
		}
	};

	@Override
	public void start(Context ctx, IProviderPublisher pPublisher, Bundle settings) throws StateProviderException {
		mPublisher = pPublisher;
		if (settings != null && settings.getInt("MONITOR_INTERVAL") > 0) {
			MONITOR_INTERVAL = settings.getInt("MONITOR_INTERVAL");
		}
		mActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		mHandler = new Handler(ctx.getMainLooper());
		mHandler.post(mMonitor);
	}

	public void stop() {
		mHandler.removeCallbacks(mMonitor);
	}

	private void checkRunningApps() {
		List<RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
		if (processes == null) {
			return;
		}
		try {
			JSONObject current = null;
			JSONArray latest = new JSONArray();
			for (RunningAppProcessInfo process : processes) {
				JSONObject app = new JSONObject().put("packageName", process.processName);
				if (current == null && process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					current = app;
				} else {
					latest.put(app);
				}
			}
			AppsState state = new AppsState();
			state.setCurrentApplication(current);
			state.setLatestApplications(latest);
			// Only a change in the running applications is published.
			if (!state.getSensingValue().equals(mLastSensingValue)) {
				mLastSensingValue = state.getSensingValue();
				mPublisher.updateState(StateType.APPS, state);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "checkRunningApps: " + e.getMessage());
		}
	}
}
