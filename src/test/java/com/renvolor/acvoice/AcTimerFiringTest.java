package com.renvolor.acvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvolor.R;
import com.renvolor.alarm.ACAlarmActivity;
import com.renvolor.device.DeviceACActivity;
import com.renvolor.service.VoiceActionService;
import com.renvolor.testutil.ShadowConsumerIr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** AC timers firing (Robolectric's AlarmManager): the AC command, then the row. */
@RunWith(RobolectricTestRunner.class)
public class AcTimerFiringTest {
	private static final long DAY = 24 * 3600000L;

	/** Fires the alarm of the timer row with this id; returns the service it started, if any. */
	private static Intent fire(long id) throws Exception {
		for (ScheduledAlarm a : Steps.alarms()) {
			if (shadowOf(a.operation).getSavedIntent().getLongExtra("id", -1) == id) {
				a.operation.send();
				ShadowLooper.idleMainLooper();
				return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			}
		}
		throw new AssertionError("no alarm for timer " + id);
	}

	/** Runs the AC command the alarm started; returns the frame's flags and temperature. */
	private static int[] runAction(Intent action) {
		assertEquals(VoiceActionService.class.getName(), action.getComponent().getClassName());
		int before = ShadowConsumerIr.patterns.size();
		Robolectric.buildIntentService(VoiceActionService.class, action).create().handleIntent();
		assertEquals(before + 1, ShadowConsumerIr.patterns.size());
		int[] b = Steps.bytes(ShadowConsumerIr.patterns.get(before));
		return new int[] { b[2] & 1, b[3] };
	}

	@Test
	public void firingTimersSendTheAcCommandThenMoveOnOrGo() throws Exception {
		Steps.addFromCatalogue("AC", "MIDEA", "R51/E");
		DeviceACActivity ac = Robolectric.buildActivity(DeviceACActivity.class, Steps.tapInDeviceList("MIDEA")).setup().get();
		ac.findViewById(R.id.ac_command_alarmm).performClick();
		ACAlarmActivity list = (ACAlarmActivity) Steps.follow(ac);

		Steps.awayFromMinuteEnd();
		long minute = System.currentTimeMillis() / 60000 * 60000;
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
		// all at this minute: on every day; 20 degrees (bar 28) once; off once, switched off
		Steps.setTimer(list, 0, 0, h, m, true);
		Steps.setTimer(list, 2, 28, h, m, false);
		Steps.setTimer(list, 1, 0, h, m, false);
		list.initListener();
		android.widget.ListView lv = (android.widget.ListView) list.findViewById(R.id.ac_alarm_list);
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.ac_alarm_switch).performClick();
		assertEquals(0, Steps.rows(1).get(2).getValid());

		// the repeating timer powers the AC on and moves on a day, to the same minute
		assertEquals(1, runAction(fire(1))[0]);
		Steps.runClockService();
		assertEquals(minute + DAY, Long.parseLong(Steps.rows(1).get(0).getTargetTime()));
		// the one-off sets 20 degrees (the AC stays on) and its row goes
		int[] frame = runAction(fire(2));
		assertEquals("1 20", frame[0] + " " + frame[1]);
		assertEquals(2, Steps.rows(1).size());
		assertEquals("开", Steps.rows(1).get(0).getAttrValue());
		// the switched-off timer sends nothing and stays
		assertNull(fire(3));
		assertEquals(2, Steps.rows(1).size());
	}
}
