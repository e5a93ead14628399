/*
 * The Android host's part for the tests, as Android does it for an app: it creates LocalService
 * and binds it when the app asks, and it runs the cloud stand-in with a made-up token in
 * sign-in's place. startSensing then starts the library through its own API.
 */
package com.intel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Base class for the service tests. Before each test it sets up a fresh application, a
 * LocalService controller whose binder answers bindService, a running CloudServer and a signed-in
 * token, and after each test it removes them again.
 */
public abstract class SensingHost {

    protected Application app;
    protected ServiceController<LocalService> controller;
    protected CloudServer cloud;
    protected Sensing sensing;
    /**
     * These are thread-safe lists because callbacks and the test's own asserts can run on
     * different threads. For each entry in statuses, the entry at the same index in statusThreads
     * is the thread that delivered it.
     */
    protected final List<SensingStatus> statuses = new CopyOnWriteArrayList<>();
    protected final List<Thread> statusThreads = new CopyOnWriteArrayList<>();
    protected final ServiceCallback callback = new ServiceCallback() {
        public void onStatus(SensingStatus status) {
            statuses.add(status);
            statusThreads.add(Thread.currentThread());
        }

        public void onStarted(Sensing started) {
            sensing = started;
        }
    };

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(LocalService.class);
        Intent intent = new Intent(app, LocalService.class);
        // bindService calls for LocalService get the binder of the controller's service object, so
        // binding works inside Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocalService.class), controller.get().onBind(intent));
        cloud = new CloudServer();
        cloud.start();
        // The library's cloud requests go to the local CloudServer, and the token below lets them
        // pass as signed in.
        Settings.setCloudServiceEndpoint(cloud.getEndpoint());
        Intel.auth.setAccessToken(new AccessToken("test-token", AccessToken.AuthenticationType.THREE_LEGGED));
    }

    /** Sensing.startService, with Android creating, starting and binding the service. */
    protected Sensing startSensing() {
        Sensing.startService(app, callback);
        // startService only asks for a start, so the controller runs onCreate and onStartCommand
        // (flags 0, start id 1) as the system would.
        controller.create().startCommand(0, 1);
        // Binding and onStarted are posted to the main looper; without this idle, sensing would
        // still be null at the assert.
        idle();
        assertNotNull(sensing);
        return sensing;
    }

    @After
    public void stopHost() {
        Sensing.stopService(app);
        // A test may already have destroyed the service, as stopServiceStopsEveryRunningProvider
        // does, so destroy runs only while an instance remains.
        if (LocalService.getInstance() != null) {
            controller.destroy();
        }
        idle();
        cloud.stop();
        // The token is static, so clearing it keeps the next test from starting signed in.
        Intel.auth.setAccessToken(null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on the library's own threads, idling the main looper meanwhile. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // This makes at most 100 tries 50 ms apart, about five seconds in all. It idles the main
        // looper on each try so that work other threads post there can run.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more after the loop so the caller can assert on the final
        // outcome.
        return condition.getAsBoolean();
    }

    /** A listener that keeps what it receives. */
    protected static class Recorder extends ListenerCallback {
        public final List<BaseState> states = new CopyOnWriteArrayList<>();
        /**
         * This is the thread that built the recorder, to compare with receivedOn.
         */
        public final Thread thread = Thread.currentThread();
        /**
         * It is volatile because the delivering thread writes it and the test thread reads it.
         */
        public volatile Thread receivedOn;

        public Recorder(StateType type) {
            super(type);
        }

        @Override
        public void onReceive(BaseState state) {
            receivedOn = Thread.currentThread();
            states.add(state);
        }

        @Override
        public void onStatus(SensingStatus status) {
        }
    }
}
