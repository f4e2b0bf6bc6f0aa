/*
 * Tests for the rules that make BaseFlashService skip a call flash, and for TimeUtils' time window
 * and day checks. Every test starts with call flash open and the screen on, then turns on one
 * rule. assertCallFlash starts a fresh service with flash type 1 and waits for the torch, or
 * checks that it stays off. setLocalTime fakes the clock by replacing the default time zone, and
 * restoreZone puts the saved zone back after each test.
 */
package com.quaratro.ldsg;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.util.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under which BaseFlashService flashes nothing, and the time window they rest on.
 */
public class SkipRulesTest extends AppTest {
    /**
     * The default zone saved before each test, because setLocalTime replaces the JVM-wide default.
     */
    private TimeZone zone;

    @Before
    public void callFlashOn() {
        zone = TimeZone.getDefault();
        settings().setCallFlashOpen(true);
        // A lit screen is the baseline, so only the screen rule's own switch decides whether
        // screen-on skips the flash.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Makes the local time hour:minute (and 30 s) by choosing the time zone.
     */
    private static void setLocalTime(int hour, int minute) {
        // Example: if UTC reads 10:00:00 (36,000,000 ms into the day), then target 23:15:30 is
        // 83,730,000 ms, and the offset is 47,730,000 ms (+13:15:30), so local time reads
        // 23:15:30. With UTC at 23:00 and target 12:00, the offset is −11 h.
        long day = 24 * 3600 * 1000L;
        // The extra 30 s keeps the check away from the minute boundary while the test runs.
        long target = (hour * 60 + minute) * 60000L + 30000;
        TimeZone.setDefault(new SimpleTimeZone((int) (target - System.currentTimeMillis() % day), "test"));
    }

    private void assertCallFlash(boolean flashes) throws Exception {
        // Each call builds a new service and sends it one command with start id 1.
        Robolectric.buildService(BaseFlashService.class, new Intent().putExtra("extra_flash_type", 1)).create().startCommand(0, 1);
        if (flashes) {
            awaitTorch(true);
        } else {
            // A skipped flash must keep the torch off for the whole 300 ms.
            assertTorchStaysOff(300);
        }
    }

    @Test
    public void skipDuringCall() throws Exception {
        // The static flag stands in for an ongoing call; the same state flashes once the rule is
        // turned off.
        CallListenerService.inCall = true;
        settings().setSkipDuringCall(true);
        assertCallFlash(false);
        settings().setSkipDuringCall(false);
        assertCallFlash(true);
    }

    @Test
    public void skipWhileTheScreenIsOn() throws Exception {
        settings().setSkipWhenScreenOn(true);
        assertCallFlash(false);
    }

    @Test
    public void skipBelowThePowerSaveLevel() throws Exception {
        settings().setPowerSaveEnabled(true);
        // The static flag marks the battery as low.
        LevelListenerService.lowBattery = true;
        assertCallFlash(false);
    }

    @Test
    public void skipInTheQuietTimeOnly() throws Exception {
        settings().setTimeLimitEnabled(true);
        settings().setTimeLimitStart(22, 0);
        settings().setTimeLimitEnd(7, 0);
        // 23:15 falls inside the 22:00–07:00 window, so the flash is skipped; 12:00 falls outside,
        // so it flashes.
        setLocalTime(23, 15);
        assertCallFlash(false);
        setLocalTime(12, 0);
        assertCallFlash(true);
    }

    @Test
    public void timeWindowExcludesItsBoundaryMinutes() {
        // Both boundary minutes are excluded: 8:30 and 17:45 are outside, while 8:31 and 17:44 are
        // inside.
        int[] window = {8, 30, 17, 45};
        int[][] times = {{8, 30}, {8, 31}, {12, 0}, {17, 44}, {17, 45}, {7, 59}, {18, 0}};
        boolean[] within = {false, true, true, true, false, false, false};
        for (int i = 0; i < times.length; i++) {
            setLocalTime(times[i][0], times[i][1]);
            assertEquals(times[i][0] + ":" + times[i][1], within[i], TimeUtils.isWithinTimeWindow(window));
        }
        // A window within one hour ends at its end minute too.
        int[] sameHour = {8, 10, 8, 40};
        // 8:20 lies within 8:10–8:40, and 8:50 lies after it.
        setLocalTime(8, 20);
        assertTrue(TimeUtils.isWithinTimeWindow(sameHour));
        setLocalTime(8, 50);
        assertFalse(TimeUtils.isWithinTimeWindow(sameHour));
    }

    @Test
    public void timeWindowPastMidnight() {
        // The window crosses midnight: 0:00 through 6:59 count as inside, and 22:00 and 7:00 are
        // both excluded.
        int[] window = {22, 0, 7, 0};
        int[][] times = {{22, 0}, {22, 1}, {23, 59}, {0, 0}, {3, 0}, {6, 59}, {7, 0}, {12, 0}};
        boolean[] within = {false, true, true, true, true, true, false, false};
        for (int i = 0; i < times.length; i++) {
            setLocalTime(times[i][0], times[i][1]);
            assertEquals(times[i][0] + ":" + times[i][1], within[i], TimeUtils.isWithinTimeWindow(window));
        }
    }

    @Test
    public void dayEnabledReadsTodaysEntryFromSunday() {
        // getDayOfWeek runs from Monday 1 to Sunday 7, and % 7 turns Sunday into 0, so the array
        // is indexed from Sunday; Wednesday, 3, reads week[3].
        int today = LocalDate.now().getDayOfWeek().getValue() % 7;
        String[] week = {"0", "0", "0", "0", "0", "0", "0"};
        assertFalse(TimeUtils.isDayEnabled(week));
        week[today] = "1";
        assertTrue(TimeUtils.isDayEnabled(week));
    }
}
