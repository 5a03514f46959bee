/*
 * Robolectric tests that drive the app's real screens and headset listener through clicks,
 * broadcasts and looper idling. They check the results on the shadowed IR emitter
 * (ShadowConsumerIr.patterns), the shadowed audio track (ShadowTrack), the vibrator, the test
 * backend's recorded uploads and pushed signals, and the device store. setUp resets the static
 * state the app keeps across tests. phone() then sets the shared DeviceInfo, and saved() puts one
 * program into the store. openRemote goes from the main list to that program's remote, and follow
 * builds whatever screen the previous one started, so each test walks the app as a user would.
 */
package com.renvolor.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.activity.SplashActivity;
import com.renvolor.app.RemoteApp;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.device.DeviceSettingsActivity;
import com.renvolor.device.DeviceSettingsAdvancedActivity;
import com.renvolor.hardware.DeviceInfo;
import com.renvolor.hardware.HeadsetPlugInActivity;
import com.renvolor.hardware.HeadsetPlugOutActivity;
import com.renvolor.hardware.IrController;
import com.renvolor.service.HeadSetListenerService;
import com.renvolor.testutil.ShadowConsumerIr;
import com.renvolor.testutil.TestBackend;
import com.renvolor.tv.ChannelSchedule;
import com.renvolor.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import backend.Store;

