/*
 * Listens for posted notifications and logs their title, text and package. When notification
 * flashing is turned on in AppSettings and the posting package is one of the monitored apps, it
 * starts BaseFlashService with a flash-type extra of 3. Settings are read from the AppSettings
 * instance on every notification, so changes apply without restarting the listener.
 */
package com.quaratro.ldsg.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.util.Logger;

import java.util.Map;

public class NotificationService extends NotificationListenerService {
    private AppSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        // The settings instance is fetched once, and each notification then reads the current
        // values through it.
        settings = AppSettings.getInstance(FlashCallApplication.getContext());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // Notification.extras exists only from Android 4.4 (KITKAT), so the title and text are
        // logged only there. The package name is logged on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle extras = sbn.getNotification().extras;
            Logger.debug("NotificationListener", "onNotificationPosted: title:" + extras.getString(Notification.EXTRA_TITLE) + "\ntext:" + extras.getString(Notification.EXTRA_TEXT));
        }
        Logger.debug("NotificationListener", "onNotificationPosted: pageName:" + sbn.getPackageName());
        // Both checks must pass. Because of the short-circuit, the monitored-app map is not read
        // at all while notification flashing is off.
        if (settings.getNotificationFlash().isOpen() && isMonitoredPackage(sbn)) {
            Intent intent = new Intent(this, BaseFlashService.class);
            intent.putExtra("extra_flash_type", 3);
            startService(intent);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Compares the package name only against the map's keys, ignoring the values. An empty map
     * returns false, so no app triggers a flash.
     */
    public boolean isMonitoredPackage(StatusBarNotification sbn) {
        Map<String, String> apps = settings.getMonitoredApps();
        for (Map.Entry<String, String> entry : apps.entrySet()) {
            if (entry.getKey().equals(sbn.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
