/*
 * Checks and requests runtime permissions through EasyPermissions and opens the system settings
 * screens for notification listener access and for drawing over other apps. Request methods start
 * the system flow from a fragment, so the result returns to that fragment under each method's
 * request code. Check methods only read the current state.
 */
package com.quaratro.ldsg.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.pro.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The request codes 1111, 1112, 1113, 1114 and 1115 identify results delivered back to the calling
 * fragment.
 */
public class Permissions {

    public static void requestPhoneState(Fragment fragment) {
        EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_call), 1111, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static void requestRecordAudio(Fragment fragment) {
        EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_audio), 1113, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestReceiveSms(Fragment fragment) {
        EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_sms), 1112, Manifest.permission.RECEIVE_SMS);
    }

    public static boolean hasReceiveSmsPermission(Context context) {
        return EasyPermissions.hasPermissions(context, Manifest.permission.RECEIVE_SMS);
    }

    public static void openNotificationListenerSettings(Fragment fragment) {
        // If the settings action can't be started, falls back to naming the settings app's
        // notification access screen directly. A second failure is only printed.
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            fragment.startActivityForResult(intent, 1114);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                String cn = "com.android.settings.Settings$NotificationAccessSettingsActivity";
                intent.setComponent(new ComponentName("com.android.settings", cn));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                fragment.startActivityForResult(intent, 1114);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    public static boolean hasRecordAudioPermission(Context context) {
        return EasyPermissions.hasPermissions(context, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestOverlayPermission(Fragment fragment) {
        // Below Android M nothing is started, which matches canDrawOverlays reporting true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package: URI opens the screen for this app's own package.
            intent.setData(Uri.parse("package:" + FlashCallApplication.getInstance().getPackageName()));
            fragment.startActivityForResult(intent, 1115);
        }

    }

    public static boolean isNotificationListenerEnabled(Context context) {

        try {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            // The setting lists enabled listener components in a single string, and a substring
            // match on the package name counts as enabled. A missing setting or any exception
            // gives false.
            if (flat != null) {
                return flat.contains(pkgName);
            }
        } catch (Exception e) {
            return false;
        }
        return false;


    }

    public static boolean canDrawOverlays(Context context) {
        boolean canDrawOverlays = false;
        // Before M there is no runtime check to make, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(context);
        } else {
            canDrawOverlays = true;
        }
        return canDrawOverlays;
    }
}
