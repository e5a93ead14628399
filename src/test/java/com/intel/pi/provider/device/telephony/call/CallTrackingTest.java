/*
 * Call tracking: a ringing call becomes CallStates with the ring count, the contact's name, the
 * day's missed calls from the call log and the ringer mode. The device's contacts and call log
 * are the host's: small providers here stand in for them.
 */
package com.intel.pi.provider.device.telephony.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.intel.SensingHost;
import com.intel.context.Sensing;
import com.intel.context.state.BaseState;
import com.intel.context.state.CallState;
import com.intel.context.state.StateType;
import com.intel.pi.provider.device.telephony.call.stateHarvester.CallStateListener;
import com.intel.pi.provider.device.telephony.call.stateHarvester.RingAnalyzerTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTrackingTest extends SensingHost {

    /**
     * Number of the ringing call. Contacts gives a name only for this number, and the missed-call
     * counts are taken for it alone.
     */
    private static final String CALLER = "5551234";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). A missed call dated now − DAY is
     * yesterday's and must not count.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /** The call log, newest first: number, type, date. */
    private static final List<Object[]> sCalls = new ArrayList<>();

    @Before
    public void registerDeviceProviders() {
        // sCalls is static, so without this clear, rows added by one test method would still be
        // there in the next.
        sCalls.clear();
        // setupContentProvider builds each provider from its class, so the providers can only
        // reach test data through static state such as sCalls. Contacts answers queries on the
        // contacts authority and Calls answers queries on the call-log authority.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
    }

    @Test
    public void ringingCallBecomesCallStates() throws Exception {
        long now = System.currentTimeMillis();
        // One missed call from CALLER a second ago, so the published missed quantity is expected
        // to be 1.
        sCalls.add(new Object[] { CALLER, CallLog.Calls.MISSED_TYPE, now - 1000 });
        // Vibrate mode is expected to come back as the notification type "VIBRATE".
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Sensing started = startSensing();
        Bundle settings = new Bundle();
        // With one ring per notification, every ring publishes a state. The first two states
        // therefore carry ring counts 1 and 2. The 700 ms sleeps below give the ring analysis room
        // for more rings, had it kept running.
        settings.putInt("RING_DELAY", 500);
        settings.putInt("RINGS_PER_NOTIFICATION", 1);
        started.enableStateTracking(StateType.CALL, settings);
        Recorder calls = new Recorder(StateType.CALL);
        started.addStateListener(calls);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

        // The call starts ringing with CALLER's number, which drives the contact lookup and the
        // missed-call count.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        idle();
        // Two states mean at least two rings have been published.
        assertTrue(waitFor(() -> calls.states.size() >= 2));
        // Going idle must stop the rings. The count taken right after this is the baseline for the
        // check below.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idle();
        int rung = calls.states.size();
        // If ringing had gone on after idle, more states would appear during this wait, and the
        // equality check would fail.
        Thread.sleep(700);
        idle();

        assertEquals(rung, calls.states.size());

        // Stopping the provider while the phone rings ends the notifications too.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        // A second ringing episode starts, and tracking is disabled while it is still ringing.
        idle();
        started.disableStateTracking(StateType.CALL);
        // The short sleep plus idle lets work already queued at the moment of disabling finish
        // before the baseline count is taken.
        Thread.sleep(50);
        idle();
        int stopped = calls.states.size();
        Thread.sleep(700);
        idle();
        assertEquals(stopped, calls.states.size());
        // The first state comes from the first ring of the first episode. Its fields check the
        // caller, the contact name, the missed count, the ringer mode and the activity together.
        CallState first = (CallState) calls.states.get(0);
        assertEquals(CALLER, first.getCaller());
        assertEquals("Ada Example", first.getContactName());
        assertEquals(1, first.getMissedQuantity());
        assertEquals("VIBRATE", first.getNotificationType());
        assertEquals("urn:activity:ringing", first.getActivity());
        assertEquals(1, first.getRingQuantity());
        assertEquals(2, ((CallState) calls.states.get(1)).getRingQuantity());
    }

    @Test
    public void onlyTodaysMissedCallsFromTheCallerCount() throws Exception {
        long now = System.currentTimeMillis();
        // With an empty call log, nothing counts.
        assertEquals(0, missedAfterRinging());

        // Neither row counts. The first is another number's miss today, and the second is CALLER's
        // miss from a day ago.
        sCalls.add(new Object[] { "5550000", CallLog.Calls.MISSED_TYPE, now - 1000 });
        sCalls.add(new Object[] { CALLER, CallLog.Calls.MISSED_TYPE, now - DAY });
        assertEquals(0, missedAfterRinging());

        // Rows are inserted at positions that keep the dates newest first. The list becomes:
        // other/incoming −500, other/missed −1000, CALLER/missed −2000, CALLER/missed −DAY. Only
        // the −2000 row counts, which gives 1. The other number's answered call does not reset
        // CALLER's count.
        sCalls.add(0, new Object[] { "5550000", CallLog.Calls.INCOMING_TYPE, now - 500 });
        sCalls.add(2, new Object[] { CALLER, CallLog.Calls.MISSED_TYPE, now - 2000 });
        assertEquals(1, missedAfterRinging());

        // Every missed call from the caller since the last answered one counts.
        sCalls.add(1, new Object[] { CALLER, CallLog.Calls.MISSED_TYPE, now - 700 });
        // After these inserts the list reads −500, −700 (CALLER missed), −1000, −2000 (CALLER
        // missed), −3000 (CALLER answered), −4000 (CALLER missed), −DAY. The answered call at
        // −3000 cuts the count, so −700 and −2000 give 2, and −4000 is left out.
        sCalls.add(4, new Object[] { CALLER, CallLog.Calls.INCOMING_TYPE, now - 3000 });
        sCalls.add(5, new Object[] { CALLER, CallLog.Calls.MISSED_TYPE, now - 4000 });
        assertEquals(2, missedAfterRinging());
    }

    @Test
    public void ringAnalyzerNotifiesEveryRingsPerNotification() {
        List<BaseState> published = new ArrayList<>();
        // The lambda collects each published state directly, so the test can read ring quantities
        // without the sensing service.
        CallStateListener listener = new CallStateListener(500, 3, (type, state) -> published.add(state),
                app.getSystemService(AudioManager.class), app);
        RingAnalyzerTask task = new RingAnalyzerTask(3, listener);
        // Each run counts one ring, and a state is published at every third ring. Seven runs
        // therefore publish at rings 3 and 6, and the seventh run publishes nothing.
        for (int i = 0; i < 7; i++) {
            task.run();
        }
        assertEquals(2, published.size());
        assertEquals(3, ((CallState) published.get(0)).getRingQuantity());
        assertEquals(6, ((CallState) published.get(1)).getRingQuantity());
    }

    /** Rings one call on a new listener and reads the missed count it publishes. */
    private int missedAfterRinging() throws InterruptedException {
        List<BaseState> published = new ArrayList<>();
        CallStateListener listener = new CallStateListener(500, 1, (type, state) -> published.add(state),
                app.getSystemService(AudioManager.class), app);
        // The listener is new each time, so the missed count it publishes is computed from the
        // current sCalls rows.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, CALLER);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null);
        listener.notifyNewCallState(1);
        // The last published state is read. An empty list makes this get throw, which fails the
        // test.
        return ((CallState) published.get(published.size() - 1)).getMissedQuantity();
    }

    /**
     * Answers with a one-column cursor of display names. The row "Ada Example" appears only when
     * the looked-up number, read as the URI's last path segment, equals CALLER. Any other number
     * gets an empty cursor.
     */
    public static class Contacts extends Stub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
            if (uri.getLastPathSegment().equals(CALLER)) {
                cursor.addRow(new Object[] { "Ada Example" });
            }
            return cursor;
        }
    }

    /**
     * Every sCalls row is returned in list order, whatever the projection, selection or sort
     * order. Any filtering by number, type or date that the tests expect must therefore be done by
     * the code reading the cursor.
     */
    public static class Calls extends Stub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE });
            for (Object[] call : sCalls) {
                cursor.addRow(call);
            }
            return cursor;
        }
    }

    /**
     * Fills in ContentProvider's other required methods with fixed answers. onCreate reports
     * success, getType and insert give null, and delete and update report zero rows. Subclasses
     * only supply query.
     */
    public abstract static class Stub extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
