/*
 * Connects a CameraCapture to zxing so that camera preview frames are searched for QR codes.
 * start() creates a worker HandlerThread and routes preview frames to submitFrame, which hands at
 * most one frame at a time to that thread, where decode() runs the reader. Two volatile flags are
 * shared by the camera, worker and main threads: scanning says whether frames are used at all, and
 * decoding keeps a second frame from being queued while one is in work. A hit clears scanning and
 * posts the text to the main thread; rescan() sets it again later, and stop() tears everything
 * down so that start() can run anew.
 */
package com.github.lanvetix.zxing.qrcode;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.github.lanvetix.zxing.camera.CameraCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes QR codes (zxing core) from the camera preview shown in a SurfaceView. Frames are decoded
 * one at a time on a worker thread; the first code found goes to the listener on the main thread
 * and decoding then pauses until rescan(). The decode view, when set, shows the frame the code was
 * read from.
 */
public class QRScanner {

    public interface ScanListener {
        void onScanned(String data);
    }

    private final CameraCapture capture;
    private final ScanListener listener;
    /**
     * Main-looper handler: listener calls, decode-view updates and the delayed resume all run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private ImageView decodeView;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private volatile boolean scanning = false;
    private volatile boolean decoding = false;

    /**
     * Posted only by rescan(); apart from start(), it is the only place that turns scanning back
     * on.
     */
    private final Runnable resumeScan = new Runnable() {
        @Override
        public void run() {
            scanning = true;
        }
    };

    public QRScanner(SurfaceView preview, ScanListener listener) {
        this.capture = new CameraCapture(preview);
        this.listener = listener;
        // Only QR, read as UTF-8, with the slower but more thorough TRY_HARDER search; setHints
        // below keeps these hints for every decode.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // A code shown light on dark (as QRCodeShowActivity draws it) is read as well.
        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        reader.setHints(hints);
    }

    public void setDecodeView(ImageView view) {
        decodeView = view;
    }

    /** Starts the camera and decoding. */
    public void start() {
        // The worker is created once per start/stop cycle, so a second start() reuses the same
        // thread.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("QRDecode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        capture.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                submitFrame(data, camera);
            }
        });
        scanning = true;
        capture.start();
    }

    /** Stops decoding and releases the camera. */
    public void stop() {
        scanning = false;
        // Dropping a pending resume keeps an earlier rescan() from turning scanning back on after
        // the stop.
        mainHandler.removeCallbacks(resumeScan);
        capture.setPreviewCallback(null);
        capture.stop();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        // Reset here because HandlerThread.quit() discards queued messages, so a frame posted but
        // not yet run would never reach its finally block.
        decoding = false;
    }

    /** Pauses decoding and takes it up again after delayMillis. */
    public void rescan(long delayMillis) {
        scanning = false;
        // Removing first keeps a single pending resume: rescan(2000) followed 1 s later by
        // rescan(500) resumes 500 ms after the second call and not again after that.
        mainHandler.removeCallbacks(resumeScan);
        mainHandler.postDelayed(resumeScan, delayMillis);
    }

    private void submitFrame(final byte[] data, Camera camera) {
        // Frames that arrive while one is decoded are dropped.
        if (!scanning || decoding || data == null || decodeHandler == null || camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The first width*height bytes of an NV21 frame are the luminance plane, the only part
        // PlanarYUVLuminanceSource reads; shorter buffers are skipped.
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        final int width = size.width;
        final int height = size.height;
        // Set on the camera thread before posting and cleared on the worker after the decode, so
        // only one frame is ever in flight.
        decoding = true;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    decode(data, width, height);
                } finally {
                    decoding = false;
                }
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        // The whole frame is the crop, not mirrored; preview bytes keep the sensor's orientation,
        // and QR codes are found in any rotation.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            // reset() clears the reader's per-decode state whether or not a code was found.
            reader.reset();
        }
        // rescan() or stop() may have cleared scanning while this frame was decoding, in which
        // case the late result is dropped.
        if (result == null || !scanning) {
            return;
        }
        scanning = false;
        final String text = result.getText();
        // The thumbnail is built on the worker, so the UI thread only sets it.
        final Bitmap frame = decodeView != null ? toBitmap(source) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (decodeView != null && frame != null) {
                    decodeView.setImageBitmap(frame);
                }
                listener.onScanned(text);
            }
        });
    }

    private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
        // renderThumbnail returns a reduced grey copy of the luminance as opaque ARGB pixels, with
        // its own width and height.
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
