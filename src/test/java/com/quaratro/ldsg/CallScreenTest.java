/*
 * Checks the call flash screen inside MainActivity: it asks for READ_PHONE_STATE, and on grant it
 * stores the switch and starts CallListenerService. A permanent denial sends the user to the app's
 * system settings. Returning from there re-reads the permission, whatever the result code. The
 * seek bars store their progress as the on and off times, and the preview button toggles a blink.
 * drag() drives the seek bars with real touch events, so progress follows the touch position
 * rather than a setProgress call.
 */
package com.quaratro.ldsg;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.ui.FlashCallFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallScreenTest extends AppTest {

    /**
     * A finger put down at the seek bar's left end and lifted at the given share of its width.
     */
    static void drag(SeekBar bar, float share) {
        // The touch stays on the bar's vertical middle. x is the left padding plus the share of
        // the track between the paddings; a 100 px bar with no padding and share 0.6 gives x = 60.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * share;
        long down = SystemClock.uptimeMillis();
        // The finger goes down at x = 1, the left end, then moves to x and is lifted there 100 ms
        // after going down, so the bar treats it as a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theScreenAsksForThePhoneStateAndOnGrantStoresTheSwitchAndStartsTheListener() {
        MainActivity main = MainActivityTest.startMain(new Intent());
        CompoundButton callSwitch = main.findViewById(R.id.sw_call);
        // The permission request is made as soon as the screen opens, before the switch is
        // touched, and the setting stays off until it is answered.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(settings().getCallFlash().isOpen());

        answerPermissionRequest(main, true);
        assertTrue(callSwitch.isChecked());
        assertTrue(settings().getCallFlash().isOpen());
        nextStartedService(CallListenerService.class);

        // Turning the switch off both clears the stored setting and stops the listener.
        callSwitch.performClick();
        assertFalse(settings().getCallFlash().isOpen());
        assertStopped(CallListenerService.class);
    }

    @Test
    public void aPermanentDenialLeadsToTheAppSettingsWhoseResultIsReadBack() {
        MainActivity main = MainActivityTest.startMain(new Intent());
        CompoundButton callSwitch = main.findViewById(R.id.sw_call);
        answerPermissionRequest(main, false);
        assertFalse(callSwitch.isChecked());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settingsScreen = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.getAction());

        grant(Manifest.permission.READ_PHONE_STATE);
        // The result code is RESULT_CANCELED, yet the switch turns on, so the screen decides by
        // checking the permission again, which was granted just before.
        shadowOf(main).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(callSwitch.isChecked());
        assertTrue(settings().getCallFlash().isOpen());
        nextStartedService(CallListenerService.class);
    }

    @Test
    public void seekBarsStoreMillisecondsAndPreviewBlinksThemUntilPressedAgain() throws Exception {
        MainActivity main = MainActivityTest.startMain(new Intent());
        View page = MainActivityTest.find(main.getSupportFragmentManager(), FlashCallFragment.class).getView();
        SeekBar on = page.findViewById(R.id.seek_call_on);
        drag(on, 0.6f);
        assertNotEquals(300, on.getProgress());
        // The stored on time must equal whatever progress the drag produced, so the bar's values
        // are taken as milliseconds directly.
        assertEquals(on.getProgress(), settings().getCallFlash().getOnTime());
        drag((SeekBar) page.findViewById(R.id.seek_call_off), 0.1f);
        assertEquals(((SeekBar) page.findViewById(R.id.seek_call_off)).getProgress(), settings().getCallFlash().getOffTime());

        View preview = page.findViewById(R.id.tv_flash_preview);
        preview.performClick();
        assertTrue(preview.isSelected());
        awaitBlinking();
        // A second press must stop the preview and keep the torch dark for 300 ms afterwards, not
        // just between blinks.
        preview.performClick();
        assertFalse(preview.isSelected());
        awaitTorch(false);
        assertTorchStaysOff(300);

        page.findViewById(R.id.tv_flash_done).performClick();
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
    }
}
