/*
 * Handles alarm broadcasts of two kinds, chosen by the ALARM_TYPE extra. A program alarm posts a
 * notification and refreshes the store on a new thread. A clock alarm, set by ClockService, loads
 * the stored clock and adds its attr fields to the broadcast's bundle as "map". When the clock is
 * due this minute, it starts VoiceActionService with that bundle, then either reschedules through
 * ClockService or deletes the record.
 */
package com.renvolor.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.data.ChannelRecord;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Settings2;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {

	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// ALARM_TYPE is compared case-insensitively; a value matching neither type does nothing.
		if (intent.getStringExtra("ALARM_TYPE").equalsIgnoreCase("PROGRAM_ALARM_TYPE")) {
			String programName = intent.getStringExtra("programName");
			int id = intent.getIntExtra("id", 0);
			showNotification(context, programName, id);
			runInBackground();
		} else if (intent.getStringExtra("ALARM_TYPE").equalsIgnoreCase("CLOCK_SERVICE_TYPE")) {
			// -1 stands for a missing id, and such a broadcast is ignored.
			Long id = intent.getLongExtra("id", -1l);
			if (id != -1l) {
				DataRepository dataRepository = new DataRepository(context);
				Settings2 clock = dataRepository.findClockById(id);
				ChannelRecord clockRecord = dataRepository.findClock(clock);
				Map<String, String> params = buildAttributes(clockRecord);
				ParamsHolder paramsHolder = new ParamsHolder();
				paramsHolder.setParams(params);
				Bundle bundle = intent.getBundleExtra("bundle");
				// ClockService.scheduleAlarm already put "dev" in this bundle, so it now carries
				// both "map" and "dev", which ClockService.onHandleIntent needs before it will
				// reschedule.
				bundle.putSerializable("map", paramsHolder);
				if (clock != null) {
					// Floors to the minute, e.g. 125000 ms becomes 120000, matching the floored
					// targetTime that ClockService stores.
					Long alarmTime = System.currentTimeMillis() / 60000 * 60000;
					// The action fires only when valid is 1 and the stored targetTime equals this
					// minute; a broadcast arriving in another minute does nothing.
					if (clock.getValid() == 1
							&& Long.valueOf(clock.getTargetTime()).equals(
									alarmTime)) {
						Intent intentext = new Intent(context,
								VoiceActionService.class);
						intentext.putExtra("bundle", bundle);
						intentext.putExtra("timingaction", true);
						context.startService(intentext);
						// With repeatValid 1, ClockService is started with repeatIntent to set the
						// same alarm a day later; otherwise the one-shot record is deleted.
						if (clock.getRepeatValid() == 1) {
							Intent intentrecords = new Intent(context,
									ClockService.class);
							intentrecords.putExtra("id", id);
							intentrecords.putExtra("bundle", bundle);
							intentrecords.putExtra("repeatIntent", true);
							context.startService(intentrecords);
						} else {
							dataRepository.deleteClock(clockRecord);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the record's three attribute fields under the same keys ClockService.saveRecord reads
	 * from params.
	 */
	private Map<String, String> buildAttributes(ChannelRecord clock) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("attr", clock.getAttr());
		paramsMap.put("attrType", clock.getAttrType());
		paramsMap.put("attrValue", clock.getAttrValue());
		return paramsMap;
	}

	private void showNotification(Context context, String programName, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		Intent mintent = new Intent(context, MainFragmentActivity.class);
		PendingIntent pintent = PendingIntent.getActivity(context, 0, mintent,0);
		Notification.Builder builder = new Notification.Builder(context)
		.setSmallIcon(R.drawable.ic_clock_strip_desk_clock)
		.setTicker("即将播放：" + programName)
		.setContentTitle("一拍遥控")
		.setContentText("即将播放：" + programName)
		.setContentIntent(pintent)
		.setNumber(id);
		notification = builder.build();
		// FLAG_AUTO_CANCEL removes the notification once tapped; notify with the same id replaces
		// an earlier notification for that program id.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(id, notification);
	}

	private void runInBackground() {
		// The refresh runs on its own thread, so onReceive returns without waiting for it.
		new Thread() {
			@Override
			public void run() {
				com.renvolor.app.ServiceLocator.getInstance().getStore().refresh();
			};
		}.start();
	}
}
