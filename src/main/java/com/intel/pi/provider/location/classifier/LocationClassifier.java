/*
 * Turns a stream of location fixes into areas and publishes STAYING, IN, OUT and MOVING events to
 * an observer. After start opens storage and launches the strategy manager, each fix reaches
 * onLocationUpdate. It drops filtered fixes, handles fixes from a disabled provider and tests the
 * fix against mCurrentArea. If the fix lies outside, it closes that area, then looks up a stored
 * area around the fix or creates a new one. New areas start tentative (UNKNOWN) and become places
 * after MINIMUM_PERMANENCY, or routes when left sooner; storage keeps them across visits.
 */
package com.intel.pi.provider.location.classifier;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.intel.context.state.LocationState;
import com.intel.pi.provider.location.classifier.storage.ClassifierStorage;
import com.intel.pi.provider.location.common.CustomizationOptions;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.FilterChain;
import com.intel.pi.provider.location.filter.FilterIsBetterAccuracy;
import com.intel.pi.provider.location.filter.IFilterChain;
import com.intel.pi.provider.location.strategy.IStrategyManager;
import com.intel.pi.provider.location.strategy.IStrategyObserver;
import com.intel.pi.provider.location.strategy.StrategyManager;

/**
 * Receives a new location (onLocationUpdate) and try to understand if it is: a new area, a place your are already, moving around
 * or the same place as before. While in a place, it detects when the place is being left, and also when the
 * provider is disabled.
 */
public class LocationClassifier implements IStrategyObserver {

    /**
     * The filter chain built here screens fixes in onLocationUpdate. It is separate from the chain
     * handed to start, which goes to the strategy manager.
     */
    public LocationClassifier(Context ctx) {

        mStrategyManager = new StrategyManager(ctx);
        mStorage = new ClassifierStorage(ctx);
        /* setup the filter chain */
        mFilterChain = new FilterChain();
        mFilterChain.addFilter(new FilterIsBetterAccuracy());
    }

    @Override
    public void onLocationUpdate(Location location) {

        Log.v(LOG_TAG, "onLocationUpdate: new location");

        /* all new data must pass thought the filter chain before reaching the cluster algorithm */
        if (mFilterChain.applyFilter(location)) {
            // A true result from applyFilter means the fix is discarded.
            Log.v(LOG_TAG, "onLocationUpdate: filtered by FilterChain");
            return;
        }

        /* if provider is disabled, return without doing nothing */
        if (isProviderDisabled(location)) {
            // Disabled-provider fixes never reach clustering; isProviderDisabled has already
            // updated the current area.
            Log.v(LOG_TAG, "onLocationUpdate: provider is disabled");
            return;
        }

        /* check whether the new measurement is housed in the current area, or needs further work */
        if (mCurrentArea != null) {
            Log.v(LOG_TAG, "onLocationUpdate: checking current area");
            // Only the inside case returns here. A fix outside first closes the old area in
            // newAreaDetected, then falls through to the lookup, and mCurrentArea is replaced
            // below.
            if (isSameArea(location)) {
                Log.v(LOG_TAG, "onLocationUpdate: is the same area");
                return;
            } else {
                Log.v(LOG_TAG, "onLocationUpdate: new area detected area");
                /* detected new area: new measurement is out of current area */
                newAreaDetected(location);
            }
        }

        Log.v(LOG_TAG, "onLocationUpdate: search in stored areas");
        /* Search current place in stored list */
        Area area = mStorage.searchAreasAround(location);

        // Null means storage holds no area around this fix.
        if (area == null) {
            Log.v(LOG_TAG, "onLocationUpdate: first time visited");
            /* first time going through this place */
            area = new Area(location);

            /* if first location, send staying state */
            if (mCurrentArea == null) {
                // STAYING is sent only while no area is current, that is, for the first area; when
                // a previous area was just left, newAreaDetected has already reported OUT or
                // MOVING.
                notifyNewEvent(area.toLocationState(STAYING));
            }
            // The new area is not stored yet; it is written only when promoted or left.
            mCurrentArea = area;

        } else {
            Log.v(LOG_TAG, "onLocationUpdate: this area was visited before");
            /* this area was visited before. Re-shape the area based on this visit */
            mCurrentArea = area;

            // A revisited area is reshaped and timestamped, then reported as IN if it was stored
            // as a place, and as MOVING otherwise, as for a stored route.
            mCurrentArea.reShapeTo(location);
            mCurrentArea.setLastActionTimestamp(location.getTime());

            if (mCurrentArea.getType().equals(PLACE)) {
                notifyNewEvent(mCurrentArea.toLocationState(IN));
            } else {
                notifyNewEvent(mCurrentArea.toLocationState(MOVING));
            }
        }
    }

