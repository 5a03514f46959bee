/*
 * Delivers push payloads through PushManager.deliverPayload the way the receiver gets them, and
 * checks what each one does: stored remotes, notifications, infrared sends and acknowledgements.
 * Every test starts from a launch through the splash screen, which initialises the push SDK and
 * stores the client id; push then waits for the threads the receiver starts, so the checks that
 * follow see their results. Payloads are a key, "=", and fields split by "/"; each delivery is
 * acknowledged as task/message/code in the feedback messages. A last test reads MobclickAgent's
 * record list for sessions, pages and events.
 */
package com.renvolor.startpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.renvolor.DeviceManager;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Device;
import com.renvolor.hardware.DeviceInfo;
import com.renvolor.hardware.IrController;
import com.renvolor.identify.PhotoRequestSuccessActivity;
import com.renvolor.identify.TakePhotoFailActivity;
import com.renvolor.testutil.ShadowConsumerIr;
import com.renvolor.testutil.TestBackend;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Set;

import backend.Store;

/** Getui push messages through PushReceiver, and analytics through MobclickAgent. */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsTest {
	private Store store;
	private Application app;
	/**
	 * Used through its shadow to read the notifications that pushes post.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		store = TestBackend.get().store();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app as a user starts it: the splash screen initialises the push SDK.
		DeviceManager.showSplash = true;
		// Launched through the splash, not by building the main screen directly, so its push
		// start-up runs.
		MainScreenTest.launch();
	}

	/** Delivers a push and waits for the threads its receiver starts. */
	private void push(String taskId, String payload) throws Exception {
		// A snapshot of the live threads; any thread that shows up after the delivery was started
		// by the receiver.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The message id is "m-" plus the task id, which is why acknowledgements read like
		// "t1/m-t1/90001".
		PushManager.getInstance().deliverPayload(app, taskId, "m-" + taskId, payload.getBytes("UTF-8"));
		// Runs any main-thread work the receiver posted before the threads are joined.
		ShadowLooper.idleMainLooper();
		// Waits up to 5 s for each new thread; threads that already ended return at once.
		for (Thread started : Thread.getAllStackTraces().keySet())
			if (!before.contains(started))
				started.join(5000);
	}

	@Test
	public void clientIdIsStoredAtStartAndStaysTheSame() throws Exception {
		String id = DeviceManager.currentIrDevice.getGtClientId();
		assertEquals(32, id.length());
		// A new DeviceInfo reads back the same id, so the id has been stored, not only kept in
		// memory.
		assertEquals(id, new DeviceInfo(app).getGtClientId());
		// a new process
		DeviceManager.currentIrDevice.setGtClientId(null);
		DeviceManager.showSplash = true;
		MainScreenTest.launch();
		assertEquals(id, DeviceManager.currentIrDevice.getGtClientId());
	}

	@Test
	public void identifiedPhotoGetsItsRemoteAndANotification() throws Exception {
		DataRepository repository = ServiceLocator.getInstance().getStore();
		// Two pictures, each with its own server id; the request holds the first and the second.
		long first = upload(), second = upload();
		repository.addPhotoRequest(new Device("TV", "NOBRAND", first, second));
		String model = store.catalogue().models("TV", "SONY").get(0).name;
		// The server matches the request by its first picture, while the push below names the
		// second.
		assertTrue(store.markPhotoRequestMatched(first, "TV", "SONY", model));

		// The photo time may be either picture of the request.
		push("t1", "PicIdentified=" + second + "/SONY/TV/" + model);
		assertNotNull(find(repository, first).getOwner());
		// The notification posted under id 0.
		Notification notice = shadowOf(notifications).getNotification(0);
		assertNotNull(notice);
		assertTrue(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("您有新识别的遥控器:"));
		// Tapping the notification opens the success screen.
		assertEquals(PhotoRequestSuccessActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(PushManager.getInstance().getFeedbackMessages().contains("t1/m-t1/90001"));
	}

	@Test
	public void identifiedPhotoDeletedOnTheServerIsRemoved() throws Exception {
		DataRepository repository = ServiceLocator.getInstance().getStore();
		long picId = upload();
		repository.addPhotoRequest(new Device("TV", "NOBRAND", picId, -1L));
		assertTrue(store.markPhotoRequestDeleted(picId));
		// The push names a request the server has deleted: the local request is removed and no
		// notification is posted.
		push("t2", "PicIdentified=" + picId + "/SONY/TV/X");
		assertNull(find(repository, picId));
		assertNull(shadowOf(notifications).getNotification(0));

		// Too few fields, or a photo time no request has: nothing happens, but it is acknowledged.
		long other = upload();
		repository.addPhotoRequest(new Device("TV", "NOBRAND", other, -1L));
		// Only three fields, one short of the four needed.
		push("t3", "PicIdentified=" + other + "/SONY/TV");
		// A picture id that no stored request has.
		push("t4", "PicIdentified=12345/SONY/TV/X");
		assertNull(find(repository, other).getOwner());
		assertTrue(PushManager.getInstance().getFeedbackMessages().containsAll(
				java.util.Arrays.asList("t2/m-t2/90001", "t3/m-t3/90001", "t4/m-t4/90001")));
	}

	@Test
	public void photoOfNoRemoteNotifiesOnlyForItsSecondPicture() throws Exception {
		DataRepository repository = ServiceLocator.getInstance().getStore();
		// 700 and 701 are the request's first and second picture ids.
		repository.addPhotoRequest(new Device("TV", "NOBRAND", 700L, 701L));
		// The first picture alone posts nothing.
		push("t5", "PicNotRemote=700");
		assertNull(shadowOf(notifications).getNotification(0));
		// A value that is not a number is ignored.
		push("t6", "PicNotRemote=abc");
		assertNull(shadowOf(notifications).getNotification(0));
		// The lowercase key is still handled, and the second picture posts the notification.
		push("t7", "picnotremote=701");
		Notification notice = shadowOf(notifications).getNotification(0);
		assertNotNull(notice);
		assertEquals("请拍摄遥控器的遥控器", String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void controlRemoteSendsTheCodeOrThePulses() throws Exception {
		// Clears the recorded patterns, because setUp launched through the splash.
		ShadowConsumerIr.reset();
		// Code system and code bytes ('L' stands for a space).
		push("t8", "ControlRemote=NEC/00FFL45");
		assertEquals(1, ShadowConsumerIr.patterns.size());
		assertEquals(38000, ShadowConsumerIr.frequencies.get(0).intValue());
		// 9000 and 4500 µs are the NEC leader mark and space, sent at the 38 kHz carrier.
		assertEquals(9000, ShadowConsumerIr.patterns.get(0)[0]);
		assertEquals(4500, ShadowConsumerIr.patterns.get(0)[1]);

		// Carrier, pulses, signal type and device code.
		push("t9", "ControlRemote=40000/2400:600:1200:600/NORMAL_SIGNAL/-1");
		assertEquals(2, ShadowConsumerIr.patterns.size());
		assertEquals(40000, ShadowConsumerIr.frequencies.get(1).intValue());
		int[] sent = ShadowConsumerIr.patterns.get(1);
		// The pulses are given in µs, separated by ":", and are sent as given; only the first
		// three are compared.
		assertArrayEquals(new int[] { 2400, 600, 1200 }, java.util.Arrays.copyOf(sent, 3));

		// Any other field count is ignored.
		push("t10", "ControlRemote=40000/2400:600/POWER_SIGNAL");
		// Three fields are ignored, so nothing new is sent.
		assertEquals(2, ShadowConsumerIr.patterns.size());
	}

	@Test
	public void analyticsRecordSessionsPagesAndEvents() throws Exception {
		// The records so far; the steps below are read as the slice after them.
		List<String> before = MobclickAgent.getRecords();
		// The splash screen turned activity tracking off: screens count as one session.
		assertTrue(before.contains("resume session"));

		ActivityController<TakePhotoFailActivity> fail = Robolectric.buildActivity(TakePhotoFailActivity.class,
				new Intent(app, TakePhotoFailActivity.class).putExtra("Device", "TV")).setup();
		// The pause ends the page and the session.
		fail.pause();
		// A key press sent directly, not from a screen, still records the button event.
		new IrController().sendKeyPress(app, "POWER");
		List<String> records = MobclickAgent.getRecords().subList(before.size(), MobclickAgent.getRecords().size());
		// The page start must come before its end.
		assertTrue(records.toString(), records.indexOf("pageStart TakePhotoFail") < records.indexOf("pageEnd TakePhotoFail"));
		assertTrue(records.contains("pause session"));
		assertTrue(records.toString(), records.contains("event ActionPressButton {ButtonName=POWER}"));
	}

	/** The stored photo request whose first picture is picId (the repository outlives a test). */
	private static Device find(DataRepository repository, long picId) {
		for (Device device : repository.getDevices()) {
			// Compared through longValue, because == on two Long objects would compare references.
			if (device.getPicId1().longValue() == picId) {
				return device;
			}
		}
		// No stored request has this picture as its first.
		return null;
	}

	/**
	 * Every request in these tests is a TV upload with brand NOBRAND.
	 */
	private static long upload() throws Exception {
		return MainScreenTest.upload("TV", "NOBRAND");
	}
}
