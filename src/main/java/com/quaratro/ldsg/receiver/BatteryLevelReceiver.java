/*
 * Turns battery-change broadcasts into the shared LevelListenerService.lowBattery flag, which
 * BaseFlashService checks before flashing. Nothing is updated unless power saving is enabled in
 * settings, and only ACTION_BATTERY_CHANGED intents are used.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.service.LevelListenerService;

public class BatteryLevelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //初始化  设置内容
        AppSettings settings = AppSettings.getInstance(FlashCallApplication.getInstance());
        if (!settings.isPowerSaveEnabled()) {
            return;
        }

        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {

            int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Integer percentage of level over scale: level 37 on scale 100 gives 37, and level 20
            // on scale 50 gives 40.
            int percent = current * 100 / total;

            // The low flag is set only strictly between 0 and the configured level. With a level
            // of 20, a reading of 15 sets it, while 20 or a reading of 0 clears it.
            if (percent > 0 && percent < settings.getPowerSaveLevel()) {
                Logger.debug("电池省电范围内");
                LevelListenerService.lowBattery = true;
            } else {
                Logger.debug("非电池省电范围内");
                LevelListenerService.lowBattery = false;
            }
        }
    }
}
