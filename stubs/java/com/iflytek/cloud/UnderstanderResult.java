// Stand-in for the iFlytek speech SDK (not served): one understanding result as its JSON text
// ({"rc":0,"service":..,"text":..,"semantic":{"slots":{..}}}).
package com.iflytek.cloud;

public class UnderstanderResult {
	private final String json;

	public UnderstanderResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
