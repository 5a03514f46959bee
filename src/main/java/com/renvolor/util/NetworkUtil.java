/*
 * Reports whether the device has a connected active network. Without an app context it reports
 * true; a missing connectivity service or no active network reports false.
 */
package com.renvolor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvolor.DeviceManager;

public class NetworkUtil {
	// check network status
	public static boolean isNetworkAvailable() {
        if (DeviceManager.appContext == null)
            return true;
        ConnectivityManager connectivity = (ConnectivityManager) DeviceManager.appContext.getSystemService(Context.CONNECTIVITY_SERVICE); 

        if (connectivity == null) {
                return false;
        } else {
                NetworkInfo info2 = connectivity.getActiveNetworkInfo();
                if (info2 != null) {
                        // Both must hold, since a network can be available but not yet connected.
                        return info2.isAvailable() && info2.isConnected();
                }
        }       
        return false;
	}
}
