/*
 * Every getter reads SharedPreferences again and every setter writes with apply, so a value set is
 * visible to the next read at once while the disk write finishes in the background. The call, SMS
 * and notification flashes share one key scheme, a name plus "_open", "_on", "_off" and "_times",
 * which getFlash reads together. The singleton holds the application context, so creating it from
 * an activity does not keep that activity alive.
 */
package com.quaratro.ldsg.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaratro.ldsg.bean.FlashData;

import java.util.Map;

/**
 * The app's one settings store, on SharedPreferences. Every switch is off until set; flashes
 * default to 300 ms on, 300 ms off, 3 times. The monitored apps are kept in a file of their own,
 * package name to app name.
 */
public class AppSettings {
    private static final int DEFAULT_ON_TIME = 300;
    private static final int DEFAULT_OFF_TIME = 300;
    private static final int DEFAULT_TIMES = 3;

    /**
     * Built once and shared by the whole process; the tests clear it by reflection between runs.
     */
    private static AppSettings instance;

    private final SharedPreferences prefs;
    private final SharedPreferences apps;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("flash_settings", Context.MODE_PRIVATE);
        apps = context.getSharedPreferences("monitored_apps", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two threads calling it for the first time at once do not build two instances
     * over the same files.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Example: getFlash("call") reads call_open, call_on, call_off and call_times, falling back to
     * false, 300, 300 and 3.
     */
    private FlashData getFlash(String name) {
        return new FlashData(prefs.getBoolean(name + "_open", false),
                prefs.getInt(name + "_on", DEFAULT_ON_TIME),
                prefs.getInt(name + "_off", DEFAULT_OFF_TIME),
                prefs.getInt(name + "_times", DEFAULT_TIMES));
    }

    private void putBoolean(String key, boolean value) {
        // Each setter is its own edit, so two setters in a row are two separate applies.
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public FlashData getCallFlash() {
        return getFlash("call");
    }

    public FlashData getSmsFlash() {
        return getFlash("sms");
    }

    public FlashData getNotificationFlash() {
        return getFlash("notification");
    }

    public void setCallFlashOpen(boolean open) {
        putBoolean("call_open", open);
    }

    public void setCallOnTime(int ms) {
        putInt("call_on", ms);
    }

    public void setCallOffTime(int ms) {
        putInt("call_off", ms);
    }

    public void setSmsFlashOpen(boolean open) {
        putBoolean("sms_open", open);
    }

    public void setNotificationFlashOpen(boolean open) {
        putBoolean("notification_open", open);
    }

    public void setNotificationOnTime(int ms) {
        putInt("notification_on", ms);
    }

    public void setNotificationOffTime(int ms) {
        putInt("notification_off", ms);
    }

    public void setNotificationFlashTimes(int times) {
        putInt("notification_times", times);
    }

    /**
     * packageName is the key, so checking the same app twice keeps one entry with the latest name;
     * unchecking an app that is not stored changes nothing.
     */
    public void setAppChecked(String name, String packageName, boolean checked) {
        if (checked) {
            apps.edit().putString(packageName, name).apply();
        } else {
            apps.edit().remove(packageName).apply();
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getMonitoredApps() {
        // Every entry in the monitored_apps file is a package name mapped to a string, as
        // setAppChecked writes them, which is what the cast relies on.
        return (Map<String, String>) apps.getAll();
    }

    public boolean isFloatEnabled() {
        return prefs.getBoolean("float", false);
    }

    public void setFloatEnabled(boolean enabled) {
        putBoolean("float", enabled);
    }

    public boolean isBootEnabled() {
        return prefs.getBoolean("boot", false);
    }

    public void setBootEnabled(boolean enabled) {
        putBoolean("boot", enabled);
    }

    public boolean isSkipDuringCall() {
        return prefs.getBoolean("skip_call", false);
    }

    public void setSkipDuringCall(boolean skip) {
        putBoolean("skip_call", skip);
    }

    public boolean isSkipWhenScreenOn() {
        return prefs.getBoolean("skip_screen_on", false);
    }

    public void setSkipWhenScreenOn(boolean skip) {
        putBoolean("skip_screen_on", skip);
    }

    public boolean isPowerSaveEnabled() {
        return prefs.getBoolean("power_save", false);
    }

    public void setPowerSaveEnabled(boolean enabled) {
        putBoolean("power_save", enabled);
    }

    /**
     * Battery percent below which nothing flashes while power saving is on.
     */
    public int getPowerSaveLevel() {
        // 20 until set.
        return prefs.getInt("power_save_level", 20);
    }

    public void setPowerSaveLevel(int percent) {
        putInt("power_save_level", percent);
    }

    public boolean isTimeLimitEnabled() {
        return prefs.getBoolean("time_limit", false);
    }

    public void setTimeLimitEnabled(boolean enabled) {
        putBoolean("time_limit", enabled);
    }

    /**
     * The quiet window as TimeUtils.isWithinTimeWindow takes it: {startHour, startMin, endHour,
     * endMin}; 22:00 to 07:00 until set.
     */
    public int[] getTimeLimit() {
        return new int[]{prefs.getInt("time_start_hour", 22), prefs.getInt("time_start_min", 0),
                prefs.getInt("time_end_hour", 7), prefs.getInt("time_end_min", 0)};
    }

    public void setTimeLimitStart(int hour, int minute) {
        // Hour and minute go into one edit, so a read never sees a new hour with the old minute.
        prefs.edit().putInt("time_start_hour", hour).putInt("time_start_min", minute).apply();
    }

    public void setTimeLimitEnd(int hour, int minute) {
        prefs.edit().putInt("time_end_hour", hour).putInt("time_end_min", minute).apply();
    }

    /**
     * The music flash is a trial: it is open until it has been used once.
     */
    public boolean hasMusicFlashAccess() {
        // The flag is stored inverted: false, the default, means access, and nothing here sets it
        // back to false.
        return !prefs.getBoolean("music_flash_used", false);
    }

    public void markMusicFlashUsed() {
        putBoolean("music_flash_used", true);
    }
}
