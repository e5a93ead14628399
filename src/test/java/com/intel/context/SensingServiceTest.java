/*
 * The sensing service as an app uses it: start and stop, battery, music and apps tracking,
 * enabling and disabling providers, listeners, and storing states.
 */
package com.intel.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.intel.SensingHost;
import com.intel.context.core.LocalService;
import com.intel.context.error.SensingStatus;
import com.intel.context.error.StateProviderException;
import com.intel.context.state.AppsState;
import com.intel.context.state.BatteryState;
import com.intel.context.state.MusicState;
import com.intel.context.state.StateType;
import com.intel.pi.StateManager;
import com.intel.pi.provider.device.battery.stateHarvester.BatteryHarvester;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensingServiceTest extends SensingHost {

    private static final String MUSIC_ACTION = "com.android.music.playstatechanged";

    @Test
    public void startServiceBindsRunsInForegroundAndAnswersAgain() {
        // This holds what the second callback got: the Sensing if enabling MUSIC inside onStarted
        // worked, otherwise the exception.
        Object[] early = new Object[1];
        // Both requests are made before the service exists, yet each callback must still be
        // answered once it starts.
        Sensing.startService(app, callback);
        Sensing.startService(app, new ServiceCallback() {
            public void onStatus(SensingStatus status) {
            }

            public void onStarted(Sensing sensing) {
                try {
                    sensing.enableStateTracking(StateType.MUSIC, null);
                    early[0] = sensing;
                } catch (StateProviderException e) {
                    early[0] = e;
                }
            }
        });
        controller.create().startCommand(0, 1);
        idle();
        Sensing started = sensing;
        // Getting the same Sensing in both callbacks, and not an exception, shows that a provider
        // can be enabled from inside onStarted.
        assertSame(started, early[0]);
        // The service must have gone to the foreground with a notification under this id.
        assertEquals(1337488146, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        Sensing[] again = new Sensing[1];
        // Once the service runs, a new request is answered at once: again[0] is set with no idle
        // in between.
        Sensing.startService(app, new ServiceCallback() {
            public void onStatus(SensingStatus status) {
            }

            public void onStarted(Sensing sensing) {
                again[0] = sensing;
            }
        });
        assertSame(started, again[0]);
        // A null context or a null callback is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Sensing.startService(null, callback));
        assertThrows(IllegalArgumentException.class, () -> Sensing.startService(app, null));
    }

    @Test
    public void stopServiceStopsEveryRunningProvider() throws Exception {
        Sensing started = startSensing();
        started.enableStateTracking(StateType.MUSIC, null);
        started.enableStateTracking(StateType.LOCATION, null);

        Sensing.stopService(app);
        // stopService must ask to stop LocalService itself; destroy then runs its teardown.
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();

        // After destroy there is no instance. The music receiver and the location listener the two
        // providers had registered are gone, and the Sensing kept from before can no longer enable
        // tracking.
        assertNull(LocalService.getInstance());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(MUSIC_ACTION)).isEmpty());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertThrows(StateProviderException.class, () -> started.enableStateTracking(StateType.MUSIC, null));
    }

    @Test
    public void batteryBroadcastsBecomeBatteryStates() throws Exception {
        Sensing started = startSensing();
        // With a 1 ms interval and send's 5 ms sleep, each broadcast is past the interval from the
        // one before.
        Bundle settings = interval(1);
        settings.putString("OPERATION_MODE", new String(""));
        started.enableStateTracking(StateType.BATTERY, settings);
        Recorder battery = new Recorder(StateType.BATTERY);
        started.addStateListener(battery);

        // An AC-plugged, charging reading, then an unplugged (plugged 0) discharging one; they
        // should map to plugged true and false and to the status names.
        send(battery(80, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING));
        send(battery(75, 0, BatteryManager.BATTERY_STATUS_DISCHARGING));

        assertEquals(2, battery.states.size());
        BatteryState plugged = (BatteryState) battery.states.get(0);
        BatteryState unplugged = (BatteryState) battery.states.get(1);
        assertTrue(plugged.getPlugged());
        assertEquals(80, plugged.getLevel());
        // The intent gives 285 tenths of a degree, as BatteryManager reports temperature, and the
        // state carries 28 whole degrees.
        assertEquals(28, plugged.getTemperature());
        assertEquals("CHARGING", plugged.getStatus());
        assertFalse(unplugged.getPlugged());
        assertEquals(75, unplugged.getLevel());
        assertEquals("DISCHARGING", unplugged.getStatus());
    }

    @Test
    public void economizerModePublishesOnFivePointsOrAPlugChange() throws Exception {
        Sensing started = startSensing();
        Bundle settings = interval(1);
        settings.putString("OPERATION_MODE", BatteryHarvester.ECONOMIZER_MODE);
        started.enableStateTracking(StateType.BATTERY, settings);
        Recorder battery = new Recorder(StateType.BATTERY);
        started.addStateListener(battery);

        // Expected trace: 80 is the first reading and publishes. 78 unplugged is 2 points below 80
        // and does not publish. 78 on USB changes the plug and publishes. 74 is 4 points below 78
        // and does not publish. 69 is 5 points below 74 and publishes.
        send(battery(80, 0, BatteryManager.BATTERY_STATUS_DISCHARGING));
        send(battery(78, 0, BatteryManager.BATTERY_STATUS_DISCHARGING));
        send(battery(78, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING));
        send(battery(74, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING));
        send(battery(69, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING));

        // Each level is measured against the reading where the level last changed.
        assertEquals(3, battery.states.size());
        assertEquals(80, ((BatteryState) battery.states.get(0)).getLevel());
        assertEquals(78, ((BatteryState) battery.states.get(1)).getLevel());
        assertEquals(69, ((BatteryState) battery.states.get(2)).getLevel());
    }

    @Test
    public void remainingLifeAndTimeOnBatteryComeFromTheSavedReadings() throws Exception {
        long now = System.currentTimeMillis();
        // These saved values stand for a reading 600000 ms ago at level 80 and a plug-out 150000
        // ms ago.
        SharedPreferences prefs = app.getSharedPreferences("BatteryHarvesterPreferences", Context.MODE_PRIVATE);
        prefs.edit().putLong("remainingBatteryLifeSaved", now - 600000).putLong("levelSaved", 80)
                .putLong("lastConnected", now - 150000).commit();
        Sensing started = startSensing();
        started.enableStateTracking(StateType.BATTERY, interval(1));
        Recorder battery = new Recorder(StateType.BATTERY);
        started.addStateListener(battery);

        send(battery(78, 0, BatteryManager.BATTERY_STATUS_DISCHARGING));
        BatteryState state = (BatteryState) battery.states.get(0);
        // 600000 ms for two points is 300000 ms a point, times 78 points: 390 minutes.
        assertEquals(390, state.getRemainingBatteryLife());
        // 150000 ms since the saved plug-out is 2.5 minutes, which is reported as 2 whole minutes.
        assertEquals(2, state.getTimeOnBattery());

        send(battery(70, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING));
        // Plugging in sets time on battery to 0 and stores 0 as the last connection. The
        // disconnection broadcast then stores a time no earlier than now.
        assertEquals(0, ((BatteryState) battery.states.get(1)).getTimeOnBattery());
        assertEquals(0, prefs.getLong("lastConnected", -1));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(prefs.getLong("lastConnected", 0) >= now);
    }

    @Test
    public void musicBroadcastsOfAPlayingTrackBecomeMusicStates() throws Exception {
        Sensing started = startSensing();
        Recorder music = new Recorder(StateType.MUSIC);
        // No enableStateTracking call comes before this; adding the listener is enough for music
        // states to arrive.
        started.addStateListener(music);

        send(music("First Song", true));
        // A track that is not playing publishes nothing, so only First Song arrives.
        send(music("Second Song", false));

        assertEquals(1, music.states.size());
        MusicState state = (MusicState) music.states.get(0);
        assertEquals("First Song", state.getTitle());
        assertEquals("The Examples", state.getAuthor());
        assertEquals("Made Up", state.getAlbum());
        assertEquals("urn:activity:listening", state.getActivity());
    }

    @Test
    public void runningAppsBecomeAppsStatesWhenTheyChange() throws Exception {
        Sensing started = startSensing();
        // The interval is 1000 ms, so each idleFor below reaches one more reading.
        started.enableStateTracking(StateType.APPS, interval(1000));
        Recorder apps = new Recorder(StateType.APPS);
        started.addStateListener(apps);
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);

        shadowOf(activityManager).setProcesses(Arrays.asList(
                process("com.example.mail", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process("com.example.maps", RunningAppProcessInfo.IMPORTANCE_CACHED)));
        // This runs the first reading, with mail in front and maps behind, and publishes it. The
        // reading at 1000 ms sees the same list, so its sensing value is unchanged and nothing is
        // published.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(activityManager).setProcesses(Arrays.asList(
                process("com.example.maps", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process("com.example.mail", RunningAppProcessInfo.IMPORTANCE_CACHED)));
        // The reading at 2000 ms finds maps in front and publishes. The one at 3000 ms repeats
        // that list and publishes nothing, which leaves two states.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(2, apps.states.size());
        AppsState first = (AppsState) apps.states.get(0);
        assertEquals("com.example.mail", first.getCurrentApplication().getString("packageName"));
        // Processes not in the foreground are put into latest applications in list order.
        assertEquals("com.example.maps", first.getLatestApplications().getJSONObject(0).getString("packageName"));
        assertEquals("com.example.maps", ((AppsState) apps.states.get(1)).getCurrentApplication().getString("packageName"));
    }

    @Test
    public void disablingStopsEachProviderAndEnablingARunningOneFails() throws Exception {
        Sensing started = startSensing();
        // This is the receiver count before any provider runs, the baseline that all registrations
        // must return to.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        for (StateType type : StateType.values()) {
            started.enableStateTracking(type, null);
        }
        // Enabling a provider that is already running fails.
        assertThrows(StateProviderException.class, () -> started.enableStateTracking(StateType.MUSIC, null));
        for (StateType type : StateType.values()) {
            started.disableStateTracking(type);
            // Disabling a provider that is not running fails too.
            assertThrows(StateProviderException.class, () -> started.disableStateTracking(type));
        }
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        // A disabled provider can be enabled again.
        started.enableStateTracking(StateType.MUSIC, null);
    }

    @Test
    public void listenersReceiveOnTheirOwnLooperUntilRemoved() throws Exception {
        Sensing started = startSensing();
        // The listener is built and added on this thread's looper, since delivery is expected
        // there rather than on the main thread.
        HandlerThread thread = new HandlerThread("listener");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        Recorder[] music = new Recorder[1];
        handler.post(() -> {
            music[0] = new Recorder(StateType.MUSIC);
            try {
                started.addStateListener(music[0]);
            } catch (StateProviderException e) {
                throw new AssertionError(e);
            }
        });
        // This waits until the posted add has run and the music receiver is registered, which
        // happens off the test thread.
        assertTrue(waitFor(() -> music[0] != null && !shadowOf(app).getReceiversForIntent(new Intent(MUSIC_ACTION)).isEmpty()));

        send(music("First Song", true));
        assertTrue(waitFor(() -> music[0].states.size() == 1));
        // The state was delivered on the listener's own thread.
        assertSame(thread, music[0].receivedOn);

        handler.post(() -> {
            try {
                started.removeStateListener(music[0]);
            } catch (StateProviderException e) {
                throw new AssertionError(e);
            }
        });
        // This runs the posted removal before the next broadcast is sent.
        shadowOf(thread.getLooper()).idle();
        send(music("Second Song", true));
        // This gives a late delivery time to reach the listener's looper, and the idle runs it, so
        // a count of 1 shows the removal held.
        Thread.sleep(200);
        shadowOf(thread.getLooper()).idle();
        assertEquals(1, music[0].states.size());
        thread.quit();
    }

    @Test
    public void exportDBCopiesTheStoredStatesToDCIM() throws Exception {
        Sensing started = startSensing();
        started.enableStateTracking(StateType.MUSIC, null);
        send(music("First Song", true));

        ((StateManager) LocalService.getInstance().getStateManager()).exportDB();

        // A non-empty pistates.db in the public DCIM directory shows the export copied the stored
        // states, here including the First Song one.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "pistates.db");
        assertTrue(copy.length() > 0);
    }

    private void send(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        // The idle delivers the broadcast to the registered receivers before the test goes on.
        idle();
        // The battery interval is counted in wall-clock milliseconds.
        Thread.sleep(5);
    }

    /**
     * Providers read this setting as MONITOR_INTERVAL.
     */
    private static Bundle interval(int milliseconds) {
        Bundle settings = new Bundle();
        settings.putInt("MONITOR_INTERVAL", milliseconds);
        return settings;
    }

    /**
     * A scale of 100 makes the level a percentage; present and a fixed temperature fill the other
     * extras.
     */
    private static Intent battery(int level, int plugged, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 285);
        return intent;
    }

    /**
     * These are the extras the music provider reads: the playing flag, artist, album and track
     * title.
     */
    static Intent music(String track, boolean playing) {
        Intent intent = new Intent(MUSIC_ACTION);
        intent.putExtra("playing", playing);
        intent.putExtra("artist", "The Examples");
        intent.putExtra("album", "Made Up");
        intent.putExtra("track", track);
        return intent;
    }

    private static RunningAppProcessInfo process(String name, int importance) {
        // The process has pid 1 and its own name as its only package; importance is set afterwards
        // because the constructor does not take it.
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, new String[] { name });
        info.importance = importance;
        return info;
    }
}
