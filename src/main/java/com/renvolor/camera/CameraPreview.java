/*
 * Feeds camera preview frames into the shared CameraUtils frame buffer and asks the GL view to
 * redraw. configurePreviewInternal must run first: it sizes that buffer from the camera's preview
 * size, queues one callback buffer and registers this object for preview callbacks. onPreviewFrame
 * then hands a copy to the FrameProcessor worker, which fills the buffer and requests a render;
 * startProcessing creates the worker and stop ends it.
 */
package com.renvolor.camera;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.List;

import com.renvolor.graphics.BufferFactory;
import com.renvolor.graphics.renderer.CameraRenderer;

public class CameraPreview implements Camera.PreviewCallback, Camera.AutoFocusCallback {
    private Camera camera = null;
    private CameraFlags flags;
    private GLSurfaceView glView;
    private CameraRenderer sizeListener;
    private boolean running = true;
    private FrameProcessor processor = null;
    private Object frameLock = new Object();
    private int previewWidth = 240;
    private int previewHeight = 160;
    // a quarter of the preview pixel count; the frame buffer holds six of these
    private int quarterSize = previewWidth / 2 * (previewHeight / 2);

    /**
     * Single-slot handoff: the worker keeps only the latest frame, and a frame offered while it is
     * not blocked in wait() is dropped rather than queued.
     */
    class FrameProcessor extends Thread {
        private byte[] pendingFrame;
        private boolean frameReady = false;

        public FrameProcessor() {
            setDaemon(true);
            start();
        }

        public void clearPendingFrame() {
            pendingFrame = null;
        }

