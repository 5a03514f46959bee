// Stand-in for the iFlytek speech SDK (not served): one dictation result as its JSON text
// ({"sn":..,"ls":..,"ws":[{"cw":[{"w":..,"sc":..}]}]}).
package com.iflytek.cloud;

public class RecognizerResult {
	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
