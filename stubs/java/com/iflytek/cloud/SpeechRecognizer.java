// Stand-in for the iFlytek speech SDK's recogniser (not served): there is no speech engine, so
// the "speech" is a sentence handed in with speak(String) by the start or a check. A listening
// session receives the next sentence as the dictation JSON the SDK sends ({"sn":1,"ls":true,
// "ws":[{"cw":[{"w":word,"sc":0}]}, ...]}), one word per space-separated part; an empty sentence
// is reported as "no speech" (error 10118).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SpeechRecognizer {
	private static final LinkedList<String> spoken = new LinkedList<String>();
	private static SpeechRecognizer listening = null;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Map<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (initListener != null) {
			initListener.onInit(0);
		}
		return recognizer;
	}

	/** Hands in what the user says next; a listening session gets it at once. */
	public static synchronized void speak(String sentence) {
		spoken.add(sentence == null ? "" : sentence);
		if (listening != null) {
			listening.deliverNext();
		}
	}

	/** "params" with null clears all parameters. */
	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	/** Starts a session (ending any other); returns 0. */
	public int startListening(RecognizerListener l) {
		synchronized (SpeechRecognizer.class) {
			listener = l;
			listening = this;
			deliverNext();
		}
		return 0;
	}

	private void deliverNext() {
		if (spoken.isEmpty() || listener == null) {
			return;
		}
		final String sentence = spoken.removeFirst();
		final RecognizerListener l = listener;
		listening = null;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onBeginOfSpeech();
				l.onEndOfSpeech();
				if (sentence.trim().isEmpty()) {
					l.onError(new SpeechError(SpeechError.NO_SPEECH, "您好像没有说话哦"));
				} else {
					l.onResult(new RecognizerResult(toDictationJson(sentence)), true);
				}
			}
		});
	}

	static String toDictationJson(String sentence) {
		try {
			JSONArray ws = new JSONArray();
			for (String word : sentence.trim().split("\\s+")) {
				JSONObject cw = new JSONObject();
				cw.put("sc", 0);
				cw.put("w", word);
				JSONObject w = new JSONObject();
				w.put("bg", 0);
				w.put("cw", new JSONArray().put(cw));
				ws.put(w);
			}
			JSONObject result = new JSONObject();
			result.put("sn", 1);
			result.put("ls", true);
			result.put("bg", 0);
			result.put("ed", 0);
			result.put("ws", ws);
			return result.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
