/*
 * Checks FlashController on its own. With no on duration it gives a steady light (mode ON); with
 * durations it blinks (mode TOGGLE), ends after a repeat count, and stop() always ends with the
 * torch off and mode OFF.
 */
package com.quaratro.ldsg;

import com.quaratro.ldsg.flash.FlashControl;
import com.quaratro.ldsg.flash.FlashController;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FlashControllerTest extends AppTest {

    @Test
    public void steadyLightWhenOnDurationIsZeroAndStopTurnsItOff() throws Exception {
        FlashController controller = new FlashController(app);
        controller.start();
        assertEquals(FlashControl.Mode.ON, controller.getMode());
        awaitTorch(true);
        controller.stop();
        awaitTorch(false);
        // The torch goes dark before the mode is reported, so the mode is read only after a short
        // wait.
        Thread.sleep(50);
        assertEquals(FlashControl.Mode.OFF, controller.getMode());
    }

    @Test
    public void blinksTheRepeatCountThenStops() throws Exception {
        FlashController controller = new FlashController(app);
        controller.setDurations(60, 60);
        controller.setRepeatCount(3);
        controller.start();
        assertEquals(FlashControl.Mode.TOGGLE, controller.getMode());
        assertEquals(3, countFlashes());
        assertFalse(torch());
    }

    @Test
    public void stopEndsEndlessBlinkingAndAStartedControllerIgnoresStart() throws Exception {
        FlashController controller = new FlashController(app);
        controller.setDurations(40, 40);
        controller.start();
        awaitBlinking();
        // After a start, new durations and a second start() are ignored: 0, 0 would mean a steady
        // ON, but the mode stays TOGGLE.
        controller.setDurations(0, 0);
        controller.start();
        assertEquals(FlashControl.Mode.TOGGLE, controller.getMode());
        controller.stop();
        awaitTorch(false);
        assertTorchStaysOff(200);
        assertEquals(FlashControl.Mode.OFF, controller.getMode());
    }
}
