// Stand-in for the Umeng update SDK (not served): receives the result of an update check.
package com.umeng.update;

public interface UmengUpdateListener {

	/** status: 0 update found, 1 none, 2 no wifi (with wifi-only set), 3 time out. */
	void onUpdateReturned(int status, UpdateResponse updateInfo);
}
