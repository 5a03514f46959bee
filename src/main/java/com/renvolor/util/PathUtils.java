/*
 * Turns a content or file Uri into a file-system path. getPathFromUri picks the case by Uri scheme
 * and, for document Uris, by provider authority. The media, downloads and plain content cases all
 * go through queryDataColumn, which reads the DATA column of the first matching row. Every case
 * that is not recognised ends in null rather than an exception.
 */
package com.renvolor.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri of a picked or taken picture into a file path.
 */
public class PathUtils {

	/**
	 * Returns the file path behind a file:// Uri, a media content:// Uri or a documents-provider Uri
	 * (external storage, downloads, media); null when the Uri names no file.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file Uri carries the path itself, so no resolver query is needed.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// The version test comes first because DocumentsContract exists only from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			String documentId = DocumentsContract.getDocumentId(uri);
			// A document id has the form "volume:relative path"; for example
			// "primary:Pictures/a.jpg" gives the external storage directory plus
			// "/Pictures/a.jpg".
			String[] split = documentId.split(":");
			if ("com.android.externalstorage.documents".equals(authority)) {
				// Only the primary volume is mapped; ids naming any other volume reach the null
				// below.
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id holds the path after its four-character prefix, so
				// "raw:/sdcard/a.jpg" gives "/sdcard/a.jpg".
				if (documentId.startsWith("raw:")) {
					return documentId.substring(4);
				}
				try {
					// Any other downloads id must be a numeric row id; a non-numeric id throws
					// NumberFormatException and gives null.
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
					return queryDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
				// The part before the colon picks the media table and the part after is the row
				// _id, so "image:42" queries the Images table with _id=42.
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null) {
					return queryDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
				}
			}
			// A document Uri that matched no case is not tried as a plain content Uri.
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return queryDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			// Only the DATA column is asked for, and only the first row is read; an empty cursor
			// gives null.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including the early return inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
