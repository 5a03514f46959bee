/*
 * Shows the programs of the channel last clicked in ChannelExpandableAdapter. initValue re-fetches
 * the channel's raw lines and keeps the upcoming programs. It then builds day-group labels
 * ("today" plus the following weekdays) and fills the ClassifyListView. It also sets the header
 * with the channel number, logo, name and the first program's time span. The listeners added in
 * initListener read the same programs list. One keeps the checked day group in step with
 * scrolling, and the other jumps to the first program of a tapped day.
 */
package com.renvolor.tv;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.adapter.ChannelExpandableAdapter;
import com.renvolor.app.StoragePaths;
import com.renvolor.data.SystemSettings;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.classifylistview.ClassifyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.and.lib.util.SystemOut;

public class TvProgramActivity extends BaseActivity implements View.OnClickListener{
    private TextView channelNumberView;
    private ClassifyListView programList;
    private ProgressBar progressBar;
    private ChannelSchedule channel = null;
    private boolean isAdded;

    private List<String> groupNames = new ArrayList<String>();
    private List<DateTime> programs = new ArrayList<DateTime>();

    @Override
    public int contentView() {
        return R.layout.device_tv_programs;
    }

    @Override
    public void findViewsById() {
        channelNumberView = (TextView)findViewById(R.id.channel_add);
        programList = (ClassifyListView)findViewById(R.id.program_list);
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        progressBar.setVisibility(ProgressBar.GONE);
    }

