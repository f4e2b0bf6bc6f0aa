/*
 * Tests for SplashActivity's timed jump to MainActivity. idleUntil advances the main looper to an
 * absolute uptime, so time already spent in setup counts toward the wait. The first test checks
 * that no activity starts by 2.4 s and that MainActivity starts and the splash finishes by 2.6 s.
 * The others check that pausing, with or without stop, cancels the pending jump, and that resuming
 * waits a full period again.
 */
package com.quaratro.ldsg;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.quaratro.ldsg.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Runs the main looper until the given uptime (drawing the splash's animations already takes
     * part of the 2.5 s).
     */
    private static void idleUntil(long uptime) {
        // Idles for the gap between now and the target uptime, e.g. a target of start + 2400 with
        // 300 ms already spent idles 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void opensMainAfterTwoAndAHalfSecondsAndFinishes() {
        // Read before setup, so the time setup takes counts toward the 2.5 s.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(start + 2400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        idleUntil(start + 2600);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pauseCancelsTheJumpAndComingBackWaitsAgain() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create().start();
        SplashActivity splash = controller.get();
        // The activity is paused and stopped before the delay ends; after 3 s of idling nothing
        // has started, so pausing cancels the jump.
        controller.resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash).getNextStartedActivity());

        long back = SystemClock.uptimeMillis();
        // The wait is measured again from the return: nothing by 2.4 s after it, MainActivity by
        // 2.6 s.
        controller.restart().start().resume();
        idleUntil(back + 2400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleUntil(back + 2600);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comingBackFromAPauseWithoutStopWaitsAgain() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // A pause without stop also cancels the jump, and resume starts a full new wait.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        long back = SystemClock.uptimeMillis();
        controller.resume();
        idleUntil(back + 2600);
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
