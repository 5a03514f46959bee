// Stand-in for the iFlytek speech SDK (not served): an error code with its description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
	/** No speech was heard. */
	public static final int NO_SPEECH = 10118;

	private final int code;
	private final String description;

	public SpeechError(int code, String description) {
		super(description);
		this.code = code;
		this.description = description;
	}

	public int getErrorCode() {
		return code;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? description + "(错误码:" + code + ")" : description;
	}
}
