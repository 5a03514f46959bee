/*
 * Holds static camera state shared across classes, the frame buffer and last frame array that
 * CameraPreview fills and the enabled switch it checks, plus helpers that choose a preview size
 * and fps range on Camera.Parameters.
 */
package com.renvolor.camera;

import android.hardware.Camera;
import android.util.Log;

import java.nio.ByteBuffer;

public class CameraUtils {
    private static final String TAG = CameraUtils.class.getName();
    public static ByteBuffer frameBuffer = null;
    public static byte[] frameData = null;
    private static boolean enabled = true;

    public static void enable() {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * Starts from the preferred video size if any, then among supported sizes whose shorter side
     * is at least min(w, h) and whose aspect exactly equals the target picks the one with area
     * nearest w*h. The target aspect is the preferred size's, else h/w. If nothing matches, the
     * preferred or current size stays.
     */
    public static void chooseBestPreviewSize(Camera.Parameters params, int w, int h) {
        Camera.Size preferred = params.getPreferredPreviewSizeForVideo();
        if (preferred != null) {
            Log.d(TAG, "Camera preferred preview size for video is " + preferred.width + "x" + preferred.height);
        }
        if (preferred != null) {
            params.setPreviewSize(preferred.width, preferred.height);
        }
        int minDim = w > h ? h : w;
        float aspect = preferred != null ? ((float) preferred.width) / ((float) preferred.height) : ((float) h) / ((float) w);
        int targetArea = w * h;
        int minDiff = Integer.MAX_VALUE;
        int diff = Integer.MAX_VALUE;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            int curDim = size.width > size.height ? size.height : size.width;
            float curAspect = ((float) size.width) / ((float) size.height);
            if (minDim <= curDim && aspect == curAspect) {
                diff = Math.abs(targetArea - (size.width * size.height));
                if (diff < minDiff) {
                    params.setPreviewSize(size.width, size.height);
                    minDiff = diff;
                }
            }
        }
    }

    public static int chooseFpsRange(Camera.Parameters params, int desiredFps) {
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            if (range[0] == range[1] && range[0] == desiredFps) {
                params.setPreviewFpsRange(range[0], range[1]);
                return range[0];
            }
        }
        int[] data = new int[2];
        params.getPreviewFpsRange(data);
        // Reached when no fixed range matches: a current range of {15000, 30000} yields 15000 and
        // {30000, 30000} yields 30000; this path leaves the range unchanged.
        int res = data[0] == data[1] ? data[0] : data[1] / 2;
        Log.d(TAG, "Couldn't find match for " + desiredFps + ", using " + res);
        return res;
    }
}
