/*
 * Gives one shared sender that uploads each command, with the current IR device from
 * DeviceManager, through the server API's trace call.
 */
package com.renvolor.app;

import com.renvolor.DeviceManager;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.hardware.DeviceInfo;

public class CommandSender {
    private static CommandSender instance = null;
    public ServerApi transport = new ServerApi();
    private static boolean firstSend = true;
    
    public static CommandSender getInstance() {
        if (instance == null) {
            instance = new CommandSender();
        }
        return instance;
    }
    
    public void sendCommand(String command) {
        DeviceInfo deviceInfo = DeviceManager.currentIrDevice;
        transport.uploadTrace(deviceInfo, command, Boolean.valueOf(firstSend));
        // The flag is static, so only the first send after the class loads passes true and every
        // later one passes false.
        firstSend = false;
    }
}
