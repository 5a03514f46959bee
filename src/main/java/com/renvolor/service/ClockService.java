package com.renvolor.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.alarm.ACAlarmActivity;
import com.renvolor.data.ChannelRecord;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

public class ClockService extends IntentService {

	/**
	 * Static and shared: computeAlarmTime writes it and scheduleAlarm reads it, and it keeps its
	 * value between intents.
	 */
	private static long alarmTimeMillis = 0L;
	private ChannelRecord clockCache = new ChannelRecord();
	/**
	 * 86,400,000 ms.
	 */
	private static final long DAY_MILLIS = 1000 * 60 * 60 * 24L;
	private static String timeUnit = null;
	private Bundle extras = null;

	public ClockService() {
		super("com.renvolor.service.ClockService");
	}

	/**
	 * Only in demo mode; the stored context is what onHandleIntent later checks for an
	 * ACAlarmActivity.
	 */
	public void ensureRunning(Context context, Intent intent) {
		if (DeviceManager.demoMode == true) {
			DeviceManager.baseContext = context;
			context.startService(new Intent(context, ClockService.class));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("SimpleDateFormat")
	public boolean computeAlarmTime(Map<String, String> params) {
		// Three input forms: "date" plus "time" as a wall-clock time in GMT+8, a relative "time"
		// with a "unit", or "time" as epoch milliseconds.
		if (params.get("date") != null) {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			StringBuilder sb = new StringBuilder();
			sb.append(params.get("date")).append(" ").append(params.get("time"));
			String datetime = sb.toString();
			try {
				// On a parse failure the previous alarmTimeMillis stays and the method returns
				// false.
				alarmTimeMillis = format.parse(datetime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		} else if (params.get("unit") != null) {
			timeUnit = params.get("unit");
			// A unit other than these three leaves the previous alarmTimeMillis unchanged.
			if (timeUnit.equalsIgnoreCase("SECOND")) {
				alarmTimeMillis = System.currentTimeMillis() + (Integer.valueOf(params.get("time")) * 1000L);
			} else if (timeUnit.equalsIgnoreCase("MINUTE")) {
				alarmTimeMillis = System.currentTimeMillis() + (Integer.valueOf(params.get("time")) * 60 * 1000L);
			} else if (timeUnit.equalsIgnoreCase("HOUR")) {
				alarmTimeMillis = System.currentTimeMillis() + (Integer.valueOf(params.get("time")) * 60 * 60 * 1000L);
			}
		} else {
			alarmTimeMillis = Long.valueOf(params.get("time"));
		}
		// Floors to a whole minute, e.g. 1,000,059,999 becomes 1,000,020,000.
		alarmTimeMillis = (alarmTimeMillis / 60000) * 60000;
		return true;
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link #startService(Intent)}.
	 */
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onHandleIntent(Intent intent) {
		Long recordId = -1l;
		Map<String, String> params = null;
		Program program = null;

		extras = intent.getBundleExtra("bundle");
		if (extras != null) {
			// The bundle must carry a ParamsHolder under "map"; "dev" may be absent, and then
			// nothing is scheduled.
			params = ((ParamsHolder) extras.getSerializable("map")).getParams();
			program = (Program) extras.getSerializable("dev");
		}
		if (params != null && program != null) {
			// repeatIntent moves the stored time to 24 h from now; existrecord recomputes the time
			// but keeps the id; otherwise a new record is saved.
			if (intent.getBooleanExtra("repeatIntent", false)) {
				// Floored to the minute like computeAlarmTime, so that AlarmReceiver's minute check
				// matches the next day.
				alarmTimeMillis = (System.currentTimeMillis() + DAY_MILLIS) / 60000 * 60000;
				DataRepository dataRepository = new DataRepository(this);
				Long id = intent.getLongExtra("id", -1l);
				if (id != -1l) {
					dataRepository.updateClockTime(id, alarmTimeMillis);
				}
				recordId = id;
			} else if (intent.getBooleanExtra("existrecord", false)) {
				if (!computeAlarmTime(params)) return;
				Long id = intent.getLongExtra("id", -1l);
				recordId = id;
			} else {
				if (!computeAlarmTime(params)) return;
				Long id = saveRecord(params, program);
				recordId = id;
			}
			scheduleAlarm(recordId, program);

			// This runs on the worker thread, so the activity's listeners are refreshed on its UI
			// thread.
			if (DeviceManager.baseContext instanceof ACAlarmActivity) {
				final ACAlarmActivity acAlarmActivity = (ACAlarmActivity) DeviceManager.baseContext;
				acAlarmActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						acAlarmActivity.initListener();
					}
				});
			}
		}
	}

	/**
	 * 预约闹钟
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void scheduleAlarm(Long id, Program device) {
		NotificationManager mManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		Intent mioIntent = new Intent(this, ACAlarmActivity.class);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this,
				id.intValue(), mioIntent, 0);
		mBuilder.setContentTitle("一拍遥控预约")
				.setContentText("已预约操作成功，点击查看预约列表")
				.setSmallIcon(R.drawable.icon).setTicker("预约操作成功")
				.setContentIntent(mPendingIntent).setAutoCancel(true);
		Notification notification = mBuilder.build();
		// Fixed id 1: each confirmation replaces the previous one.
		mManager.notify(1, notification);
		AlarmManager mAlarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("dev", device);
		intent.putExtra("id", id);
		intent.putExtra("bundle", bundle);
		
		intent.putExtra("ALARM_TYPE","CLOCK_SERVICE_TYPE");
		// With the same id the existing PendingIntent is matched, so its AlarmManager entry is
		// replaced; FLAG_UPDATE_CURRENT replaces its earlier extras as well.
		PendingIntent pendIntent = PendingIntent.getBroadcast(this, id.intValue(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From API 19, set() may be deferred by batching; setExact keeps the minute the
			// receiver compares against.
			mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis,pendIntent);//在API19以上版本，用于严格执行非重复性闹钟，具有唤醒功能
		} else {
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis,pendIntent);
		}
	}

	private Long saveRecord(Map<String, String> params, Program device) {
		// clockCache is a field reused by every save in this service instance.
		clockCache.setDeviceId(device.getId().intValue());
		clockCache.setAttr(params.get("attr"));
		clockCache.setAttrType(params.get("attrType"));
		clockCache.setValid(1);
		clockCache.setTargetTime(String
				.valueOf(alarmTimeMillis));
		clockCache.setNote(params.get("service"));
		clockCache.setAttrValue(params.get("attrValue"));
		// "repeat" must be present; "1" marks a repeating alarm, stored as repeatValid 1 with all
		// seven repeatDaysOfWeek flags set.
		if (params.get("repeat").equals("1")) {
			clockCache.setRepeatValid(1);
			clockCache.setRepeatDaysOfWeek("1111111");
		} else {
			clockCache.setRepeatValid(0);
			clockCache.setRepeatDaysOfWeek("0000000");
		}
		Log.e("ClockCache", clockCache.toString());
		clockCache.register();
		return clockCache.getId();
	}
}
