/*
 * Keeps a single process-wide partial wake lock so the CPU keeps running. acquire does nothing
 * while a lock is held, so repeated calls don't stack. release frees the lock and clears the field
 * so the next acquire creates a new one.
 */
package com.renvolor.service;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock;
    static void acquire(Context c) {    // 申请CPU唤醒锁
        Log.d("hu", "Acquiring cpu wake lock");
        if(wakeLock==null) {
            PowerManager powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "hu");
            wakeLock.acquire();
        }
    }
    static void release() {
        Log.d("hu", "Releasing cpu wake lock");
        if(wakeLock !=null) {
            wakeLock.release();
            wakeLock =null;
        }
    }
}
