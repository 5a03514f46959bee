package com.renvolor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers of the photo screen.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private BitmapUtils() {
    }

    /**
     * Returns the bitmap turned clockwise by 90 degrees (a landscape camera picture becomes
     * portrait). The source is recycled when a new bitmap was made.
     */
    public static Bitmap rotate(Bitmap source) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    /**
     * Shrinks the JPEG at path in place so that it fits into width x height (or height x width
     * for a landscape picture), keeping its proportions. Smaller pictures are left as they are.
     * Returns false when the file could not be read or written.
     */
    public static boolean scaleImageFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int picWidth = options.outWidth;
        int picHeight = options.outHeight;
        if (picWidth <= 0 || picHeight <= 0) {
            return false;
        }
        int boxWidth = width;
        int boxHeight = height;
        if (picWidth > picHeight) {
            boxWidth = height;
            boxHeight = width;
        }
        if (picWidth <= boxWidth && picHeight <= boxHeight) {
            return true;
        }

        int sampleSize = 1;
        while (picWidth / (sampleSize * 2) >= boxWidth && picHeight / (sampleSize * 2) >= boxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return false;
        }
        float scale = Math.min((float) boxWidth / decoded.getWidth(), (float) boxHeight / decoded.getHeight());
        Bitmap scaled = decoded;
        if (scale < 1f) {
            scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
            if (scaled != decoded) {
                decoded.recycle();
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + path, e);
            return false;
        } finally {
            scaled.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close " + path, e);
                }
            }
        }
    }
}
