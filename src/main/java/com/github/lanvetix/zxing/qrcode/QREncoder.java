/*
 * Turns a string into an ARGB bitmap of its QR code. A Builder collects colours, quiet-zone margin
 * and target size, and build() fixes them in an immutable encoder whose encode() can be called any
 * number of times. Each call asks zxing's QRCodeWriter for a BitMatrix, passing UTF-8 and the
 * margin as hints, then paints every module cell in the foreground or background colour.
 */
package com.github.lanvetix.zxing.qrcode;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text as a QR code bitmap (zxing core): foreground for the dark modules, background for
 * the rest, margin in modules around the code.
 */
public class QREncoder {
    private static final String TAG = "QREncoder";

    private final int foreground;
    private final int background;
    private final int margin;
    private final int width;
    private final int height;

    private QREncoder(Builder builder) {
        this.foreground = builder.foreground;
        this.background = builder.background;
        this.margin = builder.margin;
        this.width = builder.width;
        this.height = builder.height;
    }

    /** Returns the code of text as a width x height bitmap, or null when it cannot be encoded. */
    public Bitmap encode(String text) {
        // Null or empty text gives null before zxing is called, so callers must handle a null
        // bitmap.
        if (text == null || text.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            // QRCodeWriter scales by a whole number of pixels per module and pads the rest: at 256
            // px, a 21-module code plus 4+4 margin is 29 modules, so each module is 8 px (232 px)
            // with 12 px of extra fill on each side.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            Log.e(TAG, "Cannot encode " + text, e);
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot encode " + text, e);
            return null;
        }
        // Sizes come from the matrix and not the builder, because the matrix is never smaller than
        // the code itself and can exceed the requested size.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // The row-major index y * w + x matches the stride w given to setPixels below.
                pixels[offset + x] = matrix.get(x, y) ? foreground : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Defaults are opaque black on opaque white, 256x256 px, with a 4-module quiet zone; no value
     * is checked here.
     */
    public static class Builder {
        private int foreground = 0xff000000;
        private int background = 0xffffffff;
        private int margin = 4;
        private int width = 256;
        private int height = 256;

        public Builder foreground(int color) {
            foreground = color;
            return this;
        }

        public Builder background(int color) {
            background = color;
            return this;
        }

        public Builder margin(int modules) {
            margin = modules;
            return this;
        }

        public Builder width(int pixels) {
            width = pixels;
            return this;
        }

        public Builder height(int pixels) {
            height = pixels;
            return this;
        }

        public QREncoder build() {
            return new QREncoder(this);
        }
    }
}
