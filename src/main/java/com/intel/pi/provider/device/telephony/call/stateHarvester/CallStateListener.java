/*
 * Turns telephony call-state callbacks into periodic ringing notifications for the context bus.
 * The first RINGING callback of a call looks up the contact name, scans the call log for today's
 * missed calls from that number, and starts a Timer that runs a RingAnalyzerTask every RING_DELAY
 * ms. IDLE or OFFHOOK cancel the timer. The task calls back notifyNewCallState, which packs
 * caller, contact name, missed count, ringer mode and ring count into a CallState for the
 * publisher. The caller fields are written on the telephony callback and read on the Timer's
 * thread.
 */
package com.intel.pi.provider.device.telephony.call.stateHarvester;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.intel.context.state.CallState;
import com.intel.context.state.StateType;
import com.intel.pi.provider.IProviderPublisher;
import com.intel.pi.provider.common.ContactUtils;

import java.sql.Date;
import java.util.Calendar;
import java.util.Timer;

/**
 * It listens to the phone state changes, and when the phone is ringing, it
 * execute a Task that notifies every x seconds the external context.
 * 
 */
public class CallStateListener extends PhoneStateListener {

    /**
     * Tick period in milliseconds; the constructor replaces it only with values of 500 or more.
     */
    private int RING_DELAY = 3000;
    /**
     * Kept at 1 or more by the constructor, so the modulo in RingAnalyzerTask never divides by
     * zero.
     */
    private int RINGS_PER_NOTIFICATION = 3; //how many rings for notification

    /**
     * Out-of-range arguments silently keep the defaults: ringDelay 200 leaves 3000, and
     * ringsPerNotification 0 leaves 3. The context is stored in both mContext and mCtx.
     */
    public CallStateListener(int ringDelay, int ringsPerNotification, IProviderPublisher aPublisher,
            AudioManager aManager, Context ctx) {
        mContext = ctx;
        if (ringDelay >= 500) {
            RING_DELAY = ringDelay;
        }
        if (ringsPerNotification >= 1) {
            RINGS_PER_NOTIFICATION = ringsPerNotification;
        }
        mPublisher = aPublisher;
        mAudioManager = aManager;
        mCtx = ctx;
    }
    
    private RingAnalyzerTask mRingAnalyzerTask;
    private Timer ringTimer;
    private String incomingCallNumber;
    private String contactName;
    private int missedQuantity = 0;
    private IProviderPublisher mPublisher;
    private AudioManager mAudioManager;
    private Context mCtx;
    /**
     * Holds the day of month only, without month or year; getMissedCalls resets the count when it
     * changes.
     */
    private int mTodayDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH );
    private Context mContext;

    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
        case TelephonyManager.CALL_STATE_IDLE: // Stop Timer
            if (ringTimer != null) {
                stopRingAnalyzerTask();
            }
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK: // Stop Timer
            if (ringTimer != null) {
                stopRingAnalyzerTask();
            }
            break;
        case TelephonyManager.CALL_STATE_RINGING: // Start Timer if it is not
                                                  // already
            incomingCallNumber = incomingNumber;
            // A null timer marks the start of a ringing episode, so repeated RINGING callbacks
            // during one call only refresh the number and do not restart counting.
            if (ringTimer == null) {
                contactName = ContactUtils.getContactNameByNumber(mContext, incomingCallNumber);
                // Counted before the timer starts, since its first tick may notify at once.
                getMissedCalls();
                runRingAnalyzerTask();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Starts with no initial delay, so tick 1 runs at once; with 3000 ms and 3 rings per
     * notification, notifications go out about 6 s and 15 s after ringing begins. A fresh task
     * each time restarts its ring counter.
     */
    private void runRingAnalyzerTask() {
        mRingAnalyzerTask = new RingAnalyzerTask(RINGS_PER_NOTIFICATION, this);
        ringTimer = new Timer();
        ringTimer.schedule(mRingAnalyzerTask, 0, RING_DELAY);
    }

    private void stopRingAnalyzerTask() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
        // ringing episode builds a new one.
        ringTimer.cancel();
        ringTimer = null;
    }

    /**
     * Builds the call state and pushes it through the PI context bus as a
     * Context state.
     */
    public void notifyNewCallState(int rings) {
        CallState currentCallState = new CallState();
        currentCallState.setActivity("urn:activity:ringing");
        currentCallState.setCaller(incomingCallNumber);
        currentCallState.setMissedQuantity(missedQuantity);
        currentCallState.setNotificationType(getCallRingerMode());
        
        currentCallState.setContactName(contactName);
        currentCallState.setRingQuantity(rings);
        mPublisher.updateState(StateType.CALL, currentCallState);
    }

    private String getCallRingerMode() {
        String ringMode = "";
        switch (mAudioManager.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
            ringMode = "SILENT";
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
            ringMode = "VIBRATE";
            break;
        case AudioManager.RINGER_MODE_NORMAL:
            ringMode = "NORMAL";
            break;
        default:
            ringMode = "UNKNOWN"; // unknown ringer mode
        }
        return ringMode;
    }
    
    /**
     * Get how many missed calls has been of a specific caller
     */
    private int getMissedCalls() {
        // verify that day has changed in order to start counting missed calls again
        if (mTodayDate != Calendar.getInstance().get(Calendar.DAY_OF_MONTH ) ){
            mTodayDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH ) ;
            missedQuantity = 0;
        }

        // Reads the whole call log, newest first, with no projection or filter; the loop below
        // relies on that order.
        Cursor queryCursor = mCtx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, null, null,
                CallLog.Calls.DATE + " DESC");

        int number = queryCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = queryCursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = queryCursor.getColumnIndex(CallLog.Calls.DATE);

        boolean found=false;
        // Counts this number's missed calls today, newest first, and stops at its newest answered
        // call today, so the result is the number of missed calls since that answer. The outcome
        // is read through missedQuantity.
        missedQuantity = 0;
        // java.sql.Date prints as yyyy-mm-dd in the local time zone.
        String today = new Date(System.currentTimeMillis()).toString();
        try {
            while (queryCursor.moveToNext()) {
                String phNumber = queryCursor.getString(number);
                String callType = queryCursor.getString(type);
                String dateString = queryCursor.getString(date);
                // The date column holds epoch milliseconds.
                Date callDayTime = new Date(Long.valueOf(dateString));
                int dircode = Integer.parseInt(callType);
                switch (dircode) {
                case CallLog.Calls.INCOMING_TYPE:
                    if (incomingCallNumber != null && incomingCallNumber.equals(phNumber) && today.equals(callDayTime.toString())) {
                        found=true;
                    }
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    if (incomingCallNumber != null && incomingCallNumber.equals(phNumber) && today.equals(callDayTime.toString())) {
                        missedQuantity++;
                    }
                    break;
                }
                if (found){
                    break;
                }
            }
        } finally {
            queryCursor.close();
        }

        return missedQuantity;
    }
}
