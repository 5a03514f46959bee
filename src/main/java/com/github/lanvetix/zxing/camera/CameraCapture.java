package com.github.lanvetix.zxing.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the default camera's preview in a SurfaceView between start() and stop(). The preview
 * frames can be handed to a Camera.PreviewCallback.
 */
public class CameraCapture implements SurfaceHolder.Callback {
    private static final String TAG = "CameraCapture";

    private final SurfaceView preview;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private boolean surfaceReady = false;

    public CameraCapture(SurfaceView preview) {
        this.preview = preview;
        preview.getHolder().addCallback(this);
    }

    /** Opens the camera and starts its preview; returns false when no camera could be opened. */
    public boolean start() {
        if (camera != null) {
            return true;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera could not be opened", e);
            camera = null;
        }
        if (camera == null) {
            return false;
        }
        camera.setDisplayOrientation(90);
        SurfaceHolder holder = preview.getHolder();
        if (surfaceReady || (holder.getSurface() != null && holder.getSurface().isValid())) {
            attachDisplay(holder);
        }
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
        return true;
    }

    /** Stops the preview and releases the camera. */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Receives every preview frame (NV21) while the camera runs. */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    /** The running camera, or null outside start() and stop(). */
    public Camera getCamera() {
        return camera;
    }

    private void attachDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Preview display not set", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            camera.stopPreview();
            attachDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
