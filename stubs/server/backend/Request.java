// Stand-in for the app's backend (not served): one request to the replacement server, with its
// query and form fields (url-encoded or multipart), uploaded files and cookies read out.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Request {

	/** A file part of a multipart body. */
	static class FilePart {
		final String field;
		final String fileName;
		final byte[] data;

		FilePart(String field, String fileName, byte[] data) {
			this.field = field;
			this.fileName = fileName;
			this.data = data;
		}
	}

	final String method;
	final String path;
	final String rawQuery;
	/** query fields, then body fields (a body field wins over a query field of the same name) */
	final Map<String, String> params = new LinkedHashMap<String, String>();
	final Map<String, String> query = new LinkedHashMap<String, String>();
	final List<FilePart> files = new ArrayList<FilePart>();
	final Map<String, String> cookies = new LinkedHashMap<String, String>();
	final byte[] body;

	Request(HttpExchange exchange, String path) throws IOException {
		this.method = exchange.getRequestMethod();
		this.path = path;
		this.rawQuery = exchange.getRequestURI().getRawQuery();
		parseForm(rawQuery, query);
		params.putAll(query);
		body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(contentType);
		} else if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, "UTF-8"), params);
		}
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String item : header.split(";")) {
					int eq = item.indexOf('=');
					if (eq > 0) {
						cookies.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
					}
				}
			}
		}
	}

	String param(String name) {
		return params.get(name);
	}

	/** The field, or "" when absent. */
	String text(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	boolean has(String name) {
		String value = params.get(name);
		return value != null && !value.isEmpty();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(name), decode(value));
		}
	}

	/** Percent-decoding as UTF-8; a stray '%' stays as it is. */
	static String decode(String text) throws UnsupportedEncodingException {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	private void parseMultipart(String contentType) throws UnsupportedEncodingException {
		String boundary = null;
		for (String item : contentType.split(";")) {
			item = item.trim();
			if (item.startsWith("boundary=")) {
				boundary = item.substring("boundary=".length());
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart = skipLineEnd(partStart);
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int partEnd = next;
			if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
				partEnd -= 2;
			} else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
				partEnd -= 1;
			}
			readPart(partStart, partEnd);
			start = next;
		}
	}

	private int skipLineEnd(int pos) {
		if (pos < body.length && body[pos] == '\r') {
			pos++;
		}
		if (pos < body.length && body[pos] == '\n') {
			pos++;
		}
		return pos;
	}

	private void readPart(int from, int to) throws UnsupportedEncodingException {
		byte[] headerEnd = "\r\n\r\n".getBytes("ISO-8859-1");
		int split = indexOf(body, headerEnd, from);
		int dataStart;
		if (split < 0 || split > to) {
			split = indexOf(body, "\n\n".getBytes("ISO-8859-1"), from);
			if (split < 0 || split > to) {
				return;
			}
			dataStart = split + 2;
		} else {
			dataStart = split + 4;
		}
		String headers = new String(body, from, split - from, "UTF-8");
		String name = null;
		String fileName = null;
		for (String line : headers.split("\r?\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			}
		}
		if (name == null) {
			return;
		}
		byte[] data = new byte[Math.max(0, to - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		if (fileName != null) {
			files.add(new FilePart(name, fileName, data));
		} else {
			params.put(name, new String(data, "UTF-8"));
		}
	}

	private static String attribute(String line, String attribute) {
		for (String item : line.split(";")) {
			item = item.trim();
			if (item.startsWith(attribute + "=")) {
				String value = item.substring(attribute.length() + 1);
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
