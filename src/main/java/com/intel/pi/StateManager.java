/*
 * Receives new states, stores each through the StateDAO, passes it to every listener registered
 * for its StateType, and then asks the cloud connector to push. Each registration carries the
 * Looper of the registering thread, and notifications are posted to that Looper, so callbacks run
 * later on the listener's own thread. The StateManager's own lock guards the listener map, while
 * the StateDAO object's lock guards every database access.
 */
package com.intel.pi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.intel.context.ListenerCallback;
import com.intel.context.state.BaseState;
import com.intel.context.state.StateType;
import com.intel.pi.action.ActionData;
import com.intel.pi.action.ActionDataState;
import com.intel.pi.action.ActionId;
import com.intel.pi.state.StateDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is responsible for notifying the listeners of the states received by
 * this service.
 * 
 */
public class StateManager implements IStateManager {
    private StateDAO mDBConnection = null;
    /**
     * Lists of ListenerInfo per StateType; a list is created on the first add and stays in the
     * map, possibly empty, after removals.
     */
    private HashMap<StateType, ArrayList<ListenerInfo>> mListeners = new HashMap<StateType, ArrayList<ListenerInfo>>();

    private ICloudConnector mCloudConnector = null;
    private String LOG_TAG = StateManager.class.getName();

    public StateManager(StateDAO dbConnection, ICloudConnector connector) {
        mDBConnection = dbConnection;
        mCloudConnector = connector;
    }

    /**
     * Registration is keyed to the calling thread's Looper, which is null on a thread without one;
     * such entries are kept but skipped by notifyEvent. An equal ListenerInfo already in the list
     * is not added twice.
     */
    @Override
    public synchronized void addListener(StateType state,
            ListenerCallback listener) {
        ListenerInfo listenerInfo = new ListenerInfo(listener,
                Looper.myLooper(), this);

        if (mListeners.containsKey(state)) {
            ArrayList<ListenerInfo> listenerList = mListeners.get(state);
            if (!listenerList.contains(listenerInfo)) {
                listenerList.add(listenerInfo);
            }
        } else {
            ArrayList<ListenerInfo> listenerList = new ArrayList<ListenerInfo>();
            listenerList.add(listenerInfo);
            mListeners.put(state, listenerList);
        }
    }

    @Override
    public synchronized void removeListener(ListenerCallback listener) {

        // Only entries made from the current thread's Looper match, and the callback is removed
        // from every state's list.
        ListenerInfo listenerInfo = new ListenerInfo(listener,
                Looper.myLooper(), this);

        Iterator<ArrayList<ListenerInfo>> it = mListeners.values().iterator();
        while (it.hasNext()) {
            ArrayList<ListenerInfo> listenerList = it.next();
            listenerList.remove(listenerInfo);
        }
    }

    public synchronized boolean isListenerEmpty(StateType state) {
        // Both a missing key and an empty list count as no listeners, since removeListener leaves
        // empty lists behind.
        if (mListeners.containsKey(state)
                && !(mListeners.get(state).isEmpty())) {
            return false;
        } else {
            return true;
        }
    }

    public void actionTrigger(ActionId actionId, ActionData actionData) {
        switch (actionId) {

        case STATE_UPDATE:
            try {
                updateState((ActionDataState) actionData);
            } catch (Exception e) {
                Log.e(LOG_TAG, "actionTrigger: state update failed", e);
            }
            break;
        // If action is unknown, do nothing
        default:
            break;
        }
    }

    @Override
    public void updateState(ActionDataState newState) {
        Log.i(LOG_TAG,
                "New State: " + newState.getState().toString() + "-"
                        + newState.getValue().toJson());
        // The state is stored before listeners are told and before the push, so it is already in
        // the database when listeners run and when pushStates starts the pushers.
        storeData(newState.getValue());
        notifyEvent(newState.getState(), newState.getValue());
        mCloudConnector.pushStates();
    }

    public void exportDB() {
        // Takes the same DAO lock as storeData, so an export never runs between another thread's
        // open and close.
        synchronized (mDBConnection) {
            mDBConnection.exportDB();
        }
    }

    private synchronized void notifyEvent(StateType type, BaseState data) {
        Log.d(LOG_TAG, "notifyEvent: start");
        if (!mListeners.containsKey(type)) {
            Log.d(LOG_TAG, "notifyEvent: no listeners for " + type.toString());
            return;
        }

        ArrayList<ListenerInfo> listenerList = mListeners.get(type);

        Iterator<ListenerInfo> it = listenerList.iterator();
        Handler handler;
        while (it.hasNext()) {
            ListenerInfo listenerInfo = it.next();
            // Check if the listener are not null
            if (listenerInfo.getListener() == null
                    || listenerInfo.getLooper() == null) {
                continue;
            }

            // start a event through a event system
            handler = new Handler(listenerInfo.getLooper());
            // A new Handler per listener posts the task to that listener's Looper; every listener
            // receives the same BaseState object.
            handler.post(new NotificationTask(listenerInfo.getListener(),
                    data));
        }
    }

    private void storeData(BaseState data) {
        synchronized (mDBConnection) {
            // The connection is opened and closed around each single store while the DAO lock is
            // held.
            mDBConnection.open();
            try {
                mDBConnection.storeState(data);
            } finally {
                mDBConnection.close();
            }
        }
    }

    /**
     * Carries one callback and one state into the listener's message queue and calls onReceive
     * when the Looper runs it.
     */
    private class NotificationTask implements Runnable {
        ListenerCallback m_listener = null;
        BaseState m_data = null;

        public NotificationTask(ListenerCallback listener, BaseState data) {
            m_listener = listener;
            m_data = data;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "NotificationTask: run");
            m_listener.onReceive(m_data);
        }
    }
}