    /**
     * Triggers a new context event to the observer
     * 
     * @param locationData to publish
     */
    private void notifyNewEvent(LocationState locationData) {
        Log.v(LOG_TAG, "onLocationUpdate: publishing a type " + locationData.getActivity() + " event");
        // Delivered synchronously to the observer set by start.
        mObserver.onLocationEvent(locationData);
    }

    /**
     * Deal with disabled provider: a location with a "disabled" provider is received when the location service is
     * disabled.
     * 
     * @param location
     * @return true if the provider is disabled
     */
    private boolean isProviderDisabled(Location location) {

        // Fixes from the provider named "disabled" signal that location is off. A tentative
        // current area older than MINIMUM_PERMANENCY is promoted: one created 20 minutes before
        // the fix becomes a stored place with an IN event, while one created 5 minutes before
        // stays tentative. The method always returns true for such fixes.
        if (location.getProvider().equals("disabled")) {
            /* Location disabled */
            if (mCurrentArea != null && mCurrentArea.getType().equals(UNKNOWN)) {
                long timeInRoute = location.getTime() - mCurrentArea.getCreattedTimestamp();
                if (timeInRoute > MINIMUM_PERMANENCY) {
                    /* There is a minimum permanency to consider a place valid */
                    mCurrentArea.setType(PLACE);
                    mCurrentArea.setId(mStorage.store(mCurrentArea));
                    notifyNewEvent(mCurrentArea.toLocationState(IN));
                }
                mCurrentArea.setLastActionTimestamp(location.getTime());
            }
            return true;
        }

        /* Location enabled */
        return false;
    }

