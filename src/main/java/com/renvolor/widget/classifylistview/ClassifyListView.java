/*
 * Layout that holds a group list and a child list of DateTime programs, both found by id among its
 * own children, and lets the user set a reminder alarm for a program. setGroupList and
 * setChildList fill the lists; each child row shows a label and time range, and its calendar
 * button copies the program's fields into static SystemSettings slots before opening a lead-time
 * dialog. Pressing OK in the dialog picks 5, 10 or 15 minutes, schedules an AlarmManager broadcast
 * to AlarmReceiver through setWakeUp, registers the settings and closes the dialog. The listener,
 * check and scroll methods forward to the inner lists, which exist only after the matching set
 * call has found them.
 */
package com.renvolor.widget.classifylistview;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renvolor.R;
import com.renvolor.data.SystemSettings;
import com.renvolor.service.AlarmReceiver;
import com.renvolor.tv.DateTime;

import java.util.Calendar;
import java.util.List;

import org.and.lib.aquery.AndQuery;
import org.and.lib.base.AndAdapter;
import org.and.lib.base.BaseAdapter;
import org.and.lib.util.AppUtil;
import org.and.lib.util.SystemOut;

public class ClassifyListView extends RelativeLayout {

    /**
     * 父列表，子列表
     */
    private ListView groupListView, childListView;

    /**
     * 子列表适配器
     */
    private BaseAdapter<DateTime> childAdapter;

    /**
     * Recreated by each showClockDialog; ClockSetListener cancels whichever dialog was created
     * last.
     */
    private Dialog clockDialog;

    /**
     * Reused by each setWakeUp, which first resets it to the current time.
     */
    private Calendar calendar;

    /**
     * Must be an Activity when setChildList builds its adapter, or the cast there throws.
     */
    private Context context;

    /**
     * The lead-time button currently activated in the dialog; showClockDialog preselects
     * clock_set1 so OK always finds one.
     */
    private View selectedClockView;

