package com.renvolor.data.remote;

import android.util.Log;

import com.renvolor.network.BaseTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * One HTTP request of ServerApi: a GET, or a form POST when parameters are given. The response body
 * goes to ServerApi.dispatchRequest(requestType, body); a failure calls markNetworkError(). The
 * cookies the server sets (the login session) are kept for all later requests and uploads.
 */
public class HttpRequestTask {
	private static final String TAG = "HttpRequestTask";

	/** System property holding the base address (e.g. http://127.0.0.1:8080) that replaces the host of every request. */
	public static final String BACKEND_PROPERTY = "renvolor.backend";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	private final String url;
	private final List<NameValuePair> parameters;
	private final ServerApi serverApi;
	private final int requestType;
	private boolean verbose = true;

	public HttpRequestTask(String url, ServerApi serverApi, int requestType) {
		this(url, null, serverApi, requestType);
	}

	public HttpRequestTask(String url, List<NameValuePair> parameters, ServerApi serverApi, int requestType) {
		this.url = url;
		this.parameters = parameters;
		this.serverApi = serverApi;
		this.requestType = requestType;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Runs the request on a worker thread and waits for it, so that callers on the main thread
	 * don't do network work themselves.
	 */
	public void execute() throws InterruptedException {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				perform();
			}
		}, TAG);
		thread.start();
		thread.join();
	}

	/**
	 * Runs the request in the background and hands the dispatch result (null on failure) to the task.
	 */
	public void startWith(final BaseTask task) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object object = perform();
				if (task != null) {
					task.startWith(object);
				}
			}
		}, TAG).start();
	}

	private Object perform() {
		String body;
		try {
			body = request();
		} catch (IOException e) {
			Log.e(TAG, "request failed: " + url + ": " + e);
			serverApi.markNetworkError();
			return null;
		}
		if (verbose) {
			Log.d(TAG, url + " -> " + body);
		}
		return serverApi.dispatchRequest(requestType, body);
	}

	private String request() throws IOException {
		HttpURLConnection connection = open(url);
		try {
			if (parameters != null) {
				byte[] form = encodeForm(parameters).getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(form.length);
				OutputStream out = connection.getOutputStream();
				out.write(form);
				out.close();
			}
			return readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static String encodeForm(List<NameValuePair> parameters) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : parameters) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return form.toString();
	}

	/** Opens a connection to the address (moved to the backend setting if present) with the kept cookies. */
	public static HttpURLConnection open(String address) throws IOException {
		String target = toAscii(resolveUrl(address));
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
		try {
			Map<String, List<String>> cookies =
					cookieManager.get(URI.create(target), Collections.<String, List<String>>emptyMap());
			for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
				for (String value : entry.getValue()) {
					connection.addRequestProperty(entry.getKey(), value);
				}
			}
		} catch (IllegalArgumentException e) {
			// an address URI can't hold: send it without cookies
		}
		return connection;
	}

	/** Reads the body of a 2xx answer as UTF-8 and keeps the cookies it sets; other answers are failures. */
	public static String readResponse(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		try {
			cookieManager.put(connection.getURL().toURI(), connection.getHeaderFields());
		} catch (Exception e) {
			// no cookies kept from this answer
		}
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code);
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * With the backend setting (system property renvolor.backend) present, the scheme and host of
	 * the address are replaced by it; without it the address stays as given.
	 */
	public static String resolveUrl(String address) {
		String backend = System.getProperty(BACKEND_PROPERTY);
		if (backend == null || backend.isEmpty() || address == null) {
			return address;
		}
		int scheme = address.indexOf("://");
		if (scheme < 0) {
			return address;
		}
		int path = address.indexOf('/', scheme + 3);
		String rest = path < 0 ? "" : address.substring(path);
		if (backend.endsWith("/")) {
			backend = backend.substring(0, backend.length() - 1);
		}
		return backend + rest;
	}

	/** Percent-encodes (as UTF-8) the characters that may not stand in a URL, such as Chinese text and spaces. */
	private static String toAscii(String address) throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			if (c > 0x20 && c < 0x7f && c != '"' && c != '<' && c != '>' && c != '\\'
					&& c != '^' && c != '`' && c != '{' && c != '|' && c != '}') {
				out.append(c);
			} else {
				int end = i + 1;
				if (Character.isHighSurrogate(c) && end < address.length()) {
					end++;
				}
				for (byte b : address.substring(i, end).getBytes("UTF-8")) {
					out.append('%').append(String.format("%02X", b & 0xff));
				}
				i = end - 1;
			}
		}
		return out.toString();
	}
}
