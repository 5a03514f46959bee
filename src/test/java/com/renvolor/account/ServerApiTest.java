/*
 * Calls each family of ServerApi methods against the test backend and checks both the parsed
 * answers and the backend's Store. setUp resets the static session and caches. It also installs a
 * ProxySelector that lets loopback connections through but records any other URI and routes it to
 * a loopback proxy. tearDown restores the selector, points the backend property back at the
 * replacement server and fails if any outside URI was recorded. serverDown points that property at
 * a closed port to check the failure results, and the last test runs the app's start to check that
 * its start-up, crash-report and message calls reach the replacement.
 */
package com.renvolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.location.LocationClient;
import com.qihoo.appstore.crash.CrashLogUploader;
import com.renvolor.DeviceManager;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.DatabaseHelper;
import com.renvolor.data.Device;
import com.renvolor.data.Program;
import com.renvolor.data.ProgramNode;
import com.renvolor.data.RecognitionResult;
import com.renvolor.data.Scene;
import com.renvolor.data.remote.HttpRequestTask;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.network.BaseTask;
import com.renvolor.startpush.MainScreenTest;
import com.renvolor.testutil.TestBackend;
import com.renvolor.user.UserSession;
import com.renvolor.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.ReplacementServer;
import backend.Store;

/** Each ServerApi call family against the running replacement, the server down, the start's own calls. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
	private ReplacementServer backend;
	private Store store;
	/**
	 * Default selector, saved so tearDown can restore it for later tests.
	 */
	private ProxySelector before;
	/** Every address a connection was opened to that isn't the replacement on the loopback. */
	private final List<URI> outside = Collections.synchronizedList(new ArrayList<URI>());

	@Before
	public void setUp() {
		backend = TestBackend.get();
		store = backend.store();
		UserSession.setLoggedIn(false);
		ServiceLocator.getInstance().setStore(null);
		DeviceManager.devices = null;
		DeviceManager.controllers = null;
		// Connections to any other host are recorded and refused.
		before = ProxySelector.getDefault();
		// Connections that consult the default ProxySelector pass through this one, which lets the
		// test see each host the code connects to.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if ("127.0.0.1".equals(uri.getHost()))
					return Collections.singletonList(Proxy.NO_PROXY);
				outside.add(uri);
				// Other hosts get an HTTP proxy on the loopback, so the request stays on this
				// machine.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	@After
	public void tearDown() {
		// Restored before the assertion, so a failure there doesn't leave the recording selector
		// in place.
		ProxySelector.setDefault(before);
		// Undoes serverDown's redirect; it is reset after every test so that test order doesn't
		// matter.
		System.setProperty(HttpRequestTask.BACKEND_PROPERTY, backend.baseUrl());
		assertEquals("outside addresses called", Collections.emptyList(), outside);
	}

	@Test
	public void catalogueAndDeviceDefinitions() {
		ServerApi api = new ServerApi();
		// The lists are checked only for the named entries, and brands by substrings of toString,
		// so other entries may be present too.
		assertTrue(api.listTypes().containsAll(Arrays.asList("TV", "CABLE", "AC")));
		assertTrue(api.listBrands("TV", "ZH").toString().contains("H/HISENSE/海信/HISENSE/"));
		assertTrue(api.listBrands("TV", null).toString().contains("SONY/Sony/SONY/"));
		assertTrue(api.listCityBrands().toString().contains("D/310000/东方有线/310000/"));
		assertTrue(api.listModels("TV", "HISENSE").containsAll(Arrays.asList("HZ55E3D", "LED42K01", "CN-22601")));

		ChannelProgram listed = null;
		// Keeps the last listed device with that model. If none is listed, listed stays null and
		// the next line throws NullPointerException.
		for (ChannelProgram device : api.listDevices("TV", "HISENSE"))
			if (device.getModel().equals("LED42K01"))
				listed = device;
		assertEquals("1002", listed.getRemoterId());
		assertEquals("38000", listed.getFrequency());

		ChannelProgram tv = api.getDevice("TV", "HISENSE", "HZ55E3D");
		assertEquals(27, tv.getEntryCount());
		assertTrue(tv.getNames().startsWith("POWER=MUTE=VOL+"));
		assertTrue(tv.getHeights().startsWith("00 FF 10 EF,00 FF 11 EE"));
		assertEquals("LED42K01", api.getDeviceById(1002L).getModel());
		assertEquals("CN-22601", api.getDeviceByIds("TV", "HISENSE", 1003L, null, null).getModel());
		// An unknown model: the empty answer gives no device, and the call is no network failure.
		assertNull(api.getDevice("TV", "HISENSE", "NONE"));
		// isFailed marks only connection failures, which serverDown checks.
		assertFalse(api.isFailed());
	}

	@Test
	public void decisionTreeLinksNodes() {
		List<ProgramNode> nodes = new ServerApi().getDeviceTree("TV", "HISENSE");
		ProgramNode root = null;
		// The root is the node with no parent, and the tree's links are checked from it.
		for (ProgramNode node : nodes)
			if (node.getParent() == null)
				root = node;
		assertEquals("POWER", root.getName());
		assertEquals("00 FF 10 EF", root.getIconPath());
		// yes (left) twice: the first model; no (right) then yes: the second; yes, no, yes: the third.
		assertEquals(Arrays.asList(1001L), root.getLeft().getLeft().getTimestamps());
		assertEquals(Arrays.asList(1002L), root.getRight().getLeft().getTimestamps());
		assertEquals(Arrays.asList(1003L), root.getLeft().getRight().getLeft().getTimestamps());
		assertEquals(root, root.getRight().getParent());
	}

	private static File picture(byte... head) throws IOException {
		// A temporary .jpg file holding the given head bytes followed by 64 zero bytes, enough for
		// the upload to send a small picture.
		File file = File.createTempFile("remote", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(head);
		out.write(new byte[64]);
		out.close();
		return file;
	}

	@Test
	public void photoResults() throws Exception {
		ServerApi api = new ServerApi();
		File jpeg = picture((byte) 0xff, (byte) 0xd8, (byte) 0xff);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("type", "TV");
		fields.put("brand", "SONY");
		fields.put("from", "phone-1");
		// One picture with type, brand and sender fields; a brand the backend knows matches at
		// once.
		RecognitionResult known = api.uploadImages(jpeg, null, fields);
		assertEquals("matched", known.getName());
		assertEquals("SONY", known.getMatchedProgram().getDisplayName());

		fields.put("brand", "ACME");
		// Two pictures for a brand the backend doesn't know. The request is kept unmatched under
		// its id, with both files.
		RecognitionResult waiting = api.uploadImages(jpeg, jpeg, fields);
		assertEquals("unmatched", waiting.getName());
		assertEquals(2, store.photoRequest(waiting.getId()).files.size());
		Device request = new Device("TV", "ACME", waiting.getId(), 0L);
		assertEquals("unmatched", api.downloadPictures(request).getName());
		// Matched later on the server: the next poll gets the device.
		store.markPhotoRequestMatched(waiting.getId(), "TV", "HISENSE", "LED42K01");
		assertEquals("LED42K01", api.downloadPictures(request).getMatchedProgram().getModel());
		// Both uploads came from phone-1, so listing by that sender gives two entries.
		assertEquals(2, api.listPictures("phone-1").size());
	}

	@Test
	public void areaWeatherAndProgrammeGuide() throws Exception {
		ServerApi api = new ServerApi();
		assertEquals("310104", api.fetchAreaCode("上海市", "上海市", "徐汇区"));
		// Only the province is given, so the answer is the province-level code.
		assertEquals("310000", api.fetchAreaCode("上海市", null, null));

		assertEquals("OK", api.fetchWeather("310104", null));
		// A successful weather fetch also stores the temperature and the weather in AppConfig.
		assertEquals("23", AppConfig.getTemperature());
		assertEquals("晴", AppConfig.getWeather());
		assertEquals("ERROR", new ServerApi().fetchWeather("999999", null));

		assertTrue(api.listChannelsByRegion(null).contains("1/CCTV-1"));
		assertTrue(api.listLatestPrograms("CCTV-1", null).toString().contains("新闻联播@"));
		// The guide screen's way: in the background, the list handed to its task.
		final CountDownLatch done = new CountDownLatch(1);
		// Array holder that lets the anonymous task hand its result to the test thread; the latch
		// orders the write before the read.
		final Object[] got = new Object[1];
		api.listPrograms(null, "TOP50", null, null, new BaseTask() {
			@Override
			public void start() {
			}

			@Override
			public void startWith(Object param) {
				got[0] = param;
				done.countDown();
			}
		});
		// Waits at most 10 s for the background call to reach startWith.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(((List<?>) got[0]).get(0).toString().startsWith("1/CCTV-1/"));
	}

	@Test
	public void accountAndUserData() {
		ServerApi api = new ServerApi();
		// Logs out first, so registering and the failed login start without a session.
		api.logout();
		assertEquals("success", api.register("henry", "pw1", "henry@example.com"));
		assertEquals("username was already registrated: henry", api.register("henry", "x", "h2@example.com"));
		assertEquals("username or password is wrong", api.login("henry", "bad"));
		assertFalse(UserSession.isLoggedIn());
		// Logged out, the user's data is refused.
		Program tv = new Program("卧室", "TV", "SONY", "KDL-40EX520");
		tv.setUpdateTimes(3);
		assertFalse(api.saveRemote(tv));

		assertEquals("success", api.login("henry", "pw1"));
		assertTrue(UserSession.isLoggedIn());
		assertEquals("success", api.fetchProfile());
		assertEquals("henry@example.com", UserSession.getEmail());
		assertEquals("success", api.updateProfile(null, "亨利", null, null));
		assertEquals("亨利", store.account("henry").nickName);
		assertEquals("success", api.findPassword("henry@example.com"));
		assertTrue(store.passwordResets().contains("henry@example.com"));

		assertTrue(api.saveRemote(tv));
		// The header list carries the revision 3 set on tv, which shows the server stored it.
		assertEquals(3, api.listDeviceHeaders().get(0).getUpdateTimes());
		assertEquals("KDL-40EX520", api.findRemoteProgram("卧室", "TV", "SONY", "KDL-40EX520").getModel());
		assertTrue(api.deleteRemote(tv));
		assertTrue(api.listDeviceHeaders().isEmpty());

		Scene scene = new Scene("卧室", "Watch TV", "看电视", new Program[2], new int[] { 1, 3 }, "POWER=MUTE", "电源=静音");
		scene.setUpdateTimes(2);
		assertTrue(api.saveActivity(scene));
		assertEquals(2, api.listActivityHeaders().get(0).getUpdateTimes());
		assertEquals("看电视", api.getActivity("卧室", "Watch TV").getName());
		assertTrue(api.deleteActivity(scene));
		assertTrue(api.listActivityHeaders().isEmpty());

		assertEquals("success", api.logout());
		// Logout ends the server session, so the later save of the scene is refused.
		assertEquals(0, store.sessionCount("henry"));
		assertFalse(api.saveActivity(scene));
	}

	@Test
	public void serverDown() throws Exception {
		// Logs in and adds a device while the server is up, so a synced row exists before the
		// server goes away.
		assertTrue(UserSession.login("demo", "demo123"));
		ServiceLocator.getInstance().getStore().addDevice(new Program("客厅", "TV", "SONY", "KDL-40EX520"));
		assertEquals(0, ServiceLocator.getInstance().getStore().findDevice("客厅", "TV", "SONY", "KDL-40EX520").getSyncStatus());

		// Binds a free port and closes it at once, leaving a port where nothing listens, so every
		// call fails to connect.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		System.setProperty(HttpRequestTask.BACKEND_PROPERTY, "http://127.0.0.1:" + port + "/");
		ServerApi api = new ServerApi();
		// A failed call gives an empty list and sets isFailed.
		assertTrue(api.listTypes().isEmpty());
		assertTrue(api.isFailed());
		assertNull(api.uploadImages(picture((byte) 0xff, (byte) 0xd8, (byte) 0xff), null, new HashMap<String, String>()));
		assertFalse(UserSession.login("demo", "demo123"));
		assertEquals("Network Error", UserSession.getLastError());
		assertFalse(UserSession.requestPasswordReset("demo@example.com"));
		assertEquals("Network Error", UserSession.getResetError());
		// A sync that can't reach the server keeps the stored devices and scenes.
		UserSession.setLoggedIn(true);
		ServiceLocator.getInstance().getStore().refresh();
		// One device and the three scenes are still stored after the failed sync.
		assertEquals(1, new DatabaseHelper(RuntimeEnvironment.getApplication()).getDevices(true).size());
		assertEquals(3, new DatabaseHelper(RuntimeEnvironment.getApplication()).getActivities(true).size());
	}

	@Test
	public void startCallsAndOutsideAddressesReachReplacement() throws Exception {
		// Logged in before: the start logs in again by itself and keeps the session alive.
		assertTrue(UserSession.login("demo", "demo123"));
		UserSession.setLoggedIn(false);
		DeviceManager.showSplash = true;
		// Counts taken before the launch, so the checks below see only what the launch added.
		int traces = store.traces().size(), checkIns = store.checkIns().size();
		int keepAlives = store.requestCount("/keepAlive.do", null);
		LocationClient.setPlace("上海市", "上海市", "徐汇区");
		MainScreenTest.launch();
		assertTrue(store.traces().size() > traces);
		assertEquals("com.renvolor.activity.MainFragmentActivity", store.traces().get(store.traces().size() - 1).get("trace"));
		// The check-in arrives asynchronously, so this polls up to 100 times, 20 ms apart, for
		// about 2 s.
		for (int i = 0; i < 100 && store.checkIns().size() == checkIns; i++)
			Thread.sleep(20);
		assertEquals("上海市", store.checkIns().get(store.checkIns().size() - 1).get("province"));
		assertTrue(store.requestCount("/keepAlive.do", null) > keepAlives);

		// The crash-report address: a log left by a crash is sent there.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "UpdateLib/CrashLog");
		dir.mkdirs();
		FileOutputStream log = new FileOutputStream(new File(dir, "MyCrashLog.newlog"));
		log.write("java.lang.IllegalStateException: test".getBytes("UTF-8"));
		log.close();
		new CrashLogUploader(RuntimeEnvironment.getApplication()).upload();
		for (int i = 0; i < 100 && store.crashReports().isEmpty(); i++) {
			// The main looper is idled on each round too, since the upload may post work there.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(store.crashReports().get(0).get("body").contains("IllegalStateException"));
		// The semantic service.
		Map<String, String> slots = new ServerApi().sendMessage("打开客厅电视");
		assertEquals("tv", slots.get("service"));
		assertEquals("客厅", slots.get("room"));
	}
}