    /**
     * Set by a row's calendar button and read by setWakeUp as the alarm intent's "programName"
     * extra.
     */
    String selectedProgramName = null;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public ClassifyListView(Context context) {
        super(context);
        this.context = context;

        initCalendar();
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param attrs   属性
     */
    public ClassifyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initCalendar();
    }

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param attrs    属性
     * @param defStyle 样式
     */
    public ClassifyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        initCalendar();
    }

    private void initCalendar() {
        this.calendar = Calendar.getInstance();
    }

    /**
     * 初始化父列表
     *
     * @param list 父列表数据
     */
    public void setGroupList(List<String> list) {
        // A null or empty list leaves the group list as it was.
        if (null == list || list.size() == 0) {
            return;
        }

        if (groupListView == null) {
            // Looked up once and cached, so the layout holding program_group_list must already be
            // a child of this view on the first call.
            groupListView = (ListView) findViewById(R.id.program_group_list);

        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.item_classity_group, list);
        groupListView.setAdapter(arrayAdapter);

        // Single-choice mode with row 0 checked, so after each new list the first group shows as
        // selected.
        groupListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        groupListView.setSelected(true);
        groupListView.setSelection(0);
        groupListView.setItemChecked(0, true);
    }

    /**
     * 初始化子列表
     *
     * @param list 子列表数据
     */
    public void setChildList(final List<DateTime> list) {
        // A null or empty list keeps the rows already shown.
        if (null == list || list.size() == 0) {
            return;
        }

        // The adapter is built only with the first non-empty list; later calls only pass the new
        // items to it.
        if (childListView == null) {

            childListView = (ListView) findViewById(R.id.program_child_list);

            childAdapter = new BaseAdapter<DateTime>((Activity) context, R.layout.item_classity_child) {
                @Override
                protected AndAdapter.IViewHolder<DateTime> createViewHolder() {
                    return new AndAdapter.ViewHolder() {
                        @Override
                        public void update(Object data, int position, AndQuery query) {
                            bind((DateTime) data, position, query);
                        }

                        // Time text is hour:minute-endHour:endMinute, each part padded to two
                        // digits. For example, 9, 5, 10 and 30 give "09:05-10:30".
                        public void bind(final DateTime item, int position, final AndQuery query) {

                            ((AndQuery) query.find(R.id.program_name)).text(item.getLabel());

                            ((AndQuery) query.find(R.id.program_time)).text(formatTwoDigits(item.getHour()) + ":"
                                    + formatTwoDigits(item.getMinute()) + "-"
                                    + formatTwoDigits(item.getEndHour()) + ":"
                                    + formatTwoDigits(item.getEndMinute()));

                            ((AndQuery) query.find(R.id.calendar_btn)).clicked(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Kept on the view because setWakeUp runs later, on OK;
                                    // tapping another row's button before OK replaces it.
                                    selectedProgramName = item.getLabel();

                                    // The item's fields are parked in static SystemSettings slots.
                                    // setWakeUp later reads the hour from getHourOfDay, the minute
                                    // from getMinute and the day from getDayOfMonth.
                                    SystemSettings.setHourOfDay(item.getHour());
                                    SystemSettings.setMinute(item.getMinute());
                                    SystemSettings.setEndHourOfDay(item.getEndHour());
                                    SystemSettings.setEndMinute(item.getEndMinute());
                                    SystemSettings.setDayOfMonth(item.getDay());
                                    SystemSettings.setProgramName(item.getLabel());

                                    // A new listener per dialog, but it shares selectedClockView
                                    // and clockDialog with this view.
                                    showClockDialog(query.getContext(), new ClockSetListener());

                                }
                            });
                        }

                    };

                }
            };

            childListView.setAdapter(childAdapter);
        }

        if (childAdapter != null) {
            childAdapter.setItems(list);
        }
    }

    /**
     * Schedules an RTC_WAKEUP alarm on the stored day of this month, at the stored hour and
     * minute, foreMinute minutes early.
     */
    private void setWakeUp(SystemSettings alarm) {
        SystemOut.print("---------" + alarm.getHourOfDay() + "-" + alarm.getMinute());

        // Reset to now so the year and month, which are not set below, are the current ones.
        this.calendar.setTimeInMillis(System.currentTimeMillis());

        // Taken before the day is overwritten; the comparison below decides whether to move to
        // next month.
        int today = this.calendar.get(Calendar.DAY_OF_MONTH);

        this.calendar.set(Calendar.DAY_OF_MONTH, alarm.getDayOfMonth());
        this.calendar.set(Calendar.HOUR_OF_DAY, alarm.getHourOfDay());
        this.calendar.set(Calendar.MINUTE, alarm.getMinute());
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);

        long time;
        // A target day earlier in the month than today moves to that day of next month.
        // For example, foreMinute 10 moves a 20:00 alarm to 19:50.
        if (alarm.getDayOfMonth() >= today) {
            time = this.calendar.getTimeInMillis() - alarm.getForeMinute() * 60 * 1000;
        } else {
            // 日期已过，顺延到下个月
            this.calendar.add(Calendar.MONTH, 1);
            time = this.calendar.getTimeInMillis() - alarm.getForeMinute() * 60 * 1000;
        }

        SystemOut.print("------ time---" + time);

        // Explicit broadcast to AlarmReceiver carrying the program name, request id and alarm
        // type.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("programName", selectedProgramName);

        // Request code built from the trigger time in whole minutes. For example, 1234567890000 ms
        // gives 20576131. Alarms with equal codes share one PendingIntent, and the later set
        // replaces the earlier alarm and its program name.
        int id = (int) (time / 60000);
        intent.putExtra("id", id);

        intent.putExtra("ALARM_TYPE", "PROGRAM_ALARM_TYPE");

        SystemOut.print("------ id---" + id);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; from API 19 on, set may deliver
        // the alarm somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

        Log.v("time", "" + time);
    }

    /**
     * One listener serves the three lead-time buttons and the OK button, branching on the clicked
     * view's id.
     */
    private class ClockSetListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.clock_set1
                    || v.getId() == R.id.clock_set2
                    || v.getId() == R.id.clock_set3) {

                // Deactivates the previous choice so only one lead-time button is activated at a
                // time.
                if (selectedClockView != null) {
                    selectedClockView.setActivated(false);
                }

                v.setActivated(true);
                selectedClockView = v;
            } else if (v.getId() == R.id.ok_btn) {
                // setWakeUp reads the hour, minute, day and lead time through this object's
                // getters.
                SystemSettings alarm = new SystemSettings();

                // clock_set1 gives 5 minutes, clock_set2 gives 10 and clock_set3 gives 15.
                if (selectedClockView.getId() == R.id.clock_set1) {
                    // Must be set before setWakeUp, which subtracts foreMinute minutes from the
                    // trigger time.
                    SystemSettings.setForeMinute(5);

                    setWakeUp(alarm);
                } else if (selectedClockView.getId() == R.id.clock_set2) {
                    SystemSettings.setForeMinute(10);

                    setWakeUp(alarm);
                } else if (selectedClockView.getId() == R.id.clock_set3) {
                    SystemSettings.setForeMinute(15);

                    setWakeUp(alarm);
                }

                // Runs after the alarm is scheduled, whichever lead time was chosen.
                alarm.register();

                clockDialog.cancel();
            }
        }

    }

    /**
     * Builds a fresh untitled dialog on each call and wires all four buttons to the given
     * listener.
     */
    public void showClockDialog(Context context, ClockSetListener clickListener) {

        clockDialog = new Dialog(context);

        clockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        clockDialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);// 设置窗口弹出动画

        clockDialog.setContentView(R.layout.dialog_clock_dialog);

        clockDialog.show();

        WindowManager.LayoutParams layoutParams = clockDialog.getWindow().getAttributes();

        // Full screen width, anchored to the top, with the decor padding cleared so the dialog
        // reaches both edges; setAttributes applies these values.
        layoutParams.width = AppUtil.getScreenWidth(context);

        layoutParams.gravity = Gravity.TOP;

        clockDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        clockDialog.getWindow().setAttributes(layoutParams);// 设置生效

        clockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        // clock_set1 (5 minutes) is preselected so OK has a choice even if the user picks nothing.
        selectedClockView = clockDialog.findViewById(R.id.clock_set1);
        selectedClockView.setActivated(true);

        clockDialog.findViewById(R.id.clock_set1).setOnClickListener(clickListener);
        clockDialog.findViewById(R.id.clock_set2).setOnClickListener(clickListener);
        clockDialog.findViewById(R.id.clock_set3).setOnClickListener(clickListener);

        clockDialog.findViewById(R.id.ok_btn).setOnClickListener(clickListener);
    }

    /**
     * Needs setGroupList to have run with a non-empty list, or groupListView is still null.
     */
    public void setGroupItemChecked(int position, boolean enable) {
        groupListView.setItemChecked(position, enable);
    }

    /**
     * Needs setChildList to have run with a non-empty list, or childListView is still null.
     */
    public void setChildItemChecked(int position, boolean enable) {
        childListView.setItemChecked(position, enable);
    }

    /**
     * 设置滚动监听
     *
     * @param receiver 监听
     */
    public void setOnChildScrollListener(AbsListView.OnScrollListener receiver) {
        // Does nothing until setChildList has found the child list, so call it afterwards.
        if (null != childListView) {
            childListView.setOnScrollListener(receiver);
        }
    }

    /**
     * 父列表点击事件监听
     *
     * @param receiver 监听
     */
    public void setOnGroupItemClickListener(AdapterView.OnItemClickListener receiver) {
        // Ignored until setGroupList has found the group list.
        if (null != groupListView) {
            groupListView.setOnItemClickListener(receiver);
        }
    }

    /**
     * 子列表点击事件监听
     *
     * @param receiver 监听
     */
    public void setOnChildItemClickListener(AdapterView.OnItemClickListener receiver) {
        if (null != childListView) {
            childListView.setOnItemClickListener(receiver);
        }
    }

    /**
     * 滚动到指定位置
     *
     * @param position 位置
     */
    public void scrollChildTo(int position) {
        if (null != childListView) {
            // Offset 0 brings the row to the top edge of the list.
            childListView.smoothScrollToPositionFromTop(position, 0);
        }
    }

    /**
     * Prefixes "0" only to one-character strings; 7 gives "07", 12 stays "12", and -5 stays "-5".
     */
    private String formatTwoDigits(int value) {
        String s = "" + value;
        if (s.length() == 1) s = "0" + s;
        return s;
    }

}
