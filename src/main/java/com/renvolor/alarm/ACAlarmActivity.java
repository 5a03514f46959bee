/*
 * Lists the timed actions stored for one device and opens the editor screen to create or change
 * them. Deletion happens here after a confirmation dialog. initListener reads the device id from
 * the launching intent and loads that device's Settings2 records from DataRepository. It then
 * rebuilds the adapter and the click handlers. It runs again from onResume, from onRestart and
 * after each delete, so the list is reread whenever the screen returns or changes. The editor
 * always gets the device id. For an edit it also gets the chosen record under userclock inside a
 * bundle.
 */
package com.renvolor.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.socialize.utils.Log;
import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.AlarmListAdapter;
import com.renvolor.app.CommandSender;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Settings2;
import com.renvolor.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class ACAlarmActivity extends BaseActivity implements View.OnClickListener{

	
	private ListView alarmList;
	private List<Settings2> alarms = null;	
	/**
	 * Stays -1 when the launching intent carries no deviceId, and loadAlarms then queries with -1.
	 */
	private Long deviceId = -1L;
	private AlarmListAdapter adapter;

	@Override
	public int contentView() {
		return R.layout.ac_alarm;
	}

	
	@Override
	public void findViewsById() {
		this.alarmList = (ListView) findViewById(R.id.ac_alarm_list);
		this.alarmList.setEmptyView(findViewById(android.R.id.empty));
	}

	
	@Override
	public void initListener() {
		Log.e("ACAlarmActivity", "initValue");
		DeviceManager.baseContext = this;
		deviceId = getIntent().getLongExtra("deviceId", -1L);
		// 加载数据
		this.loadAlarms();
		// The repository may return null. An empty list is handed to the adapter instead, so the
		// empty view shows.
		if (this.alarms == null) {
			this.alarms = new ArrayList<Settings2>();
		}
		
		CommandSender.getInstance().sendCommand(this.getClass().getName());
		// A new adapter is built on each call, so reloaded records replace the old rows rather
		// than adding to them.
		this.adapter = new AlarmListAdapter(this, this, this.alarms);
		this.alarmList.setAdapter(adapter);
		this.alarmList.setItemsCanFocus(false);
		this.alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ACAlarmActivity.this, ACAlarmSetActivity.class);
				Bundle bundle = new Bundle();
				
				// The record travels as a Serializable under userclock inside a bundle.
				// ACAlarmSetActivity treats the presence of that bundle as an edit.
				bundle.putSerializable("userclock", (Settings2) adapter.getItem(position));
				intent.putExtra("bundle", bundle);
				intent.putExtra("deviceId", deviceId);
				startActivity(intent);
			}
		});
		
		this.alarmList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                    View view, final int position, long id) {
            	new AlertDialog.Builder(ACAlarmActivity.this)
                .setTitle("删除记录")
                .setMessage("是否删除此条定时记录")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        DataRepository dao = new DataRepository(ACAlarmActivity.this);
                        // The shown Settings2 is first mapped to its stored record, which is then
                        // deleted. initListener then reloads the list so the removed row
                        // disappears.
                        dao.deleteClock(dao.findClock((Settings2) adapter.getItem(position)));
                        initListener();
                    }
                })
                .setCancelable(true).create().show();
                return true;
            }
        });
		
	
	}
	
	/**
	 * 加载空调的定时操作
	 * */
	public void loadAlarms() {
		DataRepository dao = new DataRepository(ACAlarmActivity.this);
		// intValue narrows the Long id, so only its low 32 bits reach the query.
		this.alarms = dao.getClocksByDevice(deviceId.intValue());
	}
	
	@Override
	public void onResume() {
	
		super.onResume();
		this.initListener();
		
		Log.e("ACAlarmActivity", "onResume");
		AnalyticsTracker.onPageStart("ACAlarm");
		AnalyticsTracker.onResume(this);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.e("ACAlarmActivity", "onPause");
		AnalyticsTracker.onPageEnd("ACAlarm");
		AnalyticsTracker.onPause(this);
	}

	
	@Override
	public void initValue() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.createtiming_layout).setOnClickListener(this);
		
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.back_btn:
			finish();
			break;
		case R.id.createtiming_layout:
			this.openCreateAlarm();
			break;
			
			default:
				break;
		}
	}
	
	
	/**
	 * Starts the editor with only the device id and no bundle, which it handles as a new alarm.
	 */
	public void openCreateAlarm(){
		Intent intent = new Intent(ACAlarmActivity.this, ACAlarmSetActivity.class);
		intent.putExtra("deviceId", deviceId);
		startActivity(intent);
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("ACAlarmActivity", "onRestart");
		initListener();
	};	
	
	
}
