/*
 * Checks that outside events start flash services only when their setting is on, using Robolectric
 * service controllers and broadcasts. A listener service is created so that its receiver exists, a
 * broadcast is sent, idle() lets it run, and the service intent the listener started is then run
 * as a flash. Calls are tested from ringing through answering and hanging up, and SMS and
 * notifications by their blink counts. Battery level, boot restarts and push logging are checked
 * without any flash. The static CallListenerService.inCall and LevelListenerService.lowBattery
 * flags carry state between broadcasts, so each test reads them right after idle().
 */
package com.quaratro.ldsg;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.quaratro.ldsg.firebase.MyFirebaseMessagingService;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.NotificationCollectorMonitorService;
import com.quaratro.ldsg.service.NotificationService;
import com.quaratro.ldsg.service.SmsListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The flashes that come from outside the app: calls, SMS, notifications, battery, boot, push.
 */
public class BackgroundFlashTest extends AppTest {

    /**
     * Builds the broadcast the phone sends on a call state change; the state string goes in
     * EXTRA_STATE, where the call listener reads it.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void ringingBlinksUntilAnsweredWhichMarksTheCall() throws Exception {
        // The call setting must be on before the listener sees the ring, or no flash service is
        // started (see the next test).
        settings().setCallFlashOpen(true);
        ServiceController<CallListenerService> listener = Robolectric.buildService(CallListenerService.class).create();
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        // The argument 1 is the call flash type, the same value the ringing intent carries in
        // extra_flash_type (checked in aCallAfterAnSmsFlashStillBlinks).
        ServiceController<BaseFlashService> flash = runStartedFlashService(1);
        awaitBlinking();

        // Answering must both mark the call and ask the flash service to stop.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        assertTrue(CallListenerService.inCall);
        assertStopped(BaseFlashService.class);
        // The controller's lifecycle is driven by hand, so destroy runs the teardown that turns
        // the torch off; only after that can awaitTorch(false) succeed.
        flash.destroy();
        awaitTorch(false);

        // Hanging up ends the call; once the listener is gone, ringing starts nothing.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertFalse(CallListenerService.inCall);
        // Destroying the listener removes its receiver, so the next ring reaches nothing and no
        // service is started.
        listener.destroy();
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ringingWithTheCallFlashOffStartsNothing() {
        Robolectric.buildService(CallListenerService.class).create();
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theTorchStaysOnForTheOnTimeAndOffForTheOffTime() throws Exception {
        settings().setCallFlashOpen(true);
        settings().setCallOnTime(150);
        settings().setCallOffTime(30);
        // The flash service is started straight from an intent with type 1, without a listener.
        // With 150 ms on and 30 ms off, the torch should be lit for 150 of every 180 ms.
        Robolectric.buildService(BaseFlashService.class, new Intent().putExtra("extra_flash_type", 1)).create().startCommand(0, 1);
        awaitTorch(true);
        int on = 0;
        // 120 samples 5 ms apart cover about 600 ms, over three cycles; about 83% of them, roughly
        // 100, should see the torch on. The bar of 80 leaves room for timer jitter.
        for (int i = 0; i < 120; i++) {
            on += torch() ? 1 : 0;
            Thread.sleep(5);
        }
        assertTrue("on " + on + " of 120 samples", on > 80);
    }

    @Test
    public void smsBlinksTheSmsTimes() throws Exception {
        settings().setSmsFlashOpen(true);
        ServiceController<SmsListenerService> listener = Robolectric.buildService(SmsListenerService.class).create();
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        idle();
        runStartedFlashService(2);
        // An SMS flash ends on its own after a fixed count, here 3, and leaves the torch off.
        assertEquals(3, countFlashes());
        assertFalse(torch());

        // The setting is read on each message, so turning it off while the listener still runs is
        // enough to start nothing.
        settings().setSmsFlashOpen(false);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        listener.destroy();
    }

    @Test
    public void aCallAfterAnSmsFlashStillBlinks() throws Exception {
        settings().setCallFlashOpen(true);
        Robolectric.buildService(CallListenerService.class).create();
        ServiceController<BaseFlashService> flash = runSmsFlash();

        // The call reaches the same service instance, whose controller ran the SMS count down.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        // The ringing intent is taken from the started list so that it can be given to the
        // existing controller rather than to a new service.
        Intent ringing = nextStartedService(BaseFlashService.class);
        assertEquals(1, ringing.getIntExtra("extra_flash_type", 0));
        // startId 2 on the same instance that ran the SMS flash; the test needs blinking even
        // though that instance already finished a counted run.
        flash.withIntent(ringing).startCommand(0, 2);
        awaitBlinking();
    }

    /**
     * A posted notification whose package name is used both as its package and as its op package,
     * with id 1, uid 1000, no tag, an empty Notification and the current user.
     */
    private static StatusBarNotification posted(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, 1000, 0,
                new Notification(), Process.myUserHandle(), null, 0L);
    }

    @Test
    public void aCheckedAppsNotificationBlinksTheNotificationTimes() throws Exception {
        settings().setNotificationFlashOpen(true);
        settings().setNotificationFlashTimes(2);
        // Only checked packages may flash. "com.example.other" is never checked, so its
        // notification must start nothing.
        settings().setAppChecked("Chat", "com.example.chat", true);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        service.onNotificationPosted(posted("com.example.other"));
        assertNull(shadowOf(app).getNextStartedService());

        service.onNotificationPosted(posted("com.example.chat"));
        // Type 3 is the notification flash. Its count follows setNotificationFlashTimes(2) rather
        // than the SMS count of 3.
        runStartedFlashService(3);
        assertEquals(2, countFlashes());

        settings().setNotificationFlashOpen(false);
        service.onNotificationPosted(posted("com.example.chat"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMonitorServiceLeavesTheListenerEnabled() {
        Robolectric.buildService(NotificationCollectorMonitorService.class).create();
        // The monitor service must leave NotificationService explicitly enabled in the package
        // manager, not just in its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NotificationService.class)));
    }

    /**
     * The scale is 200, not 100, so the listener must turn level and scale into a percentage: 38
     * gives 19%, 40 gives 20%.
     */
    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200);
    }

    @Test
    public void aBatteryBelowThePowerSaveLevelIsLow() {
        settings().setPowerSaveEnabled(true);
        settings().setPowerSaveLevel(20);
        ServiceController<LevelListenerService> listener = Robolectric.buildService(LevelListenerService.class).create();
        // 19% is below the power save level of 20, so lowBattery is set; at exactly 20% it is
        // cleared, so the test is strictly below.
        app.sendBroadcast(battery(38));
        idle();
        assertTrue(LevelListenerService.lowBattery);
        app.sendBroadcast(battery(40));
        idle();
        assertFalse(LevelListenerService.lowBattery);

        // With power saving off the level is not followed.
        settings().setPowerSaveEnabled(false);
        // 10 of 200 is 5%, well below the level, yet the flag stays false because the setting is
        // off.
        app.sendBroadcast(battery(10));
        idle();
        assertFalse(LevelListenerService.lowBattery);
        listener.destroy();
    }

    @Test
    public void bootRestartsEachEnabledListenerWhosePermissionIsHeld() {
        settings().setCallFlashOpen(true);
        settings().setSmsFlashOpen(true);
        settings().setPowerSaveEnabled(true);
        // Only READ_PHONE_STATE is granted, so of the three enabled listeners just the call
        // listener and the battery listener, which needs no permission here, may start.
        grant(Manifest.permission.READ_PHONE_STATE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull("boot start is off", shadowOf(app).getNextStartedService());

        settings().setBootEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The services must start in this order: call listener, then battery listener, and nothing
        // after.
        nextStartedService(CallListenerService.class);
        // No RECEIVE_SMS: the SMS listener stays off.
        nextStartedService(LevelListenerService.class);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushMessagesAreLogged() {
        // "from" is the sender, "promo" is a custom data pair, and "gcm.notification.body" carries
        // the notification body. A second intent with message_type deleted_messages drives the
        // deleted messages callback.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-42")
                .putExtra("promo", "spring").putExtra("gcm.notification.body", "Hello");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message_type", "deleted_messages")).create().startCommand(0, 2);
        StringBuilder log = new StringBuilder();
        // Both services log under the same tag, so their lines are joined and searched as one
        // text, which also shows up in the failure message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyFirebaseMessagingService.TAG)) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("onMessageReceived From: sender-42"));
        assertTrue(log.toString(), log.toString().contains("{promo=spring}"));
        // The body is logged right after the word "Body" with no separator, hence the joined
        // string.
        assertTrue(log.toString(), log.toString().contains("Body" + "Hello"));
        assertTrue(log.toString(), log.toString().contains("onDeletedMessages"));
    }
}
