/*
 * Gives Robolectric's YuvImage a working compressToJpeg. The crop rectangle of the real object's
 * NV21 data is converted pixel by pixel to RGB in a BufferedImage, which ImageIO writes into the
 * caller's stream as a JPEG. The quality argument is not used.
 */
package com.renvolor.testutil;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Robolectric's YuvImage compresses to nothing: this one turns the NV21 frame into RGB and writes
 * it as a JPEG (with the JDK's encoder), as the phone's YuvImage does.
 */
@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		int width = real.getWidth(), height = real.getHeight();
		byte[] nv21 = real.getYuvData();
		BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int luma = nv21[y * width + x] & 0xff;
				// NV21 holds the full luma plane, then one V,U byte pair per 2x2 block. For width
				// 4, height 2 and pixel (3,1): uv = 8 + 0·4 + 2 = 10, with V at 10 and U at 11.
				int uv = width * height + (y / 2) * width + (x & ~1);
				int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
				// Each channel is clamped to 0–255 before packing, since the sums can fall outside
				// that range for strong chroma.
				int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
				image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
			}
		}
		try {
			// Returns false when ImageIO finds no JPEG writer or the stream fails.
			return ImageIO.write(image, "jpg", stream);
		} catch (IOException e) {
			return false;
		}
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
