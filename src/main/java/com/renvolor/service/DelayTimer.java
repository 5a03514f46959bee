/*
 * Waits on its own thread for a delay taken from a parameter map, then tells a Handler whether the
 * wait completed. The constructor reads "time" as a whole number and "unit". run converts the time
 * to seconds, sleeps, and sends a Message whose Bundle holds "success". A zero time or a missing
 * unit skips the wait and reports success at once.
 */
package com.renvolor.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvolor.data.Program;

import java.util.Map;

public class DelayTimer extends Thread {
    private long delaySeconds = 0;
    private String unit = null;
    private Handler callbackHandler;
    boolean finished = false;
    public DelayTimer(Map<String, String> map, Handler handler, Program dev) {
        if (map.containsKey("time") && map.get("time") != null){
            delaySeconds = Long.parseLong(map.get("time"));
        }
        if (map.containsKey("unit") && map.get("unit") != null){
            unit = map.get("unit");
        }
        callbackHandler = handler;
    }

    public void run() {
        Bundle b = new Bundle();
        if (delaySeconds != 0 && unit != null) {
            // SECOND keeps the value, MINUTE multiplies it by 60 and any other unit by 3600, so
            // time "2" with unit "HOUR" sleeps 7200000 ms.
            if (unit.equalsIgnoreCase("SECOND"))
                delaySeconds *= 1;
            else if (unit.equalsIgnoreCase("MINUTE"))
                delaySeconds *= 60;
            else
                delaySeconds *= 60 * 60;
            try {
                Thread.sleep(delaySeconds * 1000);
                // An interrupt skips this line, so finished stays false and the handler receives
                // success false.
                finished = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else finished = true;
        b.putBoolean("success", finished);
        Message msg = callbackHandler.obtainMessage();
        msg.setData(b);
        msg.sendToTarget();
    }
}
