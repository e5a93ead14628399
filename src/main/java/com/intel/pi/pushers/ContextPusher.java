/*
 * Uploads locally stored pending states to the context service as situation items, one batch at a
 * time, on whatever thread runs it. run() loops while the connector reports a usable network. Each
 * pass reads pending states from the StateDAO under a lock on that DAO, turns those flagged for
 * situation push into Item objects, sends them in one setHistoricalStates call, and deletes the
 * whole pulled batch on success. Failures are sorted by error code into one of three paths: stop
 * and report, narrow the read to one row, or wait and retry. onError reports failures to the
 * connector's notification callback on a newly started looper thread, mapping error codes to
 * StatusCode values.
 */
package com.intel.pi.pushers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.intel.context.error.SensingStatus;
import com.intel.context.error.StatusCode;
import com.intel.context.state.BaseState;
import com.intel.core.context.Item;
import com.intel.exception.ContextException;
import com.intel.pi.CloudConnector;
import com.intel.pi.state.StateDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context pusher: Delegated thread functor to post state context information to
 * push it to context server.
 * 
 */
public class ContextPusher implements Runnable {
	/**
	 * Tag for all log output of this class, its fully qualified name.
	 */
	private static String LOG_TAG = ContextPusher.class.getName();
	/**
	 * Shared connector that supplies the network checks, the state DAO, the context reference used
	 * for upload and the notification callback; every other member reads it, so it has to be
	 * non-null before run() is called.
	 */
	private CloudConnector mCloudConnector = null;
	
	/**
	 * Constructor with cloud connector parameter, the CloudConnector instance holds all required objects. 
	 * @param cloudConnectorInstance
	 */
    public ContextPusher(CloudConnector cloudConnectorInstance) {
        this.mCloudConnector = cloudConnectorInstance;
    }

    /**
     * Determines whether the network connection requirements are present.
     * For this pusher this means data connection type available, such as WIFI or data,
     * having internet connection.
     * @return true if the network based requirements are valid, otherwise, false.
     */
    public boolean isNetworkRequirementValid() {
    	// Requires a connection plus at least one of Wi-Fi or mobile data. For example, connected
    	// with only Wi-Fi returns true, but connected with both Wi-Fi and mobile data down returns
    	// false. run() re-checks this before every pass, so losing the network ends the loop.
    	if (this.mCloudConnector.isConnected() && (this.mCloudConnector.isWifiAvailable() || this.mCloudConnector.isMobileDataAvailable())) {
    		return true;
    	}
    	return false;
    }

