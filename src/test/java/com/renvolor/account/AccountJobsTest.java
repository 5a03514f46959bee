/*
 * Drives the account screens end to end under Robolectric against the test backend, and reads the
 * backend's Store to check what reached the server. Most tests start from the main screen's user
 * button, fill fields, click buttons and follow started intents with open and next. Those helpers
 * idle the main looper so that posted work completes before the assertions run. setUp resets the
 * static session and device caches so that each test begins like a fresh process. The sync tests
 * compare each device's sync status and the server's save-request counts to show that devices and
 * scenes are sent only when they change.
 */
package com.renvolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.DeviceManager;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.DatabaseHelper;
import com.renvolor.data.Program;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.identify.ChooseModelActivity;
import com.renvolor.identify.TakePhotoSuccessActivity;
import com.renvolor.startpush.MainScreenTest;
import com.renvolor.testutil.TestBackend;
import com.renvolor.user.EditUserInfoActivity;
import com.renvolor.user.EditUserInfoItemActivity;
import com.renvolor.user.FindPassWordActivity;
import com.renvolor.user.LoginActivity;
import com.renvolor.user.UserInfoActivity;
import com.renvolor.user.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import backend.Store;

/** The account jobs, each started from the main screen's user button. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Server-side state of the test backend, read to check what the app's requests changed.
	 */
	private Store store;

	@Before
	public void setUp() {
		store = TestBackend.get().store();
		// A fresh process: no session, the store and caches of this test's application.
		UserSession.setLoggedIn(false);
		ServiceLocator.getInstance().setStore(null);
		// Static device and controller caches. If left filled, they would carry devices from the
		// previous test into the next screen.
		DeviceManager.devices = null;
		DeviceManager.controllers = null;
	}

	/**
	 * Fails with "no screen started" when the last click started nothing, or when the started
	 * class differs. Otherwise it builds the screen from that intent through create, start and
	 * resume, then runs pending main-thread work so the test sees the screen fully loaded.
	 */
	private static <T extends Activity> T open(Intent intent, Class<T> expected) {
		assertNotNull("no screen started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Takes the next intent the given screen started. Each call consumes one, so two calls on the
	 * same screen expect two starts.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		return open(shadowOf(from).getNextStartedActivity(), expected);
	}

	/** The main screen's user button. */
	private static Activity userButton(Class<? extends Activity> expected) {
		// The screen the button opens depends on the session: the login screen when logged out,
		// the profile when logged in.
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.user_btn).performClick();
		return next(main, expected);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Registers through the login screen's register button with the password pw- plus the name,
	 * which later logins in these tests reuse. It ends logged in, with the profile open.
	 */
	private static UserInfoActivity register(String name, String email) {
		LoginActivity login = (LoginActivity) userButton(LoginActivity.class);
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, "pw-" + name);
		type(login, R.id.register_email, email);
		login.findViewById(R.id.btn_register).performClick();
		return next(login, UserInfoActivity.class);
	}

	@Test
	public void registerLogsInAndShowsProfile() throws Exception {
		UserInfoActivity info = register("alice", "alice@example.com");
		assertTrue(UserSession.isLoggedIn());
		assertEquals("alice@example.com", store.account("alice").email);
		assertEquals(1, store.sessionCount("alice"));
		assertEquals("alice", text(info, R.id.user_nickname));

		// Feedback from the account part of the screen.
		info.findViewById(R.id.btn_login).performClick();
		// The feedback click shows an alert dialog whose view is the edit text that is typed into.
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(feedback).getView()).setText("遥控很好用");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The feedback text is expected in a file under the app's files directory, read back as
		// UTF-8.
		assertTrue(new String(Files.readAllBytes(info.getFileStreamPath("umeng_feedback.txt").toPath()), "UTF-8")
				.contains("遥控很好用"));
	}

	@Test
	public void wrongPasswordShowsServerRefusal() {
		LoginActivity login = (LoginActivity) userButton(LoginActivity.class);
		type(login, R.id.login_username, "demo");
		type(login, R.id.login_password, "nope");
		login.findViewById(R.id.btn_login).performClick();
		ShadowLooper.idleMainLooper();
		// The server's refusal text is shown unchanged as a toast, and no screen is started.
		assertEquals("username or password is wrong", ShadowToast.getTextOfLatestToast());
		assertFalse(UserSession.isLoggedIn());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(0, store.sessionCount("demo"));
	}

	/** Opens the profile editor's item screen for the row, saves the text; true when it closed with a result. */
	private static boolean editItem(EditUserInfoActivity edit, int row, String value) {
		edit.findViewById(row).performClick();
		// The row starts the item editor for a result, and that same intent is later used to
		// deliver the result back.
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		EditUserInfoItemActivity item = open(started.intent, EditUserInfoItemActivity.class);
		type(item, R.id.edit_user_item, value);
		item.findViewById(R.id.save_btn).performClick();
		ShadowLooper.idleMainLooper();
		// The item screen stays open when the value is refused, whether by the app or by the
		// server, so no result is delivered.
		if (!item.isFinishing())
			return false;
		// Hands the item's result code and intent to the editor as onActivityResult would, which
		// updates the row text that callers check.
		shadowOf(edit).receiveResult(started.intent, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
		return true;
	}

	@Test
	public void editNicknameAndEmailReachServer() {
		UserInfoActivity info = register("bob", "bob@example.com");
		info.findViewById(R.id.btn_edit_info).performClick();
		EditUserInfoActivity edit = next(info, EditUserInfoActivity.class);
		assertEquals("bob@example.com", text(edit, R.id.edit_email_content));

		assertTrue(editItem(edit, R.id.edit_nickname_info, "小鲍"));
		assertEquals("小鲍", store.account("bob").nickName);
		assertEquals("小鲍", text(edit, R.id.edit_nickname_content));

		// Two at signs: the app refuses this before any request, so the stored email is unchanged.
		assertFalse(editItem(edit, R.id.edit_email_info, "bob@x@y"));
		assertEquals("请输入有效的邮箱", ShadowToast.getTextOfLatestToast());
		assertEquals("bob@example.com", store.account("bob").email);

		// Taken by another account: the server's refusal is shown and the session forgets the email.
		assertFalse(editItem(edit, R.id.edit_email_info, "demo@example.com"));
		assertEquals("邮箱demo@example.com已被使用，请重新填写", ShadowToast.getTextOfLatestToast());
		assertNull(UserSession.getEmail());
		assertEquals("bob@example.com", store.account("bob").email);

		assertTrue(editItem(edit, R.id.edit_email_info, "bob2@example.com"));
		assertEquals("bob2@example.com", store.account("bob").email);
		assertEquals("bob2@example.com", text(edit, R.id.edit_email_content));
	}

	@Test
	public void passwordResetFromLoginScreen() {
		LoginActivity login = (LoginActivity) userButton(LoginActivity.class);
		login.findViewById(R.id.btn_forget_password).performClick();
		FindPassWordActivity find = next(login, FindPassWordActivity.class);
		type(find, R.id.find_email, "nobody@example.com");
		find.findViewById(R.id.btn_find).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("email is not registered: nobody@example.com", ShadowToast.getTextOfLatestToast());
		type(find, R.id.find_email, "demo@example.com");
		find.findViewById(R.id.btn_find).performClick();
		assertTrue(store.passwordResets().contains("demo@example.com"));
		next(find, LoginActivity.class);
	}

	@Test
	public void logoutEndsSession() {
		UserInfoActivity info = register("carol", "carol@example.com");
		info.findViewById(R.id.user_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertTrue(info.isFinishing());
		assertFalse(UserSession.isLoggedIn());
		assertEquals(0, store.sessionCount("carol"));
		assertFalse(UserSession.autoLogin());
		userButton(LoginActivity.class);
	}

	/** Adds a SONY TV of the catalogue the way the model chooser and the success screen do. */
	private static void addSonyTv() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseModelActivity.class);
		ChooseModelActivity models = open(intent.putExtra("Device", "TV").putExtra("Brand", "SONY"), ChooseModelActivity.class);
		ListView list = (ListView) models.findViewById(R.id.model_list);
		// Clicks the first model in the list, which opens the success screen; that screen's finish
		// button stores the device.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		next(models, TakePhotoSuccessActivity.class).findViewById(R.id.success_finish).performClick();
	}

	private static Program localDevice(String type, String brand) {
		// Returns the first stored device of that type and brand, or null when there is none. A
		// new helper reads the database on each call.
		for (Program p : new DatabaseHelper(RuntimeEnvironment.getApplication()).getDevices(true))
			if (p.getType().equals(type) && p.getBrand().equals(brand))
				return p;
		return null;
	}

	@Test
	public void devicesFollowTheAccount() {
		register("dave", "dave@example.com");
		addSonyTv();
		List<Map<String, String>> saved = store.userDevices("dave");
		assertEquals(1, saved.size());
		// The server copy has the same model as the local row, and status 0 follows a send made
		// while logged in.
		assertEquals(localDevice("TV", "SONY").getModel(), saved.get(0).get("model"));
		assertEquals(0, localDevice("TV", "SONY").getSyncStatus());

		// Another phone (no data, no session): logging in from the user button brings the device.
		ServiceLocator.getInstance().getStore().clearAll();
		UserSession.clear();
		UserSession.setLoggedIn(false);
		assertNull(localDevice("TV", "SONY"));
		LoginActivity login = (LoginActivity) userButton(LoginActivity.class);
		type(login, R.id.login_username, "dave");
		type(login, R.id.login_password, "pw-dave");
		login.findViewById(R.id.btn_login).performClick();
		next(login, UserInfoActivity.class);
		Program back = localDevice("TV", "SONY");
		assertNotNull(back);
		assertEquals(saved.get(0).get("model"), back.getModel());
		// The codes come back exactly as the server stored them under btnCodings.
		assertEquals(saved.get(0).get("btnCodings"), back.getCodes());
		assertEquals(1, DeviceManager.devices.size());
		assertNothingSentAtRelaunch("dave");
	}

	/** A new process that logs in by itself sends no device and no scene when nothing changed. */
	private void assertNothingSentAtRelaunch(String user) {
		// Request counts taken before the relaunch. Equal counts after autoLogin mean nothing was
		// sent.
		int devices = store.requestCount("/client/device.do", "save");
		int sceneSaves = store.requestCount("/client/activity.do", "save");
		UserSession.setLoggedIn(false);
		DeviceManager.devices = null;
		DeviceManager.controllers = null;
		assertTrue(UserSession.autoLogin());
		assertEquals(devices, store.requestCount("/client/device.do", "save"));
		assertEquals(sceneSaves, store.requestCount("/client/activity.do", "save"));
		List<com.renvolor.data.Scene> scenes = new DatabaseHelper(RuntimeEnvironment.getApplication()).getActivities(true);
		// Three stored scenes, all at sync status 0, so the relaunch left nothing pending.
		assertEquals(3, scenes.size());
		for (com.renvolor.data.Scene scene : scenes)
			assertEquals(0, scene.getSyncStatus());
	}

	@Test
	public void syncFollowsStatesAndRevisions() {
		register("fred", "fred@example.com");
		// Logged out, so the next add is stored only locally.
		UserSession.logout();
		DataRepository repo = ServiceLocator.getInstance().getStore();
		repo.addDevice(new Program("客厅", "TV", "SONY", "KDL-40EX520"));
		// Logged out: kept as added (1); a refresh (a programme alarm) neither sends nor drops it.
		repo.refresh();
		assertEquals(1, localDevice("TV", "SONY").getSyncStatus());
		assertTrue(store.userDevices("fred").isEmpty());

		// The login's refresh sends it and the scenes, which stay on the scenes tab.
		assertTrue(UserSession.login("fred", "pw-fred"));
		assertEquals(0, localDevice("TV", "SONY").getSyncStatus());
		assertEquals(1, store.userDevices("fred").size());
		assertEquals(3, store.userActivities("fred").size());
		assertEquals(3, DeviceManager.controllers.size());

		// Renamed: sent once; a relaunch with nothing changed sends nothing.
		int saves = store.requestCount("/client/device.do", "save");
		Program tv = repo.findDevice("客厅", "TV", "SONY", "KDL-40EX520");
		tv.setFixedName("卧室电视");
		repo.updateDevice(tv);
		assertEquals("卧室电视", store.userDevices("fred").get(0).get("name"));
		assertEquals(saves + 1, store.requestCount("/client/device.do", "save"));
		assertNothingSentAtRelaunch("fred");

		// Newer on the server (the account's other phone): the refresh takes it.
		Program other = new Program("客厅", "TV", "SONY", "KDL-40EX520");
		other.setFixedName("大电视");
		// Revision 50 is set on the copy sent to the server, so the next refresh sees that copy as
		// newer.
		other.setUpdateTimes(50);
		assertTrue(new ServerApi().updateRemote(other));
		repo.refresh();
		assertEquals("大电视", localDevice("TV", "SONY").getDisplayName());
		// Deleted there: the synced row goes here too.
		assertTrue(new ServerApi().deleteRemote(other));
		repo.refresh();
		assertNull(localDevice("TV", "SONY"));
		assertTrue(DeviceManager.devices.isEmpty());

		// Added and removed while logged in: both reach the server at once.
		repo.addDevice(other);
		assertEquals(1, store.userDevices("fred").size());
		repo.removeDevice(other);
		assertTrue(store.userDevices("fred").isEmpty());
		assertNull(localDevice("TV", "SONY"));
	}

	@Test
	public void launchingAgainLogsInBySelf() throws Exception {
		// Registered with a phone number (no username yet), then given one: the number still logs in.
		UserInfoActivity info = register("+8613912345678", "gina@example.com");
		info.findViewById(R.id.btn_edit_info).performClick();
		assertTrue(editItem(next(info, EditUserInfoActivity.class), R.id.edit_username_info, "gina"));
		// A new process: not logged in, the account kept in the preferences.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		UserSession.setLoggedIn(false);
		DeviceManager.showSplash = true;
		Activity main = MainScreenTest.launch();
		assertTrue(UserSession.isLoggedIn());
		// Two sessions on the account: one from registering and one from the automatic login at
		// launch.
		assertEquals(2, store.sessionCount("gina"));
		main.findViewById(R.id.user_btn).performClick();
		next(main, UserInfoActivity.class);
	}
}
