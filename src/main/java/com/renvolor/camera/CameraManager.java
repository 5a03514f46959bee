package com.renvolor.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Opens and releases the one camera the photo screen uses: the first back-facing camera. The
 * camera is kept here until release(), so a second open() hands back the same instance.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";
    private static CameraManager instance;

    private Camera camera;

    private CameraManager() {
    }

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Returns the opened camera, or null when there is no back-facing camera or it cannot be
     * opened (missing permission, in use by another application).
     */
    public synchronized Camera open() {
        if (camera != null) {
            return camera;
        }
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera " + id + " could not be opened", e);
                    camera = null;
                }
                break;
            }
        }
        return camera;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
