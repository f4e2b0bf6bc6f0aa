/*
 * Keeps the one Application instance in a static field and counts started minus stopped activities
 * through the lifecycle callbacks it registers on itself, so static callers can get a Context and
 * ask whether any screen is visible.
 */
package com.quaratro.ldsg;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application: reachable from receivers and services through getInstance(), and counting the
 * started activities so that isForeground() tells whether the app is in front.
 */
public class FlashCallApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; until then it is null and getContext would throw a NullPointerException.
     */
    private static FlashCallApplication instance;
    /**
     * Switching from activity A to B runs B's onStart before A's onStop, so the count goes 1, 2, 1
     * and never drops to 0 in between.
     */
    private static int startedActivities;

    public static FlashCallApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
