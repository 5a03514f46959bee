package com.renvolor.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Sets a freshly opened camera up for the portrait photo screen: display rotated by 90 degrees,
 * NV21 preview frames of a size matching the screen, the frame rate, and continuous focus where
 * the camera has it.
 */
public class CameraOrientation {
    private static final String TAG = "CameraOrientation";
    private static final int PREVIEW_FPS = 30;

    private CameraOrientation() {
    }

    /**
     * @param height screen height in pixels
     * @param width  screen width in pixels
     */
    public static void configure(Camera camera, int height, int width) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            // The sensor is landscape: the long screen side matches the preview width.
            int longSide = Math.max(width, height);
            int shortSide = Math.min(width, height);
            CameraUtils.chooseBestPreviewSize(params, longSide, shortSide);
            List<Integer> formats = params.getSupportedPreviewFormats();
            if (formats != null && CameraPreview.findNv21Format(formats) == ImageFormat.NV21) {
                params.setPreviewFormat(ImageFormat.NV21);
            }
            if (params.getSupportedPreviewFpsRange() != null) {
                CameraUtils.chooseFpsRange(params, PREVIEW_FPS * 1000);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera parameters rejected", e);
        }
        camera.setDisplayOrientation(90);
    }
}
