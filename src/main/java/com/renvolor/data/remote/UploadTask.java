/*
 * Builds one multipart/form-data POST from text fields and files and streams it over a connection
 * from HttpRequestTask.open, so the kept cookies go along. HttpRequestTask.readResponse then reads
 * the answer and keeps any new cookies. start() runs upload() on a worker thread and joins it, so
 * the caller blocks until dispatchRequest or markNetworkError has run. Field parts are written
 * first, then file parts.
 */
package com.renvolor.data.remote;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Sends pictures with form fields to the server as one multipart/form-data POST (parts "file1",
 * "file2", ... and one part per field) and hands the answer to ServerApi.dispatchRequest; a failure
 * calls markNetworkError(). Uses the login cookie kept by HttpRequestTask.
 */
public class UploadTask {
	private static final String TAG = "UploadTask";
	private static final String LINE_END = "\r\n";

	private final List<File> files;
	private final String url;
	private final Map<String, String> fields;
	private final ServerApi serverApi;
	private final int requestType;

	public UploadTask(List<File> files, String url, Map<String, String> fields, ServerApi serverApi, int requestType) {
		this.files = files;
		this.url = url;
		this.fields = fields;
		this.serverApi = serverApi;
		this.requestType = requestType;
	}

	/**
	 * Uploads on a worker thread and waits for the answer.
	 */
	public void start() throws InterruptedException {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String body;
				try {
					body = upload();
				} catch (IOException e) {
					Log.e(TAG, "upload failed: " + url + ": " + e);
					serverApi.markNetworkError();
					// On failure nothing is dispatched; only markNetworkError runs.
					return;
				}
				Log.d(TAG, url + " -> " + body);
				serverApi.dispatchRequest(requestType, body);
			}
		}, TAG);
		thread.start();
		thread.join();
	}

	private String upload() throws IOException {
		// The boundary is made per call from the clock; the server splits the body on it, so it
		// must not occur inside any field value or file.
		String boundary = "----RemoteUpload" + System.currentTimeMillis();
		HttpURLConnection connection = HttpRequestTask.open(url);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Chunked mode sends the body without a known total length, so the files are streamed
			// rather than buffered whole.
			connection.setChunkedStreamingMode(8192);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			if (fields != null) {
				for (Map.Entry<String, String> field : fields.entrySet()) {
					// A null value gets no part at all, while an empty string still gives an empty
					// part.
					if (field.getValue() == null) {
						continue;
					}
					write(out, "--" + boundary + LINE_END);
					write(out, "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + LINE_END);
					write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
					write(out, field.getValue() + LINE_END);
				}
			}
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				write(out, "--" + boundary + LINE_END);
				// Files are numbered from 1 in list order, e.g. the third file is sent as part
				// "file3" under its own file name.
				write(out, "Content-Disposition: form-data; name=\"file" + (i + 1) + "\"; filename=\""
						+ file.getName() + "\"" + LINE_END);
				write(out, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// This line break ends the file's bytes before the next boundary line.
				write(out, LINE_END);
			}
			// The trailing "--" marks the last boundary. Closing the stream finishes the upload
			// before the answer is read.
			write(out, "--" + boundary + "--" + LINE_END);
			out.close();
			return HttpRequestTask.readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