        @Override
        public synchronized void run() {
            setName("ProcessWorker");
            while (CameraPreview.this.running) {
                // The loop guards against spurious wakeups; an interrupt from stop ends the
                // worker.
                while (!this.frameReady) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                this.frameReady = false;
                synchronized (CameraPreview.this.frameLock) {
                    try {
                        CameraPreview.this.copyToBuffer(this.pendingFrame);
                        CameraPreview.this.glView.requestRender();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    yield();
                }
            }
        }

        void submitFrame(byte[] frameData) {
            // getState() is WAITING only while run() sits in wait(), so frames that arrive during
            // a copy are skipped; nothing is accepted while CameraUtils is disabled.
            if (getState() == State.WAITING && CameraUtils.isEnabled()) {
                // Cloned because onPreviewFrame hands the same array back to the camera right
                // after this call, and the camera then overwrites it.
                this.pendingFrame = frameData.clone();
                this.frameReady = true;
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    /**
     * Waits 2 s on its first pass and 5 s on later ones, then triggers autofocus only when not
     * paused, focus is enabled, the preview is running and more than 5 s have passed since the
     * last trigger.
     */
    class AutoFocusThread extends Thread {
        private static final int FOCUS_INTERVAL_MS = 5000;
        private long lastFocusTime;
        private boolean firstRun = true;
        private boolean paused = false;

        public AutoFocusThread() {
        }

        @Override
        public synchronized void run() {
            setName("Autofocus handler");
            // If focus is disabled at start, lastFocusTime stays 0, so the first check after
            // enabling passes the 5 s test at once.
            if (CameraPreview.this.flags.enabled) {
                this.lastFocusTime = System.currentTimeMillis();
            }
            while (CameraPreview.this.running) {
                try {
                    if (this.firstRun) {
                        wait(2000);
                        this.firstRun = false;
                    } else {
                        wait(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                long now = System.currentTimeMillis();
                if (!this.paused && now - this.lastFocusTime > 5000 && CameraPreview.this.flags.enabled && CameraPreview.this.running) {
                    CameraPreview.this.triggerAutoFocus(null);
                    this.lastFocusTime = now;
                }
                yield();
            }
        }
    }

    public void configurePreviewInternal(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size previewSize = params.getPreviewSize();
        this.previewWidth = previewSize.width;
        this.previewHeight = previewSize.height;
        // Example: a 640x480 preview gives 320*240 = 76800, and six of those make 460800 bytes,
        // the size of a 12-bit-per-pixel frame.
        this.quarterSize = (this.previewWidth / 2) * (this.previewHeight / 2);
        if (CameraUtils.frameBuffer != null) {
            CameraUtils.frameBuffer.clear();
            CameraUtils.frameBuffer = null;
        }
        CameraUtils.frameBuffer = BufferFactory.allocate(this.quarterSize * 6);
        this.sizeListener.setPreviewSize(this.previewWidth, this.previewHeight);
        int pixelFormat = params.getPreviewFormat();
        PixelFormat pixelFormatInfo = new PixelFormat();
        PixelFormat.getPixelFormatInfo(pixelFormat, pixelFormatInfo);
        // Sized from the format's bits per pixel, e.g. 640*480*12/8 = 460800 for a 12-bit format;
        // it is the only buffer queued, so it has to be returned after each frame.
        camera.addCallbackBuffer(new byte[((this.previewWidth * this.previewHeight) * pixelFormatInfo.bitsPerPixel) / 8]);
        camera.setPreviewCallbackWithBuffer(this);
    }

    private void copyToBuffer(byte[] frame) {
        CameraUtils.frameBuffer.position(0);
        // A frame longer than the buffer is not copied, yet frameData still points at it; position
        // is reset so readers start at byte 0.
        if (frame.length <= this.quarterSize * 6) {
            CameraUtils.frameBuffer.put(frame);
        }
        CameraUtils.frameBuffer.position(0);
        CameraUtils.frameData = frame;
    }

    public static int findNv21Format(List<Integer> formats) {
        for (Integer format : formats) {
            if (format.intValue() == 17) {
                return 17;
            }
        }
        return -1;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Success, or no camera captured yet, only logs. After a failed focus the mode switches to
        // continuous-picture when supported, and the parameters are written back either way.
        if (success || this.camera == null) {
            Log.d("onAutoFocus", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            return;
        }
        Camera.Parameters param = this.camera.getParameters();
        if (param.getSupportedFocusModes().contains("continuous-picture")) {
            param.setFocusMode("continuous-picture");
        }
        this.camera.setParameters(param);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null) {
            if (this.camera == null) {
                // The camera is taken from the first frame, so triggerAutoFocus and takePicture do
                // nothing until a frame has arrived.
                this.camera = camera;
            }
            if (CameraUtils.isEnabled()) {
                this.processor.submitFrame(data);
            }
            // Requeues the array so the camera has a buffer for the next frame; with a single
            // queued buffer, skipping this would stop preview callbacks.
            camera.addCallbackBuffer(data);
        }
    }

    public void stop() {
        // Clearing running ends both worker loops at their next check; interrupt wakes the frame
        // worker from wait() so it returns at once.
        this.running = false;
        if (this.processor != null) {
            this.processor.clearPendingFrame();
            this.processor.interrupt();
            this.processor = null;
        }
        this.camera = null;
    }

    public CameraPreview(GLSurfaceView glSurfaceView, CameraRenderer cameraRenderer, CameraFlags cameraFlags) {
        this.glView = glSurfaceView;
        this.sizeListener = cameraRenderer;
        this.flags = cameraFlags;
    }

    public void startProcessing() {
        this.running = true;
        if (this.processor == null) {
            this.processor = new FrameProcessor();
        }
    }

    public void triggerAutoFocus(Camera.AutoFocusCallback callback) {
        if (this.camera != null) {
            Camera.Parameters param = this.camera.getParameters();
            if (param.getSupportedFocusModes().contains("auto")) {
                param.setFocusMode("auto");
            }
            this.camera.setParameters(param);
            if (callback != null) {
                this.camera.autoFocus(callback);
            } else {
                this.camera.autoFocus(this);
            }
        }
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (this.camera != null && callback != null) {
            this.camera.takePicture(null, null, callback);
        }
    }
}
