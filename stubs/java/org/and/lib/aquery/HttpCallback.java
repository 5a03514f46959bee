// Stand-in for the org.and.lib query library (not served): a request callback with a hook for a
// 200 answer and one for a network error.
package org.and.lib.aquery;

import org.and.lib.aquery.callback.AjaxStatus;

public abstract class HttpCallback {

	protected abstract void on200Success(String response, Object result);

	protected void onNetError(String requestUrl, AjaxStatus status) {
		android.util.Log.w("HttpCallback", "request failed: " + requestUrl + " code="
				+ (status == null ? "none" : String.valueOf(status.getCode())));
	}
}
