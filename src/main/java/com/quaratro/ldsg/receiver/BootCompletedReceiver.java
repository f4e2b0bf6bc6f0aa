/*
 * Restarts the app's background services after the device boots. Nothing happens unless the action
 * is BOOT_COMPLETED and boot start is enabled in settings. After that, each feature is checked on
 * its own. The call, SMS and notification services start only when their flash setting is open and
 * the matching permission or listener access is present. The battery-level service starts when
 * power saving is on, and the floating window starts when it is enabled and overlays may be drawn.
 * Any number of them, including none, may start.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.util.Permissions;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.FloatWindowService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.NotificationCollectorMonitorService;
import com.quaratro.ldsg.service.SmsListenerService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings settings = AppSettings.getInstance(FlashCallApplication.getInstance());

        // TextUtils.equals treats a null action as unequal, so an intent without an action also
        // returns here.
        if (!TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
                || !settings.isBootEnabled()) {
            return;
        }

        if (settings.getCallFlash().isOpen() && Permissions.hasPhoneStatePermission(context)) {
            context.startService(new Intent(context, CallListenerService.class));
        }

        if (settings.getSmsFlash().isOpen() && Permissions.hasReceiveSmsPermission(context)) {
            context.startService(new Intent(context, SmsListenerService.class));
        }

        if (settings.getNotificationFlash().isOpen() && Permissions.isNotificationListenerEnabled(context)) {
            context.startService(new Intent(context, NotificationCollectorMonitorService.class));
        }

        if (settings.isPowerSaveEnabled()) {
            context.startService(new Intent(context, LevelListenerService.class));
        }

        if (settings.isFloatEnabled() && Permissions.canDrawOverlays(context)) {
            context.startService(new Intent(context, FloatWindowService.class));
        }
    }
}
