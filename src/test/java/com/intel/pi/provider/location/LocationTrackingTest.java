/*
 * Location tracking through the sensing service, and the rules it rests on: the accuracy filter,
 * area reshaping, the stored-area search, strategy switching and raw fixes.
 */
package com.intel.pi.provider.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.intel.SensingHost;
import com.intel.context.Sensing;
import com.intel.context.state.BaseState;
import com.intel.context.state.StateType;
import com.intel.pi.provider.location.classifier.Area;
import com.intel.pi.provider.location.classifier.LocationClassifier;
import com.intel.pi.provider.location.classifier.storage.ClassifierStorage;
import com.intel.pi.provider.location.exception.StrategyException;
import com.intel.pi.provider.location.filter.FilterChain;
import com.intel.pi.provider.location.filter.FilterIsBetterAccuracy;
import com.intel.pi.provider.location.raw.RawLocationSensor;
import com.intel.pi.provider.location.strategy.IStrategyManager;
import com.intel.pi.provider.location.strategy.StrategyNetworkOverGps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest extends SensingHost {

    private static final long MINUTE = 60 * 1000;

    @Test
    public void fixesBecomeStayingInOutAndMovingStates() throws Exception {
        Sensing started = startSensing();
        Recorder location = new Recorder(StateType.LOCATION);
        started.addStateListener(location);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        // t0 is an hour back, so every fix time, up to t0 + 30 minutes, lies in the past.
        long t0 = System.currentTimeMillis() - 60 * MINUTE;

        simulate(gps, fix(45.0, 9.0, t0));               // first fix: staying
        simulate(gps, fix(45.0, 9.0, t0 + 20 * MINUTE)); // 20 minutes there: a place
        simulate(gps, fix(45.5, 9.0, t0 + 21 * MINUTE)); // left the place
        simulate(gps, fix(46.0, 9.0, t0 + 22 * MINUTE)); // one minute in passing: a route
        simulate(gps, fix(45.0, 9.0, t0 + 23 * MINUTE)); // another route, then the stored place again
        simulate(gps, fix(44.5, 9.0, t0 + 30 * MINUTE)); // left it for a new area
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false); // 30 minutes on: a place
        idle();

        List<String> activities = new ArrayList<>();
        for (BaseState state : location.states) {
            activities.add(state.getActivity());
        }
        // Six fixes and the GPS switch-off produce eight states. The fifth fix yields both MOVING
        // and IN, and switching off the provider yields the final IN.
        assertEquals(List.of(LocationClassifier.STAYING, LocationClassifier.IN, LocationClassifier.OUT,
                LocationClassifier.MOVING, LocationClassifier.MOVING, LocationClassifier.IN,
                LocationClassifier.OUT, LocationClassifier.IN), activities);
    }

    @Test
    public void accuracyFilterKeepsOnlyBetterFixes() {
        // Each fix is judged against the last fix the filter accepted, not against the first one.
        FilterIsBetterAccuracy filter = new FilterIsBetterAccuracy();
        long t0 = 1000000000L;
        assertTrue(filter.pass(fix(45.0, 9.0, 35, t0)));                      // first
        // Rejected for being a second older, even though its 10 m accuracy is the best so far.
        assertFalse(filter.pass(fix(45.0, 9.0, 10, t0 - 1000)));              // older
        assertFalse(filter.pass(fix(45.1, 9.0, 60, t0 + 10000)));             // 11 km in 10 s, coarse
        assertTrue(filter.pass(fix(45.0, 9.0, 20, t0)));                      // more accurate
        // The reference is now the accepted 20 m fix, so the loss is 200 − 20 = 180 m and the fix
        // passes. The next fix loses 450 − 200 = 250 m against this one and fails, so the limit
        // lies between 180 m and 250 m.
        assertTrue(filter.pass(fix(45.0, 9.0, 200, t0 + 1000)));              // newer, 180 m worse
        assertFalse(filter.pass(fix(45.0, 9.0, 450, t0 + 2000)));             // newer, 250 m worse
        assertTrue(filter.pass(fix(45.0, 9.0, 450, t0 + 2000 + 6 * MINUTE))); // over 5 minutes newer
    }

    @Test
    public void areaReshapesTowardsInnerAccurateFixes() {
        // A 30 m fix still makes an area whose accuracy is 100.
        Area area = new Area(fix(45.0, 9.0, 30, 0));
        assertEquals(100, area.getAccuracy(), 0);

        Location inner = new Location(area.getCenter());
        // One degree of latitude is about 111,195 m, so 40 / 111195 degrees is about 40 m.
        inner.setLatitude(45.0 + 40 / 111195.0); // 40 m north
        inner.setAccuracy(20);
        area.reShapeTo(inner);
        assertEquals(50, area.getAccuracy(), 0);
        // The centre moves by weight × 40 m. Here 1 / (2√20) ≈ 0.1118, so the move is about 4.5 m
        // north.
        double weight = 1 / (2.0 * Math.sqrt(20));
        assertEquals(45.0 + weight * 40 / 111195.0, area.getAccurateCenter().getLatitude(), 1e-9);

        // 0.01° of latitude is about 1.1 km. That fix leaves the accuracy at 50 but still raises
        // the hits to 3: one from creation, one from the inner fix and one from this fix.
        area.reShapeTo(fix(45.01, 9.0, 10, 0)); // over a kilometre away
        assertEquals(50, area.getAccuracy(), 0);
        assertEquals(3, area.getHits());
    }

    @Test
    public void storageFindsTheNearestAreaWithinBothAccuracies() {
        ClassifierStorage storage = new ClassifierStorage(app);
        // 0.0005° puts this area about 56 m north of near.
        Area near = new Area(fix(45.0, 9.0, 30, 0));
        Area nearer = new Area(fix(45.0005, 9.0, 30, 0));
        storage.store(near);
        // store returns the id of the stored area, which the search result is checked against.
        long nearerId = storage.store(nearer);

        // The query point is about 78 m from near and about 22 m from nearer, and the nearer
        // area's id is expected.
        assertEquals(nearerId, storage.searchAreasAround(fix(45.0007, 9.0, 30, 0)).getId());
        // This point is about 556 m from near and 500 m from nearer, and no area is expected.
        assertNull(storage.searchAreasAround(fix(45.005, 9.0, 30, 0)));
        storage.close();
    }

    @Test
    public void networkOverGpsSwitchesWithConnectivityAndTheNetworkProvider() throws Exception {
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        List<Location> received = new ArrayList<>();
        StrategyNetworkOverGps strategy = new StrategyNetworkOverGps(app);
        strategy.start(null, received::add, new FilterChain());

        // Before any switch the GPS fix arrives, which is the first expected entry.
        locations.simulateLocation(fix(45.0, 9.0, 1000));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idle();
        // Once Wi-Fi and the network provider are up, this GPS fix is expected not to arrive. Only
        // the network fix follows it in the expected list.
        locations.simulateLocation(fix(45.0, 9.0, 2000));
        locations.simulateLocation(network(45.1, 9.0, 3000));
        // Disabling the network provider adds the "disabled" entry. The GPS fix at 4000 is then
        // expected to arrive again.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        locations.simulateLocation(fix(45.2, 9.0, 4000));
        strategy.stop(null);
        idle();

        // Started again, it runs its choice again.
        strategy.start(null, received::add, new FilterChain());
        locations.simulateLocation(fix(45.3, 9.0, 5000));
        strategy.stop(null);
        idle();

        // The network strategy reports its provider's end as a "disabled" fix.
        assertEquals(List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "disabled", LocationManager.GPS_PROVIDER,
                LocationManager.GPS_PROVIDER),
                received.stream().map(Location::getProvider).toList());
        // Both stop calls must leave no location listener registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void rawSensorForwardsFixesThatPassItsFilterChain() throws Exception {
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        List<Location> received = new ArrayList<>();
        FilterChain chain = new FilterChain();
        chain.addFilter(new FilterIsBetterAccuracy());
        RawLocationSensor sensor = new RawLocationSensor(app);
        // A strategy that fails to start, here on a thread without a looper, says so, and a later
        // start with it tries again.
        Object[] failed = new Object[1];
        // A lambda cannot assign a local variable, so the one-element array carries the exception
        // that assertThrows returns.
        Thread plain = new Thread(() -> failed[0] = assertThrows(StrategyException.class,
                () -> sensor.start(IStrategyManager.Strategy.STRATEGY_GPS, null, received::add, chain)));
        plain.start();
        plain.join();
        assertNotNull(failed[0]);
        // Started on the test thread, the same strategy succeeds. The earlier failure did not
        // leave it unusable.
        sensor.start(IStrategyManager.Strategy.STRATEGY_GPS, null, received::add, chain);

        gps.simulateLocation(fix(45.0, 9.0, 2000));
        // This fix is older than the accepted 2000 fix, so FilterIsBetterAccuracy drops it. Only
        // the 2000 and 3000 fixes are expected.
        gps.simulateLocation(fix(45.0, 9.0, 1000));
        gps.simulateLocation(fix(45.0, 9.0, 3000));
        idle();
        sensor.stop();

        assertEquals(List.of(2000L, 3000L), received.stream().map(Location::getTime).toList());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    /** The strategy asks for a fix every 50 s at most, so the host's clock moves on first. */
    private static void simulate(ShadowLocationManager gps, Location fix) {
        // 60 s is more than the 50 s between requests, so each fix is simulated after a fresh
        // request window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The fix is stamped with the elapsed-realtime clock as it reads after the advance.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(fix);
    }

    private static Location fix(double latitude, double longitude, long time) {
        // Accuracy defaults to 30 m.
        return fix(latitude, longitude, 30, time);
    }

    private static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static Location network(double latitude, double longitude, long time) {
        Location location = fix(latitude, longitude, time);
        // Only the provider differs from a GPS fix. The strategy test uses it to tell network
        // fixes apart.
        location.setProvider(LocationManager.NETWORK_PROVIDER);
        return location;
    }
}
