package com.renvolor.acvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.alarm.ACAlarmActivity;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.data.Settings2;
import com.renvolor.identify.ChooseModelActivity;
import com.renvolor.service.ClockService;
import com.renvolor.testutil.TestBackend;
import com.wx.wheelview.widget.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The user's steps shared by the AC and voice checks. */
final class Steps {
	private Steps() {
	}

	/**
	 * Adds a device as the app does from the backend catalogue: the brand's model list (which the
	 * photo screen's model button opens), a tap on the model, "finish" on the success screen.
	 */
	static void addFromCatalogue(String type, String brand, String model) throws Exception {
		TestBackend.get();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ChooseModelActivity.class)
				.putExtra("Device", type).putExtra("Brand", brand);
		ChooseModelActivity models = Robolectric.buildActivity(ChooseModelActivity.class, start).setup().get();
		ListView list = (ListView) models.findViewById(R.id.model_list);
		int position = 0;
		while (!model.replace('/', '$').equals(list.getAdapter().getItem(position)))
			position++;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Activity success = follow(models);
		success.findViewById(R.id.success_finish).performClick();
		assertNotNull("the new remote opens", shadowOf(success).getNextStartedActivity());
	}

	/** Builds the activity that the given one started last. */
	static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	/** Opens the main screen and taps the device of this brand in its device list. */
	static Intent tapInDeviceList(String brand) {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			list.expandGroup(g);
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((Program) adapter.getChild(g, c)).getBrand().equals(brand)) {
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, adapter.getChildId(g, c));
					Intent next = shadowOf(main).getNextStartedActivity();
					assertNotNull("tapping " + brand + " opens its remote", next);
					return next;
				}
			}
		}
		throw new AssertionError(brand + " is not in the device list");
	}

	/** Waits, if needed, for the next minute, so that the next steps stay in one minute. */
	static void awayFromMinuteEnd() throws InterruptedException {
		long second = System.currentTimeMillis() / 1000 % 60;
		Thread.sleep(second >= 40 ? (61 - second) * 1000 : 0);
	}

	/**
	 * Sets a timer on the AC timer list as the user does: "new", the operation from the drop-down
	 * (0 on, 1 off, 2 temperature with the bar at tempProgress), the wheels, the repeat switch,
	 * OK; then runs the ClockService request that OK starts.
	 */
	static void setTimer(ACAlarmActivity list, int operation, int tempProgress, int hour, int minute, boolean repeat) throws Exception {
		list.findViewById(R.id.createtiming_layout).performClick();
		Activity set = follow(list);
		set.findViewById(R.id.choose_operation).performClick();
		ListView ops = (ListView) set.findViewById(R.id.list_view);
		ops.performItemClick(ops.getAdapter().getView(operation, null, ops), operation, operation);
		((SeekBar) set.findViewById(R.id.temperature_adjust_bar)).setProgress(tempProgress);
		((WheelView) set.findViewById(R.id.hour_wheelview)).setSelection(hour);
		((WheelView) set.findViewById(R.id.minute_wheelview)).setSelection(minute);
		ImageView repeatView = (ImageView) set.findViewById(R.id.repeat_selector);
		if ((shadowOf(repeatView.getDrawable()).getCreatedFromResId() == R.drawable.selected) != repeat)
			repeatView.performClick();
		set.findViewById(R.id.ok_btn).performClick();
		assertTrue(set.isFinishing());
		runClockService();
	}

	/** Runs the ClockService request started last. */
	static Intent runClockService() {
		Intent clock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ClockService.class.getName(), clock.getComponent().getClassName());
		Robolectric.buildIntentService(ClockService.class, clock).create().handleIntent();
		ShadowLooper.idleMainLooper();
		return clock;
	}

	/** The timer rows of the device with this id. */
	static List<Settings2> rows(int deviceId) {
		return new DataRepository(RuntimeEnvironment.getApplication()).getClocksByDevice(deviceId);
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static List<Long> alarmTimes() {
		List<Long> times = new ArrayList<Long>();
		for (ScheduledAlarm a : alarms())
			times.add(a.getTriggerAtMs());
		Collections.sort(times);
		return times;
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Reads a pulse-distance frame (9000/4500 header, a long space a one, LSB first) back into bytes. */
	static int[] bytes(int[] pattern) {
		assertEquals(9000, pattern[0]);
		int[] b = new int[(pattern.length - 4) / 16];
		for (int i = 0; i < b.length * 8; i++) {
			if (pattern[3 + 2 * i] > 1000)
				b[i / 8] |= 1 << (i % 8);
		}
		return b;
	}
}
