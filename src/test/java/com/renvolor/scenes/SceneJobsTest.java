/*
 * Robolectric checks of the scene tab: a replacement backend is seeded once per class, then each
 * test gets a fresh main screen switched to the scene tab, adds devices through the model list and
 * success screen, and builds scenes through the add button, a room and a device choice. The checks
 * cover what each scene stores in the database, the rows the scene list shows and the IR patterns
 * the scene remotes send, compared with what each device's own IrController sends for the same
 * key. The helpers share `main`, `mainCtl` and `last`, which setUp and follow() keep current, so
 * devices must be added before a scene that needs them is built.
 */
package com.renvolor.scenes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DatabaseHelper;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.data.SystemSettings;
import com.renvolor.data.remote.HttpRequestTask;
import com.renvolor.fragments.SceneListFragment;
import com.renvolor.hardware.IrController;
import com.renvolor.identify.ChooseCommonTvBrandFragment;
import com.renvolor.identify.ChooseModelActivity;
import com.renvolor.identify.TakePhotoSuccessActivity;
import com.renvolor.scene.ChooseDeviceListActivity;
import com.renvolor.scene.ChooseRoomActivity;
import com.renvolor.scene.EditSceneSettingItemActivity;
import com.renvolor.scene.EditSourceSettingItemActivity;
import com.renvolor.scene.SceneBoxActivity;
import com.renvolor.scene.SceneDvdActivity;
import com.renvolor.scene.SceneSettingsActivity;
import com.renvolor.scene.SceneTvActivity;
import com.renvolor.testutil.ShadowConsumerIr;
import com.renvolor.tv.TvGuideActivity;
import com.renvolor.user.UserSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.ReplacementServer;

