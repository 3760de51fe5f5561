/*
 * Stand-in for the zbar sample's camera manager (the served zbar camera 1.0.0 lacks getInstance
 * and getParameters): holds the one open camera.
 */
package com.yanzhenjie.zbar.camera;

import android.hardware.Camera;

public class CameraManager {
    private static final CameraManager instance = new CameraManager();
    private Camera camera;

    public static CameraManager getInstance() {
        return instance;
    }

    /** Opens the first camera, or returns null when there is none or it won't open. */
    Camera open() {
        if (camera == null && Camera.getNumberOfCameras() > 0) {
            try {
                camera = Camera.open(0);
            } catch (RuntimeException e) {
                camera = null;
            }
        }
        return camera;
    }

    void close() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    Camera getCamera() {
        return camera;
    }

    public Camera.Parameters getParameters() {
        return camera == null ? null : camera.getParameters();
    }
}