/**
 * A remote's settings screens (the stored values change what the remote then sends, update,
 * delete, upload) and the headset emitter (plug events, the question, the emitter the next key uses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrack.class)
public class DeviceSettingsTest {
	/**
	 * Application of the running test, used for system services, broadcasts and the shadow's
	 * queues of started activities and services.
	 */
	private Application app;
	/**
	 * Recording backend: lastUpload reads its settings uploads, the remote-mode test its pushed
	 * signals.
	 */
	private Store backend;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.get().store();
		app = RuntimeEnvironment.getApplication();
		// Clear what both shadows hold from an earlier test, so a null from ShadowTrack.take() and
		// the pattern counts only reflect this test's own output.
		ShadowTrack.last = null;
		ShadowConsumerIr.reset();
		// Each test is a fresh start of the app: the process-wide caches and stores are bound to
		// this test's application (a JVM runs all tests of the class).
		DeviceManager.devices = null;
		DeviceManager.controllers = null;
		DeviceManager.demoMode = false;
		ServiceLocator.getInstance().setStore(null);
		// Each of these classes keeps a PreferenceStore in a static field; a new instance replaces
		// the one an earlier test made under its own application.
		rebind(IrController.class, "settings");
		rebind(DeviceSettingsActivity.class, "preferences");
		rebind(DeviceSettingsAdvancedActivity.class, "preferences");
	}

	/**
	 * getDeclaredField finds the field whatever its access and throws if it is absent, failing
	 * setUp. setAccessible lets a non-public field be written, and set(null, …) works because the
	 * field is static.
	 */
	private static void rebind(Class<?> owner, String field) throws Exception {
		java.lang.reflect.Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, new PreferenceStore());
	}

	/** The phone: with or without a built-in emitter (the app's DeviceInfo reads it when made). */
	private void phone(boolean emitter) {
		// The flag is set before the DeviceInfo is built, since construction is when it is read.
		ShadowConsumerIr.emitter = emitter;
		// Static and shared: the remote, settings and headset screens all use this object, and
		// tests later read isHeadsetOn and getMicrophoneState from it.
		DeviceManager.currentIrDevice = new DeviceInfo(app);
	}

	/** An older saved copy of a catalogue remote: two of its keys. */
	private Program saved(String type, String brand, String model) {
		// The key fields are parallel lists split by '=' or ',': index 0 is POWER/电源/NEC/00 FF 10
		// EF, index 1 is MUTE/静音/NEC/00 FF 11 EE.
		Program p = new Program("客厅", type, brand, model);
		p.setButtonCount(2);
		p.setButtonNames("POWER=MUTE");
		p.setCustomNames("电源=静音");
		p.setCodeSystems("NEC,NEC");
		p.setCodes("00 FF 10 EF,00 FF 11 EE");
		p.setPulses("");
		ServiceLocator.getInstance().getStore().loadDevices();
		ServiceLocator.getInstance().getStore().addDevice(p);
		return p;
	}

	/** Main screen, then the device's row in the list: the remote screen it opens (null: no row). */
	private ActivityController<? extends Activity> openRemote(Program p) {
		// setup() runs the create-to-resume lifecycle; idling the main looper then lets posted
		// work fill the list before it is read.
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView);
		// The list only gets child views once laid out, so getChildAt would otherwise return null.
		// The raw ints act as MeasureSpecs whose top two mode bits are zero for 1000 and 3000,
		// making both UNSPECIFIED with those sizes.
		list.measure(1000, 3000);
		list.layout(0, 0, 1000, 3000);
		// Positions count group headers and children alike; only a Program with an equal id
		// matches. Using k as both list position and child index holds only while every row fits
		// unscrolled in the 3000-pixel layout.
		for (int k = 0; k < list.getCount(); k++) {
			Object item = list.getItemAtPosition(k);
			if (item instanceof Program && ((Program) item).getId().equals(p.getId())) {
				list.performItemClick(list.getChildAt(k), k, list.getItemIdAtPosition(k));
				return follow(main);
			}
		}
		// No row for the program, as after it is deleted.
		return null;
	}

	private Map<String, String> lastUpload() {
		// Latest recorded upload; with nothing uploaded the index is -1 and get throws.
		return backend.deviceSettings().get(backend.deviceSettings().size() - 1);
	}

	private static Program reloaded() {
		// Dropping the static device list first makes the read go through the store, as after a
		// restart. Tests save one device, so index 0 is it, and an empty store gives null.
		DeviceManager.devices = null;
		List<Program> devices = ServiceLocator.getInstance().getStore().loadDevices();
		return devices.isEmpty() ? null : devices.get(0);
	}

	/** The activity the given one started, created and resumed. */
	private static ActivityController<? extends Activity> follow(Activity from) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen is followed once; the assert fails when nothing was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		try {
			// The class comes from the intent's component, and the intent itself is passed, so its
			// extras reach the new screen. ClassNotFoundException is rethrown unchecked.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void clickDialog(int id) {
		// Acts on whichever dialog was shown last, so it must follow the click that opened it.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static void back(ActivityController<? extends Activity> remote) {
		// The lifecycle a screen goes through when the one above it closes, so the remote's
		// restart and resume callbacks run before the next click.
		remote.pause().stop().restart().start().resume();
	}

	@Test
	public void builtInEmitterSettingsChangeWhatTheRemoteSends() {
		phone(true);
		Program p = saved("TV", "HISENSE", "HZ55E3D");
		ActivityController<? extends Activity> remote = openRemote(p);
		click(remote.get(), R.id.tv_power);
		click(remote.get(), R.id.tv_mute);
		// One pattern per key; both keys are NEC, so their single-frame lengths agree and frame
		// serves as the unit below.
		assertEquals(2, ShadowConsumerIr.patterns.size());
		int frame = ShadowConsumerIr.patterns.get(0).length;
		assertEquals(frame, ShadowConsumerIr.patterns.get(1).length);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		click(remote.get(), R.id.setting_btn);
		Activity settings = follow(remote.get()).get();
		// a built-in emitter: no compatible mode, no volume; remote mode only in demo mode
		assertEquals(View.GONE, settings.findViewById(R.id.compatible_switch).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.setting_tv_seekBar_volume_change).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.remote_switch).getVisibility());
		// The asserts below tie these inputs to results: power repeat 3 makes power go out as 3
		// frames (start pulse 3), mute goes out as 2 frames (end pulse 2), and interval 5 gives
		// the 500 ms gap stored and timed.
		click(settings, R.id.repeat_switch);
		click(settings, R.id.advanced_settings);
		Activity advanced = follow(settings).get();
		assertEquals(View.GONE, advanced.findViewById(R.id.headset_switch).getVisibility());
		assertEquals(View.GONE, advanced.findViewById(R.id.channel_switch).getVisibility());
		((SeekBar) advanced.findViewById(R.id.remote_settings_seekbar_power_repeat_count)).setProgress(3);
		((SeekBar) advanced.findViewById(R.id.setting_seekBar_interval_time)).setProgress(5);
		click(advanced, R.id.vibrate_switch);
		// Both screens above the remote are finished before back() resumes it.
		advanced.finish();
		settings.finish();

		back(remote);
		// Forget the first two keys and stop the vibrator, so the assertions see only the keys
		// sent under the new settings, with vibration switched off.
		ShadowConsumerIr.patterns.clear();
		vibrator.cancel();
		// The click runs synchronously on the test thread, so wall-clock time covers the 500 ms
		// gap the power key waits.
		long start = System.currentTimeMillis();
		click(remote.get(), R.id.tv_power);
		long powerTime = System.currentTimeMillis() - start;
		click(remote.get(), R.id.tv_mute);
		assertEquals(3 * frame, ShadowConsumerIr.patterns.get(0).length);
		assertEquals(2 * frame, ShadowConsumerIr.patterns.get(1).length);
		assertTrue(powerTime >= 500);
		assertFalse(shadowOf(vibrator).isVibrating());

		// stored: read back from the database as after a restart
		Program stored = reloaded();
		assertEquals(3, stored.getHardware().getStartPulse());
		assertEquals(2, stored.getHardware().getEndPulse());
		assertEquals(500, stored.getHardware().getGapLength());
	}

	@Test
	public void updateUploadAndDelete() {
		phone(true);
		Program p = saved("TV", "HISENSE", "HZ55E3D");
		ActivityController<? extends Activity> remote = openRemote(p);
		click(remote.get(), R.id.setting_btn);
		Activity settings = follow(remote.get()).get();

		// Update pulls the full key list: 2 keys become 27, and the first two keep the saved
		// order.
		click(settings, R.id.updateSettings);
		assertEquals(27, reloaded().getButtonCount());
		assertTrue(reloaded().getButtonNames().startsWith("POWER=MUTE=VOL+=VOL-="));

		click(settings, R.id.upload_settings);
		Map<String, String> upload = lastUpload();
		assertEquals("TV", upload.get("type"));
		assertEquals("HZ55E3D", upload.get("model"));
		// Defaults for a remote never changed: 200 ms interval, vibration on, volume 0. compatible
		// stays empty here, while the headset test uploads on after switching it.
		assertEquals("200", upload.get("intervalTime"));
		assertEquals("on", upload.get("vibrate"));
		assertEquals("0", upload.get("bestVolume"));
		assertEquals("", upload.get("compatible"));

		click(settings, R.id.deleteDevice);
		// Cancel leaves the screen open; only OK deletes and finishes it.
		clickDialog(R.id.cancel_btn);
		assertFalse(settings.isFinishing());
		click(settings, R.id.deleteDevice);
		clickDialog(R.id.ok_btn);
		assertTrue(settings.isFinishing());
		// On resume the remote finishes itself, since its device no longer exists, and the main
		// list no longer has a row for it.
		back(remote);
		assertTrue(remote.get().isFinishing());
		assertNull(openRemote(p));
		assertNull(reloaded());
	}

	/** Channel digits of a cable remote: the TV guide then dials channel 5 as "0", "0", "5". */
	@Test
	public void cableChannelDigits() throws Exception {
		phone(true);
		Program p = saved("CABLE", "310000", "DVT-5505EU");
		ActivityController<? extends Activity> remote = openRemote(p);
		click(remote.get(), R.id.cable_setting_btn);
		Activity settings = follow(remote.get()).get();
		click(settings, R.id.updateSettings);
		// Default digits: channel 5 goes out as 2 keys; after the channel switch it goes out as 3
		// ("0", "0", "5"), and 3 is what the store keeps.
		assertEquals(2, dialChannel5(remote.get()));

		click(settings, R.id.advanced_settings);
		Activity advanced = follow(settings).get();
		assertEquals(View.VISIBLE, advanced.findViewById(R.id.channel_switch).getVisibility());
		click(advanced, R.id.channel_switch);
		advanced.finish();
		click(settings, R.id.upload_settings);
		assertEquals("on", lastUpload().get("channelDigit"));
		settings.finish();
		back(remote);
		assertEquals(3, dialChannel5(remote.get()));
		assertEquals(3, reloaded().getChannelDigit());
	}

	/** Opens the remote's TV guide, taps channel 5 and counts the keys sent. */
	private int dialChannel5(Activity remote) throws Exception {
		click(remote, R.id.cable_channel_list);
		ActivityController<? extends Activity> guide = follow(remote);
		ExpandableListView channels = (ExpandableListView) guide.get().findViewById(R.id.channel_list);
		// The guide fills its list asynchronously. Up to 100 rounds advance the looper clock by
		// 100 ms and sleep 10 ms until a row with channel id 5 appears; if it never does, pos
		// stays -1, getChildAt(-1) is null and the click fails.
		int pos = -1;
		for (int i = 0; i < 100 && pos < 0; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			channels.measure(1000, 3000);
			channels.layout(0, 0, 1000, 3000);
			for (int k = 0; k < channels.getCount(); k++) {
				Object item = channels.getItemAtPosition(k);
				if (item instanceof ChannelSchedule && ((ChannelSchedule) item).getChannelId() == 5)
					pos = k;
			}
			Thread.sleep(10);
		}
		// Clear first so only the keys of this tap are counted.
		ShadowConsumerIr.patterns.clear();
		channels.getChildAt(pos).findViewById(R.id.channel_list_layout).performClick();
		// Keys go out off the test thread: wait up to about 2 s for three patterns, then 300 ms
		// more so an extra key would still be counted and a two-key dial is not cut short.
		for (int i = 0; i < 100 && ShadowConsumerIr.patterns.size() < 3; i++)
			Thread.sleep(20);
		Thread.sleep(300);
		// Destroyed so the next call builds a fresh guide from a new start intent.
		guide.pause().stop().destroy();
		return ShadowConsumerIr.patterns.size();
	}

	/** Demo mode only: remote mode sends the keys through the backend to the bound receiver. */
	@Test
	public void remoteModeSendsThroughTheBackend() {
		phone(true);
		// Demo mode makes the remote switch visible on the settings screen.
		DeviceManager.demoMode = true;
		Program p = saved("TV", "HISENSE", "HZ55E3D");
		// The receiver id is set on the shared DeviceInfo before the remote opens; it comes back
		// as the pushed signal's clientId.
		DeviceManager.currentIrDevice.setRemoteClientId("receiver-1");
		ActivityController<? extends Activity> remote = openRemote(p);
		click(remote.get(), R.id.setting_btn);
		Activity settings = follow(remote.get()).get();
		click(settings, R.id.remote_switch);
		settings.finish();
		back(remote);
		// Count before the click, so exactly one new push is expected and none reaches the
		// emitter.
		int pushed = backend.pushedSignals().size();
		click(remote.get(), R.id.tv_mute);
		assertEquals(0, ShadowConsumerIr.patterns.size());
		assertEquals(pushed + 1, backend.pushedSignals().size());
		assertEquals("receiver-1", backend.lastPushedSignal().get("clientId"));
		assertEquals("NORMAL_SIGNAL", backend.lastPushedSignal().get("signalType"));
	}

	/** The splash starts the listener; a plug event without microphone asks, the choice picks the emitter. */
	@Test
	public void headsetPlugChoiceRoutesTheNextKey() throws Exception {
		// No built-in emitter: until the headset is chosen, a key plays nothing on the jack.
		phone(false);
		Program p = saved("TV", "HISENSE", "HZ55E3D");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent service = null;
		// The splash starts the service asynchronously: poll for up to about 2 s.
		for (int i = 0; i < 100 && service == null; i++) {
			Thread.sleep(20);
			service = shadowOf(app).getNextStartedService();
		}
		assertEquals(HeadSetListenerService.class.getName(), service.getComponent().getClassName());
		// The service is built from the splash's own intent and started, so the broadcasts below
		// reach it.
		Robolectric.buildService(HeadSetListenerService.class, service).create().startCommand(0, 1);
		splash.finish();

		ActivityController<? extends Activity> remote = openRemote(p);
		click(remote.get(), R.id.tv_power);
		assertNull(ShadowTrack.take());

		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0)
				.putExtra("name", "h2w"));
		ShadowLooper.idleMainLooper();
		assertTrue(follow(remote.get()).get() instanceof HeadsetPlugInActivity);
		// Answering "infrared transmitter" routes keys to the jack: the next key plays audio and
		// sends no emitter pattern.
		clickDialog(R.id.infrared_transmitter);
		assertTrue(DeviceManager.currentIrDevice.isHeadsetOn());

		click(remote.get(), R.id.tv_power);
		short[] full = ShadowTrack.take();
		assertNotNull(full);
		assertEquals(0, ShadowConsumerIr.patterns.size());

		// volume and compatible mode now show, and change the tone the jack plays
		click(remote.get(), R.id.setting_btn);
		Activity settings = follow(remote.get()).get();
		((SeekBar) settings.findViewById(R.id.setting_tv_seekBar_volume_change)).setProgress(10);
		click(settings, R.id.compatible_switch);
		click(settings, R.id.upload_settings);
		Map<String, String> upload = lastUpload();
		assertEquals("50", upload.get("bestVolume"));
		assertEquals("on", upload.get("compatible"));
		assertEquals("on", upload.get("headsetTime"));
		assertEquals("", upload.get("channelDigit"));
		settings.finish();
		back(remote);
		click(remote.get(), R.id.tv_power);
		short[] half = ShadowTrack.take();
		// half of the tone's full amplitude (40000 peak to peak)
		assertEquals(10000, ShadowTrack.peak(half), 200);
		assertTrue(ShadowTrack.peak(full) > 15000);
		// The tone is also longer after these settings than before.
		assertTrue(half.length > full.length);

		// unplugged while in use: the user is told, and keys stop going to the jack
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("name", "h2w"));
		ShadowLooper.idleMainLooper();
		Activity notice = follow(remote.get()).get();
		assertTrue(notice instanceof HeadsetPlugOutActivity);
		assertFalse(notice.isFinishing());
		assertFalse(DeviceManager.currentIrDevice.isHeadsetOn());
		// OK closes the unplug notice; keys then play nothing on the jack.
		clickDialog(R.id.ok_btn);
		assertTrue(notice.isFinishing());
		click(remote.get(), R.id.tv_power);
		assertNull(ShadowTrack.take());
	}

	@Test
	public void plugEventsThatAskNothing() throws Exception {
		phone(false);
		// Prompt on, so this listener asks on a plug event.
		RemoteApp.getPreferences().putInt2("promptHeadset", 1);
		Robolectric.buildService(HeadSetListenerService.class).create();
		// the app's own event for its transmitter
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "pi-headset"));
		ShadowLooper.idleMainLooper();
		// The app's own transmitter ("pi-headset") starts no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		// a headset with microphone: no question
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1)
				.putExtra("name", "h2w"));
		ShadowLooper.idleMainLooper();
		Intent in = shadowOf(app).getNextStartedActivity();
		// With a microphone the question screen finishes at once, and the microphone state is
		// recorded on the shared DeviceInfo.
		Activity a = Robolectric.buildActivity(HeadsetPlugInActivity.class, in).setup().get();
		assertTrue(a.isFinishing());
		assertTrue(DeviceManager.currentIrDevice.getMicrophoneState());
		// without microphone, answered "headset"
		in = new Intent(in).putExtra("microphone", 0);
		Robolectric.buildActivity(HeadsetPlugInActivity.class, in).setup();
		clickDialog(R.id.headset);
		assertFalse(DeviceManager.currentIrDevice.isHeadsetOn());
		// unplugging a plain headset tells nothing
		Activity out = Robolectric.buildActivity(HeadsetPlugOutActivity.class,
				new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)).setup().get();
		assertTrue(out.isFinishing());

		// the headset prompt switched off (after the restart question) keeps the next listener deaf
		Program p = saved("CABLE", "310000", "DVT-5505EU");
		Intent i = new Intent(app, DeviceSettingsAdvancedActivity.class).putExtra("device_id", p.getId());
		Activity advanced = Robolectric.buildActivity(DeviceSettingsAdvancedActivity.class, i).setup().get();
		// Switching the prompt off shows a question; OK stores promptHeadset 0.
		click(advanced, R.id.headset_switch);
		clickDialog(R.id.ok_btn);
		assertEquals(0, RemoteApp.getPreferences().getInt("promptHeadset", -1));
		Robolectric.buildService(HeadSetListenerService.class).create().destroy();
		// Only the receiver of the listener created at the start remains, so a listener created
		// with the prompt off leaves none registered after destroy.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size());
	}
}
