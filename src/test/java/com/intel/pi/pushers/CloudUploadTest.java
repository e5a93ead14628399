/*
 * Upload of the sensed states to the cloud stand-in: sensing states, pending situation items, the
 * rows that leave the database, and the statuses that failures bring.
 */
package com.intel.pi.pushers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.intel.SensingHost;
import com.intel.api.Intel;
import com.intel.context.Sensing;
import com.intel.context.error.SensingStatus;
import com.intel.context.error.StatusCode;
import com.intel.context.state.StateType;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest extends SensingHost {

    private static final String MUSIC_ACTION = "com.android.music.playstatechanged";

    /**
     * Each test starts with no active network, so states stay in storage until connectWifi.
     */
    @Before
    public void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void statesCollectedOfflineAreUploadedWhenWifiConnects() throws Exception {
        Sensing started = startSensing();
        Bundle battery = new Bundle();
        battery.putInt("MONITOR_INTERVAL", 1);
        started.enableStateTracking(StateType.BATTERY, battery);
        started.enableStateTracking(StateType.MUSIC, null);
        started.enableStateTracking(StateType.LOCATION, null);
        // The battery state is sent first, before the three music states and the three location
        // fixes.
        sendBattery(80);
        for (String track : new String[] { "One", "Two", "Three" }) {
            send(new Intent(MUSIC_ACTION).putExtra("playing", true).putExtra("track", track));
        }
        long t0 = System.currentTimeMillis() - 60 * 60000;
        fix(45.0, t0);
        fix(45.0, t0 + 20 * 60000);
        fix(45.5, t0 + 21 * 60000);
        // 6 = 3 music rows + 3 location rows. As in StateStorageTest, battery states do not reach
        // the database.
        assertEquals(6, rows());
        // Nothing is uploaded while offline.
        assertEquals(0, cloud.getStates().length());

        connectWifi();

        // Pending rows are all but the newest of each class; the sensing push drops the newest.
        assertTrue(waitFor(() -> cloud.getItems().length() >= 2 && rows() == 4 - cloud.getItems().length()));
        // Three states, one each for battery, music and location, as the type set below checks.
        assertTrue(waitFor(() -> cloud.getStates().length() == 3));
        assertEquals(Set.of("urn:x-intel:context:type:device:battery", "urn:x-intel:context:type:media:audio",
                "urn:x-intel:context:type:location:current"), types(cloud.getStates(), "type"));
        // Types are compared as sets, so the order and repetition of uploaded items do not matter.
        assertEquals(Set.of("PRIVATE", "CURRENT_LOCATION"), types(cloud.getItems(), "type"));

        // Wi-Fi drops while mobile data stays up: uploads go on.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Mobile data is made the active network before the Wi-Fi-lost broadcast is sent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        NetworkInfo wifiLost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiLost));
        sendBattery(70);
        assertTrue(waitFor(() -> cloud.getStates().length() == 4));
        // The new level 70 is the fourth uploaded state, sent over mobile data alone.
        assertEquals(70, cloud.getStates().getJSONObject(3).getJSONObject("value").getInt("level"));
    }

    @Test
    public void withoutATokenTheCallbackHearsOfBothPushers() throws Exception {
        // With no access token, both the item upload and the state upload are expected to fail.
        Intel.auth.setAccessToken(null);
        Sensing started = startSensing();
        started.enableStateTracking(StateType.MUSIC, null);
        send(new Intent(MUSIC_ACTION).putExtra("playing", true).putExtra("track", "One"));
        send(new Intent(MUSIC_ACTION).putExtra("playing", true).putExtra("track", "Two"));

        connectWifi();

        assertTrue(waitFor(() -> codes().contains(StatusCode.TOKEN_ERROR) && codes().contains(StatusCode.GENERIC_SERVICE_ERROR)));
        // The failed uploads remove nothing, so both music rows remain.
        assertEquals(2, rows());
        // Each report's thread ends once it has told the callback.
        for (Thread reporter : statusThreads) {
            reporter.join(5000);
            assertFalse(reporter.isAlive());
        }
    }

    private Set<StatusCode> codes() {
        Set<StatusCode> codes = new HashSet<>();
        // Codes go into a set, so repeated reports of one code count once.
        for (SensingStatus status : statuses) {
            codes.add(status.getCode());
        }
        return codes;
    }

    private void connectWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and the broadcast extra report Wi-Fi as connected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idle();
    }

    private void sendBattery(int level) throws InterruptedException {
        Thread.sleep(5);
        // The level is 80 or 70 out of a scale of 100, with the battery present.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PRESENT, true));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void fix(double latitude, long time) {
        // As in LocationTrackingTest, the main looper clock moves 60 s before each fix, which has
        // longitude 9 and accuracy 30 m.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(9.0);
        fix.setAccuracy(30);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    private long rows() {
        // Counts the rows of the Storage table in IntelDB, opened read-only and closed in finally
        // even if the count throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("IntelDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "Storage");
        } finally {
            db.close();
        }
    }

    private static Set<String> types(JSONArray uploaded, String key) throws Exception {
        // Collects the values found under key from each uploaded object.
        Set<String> types = new HashSet<>();
        for (int i = 0; i < uploaded.length(); i++) {
            types.add(uploaded.getJSONObject(i).getString(key));
        }
        return types;
    }
}
