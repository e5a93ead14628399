/*
 * Keeps the latest BaseState per key and lets a consumer pull only the entries that changed since
 * its previous pull. recentStates is overwritten on every save, while latestStates is a snapshot
 * of what pullDiffStates last handed out. Changes are detected by comparing the toJson text of
 * entries that share a key. The read methods are synchronized on the instance but saveRecentState
 * is not, so writers lock on the map object themselves, as StateDAO does.
 */
package com.intel.pi.state;

import android.util.Log;

import com.intel.context.state.BaseState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maintains a map of the most recently generated state by each state type
 */
public class RecentStatesMap {
    private String LOG_TAG = RecentStatesMap.class.getName();
    /**
     * One entry per key; a later save for the same key replaces the earlier state.
     */
    private HashMap<String, BaseState> recentStates;
    /**
     * Copy of recentStates as of the last pullDiffStates call; it starts empty, which that method
     * treats as the first pull.
     */
    private HashMap<String, BaseState> latestStates;

    public RecentStatesMap () {
        recentStates = new HashMap<>();
        latestStates = new HashMap<>();
    }

    /**
     * Not synchronized itself; callers wrap it in synchronized on this instance so it cannot
     * interleave with the synchronized readers.
     */
    public void saveRecentState(String uri, BaseState recentState) {
        recentStates.put(uri, recentState);
        Log.v(LOG_TAG, "saveRecentState: adding new state for >> " + uri);
    }

    /**
     * Returns null when no state has been saved under uri.
     */
    public synchronized BaseState getRecentState(String uri){
        BaseState retState = recentStates.get(uri);
        if(retState != null){
            return retState;
        }else{
            return null;
        }
    }

    /**
     * Pulls all the recent state.
     *
     * @return List of all recent states
     */
    public synchronized List<BaseState> getAllRecentStates(){
        // Builds a new list on each call; its order follows HashMap iteration and is not stable.
        List<BaseState> currentStates = new ArrayList<>();

        Iterator<Map.Entry<String, BaseState>> it = recentStates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseState> single = it.next();
            currentStates.add(single.getValue());
        }
        return currentStates;
    }

    /**
     * Pulls the different states recently updated
     */
    public synchronized List<BaseState> pullDiffStates() {

        Log.v(LOG_TAG, "pullDiffStates: Start");

        List<BaseState> diffStates = new ArrayList<>();

        // An empty snapshot means nothing has been pulled yet, so every recent state is returned.
        if(latestStates.size() == 0){
            Log.d(LOG_TAG, "pullDiffStates: Pulling for the first time, " + recentStates.size() + " states.");
            Iterator<Map.Entry<String, BaseState>> it = recentStates.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, BaseState> recentStatesSingle = it.next();
                diffStates.add(recentStatesSingle.getValue());
            }
        }else{
            Log.d(LOG_TAG, "pullDiffStates: Pulling by difference.");
            Iterator<Map.Entry<String, BaseState>> recentIt = recentStates.entrySet().iterator();
            while (recentIt.hasNext()) {
                boolean found;
                Map.Entry<String, BaseState> recentStatesSingle = recentIt.next();
                found = false;
                // Linear scan of the snapshot; found becomes true only when the keys match and
                // both JSON texts are equal.
                Iterator<Map.Entry<String, BaseState>> latestIt = latestStates.entrySet().iterator();
                while (latestIt.hasNext()) {
                    Map.Entry<String, BaseState> latestStatesSingle = latestIt.next();
                    String recentStatesKey = recentStatesSingle.getKey();
                    String latestStatesKey = latestStatesSingle.getKey();
                    if(recentStatesKey.equals(latestStatesKey)) {
                        String recentStatesValue = recentStatesSingle.getValue().toJson();
                        String latestStatesValue = latestStatesSingle.getValue().toJson();
                        if(recentStatesValue.equals(latestStatesValue)) {
                            Log.d(LOG_TAG, "pullDiffStates: 'Recent' Vs 'Latest' state already found, skipping " + recentStatesSingle.getKey());
                            found = true;
                        }
                    }
                }
                // Example: recent {A: j1, B: j2} against snapshot {A: j1, B: j0} returns only B. A
                // key that is absent from the snapshot is also returned.
                if(!found){
                    Log.d(LOG_TAG, "pullDiffStates: Adding new diff state: " + recentStatesSingle.getKey());
                    diffStates.add(recentStatesSingle.getValue());
                }

            }
        }

        // Updated after comparing, so the next pull diffs against what was just returned; keys are
        // never removed from the snapshot.
        latestStates.putAll(recentStates);

        Log.v(LOG_TAG, "pullDiffStates: End");

        return diffStates;
    }
}
