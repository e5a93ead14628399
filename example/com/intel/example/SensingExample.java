/*
 * Runs the library as an app would. Robolectric is the Android host: it creates LocalService and
 * hands its binder to bindService. The cloud services are the stand-in from stubs/, started on a
 * free loopback port, and Auth gets a made-up token in sign-in's place. Run it with
 * mvn -B test -Dtest=SensingExample
 */
package com.intel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.context.ListenerCallback;
import com.intel.context.Sensing;
import com.intel.context.ServiceCallback;
import com.intel.context.core.LocalService;
import com.intel.context.error.SensingStatus;
import com.intel.context.state.BaseState;
import com.intel.context.state.StateType;
import com.intel.core.AccessToken;
import com.intel.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SensingExample {

    private Sensing mSensing;

    @Test
    public void run() throws Exception {
        // The host's part: Android creates the service when the app starts it, and binds it.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class);
        Intent bind = new Intent(app, LocalService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class), service.get().onBind(bind));

        // The cloud services and sign-in stand-ins.
        CloudServer cloud = new CloudServer();
        cloud.start();
        Settings.setCloudServiceEndpoint(cloud.getEndpoint());
        Intel.auth.setAccessToken(new AccessToken("example-token", AccessToken.AuthenticationType.THREE_LEGGED));

        // The app's part.
        Sensing.startService(app, new ServiceCallback() {
            public void onStatus(SensingStatus status) {
                System.out.println("status: " + status.getCode() + " " + status.getMessage());
            }
            public void onStarted(Sensing sensing) {
                System.out.println("sensing service started");
                mSensing = sensing;
            }
        });
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Bundle battery = new Bundle();
        battery.putInt("MONITOR_INTERVAL", 1);
        mSensing.enableStateTracking(StateType.BATTERY, battery);
        mSensing.addStateListener(new PrintingListener(StateType.BATTERY));
        mSensing.addStateListener(new PrintingListener(StateType.MUSIC));

        app.sendBroadcast(batteryChanged(80, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        app.sendBroadcast(batteryChanged(75, 0, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);

        Intent music = new Intent("com.android.music.playstatechanged");
        music.putExtra("playing", true);
        music.putExtra("artist", "The Examples");
        music.putExtra("album", "Made Up");
        music.putExtra("track", "First Song");
        app.sendBroadcast(music);
        shadowOf(Looper.getMainLooper()).idle();

        // The upload runs on its own threads.
        for (int i = 0; i < 50 && cloud.getStates().length() < 3; i++) {
            Thread.sleep(100);
        }
        System.out.println("cloud holds states: " + cloud.getStates().toString(2));

        Sensing.stopService(app);
        service.destroy();
        cloud.stop();
    }

    private static Intent batteryChanged(int level, int plugged, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 285);
        return intent;
    }

    private static class PrintingListener extends ListenerCallback {
        PrintingListener(StateType type) {
            super(type);
        }

        @Override
        public void onReceive(BaseState state) {
            System.out.println("received " + state.getStateType().name() + ": " + state.toJson());
        }

        @Override
        public void onStatus(SensingStatus status) {
            System.out.println("listener status: " + status.getCode() + " " + status.getMessage());
        }
    }
}
