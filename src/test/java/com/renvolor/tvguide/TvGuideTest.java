/*
 * Runs the TV guide end to end. setUp fixes the time zone, clears the in-memory device state and
 * walks the splash screens to the main screen. It then adds a TV and a cable box through the model
 * list, taps the cable entry and keeps the remote screen that opens. Each test opens the guide
 * from that remote and checks one part: channel rows and logos, search, the IR digits a tap sends
 * through ShadowConsumerIr, favourites saved with the device, and the programme list with a
 * reminder whose alarm posts a notification. Lists are laid out at 1000×3000 pixels so their rows
 * exist, and helpers idle the main looper or join named worker threads before reading results.
 */
package com.renvolor.tvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.activity.SplashActivity;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DatabaseHelper;
import com.renvolor.data.Program;
import com.renvolor.deskclock.ClockAlarm;
import com.renvolor.identify.ChooseModelActivity;
import com.renvolor.testutil.ShadowConsumerIr;
import com.renvolor.testutil.TestBackend;
import com.renvolor.tv.ChannelSchedule;
import com.renvolor.tv.ProgramCache;
import com.renvolor.tv.TvGuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import backend.ReplacementServer;

/**
 * The TV guide, a channel's programme list and programme reminders, reached from the main
 * screen through the cable box's remote (its channel-list button), with a TV and a cable box added
 * through the model list, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {
	private ReplacementServer backend;
	private MainFragmentActivity main;
	private Activity cableRemote;

	@Before
	public void setUp() throws Exception {
		// Programme times are local wall-clock times: run at a local hour of 10 (a zone chosen from
		// the current UTC hour), so that today's schedule always has programmes ahead.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Hours to add to UTC to reach 10. At UTC 22, ((10-22)%24+24)%24 = 12, which the next line
		// turns into -12, giving GMT-12:00. At UTC 3 the result is 7, giving GMT+07:00.
		int offset = ((10 - utcHour) % 24 + 24) % 24;
		// Offsets above 11 become their negative equivalent, and %+03d writes a sign and two
		// digits, such as +07 or -12.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 11 ? offset - 24 : offset)));
		backend = TestBackend.get();
		// Each test is a fresh install (new database): drop what the previous test left in memory.
		DeviceManager.devices = null;
		DeviceManager.controllers = null;
		ServiceLocator.getInstance().setStore(null);
		// Sets ProgramCache's entry for the cable box added below (310000, DVT-5505EU, as passed
		// to addDevice) to an empty list before any screen opens.
		ProgramCache.putCache("310000", "DVT-5505EU", new ArrayList<ChannelSchedule>());
		// follow walks the splash chain until a screen starts nothing; that screen is taken as
		// main and serves as the Context for addDevice's intents.
		main = (MainFragmentActivity) follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
		addDevice("TV", "HISENSE", "HZ55E3D");
		addDevice("CABLE", "310000", "DVT-5505EU");
		// A main screen built after both additions lists the stored devices.
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ExpandableListView devices = (ExpandableListView) main.findViewById(R.id.expandableListView);
		layout(devices);
		// Clicks each row whose item is a CABLE Program. getChildAt(p) stands for position p only
		// while the list is laid out from position 0.
		for (int p = 0; p < devices.getCount(); p++) {
			Object item = devices.getItemAtPosition(p);
			if (item instanceof Program && "CABLE".equals(((Program) item).getType())) {
				devices.performItemClick(devices.getChildAt(p), p, devices.getItemIdAtPosition(p));
			}
		}
		// The click started the cable remote; start builds it, and openGuide uses it for every
		// test.
		cableRemote = start(main);
	}

	// Jobs

	@Test
	public void guideShowsSeededChannelsWithCurrentProgrammesAndLogos() throws Exception {
		ActivityController<TvGuideActivity> guide = openGuide();
		ExpandableListView list = channelList(guide.get());
		// Group 1 holds all six channels in this order; group 0, the favourites, is empty on a
		// fresh install.
		assertEquals(Arrays.asList("CCTV-1", "CCTV-5高清", "湖南卫视", "东方卫视", "北京卫视", "上海新闻综合"), names(list, 1));
		assertEquals(0, names(list, 0).size());
		// 09:00-12:00 is the current programme because setUp put the local clock at 10.
		View cctv1 = row(list, 1, "CCTV-1");
		assertEquals("001", text(cctv1, R.id.collect_id));
		assertEquals("电视剧：人世间", text(cctv1, R.id.channel_program_name));
		assertEquals("09:00-12:00", text(cctv1, R.id.channel_program_time));
		// The logo comes from the backend's logo path (never from the address the code names).
		for (int i = 0; i < 100 && backend.store().requestCount("/TV-logos/CCTV-1.png", null) == 0; i++)
			idle();
		// The loop allows up to 100 idles for the image request to reach the backend.
		assertTrue(backend.store().requestCount("/TV-logos/CCTV-1.png", null) > 0);
	}

	@Test
	public void searchMatchesChannelNamesAndProgrammesAndShowsNoneWithoutMatch() throws Exception {
		ActivityController<TvGuideActivity> guide = openGuide();
		View searchView = guide.get().findViewById(R.id.main_search_layout);
		// The button shows the search bar; each setText is read back with no idling.
		guide.get().findViewById(R.id.model_input_btn).performClick();
		assertEquals(View.VISIBLE, searchView.getVisibility());
		EditText input = (EditText) searchView.findViewById(R.id.search_et_input);
		ExpandableListView list = channelList(guide.get());
		// "卫视" matches three names, "人世间" matches CCTV-1 only through its programme, an unknown
		// text empties the group, and an empty text restores all six.
		input.setText("卫视");
		assertEquals(Arrays.asList("湖南卫视", "东方卫视", "北京卫视"), names(list, 1));
		input.setText("人世间");
		assertEquals(Arrays.asList("CCTV-1"), names(list, 1));
		input.setText("不存在的频道");
		assertEquals(0, names(list, 1).size());
		input.setText("");
		assertEquals(6, names(list, 1).size());
	}

	@Test
	public void tappingChannelsSendsTheirDigitsToTheCableBox() throws Exception {
		ActivityController<TvGuideActivity> guide = openGuide();
		ExpandableListView list = channelList(guide.get());
		row(list, 1, "CCTV-5高清").findViewById(R.id.channel_list_layout).performClick();
		// At first a channel goes out as two digits, so 5 is sent as 0 then 5.
		assertEquals(Arrays.asList("0", "5"), sentDigits());
		// A three-digit channel sends hundreds, tens and units and raises the box's digit count, so
		// later channels go out with three digits too; the count is saved with the device.
		row(list, 1, "湖南卫视").findViewById(R.id.channel_list_layout).performClick();
		assertEquals(Arrays.asList("1", "0", "1"), sentDigits());
		row(list, 1, "CCTV-5高清").findViewById(R.id.channel_list_layout).performClick();
		assertEquals(Arrays.asList("0", "0", "5"), sentDigits());
		// The count is read back after pause and stop, from the database through storedCable.
		guide.pause().stop();
		assertEquals(3, storedCable().getChannelDigit());
	}

	@Test
	public void favouritesAreKeptAfterReopeningAndCanBeRemoved() throws Exception {
		ActivityController<TvGuideActivity> guide = openGuide();
		ExpandableListView list = channelList(guide.get());
		row(list, 1, "东方卫视").findViewById(R.id.collect_id).performClick();
		row(list, 1, "CCTV-1").findViewById(R.id.collect_id).performClick();
		// Favourites first appear in tap order, and the star in the all group turns activated.
		assertEquals(Arrays.asList("东方卫视", "CCTV-1"), names(list, 0));
		assertTrue(row(list, 1, "东方卫视").findViewById(R.id.collect_id).isActivated());
		guide.get().findViewById(R.id.back_btn).performClick();
		guide.pause().stop().destroy();
		// Leaving through the back button and destroying the guide stores the tags in tap order.
		assertEquals(Arrays.asList("东方卫视", "CCTV-1"), storedCable().getTags());

		// Reopened, favourites are listed in channel order; the star on a favourite removes it.
		guide = openGuide();
		list = channelList(guide.get());
		assertEquals(Arrays.asList("CCTV-1", "东方卫视"), names(list, 0));
		row(list, 0, "CCTV-1").findViewById(R.id.collect_id).performClick();
		assertEquals(Arrays.asList("东方卫视"), names(list, 0));
		// Removing a favourite also clears the star on the same channel in the all group.
		assertFalse(row(list, 1, "CCTV-1").findViewById(R.id.collect_id).isActivated());
		guide.pause().stop();
		assertEquals(Arrays.asList("东方卫视"), storedCable().getTags());
	}

	@Test
	public void programmeListAndReminderWhoseAlarmNotifiesAndOpensTheApp() throws Exception {
		ActivityController<TvGuideActivity> guide = openGuide();
		row(channelList(guide.get()), 1, "CCTV-1").findViewById(R.id.program_list_btn).performClick();
		// The programme button started an activity from the guide; start builds it from that
		// intent.
		Activity programmes = start(guide.get());
		assertEquals("001", ((TextView) programmes.findViewById(R.id.channel_add)).getText().toString());
		assertEquals("09:00-12:00", ((TextView) programmes.findViewById(R.id.cur_program_time)).getText().toString());
		assertEquals("电视剧：人世间", ((TextView) programmes.findViewById(R.id.cur_program_name)).getText().toString());
		ListView days = (ListView) programmes.findViewById(R.id.program_group_list);
		ListView rows = (ListView) programmes.findViewById(R.id.program_child_list);
		// Tapping the next day scrolls the programmes (as laid out in the window) to its first one.
		idle();
		// Before the tap, position 10 (the next day's first programme) lies below the visible
		// rows. After day 1 is tapped, up to 20 idles wait for the list to scroll until 10 is the
		// last visible row.
		assertTrue(rows.getLastVisiblePosition() < 10);
		days.performItemClick(days.getChildAt(1), 1, 1);
		for (int i = 0; i < 20 && rows.getLastVisiblePosition() < 10; i++)
			idle();
		assertEquals(10, rows.getLastVisiblePosition());
		// Today's programmes from the current one on, then the next day's first.
		layout(days);
		layout(rows);
		assertEquals(2, days.getCount());
		assertEquals(programmes.getString(R.string.today), days.getItemAtPosition(0));
		assertEquals(11, rows.getCount());
		assertEquals("午夜新闻", text(rows.getChildAt(10), R.id.program_name));
		assertEquals("12:00-12:30", text(rows.getChildAt(1), R.id.program_time));
		assertEquals("新闻30分", text(rows.getChildAt(1), R.id.program_name));

		// Reminder 10 minutes ahead of 新闻30分 (12:00 today).
		rows.getChildAt(1).findViewById(R.id.calendar_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.clock_set2).performClick();
		dialog.findViewById(R.id.ok_btn).performClick();
		assertFalse(dialog.isShowing());
		// Calendar.getInstance uses the default zone set in setUp, so noon matches the app's local
		// programme times.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		AlarmManager alarmManager = (AlarmManager) programmes.getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(noon.getTimeInMillis() - 10 * 60 * 1000, alarms.get(0).getTriggerAtMs());
		// The reminder is stored too, with the device model, channel, programme, start day, hour
		// and minute, end 12:30 and the 10-minute lead.
		List<ClockAlarm> stored = ServiceLocator.getInstance().getStore().getAlarms();
		assertEquals(1, stored.size());
		ClockAlarm reminder = stored.get(0);
		assertEquals(Arrays.asList("DVT-5505EU", "CCTV-1", "新闻30分"),
				Arrays.asList(reminder.getDevice(), reminder.getChannelName(), reminder.getProgramName()));
		assertEquals(Arrays.asList(noon.get(Calendar.DAY_OF_MONTH), 12, 0, 12, 30, 10),
				Arrays.asList(reminder.getDayOfMonth(), reminder.getHourOfDay(), reminder.getMinute(),
						reminder.getEndHourOfDay(), reminder.getEndMinute(), reminder.getForeMinute()));

		// The alarm fires: the receiver posts a notification whose tap opens the main screen.
		alarms.get(0).operation.send();
		// Sending the PendingIntent delivers the alarm; the idle lets its receiver post the
		// notification.
		idle();
		joinThreads("com.renvolor.service.AlarmReceiver$"); // its store refresh, before the next test
		NotificationManager notifications = (NotificationManager) programmes.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("即将播放：新闻30分", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent gives the intent the notification's PendingIntent wraps.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(MainFragmentActivity.class.getName(), open.getComponent().getClassName());
	}

	// Helpers

	/** Opens the guide with the cable remote's channel-list button and waits for its channels. */
	private ActivityController<TvGuideActivity> openGuide() throws Exception {
		// The channel-list button must start TvGuideActivity. Up to 100 idles, each up to 100 ms
		// of looper time plus 20 ms of sleep, wait for the progress bar to go, which marks the
		// channels as loaded.
		cableRemote.findViewById(R.id.cable_channel_list).performClick();
		Intent intent = shadowOf(cableRemote).getNextStartedActivity();
		assertEquals(TvGuideActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<TvGuideActivity> guide = Robolectric.buildActivity(TvGuideActivity.class, intent).setup();
		View progress = guide.get().findViewById(R.id.progress_bar);
		for (int i = 0; i < 100 && progress.getVisibility() != View.GONE; i++)
			idle();
		assertEquals(View.GONE, progress.getVisibility());
		return guide;
	}

	/** Adds a catalogue model through the model list and the success screen's finish button. */
	private void addDevice(String type, String brand, String model) throws Exception {
		// The Device and Brand extras choose the catalogue list. The last row whose text equals
		// model is chosen, and getChildAt subtracts the first visible position to turn that
		// position into a row index.
		Intent intent = new Intent(main, ChooseModelActivity.class).putExtra("Device", type).putExtra("Brand", brand);
		ChooseModelActivity models = Robolectric.buildActivity(ChooseModelActivity.class, intent).setup().get();
		ListView list = (ListView) models.findViewById(R.id.model_list);
		layout(list);
		int position = -1;
		for (int p = 0; p < list.getCount(); p++)
			if (model.equals(String.valueOf(list.getItemAtPosition(p))))
				position = p;
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		// The model tap starts the success screen; its finish button completes the addition.
		start(models).findViewById(R.id.success_finish).performClick();
	}

	/**
	 * Reads the devices stored in the database rather than DeviceManager's memory, so the checks
	 * see what was saved.
	 */
	private Program storedCable() {
		for (Program device : new DatabaseHelper(main).getDevices(false))
			if ("CABLE".equals(device.getType()))
				return device;
		throw new AssertionError("no cable box stored");
	}

	/** The digits of the NEC codes the emitter sent for a tap (address 10 EF of the seeded box). */
	private List<String> sentDigits() throws Exception {
		joinThreads(TvGuideActivity.class.getName() + "$ChannelChangeThread"); // a tap during a change is dropped
		List<String> digits = new ArrayList<String>();
		for (int[] pattern : ShadowConsumerIr.patterns) {
			int[] bytes = new int[4];
			// Index 3+2·bit is the space after each bit's mark, following a leading pair. A space
			// over 1000 is a 1, and bits fill each byte from the lowest: 0x10 has only bit 4 set.
			for (int bit = 0; bit < 32; bit++)
				if (pattern[3 + 2 * bit] > 1000)
					bytes[bit / 8] |= 1 << (bit % 8);
			assertEquals(0x10, bytes[0]);
			assertEquals(0xEF, bytes[1]);
			// For example, 0x10 gives (0x10-0x07+1)%10 = 10%10 = 0.
			digits.add(String.valueOf((bytes[2] - 0x07 + 1) % 10)); // "1" is 07 ... "9" is 0F, "0" is 10
		}
		// Clearing the shared list means the next call sees only the patterns of the next tap.
		ShadowConsumerIr.patterns.clear();
		return digits;
	}

	/**
	 * Matches live threads by the class name of their Thread subclass, such as a nested or
	 * anonymous class of the prefix's class, and joins each for up to 10 s.
	 */
	private static void joinThreads(String classPrefix) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(classPrefix))
				thread.join(10000);
	}

	private static ExpandableListView channelList(Activity guide) {
		ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.channel_list);
		layout(list);
		return list;
	}

	/** Channel names shown in a group (0 favourites, 1 all). */
	private static List<String> names(ExpandableListView list, int group) {
		layout(list);
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++)
			names.add(((ChannelSchedule) list.getExpandableListAdapter().getChild(group, c)).getChannelName());
		return names;
	}

	private static View row(ExpandableListView list, int group, String name) {
		layout(list);
		for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++) {
			if (((ChannelSchedule) list.getExpandableListAdapter().getChild(group, c)).getChannelName().equals(name)) {
				// Converts group and child into a flat list position, then into an index among the
				// created rows; throws AssertionError when the name is absent.
				int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, c));
				return list.getChildAt(flat - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError(name + " not in group " + group);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void layout(View view) {
		layout(view, 3000);
	}

	/**
	 * Exact specs of 1000 wide by height create every row of a list short enough to fit; height
	 * defaults to 3000.
	 */
	private static void layout(View view, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, height);
	}

	private static void idle() throws InterruptedException {
		// Runs main-looper tasks due within the next 100 ms of looper time, then sleeps 20 ms for
		// background threads.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Thread.sleep(20);
	}

	/** Builds the activity the given one started last. */
	private static Activity start(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so one started activity cannot be
		// built twice.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Follows the screens the launcher opens until one opens no other. */
	private static Activity follow(Activity current) throws Exception {
		while (true) {
			Intent next = null;
			// Each screen gets up to 30 idles to start the next one, which covers screens that
			// move on after a delay; a screen that starts nothing within them ends the walk.
			for (int i = 0; i < 30 && next == null; i++) {
				idle();
				next = shadowOf(current).getNextStartedActivity();
			}
			if (next == null)
				return current;
			current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
	}
}
