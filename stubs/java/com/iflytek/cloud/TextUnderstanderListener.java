// Stand-in for the iFlytek speech SDK (not served): callbacks of a text understanding request.
package com.iflytek.cloud;

public interface TextUnderstanderListener {
	void onResult(UnderstanderResult result);

	void onError(SpeechError error);
}