    @Override
    public void initValue() {
    	
    	// A static field set by the adapter; it must be non-null before this screen starts.
    	channel = ChannelExpandableAdapter.lastChannelClicked; 
    	channel.parseRawLines();
    	
    	// The first entry is the program on air now, or the next one if nothing is running.
    	programs = channel.getUpcomingPrograms();
    	
    	SystemSettings.setChannelName(channel.getChannelName());

    	int groupCount = 1;
        if (programs.size() > 0) {
        	Log.e("programListSize", programs.size() + "");
        
        	DateTime date1 = programs.get(0);
        	DateTime date2 = programs.get(programs.size()-1);
        	
        	// One group per calendar day spanned, counting both ends.
        	groupCount = calculateDayOffset(date1, date2);
        }
        
        String weekday[] = { getString(R.string.sunday), getString(R.string.monday), 
        					 getString(R.string.tuesday), getString(R.string.wednesday),
        					 getString(R.string.thursday), getString(R.string.friday), 
        					 getString(R.string.saturday) };
        
        // DAY_OF_WEEK runs from 1 (Sunday), so subtracting 1 indexes weekday[]. On a Friday, day
        // is 5, and group 2 is labelled weekday[(5+2)%7], Sunday.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        
        groupNames.add(getString(R.string.today));
        for (int i = 1; i <= (groupCount-1); i++) {
        	groupNames.add(weekday[(day+i)%7]);
        }
        

        
        programList.setGroupList(groupNames);        
        programList.setChildList(programs);
        
        
        ((TextView)findViewById(R.id.channel_add)).setText(padChannelNumber(String.valueOf(channel.getChannelId())));
		ImageView iv= (ImageView)findViewById(R.id.channel_icon);
		query.id(iv).image(StoragePaths.LOGO_PREFIX + channel.getPlainChannelName());
		((TextView)findViewById(R.id.channel_name)).setText(channel.getChannelName());
		
		TextView time= (TextView)findViewById(R.id.cur_program_time);
		TextView title= (TextView)findViewById(R.id.cur_program_name);
		
		{
			if (programs != null && programs.size() > 0) {
				// Because the list starts with the running program, this fills the "now" header.
				DateTime currentProgram = programs.get(0);
				// Shows the current program's begin and end, e.g. "09:05-10:30".
				String programTime = formatTwoDigits(currentProgram.getHour()) + ":" + formatTwoDigits(currentProgram.getMinute()) +
						"-" + formatTwoDigits(currentProgram.getEndHour()) + ":" + formatTwoDigits(currentProgram.getEndMinute());
				
				time.setText(programTime);
				title.setText(currentProgram.getLabel());
			}
        }
		
    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		// The intent's "isAdded" flag decides the activated look of the channel number view.
    		isAdded = extras.getBoolean("isAdded");
    	}
		channelNumberView.setActivated(isAdded);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        AnalyticsTracker.onPageStart("TvForcast");
        AnalyticsTracker.onResume(this);
    }
    
    @Override  
    public void onPause() {  
        super.onPause();  
        AnalyticsTracker.onPageEnd("TvForcast");
        AnalyticsTracker.onPause(this);

    }
    
    /**
     * Non-leap lengths, January first; calculateDayOffset adds February's leap day itself.
     */
    public static int daysInMonth[] = { 31,28,31,30,31,30,31,31,30,31,30,31 };
    
    private int calculateDayOffset(DateTime date1, DateTime date2) {
    	// Days 28 to 30 give 3. From day 30 to day 2 of the next month: 2-30+1 = -27, plus 31 for
    	// a 31-day month gives 4.
    	int days = date2.getDay()-date1.getDay()+1;
    	if (days < 0) {
    		int month = date1.getMonth();
    		// Only a span crossing one month end is corrected, using the table length of date1's
    		// month (1-based), with February's leap day.
    		int year = date1.getYear();
    		days += daysInMonth[month-1] + (month == 2 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 1 : 0);
    	}
    		
    	return days;
    }

    
    @Override
    public void initListener() {
    	 findViewById(R.id.back_btn).setOnClickListener(this);
    	 
    	 programList.setOnChildScrollListener(new AbsListView.OnScrollListener() {
    		 // These keep the first visible row, the row handled last and the group checked last
    		 // between callbacks.
    		 private int firstVisible;
    		 private int lastIndex;
    		 private int lastGroup;
			@Override
			public void onScrollStateChanged(AbsListView view, int index) {
				SystemOut.print("------scrollState-------" + index);
				// State 0 is SCROLL_STATE_IDLE. When scrolling stops on a new first row, the group
				// for that row's day is checked. A row one day after the first program has offset
				// 2, so group index 1 is checked.
				if (index == 0 && firstVisible != lastIndex) {
					lastIndex = firstVisible;
					
					if (programs.size() > 0) {
						DateTime startDate = programs.get(0);
						DateTime curDate = programs.get(lastIndex);
						int curGroup = calculateDayOffset(startDate, curDate);
						
						if (lastGroup != curGroup) {
							lastGroup = curGroup;
							programList.setGroupItemChecked(lastGroup-1, true);
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
			}
    	 });
    	 
    	 programList.setOnGroupItemClickListener(new AdapterView.OnItemClickListener() {
  			@Override
  			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {                    
				SystemOut.print("------position-------" + position);
				// Group 0 ("today") scrolls to the top. For group n, the loop walks from index 1
				// past n day changes and lands on the first program of that day. If it runs out of
				// changes, it stops at the list's size.
				int jumpPos = 0;
				if (position  > 0) {
					if (programs.size() > 1) {
					// Starts from today's day of month, so the first change found is the first
					// program not on today.
					int startDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					
					int pos = 1;
					int groupPos = position;
					// advance to the first program of each following day
					while (groupPos > 0) {
						while (pos < programs.size()) {
							DateTime curDate = programs.get(pos);
							if ((curDate.getDay() != startDay)) {
								startDay = curDate.getDay();
								break;
							}
							pos++;
						}
						groupPos--;
						jumpPos = pos;
					}
					} else {
						jumpPos = 0;
					}
				}
				
				programList.scrollChildTo(jumpPos);
    		  }
    	 });
    	 
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn:
            onBackPressed();
            break;
        default:
            break;
        }
    }
    
    /**
     * Pads to two digits: 5 becomes "05", 12 stays "12".
     */
    private String formatTwoDigits(int i) {
    	return (i >= 10) ? (""+i) : ("0"+i);
    }
    
    /**
     * Pads to three digits: "7" becomes "007", "42" becomes "042", and longer strings are
     * unchanged.
     */
    private String padChannelNumber(String number) {
        if (number.length() == 1) {
            number = "00" + number;
        } else if (number.length() == 2) {
            number = "0" + number;
        }
        
        return number;
    }
}
