/*
 * Pushes the states that changed since the last pull from the shared RecentStatesMap to the
 * sensing service, in one pass, when the connector reports a usable network. run() takes the
 * changed states under the map's lock, converts those flagged for sensing push into State objects,
 * and sends them with a single Intel.context.setStates call. On success it deletes the stored
 * copies with a non-zero id through the StateDAO. On failure it maps the exception to an error
 * code and reports it through onError, which calls the connector's notification callback on a new
 * looper thread. There is no retry loop, so each run makes a single attempt.
 */
package com.intel.pi.pushers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.intel.api.Intel;
import com.intel.context.error.SensingStatus;
import com.intel.context.error.StatusCode;
import com.intel.context.state.BaseState;
import com.intel.core.context.State;
import com.intel.exception.ContextException;
import com.intel.pi.CloudConnector;
import com.intel.pi.state.RecentStatesMap;
import com.intel.pi.state.StateDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensing pusher: Delegated thread functor to post state context information to
 * push it to sensing server.
 * 
 */
public class SensingPusher implements Runnable {
	private static String LOG_TAG = SensingPusher.class.getName();
	/**
	 * Connector supplying the network checks, the DAO, the recent-state map and the notification
	 * callback.
	 */
	private CloudConnector mCloudConnector = null;
	/**
	 * Android context taken from the connector at construction and passed to setStates.
	 */
	private Context mContext = null;
	// Most recent states; the changed ones are pulled for pushing
	private RecentStatesMap mRecentStatesMap = null;

	/**
	 * Constructor with cloud connector parameter, the CloudConnector instance
	 * holds all required objects.
	 * 
	 * @param cloudConnectorInstance
	 */
	public SensingPusher(CloudConnector cloudConnectorInstance) {
		this.mCloudConnector = cloudConnectorInstance;
		// The constructor dereferences the connector at once, so a null connector fails here
		// rather than in run().
		this.mContext = cloudConnectorInstance.getContext();
		// Fetched once and kept; run() locks on this same instance when pulling.
		this.mRecentStatesMap = this.mCloudConnector.getRecentStatesMap();
	}

	/**
	 * Determines whether the network connection requirements are present. For
	 * this pusher this means data connection type available, such as WIFI or
	 * data, having internet connection.
	 * 
	 * @return true if the network based requirements are valid, otherwise,
	 *         false.
	 */
	public boolean isNetworkRequirementValid() {
		// Same rule as ContextPusher.isNetworkRequirementValid: a connection plus Wi-Fi or mobile
		// data. It is checked once per run, and when false run() only logs.
		if (this.mCloudConnector.isConnected()
				&& (this.mCloudConnector.isWifiAvailable() || this.mCloudConnector
						.isMobileDataAvailable())) {
			return true;
		}
		return false;
	}

