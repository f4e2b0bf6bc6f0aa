/*
 * Keeps a BatteryLevelReceiver registered for battery broadcasts while it runs and asks to be
 * recreated if killed; PreferenceFragment starts and stops it with the power-save switch.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quaratro.ldsg.receiver.BatteryLevelReceiver;

public class LevelListenerService extends Service {
    /**
     * Set by BatteryLevelReceiver while the battery is below the power-save level; BaseFlashService
     * reads it.
     */
    public static boolean lowBattery;

    private BatteryLevelReceiver batteryLevelReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        batteryLevelReceiver = new BatteryLevelReceiver();
        // The battery broadcast is sticky, so the receiver gets the current level right after
        // registering rather than at the next change.
        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryLevelReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same sticky restart as CallListenerService; the intent is not read.
        return Service.START_STICKY;
    }
}
