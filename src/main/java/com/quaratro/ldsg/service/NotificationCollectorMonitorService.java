/*
 * Resets the notification listener whenever this service is created, by flipping
 * NotificationService's component off and back on. onStartCommand returns START_STICKY, so if the
 * system restarts the service after killing it, onCreate runs again and repeats the toggle.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

public class NotificationCollectorMonitorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refreshListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    private void refreshListener(){
        toggleNotificationComponent();
    }

    /**
     * 先禁用再启用通知监听组件
     */
    private void toggleNotificationComponent(){
        ComponentName componentName = new ComponentName(this, NotificationService.class);
        PackageManager packageManager = getPackageManager();
        // DONT_KILL_APP keeps the app's process alive while the component state changes. The two
        // calls must run in this order so the component ends up enabled.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
