/*
 * Exercises photo identification against the backend replacement. Camera frames are fed through
 * the camera shadow, uploads and photo-request states are checked in the backend Store, and
 * outcomes are read from the app's store, notifications and the IR shadow. Tests reach the photo
 * screen through Flow, call TakePhotoActivity's surface callbacks and feed preview frames by hand,
 * then poll with Flow.waitStarted for the next screen. The backend and the app store are shared by
 * every test in the class, so tests count uploads from a saved offset or filter requests by state
 * instead of assuming an empty start. Later cases cover push-delivered results, the results list
 * on the next start, gallery uploads, and QR pairing that routes keys through the push.
 */
package com.renvolor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lanvetix.zxing.camera.CameraCapture;
import com.igexin.sdk.PushManager;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.GuideActivity;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.app.RemoteApp;
import com.renvolor.app.ServiceLocator;
import com.renvolor.camera.CameraManager;
import com.renvolor.camera.CameraUtils;
import com.renvolor.data.Device;
import com.renvolor.startpush.MainScreenTest;
import com.renvolor.testutil.ShadowConsumerIr;
import com.renvolor.testutil.TestBackend;
import com.renvolor.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Store;

/** Identifying a remote by photo, later results, QR pairing; against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PhotoIdentifyTest {
	/**
	 * Positions in the popular TV brand grid: the HISENSE remote is recognised from the catalogue,
	 * while TCL's fails, which failPage relies on.
	 */
	private static final int HISENSE = 3, TCL = 1;
	/**
	 * The backend store, fetched again in each setUp; it holds uploads, photo-request states and
	 * pushed signals.
	 */
	private Store store;

	@Before
	public void setUp() {
		// Camera 0 is registered as back-facing, so the camera code finds a back camera at that
		// index.
		store = TestBackend.get().store();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** The preview surface comes up and the camera delivers frames (a grey ramp, NV21). */
	private static void showRemote(TakePhotoActivity photo) throws Exception {
		// The test calls the surface callbacks itself with a 320 by 470 view, which starts the
		// preview that the frames below feed.
		GLSurfaceView surface = (GLSurfaceView) photo.findViewById(R.id.cameraPreview_surfaceView);
		photo.surfaceCreated(surface.getHolder());
		photo.surfaceChanged(surface.getHolder(), 0, 320, 470);
		Camera camera = CameraManager.getInstance().open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width times height luma bytes, followed by interleaved chroma adding half as
		// many again; a 640 by 480 preview needs 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < nv21.length; i++)
			nv21[i] = (byte) (i < size.width * size.height ? 64 + (i % size.width) * 128 / size.width : 128);
		// Cleared first so that a frame kept from earlier cannot end the wait; the preview
		// callback is then fired up to 100 times, 10 ms apart, until the app stores a frame.
		CameraUtils.frameData = null;
		for (int i = 0; i < 100 && CameraUtils.frameData == null; i++) {
			shadowOf(camera).invokePreviewCallback(nv21);
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the controller rather than the activity, so callers can drive its lifecycle.
	 */
	private static ActivityController<TakePhotoActivity> photoScreen(int brand) throws Exception {
		return Robolectric.buildActivity(TakePhotoActivity.class, Flow.photoScreenIntent(Flow.TV, brand)).setup();
	}

	/**
	 * The requests in the app's own store, either matched or still unmatched.
	 */
	private static List<Device> storedRequests(boolean matched) {
		return ServiceLocator.getInstance().getStore().getPhotoRequestsFiltered(matched);
	}

	@Test
	public void catalogueRemoteEndsInSuccessAndStoredDevice() throws Exception {
		int before = store.uploads().size(); // the backend serves every test of the class
		TakePhotoActivity photo = photoScreen(HISENSE).get();
		showRemote(photo);
		// Allows up to 300 steps of 100 ms of looper time for recognition to start the success
		// screen.
		Activity success = Flow.open(Flow.waitStarted(photo, 300));
		assertEquals("HZ55E3D", ((TextView) success.findViewById(R.id.success_device)).getText().toString());

		// Keeps only this test's uploads, from the saved offset on.
		List<Store.Upload> uploads = store.uploads().subList(before, store.uploads().size());
		assertEquals("coarse_image_0.jpg", uploads.get(0).fileName); // the automatic pass first
		assertEquals("true", uploads.get(0).fields.get("caffe"));
		Store.Upload last = uploads.get(uploads.size() - 1);
		// The last upload carries the brand and no caffe field; Map.get returns null for the
		// missing field, which the concatenation turns into "null".
		assertEquals("HISENSE/null", last.fields.get("brand") + "/" + last.fields.get("caffe"));
		assertEquals(640, ImageIO.read(last.file).getWidth()); // the camera's frame

		success.findViewById(R.id.success_finish).performClick();
		Flow.next(success);
		assertEquals("HISENSE", Flow.devices("HZ55E3D").get(0).getBrand());
	}

	/** An unrecognised remote (a brand the catalogue lacks) up to the fail page. */
	private static Intent failPage(ActivityController<TakePhotoActivity> controller) throws Exception {
		// Feeds frames, then expects the fail page to start within the same wait that a success
		// would use.
		showRemote(controller.get());
		Intent fail = Flow.waitStarted(controller.get(), 300);
		assertEquals(TakePhotoFailActivity.class.getName(), fail.getComponent().getClassName());
		return fail;
	}

	@Test
	public void theGuideOutlivesARecreationAndWaitsForTheNetwork() throws Exception {
		MainFragmentActivity main = Flow.mainScreen();
		Flow.chooseType(main, Flow.TV);
		Flow.tapItem((AdapterView<?>) main.findViewById(R.id.tv_famousbrand_grid), TCL);
		// On a first run, the photo hint screen starts the guide.
		Intent first = shadowOf(Flow.next(main)).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), first.getComponent().getClassName());
		ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, first).setup();
		// a rotation rebuilds the guide's pages
		guide.recreate();

		// offline, the button asks for a network: the guide and the first-run flag stay
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored after the offline check.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		guide.get().findViewById(R.id.guide_btn).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing() && !guide.get().isFinishing());
		// The first-run flag must still read true (its default when absent), so an offline press
		// does not count as finishing the guide.
		assertTrue(new PreferenceStore().getBooleanOrDefault("isFirstStartUp", true));
		ask.findViewById(R.id.ok_btn).performClick();
		// connected, the same button opens the photo screen
		shadowOf(network).setActiveNetworkInfo(online);
		guide.get().findViewById(R.id.guide_btn).performClick();
		// Once online, the guide starts the photo screen and finishes itself.
		assertEquals(TakePhotoActivity.class.getName(), shadowOf(guide.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.get().isFinishing());
	}

	@Test
	public void unrecognisedRemoteIsStoredAsRequestAndRetryGoesOn() throws Exception {
		ActivityController<TakePhotoActivity> controller = photoScreen(TCL);
		Activity fail = Flow.open(failPage(controller));
		// the model input button opens the model list of this type and brand
		fail.findViewById(R.id.model_input_btn).performClick();
		Intent models = shadowOf(fail).getNextStartedActivity();
		assertEquals(ChooseModelActivity.class.getName(), models.getComponent().getClassName());
		assertEquals("TV/TCL", models.getStringExtra("Device") + "/" + models.getStringExtra("Brand"));
		// Every stored unmatched request carries this round's type and brand, and the backend
		// reports each one's picture id as unmatched; the test only requires at least 10 of them.
		List<Device> requests = storedRequests(false);
		assertTrue(requests.size() >= 10);
		for (Device request : requests) {
			assertEquals("TV/TCL", request.getType() + "/" + request.getBrand());
			assertEquals("unmatched", store.photoRequest(request.getPicId1()).status);
		}

		// Retry: back on the photo screen the shutter scans again; a second failure goes on to
		// step-by-step identification, with the id of this round's first photo
		TakePhotoActivity photo = controller.get();
		// Pausing, stopping and destroying the surface act out leaving the photo screen for the
		// fail page, before the retry returns to it.
		controller.pause().stop();
		photo.surfaceDestroyed(((GLSurfaceView) photo.findViewById(R.id.cameraPreview_surfaceView)).getHolder());
		fail.findViewById(R.id.fail_try_again).performClick();
		controller.restart().resume();
		showRemote(photo);
		// A touch-down on the shutter starts the new scan; no click is sent.
		photo.findViewById(R.id.take_photo_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent step = Flow.waitStarted(photo, 300);
		assertEquals(StepIdentifyActivity.class.getName(), step.getComponent().getClassName());
		// The step screen receives this round's first photo id as PicId1, and the backend still
		// lists that id as unmatched.
		assertEquals("unmatched", store.photoRequest(step.getLongExtra("PicId1", 0)).status);
	}

	@Test
	public void requestsMatchedLaterAreFoundAndAdded() throws Exception {
		failPage(photoScreen(TCL));
		List<Device> requests = storedRequests(false);
		// Needs at least three unmatched requests from the failed round.
		long first = requests.get(0).getPicId1(), second = requests.get(1).getPicId1(), third = requests.get(2).getPicId1();

		// The push path: the backend's notice of the first request is checked against the backend
		store.markPhotoRequestMatched(first, "TV", "SONY", "KDL-40EX520");
		Context app = RuntimeEnvironment.getApplication();
		// The payload is PicIdentified= followed by id/brand/type/model, the form the push
		// receiver is given here.
		PushManager.getInstance().deliverPayload(app, "t1", "m1", ("PicIdentified=" + first + "/SONY/TV/KDL-40EX520").getBytes());
		// the receiver returns while the backend still holds its answer: the download runs apart
		long received = System.nanoTime();
		// Holding the store's monitor keeps backend calls that lock it waiting. Idling the looper
		// can therefore return quickly only if the receiver leaves the download to run apart, and
		// the elapsed time must stay under 5 s.
		synchronized (store) {
			ShadowLooper.idleMainLooper();
			received = System.nanoTime() - received;
		}
		assertTrue("the push receiver waited for the download", received < 5000000000L);
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// After the monitor is released, the download can finish; the test polls up to 250 times,
		// 20 ms apart (about 5 s), for the notice.
		for (int i = 0; i < 250 && shadowOf(notices).getAllNotifications().isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, storedRequests(true).size());
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		// The notice's content intent opens the results screen.
		assertEquals(PhotoRequestSuccessActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// The next start finds the others (the second the same model again)
		store.markPhotoRequestMatched(second, "TV", "SONY", "KDL-40EX520");
		store.markPhotoRequestMatched(third, "TV", "SAMSUNG", "UA40D5000");
		// On the next start, the main screen starts the results screen by itself within 50 steps
		// of looper time.
		ActivityController<PhotoRequestSuccessActivity> results = Robolectric.buildActivity(
				PhotoRequestSuccessActivity.class, Flow.waitStarted(Flow.mainScreen(), 50)).setup();
		AdapterView<?> list = (AdapterView<?>) results.get().findViewById(R.id.photo_device_list);
		// Three matched requests give two rows: the two SONY requests share one KDL-40EX520 row,
		// and SAMSUNG comes second.
		assertEquals(2, list.getCount());
		assertEquals("SAMSUNG TV", list.getItemAtPosition(1));
		Flow.tapItem(list, 1);
		Activity success = Flow.next(results.get());
		assertEquals("UA40D5000", ((TextView) success.findViewById(R.id.success_device)).getText().toString());
		success.findViewById(R.id.success_finish).performClick();
		Flow.next(success).findViewById(R.id.tv_power).performClick();
		// Exactly one IR pattern is recorded: the power key of the SAMSUNG TV just added.
		assertEquals(1, ShadowConsumerIr.patterns.size());

		// Back on the list: the added one is gone, a long press deletes the other
		results.pause().stop().restart().resume();
		// Restarting reloads the list; the added SAMSUNG row is gone, and the SONY row remains.
		assertEquals("SONY TV", list.getItemAtPosition(0));
		assertEquals(1, list.getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals(0, list.getCount());
		// Deleting the single SONY row cleared both matched requests it stood for.
		assertEquals(0, storedRequests(true).size());
	}

	@Test
	public void galleryPickIsUploaded() throws Exception {
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "remote.jpg");
		picture.getParentFile().mkdirs();
		// A 300 by 400 JPEG in the public Pictures folder is the picture the user picks; its bytes
		// are kept to compare with the upload.
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		byte[] picked = Files.readAllBytes(picture.toPath());

		int before = store.uploads().size();
		TakePhotoActivity photo = photoScreen(HISENSE).get();
		// A long press on the back button opens the content picker.
		photo.findViewById(R.id.back_btn).performLongClick();
		Intent pick = shadowOf(photo).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picker result hands back the file's URI, as a user's choice would.
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Activity success = Flow.open(Flow.waitStarted(photo, 100));
		assertEquals(TakePhotoSuccessActivity.class, success.getClass());

		Store.Upload upload = store.uploads().get(before);
		// The upload is byte for byte the picked file, not a camera frame, and it lacks the caffe
		// field that the automatic pass sends.
		assertTrue(java.util.Arrays.equals(picked, Files.readAllBytes(upload.file.toPath())));
		assertFalse(upload.fields.containsKey("caffe"));
		assertTrue("the user's own picture is kept", picture.exists());
	}

	/** The camera sees the code as the screen shows it: transparent modules over the white page. */
	private static byte[] cameraSees(Bitmap code, Camera.Size size) {
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// The code fills a centred square whose side is the shorter preview edge; a 640 by 480
		// preview gives side 480 and left 80, and columns outside the square read as opaque black.
		int side = Math.min(size.width, size.height), left = (size.width - side) / 2;
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Each preview pixel maps to the bitmap pixel at the same fraction of the square's
				// width and height.
				int c = x >= left && x < left + side
						? code.getPixel((x - left) * code.getWidth() / side, y * code.getHeight() / side) : 0xff000000;
				// Computes luma from RGB with the BT.601 weights 0.299, 0.587 and 0.114, in
				// integer thousandths.
				int luma = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
				// Blends the luma over white by the pixel's alpha: alpha 0 gives 255 and opaque
				// black gives 0, so transparent modules read as white. Only the luma plane is
				// filled, and the chroma bytes stay 0.
				nv21[y * size.width + x] = (byte) ((luma * (c >>> 24) + 255 * (255 - (c >>> 24))) / 255);
			}
		}
		return nv21;
	}

	@Test
	public void qrPairingBindsRemoteModeAndKeysGoThroughThePush() throws Exception {
		DeviceManager.demoMode = true;
		// a plain start: the push service hands the app its client id
		DeviceManager.showSplash = true;
		MainFragmentActivity main = MainScreenTest.launch();
		String id = DeviceManager.currentIrDevice.getGtClientId();
		// The push service's client id must be 32 characters; the pairing later checks against it.
		assertEquals(32, id.length());
		// A long press on the title opens the menu with the show and scan buttons.
		main.findViewById(R.id.main_title).performLongClick();
		Activity menu = Flow.next(main);
		menu.findViewById(R.id.qrcode_show_btn).performClick();
		ImageView shown = (ImageView) Flow.next(menu).findViewById(R.id.qrcode_image);
		// The code image may appear later, so the test polls up to 100 times, 20 ms apart, for its
		// drawable.
		for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		Bitmap code = ((BitmapDrawable) shown.getDrawable()).getBitmap();

		menu.findViewById(R.id.qrcode_scan_btn).performClick();
		Activity scan = Flow.next(menu);
		// The scanner's camera is reached by reflection through the scan screen's scanner and its
		// capture, so its preview callback can be fed the code.
		Camera camera = ((CameraCapture) ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "scanner"), "capture")).getCamera();
		byte[] frame = cameraSees(code, camera.getParameters().getPreviewSize());
		// Frames are fed until the scan screen finishes, at most 100 times.
		for (int i = 0; i < 100 && !scan.isFinishing(); i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(scan.isFinishing());
		// Scanning its own code pairs the app with itself: the remote client id becomes its own
		// id, and remote mode is switched on.
		assertEquals(id, DeviceManager.currentIrDevice.getRemoteClientId());
		assertTrue(RemoteApp.getPreferences().getBooleanOrDefault("RemoteMode", false));

		Activity success = Flow.successByModel(Flow.photoScreenIntent(Flow.TV, HISENSE), "", "CN-22601");
		success.findViewById(R.id.success_finish).performClick();
		int transmitted = ShadowConsumerIr.patterns.size();
		Flow.next(success).findViewById(R.id.tv_power).performClick();
		// In remote mode, the key goes to the backend as a push to the paired id with a 38000 Hz
		// frequency, and no new pattern goes through the IR shadow.
		Map<String, String> pushed = store.lastPushedSignal();
		assertEquals(id, pushed.get("clientId"));
		assertEquals("38000", pushed.get("signalFrequency"));
		assertEquals(transmitted, ShadowConsumerIr.patterns.size());
	}
}
