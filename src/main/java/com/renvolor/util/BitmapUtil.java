package com.renvolor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The avatar picture as text: bitmapToString gives the text that the profile keeps and sends, and
 * loadBitmap turns it back into a picture.
 */
public class BitmapUtil {

	/**
	 * The bitmap as Base64 text of its JPEG bytes.
	 */
	public static String bitmapToString(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * The picture held by text from bitmapToString, or by the file the text names; null if neither.
	 */
	public static Bitmap loadBitmap(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (new File(value).isFile()) {
			return BitmapFactory.decodeFile(value);
		}
		try {
			byte[] bytes = Base64.decode(value, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
