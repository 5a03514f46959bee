/*
 * Forwards analytics events and activity and page lifecycle calls to MobclickAgent, with one
 * static parameter map shared by all callers. Parameters added through addEventParam go out with
 * the next onEvent call, so add them right before that call; clearEventParams drops any that have
 * not been sent yet.
 */
package com.renvolor.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * AnalyticsTracker
 * 统计工具类
 */
public class AnalyticsTracker {

    private static HashMap<String, String> eventParams = new HashMap<String, String>();

    public static void clearEventParams() {
        eventParams.clear();
    }

    public static void addEventParam(String key, String val) {
        eventParams.put(key, val);
    }

    public static void onEvent(Context context, String event) {
        if (eventParams.isEmpty())
            MobclickAgent.onEvent(context, event);
        else {
            MobclickAgent.onEvent(context, event, eventParams);
            // Emptying the map after sending keeps one event's parameters off the next event.
            eventParams.clear();
        }
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPageStart(String tag) {
        MobclickAgent.onPageStart(tag);
    }

    public static void onPageEnd(String tag) {
        MobclickAgent.onPageEnd(tag);
    }
}
