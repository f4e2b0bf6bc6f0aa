/*
 * Picks the flash backend by Android version: Lollipop and later use Camera2Torch, earlier
 * versions use Camera1Torch. Each call returns the backend's success flag.
 */
package com.quaratro.ldsg.util.flash.camera;

import android.content.Context;
import android.os.Build;

public class CameraTorch {

    private Camera2Torch camera2;
    private Camera1Torch camera1;

    public CameraTorch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            camera2 = new Camera2Torch(context);
        }

        // Built on every version. Constructing it opens nothing, because its camera is opened only
        // when enabling or disabling.
        camera1 = new Camera1Torch();

    }

    public boolean enable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return camera2.enableTorch();
        } else {
            return camera1.enableTorch();
        }

    }

    public boolean disable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return camera2.disableTorch();
        } else {
            return camera1.disableTorch();
        }
    }
}
