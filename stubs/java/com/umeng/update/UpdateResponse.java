// Stand-in for the Umeng update SDK (not served): the answer of an update check.
package com.umeng.update;

public class UpdateResponse {

	/** Version name of the offered package. */
	public String version;
	/** What changed in that version. */
	public String updateLog;
	/** Where the package is downloaded from. */
	public String path;

	public UpdateResponse(String version, String updateLog, String path) {
		this.version = version;
		this.updateLog = updateLog;
		this.path = path;
	}
}
