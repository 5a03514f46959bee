/*
 * Lists the program alarms held in the shared store, one row per alarm with the program name,
 * start and end times, and a channel logo loaded through AQuery. getCount fetches the alarm list
 * anew and caches it. getItem and getView read that cached copy, so getCount must run before them,
 * as a ListView does when it lays out rows.
 */
package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.ServiceLocator;
import com.renvolor.app.StoragePaths;
import com.renvolor.data.DataRepository;
import com.renvolor.deskclock.ClockAlarm;

import java.util.List;

import org.and.lib.aquery.AQuery;

public class ProgramAlarmAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private AQuery query;
	private List<ClockAlarm> alarms;
	private DataRepository alarmDao;
	
	public ProgramAlarmAdapter(Context context){
		inflater = LayoutInflater.from(context);
		query = new AQuery(context);
	}
	
	@Override
	public int getCount(){
		// Reloads on every count so the rows follow the store's current alarms without a separate
		// refresh call.
		alarmDao = ServiceLocator.getInstance().getStore();
		alarms = alarmDao.getAlarms();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ProgramAlarmViewHolder holder = null;
		ClockAlarm alarm = alarms.get(position);
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.alarmlist_assist, null);
			holder = new ProgramAlarmViewHolder();
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.alarm_list_layout);
			holder.nameText = (TextView)convertView.findViewById(R.id.channel_program_name);
			holder.timeText = (TextView)convertView.findViewById(R.id.channel_program_time);
			holder.icon     = (ImageView)convertView.findViewById(R.id.tv_icon);
			convertView.setTag(holder);
		}else{
			holder = (ProgramAlarmViewHolder)convertView.getTag();
		}
		
		holder.nameText.setText(alarm.getProgramName());
		// Renders "HH:mm - HH:mm" from the alarm's start and end; an hour of 9 and a minute of 5
		// become "09:05".
		holder.timeText.setText(padTwo(alarm.getHourOfDay()) + ":" + padTwo(alarm.getMinute()) + " - " + 
				padTwo(alarm.getEndHourOfDay()) + ":" + padTwo(alarm.getEndMinute()));
		// The logo path is the storage logo prefix followed by the channel name.
		query.id(holder.icon).image(StoragePaths.LOGO_PREFIX + alarm.getChannelName());
		return convertView;
	}
	
	/**
	 * Adds a leading zero to a single-character number: 5 gives "05" and 12 stays "12". -5 is
	 * already two characters and stays "-5".
	 */
	private String padTwo(int a){
		String result = a + "";
		if(result.length() == 1){
			result = "0" + result;
		}
		return result;
	}
	
	public final class ProgramAlarmViewHolder {
		RelativeLayout layout;
		TextView nameText;
		TextView timeText;
		ImageView icon;
	}

}
