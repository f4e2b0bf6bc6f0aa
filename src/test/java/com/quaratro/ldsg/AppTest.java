/*
 * Base for Robolectric tests of the app. setUpDevice resets the static singletons and flags that
 * survive from one test to the next and installs a fake back camera with a flash. The helpers poll
 * the shadow camera's torch in 5 ms steps, drive the main looper, pop the shadow application's
 * started and stopped service queues, and answer permission requests the way the system would, so
 * subclasses can script a flow end to end.
 */
package com.quaratro.ldsg;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;

import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.flash.FlashControl;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.SmsListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a back camera with a flash in Robolectric's CameraManager, the app's
 * process-wide state cleared between tests, and waits for the torch, which blinks on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The id the fake camera is registered under and that torch() reads.
     */
    protected static final String CAMERA = "0";
    protected Application app;
    private CameraManager cameraManager;

    @Before
    public void setUpDevice() throws Exception {
        // Cleared so the next AppSettings.getInstance binds to this test's application instead of
        // the previous one's.
        setStatic(AppSettings.class, "instance", null);
        // Cleared together with AppSettings so no mode from an earlier test carries over.
        setStatic(FlashController.class, "mode", null);
        CallListenerService.inCall = false;
        LevelListenerService.lowBattery = false;
        // Robolectric has already created the application and run its onCreate, so the instance is
        // set.
        app = FlashCallApplication.getInstance();
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameraManager).addCamera(CAMERA, characteristics);
        // Every media source reports a 500 ms duration and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Ends any blinking a test left running and waits out the longest phase, so that no torch
     * thread outlives its test (the mode is shared by every FlashController).
     */
    @After
    public void stopBlinking() throws Exception {
        setStatic(FlashController.class, "mode", FlashControl.Mode.OFF);
        Thread.sleep(350);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected AppSettings settings() {
        return AppSettings.getInstance(app);
    }

    /**
     * Robolectric knows no torch mode until the app first sets one: that is off.
     */
    protected boolean torch() {
        try {
            return shadowOf(cameraManager).getTorchMode(CAMERA);
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /**
     * Waits up to 2 s for the torch to reach the state.
     */
    protected void awaitTorch(boolean on) throws InterruptedException {
        // 400 polls of 5 ms each; the time spent reading the torch adds a little to the 2 s.
        for (int i = 0; i < 400; i++) {
            if (torch() == on) {
                return;
            }
            Thread.sleep(5);
        }
        fail("torch never turned " + (on ? "on" : "off"));
    }

    /**
     * Blinking: the torch turns on and off and on again.
     */
    protected void awaitBlinking() throws InterruptedException {
        awaitTorch(true);
        awaitTorch(false);
        awaitTorch(true);
    }

    /**
     * The torch stays off for the given time.
     */
    protected void assertTorchStaysOff(long ms) throws InterruptedException {
        // ms / 5 polls: 100 ms gives 20 checks, and anything below 5 ms checks nothing.
        for (long i = 0; i < ms / 5; i++) {
            if (torch()) {
                fail("the torch turned on");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Counts the flashes, watching for up to 3 s, until the controller is back to OFF.
     */
    protected int countFlashes() throws InterruptedException {
        FlashController controller = new FlashController(app);
        int flashes = 0;
        boolean wasOn = false;
        // The mode is read from a fresh controller because every controller shares it; the loop
        // ends early once it is OFF.
        for (int i = 0; i < 600 && controller.getMode() != FlashControl.Mode.OFF; i++) {
            boolean on = torch();
            // Counts rising edges only: on, on, off, on is 2 flashes. A flash shorter than one 5
            // ms poll can be missed.
            if (on && !wasOn) {
                flashes++;
            }
            wasOn = on;
            Thread.sleep(5);
        }
        // Fails when 600 polls pass without the mode returning to OFF.
        assertEquals(FlashControl.Mode.OFF, controller.getMode());
        return flashes;
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, such as broadcast deliveries, without
        // moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due, for delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected Intent nextStartedService(Class<?> service) {
        // Pops the next entry, so calls must follow the order in which the app started services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected void assertStopped(Class<?> service) {
        // Consumes the stopped-service queue up to the match; stops queued before it are
        // discarded.
        for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService()) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return;
            }
        }
        fail(service.getSimpleName() + " was not stopped");
    }

    /**
     * Runs the BaseFlashService that the app just started, as Android would.
     */
    protected ServiceController<BaseFlashService> runStartedFlashService(int type) {
        Intent intent = nextStartedService(BaseFlashService.class);
        // A missing extra reads as 0.
        assertEquals(type, intent.getIntExtra("extra_flash_type", 0));
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(BaseFlashService.class, intent).create().startCommand(0, 1);
    }

    /**
     * An SMS arrives with the SMS flash on; the flash service that it starts has run its 3 flashes.
     */
    protected ServiceController<BaseFlashService> runSmsFlash() throws InterruptedException {
        settings().setSmsFlashOpen(true);
        Robolectric.buildService(SmsListenerService.class).create();
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // The broadcast is queued on the main looper; idling delivers it, so the flash service has
        // been started before it is looked for.
        idle();
        // 2 is the type the SMS path passes.
        ServiceController<BaseFlashService> flash = runStartedFlashService(2);
        // 3 is the default flash count, since only the SMS switch was set.
        assertEquals(3, countFlashes());
        return flash;
    }

    protected void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
    }

    /**
     * MainActivity with the call screen's phone-state question granted and the services started
     * so far cleared.
     */
    protected MainActivity openMain(Intent intent) {
        MainActivity main = MainActivityTest.startMain(intent);
        answerPermissionRequest(main, true);
        shadowOf(app).clearStartedServices();
        return main;
    }

    /**
     * Answers the activity's last permission request as the system does once the user chose.
     */
    protected void answerPermissionRequest(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                // Granted before the result is dispatched, so permission checks inside the result
                // handlers already see it.
                grant(request.requestedPermissions[i]);
            }
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The Activity method the framework calls with the user's answer; calling it routes the
        // result to whoever asked, fragment or activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick runs the listener synchronously; idle then runs what it posted.
        view.performClick();
        idle();
    }
}
