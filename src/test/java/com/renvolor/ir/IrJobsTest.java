package com.renvolor.ir;

import static com.renvolor.ir.IrSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.data.remote.HttpRequestTask;
import com.renvolor.device.DeviceOldIRActivity;
import com.renvolor.hardware.DeviceInfo;
import com.renvolor.hardware.HeadsetPlugInActivity;
import com.renvolor.service.HeadSetListenerService;
import com.renvolor.testutil.ShadowConsumerIr;
import com.renvolor.wifi.WifiDiscoveryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.ReplacementServer;

/**
 * The remote screens opened from the main screen's device list, with devices the app stored
 * from the backend catalogue; the built-in emitter, the headset jack, learning and remote mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrJobsTest.RecordingAudioTrack.class)
public class IrJobsTest {
	private static final String[] TV = { "TV", "HISENSE", "HZ55E3D" };
	private static final String[][] DEVICES = { TV, { "NETBOX", "XIAOMI", "MDZ-16-AA" },
		{ "NETBOX", "APPLE", "APPLE TV" }, { "CABLE", "310000", "DVT-5505EU" }, { "DVD", "BBK", "DV-311" },
		{ "PROJ", "EPSON", "EMP-82" }, { "PA", "PIONEER", "VSX-521" }, { "FAN", "MIDEA", "FS40-13C" } };
	/** model=screen, then view id:key name; page: the second page; volume_*: hardware keys; touch_*: held keys. */
	private static final String SCREENS = "HZ55E3D=DeviceTVActivity tv_mute:MUTE tv_power:POWER tv_source:INPUT tv_up:CH+"
		+ " tv_ok:OK volume_down:VOL- page tv_mute:RETURN tv_power:HOME tv_source:MENU"
		+ " MDZ-16-AA=DeviceSmartTVActivity smart_tv_power:POWER smart_tv_home:HOME smart_tv_ok:OK touch_smart_tv_left:LEFT volume_up:VOL+"
		+ " APPLE_TV=DeviceAppleActivity apple_menu:MENU apple_start_pause:START apple_up:UP"
		+ " DVT-5505EU=CableGeneralActivity cable_mute:MUTE cable_power:POWER cable_tv:TV cable_down:CH- cable_ok:OK"
		+ " page cable_mute:RETURN cable_power:HOME cable_tv:MENU"
		+ " DV-311=DeviceDvdActivity dvd_power:POWER dvd_eject:EJECT dvd_play:PLAY dvd_stop:STOP dvd_left:REWIND"
		+ " dvd_right:FORWARD dvd_prev:PREV page dvd_mute:RETURN dvd_eject:MENU"
		+ " EMP-82=DeviceProjActivity proj_power:POWER proj_source:INPUT proj_menu:MENU proj_zoom_up:ZOOM_UP volume_down:ZOOM_DOWN"
		+ " VSX-521=DevicePAActivity pa_mute:MUTE pa_power:POWER pa_menu:MENU pa_ok:OK volume_up:VOL+"
		+ " FS40-13C=DeviceFanActivity fan_switch:POWER fan_speed:fan_speed fan_shake_head:swing fan_command_mode:swing_mode"
		+ " fan_command_timing:timing";

	private static ReplacementServer server;

	/** The seed catalogue plus models that lack keys the screens fall back from. */
	@BeforeClass
	public static void backend() throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/server/backend/seed.json")), StandardCharsets.UTF_8);
		seed = seed.replaceFirst("\"models\"\\s*:\\s*\\[", "\"models\": [" + sparse(1901, "TV SKYWORTH", "POWER SOURCE DISPLAY")
				+ sparse(1902, "DVD BBK", "POWER DVD/TV PAUSE FORWARD LEFT") + sparse(1903, "CABLE 310000", "POWER EXIT tv/radio"));
		server = ReplacementServer.start(0, seed);
		System.setProperty(HttpRequestTask.BACKEND_PROPERTY, server.baseUrl());
	}

	private static String sparse(int id, String typeAndBrand, String keys) {
		String[] t = typeAndBrand.split(" "), names = keys.split(" ");
		StringBuilder json = new StringBuilder(String.format("{\"id\": %d, \"type\": \"%s\", \"brand\": \"%s\","
				+ " \"model\": \"SPARSE-%2$s\", \"system\": \"NEC\", \"keys\": [", id, t[0], t[1]));
		for (int i = 0; i < names.length; i++)
			json.append(i == 0 ? "\"" : ", \"").append(names[i]).append(String.format("=20 DF %02X %02X\"", i, 0xFF - i));
		return json.append("]},").toString();
	}

	@Before
	public void setUp() {
		ShadowConsumerIr.reset(); // its resetter is not run for shadows named in robolectric.properties
		LocationClient.setPlace("上海市", "上海市", "徐汇区");
	}

	@After
	public void tearDown() {
		DeviceManager.demoMode = false;
		RecordingAudioTrack.written.clear();
	}

	/** Records the PCM the app writes to an AudioTrack (the headset jack). */
	@Implements(AudioTrack.class)
	public static class RecordingAudioTrack extends ShadowAudioTrack {
		static final List<short[]> written = new CopyOnWriteArrayList<short[]>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			written.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	/** Presses the key (view id, hardware volume key, touch) and returns the number of patterns sent. */
	private static int press(Activity a, String what) {
		int before = ShadowConsumerIr.patterns.size();
		if (what.startsWith("volume_")) {
			int code = what.equals("volume_up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
			assertTrue(a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
			assertTrue(a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code)));
		} else if (what.startsWith("touch_")) {
			View v = a.findViewById(a.getResources().getIdentifier(what.substring(6), "id", a.getPackageName()));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			ShadowLooper.idleMainLooper();
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		} else {
			return tap(a, what);
		}
		ShadowLooper.idleMainLooper();
		return ShadowConsumerIr.patterns.size() - before;
	}

	/** Taps the button showing that text on the latest number or "more" pad. */
	private static void padButton(int grid, String text) {
		AbsListView list = laidOut((AbsListView) ShadowDialog.getLatestDialog().findViewById(grid));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView button = (TextView) list.getChildAt(i).findViewById(R.id.button);
			if (button.getText().toString().equals(text)) {
				button.performClick();
				return;
			}
		}
		fail("no " + text + " on the pad");
	}

	/** Opens each model's remote from the device list and presses its keys: each sends that key's stored code. */
	private static void keys(Activity main, String spec) throws Exception {
		Activity remote = null;
		String model = null;
		for (String step : spec.split(" ")) {
			String[] s = step.split("[=:]");
			if (step.contains("=")) {
				model = s[0].replace('_', ' ');
				remote = open(main, model);
				assertEquals(s[1], remote.getClass().getSimpleName());
			} else if (step.equals("page")) {
				((ViewPager) remote.findViewById(R.id.viewpager)).setCurrentItem(1);
			} else {
				assertEquals(model + " " + step, 1, press(remote, s[0]));
				assertEquals(model + " " + step, 38000, lastCarrier());
				assertEquals(model + " " + step, codeOf(model, s[1]), nec(lastPattern()));
			}
		}
	}

	/** The headset jack reports a plug without a microphone; the user answers the question it raises. */
	private static void plugIn(Application app, int answer) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0).putExtra("name", "h2w"));
		ShadowLooper.idleMainLooper();
		Robolectric.buildActivity(HeadsetPlugInActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		ShadowDialog.getLatestDialog().findViewById(answer).performClick();
	}

	@Test
	public void everyRemoteScreenSendsTheDeviceCodeOfEachKey() throws Exception {
		Activity main = launch(DEVICES).get();
		keys(main, SCREENS);
		// The fan's panel shows the weather of the phone's area (Shanghai Xuhui, from the location).
		Activity fan = open(main, "FS40-13C");
		TextView degree = (TextView) fan.findViewById(R.id.outer_degree);
		for (int i = 0; i < 250 && !"23".equals(degree.getText().toString()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("23 46", degree.getText() + " " + ((TextView) fan.findViewById(R.id.outer_air_quality)).getText());
		assertEquals(R.drawable.air_best, shadowOf(((ImageView) fan.findViewById(R.id.outer_air_quality_img)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.weather_sunny, shadowOf(((ImageView) fan.findViewById(R.id.fan_weather)).getDrawable()).getCreatedFromResId());
		// The TV's number pad and, from it, the "more" pad with the keys that have no button.
		Activity tv = open(main, "HZ55E3D");
		tap(tv, "tv_number");
		padButton(R.id.tv_num_grid, "5");
		assertEquals(codeOf("HZ55E3D", "5"), nec(lastPattern()));
		ShadowDialog.getLatestDialog().findViewById(R.id.other_btn).performClick();
		padButton(R.id.tv_more_grid, "显示");
		assertEquals(codeOf("HZ55E3D", "DISPLAY"), nec(lastPattern()));
		// The title's device switch opens the chosen device and closes this remote.
		tap(tv, "tv_title");
		ListView devices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lvGroup);
		int dvd = DeviceManager.getDevices().indexOf(device("DV-311"));
		devices.performItemClick(devices.getAdapter().getView(dvd, null, devices), dvd, dvd);
		assertTrue(tv.isFinishing());
		assertEquals("DeviceDvdActivity", follow(tv).getClass().getSimpleName());
	}

	@Test
	public void keysAndCodeSystemsTheDeviceLacksFallBackOrAreShownUnavailable() throws Exception {
		Activity main = launch(new String[] { "TV", "SKYWORTH", "SPARSE-TV" }, new String[] { "DVD", "BBK", "SPARSE-DVD" },
				new String[] { "CABLE", "310000", "SPARSE-CABLE" },
				new String[] { "TV", "SONY", "KDL-40EX520" }).get();
		// SIRC is not in the pattern library: the stored pulses go out at 38 kHz, ending in a 100 ms gap.
		assertEquals(1, tap(open(main, "KDL-40EX520"), "tv_power"));
		String[] pulses = device("KDL-40EX520").getPulses().split("=")[0].split(" ");
		assertEquals(Arrays.asList(38000, pulses.length, Integer.parseInt(pulses[3]), 100000),
				Arrays.asList(lastCarrier(), lastPattern().length, lastPattern()[3], lastPattern()[pulses.length - 1]));

		keys(main, "SPARSE-TV=DeviceTVActivity tv_source:SOURCE SPARSE-DVD=DeviceDvdActivity dvd_eject:DVD/TV dvd_stop:PAUSE"
				+ " dvd_left:LEFT dvd_right:FORWARD SPARSE-CABLE=CableGeneralActivity cable_tv:tv/radio page cable_mute:EXIT");
		assertEquals(0, tap(open(main, "SPARSE-DVD"), "dvd_play"));
		// The TV without MUTE and digit keys: a dimmed mute button, and the "more" pad for the number button.
		Activity tv = open(main, "SPARSE-TV");
		assertEquals(0, tap(tv, "tv_mute"));
		assertEquals(31, ((ImageView) tv.findViewById(R.id.tv_mute)).getImageAlpha());
		tap(tv, "tv_number");
		padButton(R.id.tv_more_grid, "显示");
		assertEquals(codeOf("SPARSE-TV", "DISPLAY"), nec(lastPattern()));
	}

	@Test
	public void irTestBenchSendsItsPatternsAndCodes() {
		// Nothing in the app opens the test bench: it is started by its name.
		DeviceOldIRActivity bench = Robolectric.buildActivity(DeviceOldIRActivity.class).setup().get();
		for (String step : "btn_TC9012:38000 btn_T36:37820 btn_MiBox:38190 btn_0043:36000 btn_0255:38000 btn_0051:38000".split(" ")) {
			assertEquals(step, 1, tap(bench, step.split(":")[0]));
			assertEquals(step, Integer.parseInt(step.split(":")[1]), lastCarrier());
		}
		assertEquals("FF 00 44 BB", nec(lastPattern())); // uPD6121G "FF 00 44"
		// Code systems the pattern library lacks, with no pulses to fall back on, send nothing.
		assertEquals(0, tap(bench, "btn_M9148") + tap(bench, "btn_RCA") + tap(bench, "btn_0259"));
	}

	@Test
	public void withoutAnEmitterTheHeadsetJackTransmitterPlaysThePattern() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConsumerIr.emitter = false; // a phone without an IR emitter, as the app finds it at its start
		DeviceManager.currentIrDevice = new DeviceInfo(app);
		Activity main = launch(TV).get();
		Robolectric.buildService(HeadSetListenerService.class, shadowOf(app).getNextStartedService()).create();
		plugIn(app, R.id.headset);
		Activity tv = open(main, "HZ55E3D");
		int dialogs = ShadowDialog.getShownDialogs().size();
		for (int i = 0; i < 3; i++)
			tap(tv, "tv_power");
		// No way to send: the user is asked to plug in the transmitter, at most twice per remote.
		assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.please_plug_in_infrared_transmitter),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

		plugIn(app, R.id.infrared_transmitter);
		tap(tv, "tv_power");
		for (int i = 0; i < 250 && RecordingAudioTrack.written.isEmpty(); i++)
			Thread.sleep(20);
		assertTrue(ShadowConsumerIr.patterns.isEmpty());
		short[] pcm = RecordingAudioTrack.written.get(0);
		// 44.1 kHz stereo, channels in opposite phase: the 9 ms leader mark is a tone of half the carrier
		// (no edge widening: the backend's check-in sets this phone's volume to 90), the 4.5 ms space silence.
		int crossings = 0;
		for (int f = 0; f < 396; f++) {
			assertEquals(-pcm[2 * f], pcm[2 * f + 1]);
			if (f > 0 && (pcm[2 * f] > 0) != (pcm[2 * f - 2] > 0))
				crossings++;
		}
		assertEquals(2 * 19000 * 9e-3, crossings, 4);
		for (int f = 398; f < 595; f++)
			assertEquals(0, pcm[2 * f]);
		assertTrue(pcm[2 * 596] != 0);
	}

	@Test
	public void batteryTestSendsVolDownTheGivenNumberOfTimes() throws Exception {
		Activity tv = open(launch(TV).get(), "HZ55E3D");
		tv.findViewById(R.id.tv_title).performLongClick();
		Activity battery = follow(tv);
		EditText count = (EditText) battery.findViewById(R.id.setting_transmit_count);
		count.setText("0");
		battery.findViewById(R.id.setting_start_countDown).performClick();
		assertEquals("请输入合适的数字", ShadowToast.getTextOfLatestToast());
		count.setText("3");
		battery.findViewById(R.id.setting_start_countDown).performClick();
		// It sends every 5 s; the wait between sends is cut short here.
		java.lang.reflect.Field sending = battery.getClass().getDeclaredField("transmitThread");
		sending.setAccessible(true);
		Thread sender = (Thread) sending.get(battery);
		for (int i = 0; i < 500 && sender.isAlive(); i++) {
			sender.interrupt();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(3, ShadowConsumerIr.patterns.size());
		for (int[] pattern : ShadowConsumerIr.patterns)
			assertEquals(codeOf("HZ55E3D", "VOL-"), nec(pattern));
		assertEquals("Transmit Count:0", ((TextView) battery.findViewById(R.id.textView)).getText().toString());
		// after End, a new count starts sending again
		battery.findViewById(R.id.buttonEnd).performClick();
		count.setText("1");
		battery.findViewById(R.id.setting_start_countDown).performClick();
		for (int i = 0; i < 150 && ShadowConsumerIr.patterns.size() < 4; i++)
			Thread.sleep(20);
		assertEquals(4, ShadowConsumerIr.patterns.size());
	}

	@Test
	public void aMovedDeviceStaysInItsRoomAndADeletedOneStaysGoneAfterARelaunch() throws Exception {
		ActivityController<MainFragmentActivity> main = launch(TV, new String[] { "DVD", "BBK", "DV-311", "卧室" }, new String[] { "PROJ", "EPSON", "EMP-82" });
		ExpandableListView list = deviceList(main.get());
		View tvRow = row(main.get(), "HZ55E3D");
		list.getOnItemLongClickListener().onItemLongClick(list, tvRow, list.getPositionForView(tvRow), 0);
		row(main.get(), "HZ55E3D").findViewById(R.id.device_move_btn).performClick();
		ListView rooms = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("卧室", rooms.getAdapter().getItem(1));
		rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
		row(main.get(), "EMP-82").findViewById(R.id.device_remove_btn).performClick();
		assertEquals("卧室", roomOf(main.get(), "HZ55E3D"));

		main.pause().stop().destroy();
		main = launch(); // the app started again, in a new process
		assertEquals("卧室", roomOf(main.get(), "HZ55E3D"));
		assertEquals("卧室", roomOf(main.get(), "DV-311"));
		assertNull(roomOf(main.get(), "EMP-82"));
		assertEquals("DeviceTVActivity", open(main.get(), "HZ55E3D").getClass().getSimpleName());
	}

	@Test
	public void learningModeSendsTheKeysToTheTvAtTheFoundAddress() throws Exception {
		final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
		final ServerSocket peer = new ServerSocket(6091, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					while (true)
						try (Socket s = peer.accept()) {
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							for (int b; (b = s.getInputStream().read()) >= 0;)
								bytes.write(b);
							if (bytes.size() > 0) // the search's probe sends nothing
								received.add(bytes.toByteArray());
						}
				} catch (java.io.IOException closed) {
				}
			}
		}.start();
		try {
			launch();
			// Nothing in the app opens the Wi-Fi search (ChooseDeviceFragment.startWifiDiscovery is unused).
			WifiDiscoveryActivity wifi = Robolectric.buildActivity(WifiDiscoveryActivity.class).setup().get();
			((EditText) wifi.findViewById(R.id.wifi_address)).setText("127.0.0.1");
			wifi.findViewById(R.id.wifi_search_btn).performClick();
			ListView found = (ListView) wifi.findViewById(R.id.wifi_device_list);
			for (int i = 0; i < 500 && found.getAdapter().getCount() == 0; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
			Activity success = follow(wifi);
			success.findViewById(R.id.success_finish).performClick();
			Activity remote = follow(success);
			assertEquals("DeviceSmartTVActivity", remote.getClass().getSimpleName());
			assertEquals(0, tap(remote, "smart_tv_home") + tap(remote, "smart_tv_ok"));
			for (int i = 0; i < 500 && received.size() < 2; i++)
				Thread.sleep(10);
			assertEquals(2, received.size());
			// The Wi-Fi frames of the keys (each on its own connection), told apart by the key code: HOME 3, OK 66.
			int[] codes = { received.get(0)[24], received.get(1)[24] };
			Arrays.sort(codes);
			assertEquals(Arrays.asList(68, 68, 3, 66), Arrays.asList(received.get(0).length, received.get(1).length, codes[0], codes[1]));
		} finally {
			peer.close();
		}
	}

	@Test
	public void remoteModePushesTheSignalThroughTheBackend() throws Exception {
		DeviceManager.demoMode = true;
		Activity tv = open(launch(TV).get(), "HZ55E3D");
		tap(tv, "setting_btn");
		Activity settings = follow(tv);
		settings.findViewById(R.id.remote_switch).performClick();
		settings.finish();
		// No receiver bound yet: the user is asked to scan it, nothing goes out.
		assertEquals(0, tap(tv, "tv_power"));
		assertEquals("请扫描接收器", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertNull(server.store().lastPushedSignal());
		DeviceManager.currentIrDevice.setRemoteClientId("receiver-01"); // what scanning the receiver's QR code stores
		assertEquals(0, tap(tv, "tv_power"));
		java.util.Map<String, String> pushed = server.store().lastPushedSignal();
		assertEquals("receiver-01 38000 POWER_SIGNAL", pushed.get("clientId") + " " + pushed.get("signalFrequency") + " " + pushed.get("signalType"));
		assertTrue(pushed.get("signalData").matches("9000:4500:560:560:.*:560:100000:"));
	}
}
