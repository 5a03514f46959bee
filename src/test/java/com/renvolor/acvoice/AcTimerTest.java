package com.renvolor.acvoice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.alarm.ACAlarmActivity;
import com.renvolor.data.Settings2;
import com.renvolor.device.DeviceACActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** AC timers set, listed, switched, edited and deleted, from the AC screen. */
@RunWith(RobolectricTestRunner.class)
public class AcTimerTest {
	private static final long HOUR = 3600000L;

	/** The row view at this position, bound by the list's own adapter. */
	private static View row(ACAlarmActivity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.ac_alarm_list);
		return lv.getAdapter().getView(position, null, lv);
	}

	private static ActivityController<ACAlarmActivity> openTimers(DeviceACActivity ac) {
		ac.findViewById(R.id.ac_command_alarmm).performClick();
		return Robolectric.buildActivity(ACAlarmActivity.class, shadowOf(ac).getNextStartedActivity()).setup();
	}

	/** The text drawn in the middle of a wheel. */
	private static String middleRow(android.app.Activity a, int id) {
		ViewGroup wheel = (ViewGroup) a.findViewById(id);
		for (int i = 0; i < wheel.getChildCount(); i++) {
			View row = wheel.getChildAt(i);
			if (row.getTop() <= wheel.getHeight() / 2 && wheel.getHeight() / 2 < row.getBottom())
				return ((TextView) row).getText().toString();
		}
		return null;
	}

	@Test
	public void timersAreSetListedSwitchedEditedAndDeleted() throws Exception {
		Steps.addFromCatalogue("AC", "MIDEA", "R51/E");
		ActivityController<DeviceACActivity> acCtl = Robolectric.buildActivity(DeviceACActivity.class, Steps.tapInDeviceList("MIDEA")).setup();
		assertEquals("-- : --", Steps.text(acCtl.get(), R.id.ac_command_time));
		ActivityController<ACAlarmActivity> listCtl = openTimers(acCtl.get());
		ListView lv = (ListView) listCtl.get().findViewById(R.id.ac_alarm_list);
		assertEquals(0, lv.getAdapter().getCount());

		Steps.awayFromMinuteEnd();
		long minute = System.currentTimeMillis() / 60000 * 60000;
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
		// 26 degrees (bar at 70: 16 + 70 / 7), every day, in two hours
		Steps.setTimer(listCtl.get(), 2, 70, (h + 2) % 24, m, true);
		Settings2 first = Steps.rows(1).get(0);
		assertEquals("温度:26 at " + (minute + 2 * HOUR) + " repeat 1 on 1",
				first.getAttr() + ":" + first.getAttrValue() + " at " + first.getTargetTime() + " repeat " + first.getRepeatValid() + " on " + first.getValid());
		assertEquals(asList(minute + 2 * HOUR), Steps.alarmTimes());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("已预约操作成功，点击查看预约列表", shadowOf(shadowOf(nm).getNotification(1)).getContentText());

		// a time already past today (an hour ago) is taken as that time tomorrow
		Steps.setTimer(listCtl.get(), 0, 0, (h + 23) % 24, m, false);
		Settings2 second = Steps.rows(1).get(1);
		assertEquals("开关:开 at " + (minute + 23 * HOUR) + " repeat 0",
				second.getAttr() + ":" + second.getAttrValue() + " at " + second.getTargetTime() + " repeat " + second.getRepeatValid());

		// back on the list: both rows; back on the AC screen: the next timer's time
		listCtl.pause().stop().restart().resume();
		assertEquals(2, lv.getAdapter().getCount());
		String hhmm = new SimpleDateFormat("HH:mm").format(new Date(minute + 2 * HOUR));
		assertEquals(hhmm, Steps.text(row(listCtl.get(), 0), R.id.ac_alarm_time));
		assertEquals("温度:26", Steps.text(row(listCtl.get(), 0), R.id.ac_alarm_operation));
		listCtl.pause().stop().destroy();
		acCtl.pause().stop().restart().resume();
		assertEquals(hhmm, Steps.text(acCtl.get(), R.id.ac_command_time));
		ACAlarmActivity list = openTimers(acCtl.get()).get();

		// the switch turns the first timer off, and on again, which schedules it anew
		row(list, 0).findViewById(R.id.ac_alarm_switch).performClick();
		assertEquals(0, Steps.rows(1).get(0).getValid());
		row(list, 0).findViewById(R.id.ac_alarm_switch).performClick();
		assertEquals(1, Steps.rows(1).get(0).getValid());
		assertTrue(Steps.runClockService().getBooleanExtra("existrecord", false));
		assertEquals(asList(minute + 2 * HOUR, minute + 23 * HOUR), Steps.alarmTimes());
		row(list, 0).findViewById(R.id.ac_alarm_repeat).performClick();
		assertEquals(0, Steps.rows(1).get(0).getRepeatValid());
		// a row view the list reuses for the second timer works that timer
		ListView timers = (ListView) list.findViewById(R.id.ac_alarm_list);
		View reused = timers.getAdapter().getView(1, row(list, 0), timers);
		reused.findViewById(R.id.ac_alarm_repeat).performClick();
		assertEquals("0 1", Steps.rows(1).get(0).getRepeatValid() + " " + Steps.rows(1).get(1).getRepeatValid());
		reused.findViewById(R.id.ac_alarm_repeat).performClick();

		// tapping the second row edits it: now "off"
		ListView rows = (ListView) list.findViewById(R.id.ac_alarm_list);
		rows.performItemClick(row(list, 1), 1, 1);
		android.app.Activity edit = Steps.follow(list);
		ShadowLooper.idleMainLooper();
		String shown = middleRow(edit, R.id.hour_wheelview) + ":" + middleRow(edit, R.id.minute_wheelview);
		edit.findViewById(R.id.choose_operation).performClick();
		ListView ops = (ListView) edit.findViewById(R.id.list_view);
		ops.performItemClick(ops.getAdapter().getView(1, null, ops), 1, 1);
		edit.findViewById(R.id.ok_btn).performClick();
		assertEquals("关", Steps.rows(1).get(1).getAttrValue());
		// the wheels, left as they opened, showed the time that is saved
		assertEquals(shown, new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(Steps.rows(1).get(1).getTargetTime()))));
		assertTrue(Steps.runClockService().getBooleanExtra("existrecord", false));
		// the first timer, opened and saved unchanged, stays as it was
		rows.performItemClick(row(list, 0), 0, 0);
		edit = Steps.follow(list);
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.ok_btn).performClick();
		Settings2 kept = Steps.rows(1).get(0);
		assertEquals("温度:26 at " + hhmm + " repeat 0", kept.getAttr() + ":" + kept.getAttrValue() + " at "
				+ new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(kept.getTargetTime()))) + " repeat " + kept.getRepeatValid());

		// the delete buttons remove both
		list.initListener();
		row(list, 1).findViewById(R.id.ac_alarm_delete).performClick();
		row(list, 0).findViewById(R.id.ac_alarm_delete).performClick();
		List<Settings2> left = Steps.rows(1);
		assertEquals(0, left.size());
		assertEquals(0, rows.getAdapter().getCount());
	}
}
