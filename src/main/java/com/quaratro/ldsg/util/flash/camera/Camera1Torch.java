/*
 * Turns the flash on and off through the legacy Camera API, keeping the opened camera and its
 * parameters between calls. enableTorch opens the camera, picks a flash mode and starts a preview.
 * disableTorch switches the flash off if that mode is still set and then releases the camera,
 * opening one first if none is held. Failures are caught and reported as false.
 */
package com.quaratro.ldsg.util.flash.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.TextUtils;

import java.util.List;

class Camera1Torch {

    private Camera camera;
    private Camera.Parameters parameters;

    /**
     * Camera.open with no id opens the first back-facing camera. Errors are printed and swallowed,
     * and callers then test camera for null.
     */
    private void openCamera() {
        try {
            camera = Camera.open();
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean enableTorch() {
        try {
            openCamera();
            if (camera == null) {
                return false;
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Prefers torch mode, then ON. When the device reports no supported modes, torch is
            // set anyway; when it lists neither mode, the current mode is left as it was.
            if (flashModes != null && flashModes.size() > 0) {
                if (!flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
            // The preview streams into an off-screen texture, since no view is shown.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
        } catch (Exception e) {
            // A camera opened here is not left held when it can't be set up.
            if (camera != null) {
                camera.release();
                camera = null;
                parameters = null;
            }
            return false;
        }
        return true;
    }

    /**
     * Turns off torch mode, or the ON mode that enableTorch falls back to, and releases the camera
     * in any mode.
     */
    boolean disableTorch() {

        if (camera == null)
            openCamera();
        if (camera == null)
            return false;
        if (parameters == null)
            return false;
        // Reads the cached parameters. It therefore sees the mode enableTorch set, or the camera's
        // reported mode when the camera was just opened here.
        String flashMode = parameters.getFlashMode();
        if (TextUtils.equals(flashMode, Camera.Parameters.FLASH_MODE_TORCH)
                || TextUtils.equals(flashMode, Camera.Parameters.FLASH_MODE_ON)) {
            try {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                parameters = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                try {
                    if (camera != null) {

                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                        parameters = null;
                    }
                } catch (Exception e2) {
                    return false;
                }
            }
        } else {
            camera.release();
            camera = null;
            parameters = null;
        }
        return true;
    }
}
