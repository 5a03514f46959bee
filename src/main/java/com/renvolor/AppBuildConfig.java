/*
 * Compile-time constants describing this build: a release build of version 4.11, code 411, for the
 * 360 flavor, with debug and logging off.
 */
package com.renvolor;

public final class AppBuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.renvolor";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "360";
    public final static int VERSION_CODE = 411;
    public final static String VERSION_NAME = "4.11";
    public final static boolean ENABLE_LOG = false;
}
