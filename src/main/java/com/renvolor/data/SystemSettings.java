package com.renvolor.data;

import com.renvolor.app.ServiceLocator;

/**
 * All values are static: setters affect every instance, and getters on any instance read the last
 * value set.
 */
public class SystemSettings {
    private static String hostName = null;
    private static String userName = null;
    private static String password = null;
    /**
     * Numbers default to 0 and strings to null until set.
     */
    private static int retryCount = 0;
    private static int timeout = 0;
    private static int port = 0;
    private static int maxSize = 0;
    private static int mode = 0;
    private static int version = 0;
    private DataRepository store;

    public static void setHostName(String h) {
        SystemSettings.hostName = h;
    }

    public static void setUserName(String u) {
        SystemSettings.userName = u;
    }

    public static void setPassword(String p) {
        SystemSettings.password = p;
    }

    public static void setRetryCount(int r) {
        SystemSettings.retryCount = r;
    }

    public static void setTimeout(int t) {
        SystemSettings.timeout = t;
    }

    public static void setPort(int p) {
        SystemSettings.port = p;
    }

    public static void setMaxSize(int m) {
        SystemSettings.maxSize = m;
    }

    public static void setMode(int m) {
        SystemSettings.mode = m;
    }

    public static void setVersion(int v) {
        SystemSettings.version = v;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getMode() {
        return mode;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Saves through the shared repository. What gets saved is the static values, not anything per
     * instance.
     */
    public void register() {
        this.store = ServiceLocator.getInstance().getStore();
        this.store.saveAlarm(this);
    }
}
