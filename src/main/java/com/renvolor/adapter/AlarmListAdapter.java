/*
 * Shows the AC timer settings handed in as rows with a time, a morning or afternoon label, the
 * action text, and images for the repeat, on/off and delete controls. Click listeners are attached
 * once per inflated row and read the row's position from the clicked view's tag. Each bind
 * refreshes that tag, so a recycled row acts on its current item. Each click finds the stored
 * ChannelRecord matching the row's Settings2 through a new DataRepository, changes it, and calls
 * the activity's initListener. Turning a record on also starts ClockService with the record's
 * parameters.
 */
package com.renvolor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.alarm.ACAlarmActivity;
import com.renvolor.data.ChannelRecord;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.data.Settings2;
import com.renvolor.service.ClockService;
import com.renvolor.service.ParamsHolder;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmListAdapter extends BaseAdapter {

	private List<Settings2> alarms = new ArrayList<Settings2>();
	private Context context = null;
	int lastPosition = 0;
	private String title = null;
	private static boolean dirty = false;
	/**
	 * Shared across calls and overwritten on every bind, so it only refers to the row currently
	 * being bound.
	 */
	private AlarmViewHolder holder = null;
	private ACAlarmActivity activity;

	public AlarmListAdapter(ACAlarmActivity activity, Context context, List<Settings2> list) {
		super();
		this.alarms = list;
		this.context = context;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	@Override
	public Object getItem(int position) {
		return alarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Settings2 alarm = alarms.get(position);
		if(convertView != null){
			holder = (AlarmViewHolder)convertView.getTag();
		}else{
			lastPosition = position;
			convertView = LayoutInflater.from(context).inflate(R.layout.ac_alarm_assist, null);
			holder = new AlarmViewHolder();
			holder.ampmText = (TextView)convertView.findViewById(R.id.ac_alarm_ampm);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.ac_alarm_delete);
			holder.everydayText = (TextView)convertView.findViewById(R.id.ac_alarm_everyday);
			holder.operationText = (TextView)convertView.findViewById(R.id.ac_alarm_operation);
			holder.repeatButton = (ImageView)convertView.findViewById(R.id.ac_alarm_repeat);
			holder.switchButton = (ImageView)convertView.findViewById(R.id.ac_alarm_switch);
			holder.timeText = (TextView)convertView.findViewById(R.id.ac_alarm_time);
			holder.deleteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "delete clicked", Toast.LENGTH_SHORT).show();
					// Deletes the record found for this row's setting; the adapter's own alarms
					// list is not changed here.
					DataRepository repo = new DataRepository(context);
					Settings2 setting = alarms.get((Integer) v.getTag());
					ChannelRecord record = repo.findClock(setting);
					repo.deleteClock(record);
					activity.initListener();
				}
			});
			holder.repeatButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DataRepository repo = new DataRepository(context);
					ChannelRecord channelRecord = repo.findClock(alarms.get((Integer) v.getTag()));
					// Flips repeat between 1 and 0 and sets the seven-character day mask to all
					// ones or all zeros to match. A missing record or any other repeat value
					// writes nothing, but initListener still runs.
					if(channelRecord != null && channelRecord.getRepeatValid() == 1){
						channelRecord.setRepeatValid(0);
						channelRecord.setRepeatDaysOfWeek("0000000");
						repo.updateClock(channelRecord);
					}else if(channelRecord != null && channelRecord.getRepeatValid() == 0){
						channelRecord.setRepeatValid(1);
						channelRecord.setRepeatDaysOfWeek("1111111");
						repo.updateClock(channelRecord);
					}
					activity.initListener();
				}
			});
			holder.switchButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "switch clicked", Toast.LENGTH_SHORT).show();
					DataRepository repo = new DataRepository(context);
					ChannelRecord channelRecord = repo.findClock(alarms.get((Integer) v.getTag()));
					// Turning off only clears valid and calls register; turning on also builds the
					// request map sent to ClockService. A missing record or any other valid value
					// changes nothing.
					if(channelRecord != null && channelRecord.getValid() == 1){
						channelRecord.setValid(0);
						channelRecord.register();
					}else if(channelRecord != null && channelRecord.getValid() == 0){
						channelRecord.setValid(1);
						channelRecord.register();
					
						Map<String,String> map = new HashMap<String,String>();
						// getAttr must be non-null here, or equals throws. Every attribute other
						// than the temperature one is sent under the switch attribute, and all
						// branches copy the record's type and value.
						if(channelRecord.getAttr().equals("温度")){
							map.put("attr", "温度");
							map.put("attrValue", channelRecord.getAttrValue());
							map.put("attrType", channelRecord.getAttrType());
						}else if(channelRecord.getAttr().equals("开关")){
							map.put("attr", "开关");
							map.put("attrType", channelRecord.getAttrType());
							map.put("attrValue", channelRecord.getAttrValue());
						}else{
							map.put("attr", "开关");
							map.put("attrType", channelRecord.getAttrType());
							map.put("attrValue", channelRecord.getAttrValue());
						}
						map.put("service", "ACAlarmService");
						map.put("repeat", String.valueOf(channelRecord.getRepeatValid()));
						map.put("time", channelRecord.getTargetTime());//the time is kept in the targetTime field
						map.put("type", "AC");
						map.put("devId", String.valueOf(channelRecord.getDeviceId()));
						
						// The matched device is added to the bundle only when one is found.
						// ClockService receives the map wrapped in a serializable ParamsHolder,
						// plus existrecord set to true and the record id.
						Program program = DeviceManager.findDeviceForRequest(map);
						
						Bundle bundle = new Bundle();
						ParamsHolder paramsHolder = new ParamsHolder();
						paramsHolder.setParams(map);
						bundle.putSerializable("map", paramsHolder);
						if(program != null)
							bundle.putSerializable("dev", program);
						
						Intent intent = new Intent(context, ClockService.class);
						intent.putExtra("existrecord", true);
						intent.putExtra("id", channelRecord.getId());
						intent.putExtra("bundle", bundle);
						context.startService(intent);
						
					}
					activity.initListener();
				}
			});
			convertView.setTag(holder);
		}
		
		holder.deleteButton.setImageResource(R.drawable.delete);
		// Tags are refreshed on every bind because the listeners created at inflation read the
		// position from them.
		holder.deleteButton.setTag(position);
		holder.repeatButton.setTag(position);
		holder.switchButton.setTag(position);
		// The repeat label text is fixed; the repeat state shows only through the repeat button
		// image.
		holder.everydayText.setText("每天");
		holder.operationText.setText(alarm.getAttr() + ":" + alarm.getAttrValue());
		if(alarm.getRepeatValid() == 1)
			holder.repeatButton.setImageResource(R.drawable.selected);
		else
			holder.repeatButton.setImageResource(R.drawable.unselected);
		if(alarm.getValid() == 0)
			holder.switchButton.setImageResource(R.drawable.switch_off);
		else
			holder.switchButton.setImageResource(R.drawable.switch_on);
		// targetTime holds epoch milliseconds as a string, and Long.valueOf throws
		// NumberFormatException on anything non-numeric. The time shows in 24-hour form with a
		// separate label: 14:30 gets the afternoon label and 00:05 the morning one.
		Date date = new Date(Long.valueOf(alarm.getTargetTime()));
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		cal.setTime(date);
		holder.timeText.setText(formatter.format(date));
		if(cal.get(Calendar.HOUR_OF_DAY) >= 12){
			holder.ampmText.setText("下午");
		}else{
			holder.ampmText.setText("上午");
		}
		
		return convertView;
	}
	
	private long secondsUntil(long currentH, long currentM, long alarmH, long alarmM){
		long seconds = 0;
		if(currentH<=alarmH && currentM<=alarmM){
			seconds = (alarmH-currentH)*60*60 + (alarmM-currentM)*60;
		}else if(currentH<alarmH && currentM>alarmM){
			seconds = (alarmH-currentH-1)*60*60 + (60-currentM+alarmM)*60;
		}else if((currentH==alarmH && currentM>alarmM) || (currentH>alarmH)){
			long minutes = 60-currentM+alarmM;
			if(minutes>=60){
				minutes = minutes-60;
			}
			long hours = (currentM-alarmM)>0?(23-currentH+alarmH):24-currentH+alarmH;
			seconds = (hours*60*60 + minutes*60);
		}
		return seconds;

	}

	class AlarmViewHolder {
		TextView everydayText;
		TextView timeText;
		TextView ampmText;
		TextView operationText;
		ImageView repeatButton;
		ImageView switchButton;
		ImageView deleteButton;
	}

}
