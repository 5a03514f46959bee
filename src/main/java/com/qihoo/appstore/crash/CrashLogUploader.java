/*
 * Uploads crash logs written by CrashHandler, at most once per 12 hours of successful reporting.
 * upload() returns early while a task is running, when the last success recorded in
 * SharedPreferences is under 12 hours old, or when the log folder has no non-empty .newlog file.
 * Otherwise an AsyncTask sends the first file listed to a URL built from device and version
 * values. Only when the transport reports success and the JSON reply has errno "0" are all
 * matching log files deleted and the current time stored; a failed upload leaves files and
 * timestamp unchanged.
 */
package com.qihoo.appstore.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.renvolor.util.Md5Util;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogUploader
{
    private static final String prefsName = "key_crash_last_report";
    private static final String lastReportKey = "crash_last_report";
    /** 两次上报日志之间的时间间隔 */
    private static final long reportIntervalMillis = 12 * DateUtils.HOUR_IN_MILLIS;
    /**
     * Accepts only existing, non-empty regular files ending in .newlog, which matches the file
     * name CrashHandler writes.
     */
    private static FilenameFilter logFileFilter = new FilenameFilter()
    {
        @Override
        public boolean accept(File dir, String filename)
        {
            File file = new File(dir, filename);
            return file.exists() && file.isFile() && (file.length() > 0) && filename.endsWith(".newlog");
        }
    };
    private Context context;
    private AsyncTask<Void, Void, Void> uploadTask;
    /**
     * Set just before the task starts; cleared after the task's onPostExecute, by cancelUpload(),
     * and by onUploadResult(), so upload() refuses to start a second task meanwhile.
     */
    private boolean uploading;

    public CrashLogUploader(Context context)
    {
        this.context = context;
    }

    public void upload()
    {
        if (uploading)
        {// 如果正在上报，退出
            return;
        }
        // The cheap preference read is checked first, so the directory is listed only when a
        // report is due.
        if (!isReportDue(context) || !hasPendingLogs(context))
        {// 如果离上次上报的时间没超过12小时或者没有可上报的日志，则退出
            return;
        }
        uploading = true;
        uploadTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Same directory CrashHandler writes to, relative to the parent of the files
                // directory.
                File dir = new File(context.getFilesDir().getParent(), "UpdateLib/CrashLog");
                if (dir.exists() && dir.isDirectory())
                {
                    uploadFromDir(context, dir);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                onUploadFinished(aVoid);
            }

            protected void onUploadFinished(Void aVoid)
            {
                uploading = false;
            }
        };
        uploadTask.execute();
    }

    public void cancelUpload()
    {
        // Does nothing if upload() never created a task; otherwise it cancels it with interruption
        // and clears the flag so a later upload() can start.
        if (uploadTask != null)
        {
            uploadTask.cancel(true);
            uploading = false;
        }
    }

    /**
     * 判断是否存在可上报的日志文件，用于快速判断，避免创建多线程任务
     */
    private boolean hasPendingLogs(Context context)
    {
        if (context != null)
        {
            try
            {
                File dir = new File(context.getFilesDir().getParent(), "UpdateLib/CrashLog");
                File[] files = dir.listFiles(logFileFilter);
                return files != null && files.length > 0;
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }

    /**
     * 从指定的文件夹中上报日志
     */
    private void uploadFromDir(Context context, File dir)
    {
        // Catches every Throwable so a failure in the background thread is only printed.
        try
        {
            uploadFirstLog(dir, context);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 判断上次上报日志的时间，如果已经超过最小时间间隔，则返回true，否则返回false
     */
    private boolean isReportDue(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        // A missing key reads as 0, so the first check passes; with a 12-hour interval of
        // 43,200,000 ms, a report at time T makes the check fail until T plus 12 hours.
        long lastReportTime = sp.getLong(lastReportKey, 0);
        return System.currentTimeMillis() - lastReportTime >= reportIntervalMillis;
    }

    /**
     * 删除日志文件
     */
    private boolean deleteLogFiles()
    {
        // Returns true when matching files were found, whether or not each delete succeeded.
        boolean deleted = false;
        File dir = new File(context.getFilesDir().getParent(), "UpdateLib/CrashLog");
        File[] files = dir.listFiles(logFileFilter);
        if (files != null && files.length > 0)
        {
            for (File f : files)
            {
                f.delete();
            }
            deleted = true;
        }
        return deleted;
    }

    /**
     * 日志上传按结果进行处理,如果上传成功则删除该文件夹所有日志并记录本次上报时间
     *
     * @param success 日志上传结果。true：成功；false：失败。
     */
    private void onUploadResult(Context context, File firstFile, boolean success)
    {
        if (success)
        {
            // The uploaded file is removed first, then every other matching log, so logs not sent
            // in this run are discarded too once one upload succeeds.
            if (firstFile.exists())
            {
                firstFile.delete();
            }
            deleteLogFiles();
            SharedPreferences sharedPreferences=context.getSharedPreferences(prefsName, 0);
            // commit() writes the timestamp synchronously; this is what delays the next upload()
            // by the interval.
            sharedPreferences.edit().putLong(lastReportKey, System.currentTimeMillis()).commit();
        }
        uploading = false;
    }

    private static String buildReportUrl(Context context)
    {
        String im = DeviceInfo.getImei(context);
        // The sign is the lowercased Md5Util result of the IMEI string with "errorlog" appended,
        // e.g. IMEI X gives md5("Xerrorlog").
        String sign = Md5Util.md5(im + "errorlog").toLowerCase();
        String m = DeviceInfo.getDeviceId(context);
        String m2 = DeviceInfo.getImei(context);
        String v = DeviceInfo.getVersionName(context);
        String vc = String.valueOf(DeviceInfo.getVersionCode(context));
        return "https://crashreport.example/intf/getErrorLog"
            + "?sign=" + sign
            + "&m=" + m
            + "&m2=" + m2
            + "&v=" + v
            + "&vc=" + vc;
    }

    private void uploadFirstLog(File cashLogDir, Context context)
    {
        try
        {
            final File[] files = cashLogDir.listFiles(logFileFilter);
            // Only files[0] is sent per run; the order listFiles() returns is not sorted here.
            String serverUrl = buildReportUrl(context);
            if (files != null && files.length > 0)
            {

                HttpUploader uploader = new HttpUploader(serverUrl, new HttpUploader.UploadCallback()
                {
                    @Override
                    public void onResponse(String responseStr, boolean success)
                    {
                        JSONObject response = null;
                        try
                        {
                            response = new JSONObject(responseStr);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // A non-JSON reply leaves response null and a missing errno defaults to
                        // "-1", so both count as failure.
                        boolean uploadSuccess = response != null && response.optString("errno", "-1").equals("0");
                        onUploadResult(CrashLogUploader.this.context, files[0], success && uploadSuccess);
                    }
                });
                try
                {
                    uploader.upload(files[0], "data=");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // release() runs in finally, whether upload() returns or throws.
                    uploader.release();
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