    /**
     * Pulls pending states from state storage and pushes them
     * to Context Server if network connectivity allows it. 
     * After trying to do so, states that belong to batch pushed successfully are removed
     * from the storage.
     * This operation is done asynchronously.
     */
    public void run() {
		Log.v(LOG_TAG, "run: Start");
        // done becomes true on every deliberate stop: nothing left to push, a non-recoverable
        // error, retries used up, or an interrupted wait. If it is still false after the loop, the
        // loop ended because the network check failed.
        boolean done = false;
        // Two retries of 15*60*1000 = 900000 ms each, so a transient failure can hold this thread
        // for up to 30 minutes before it gives up.
        int NUMBER_OF_RETRIES = 2;
        int RETRY_PERIOD = 15*60*1000; //In milliseconds
        // tries counts waits across the whole run and is never reset after a successful batch.
        int tries = 0;
        // Row limit passed to getPendingStates. It starts at 0, is set to 1 after a batch of
        // several states fails on JSON, and goes back to 0 whenever a batch is deleted.
        int LIMIT_ROWS_TO_IMPORT = 0;

        // Each pass handles one batch. After a successful upload the loop goes round again, and it
        // stops only when getPendingStates returns an empty list, the network check fails, or a
        // stop path sets done.
        while (!done && isNetworkRequirementValid()) {
        	com.intel.common.Error triggeredError = null;
            StateDAO datasource = this.mCloudConnector.getDataSource();
            // A missing DAO is reported through onError as INTERNAL_ERROR, which reaches the
            // callback as GENERIC_SERVICE_ERROR, and the run ends at once.
            if(datasource == null) {
                Log.d(LOG_TAG,"Datasource is null. Possibly service is down!");
                onError(new com.intel.common.Error(
                        com.intel.common.Error.Code.INTERNAL_ERROR,
                        "datasource is null"
                ));
                return;
            }

            List<BaseState> statesToBeUploadedList;

            // Locking on the DAO keeps open, read and close from interleaving with other code that
            // synchronizes on the same instance; the lock is released before the upload, so it is
            // not held during network work.
            synchronized (datasource) {
                datasource.open();
                statesToBeUploadedList = datasource.getPendingStates(LIMIT_ROWS_TO_IMPORT);
                Log.d(LOG_TAG, "There are " + statesToBeUploadedList.size() + " context states to be pushed");
                datasource.close();

            }
            if (statesToBeUploadedList.isEmpty()) {
                Log.d(LOG_TAG, "No states to push... exiting");
                done = true;
            } else {
                try {
                    List<Item> situationItems = new ArrayList<Item>();
                    Item situationItem = null;
                    for (BaseState state : statesToBeUploadedList) {

                        // Only states that ask for situation push and whose type maps to a
                        // situation type become Items. Skipped states remain in
                        // statesToBeUploadedList, so they are deleted along with the batch on
                        // success.
                        if (state.isPushToSituationRequired() && state.getStateType().toSituationType() != null) {
                            situationItem = new Item(state.getStateType().toSituationType());
                            situationItem.setClientCreatedTime(state.getDateTime());
                            // A situation value or extension that is not valid JSON throws
                            // JSONException here, which aborts the whole batch and leads to the
                            // INVALID_PARAMETER path.
                            situationItem.setValue(new JSONObject(state.getSituationValue()));
                            String extension = state.getSituationExtension();
                            if(extension != null) {
                            	situationItem.setExtension(new JSONObject(extension));
                            }
                            Log.d(LOG_TAG, "State: " + state.getmId() + " - "+ state.getStateType().toSituationType().toString());
                            Log.v(LOG_TAG, "State: " + situationItem.objectToJson().toString());
                            situationItems.add(situationItem);
                        } else {
                            Log.d(LOG_TAG, "State: " + state.getmId() + ", must not be pushed to Situation, skipping.");
                        }
                    }
                    if (situationItems.size() > 0) {
                    	// One call uploads every converted item. A ContextException from here maps
                    	// to NO_TOKEN and any other exception maps to INTERNAL_ERROR.
                    	this.mCloudConnector.getContextReference().setHistoricalStates(situationItems);
                    } else {
                        Log.d(LOG_TAG, "There are no states to push to Situation. Skipping upload.");
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "run JSONException: " + e.getMessage());
                    triggeredError = new com.intel.common.Error(
                            com.intel.common.Error.Code.INVALID_PARAMETER,
                            e.getMessage()
                    );
                } catch (ContextException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "run ContextException: " + e.getMessage());
                    triggeredError = new com.intel.common.Error(
                            com.intel.common.Error.Code.NO_TOKEN,
                            e.getMessage()
                    );
                } catch (Exception e) {
                    Log.e(LOG_TAG, "run Exception: " + e.getMessage());
                    triggeredError = new com.intel.common.Error(
                            com.intel.common.Error.Code.INTERNAL_ERROR,
                            e.getMessage()
                    );
                }
            }

            // Success path, which also covers a batch where no state needed pushing. Every pulled
            // state is deleted, and the limit resets to 0 so the next pass reads a full batch
            // again.
            if (triggeredError == null) {
                if(datasource == null) {
                    Log.d(LOG_TAG,"Datasource is null. Possibly service is down!");
                    return;
                }
                synchronized (datasource) {
                    datasource.open();
                    for (BaseState state : statesToBeUploadedList) {
                        Log.d(LOG_TAG, "Success. Deleting state with id: " + state.getmId());
                        if (datasource.deleteState(state)) {
                            Log.d(LOG_TAG, "The state " + state.getmId() + " was deleted");
                        }
                    }
                    LIMIT_ROWS_TO_IMPORT = 0;
                    datasource.close();
                }

                Log.d(LOG_TAG, "Finished without errors...");
            } else if (triggeredError.getCode() == com.intel.common.Error.Code.NO_TOKEN ||
                    triggeredError.getCode() == com.intel.common.Error.Code.INVALID_METHOD_SEQUENCES) {

                // NO_TOKEN stops the loop and is reported, and the pulled states stay in storage.
                Log.d(LOG_TAG, "Non recoveral error, exit with error");
                done = true;
                onError(new com.intel.common.Error(
                        triggeredError.getCode(),
                        triggeredError.getDescription()
                ));

            } else if (triggeredError.getCode() == com.intel.common.Error.Code.INVALID_PARAMETER) {
                // Worked case: a 10-state batch with one bad value fails, so the limit becomes 1
                // and the next pass pulls a single state. If that state fails too, it is deleted
                // here. If it succeeds, the success path deletes it and resets the limit to 0,
                // which brings back full batches. A failing batch that already had size 1 is
                // deleted at once, so malformed states are dropped rather than retried.
                if (LIMIT_ROWS_TO_IMPORT == 1 || statesToBeUploadedList.size() == 1) {
                    if(datasource == null) {
                        Log.d(LOG_TAG,"Datasource is null. Possibly service is down!");
                        return;
                    }
                    synchronized (datasource) {
                        datasource.open();

                        //We delete all the pulled states if there was an error.
                        for (BaseState state : statesToBeUploadedList) {
                            Log.d(LOG_TAG, "Delete state with id: " + state.getmId());
                            if (datasource.deleteState(state)) {
                                Log.d(LOG_TAG, "The state " + state.getmId() + " was deleted");
                            }
                        }
                        LIMIT_ROWS_TO_IMPORT = 0;
                        datasource.close();
                    }
                } else {
                    Log.d(LOG_TAG, "Error Invalid Parameter, try to process once at time");
                    LIMIT_ROWS_TO_IMPORT = 1;
                }
            } else {
                // Any other code, in practice INTERNAL_ERROR, waits on this object's monitor for
                // RETRY_PERIOD and then repeats the pass. A notify on this instance ends the wait
                // early; an interrupt ends it early and also stops the loop.
                if (tries < NUMBER_OF_RETRIES) {
                    Log.d(LOG_TAG, "Temporal error, wait 15 minutes and try again");
                    try {
                        synchronized (this) {
                            wait(RETRY_PERIOD);
                        }
                    } catch (InterruptedException e) {
                        done = true;
                    }
                    Log.d(LOG_TAG, "Trying again");
                    tries++;
                } else {
                    // After the second retry the run ends without calling onError, so the callback
                    // hears nothing on this path.
                    Log.d(LOG_TAG, "No more tries, exit with error");
                    done = true;
                }

            }

        }

