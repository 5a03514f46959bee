// Stand-in for the iFlytek speech SDK (not served): told the engine's start code (0 = started).
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
