/*
 * Keeps a PhoneStateReceiver registered for phone-state broadcasts for as long as the service
 * lives, and returns START_STICKY so the system recreates it after killing it.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.quaratro.ldsg.receiver.PhoneStateReceiver;

public class CallListenerService extends Service {
    /**
     * Set by PhoneStateReceiver while a call is answered; BaseFlashService reads it.
     */
    public static boolean inCall;

    private PhoneStateReceiver phoneStateReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Phone state broadcasts reach the receiver only while this service is alive.
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; leaving it registered would leak the receiver.
        unregisterReceiver(phoneStateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored, so the null intent of a sticky restart is harmless; all the work
        // is done in onCreate.
        return Service.START_STICKY;
    }
}
