/*
 * Models a visited area as a circle: a raw center, set at creation or by setCenter, and a
 * separately blended accurate center. The radius in meters is held in mAccuracy, along with a hit
 * count and creation and last-action times. reShapeTo pulls the accurate center toward fixes that
 * lie inside the radius and are more precise than it, and may shrink the radius; toLocationState
 * exports the adjusted values. Type and name start as LocationClassifier's UNKNOWN and NO_NAME and
 * are relabelled by the classifier.
 */
package com.intel.pi.provider.location.classifier;

import android.location.Location;
import android.util.Log;

import com.intel.context.state.LocationState;

/**
 * Represent a geographical area around a central point and with a precision.
 */
public class Area {

    /**
     * Stays -1 until the classifier assigns the id returned by storage.
     */
    private long mId = -1;
    private String mType;
    private String mName;
    private Location mCenter;
    private Location mAccurateCenter;
    /**
     * Radius of the area in meters: at least 100 when created, and never shrunk below 50 by
     * reShapeTo.
     */
    private double mAccuracy;
    private long mCreattedTimestamp;
    private long mLastActionTimestamp;
    private long mHits;

    /**
     * Unique id identifying the object.
     * 
     * @return object id
     */
    public long getId() {
        return mId;
    }

    /**
     * Set the unique id.
     * 
     * @param id the object id
     */
    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Get the type.
     * 
     * @return area type
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the type.
     * 
     * @param type the object type
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Get the name of this object/area.
     * 
     * @return area name
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the area name.
     * 
     * @param name the object name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Get the online adjusted location.
     * 
     * @return accurate comupted location
     */
    public Location getAccurateCenter() {
        // Returns a copy made with Location's copy constructor, so callers cannot move the stored
        // center; getCenter does the same.
        return new Location(mAccurateCenter);
    }

    /**
     * Geoposition identifying this object.
     * 
     * @return area center location
     */
    public Location getCenter() {
        return new Location(mCenter);
    }

    /**
     * Set the area center.
     * 
     * @param location the geocordinates identifying this object
     */
    public void setCenter(Location location) {
        // Overwrites only the provider, coordinates, accuracy and time of the raw center. It then
        // resets the accurate center to it, discarding adjustments made by reShapeTo; the radius
        // is left as it is.
        mCenter.setProvider(location.getProvider());
        mCenter.setLatitude(location.getLatitude());
        mCenter.setLongitude(location.getLongitude());
        mCenter.setAccuracy(location.getAccuracy());
        mCenter.setTime(location.getTime());
        mAccurateCenter = new Location(mCenter);
    }

    /**
     * Location error in meters.
     * 
     * @return accuracy measure in meters
     */
    public double getAccuracy() {
        return mAccuracy;
    }

    /**
     * Set the accuracy.
     * 
     * @param accuracy measure in meters representing the error of the geolocation
     */
    public void setAccuracy(double accuracy) {
        this.mAccuracy = accuracy;
    }

    /**
     * Time in UTC, in milliseconds, of the first time this object was seen.
     * 
     * @return the fix time
     */
    public long getCreattedTimestamp() {
        return mCreattedTimestamp;
    }

    /**
     * Set the instant of creation.
     * 
     * @param time the creation instant
     */
    public void setCreattedTimestamp(long time) {
        this.mCreattedTimestamp = time;
    }

    /**
     * Time in UTC, in milliseconds, since the epoch that this area object had a new visit.
     * 
     * @return the fix time
     */
    public long getLastActionTimestamp() {
        return mLastActionTimestamp;
    }

    /**
     * Set the instant of lat new activity.
     * 
     * @param time the latest activity instant
     */
    public void setLastActionTimestamp(long time) {
        this.mLastActionTimestamp = time;
    }

    /**
     * Get the quantity of times we hit this area object.
     * 
     * @return the number of visits
     */
    public long getHits() {
        return mHits;
    }

    /**
     * Set how many times is this place visited.
     * 
     * @param hits how many times is this place visited
     */
    public void setHits(long hits) {
        this.mHits = hits;
    }

