/*
 * Controls the flash through the camera2 API by one of two paths. On Android M and later, except
 * for the one manufacturer checked, enableTorch and disableTorch call CameraManager.setTorchMode
 * on the first back-facing camera with a flash. Otherwise they flip torchEnabled, and a background
 * thread runs a step machine. Each updateTask run performs one step (open the camera, create a
 * capture session on an off-screen surface, send one torch capture request), and each asynchronous
 * callback posts the next update. Turning off closes everything. The step state is guarded by this
 * object's lock.
 */
package com.quaratro.ldsg.util.flash.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Torch {

    /**
     * The desired state for the step path. It changes only through setTorchState and is read under
     * the lock by applyCaptureRequest.
     */
    private boolean torchEnabled;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest captureRequest;
    private CaptureRequest.Builder requestBuilder;
    private SurfaceTexture surfaceTexture; // target
    private Surface surface; // wrap SurfaceTexture as a Surface
    private Handler backgroundHandler;
    private Context context;
    /**
     * Cached after the first successful lookup. It stays null, and the lookup repeats on each
     * call, while no flash camera is found.
     */
    private String cameraId;

    Camera2Torch(Context context) {
        this.context = context;
        initCameraManager(context);
    }

    /**
     * Keeps a size no larger than the current pick in both width and height. From 1920x1080,
     * 640x480 and 320x240 it returns 320x240; from 640x480 followed by 480x640 it keeps the first.
     */
    private Size chooseOutputSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("doesn't support any outputSize");
        }
        Size smallest = sizes[0];
        for (Size s : sizes) {
            if (smallest.getWidth() >= s.getWidth() && smallest.getHeight() >= s.getHeight()) {
                smallest = s;
            }
        }
        return smallest;

    }

    private void initCameraManager(Context context) {

        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            applyCaptureRequest(false);
        }
    };

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            scheduleUpdate();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Ignores disconnects from a device this object no longer holds.
            if (cameraDevice == camera) {
                closeCamera();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // A session for a device that has since been closed is closed at once. The update is
            // scheduled either way, so the next step re-checks the state.
            if (session.getDevice() == cameraDevice) {
                captureSession = session;
            } else {
                session.close();
            }
            scheduleUpdate();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    };

    /**
     * Only a real change posts an update, so repeated calls with the same state queue nothing.
     */
    private synchronized void setTorchState(boolean state) {
        if (torchEnabled != state) {
            torchEnabled = state;
            scheduleUpdate();
        }
    }

    /**
     * Performs at most one step per call: open the camera, else create the session, else build and
     * send the torch request. A non-null captureRequest means the request was already sent. When
     * the torch is wanted off, or sync is true, everything is closed instead. Steps that start
     * asynchronous work return and wait for their callback to post the next update.
     */
    private void applyCaptureRequest(boolean sync) {
        try {
            synchronized (this) {
                boolean shouldEnable = torchEnabled && !sync;
                if (shouldEnable) {
                    if (cameraDevice == null) {
                        openCamera();
                    } else if (captureSession == null) {
                        createCaptureSession();
                    } else {
                        if (captureRequest == null) {
                            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            builder.addTarget(surface);
                            captureRequest = builder.build();
                            // A single capture, not a repeating one, carries the torch flag.
                            captureSession.capture(captureRequest, null, backgroundHandler);
                        }
                    }

                } else {
                    closeCamera();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void scheduleUpdate() {
        ensureHandlerThread();
        // updateTask runs on this one thread, one run at a time, in posting order.
        backgroundHandler.post(updateTask);
    }

    private void ensureHandlerThread() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("Camera2Lollipop", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
    }

    private void createCaptureSession() throws CameraAccessException {
        surfaceTexture = new SurfaceTexture(0, false);
        Size size = chooseOutputSize(cameraDevice.getId());
        surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        surface = new Surface(surfaceTexture);
        ArrayList<Surface> surfaces = new ArrayList<>(1);
        surfaces.add(surface);
        cameraDevice.createCaptureSession(surfaces, sessionCallback, backgroundHandler);
    }

    private void openCamera() throws CameraAccessException {
        // Without CAMERA permission it returns without opening, so no callback arrives and the
        // steps stop here.
        if (context != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String id = findFlashCameraId();
        // Callbacks arrive on the background handler, so onOpened runs on the same thread as
        // updateTask.
        cameraManager.openCamera(id, deviceCallback, backgroundHandler);
    }

    /**
     * Releases in dependency order and nulls every step field, so the next enable starts again
     * from opening the camera.
     */
    private void closeCamera() {

        if (requestBuilder != null) {
            requestBuilder.removeTarget(surface);
            requestBuilder = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        captureSession = null;
        captureRequest = null;

        if (surface != null) {
            surface.release();
            surfaceTexture.release();
        }

        surface = null;
        surfaceTexture = null;
    }

    /**
     * Returns the first camera that reports a flash and faces back. Returns null when none does or
     * when the list can't be read.
     */
    private String findFlashCameraId() {
        try {
            String[] ids = cameraManager.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (flashAvailable != null && flashAvailable
                        && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    boolean enableTorch() {
        if (context == null)
            return false;

        try {
            if (cameraId == null) {
                cameraId = findFlashCameraId();
            }

            // If no flash camera is found, nothing happens and true is still returned. False comes
            // only from a null context or a thrown exception.
            if (cameraId != null) {
                // For this manufacturer the torch goes through the capture-session path even on M
                // and later.
                if (Build.MANUFACTURER.equals("Meizu")) {
                    setTorchState(true);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        cameraManager.setTorchMode(cameraId, true);
                    } else {
                        setTorchState(true);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    boolean disableTorch() {

        if (context == null)
            return false;

        try {
            if (cameraId == null) {
                cameraId = findFlashCameraId();
            }
            if (cameraId != null) {
                if (Build.MANUFACTURER.equals("Meizu")) {
                    setTorchState(false);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, false);
                } else {
                    setTorchState(false);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;


    }


}
