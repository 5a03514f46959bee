/*
 * Edits one timed air-conditioner action, or creates a new one. Its inputs are an hour and a
 * minute wheel, a three-entry operation dropdown, a temperature slider and a repeat toggle. When
 * the launch intent carries a bundle, initListener loads that record and its stored counterpart
 * and presets the controls from them. saveAlarm turns the controls into a parameter map and writes
 * edits to the stored record through DataRepository.updateClock. It then hands the map and the
 * device to ClockService and closes, but a rejected update keeps the screen open. The repeat and
 * dropdown flags are static and shared by every instance.
 */
package com.renvolor.alarm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wx.wheelview.a.a_2;
import com.wx.wheelview.widget.WheelView;
import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.data.ChannelRecord;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.data.Settings2;
import com.renvolor.service.ClockService;
import com.renvolor.service.ParamsHolder;
import com.renvolor.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ACAlarmSetActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private WheelView hourWheel;
	private WheelView minuteWheel;
	/**
	 * The entries are padded with trailing spaces, but the item listener and saveAlarm match them
	 * by substring, so the padding does not change which operation is chosen.
	 */
	private String[] operations = { "打开空调                                                   ",
			"关闭空调                                                   ", "设定温度                                                   " };


	private TextView operationText;
	private ImageView downArrow;
	private ListView operationList;

	// 温度
	private SeekBar temperatureBar;
	private LinearLayout temperatureLayout;
	private TextView temperatureText;
	private ImageView repeatView;

	/**
	 * These flags are static, so repeat and dropdown state carry over to the next instance of this
	 * screen in the same process; an edit takes the repeat from its record.
	 */
	private static boolean repeatEnabled = false;
	private static boolean dropdownVisible = false;

	// 设备ID
	private Long deviceId = -1L;

	private DataRepository alarmDao = new DataRepository(this);
	/**
	 * Both are set only on an edit: alarmRecord is the Settings2 passed in and alarmOperation is
	 * the stored record found for it. A null alarmOperation makes saveAlarm treat the action as
	 * new.
	 */
	private Settings2 alarmRecord = null;
	private ChannelRecord alarmOperation = null;

	@Override
	public int contentView() {
		Log.e("ACAlarmSetActivity", "contentview");
		return R.layout.ac_alarm_set;
	}

	@Override
	public void findViewsById() {
		this.operationText = (TextView) findViewById(R.id.choose_operation);
		this.downArrow = (ImageView) findViewById(R.id.selector_btn_down);
		this.operationList = (ListView) findViewById(R.id.list_view);
		this.temperatureBar = (SeekBar) findViewById(R.id.temperature_adjust_bar);
		this.temperatureLayout = (LinearLayout) findViewById(R.id.temperature_adjust_bar_layout);
		this.temperatureText = (TextView) findViewById(R.id.temperature);
		this.repeatView = (ImageView) findViewById(R.id.repeat_selector);
	}

	@Override
	public void initListener() {
		DeviceManager.baseContext = this;
		Intent intent = getIntent();
		deviceId = intent.getLongExtra("deviceId", -1L);

		Bundle bundle = intent.getBundleExtra("bundle");
		if (bundle != null) {
			this.alarmRecord = (Settings2) bundle.get("userclock");
			// 转换成数据库的记录ChannelRecord
			this.alarmOperation = alarmDao.findClock(this.alarmRecord);
		}
		// The wheels must be built and set to the current time before the edit branch below
		// replaces their selection.
		initWheels();
		// Stays hidden until 设定温度 is picked from the list, or an edited alarm sets a temperature.
		temperatureLayout.setVisibility(View.GONE);
		// An edit opens on the stored time, operation and repeat, so OK without changes keeps them.
		if (this.alarmRecord != null) {
			Calendar stored = Calendar.getInstance();
			// targetTime is an epoch-milliseconds string. Its local hour and minute pick the wheel
			// rows directly, because row i of each wheel holds value i.
			stored.setTimeInMillis(Long.parseLong(this.alarmRecord.getTargetTime()));
			hourWheel.setSelection(stored.get(Calendar.HOUR_OF_DAY));
			minuteWheel.setSelection(stored.get(Calendar.MINUTE));
			// A stored repeatValid of 1 turns repeat on and any other value turns it off,
			// overwriting whatever the static flag held.
			repeatEnabled = this.alarmRecord.getRepeatValid() == 1;
			if ("温度".equals(this.alarmRecord.getAttr())) {
				operationText.setText(operations[2]);
				temperatureLayout.setVisibility(View.VISIBLE);
				// This inverts the 16 + progress / 7 mapping: 25 °C gives progress 63, and 63 / 7
				// + 16 reads back as 25.
				temperatureBar.setProgress((Integer.parseInt(this.alarmRecord.getAttrValue()) - 16) * 7);
			} else if ("关".equals(this.alarmRecord.getAttrValue())) {
				// A switch record holding 关 shows 关闭空调. Any other non-temperature record keeps the
				// layout's text, and saveAlarm stores 开 for any text without 温度 or 关闭.
				operationText.setText(operations[1]);
			}
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, operations);

		// The icon reflects the static flag, which may still be set from an earlier visit or come
		// from the edited record.
		if (!repeatEnabled) {
			this.repeatView.setImageResource(R.drawable.unselected);
		} else if (repeatEnabled) {
			this.repeatView.setImageResource(R.drawable.selected);
		}
		operationList.setAdapter(arrayAdapter);
		// An open list carried over in the static flag keeps its layout visibility, so the arrow
		// must show it open.
		if (!dropdownVisible) {
			operationList.setVisibility(View.GONE);
		} else {
			downArrow.setImageResource(R.drawable.selector_btn_up);
		}
		operationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// saveAlarm later reads this text by substring. The list closes through
				// toggleOperationList so that the static flag and the arrow stay in step.
				operationText.setText(operations[position]);
				if (operations[position].contains("设定温度")) {
					temperatureLayout.setVisibility(View.VISIBLE);
				} else {
					temperatureLayout.setVisibility(View.GONE);
				}
				toggleOperationList();
			}
		});

	}

	@Override
	public void initValue() {
		Log.e("ACAlarmSetActivity", "initListener");
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.selector_btn_down).setOnClickListener(this);
		findViewById(R.id.choose_operation_layout).setOnClickListener(this);
		this.operationText.setOnClickListener(this);
		this.temperatureBar.setOnSeekBarChangeListener(this);
		this.repeatView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.ok_btn:
			saveAlarm();
			break;
		case R.id.choose_operation_layout:
		case R.id.choose_operation:
		case R.id.selector_btn_down:
			this.toggleOperationList();
			break;
		case R.id.repeat_selector:
			this.toggleRepeat();
			break;
		default:
			break;
		}
	}

	private void toggleRepeat() {
		if (!repeatEnabled) {
			repeatEnabled = true;
			this.repeatView.setImageResource(R.drawable.selected);
		} else if (repeatEnabled) {
			repeatEnabled = false;
			this.repeatView.setImageResource(R.drawable.unselected);
		}

	}

	/**
	 * Checks run in order: text containing 温度 means a temperature action, then 关闭 means off, and
	 * any other text means on. On an edit, every value placed in params is also written into
	 * alarmOperation.
	 */
	private void saveAlarm() {
		Map<String, String> params = new HashMap<String, String>();
		if (this.operationText.getText().toString().contains("温度")) {
			params.put("attr", "温度");
			params.put("attrType", "Integer");
			// Integer division: progress 20 gives 16 + 2 = 18.
			params.put("attrValue", String.valueOf(16
					+ (temperatureBar.getProgress() / 7)));
			if (this.alarmOperation != null) {
				// When editing, the record's fields hold the alarm: attr holds the attribute,
				// attrType its type and attrValue its value. Below, repeatValid holds the repeat
				// flag and targetTime holds the trigger time.
				this.alarmOperation.setAttr("温度");
				this.alarmOperation.setAttrType("Integer");
				this.alarmOperation.setAttrValue(String.valueOf(16
						+ (temperatureBar.getProgress() / 7)));

			}

		} else if (this.operationText.getText().toString().contains("关闭")) {
			params.put("attr", "开关");
			params.put("attrType", "String");
			params.put("attrValue", "关");
			if (this.alarmOperation != null) {
				this.alarmOperation.setAttr("开关");
				this.alarmOperation.setAttrType("String");
				this.alarmOperation.setAttrValue("关");
			}

		} else {
			params.put("attr", "开关");
			params.put("attrType", "String");
			params.put("attrValue", "开");
			if (this.alarmOperation != null) {
				this.alarmOperation.setAttr("开关");
				this.alarmOperation.setAttrType("String");
				this.alarmOperation.setAttrValue("开");
			}

		}
		params.put("service", "ACAlarmService");
		if (repeatEnabled) {
			params.put("repeat", "1");
			if (this.alarmOperation != null) {
				this.alarmOperation.setRepeatValid(1);
			}
		} else {
			params.put("repeat", "0");
			if (this.alarmOperation != null) {
				this.alarmOperation.setRepeatValid(0);
			}
		}

		// The row index equals the value, so row 8 yields 08, which Long.valueOf reads as 8.
		String hourString = getHourItems().get(hourWheel.getCurrentPosition());
		String minuteString = getMinuteItems().get(
				minuteWheel.getCurrentPosition());

		// 计算出定时多久之后执行

		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// The delay comes from the clock's current hour and minute and is added to the current
		// time, giving an absolute moment.
		long time = computeTriggerTime(hour, minute,
				Long.valueOf(hourString).longValue(),
				Long.valueOf(minuteString).longValue());
		// The map carries the untruncated time. Only the stored record is rounded below.
		params.put("time", String.valueOf(time));
		params.put("devId", deviceId.toString());
		if (this.alarmOperation != null) {
			// Rounds down to a whole minute: 90,061,500 ms is 1501 minutes, which is stored as
			// 90,060,000.
			this.alarmOperation.setTargetTime(String.valueOf( (time / 60000) * 60 * 1000 ));
		}

		// An edit updates the stored record first. A false return, reported as a duplicate, keeps
		// the screen open and sends nothing to the service. A new alarm skips this step and goes
		// straight to the service.
		if (this.alarmOperation != null && !this.alarmDao.updateClock(alarmOperation)) {
			Toast.makeText(this, "重复的定时操作，无法设置", Toast.LENGTH_SHORT).show();
		} else {
			// 操作设备
			Program dev = DeviceManager.findDeviceById(deviceId);

			Bundle bundle = new Bundle();
			ParamsHolder inputParams = new ParamsHolder();
			inputParams.setParams(params);

			bundle.putSerializable("map", inputParams);
			// dev is attached only when DeviceManager finds a device with this id.
			if (dev != null) {
				bundle.putSerializable("dev", dev);
			}
			Intent intent = new Intent(this, ClockService.class);
			// existrecord and id mark the request as a change to the stored record with that id.
			if(this.alarmOperation!=null){
				//说明当前为修改
				intent.putExtra("existrecord", true);
				intent.putExtra("id", this.alarmOperation.getId());
			}
			intent.putExtra("bundle", bundle);
			startService(intent);
			finish();
		}

	}

	/**
	 * Returns epoch milliseconds for the next occurrence of alarmHour:alarmMinute, computed as an
	 * offset added to System.currentTimeMillis, so the current seconds carry into the result. The
	 * three branches together cover every pair of hours 0-23 and minutes 0-59.
	 */
	private long computeTriggerTime(long currentHour, long currentMinute,
			long alarmHour, long alarmMinute) {
		long triggerValue = 0L;
		long alarmMoment = 0L;
		// Later today with no minute borrow: at 08:10 an alarm for 09:30 is 1 h 20 min away. Equal
		// times give zero delay.
		if (currentHour <= alarmHour && currentMinute <= alarmMinute) {
			// 今天某时并执行定时程序
			triggerValue = (alarmHour - currentHour) * 60 * 60 * 1000
					+ (alarmMinute - currentMinute) * 60 * 1000
					+ System.currentTimeMillis();
		} else if (currentHour < alarmHour && currentMinute > alarmMinute) {
			// Later today, borrowing an hour: at 08:50 an alarm for 10:20 is (10-8-1) = 1 h plus
			// (60-50+20) = 30 min away.
			triggerValue = (alarmHour - currentHour - 1) * 60 * 60 * 1000
					+ (60 - currentMinute + alarmMinute) * 60 * 1000
					+ System.currentTimeMillis();
		} else if ((currentHour == alarmHour && currentMinute > alarmMinute)
				|| currentHour > alarmHour) {

			// Minutes to add, wrapped into 0-59: at :10 an alarm for :30 gives 80, which is
			// reduced to 20; at :40 an alarm for :15 gives 35.
			alarmMoment = (60 - currentMinute + alarmMinute) >= 60 ? (60
					- currentMinute + alarmMinute) - 60
					: (60 - currentMinute + alarmMinute);

			// 第二天某时执行定时程序
			if ((currentMinute - alarmMinute) > 0) {
				// A minute borrow costs one hour: at 22:40 an alarm for 07:15 is 23-22+7 = 8 h
				// plus 35 min away. At 09:40 an alarm for 09:15 is 23 h 35 min away.
				triggerValue = alarmMoment * 60 * 1000 + (23 - currentHour + alarmHour)
						* 60 * 60 * 1000 + System.currentTimeMillis();
			} else {
				// No borrow: at 22:10 an alarm for 07:30 is 24-22+7 = 9 h plus 20 min away.
				triggerValue = alarmMoment * 60 * 1000 + (24 - currentHour + alarmHour)
						* 60 * 60 * 1000 + System.currentTimeMillis();
			}

		}
		return triggerValue;
	}

	/**
	 * List visibility, arrow icon and the static flag change together, so initListener can rebuild
	 * a matching state from the flag alone.
	 */
	private void toggleOperationList() {
		if (dropdownVisible) {
			this.operationList.setVisibility(View.GONE);
			// 更换图标
			downArrow.setImageResource(R.drawable.selector_btn_down);
			dropdownVisible = false;
		} else {
			this.operationList.setVisibility(View.VISIBLE);
			dropdownVisible = true;
			downArrow.setImageResource(R.drawable.selector_btn_up);
		}

	}

	@Override
	protected void onRestart() {
		// DeviceManager.baseContext is static, so it is pointed back at this screen each time the
		// screen returns to the front.
		DeviceManager.baseContext = this;
		super.onRestart();
	}

	@Override
	public void onResume() {
		DeviceManager.baseContext = this;
		super.onResume();
		
		AnalyticsTracker.onPageStart("ACAlarmSet");
		AnalyticsTracker.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("ACAlarmSet");
		AnalyticsTracker.onPause(this);
	}

	private void initWheels() {
		Log.e("ACAlarmSetActivity", "initWheel2!");
		hourWheel = (WheelView) findViewById(R.id.hour_wheelview);
		hourWheel.setWheelAdapter(new a_2(this)); // 文本数据源
		hourWheel.setWheelData(getHourItems()); // 数据集合
		hourWheel.setLoop(true);

		WheelView.d style = new WheelView.d();
		style.d = Color.LTGRAY;
		style.c = Color.GRAY;
		style.f = 25;
		style.a = 0;
		hourWheel.setStyle(style);
		hourWheel.a("  时", -1, 40, 70); // 单位文字

		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// Rows hold 00-23 in order, so the row index is the hour itself.
		hourWheel.setSelection(hour);

		minuteWheel = (WheelView) findViewById(R.id.minute_wheelview);
		minuteWheel.setWheelAdapter(new a_2(this)); // 文本数据源
		minuteWheel.setWheelData(getMinuteItems()); // 数据集合
		minuteWheel.setLoop(true);

		// Both wheels share one style object.
		minuteWheel.setStyle(style);

		minuteWheel.setSelection(minute);
		minuteWheel.a("  分", -1, 40, 70); // 单位文字

	}

	private ArrayList<String> getHourItems() {
		ArrayList<String> list = new ArrayList<String>();
		// These are zero-padded two-digit labels, and saveAlarm parses them back with
		// Long.valueOf.
		for (int i = 0; i < 24; i++) {
			if (i < 10) {

				list.add("0" + i);
			} else {
				list.add("" + i);
			}

		}
		return list;
	}

	private ArrayList<String> getMinuteItems() {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			if (i < 10) {

				list.add("0" + i);
			} else {
				list.add("" + i);
			}

		}
		return list;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Integer division raises the readout one degree per 7 units: progress 0-6 shows 16 °C and
		// 7-13 shows 17 °C.
		int tempreture = 16 + (progress / 7);
		this.temperatureText.setText(String.valueOf(tempreture) + "°C");

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
