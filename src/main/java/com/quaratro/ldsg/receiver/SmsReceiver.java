/*
 * Starts an SMS flash whenever an SMS_RECEIVED broadcast arrives while SMS flash is open in
 * settings. It starts BaseFlashService with flash type 2, whose runFlashMode applies the SMS on,
 * off and repeat settings. That method can still drop the flash during a call, with the screen on,
 * on low battery or inside the time-limit window.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.service.BaseFlashService;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //初始化  设置内容
        AppSettings settings = AppSettings.getInstance(FlashCallApplication.getInstance());
        if (!settings.getSmsFlash().isOpen()) {
            return;
        }

        String action = intent.getAction();
        if (action != null && action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            //短信息获取
            Logger.error("onReceive: sms");
            startFlashForSms(context);
        }
    }

    public void startFlashForSms(Context context) {
        Intent flashIntent = new Intent(context, BaseFlashService.class);
        flashIntent.putExtra("extra_flash_type", 2);
        context.startService(flashIntent);
    }
}
