/*
 * Adapts HttpCallback to JSON. A 200 result is cast to JSONObject and goes through
 * handleJsonResponse to the subclass's onJsonSuccess.
 */
package com.renvolor.network;

import org.and.lib.aquery.HttpCallback;
import org.and.lib.aquery.callback.AjaxStatus;
import org.json.JSONObject;

public abstract  class JsonHttpCallback extends HttpCallback {

	@Override
	protected void on200Success(String response, Object result) {
		// The cast throws ClassCastException if the result is not a JSONObject.
		handleJsonResponse(response, (JSONObject) result);
	}

	@Override
	protected void onNetError(String requestUrl, AjaxStatus status) {
		super.onNetError(requestUrl, status);
		if (status.getCode() == -101) {
		}
	}

	/**
	 * Subclasses can override this to inspect the JSON before onJsonSuccess runs.
	 */
	protected void handleJsonResponse(String requestUrl, JSONObject jsonObject) {
		onJsonSuccess(requestUrl, jsonObject);
	}

	protected abstract void onJsonSuccess(String requestUrl, JSONObject jsonObject);
}