        if (!done) {
            Log.v(LOG_TAG, "run: No required connection available for Context Pusher");
        }
        Log.v(LOG_TAG, "run: End");
    }

    /**
     * Reports an error to the connector's notification callback without blocking the caller: each
     * case starts a new thread, gives it a Looper, and posts the callback call to a Handler bound
     * to that looper. NO_TOKEN maps to TOKEN_ERROR, SERVICE_UNAVAILABLE to
     * SERVICE_UNAVAILABLE_ERROR, and every other code to GENERIC_SERVICE_ERROR; a null error is
     * ignored.
     */
    private void onError(com.intel.common.Error error) {
        if (error != null) {
            switch (error.getCode()) {
                case NO_TOKEN:
                    new Thread(new Runnable() {
                        public void run() {
                            // Looper.prepare has to come before new Handler(), which binds to the
                            // calling thread's looper.
                            Looper.prepare();
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        ContextPusher.this.mCloudConnector.getNotificationCallback().onStatus(
                                                new SensingStatus(
                                                        error.getDescription(),
                                                        StatusCode.TOKEN_ERROR));
                                    } catch (NullPointerException e) {
                                        // A NullPointerException, such as one from a null
                                        // notification callback, is logged rather than thrown, so
                                        // it never escapes the looper thread.
                                        Log.e(LOG_TAG, "mCloudConnector is no longer available? Error: " + error.getDescription());
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "Error: " + error.getDescription());
                                    }

                                }

                            });

                            // Quitting safely first lets loop() run the posted message on this
                            // thread and then return, so the thread ends.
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
                                        ContextPusher.this.mCloudConnector.getNotificationCallback().onStatus(
                                                new SensingStatus(
                                                        error.getDescription(),
                                                        StatusCode.SERVICE_UNAVAILABLE_ERROR));
                                    } catch (NullPointerException e) {
                                        Log.e(LOG_TAG, "mCloudConnector is no longer available? Error: " + error.getDescription());
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "Error: " + error.getDescription());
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
                                        ContextPusher.this.mCloudConnector.getNotificationCallback().onStatus(
                                                new SensingStatus(
                                                        error.getDescription(),
                                                        StatusCode.GENERIC_SERVICE_ERROR));
                                    } catch (NullPointerException e) {
                                        Log.e(LOG_TAG, "mCloudConnector is no longer available? Error: " + error.getDescription());
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "Error: " + error.getDescription());
                                    }

                                }

                            });

                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    }).start();
                    // Only the default case also logs on the calling thread.
                    Log.e(LOG_TAG, "Error: " + error.getDescription());
                    break;
            }
        }
    }
}