/**
 * The scene tab of the main screen, with devices stored through the app's add path from
 * the backend catalogue (the model list the photo screen opens, then the success screen).
 */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
	/**
	 * Started once for the class; onBackend() reads its store to see what the app pushed for a
	 * logged-in user.
	 */
	private static ReplacementServer server;
	/**
	 * Kept so sceneList() can pause and resume the main screen, which rebuilds the scene tab's
	 * rows.
	 */
	private ActivityController<MainFragmentActivity> mainCtl;
	private MainFragmentActivity main;
	/** The controller of the screen that follow() opened last. */
	private ActivityController<? extends Activity> last;

	/** The seed catalogue plus a TV whose remote has HDMI inputs (the source editor offers those). */
	@BeforeClass
	public static void backend() throws Exception {
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		String seed = new String(Files.readAllBytes(Paths.get("stubs/server/backend/seed.json")), StandardCharsets.UTF_8);
		// Each key gets the code "04 FB xx yy" with xx = 0x40 + i and yy = 0xBF - i, so the last
		// two bytes always sum to 0xFF; for example POWER (i = 0) is "04 FB 40 BF" and HDMI1 (i =
		// 25) is "04 FB 59 A6".
		String[] names = { "POWER", "MUTE", "VOL+", "VOL-", "CH+", "CH-", "1", "2", "3", "4", "5", "6", "7", "8",
				"9", "0", "MENU", "OK", "UP", "DOWN", "LEFT", "RIGHT", "RETURN", "HOME", "INPUT", "HDMI1", "HDMI2" };
		StringBuilder keys = new StringBuilder();
		// The first entry takes no leading comma, so the list is valid JSON inside the brackets.
		for (int i = 0; i < names.length; i++)
			keys.append(i == 0 ? "\"" : ",\"").append(names[i])
					.append(String.format("=04 FB %02X %02X\"", 0x40 + i, 0xBF - i));
		// The new model is inserted right after the opening bracket of "models" and ends with a
		// comma, so it becomes the first of the existing entries; if the pattern does not match,
		// the seed stays unchanged and adding LED55K5 later fails.
		seed = seed.replaceFirst("\"models\"\\s*:\\s*\\[", "\"models\": [{\"id\": 1099, \"type\": \"TV\", \"brand\": "
				+ "\"HISENSE\", \"model\": \"LED55K5\", \"system\": \"NEC\", \"frequency\": \"38000\", \"keys\": [" + keys + "]},");
		server = ReplacementServer.start(0, seed);
		// Set before any screen is built, so every request the app makes goes to this server.
		System.setProperty(HttpRequestTask.BACKEND_PROPERTY, server.baseUrl());
	}

	/**
	 * Runs before every test; the caches must be cleared before the main screen is built, or it
	 * would show devices and scenes of the previous test's database.
	 */
	@Before
	public void setUp() {
		// each test has a fresh application and database: drop the app's caches of the last one
		ServiceLocator.getInstance().setStore(null);
		DeviceManager.devices = null;
		DeviceManager.controllers = null;
		DeviceManager.scenesChanged = false;
		if (UserSession.isLoggedIn())
			UserSession.logout();
		// Emptied so each test's pattern counts and indexes start at zero.
		ShadowConsumerIr.patterns.clear();
		mainCtl = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		main = mainCtl.get();
		// The scene list lives on the second tab; later helpers look for its fragment among the
		// main screen's fragments.
		click(main, R.id.tab_activity);
	}

	// ---- the user's steps

	private <T extends Activity> T follow(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		ActivityController<T> ctl = Robolectric.buildActivity(expected, next).setup();
		ShadowLooper.idleMainLooper();
		// Tests that need the lifecycle of the screen just opened must copy `last` before the next
		// follow() replaces it.
		last = ctl;
		return ctl.get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the work the click posted, so a screen it starts is already recorded when
		// follow() looks for it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth first, each TextView's text followed by a space; a TextView's own children are not
	 * visited, so a row with two labels "A" and "B" gives "A B ".
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Lays the list out and returns the texts of its rows. */
	private static List<String> rows(AdapterView<?> list) {
		// Without a measure and layout pass the adapter creates no child views; only rows that fit
		// in the 4000 px height become children and are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)));
		return rows;
	}

	/** Taps the row showing the text: the row's own click handler if it has one, else the list's. */
	private static void tapRow(AdapterView<?> list, String text) {
		// The match is a substring test, so the first row whose texts contain the text wins.
		List<String> shown = rows(list);
		for (int i = 0; i < shown.size(); i++) {
			if (!shown.get(i).contains(text))
				continue;
			View row = list.getChildAt(i), v = row;
			// Only the first child is followed at each level; the walk stops at a leaf or at the
			// first view with a click listener.
			while (v instanceof ViewGroup && !v.hasOnClickListeners())
				v = ((ViewGroup) v).getChildAt(0);
			if (v.hasOnClickListeners())
				v.performClick();
			else
				list.performItemClick(row, list.getPositionForView(row), 0);
			ShadowLooper.idleMainLooper();
			return;
		}
		// The message lists the rows that were shown, to make a missing row easy to see.
		fail("no row showing " + text + " in " + shown);
	}

	private static Dialog dialog(String message) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog must be the latest one and still showing, and its message view must hold
		// exactly the given text; it is returned so the caller can press one of its buttons.
		assertTrue("no dialog", d != null && d.isShowing());
		assertEquals(message, ((TextView) d.findViewById(R.id.message)).getText().toString());
		return d;
	}

	/** The add path from the catalogue: the model list (from the photo screen), then the success screen. */
	private Program addDevice(String type, String brand, String model) {
		Intent i = new Intent().putExtra("Device", type).putExtra("Brand", brand);
		ChooseModelActivity models = Robolectric.buildActivity(ChooseModelActivity.class, i).setup().get();
		// The row is found by the model's text in the list the backend's catalogue filled.
		tapRow((AdapterView<?>) models.findViewById(R.id.model_list), model);
		click(follow(models, TakePhotoSuccessActivity.class), R.id.success_finish);
		// Draining every pending start of the main screen keeps the remote opened here from being
		// taken by a later follow(main, ...).
		while (shadowOf(main).getNextStartedActivity() != null)
			; // the new device's own remote opens: not followed here
		// New devices are looked up in the room "客厅", the room every scene helper below chooses.
		return DeviceManager.findDevice("客厅", type, brand, model);
	}

	/** Main screen: add button, add a scene, the scene type; then the room, if one qualifies. */
	private ChooseRoomActivity chooseType(int typeTitle) {
		click(main, R.id.add_btn);
		click(main, R.id.add_scene);
		// The scene types are rows of the add grid, found by their titles.
		tapRow((AdapterView<?>) main.findViewById(R.id.device_grid), main.getString(typeTitle));
		return follow(main, ChooseRoomActivity.class);
	}

	private ChooseDeviceListActivity chooseDevices(int typeTitle) {
		ChooseRoomActivity room = chooseType(typeTitle);
		// The device choice only opens after a room is picked; a room that lacks the needed
		// devices raises a dialog instead, as missingDevicesPromptToAddThem shows.
		tapRow((AdapterView<?>) room.findViewById(R.id.room_listview), "客厅");
		return follow(room, ChooseDeviceListActivity.class);
	}

	/** The scene list of the main screen's second tab, rebuilt as the tab's resume does. */
	private AdapterView<?> sceneList() {
		// The tab refreshes its rows on resume, so this shows scenes stored since the last look.
		mainCtl.pause().resume();
		ShadowLooper.idleMainLooper();
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof SceneListFragment)
				return (AdapterView<?>) f.getView().findViewById(R.id.expandableListView);
		throw new AssertionError("no scene tab");
	}

	private String row(int typeTitle) {
		// A scene row reads as its type title followed by the room in brackets.
		return main.getString(typeTitle) + "(客厅)";
	}

	private <T extends Activity> T openScene(int typeTitle, Class<T> screen) {
		tapRow(sceneList(), row(typeTitle));
		return follow(main, screen);
	}

	private static Scene stored(String type) {
		// Reads the database directly, not the app's caches; returns the first scene of that type
		// in "客厅", or null when none is stored.
		for (Scene s : new DatabaseHelper(DeviceManager.appContext).getActivities(false))
			if (s.getRoomName().equals("客厅") && s.getActivityType().equals(type))
				return s;
		return null;
	}

	// ---- what reaches the emitter

	/** Asserts that the action sent exactly these devices' patterns for the key, in this order. */
	private void assertSends(Runnable action, String key, Program... devices) {
		// The expected pattern of each device is its controller's last sent pattern for the key;
		// these sends also reach the shadow emitter, which is why the list is cleared only after
		// all of them.
		List<int[]> expected = new ArrayList<int[]>();
		for (Program d : devices) { // the device's own controller is the oracle
			new IrController(d).sendKeyPress(main, key);
			expected.add(ShadowConsumerIr.patterns.get(ShadowConsumerIr.patterns.size() - 1));
		}
		ShadowConsumerIr.patterns.clear();
		action.run();
		ShadowLooper.idleMainLooper();
		// The count and then each pattern in order are compared, so a key sent to the right
		// devices in the wrong order fails.
		assertEquals(key + " sends", devices.length, ShadowConsumerIr.patterns.size());
		for (int i = 0; i < devices.length; i++)
			assertArrayEquals(key + " from " + devices[i].getType(), expected.get(i), ShadowConsumerIr.patterns.get(i));
	}

	/**
	 * The click does not idle the looper; assertSends idles after running it.
	 */
	private static Runnable tap(final Activity a, final int id) {
		return new Runnable() {
			public void run() {
				a.findViewById(id).performClick();
			}
		};
	}

	private static Runnable volumeUp(final Activity a) {
		return new Runnable() {
			public void run() {
				// Only the key-down event is sent; the remote sends on it.
				a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			}
		};
	}

	// ---- jobs

	@Test
	public void createsEachSceneTypeForTheRoomAndListsIt() {
		Program tv = addDevice("TV", "SONY", "KDL-40EX520");
		Program[] partners = { addDevice("CABLE", "310000", "DVT-5505EU"), addDevice("DVD", "PHILIPS", "DVP3580"),
				addDevice("NETBOX", "XIAOMI", "MDZ-16-AA") };
		int[] titles = { R.string.activity_tv_title, R.string.activity_dvd_title, R.string.activity_box_title };
		// Parallel to titles: the Watch TV scene takes the cable box, Watch Disk the DVD player
		// and Online Video the network box.
		String[] types = { "Watch TV", "Watch Disk", "Online Video" };
		for (int i = 0; i < 3; i++) {
			ChooseDeviceListActivity choose = chooseDevices(titles[i]);
			ActivityController<? extends Activity> room = last;
			click(choose, R.id.ok_btn);
			assertTrue(choose.isFinishing());
			// the stored scene closes the flow: the room screen goes when it comes back
			room.restart();
			assertTrue(room.get().isFinishing());
			Scene s = stored(types[i]);
			// Slot 0 of every scene holds the TV and slot 1 the partner device.
			assertEquals(tv.getId(), s.getDeviceAt(0).getId());
			assertEquals(partners[i].getId(), s.getDeviceAt(1).getId());
		}
		// a reserved programme shows on the rows of scenes with a cable box
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 3);
		SystemSettings.setDevice(partners[0].getDisplayName());
		SystemSettings.setChannelName("CCTV-1");
		SystemSettings.setProgramName("新闻联播");
		SystemSettings.setDayOfMonth(at.get(Calendar.DAY_OF_MONTH));
		SystemSettings.setHourOfDay(at.get(Calendar.HOUR_OF_DAY));
		SystemSettings.setMinute(at.get(Calendar.MINUTE));
		new SystemSettings().register();
		List<String> shown = rows(sceneList());
		assertEquals(3, shown.size());
		for (String r : shown) {
			assertTrue(r, r.contains(row(titles[0])) || r.contains(row(titles[1])) || r.contains(row(titles[2])));
			// Each pair of booleans ties both ways: only the Watch TV row, whose scene has the
			// cable box, shows the reservation, and the other two show "无预约节目".
			assertEquals(r, r.contains(row(titles[0])), r.contains("CCTV-1 : 新闻联播开始播出！"));
			assertEquals(r, !r.contains(row(titles[0])), r.contains("无预约节目"));
		}
	}

	@Test
	public void onlineVideoRemoteSendsEachKeyToItsDevices() {
		Program tv = addDevice("TV", "SONY", "KDL-40EX520");
		Program box = addDevice("NETBOX", "XIAOMI", "MDZ-16-AA");
		click(chooseDevices(R.string.activity_box_title), R.id.ok_btn);
		SceneBoxActivity remote = openScene(R.string.activity_box_title, SceneBoxActivity.class);
		assertSends(tap(remote, R.id.activity_box_home), "HOME", box);
		// UP goes to both devices, the TV first, matching the order assertSends compares.
		assertSends(tap(remote, R.id.activity_box_up), "UP", tv, box);
		assertSends(tap(remote, R.id.activity_box_input), "INPUT", tv);
		assertSends(volumeUp(remote), "VOL+", tv);
	}

	@Test
	public void watchDiskRemoteSendsEachKeyToItsDevices() {
		Program tv = addDevice("TV", "SONY", "KDL-40EX520");
		Program dvd = addDevice("DVD", "SONY", "DVP-SR320");
		click(chooseDevices(R.string.activity_dvd_title), R.id.ok_btn);
		SceneDvdActivity remote = openScene(R.string.activity_dvd_title, SceneDvdActivity.class);
		// PLAY is the custom name of the scene's YELLOW button
		assertSends(tap(remote, R.id.dvd_play), "PLAY", dvd);
		// the TV has no DVD/TV key, so eject falls to EJECT on the DVD player
		assertSends(tap(remote, R.id.dvd_eject), "EJECT", dvd);
		assertSends(tap(remote, R.id.dvd_source), "INPUT", tv);
		assertSends(tap(remote, R.id.dvd_next), "FORWARD", dvd);
	}

	@Test
	public void watchTvRemoteFromTheGuideSendsEachKeyToItsDevices() {
		Program tv = addDevice("TV", "SONY", "KDL-40EX520");
		Program cable = addDevice("CABLE", "310000", "DVT-5505EU");
		click(chooseDevices(R.string.activity_tv_title), R.id.ok_btn);
		TvGuideActivity guide = openScene(R.string.activity_tv_title, TvGuideActivity.class);
		click(guide, R.id.remote_btn);
		SceneTvActivity remote = follow(guide, SceneTvActivity.class);
		assertSends(tap(remote, R.id.tv_up), "CH+", cable);
		assertSends(tap(remote, R.id.tv_mute), "MUTE", tv);
		// number keys are no scene button: they go to the first device
		click(remote, R.id.tv_number);
		// The number pad is a dialog, so its grid is taken from the latest dialog after the number
		// button.
		final AdapterView<?> pad = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.tv_num_grid);
		assertSends(new Runnable() {
			public void run() {
				tapRow(pad, "5");
			}
		}, "5", tv);
		// the Watch TV settings offer only the volume and input groups
		click(remote, R.id.setting_btn);
		SceneSettingsActivity settings = follow(remote, SceneSettingsActivity.class);
		assertEquals(View.GONE, settings.findViewById(R.id.power_setting).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.direction_setting).getVisibility());
		assertEquals(tv.getDisplayName(), ((TextView) settings.findViewById(R.id.volume_devices_content)).getText());
	}

	@Test
	public void settingsMoveAKeyGroupAndTheInputSourceAndTheNextKeyFollows() {
		// LED55K5 is the seeded model whose key table ends in HDMI1 and HDMI2.
		Program tv = addDevice("TV", "HISENSE", "LED55K5");
		Program box = addDevice("NETBOX", "XIAOMI", "MDZ-16-AA");
		click(chooseDevices(R.string.activity_box_title), R.id.ok_btn);
		SceneBoxActivity remote = openScene(R.string.activity_box_title, SceneBoxActivity.class);
		click(remote, R.id.activity_setting_btn);
		SceneSettingsActivity settings = follow(remote, SceneSettingsActivity.class);
		// Copied now because the follow() calls below replace `last`.
		ActivityController<? extends Activity> settingsCtl = last;
		TextView volume = (TextView) settings.findViewById(R.id.volume_devices_content);
		TextView power = (TextView) settings.findViewById(R.id.power_devices_content);
		assertEquals(tv.getDisplayName(), volume.getText().toString());
		assertEquals(settings.getString(R.string.device_both), power.getText().toString());

		click(settings, R.id.volume_devices_content);
		EditSceneSettingItemActivity edit = follow(settings, EditSceneSettingItemActivity.class);
		// Switching both devices moves the volume group from the TV to the box.
		click(edit, R.id.first_device_switch);
		click(edit, R.id.second_device_switch);
		click(edit, R.id.back_btn);
		// The settings screen reloads its contents on resume, so the new choice shows only after
		// this.
		settingsCtl.pause().resume();
		assertEquals(box.getDisplayName(), volume.getText().toString());

		click(settings, R.id.input_devices_content);
		EditSourceSettingItemActivity source = follow(settings, EditSourceSettingItemActivity.class);
		// only the inputs the TV's remote has are offered
		assertEquals(View.VISIBLE, source.findViewById(R.id.hdmi1).getVisibility());
		assertEquals(View.GONE, source.findViewById(R.id.av).getVisibility());
		// HDMI1 is chosen as the input source the scene's input key will send.
		click(source, R.id.hdmi1_switch);
		click(source, R.id.back_btn);
		settingsCtl.pause().resume();
		assertEquals("HDMI1", ((TextView) settings.findViewById(R.id.input_devices_content)).getText().toString());

		assertSends(volumeUp(remote), "VOL+", box);
		assertSends(tap(remote, R.id.activity_box_input), "HDMI1", tv);
		Scene saved = stored("Online Video");
		// After the move the TV in slot 0 holds neither of these keys and the box in slot 1 holds
		// both.
		assertFalse(saved.hasKeyAt(0, 3) || saved.hasKeyAt(0, 5));
		assertTrue(saved.hasKeyAt(1, 3) && saved.hasKeyAt(1, 5));
		// The stored input key is now named HDMI1, which is why the input button sent the TV's
		// HDMI1 code above.
		assertEquals("HDMI1", saved.getCommandName(saved.getInputIndex()));
	}

	@Test
	public void anOpenRemoteSendsToTheDevicesChosenAnew() {
		Program sony = addDevice("TV", "SONY", "KDL-40EX520");
		Program hisense = addDevice("TV", "HISENSE", "LED55K5");
		addDevice("NETBOX", "XIAOMI", "MDZ-16-AA");
		click(chooseDevices(R.string.activity_box_title), R.id.ok_btn);
		SceneBoxActivity remote = openScene(R.string.activity_box_title, SceneBoxActivity.class);
		ActivityController<? extends Activity> remoteCtl = last;
		// With two TVs the first scene sends INPUT to the Hisense TV.
		assertSends(tap(remote, R.id.activity_box_input), "INPUT", hisense);
		ChooseDeviceListActivity choose = chooseDevices(R.string.activity_box_title);
		// Choosing again for the same scene type in the same room replaces the TV in the stored
		// scene.
		tapRow((AdapterView<?>) choose.findViewById(R.id.tv_device_listview), sony.getDisplayName());
		click(choose, R.id.ok_btn);
		// Restarting the open remote makes it reload the scene, so its next key follows the new
		// choice.
		remoteCtl.pause().stop().restart().resume();
		assertSends(tap(remote, R.id.activity_box_input), "INPUT", sony);
	}

	@Test
	public void deletesASceneFromItsSettings() {
		addDevice("TV", "SONY", "KDL-40EX520");
		addDevice("NETBOX", "XIAOMI", "MDZ-16-AA");
		click(chooseDevices(R.string.activity_box_title), R.id.ok_btn);
		SceneBoxActivity remote = openScene(R.string.activity_box_title, SceneBoxActivity.class);
		ActivityController<? extends Activity> remoteCtl = last;
		click(remote, R.id.activity_setting_btn);
		SceneSettingsActivity settings = follow(remote, SceneSettingsActivity.class);
		click(settings, R.id.deleteActivity);
		dialog(settings.getString(R.string.confirm_delete_activity)).findViewById(R.id.ok_btn).performClick();
		assertTrue(settings.isFinishing());
		// back on the remote of the deleted scene: it closes
		remoteCtl.pause().stop().restart();
		assertTrue(remote.isFinishing());
		assertNull(stored("Online Video"));
		assertFalse(rows(sceneList()).toString().contains(row(R.string.activity_box_title)));
	}

	@Test
	public void missingDevicesPromptToAddThem() {
		// With no devices at all, tapping the Online Video row asks for a TV.
		tapRow(sceneList(), row(R.string.activity_box_title));
		dialog(main.getString(R.string.please_add_tv)).findViewById(R.id.ok_btn).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming switches the main screen's container to the TV brand choice, found through
		// the framework fragment manager.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container_layout) instanceof ChooseCommonTvBrandFragment);

		// a scene whose source device was deleted asks for that one
		addDevice("TV", "SONY", "KDL-40EX520");
		Program dvd = addDevice("DVD", "SONY", "DVP-SR320");
		click(chooseDevices(R.string.activity_dvd_title), R.id.ok_btn);
		// Deleting the DVD player through the store empties slot 1 of the stored scene.
		ServiceLocator.getInstance().getStore().removeDevice(dvd);
		assertNull(stored("Watch Disk").getDeviceAt(1));
		tapRow(sceneList(), row(R.string.activity_dvd_title));
		dialog(main.getString(R.string.please_add_dvd)).findViewById(R.id.cancel_btn).performClick();

		// no room holds a TV and a cable box
		ChooseRoomActivity room = chooseType(R.string.activity_tv_title);
		// Watch TV needs a TV and a cable box in one room; without them the room screen shows this
		// dialog and finishes once it is confirmed.
		dialog(room.getString(R.string.watch_tv_needs_tv_and_cable)).findViewById(R.id.ok_btn).performClick();
		assertTrue(room.isFinishing());
	}

	@Test
	public void unconfiguredSceneOpensTheDeviceChoiceAndTakesTheChosenTv() {
		addDevice("TV", "SONY", "KDL-40EX520");
		Program second = addDevice("TV", "HISENSE", "LED55K5");
		Program cable = addDevice("CABLE", "310000", "DVT-5505EU");
		// No Watch TV scene is stored yet, so tapping its row opens the device choice instead of a
		// remote.
		tapRow(sceneList(), row(R.string.activity_tv_title));
		ChooseDeviceListActivity choose = follow(main, ChooseDeviceListActivity.class);
		tapRow((AdapterView<?>) choose.findViewById(R.id.tv_device_listview), second.getDisplayName());
		click(choose, R.id.ok_btn);
		Scene s = stored("Watch TV");
		assertEquals(second.getId(), s.getDeviceAt(0).getId());
		// The cable box, the only one, fills slot 1 without being chosen.
		assertEquals(cable.getId(), s.getDeviceAt(1).getId());
	}

	@Test
	public void scenesSyncWithTheBackendWhenLoggedIn() {
		assertTrue(UserSession.login("demo", "demo123"));
		addDevice("TV", "SONY", "KDL-40EX520");
		addDevice("NETBOX", "XIAOMI", "MDZ-16-AA");
		click(chooseDevices(R.string.activity_box_title), R.id.ok_btn);
		// Status 0 is what a saved scene holds once the backend has it while logged in.
		assertEquals(0, stored("Online Video").getSyncStatus());
		assertTrue(onBackend("Online Video"));

		SceneBoxActivity remote = openScene(R.string.activity_box_title, SceneBoxActivity.class);
		click(remote, R.id.activity_setting_btn);
		SceneSettingsActivity settings = follow(remote, SceneSettingsActivity.class);
		click(settings, R.id.deleteActivity);
		dialog(settings.getString(R.string.confirm_delete_activity)).findViewById(R.id.ok_btn).performClick();
		// Deleting the scene removes it from the backend as well.
		assertFalse(onBackend("Online Video"));
		// The list is read with the argument true, and no row of the deleted type may remain in
		// it.
		for (Scene s : new DatabaseHelper(main).getActivities(true))
			assertNotEquals("the row goes once the server has it", "Online Video", s.getActivityType());
	}

	private static boolean onBackend(String type) {
		// The match is a substring test on each stored map's text, so any field holding the type
		// counts.
		for (Map<String, String> a : server.store().userActivities("demo"))
			if (a.toString().contains(type))
				return true;
		return false;
	}
}
