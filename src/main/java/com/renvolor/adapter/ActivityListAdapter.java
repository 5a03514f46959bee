/*
 * Lists scenes as rows with an icon and a title chosen from the scene's activity type plus its
 * room name, and a second line about the next scheduled program. That line is built only for
 * scenes holding a device of type CABLE. For those, every alarm from the shared store is checked
 * for the earliest time not yet past this month, and the row shows how far away it is with its
 * channel and program. Rows reuse views through a holder kept in each view's tag.
 */
package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.deskclock.ClockAlarm;

import java.util.Calendar;
import java.util.List;

public class ActivityListAdapter extends BaseAdapter {

    private Context context;
    private List<Scene> items;
    private LayoutInflater inflater;

    public ActivityListAdapter(Context context, List<Scene>  items) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Stores the given list itself, so later changes to it show in the adapter. Neither this
     * method nor clear notifies the view, so callers call notifyDataSetChanged to redraw.
     */
    public void setItems(List<Scene> items) {
        this.items = items;
    }
    
    /**
     * Empties the list object the adapter holds, which is the caller's own list.
     */
    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActivityViewHolder holder = null;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_activity_item_view, null);
            holder = new ActivityViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.descText = (TextView) convertView.findViewById(R.id.des_text);
            convertView.setTag(holder);
        } else {
        	holder = (ActivityViewHolder) convertView.getTag();
        }
        Scene item = items.get(position);
        // Reset first so that a recycled row whose new scene has a null or unrecognised type shows
        // no stale title or icon from the row it last held.
        holder.nameText.setText("");
        holder.icon.setImageDrawable(null);
        if(item.getActivityType() != null){
	        // Type matching ignores case; any other type leaves the title empty.
	        if (item.getActivityType().equalsIgnoreCase("Watch TV")) {
	        	holder.nameText.setText(context.getString(R.string.activity_tv_title) + "(" + item.getRoomName() + ")");
	            holder.icon.setImageResource(R.drawable.icon_tv);
	        } else if (item.getActivityType().equalsIgnoreCase("Watch Disk")) {
	        	holder.nameText.setText(context.getString(R.string.activity_dvd_title) + "(" + item.getRoomName() + ")");
	            holder.icon.setImageResource(R.drawable.icon_dvd);
	        } else if (item.getActivityType().equalsIgnoreCase("Online Video")) {
	            holder.nameText.setText(context.getString(R.string.activity_box_title) + "(" + item.getRoomName() + ")");
	            holder.icon.setImageResource(R.drawable.icon_box);
	        }
        }
        holder.descText.setText(describeNextBroadcast(item));
        return convertView;
    }

    private String describeNextBroadcast(Scene activity) {
        int count = activity.getDeviceCount();
        ClockAlarm nextAlarm;
        Program p = null;
        // Stops at the first CABLE device; p is reset on each pass so it stays null when none
        // matches. Only whether such a device exists matters below, since the alarms are not
        // filtered by it.
        for (int i=0; i<count; i++) {
            p = activity.getDeviceAt(i);
            if (p != null && p.getType().equals("CABLE"))
                break;
            p = null;
        }
        String result;
        if (p == null) {
            result = "无预约节目";
        } else {
            List<ClockAlarm> alarms = ServiceLocator.getInstance().getStore().getAlarms();
            if (alarms.size() < 1) {
                result = "无预约节目";
            } else {
            	nextAlarm = null;
            	long nextTimeInMillis = Long.MAX_VALUE;
            	// One Calendar is reused: each pass resets it to now and replaces day, hour and
            	// minute, keeping the current year and month. Calendar is lenient, so a day past
            	// the month's end rolls into the next month.
            	Calendar c = Calendar.getInstance();
            	long now = System.currentTimeMillis();
            	for(int i=0; i<alarms.size(); i++){
            		c.setTimeInMillis(now);
            		c.set(Calendar.DAY_OF_MONTH, alarms.get(i).getDayOfMonth());
            		c.set(Calendar.HOUR_OF_DAY, alarms.get(i).getHourOfDay());
            		c.set(Calendar.MINUTE, alarms.get(i).getMinute());
            		c.set(Calendar.SECOND, 0);
        			c.set(Calendar.MILLISECOND, 0);
            		long l = c.getTimeInMillis();
            		// A time already past this month has aired (removeExpiredAlarms deletes it), so it is skipped.
            		if(l >= now && l < nextTimeInMillis){
            			nextAlarm = alarms.get(i);
            			nextTimeInMillis = l;
            		}
            	}
            	if (nextAlarm == null) {
            		return "无预约节目";
            	}
            	// Whole units, largest first: 90 minutes away gives 5400 s, 90 min, 1 h and 0
            	// days, so the prefix names one hour. Less than a minute away leaves the prefix
            	// empty.
            	long mills = nextTimeInMillis-System.currentTimeMillis();
        		long second = mills/1000;
        		long minute = second/60;
        		long hour = minute/60;
        		long day = hour/24;
        		String whenDisplay = "";
        		if (day > 0) {
        			whenDisplay = day + "天后, ";
        		} else if (hour > 0) {
        			whenDisplay = hour + "小时后, ";
        		} else if (minute > 0) {
        			whenDisplay = minute + "分钟后, ";
        		}
        		
        		String channelName =  nextAlarm.getChannelName();
        		String programName = nextAlarm.getProgramName();
        		result = whenDisplay + channelName + " : " + programName + "开始播出！"; 
            }
        }

        return result;
    }

    class ActivityViewHolder {
        ImageView icon;
        TextView nameText;
        TextView descText;
    }
}
