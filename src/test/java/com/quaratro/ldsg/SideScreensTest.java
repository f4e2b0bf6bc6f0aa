/*
 * Tests for the side-menu screens. open starts the activity with an empty intent and clicks a menu
 * item. The float switch must follow the overlay permission, re-checked when the system screen
 * returns, and start or stop FloatWindowService; the boot switch is only stored. The Help
 * translate screen's email button must build a mailto intent addressed to the feedback string.
 */
package com.quaratro.ldsg;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.FloatWindowService;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens of the side menu: Settings and Help translate.
 */
public class SideScreensTest extends AppTest {

    private MainActivity open(int menuItem) {
        MainActivity main = openMain(new Intent());
        click(main, menuItem);
        return main;
    }

    @Test
    public void floatSwitchAsksForTheOverlayAndFollowsItsResultBootSwitchIsStored() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = open(R.id.menu_settings);
        CompoundButton floatSwitch = main.findViewById(R.id.sw_float);
        floatSwitch.performClick();
        // With overlays denied, the click leaves the switch off and starts the system overlay
        // screen for this package, for a result.
        assertFalse(floatSwitch.isChecked());
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is 0, yet the switch turns on, because the permission is read again on
        // return; FloatWindowService then starts.
        shadowOf(main).receiveResult(overlay, 0, null);
        idle();
        assertTrue(floatSwitch.isChecked());
        assertTrue(settings().isFloatEnabled());
        nextStartedService(FloatWindowService.class);

        // Turning the switch off stores false and stops the service.
        floatSwitch.performClick();
        assertFalse(settings().isFloatEnabled());
        assertStopped(FloatWindowService.class);

        click(main, R.id.sw_boot);
        assertTrue(settings().isBootEnabled());
    }

    @Test
    public void sendEmailOpensAMailComposerToTheFeedbackAddress() {
        MainActivity main = open(R.id.menu_translate);
        click(main, R.id.img_send_email);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
        // The subject must contain the app name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.getString(R.string.app_name)));
    }
}