	/**
	 * Pulls the changed states from the recent states map and pushes them to
	 * Sensing Server if network connectivity allows it. After trying to do so,
	 * states that belong to batch pushed successfully are removed from the
	 * storage. This operation is done asynchronously.
	 */
	public void run() {
		Log.v(LOG_TAG, "run: Start");
		if (isNetworkRequirementValid()) {
			com.intel.common.Error triggeredError = null;
			// The DAO is read before the push but checked for null only on the success path, after
			// the upload has already happened.
			StateDAO datasource = this.mCloudConnector.getDataSource();
			List<BaseState> statesToBeUploadedList;
			synchronized (this.mRecentStatesMap) {
				// pullDiffStates is called under the map's lock so the read does not interleave
				// with other code locking the same map.
				statesToBeUploadedList = this.mRecentStatesMap.pullDiffStates();
			}
			Log.d(LOG_TAG, "There are " + statesToBeUploadedList.size()
					+ " sensing states to be pushed");
			if (statesToBeUploadedList.isEmpty()) {
				Log.d(LOG_TAG, "No states to push... exiting");
			} else {
				try {
					List<State> statesList = new ArrayList<State>();
					for (BaseState state : statesToBeUploadedList) {
						// Only states flagged for sensing push are converted. Skipped states stay
						// in the pulled list and are still deleted on success.
						if (state.isPushToSensingRequired()) {
							State singleState = new State();
							singleState
									.setType(state.getStateType().toString());
							singleState.setActivity(state.getActivity());
							// An invalid sensing value throws JSONException, which skips setStates
							// entirely and becomes INVALID_PARAMETER in the outer catch.
							JSONObject value = new JSONObject(
									state.getSensingValue());
							singleState.setValue(value);
							statesList.add(singleState);
						} else {
							Log.d(LOG_TAG, "State: " + state.getmId()
									+ ", must not be pushed to Sensing, skipping.");
						}
					}
					// The inner try keeps upload failures separate from the conversion failures
					// caught by the outer one.
					try {
						if (statesList.size() > 0) {
							Intel.context.setStates(statesList, this.mContext);
						} else {
							Log.d(LOG_TAG,
									"There are no states to push to Sensing. Skipping upload.");
						}
					} catch (ExceptionInInitializerError e) {
						// An ExceptionInInitializerError thrown by the setStates call is treated
						// as a missing token (NO_TOKEN).
						Log.e(LOG_TAG, "Error trying to obtain valid access token to push to sensing");
						Log.e(LOG_TAG, "Sensing updateState Failed: " + e.getMessage());
						triggeredError = new com.intel.common.Error(
								com.intel.common.Error.Code.NO_TOKEN, e.getMessage());
					} catch (ContextException e) {
						e.printStackTrace();
						// A ContextException becomes INTERNAL_ERROR here, whereas ContextPusher
						// maps it to NO_TOKEN.
						Log.e(LOG_TAG, "Sensing updateState Failed: " + e.getMessage());
						triggeredError = new com.intel.common.Error(
								com.intel.common.Error.Code.INTERNAL_ERROR, e.getMessage());
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "run: " + e.getMessage());
					triggeredError = new com.intel.common.Error(
							com.intel.common.Error.Code.INVALID_PARAMETER, e.getMessage());
				}
			}
			// If there was not errors we delete the pushed states.
			if (triggeredError == null) {
				if (datasource == null) {
					Log.d(LOG_TAG,
							"Datasource is null. Possibly service is down!");
					return;
				}
				synchronized (datasource) {
					datasource.open();
					// We delete all the pulled states if there was not an
					// error.
					for (BaseState state : statesToBeUploadedList) {
						// States with id 0 are not deleted. For example, a pulled list with ids 0,
						// 7 and 9 deletes only 7 and 9.
						if (state.getmId() != 0) {
							Log.d(LOG_TAG, "Success. Deleting state with id: " + state.getmId());
							if (datasource.deleteState(state)) {
								Log.d(LOG_TAG, "The state " + state.getmId() + " was deleted");
							} else {
								Log.d(LOG_TAG, "Success. Skipping delete state with id: " + state.getmId());
							}
						}
					}
					datasource.close();
				}
				Log.d(LOG_TAG, "Finished without errors...");
			} else if (triggeredError.getCode() == com.intel.common.Error.Code.NO_TOKEN
					|| triggeredError.getCode() == com.intel.common.Error.Code.INVALID_METHOD_SEQUENCES) {
				Log.d(LOG_TAG,
						"Error without recovery: exit because NO_TOKEN or INVALID_METHOD_SEQUENCES");
				// Each branch replaces the description with a fixed message before reporting.
				// NO_TOKEN keeps its code, so it reaches the callback as TOKEN_ERROR.
				onError(new com.intel.common.Error(triggeredError.getCode(), "Invalid token, invalid method sequences or unauthorized."));
			} else if (triggeredError.getCode() == com.intel.common.Error.Code.INVALID_PARAMETER) {
				Log.d(LOG_TAG, "Error: invalid parameter");
				// INVALID_PARAMETER has no case in onError, so it is reported as
				// GENERIC_SERVICE_ERROR. No error path deletes the pulled states.
				onError(new com.intel.common.Error(triggeredError.getCode(), "There is an invalid parameter."));
			} else if (triggeredError.getCode() == com.intel.common.Error.Code.SERVICE_UNAVAILABLE) {
				Log.d(LOG_TAG, "Error: Sensing service unavailable");
				onError(new com.intel.common.Error(com.intel.common.Error.Code.SERVICE_UNAVAILABLE, "Unable to push states, Sensing Service unavailable"));
			} else {
				Log.d(LOG_TAG, "Unexpected error, reporting");
				// Remaining codes, here the INTERNAL_ERROR from a ContextException, are reported
				// as INTERNAL_ERROR with the original description appended.
				onError(new com.intel.common.Error(com.intel.common.Error.Code.INTERNAL_ERROR, "Unable to push states to Sensing Service, " + triggeredError.getDescription()));
			}

		}
		Log.v(LOG_TAG, "run: End");
	}

	/**
	 * Same reporting scheme as in ContextPusher: a new thread with its own Looper posts the
	 * callback call. Codes map to TOKEN_ERROR, SERVICE_UNAVAILABLE_ERROR or GENERIC_SERVICE_ERROR,
	 * and a null error is ignored.
	 */
	private void onError(com.intel.common.Error error) {
		if (error != null) {
			switch (error.getCode()) {
			case NO_TOKEN:
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						Handler handler = new Handler();
						handler.post(new Runnable() {
							public void run() {
								try {
									mCloudConnector
											.getNotificationCallback()
											.onStatus(
													new SensingStatus(
															error.getDescription(),
															StatusCode.TOKEN_ERROR));
								} catch (NullPointerException e) {
									// Exceptions from the callback, including a null callback, are
									// only logged, so they never escape the looper thread.
									Log.e(LOG_TAG,
											"mCloudConnector is no longer available? Error: "
													+ error.getDescription());
								} catch (Exception e) {
									Log.e(LOG_TAG,
											"Error: "
													+ error.getDescription());
								}

							}
						});
						// Quitting safely first lets loop() serve the posted message and then
						// return, so the thread ends.
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
				break;
			case SERVICE_UNAVAILABLE:
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						Handler handler = new Handler();
						handler.post(new Runnable() {
							public void run() {
								try {
									mCloudConnector.getNotificationCallback().onStatus(
											new SensingStatus(
													error.getDescription(),
													StatusCode.SERVICE_UNAVAILABLE_ERROR));
								} catch (NullPointerException e) {
									Log.e(LOG_TAG,
											"mCloudConnector is no longer available? Error: "
													+ error.getDescription());
								} catch (Exception e) {
									Log.e(LOG_TAG,
											"Error: "
													+ error.getDescription());
								}

							}
						});
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
				break;
			default:
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						Handler handler = new Handler();
						handler.post(new Runnable() {
							public void run() {
								try {
									mCloudConnector
											.getNotificationCallback()
											.onStatus(
													new SensingStatus(
															error.getDescription(),
															StatusCode.GENERIC_SERVICE_ERROR));
								} catch (NullPointerException e) {
									Log.e(LOG_TAG,
											"mCloudConnector is no longer available? Error: "
													+ error.getDescription());
								} catch (Exception e) {
									Log.e(LOG_TAG,
											"Error: "
													+ error.getDescription());
								}

							}
						});
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
				// Only the default case also logs from the calling thread.
				Log.e(LOG_TAG, "Error: " + error.getDescription());
				break;
			}
		}
	}
}
