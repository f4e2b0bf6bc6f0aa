/*
 * Drives the call flash from phone-state broadcasts. onReceive maps the EXTRA_STATE string to a
 * TelephonyManager call-state constant and passes it to handleCallState. When call flash is open,
 * handleCallState updates the shared CallListenerService.inCall flag. It then starts
 * BaseFlashService with flash type 1 on ringing, or stops that service on answer or hang-up. The
 * static lastCallState outlives each receiver object, so a hang-up right after ringing is logged
 * as a missed call.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * Assigned at the start of each onReceive, before handleCallState reads it.
     */
    private AppSettings settings;

    /**
     * Static so it survives between broadcasts. Its initial 0 equals CALL_STATE_IDLE, so the first
     * hang-up logs as ended, not missed.
     */
    private static int lastCallState;

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = AppSettings.getInstance(FlashCallApplication.getInstance());

        String action = intent.getAction();
        if (action == null || !action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            return;
        }

        final Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return;
        }

        String state = bundle.getString(TelephonyManager.EXTRA_STATE);
        String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        final int callState;
        if (TextUtils.equals(state, TelephonyManager.EXTRA_STATE_IDLE)) {
            callState = TelephonyManager.CALL_STATE_IDLE;
        } else if (TextUtils.equals(state, TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TextUtils.equals(state, TelephonyManager.EXTRA_STATE_RINGING)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        } else {
            // A missing or unknown state is handled like a hang-up and stops the flash.
            callState = TelephonyManager.CALL_STATE_IDLE;
        }

        // Exceptions from starting or stopping the service are printed instead of escaping the
        // receiver.
        try {
            handleCallState(context, callState, number);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void handleCallState(Context context, int state, String number) {
        if (!settings.getCallFlash().isOpen()) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Clearing inCall lets later SMS and notification flashes through again when
                // skip-during-call is set.
                CallListenerService.inCall = false;
                Logger.debug((lastCallState == TelephonyManager.CALL_STATE_RINGING) ? "onCallStateChanged: 错过" : "onCallStateChanged: 结束");
                lastCallState = state;
                stopFlash(context);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.debug("onCallStateChanged: 回应");
                // While inCall is true, BaseFlashService drops SMS and notification flashes if
                // skip-during-call is set.
                CallListenerService.inCall = true;
                lastCallState = state;
                stopFlash(context);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.debug("onCallStateChanged: 来电" + number);
                lastCallState = state;
                startFlashForCall(context);
                break;
        }
    }

    /**
     * Type 1 selects the call branch of BaseFlashService.runFlashMode, which repeats until
     * stopFlash ends the service.
     */
    public void startFlashForCall(Context context) {
        Intent flashIntent = new Intent(context, BaseFlashService.class);
        flashIntent.putExtra("extra_flash_type", 1);
        context.startService(flashIntent);
    }

    /**
     * Stopping the service runs its onDestroy, which stops the controller. This also cuts short
     * any SMS or notification flash still running.
     */
    public void stopFlash(Context context) {
        Intent flashIntent = new Intent(context, BaseFlashService.class);
        context.stopService(flashIntent);
    }

}
