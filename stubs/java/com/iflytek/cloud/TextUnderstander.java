// Stand-in for the iFlytek speech SDK's text understander (not served): understands the text
// locally with a small keyword table (SemanticTable) and answers, on the main thread, the JSON
// the SDK gives: {"rc":0,"service":"airControl"|"tvControl","text":..,"semantic":{"slots":
// {"attr":..,"attrType":..,"attrValue":..,"datetime":{..}}}}, or {"rc":4,"text":..} when nothing
// in the table matches.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TextUnderstander {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Runnable pending = null;

	private TextUnderstander() {
	}

	public static TextUnderstander createTextUnderstander(Context context, InitListener initListener) {
		TextUnderstander understander = new TextUnderstander();
		if (initListener != null) {
			initListener.onInit(0);
		}
		return understander;
	}

	/** Returns 0; the result follows on the main thread. */
	public int understandText(final String text, final TextUnderstanderListener listener) {
		final String json = SemanticTable.understand(text);
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				listener.onResult(new UnderstanderResult(json));
			}
		};
		mainHandler.post(pending);
		return 0;
	}

	public boolean isUnderstanding() {
		return pending != null;
	}

	public void cancel() {
		if (pending != null) {
			mainHandler.removeCallbacks(pending);
			pending = null;
		}
	}
}
