package com.qihoo.appstore.crash;

import com.renvolor.data.remote.HttpRequestTask;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Posts one log file as a form field to the report address, on the calling thread, and hands the
 * answer to the callback. The connection and the answer go through HttpRequestTask, so the address
 * follows the app's backend setting.
 */
public class HttpUploader
{
    public interface UploadCallback
    {
        /**
         * responseStr is the answer body ("" when there is none or the answer is not 2xx); success is true
         * for an HTTP 200.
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
            connection = HttpRequestTask.open(url);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // readResponse throws on an answer outside 2xx, which leaves success false.
            answer = HttpRequestTask.readResponse(connection);
            success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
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
