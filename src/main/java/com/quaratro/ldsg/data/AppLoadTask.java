/*
 * Runs on AsyncTask. The constructor reads the PackageManager and a snapshot of the monitored apps
 * on the caller's thread. doInBackground builds and sorts the list off the main thread, and
 * onPostExecute hands it to the callback.
 */
package com.quaratro.ldsg.data;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.quaratro.ldsg.bean.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Lists the installed apps that have a launcher activity, sorted by name and checked where they
 * are monitored, in the background; the callback gets the list on the main thread.
 */
public class AppLoadTask extends AsyncTask<Void, Void, List<AppInfo>> {

    public interface AppLoadCallback {
        void onAppsLoaded(List<AppInfo> applications);
    }

    private final PackageManager packageManager;
    private final Map<String, String> monitoredApps;
    private final AppLoadCallback callback;

    public AppLoadTask(Activity activity, AppLoadCallback callback) {
        this.packageManager = activity.getPackageManager();
        // Read once here, so apps checked or unchecked after the task is created are not reflected
        // in its result.
        this.monitoredApps = AppSettings.getInstance(activity).getMonitoredApps();
        this.callback = callback;
    }

    @Override
    protected List<AppInfo> doInBackground(Void... voids) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        // One entry per launcher activity: a package with two launcher activities appears twice.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // check is true when the package is a key of the monitored map; the name stored there
            // is not used, the label comes from the package manager.
            apps.add(new AppInfo(info.loadLabel(packageManager).toString(), packageName,
                    info.loadIcon(packageManager), monitoredApps.containsKey(packageName)));
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Case-insensitive, so "apple" comes before "Banana".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return apps;
    }

    @Override
    protected void onPostExecute(List<AppInfo> apps) {
        // Runs on the main thread, so the callback can update views directly.
        callback.onAppsLoaded(apps);
    }
}
