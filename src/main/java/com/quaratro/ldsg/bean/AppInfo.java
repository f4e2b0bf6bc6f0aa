/*
 * Holds an app's label, package name and icon, fixed at construction, plus a check flag that
 * setCheck can flip afterwards; AppLoadTask fills check from the monitored apps.
 */
package com.quaratro.ldsg.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the notification grid; check is whether its notifications flash.
 */
public class AppInfo {
    private final String name;
    private final String packageName;
    private final Drawable icon;
    /**
     * Mutable, unlike the other fields; changing it does not write to AppSettings.
     */
    private boolean check;

    public AppInfo(String name, String packageName, Drawable icon, boolean check) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
