/*
 * Tests for the preference page, opened with page extra 4. Each switch is clicked, then the stored
 * setting and the listener service started or stopped are checked. SMS first requests RECEIVE_SMS
 * and opens only on grant. Power save starts LevelListenerService and stores the seek bar's level.
 * The time limit stores the start and end chosen in two time pickers.
 */
package com.quaratro.ldsg;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.SmsListenerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PREFERENCE page stores what the services read.
 */
public class PreferenceScreenTest extends AppTest {

    @Test
    public void smsSwitchAsksForSmsAndOnGrantStartsTheListener() {
        MainActivity main = openMain(new Intent().putExtra("page", 4));
        click(main, R.id.sw_sms);
        // Until the request is answered, the setting stays closed; only a grant opens it and
        // starts SmsListenerService.
        assertFalse(settings().getSmsFlash().isOpen());
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        answerPermissionRequest(main, true);
        assertTrue(settings().getSmsFlash().isOpen());
        nextStartedService(SmsListenerService.class);

        // Switching off closes the setting and stops the service.
        click(main, R.id.sw_sms);
        assertFalse(settings().getSmsFlash().isOpen());
        assertStopped(SmsListenerService.class);
    }

    @Test
    public void skipRulesAreStored() {
        MainActivity main = openMain(new Intent().putExtra("page", 4));
        click(main, R.id.sw_skip_call);
        click(main, R.id.sw_skip_screen);
        assertTrue(settings().isSkipDuringCall());
        assertTrue(settings().isSkipWhenScreenOn());

        click(main, R.id.sw_power_save);
        assertTrue(settings().isPowerSaveEnabled());
        nextStartedService(LevelListenerService.class);
        SeekBar level = main.findViewById(R.id.seek_power_level);
        // Dragging to the middle stores the progress as the level and shows it with a trailing %
        // in tv_power_level.
        CallScreenTest.drag(level, 0.5f);
        assertEquals(level.getProgress(), settings().getPowerSaveLevel());
        assertEquals(level.getProgress() + "%", ((TextView) main.findViewById(R.id.tv_power_level)).getText().toString());
        click(main, R.id.sw_power_save);
        assertStopped(LevelListenerService.class);

        click(main, R.id.sw_time_limit);
        assertTrue(settings().isTimeLimitEnabled());
        click(main, R.id.tv_time_start);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The window 23:15 to 06:05 crosses midnight; getTimeLimit returns {startHour,
        // startMinute, endHour, endMinute}, here {23, 15, 6, 5}.
        picker.updateTime(23, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(main, R.id.tv_time_end);
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new int[]{23, 15, 6, 5}, settings().getTimeLimit());
        assertEquals("23:15", ((TextView) main.findViewById(R.id.tv_time_start)).getText().toString());
    }
}
