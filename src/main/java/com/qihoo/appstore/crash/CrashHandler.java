/*
 * Catches any uncaught exception in the process and appends a JSON crash report to a file in the
 * app's data directory, then hands the crash on to the handler that was installed before it.
 * install() must run first: it stores the context, fills an ordered map with package, process,
 * device and system-property values once, and registers the singleton. At crash time
 * uncaughtException() copies that map into a JSONObject with the exception message and a Base64
 * stack trace, and saveReport() merges it into the JSON array already on disk. The file's .newlog
 * name is what CrashLogUploader's filter picks up.
 */
package com.qihoo.appstore.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Eagerly created single instance, so every install() call acts on the same map and handler
     * chain.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Context context;
    /**
     * Insertion order is kept, so report keys and log lines follow the order in which
     * collectDeviceInfo() adds them.
     */
    private LinkedHashMap<String, Object> infoMap = new LinkedHashMap<String, Object>();
    /**
     * The handler that was active before install(); the crash is forwarded to it so the normal
     * crash handling still runs after the report is saved.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance()
    {
        return INSTANCE;
    }

    public void install(Context context)
    {
        if (context == null)
        {
            return;
        }
        this.context = context;
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when this instance is already registered makes repeated install() calls no-ops;
        // otherwise defaultHandler would point to itself and the finally block would recurse
        // without end.
        if (currentHandler != this)
        {
            defaultHandler = currentHandler;
            // Device info is gathered once, before registration, so the map is full before any
            // crash can reach this handler and the crash path does less work.
            collectDeviceInfo();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Any Throwable raised while building or saving the report is swallowed so it cannot
        // replace the original crash, and finally still forwards the original exception.
        try
        {
            final String[] logHolder = new String[1];
            JSONObject report = buildReport(ex, logHolder);
            // With getFilesDir() at /data/data/pkg/files, the parent is /data/data/pkg and the
            // file becomes /data/data/pkg/UpdateLib/CrashLog/MyCrashLog.newlog.
            String filePath = getLogFilePath(context.getFilesDir().getParent() + "/UpdateLib/CrashLog");
            saveReport(filePath, report);
        }
        catch (Throwable ignore)
        {
        }
        finally
        {
            if (defaultHandler != null)
            {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Read-modify-write: the whole existing array is loaded, the new report is appended, and the
     * full array is written back, so the file holds every report since it was last deleted.
     */
    private void saveReport(String filePath, JSONObject report)
    {
        if (report != null)
        {
            JSONArray array = loadReports(filePath);
            array.put(report);
            FileUtil.write(new File(filePath), array.toString().getBytes(), false);
        }
    }

    /**
     * A missing, empty or unparseable file yields a new empty array; an unparseable one is also
     * deleted, so one corrupt write does not block later reports.
     */
    private JSONArray loadReports(String filePath)
    {
        JSONArray array = null;
        File file = new File(filePath);
        if (file.exists())
        {
            String str = FileUtil.read(file);
            if (!TextUtils.isEmpty(str))
            {
                try
                {
                    array = new JSONArray(str);
                }
                catch (Exception ex)
                {
                    FileUtil.delete(file.getAbsolutePath());
                }
            }
        }
        if (array == null)
        {
            array = new JSONArray();
        }
        return array;
    }

    private String getLogFilePath(String catchLogPath)
    {
        // A fixed file name sends every crash to the same file; the .newlog suffix is what the
        // uploader's filter requires.
        File file = new File(catchLogPath, "MyCrashLog" + ".newlog");
        return file.getAbsolutePath();
    }

    private void collectDeviceInfo()
    {
        String packageName = context.getPackageName();
        this.infoMap.put("AppPkgName", packageName);
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            this.infoMap.put("VersionCode", Integer.valueOf(pi.versionCode));
            this.infoMap.put("VersionName", pi.versionName);
            this.infoMap.put("Debug",
                    Boolean.valueOf((pi.applicationInfo.flags & 0x2) != 0));// FLAG_DEBUGGABLE
        }
        catch (Exception e)
        {
            this.infoMap.put("VersionCode", Integer.valueOf(-1));
            this.infoMap.put("VersionName", "null");
            this.infoMap.put("Debug", "Unkown");
        }
        // getProcessName() can return null; org.json drops a key put with a null value, so
        // ProcessName is then missing from the JSON but printed as null in the log text.
        this.infoMap.put("ProcessName", getProcessName());
        try
        {
            this.infoMap.put("m", getDeviceId(this.context));
        }
        catch (Exception localException)
        {
        }

        this.infoMap.put("ro.product.board", getSystemProperty("ro.product.board", "unknown"));
        this.infoMap.put("ro.bootloader", getSystemProperty("ro.bootloader", "unknown"));
        this.infoMap.put("ro.product.brand", getSystemProperty("ro.product.brand", "unknown"));
        this.infoMap.put("ro.product.cpu.abi", getSystemProperty("ro.product.cpu.abi", "unknown"));
        this.infoMap.put("ro.product.cpu.abi2", getSystemProperty("ro.product.cpu.abi2", "unknown"));
        this.infoMap.put("ro.product.device", getSystemProperty("ro.product.device", "unknown"));
        this.infoMap.put("ro.build.display.id", getSystemProperty("ro.build.display.id", "unknown"));
        this.infoMap.put("ro.build.fingerprint", getSystemProperty("ro.build.fingerprint", "unknown"));
        this.infoMap.put("ro.hardware", getSystemProperty("ro.hardware", "unknown"));
        this.infoMap.put("ro.build.host", getSystemProperty("ro.build.host", "unknown"));
        this.infoMap.put("ro.build.id", getSystemProperty("ro.build.id", "unknown"));
        this.infoMap.put("ro.product.manufacturer", getSystemProperty("ro.product.manufacturer", "unknown"));
        this.infoMap.put("ro.product.model", getSystemProperty("ro.product.model", "unknown"));
        this.infoMap.put("ro.product.name", getSystemProperty("ro.product.name", "unknown"));
        this.infoMap.put("gsm.version.baseband", getSystemProperty("gsm.version.baseband", "unknown"));
        this.infoMap.put("ro.build.tags", getSystemProperty("ro.build.tags", "unknown"));
        this.infoMap.put("ro.build.type", getSystemProperty("ro.build.type", "unknown"));
        this.infoMap.put("ro.build.user", getSystemProperty("ro.build.user", "unknown"));
        this.infoMap.put("ro.build.version.codename", getSystemProperty("ro.build.version.codename", "unknown"));
        this.infoMap.put("ro.build.version.incremental", getSystemProperty("ro.build.version.incremental", "unknown"));
        this.infoMap.put("ro.build.version.release", getSystemProperty("ro.build.version.release", "unknown"));
        this.infoMap.put("ro.build.version.sdk", getSystemProperty("ro.build.version.sdk", "unknown"));
    }

    /**
     * Looks up android.os.SystemProperties.get(String, String) through ReflectUtil and invokes it
     * with a null receiver because the method is static; unset properties yield defValue.
     */
    private Object getSystemProperty(String propKey, String defValue)
    {
        return ReflectUtil.invoke(null,
                ReflectUtil.getMethod("android.os.SystemProperties", "get", String.class, String.class),
                propKey, defValue);
    }

    /**
     * A JSONException stops filling the report but the partial report is still returned;
     * logHolder[0] receives the key:value lines followed by a separator line.
     */
    private JSONObject buildReport(Throwable ex, String[] logHolder)
    {
        JSONObject report = new JSONObject();
        StringBuilder log = new StringBuilder();

        try
        {
            for (Map.Entry<String, Object> infoEntry : this.infoMap.entrySet())
            {
                String key = infoEntry.getKey();
                Object value = infoEntry.getValue();
                log.append(key).append(":").append(value).append("\n");
                report.put(key, value);
            }
            String exceptionMessage = ex.getLocalizedMessage();

            // getLocalizedMessage() may be null, in which case put() leaves exception_message
            // absent.
            report.put("exception_message", exceptionMessage);

            // Write the stacktrace to disk as well
            if (Build.VERSION.SDK_INT >= 8)
            {
                String exceptionDetail = new String(Base64.encode(Log.getStackTraceString(ex).getBytes(), Base64.NO_WRAP));
                report.put("_exception_detail", exceptionDetail);
            }
        } catch (JSONException ignored)
        {
            ignored.printStackTrace();
        }
        log.append("----------------------------Exception StackTrace:\n");
        logHolder[0] = log.toString();

        return report;
    }

    private String getDeviceId(Context context)
    {
        return DeviceInfo.getDeviceId(context);
    }

    /**
     * Finds the entry whose pid equals this process's pid; returns null when the list is null or
     * nothing matches.
     */
    private String getProcessName()
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList == null)
        {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList)
        {
            if (processInfo.pid == Process.myPid())
            {
                return processInfo.processName;
            }
        }

        return null;
    }
}
