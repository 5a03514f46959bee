// Stand-in for the app's backend (not served): the replacement server that answers every path and
// action ServerApi calls, from its own store (seed data plus what the app sends).
//
// Addresses and where they are served (base = baseUrl(), e.g. http://127.0.0.1:PORT/):
//   ServerApi.SERVER_URL  https://api.tvcontrol.example:8000/... -> base + original path (root):
//       /device.do, /deviceTree.do, /upload.do, /picture.do, /area.do, /client/device.do,
//       /client/activity.do, /client/info.do, /phone.do, /remoteControl.do, /channelList.do,
//       /python/v1/weather, /login.do, /keepAlive.do, /register.do, /findPwd.do
//       (also the desktop tool's http://203.0.113.10:8000/device.do)
//   ServerApi.RUYI_URL    http://api.ruyi.ai/v1/message           -> base + "ruyi/v1/message"
//   crash-report address  https://crashreport.example/intf/getErrorLog -> base + "crash/intf/getErrorLog"
//   TV-logo address       http://203.0.113.10/TV-logos/NAME.png   -> base + "logo/TV-logos/NAME.png"
//   ServerApi.SHARE_URL   http://share.tvcontrol.example/app      -> base + "share/app"
// Each prefix keeps the original path after it. The original paths of these outside addresses
// don't clash with SERVER_URL's, so the same handlers also answer them at the root
// (base + "v1/message", "intf/getErrorLog", "TV-logos/...", "app"): a setting that replaces only
// scheme and host of every address by the base reaches them as well.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ReplacementServer {
	/** System property naming another seed file (default: stubs/server/backend/seed.json, else the class path). */
	public static final String SEED_PROPERTY = "backend.seed";
	/** System property naming the folder for uploaded pictures (default: a new temporary folder). */
	public static final String UPLOADS_PROPERTY = "backend.uploads";

	public static final String RUYI_PREFIX = "/ruyi";
	public static final String CRASH_PREFIX = "/crash";
	public static final String LOGO_PREFIX = "/logo";
	public static final String SHARE_PREFIX = "/share";

	/** An answer: status, content type and body, plus extra headers. */
	static class Answer {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Answer text(String text) {
			return new Answer(200, "text/plain; charset=UTF-8", utf8(text));
		}

		static Answer json(Object value) {
			return new Answer(200, "application/json; charset=UTF-8", utf8(Json.write(value)));
		}

		static Answer notFound() {
			return new Answer(404, "text/plain; charset=UTF-8", utf8("Not Found"));
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private final CatalogueApi catalogueApi;
	private final AccountApi accountApi;
	private final Semantic semantic;

	private ReplacementServer(HttpServer server, Store store) {
		this.server = server;
		this.store = store;
		this.catalogueApi = new CatalogueApi(store);
		this.accountApi = new AccountApi(store);
		this.semantic = new Semantic(store.catalogue().semantic);
		this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "backend");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	/** Starts the server on 127.0.0.1 at the port (0: a free one), with the seed data. */
	public static ReplacementServer start(int port) throws IOException {
		return start(port, readSeed());
	}

	/** Starts the server with the given seed text (the seed.json format). */
	public static ReplacementServer start(int port, String seedText) throws IOException {
		Catalogue catalogue = new Catalogue(seedText);
		String uploads = System.getProperty(UPLOADS_PROPERTY);
		File uploadDir;
		if (uploads != null && !uploads.isEmpty()) {
			uploadDir = new File(uploads);
			uploadDir.mkdirs();
		} else {
			uploadDir = Files.createTempDirectory("backend-uploads").toFile();
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ReplacementServer replacement = new ReplacementServer(http, new Store(catalogue, uploadDir));
		http.start();
		return replacement;
	}

	static String readSeed() throws IOException {
		String named = System.getProperty(SEED_PROPERTY);
		File file = new File(named != null && !named.isEmpty() ? named : "stubs/server/backend/seed.json");
		InputStream in;
		if (file.isFile()) {
			in = new FileInputStream(file);
		} else {
			in = ReplacementServer.class.getResourceAsStream("/backend/seed.json");
			if (in == null) {
				throw new IOException("seed data not found: " + file.getAbsolutePath());
			}
		}
		return new String(Request.readAll(in), "UTF-8");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The address the app's SERVER_URL paths go under, e.g. http://127.0.0.1:8080/ */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** What the server keeps, for checks. */
	public Store store() {
		return store;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ReplacementServer replacement = start(port);
		System.out.println("Backend replacement listening at " + replacement.baseUrl());
		System.out.println("Uploads go to " + replacement.store().uploadDir());
		// The handler threads are daemons: keep the process alive until it is stopped.
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				break;
			}
		}
		replacement.stop();
	}

	// Routing

	private void serve(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			store.logRequest(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
			Request request = new Request(exchange, path);
			answer = route(request, exchange);
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = new Answer(500, "text/plain; charset=UTF-8", utf8("Something error!"));
		}
		for (Map.Entry<String, String> header : answer.headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		exchange.getResponseHeaders().set("Content-Type", answer.contentType);
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer.body);
		out.close();
	}

	private Answer route(Request request, HttpExchange exchange) {
		String path = request.path;
		if (path.equals("/device.do")) {
			return catalogueApi.device(request);
		} else if (path.equals("/deviceTree.do")) {
			return catalogueApi.deviceTree(request);
		} else if (path.equals("/upload.do")) {
			return catalogueApi.upload(request);
		} else if (path.equals("/picture.do")) {
			return catalogueApi.picture(request);
		} else if (path.equals("/area.do")) {
			return catalogueApi.area(request);
		} else if (path.equals("/channelList.do")) {
			return catalogueApi.channelList(request);
		} else if (path.equals("/python/v1/weather")) {
			return catalogueApi.weather(request);
		} else if (path.equals("/phone.do")) {
			return catalogueApi.phone(request);
		} else if (path.equals("/remoteControl.do")) {
			return catalogueApi.remoteControl(request);
		} else if (path.equals("/client/device.do")) {
			String action = request.text("action");
			if (action.equals("uploadSetting") || action.equals("getSettings")) {
				return catalogueApi.deviceSettings(request);
			}
			return accountApi.userDevices(request);
		} else if (path.equals("/client/activity.do")) {
			return accountApi.userActivities(request);
		} else if (path.equals("/login.do")) {
			return accountApi.login(request);
		} else if (path.equals("/keepAlive.do")) {
			return accountApi.keepAlive(request);
		} else if (path.equals("/register.do")) {
			return accountApi.register(request);
		} else if (path.equals("/client/info.do")) {
			return accountApi.info(request);
		} else if (path.equals("/findPwd.do")) {
			return accountApi.findPassword(request);
		}
		String outside = stripPrefix(path, RUYI_PREFIX);
		if (outside.equals("/v1/message")) {
			return Answer.json(semantic.answer(request.param("q")));
		}
		outside = stripPrefix(path, CRASH_PREFIX);
		if (outside.equals("/intf/getErrorLog")) {
			return crashReport(request);
		}
		outside = stripPrefix(path, LOGO_PREFIX);
		if (outside.startsWith("/TV-logos/") && outside.endsWith(".png") && outside.length() > "/TV-logos/.png".length()) {
			String name = outside.substring("/TV-logos/".length(), outside.length() - ".png".length());
			return new Answer(200, "image/png", Png.logo(name, 48));
		}
		outside = stripPrefix(path, SHARE_PREFIX);
		if (outside.equals("/app") || outside.startsWith("/app/")) {
			return new Answer(200, "text/html; charset=UTF-8",
					utf8("<html><head><meta charset=\"UTF-8\"><title>Remote</title></head>"
							+ "<body><p>Infrared remote control app: take a photo of a remote to use your phone as it.</p></body></html>"));
		}
		return Answer.notFound();
	}

	private static String stripPrefix(String path, String prefix) {
		return path.startsWith(prefix + "/") ? path.substring(prefix.length()) : path;
	}

	/**
	 * The crash-report address: the log comes as the body; the query signs it with
	 * md5(m2 + "errorlog"). Answers errno "0" when the sign fits and a log came.
	 */
	private Answer crashReport(Request request) {
		Map<String, String> report = new LinkedHashMap<String, String>(request.query);
		String body;
		try {
			body = new String(request.body, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			body = "";
		}
		for (Request.FilePart part : request.files) {
			try {
				body += new String(part.data, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				// UTF-8 is always there
			}
		}
		report.put("body", body);
		String expected = md5(request.text("m2") + "errorlog");
		boolean signed = expected.equals(request.text("sign").toLowerCase(Locale.ENGLISH));
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (!signed) {
			json.put("errno", "1");
			json.put("errmsg", "bad sign");
		} else if (body.isEmpty()) {
			json.put("errno", "2");
			json.put("errmsg", "empty log");
		} else {
			store.addCrashReport(report);
			json.put("errno", "0");
			json.put("errmsg", "ok");
		}
		return Answer.json(json);
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder out = new StringBuilder();
			for (byte b : digest) {
				out.append(String.format("%02x", b & 0xff));
			}
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
