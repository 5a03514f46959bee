/*
 * Drives the real launcher path under Robolectric, from the manifest's launcher activity to
 * MainFragmentActivity, and checks the main screen's tabs, first-run hint, add overlay, user
 * button, double back to exit and its start-up check of photo requests. launch, awaitStarted and
 * upload are shared, and PushAnalyticsTest reuses launch and upload. State persists across
 * launches in the same JVM: the last tab, the end of the first run and the app's repository all
 * carry over, so tests finish the activity and relaunch to see what was saved. Server answers are
 * simulated by changing the backend replacement's Store directly before the app asks.
 */
package com.renvolor.startpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Device;
import com.renvolor.data.RecognitionResult;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.fragments.ChooseDeviceActivityFragment;
import com.renvolor.fragments.ChooseDeviceFragment;
import com.renvolor.fragments.DeviceListFragment;
import com.renvolor.fragments.SceneListFragment;
import com.renvolor.identify.PhotoRequestSuccessActivity;
import com.renvolor.testutil.TestBackend;
import com.renvolor.user.LoginActivity;
import com.renvolor.user.UserInfoActivity;
import com.renvolor.user.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import backend.Store;

/** The launcher path to the main screen and what the main screen offers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Server-side state of the backend replacement; tests mark photo requests matched or deleted
	 * here before the app checks them.
	 */
	private Store store;

	@Before
	public void setUp() {
		// The store that the shared TestBackend serves, so both the app's requests and the test's
		// changes reach the same data.
		store = TestBackend.get().store();
	}

	/** Launches the manifest's launcher activity and follows it to the activity it opens. */
	public static MainFragmentActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Taken from the manifest, so whichever activity is declared as launcher is the one
		// tested.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		Intent next = null;
		// Up to 100 rounds, each advancing the main looper by 100 ms and then sleeping 20 ms of
		// real time, so both delayed posts and work from other threads can start the next
		// activity.
		for (int i = 0; i < 100 && next == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			next = shadowOf(splash).getNextStartedActivity();
			if (next == null) {
				Thread.sleep(20);
			}
		}
		assertNotNull("the splash screen opens nothing", next);
		// The splash must hand over straight to the main screen.
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		// The splash must finish itself, so back does not return to it.
		assertTrue(splash.isFinishing());
		// Built with the splash's own intent, so any extras it passed reach the main screen.
		return Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
	}

	/** Waits (for the main screen's check thread) until the activity starts another one. */
	static Intent awaitStarted(Activity activity, long millis) throws InterruptedException {
		// nanoTime is monotonic; 5000 ms becomes 5,000,000,000 ns.
		long end = System.nanoTime() + millis * 1000000L;
		Intent next;
		// The check comes before idling and sleeping, so an activity already started is returned
		// at once; after the deadline the result is null.
		while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.nanoTime() < end) {
			// Runs main-thread work that the check thread posted, which is where the start
			// happens.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return next;
	}

	@Test
	public void launcherReachesMainScreenWithBothTabs() throws Exception {
		MainFragmentActivity main = launch();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		boolean devices = false, scenes = false;
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			// The OR keeps a true once any attached fragment of that type is seen.
			devices |= fragment instanceof DeviceListFragment && fragment.isAdded();
			scenes |= fragment instanceof SceneListFragment && fragment.isAdded();
		}
		assertTrue("device tab", devices);
		assertTrue("scene tab", scenes);
		// The titles come from the string resources, so they follow the locale's values.
		assertEquals(main.getString(R.string.devices), pager.getAdapter().getPageTitle(0));
		assertEquals(main.getString(R.string.scenes), pager.getAdapter().getPageTitle(1));
	}

	@Test
	public void relaunchOpensOnTheTabLeftLast() throws Exception {
		MainFragmentActivity main = launch();
		// Tapping the scene tab selects page 1, and the finish that follows must save that choice.
		main.findViewById(R.id.tab_activity).performClick();
		main.finish();
		main = launch();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		// The tab buttons' activated state follows the restored page as well as the pager.
		assertTrue(main.findViewById(R.id.tab_activity).isActivated());
		assertFalse(main.findViewById(R.id.tab_device).isActivated());

		// Swiping back to the devices counts as well.
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
		// The page set by swiping, not by a tab tap, must also be the one restored.
		main.finish();
		main = launch();
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(main.findViewById(R.id.tab_device).isActivated());
	}

	/** The only test that taps the add button: that ends the first run for this JVM. */
	@Test
	public void firstRunHintLastsUntilTheAddOverlayOpens() throws Exception {
		MainFragmentActivity main = launch();
		View hint = main.findViewById(R.id.guide_text_main);
		View overlay = main.findViewById(R.id.dialog_layout);
		assertEquals(View.VISIBLE, hint.getVisibility());
		// On a first run both the hint and the mask over the add button show.
		assertEquals(View.VISIBLE, main.findViewById(R.id.mask_add).getVisibility());

		main.findViewById(R.id.add_btn).performClick();
		// Lets the overlay's opening work run on the main looper.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The overlay's fragments live in the platform fragment manager, not the support one used
		// for the tabs.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container_layout)
				instanceof ChooseDeviceActivityFragment);
		overlay.findViewById(R.id.add_device).performClick();
		// A second of looper time lets the fragment switch finish.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container_layout) instanceof ChooseDeviceFragment);

		// Back closes the overlay at once and stays on the main screen.
		main.onBackPressed();
		assertEquals(View.GONE, overlay.getVisibility());
		assertFalse(main.isFinishing());
		// No exit toast, so this back press was spent only on the overlay.
		assertNull(ShadowToast.getLatestToast());

		// Cancel closes it after its animation, and the hint with it.
		main.findViewById(R.id.add_btn).performClick();
		overlay.findViewById(R.id.cancel_btn).performClick();
		// A second of looper time covers the closing animation.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(View.GONE, hint.getVisibility());

		main.finish();
		main = launch();
		// After the relaunch the hint stays hidden: the first run ended for this JVM.
		assertEquals(View.GONE, main.findViewById(R.id.guide_text_main).getVisibility());
	}

	@Test
	public void userButtonOpensLoginThenUserInfo() throws Exception {
		MainFragmentActivity main = launch();
		main.findViewById(R.id.user_btn).performClick();
		// Logged out, the user button opens login.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The backend replacement accepts this demo account.
		assertTrue(UserSession.login("demo", "demo123"));
		main.findViewById(R.id.user_btn).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The session outlives the test, so logging out keeps later tests starting from the
		// logged-out state.
		UserSession.logout();
	}

	@Test
	public void backTwiceWithinTheIntervalLeaves() throws Exception {
		MainFragmentActivity main = launch();
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// The first press only warns with the toast and stays on the screen.
		assertEquals(main.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());

		// Too late (the screen reads the wall clock): the second press only shows the toast again.
		Thread.sleep(2600);
		// Cleared, so the assertion below sees the toast shown by this press, not the earlier one.
		ShadowToast.reset();
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());

		main.onBackPressed();
		// Pressed right after the previous one, within the interval, so the screen finishes.
		assertTrue(main.isFinishing());
	}

	/** A photo request the server has answered since: matched ones get their remote, deleted ones go. */
	@Test
	public void pendingPhotoRequestsAreCheckedOnStart() throws Exception {
		// The app's local repository, separate from the backend's Store.
		DataRepository repository = ServiceLocator.getInstance().getStore();
		long matched = upload("TV", "NOBRAND");
		long deleted = upload("TV", "NOBRAND");
		// Three uploads give three different request ids on the server.
		long waiting = upload("TV", "NOBRAND");
		// The second picture id is given as -1, so each request holds one picture.
		repository.addPhotoRequest(new Device("TV", "SONY", matched, -1L));
		repository.addPhotoRequest(new Device("TV", "NOBRAND", deleted, -1L));
		repository.addPhotoRequest(new Device("TV", "NOBRAND", waiting, -1L));
		// The first catalogue model for TV and SONY, so the match names a model the server has.
		String model = store.catalogue().models("TV", "SONY").get(0).name;
		assertTrue(store.markPhotoRequestMatched(matched, "TV", "SONY", model));
		// The third request is left untouched on the server, so it stays waiting.
		assertTrue(store.markPhotoRequestDeleted(deleted));

		MainFragmentActivity main = launch();
		// The main screen checks the requests on its own thread; this waits up to 5 s for the
		// success screen it opens.
		Intent next = awaitStarted(main, 5000);
		assertNotNull("no success screen", next);
		assertEquals(PhotoRequestSuccessActivity.class.getName(), next.getComponent().getClassName());

		// Keyed by first picture id, which is the id each request was uploaded under.
		HashMap<Long, Device> left = new HashMap<Long, Device>();
		for (Device d : repository.getDevices()) {
			left.put(d.getPicId1(), d);
		}
		assertFalse(left.containsKey(deleted));
		assertNotNull(left.get(matched).getOwner());
		// The waiting request is kept but gets no remote.
		assertNull(left.get(waiting).getOwner());
	}

	/** Opens a photo request on the backend replacement as the take-photo screen does. */
	static long upload(String type, String brand) throws Exception {
		File picture = File.createTempFile("remote", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		// Only the eight-byte PNG signature followed by four zero bytes, with no image data.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0 });
		out.close();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("type", type);
		args.put("brand", brand);
		// Sent as the uploading device, as a real upload from the current IR device would be.
		args.put("from", DeviceManager.currentIrDevice.getUniqueId());
		RecognitionResult result = new ServerApi().uploadImages(picture, null, args);
		assertNotNull(result);
		// The returned id is the picture id under which the request is stored and matched.
		return result.getId();
	}
}
