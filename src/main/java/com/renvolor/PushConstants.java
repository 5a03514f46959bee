/*
 * Holds a push-service permission name inside a nested constants class.
 */
package com.renvolor;

public final class PushConstants {
	public static final class GetuiConstants {
		public static final String GETUI_SERVICE_PERMISSION = "getui.permission.GetuiService";
	}
}