    /**
     * Constructor of an Area object.
     * 
     * @param location is the geocordinates of the area
     */
    public Area(Location location) {

        mCenter = new Location(location);
        mAccurateCenter = new Location(location);
        mType = LocationClassifier.UNKNOWN;
        mName = LocationClassifier.NO_NAME;
        // Radius floor for a new area: a fix with 30 m accuracy gives 100, and one with 250 m
        // gives 250.
        if (location.getAccuracy() < FIRST_ACCURACY) {
            mAccuracy = FIRST_ACCURACY;
        } else {
            mAccuracy = location.getAccuracy();
        }
        mCreattedTimestamp = location.getTime();
        mLastActionTimestamp = location.getTime();
        // The creating fix counts as the first hit.
        mHits = 1;
    }

    /**
     * Reshape the area coordinate center and radius based on the new measurements when the device is in this area. Only a
     * location inside the area with a better accuracy than the current one reshapes it.
     * 
     * @param location the new measurement
     */
    public void reShapeTo(Location location) {

        // Counted for every fix passed in, even one that fails the test below and leaves the shape
        // unchanged.
        ++mHits;

        /* check points are nearly enough and location has better accuracy */
        if (location.distanceTo(mCenter) <= mAccuracy && location.getAccuracy() < mAccuracy) {

            /* reshape the center */
            double safeAccuracy = SAFE_RESHAPE_ACCURACY_FACTOR * location.distanceTo(mCenter);

            /* moving center with weight from the other position */
            double accuracy = location.getAccuracy();
            // A zero accuracy would make the weight divide by zero, so it is treated as 1 m.
            if (accuracy == 0.0) {
                accuracy = 1.0;
            }
            // Better fixes weigh more: accuracy 25 gives 0.1, 4 gives 0.25 and 1 gives 0.5, the
            // share the new fix takes in the blended center.
            double newWeight = 1 / (2.0 * Math.sqrt(accuracy));

            // The blend starts from the accurate center, while the distance test above uses the
            // raw center, which reShapeTo never moves.
            double latitude = newWeight * location.getLatitude() + (1 - newWeight) * mAccurateCenter.getLatitude();
            double longitude = newWeight * location.getLongitude() + (1 - newWeight) * mAccurateCenter.getLongitude();

            /* reshape the radius */
            if (safeAccuracy < mAccuracy) {
                // The radius shrinks only to 1.25 times the fix's distance, but not below the
                // fix's accuracy or 50 m. With radius 100, a fix 40 m away at 20 m accuracy gives
                // 50. One 10 m away at 30 m accuracy gives 12.5, which is raised to 30 and then to
                // 50.
                if (safeAccuracy < location.getAccuracy()) {
                    safeAccuracy = location.getAccuracy();
                }
                if (safeAccuracy < MINIMUM_ACCURACY) {
                    /* Preventing too small areas */
                    safeAccuracy = MINIMUM_ACCURACY;
                }
                mAccuracy = safeAccuracy;
            }
            mAccurateCenter.setLatitude(latitude);
            mAccurateCenter.setLongitude(longitude);
        }
        Log.v(LOG_TAG, "reShapeTo: after " + mHits + " hit, distance " + mAccurateCenter.distanceTo(mCenter) + " x "
                + mAccuracy);
    }

    /**
     * The activity string comes from the caller, such as LocationClassifier.IN. The exported
     * location and accuracy are the adjusted center and radius, timed by the last action.
     */
    public LocationState toLocationState(String type) {
        LocationState le = new LocationState();

        le.setName(mName);
        le.setActivity(type);
        le.setLocation(mAccurateCenter);
        le.setAccuracy(mAccuracy);
        le.setTimestamp(mLastActionTimestamp);
        return le;
    }

    /* configuration parameters */
    private static final String LOG_TAG = Area.class.getName();
    private static final double FIRST_ACCURACY = 100;
    private static final double MINIMUM_ACCURACY = 50;
    /**
     * Factor applied to the fix's distance from the center when computing a smaller radius.
     */
    private static final double SAFE_RESHAPE_ACCURACY_FACTOR = 1.25;
}
