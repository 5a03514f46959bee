// Stand-in for the org.and.lib query library (not served): the status of an HTTP request.
package org.and.lib.aquery.callback;

public class AjaxStatus {

	private final int code;

	public AjaxStatus(int code) {
		this.code = code;
	}

	/** The HTTP status code, or a negative code for a network failure (-101). */
	public int getCode() {
		return code;
	}
}
