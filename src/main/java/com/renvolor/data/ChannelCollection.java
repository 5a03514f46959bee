/*
 * Saves and removes channel strings in the tv_channel_collect preferences, keying each by
 * "collection" plus the number parsed from its first three characters, so strings sharing that
 * prefix overwrite each other.
 */
package com.renvolor.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ChannelCollection {
    private SharedPreferences prefs;
    private Context context;

    public ChannelCollection(Context ctx) {
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences("tv_channel_collect", 0);
    }

    public void addToCollection(String v) {
        int no = this.parseChannelNumber(v);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("collection" + String.valueOf(no), v);
        Log.e("DataAdd", v);
        editor.commit();
    }

    public void removeFromCollection(String v) {
        int no = this.parseChannelNumber(v);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove("collection" + String.valueOf(no));
        Log.e("DataDelete", v);
        editor.commit();
    }

    private int parseChannelNumber(String str) {
        // E.g. "012 News" gives "012" and key "collection12"; a string shorter than three
        // characters or a non-numeric prefix throws.
        CharSequence num = str.subSequence(0, 3);
        Log.e("nos:", num.toString());
        return Integer.parseInt(num.toString());
    }
}
