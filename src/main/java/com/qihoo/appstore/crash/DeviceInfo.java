package com.qihoo.appstore.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renvolor.util.Md5Util;

/**
 * Device and package identity sent with crash reports.
 */
public class DeviceInfo
{
    /**
     * The phone's IMEI, or "" when it cannot be read (no telephony or no permission).
     */
    public static String getImei(Context context)
    {
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        }
        catch (Throwable e)
        {
            return "";
        }
    }

    /**
     * A stable id for this device: the MD5 of the IMEI and the Android id.
     */
    public static String getDeviceId(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Md5Util.md5(getImei(context) + (androidId == null ? "" : androidId));
    }

    public static String getVersionName(Context context)
    {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context)
    {
        PackageInfo info = packageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
