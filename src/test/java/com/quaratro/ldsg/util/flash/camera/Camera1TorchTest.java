/*
 * Tests Camera1Torch with the Robolectric camera shadow. The private camera field is read through
 * held, to check that the torch holds a camera only while lit. Disabling with nothing held
 * succeeds. On a camera that lacks torch mode, enabling sets FLASH_MODE_ON. Disabling sets
 * FLASH_MODE_OFF, releases the camera and clears the field.
 */
package com.quaratro.ldsg.util.flash.camera;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy camera's torch, used below API 21.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera1TorchTest {

    private static Camera held(Camera1Torch torch) {
        // Null while no camera is held.
        return ReflectionHelpers.getField(torch, "camera");
    }

    @Test
    public void disableTurnsTheFlashOffAndReleasesTheCamera() {
        Camera1Torch torch = new Camera1Torch();
        // Disabling before anything was enabled still returns true and leaves no camera held.
        assertTrue(torch.disableTorch());
        assertNull(held(torch));

        // A camera without torch mode lights its flash with FLASH_MODE_ON.
        shadowOf(Camera.open().getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        // With only OFF and ON supported, enabling must choose FLASH_MODE_ON.
        assertTrue(torch.enableTorch());
        Camera camera = held(torch);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        // Disabling sets the mode to OFF on the same camera, then releases it and drops the
        // reference.
        assertTrue(torch.disableTorch());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(held(torch));
    }
}
