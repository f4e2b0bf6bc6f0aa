/*
 * Keeps an SmsReceiver registered at runtime for incoming-SMS broadcasts for as long as this
 * service is alive. The receiver is registered in onCreate and unregistered in onDestroy.
 * START_STICKY asks the system to recreate the service after it is killed, and that registers the
 * receiver again.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;

import com.quaratro.ldsg.receiver.SmsReceiver;

public class SmsListenerService extends Service {
    private SmsReceiver smsReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception while registering is swallowed, so the service keeps running without a
        // receiver in that case.
        try {
            IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            smsReceiver = new SmsReceiver();
            registerReceiver(smsReceiver, filter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }
}
