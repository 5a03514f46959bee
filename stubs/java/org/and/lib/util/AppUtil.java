// Stand-in for the org.and.lib helper library (not served): screen size and dp conversion from the
// display metrics.
package org.and.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class AppUtil {

	/** dp to whole pixels, rounded. */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}
}
