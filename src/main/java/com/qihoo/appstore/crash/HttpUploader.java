package com.qihoo.appstore.crash;

import com.renvolor.data.remote.HttpRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one log file as a form field to the report address, on the calling thread, and hands the
 * answer to the callback. The address follows the app's backend setting (HttpRequestTask.resolveUrl).
 */
public class HttpUploader
{
    public interface UploadCallback
    {
        /**
         * responseStr is the answer body ("" when there is none); success is true for an HTTP 200.
         */
        void onResponse(String responseStr, boolean success);
    }

    private final String url;
    private final UploadCallback callback;
    private HttpURLConnection connection;

    public HttpUploader(String url, UploadCallback callback)
    {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Sends fieldPrefix (e.g. "data=") followed by the file's text, URL-encoded, as an
     * application/x-www-form-urlencoded body.
     */
    public void upload(File file, String fieldPrefix) throws Exception
    {
        String content = FileUtil.read(file);
        byte[] body = (fieldPrefix + URLEncoder.encode(content == null ? "" : content, "UTF-8")).getBytes("UTF-8");
        String answer = "";
        boolean success = false;
        try
        {
            connection = (HttpURLConnection) new URL(HttpRequestTask.resolveUrl(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            success = code == HttpURLConnection.HTTP_OK;
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            if (in != null)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0)
                {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                answer = buffer.toString("UTF-8");
            }
        }
        finally
        {
            callback.onResponse(answer, success);
        }
    }

    public void release()
    {
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }
}