    /**
     * Check whether the location update is in the same area
     * 
     * @param location
     * @return true if it is the same area as defined
     */
    private boolean isSameArea(Location location) {

        // One-element array; distanceBetween writes the distance in meters into index 0.
        float[] results = {
            1
        };
        Log.d(LOG_TAG, "isSameArea: current (" + mCurrentArea.getCenter().getLatitude() + ","
                + mCurrentArea.getCenter().getLongitude() + ") new (" + location.getLatitude() + ","
                + location.getLongitude() + ")");

        // Measured from the raw center, not the blended accurate one.
        Location.distanceBetween(mCurrentArea.getCenter().getLatitude(), mCurrentArea.getCenter().getLongitude(),
                location.getLatitude(), location.getLongitude(), results);

        Log.v(LOG_TAG, "isSameArea: distance - " + results[0] + " [" + location.getAccuracy() + ","
                + mCurrentArea.getAccuracy() + "]");

        // Both radii are added: an area of 100 m and a fix accurate to 40 m accept any fix closer
        // than 140 m.
        if (results[0] < mCurrentArea.getAccuracy() + location.getAccuracy()) {

            /* if inside of the area */
            mCurrentArea.reShapeTo(location);

            // A tentative area counts permanency from creation, a route from its last action time.
            // Either becomes a stored place with an IN event after 15 minutes. Fixes inside a
            // place only reshape it and emit nothing.
            if (mCurrentArea.getType().equals(UNKNOWN)) {
                /* geo-location while in a random new area */
                long timeInRoute = location.getTime() - mCurrentArea.getCreattedTimestamp();
                if (timeInRoute > MINIMUM_PERMANENCY) {
                    /* There is a minimum permanency for considering a place valid */
                    mCurrentArea.setType(PLACE);
                    mCurrentArea.setLastActionTimestamp(location.getTime());
                    mCurrentArea.setId(mStorage.store(mCurrentArea));
                    notifyNewEvent(mCurrentArea.toLocationState(IN));
                }
            } else if (mCurrentArea.getType().equals(ROUTE)) {
                /* geo-location while in a route */
                long timeInRoute = location.getTime() - mCurrentArea.getLastActionTimestamp();
                if (timeInRoute > MINIMUM_PERMANENCY) {
                    /* There is a minimum permanency for considering a place valid */
                    mCurrentArea.setType(PLACE);
                    mCurrentArea.setLastActionTimestamp(location.getTime());
                    mCurrentArea.setId(mStorage.store(mCurrentArea));
                    notifyNewEvent(mCurrentArea.toLocationState(IN));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes the current area on leaving it. A tentative area held over 15 minutes becomes a place
     * and reports IN followed by OUT, the OUT carrying the leaving time; a shorter one becomes a
     * route reporting MOVING. A place reports OUT, and a route reports nothing. The area is stored
     * in every case.
     */
    private void newAreaDetected(Location location) {

        if (mCurrentArea.getType().equals(UNKNOWN)) {
            long timeInRoute = location.getTime() - mCurrentArea.getCreattedTimestamp();
            if (timeInRoute > MINIMUM_PERMANENCY) {
                /* There is a minimum permanency for considering a place valid */
                mCurrentArea.setType(PLACE);
                notifyNewEvent(mCurrentArea.toLocationState(IN));
                mCurrentArea.setLastActionTimestamp(location.getTime());
                notifyNewEvent(mCurrentArea.toLocationState(OUT));
            } else {
                /* Classified as route */
                mCurrentArea.setType(ROUTE);
                notifyNewEvent(mCurrentArea.toLocationState(MOVING));
            }
        } else if (mCurrentArea.getType().equals(PLACE)) {
            mCurrentArea.setLastActionTimestamp(location.getTime());
            notifyNewEvent(mCurrentArea.toLocationState(OUT));
        }
        mStorage.store(mCurrentArea);
    }

    /**
     * The observer is required, and a null chain becomes an empty FilterChain. Storage is opened
     * before the strategy starts, so stored areas can be searched once fixes arrive.
     */
    public void start(ILocationClassifierListener observer, CustomizationOptions options, IFilterChain chain)
            throws StrategyException {

        if (observer == null) {
            throw new IllegalArgumentException("ILocationClassifierListener object must not be null");
        }
        IFilterChain filter = chain;
        if (filter == null) {
            /* using a transparency filter by default */
            filter = new FilterChain();
        }
        mStorage.open();
        try {
            mStrategyManager.startStrategy(IStrategyManager.Strategy.STRATEGY_NETWORK_OVER_GPS, options, this, filter);
        } catch (StrategyException exception) {
            // Not started, so no stop will come to close it.
            mStorage.close();
            throw exception;
        }
        mObserver = observer;
    }

    /**
     * Reverses start: the strategy is stopped before the observer is cleared and storage closed.
     */
    public void stop() {

        mStrategyManager.stopStrategy();
        mObserver = null;
        mStorage.close();
    }

    /* activities publish to the context bus */
    public final static String LOG_TAG = LocationClassifier.class.getName();
    public final static String IN = "urn:activity:in";
    public final static String OUT = "urn:activity:out";
    public final static String MOVING = "urn:activity:moving";
    public final static String STAYING = "urn:activity:staying";
    /**
     * Used as an area type marking a tentative area, not as a published activity.
     */
    public final static String UNKNOWN = "tentative route";

    /* area types */
    public final static String ROUTE = "route";
    public final static String PLACE = "place";
    public final static String NO_NAME = "(no name)";

    /* configuration parameters */
    private static final long SECONDS = 1000;
    private static final long MINUTES = 60 * SECONDS;
    /**
     * 15 minutes, or 900000 ms, of presence before an area is treated as a place.
     */
    private static final long MINIMUM_PERMANENCY = 15 * MINUTES;

    /* observer to system */
    private ILocationClassifierListener mObserver = null;
    private StrategyManager mStrategyManager = null;

    /* ROI */
    private Area mCurrentArea = null;
    /**
     * Applied in onLocationUpdate before any classification.
     */
    private FilterChain mFilterChain = null;
    private ClassifierStorage mStorage = null;
}
