/*
 * Keeps the app's local SQLite store of seven tables (scenes, devices, activities, photo requests,
 * chat messages, alarms and clocks) and converts their rows to and from model objects. Most public
 * methods open the helper's database with getWritableDatabase, run Android's query, insert, update
 * and delete calls on it, and close the handle before returning. Column names live in nested
 * constant classes and are reached through the *_COLUMNS arrays by position, so writers, readers
 * and where-clauses agree only while those orders stay fixed. Devices and activities with sync
 * status -1 count as deleted, and an object with a negative id is matched on content columns
 * instead of its row id.
 */
package com.renvolor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.umeng.socialize.utils.Log;
import com.renvolor.deskclock.ClockAlarm;
import com.renvolor.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * As a SQLiteOpenHelper subclass, the platform runs onCreate when the database file does not exist
 * and onUpgrade when the stored version is below DB_VERSION. Either one runs before the first
 * getWritableDatabase call returns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "user_data.db";
    /**
     * Raising this makes onUpgrade run once per step from the stored version. A new step needs its
     * own case there and the same change in onCreate, because fresh installs never run onUpgrade.
     */
    private static final int DB_VERSION = 5;
    /**
     * Table names are spliced directly into SQL text in onCreate, onUpgrade and
     * deleteAllActivities. Renaming one leaves an existing file with the old table unless an
     * upgrade step renames it too.
     */
    private static final String TABLE_SCENE = "user_scene_tb";
    private static final String TABLE_DEVICE = "user_device_tb";
    private static final String TABLE_ACTIVITY = "user_activity_tb";
    private static final String TABLE_PHOTO_REQUEST = "user_photo_request_tb";
    private static final String TABLE_CHATTING = "user_chatting_tb";
    private static final String TABLE_ALARM = "user_alarm_tb";

    /**
     * Created by onCreate for new files and by the version-4 step of onUpgrade for older ones, so
     * the two create statements must stay identical.
     */
    private static final String TABLE_CLOCK = "user_clock_tb";


    /**
     * Lists only id and name, although the scene table also gets status and update_times columns
     * borrowed from DeviceColumns in onCreate. No method here reads or writes those two columns.
     */
    private static class SceneColumns {
        //现存的场景。
        public static final String ID = "id";
        public static final String NAME = "name";
    }

    /**
     * sceneExists matches on index 1, the name.
     */
    private String[] SCENE_COLUMNS = new String[]{
            SceneColumns.ID, SceneColumns.NAME
    };

    /**
     * Column names of the device table. pulses comes from the version-2 upgrade step and ac_tags
     * and remoter_id from the version-3 step, so older files gain them through ALTER TABLE rather
     * than onCreate.
     */
    private static class DeviceColumns {
        public static final String ID = "id";

        public static final String SCENE = "scene";
        public static final String TYPE = "type";
        public static final String BRAND = "brand";
        public static final String MODEL = "model";
        public static final String NAME = "name";

        public static final String BUTTON_NAME = "button_names";
        public static final String CUSTOM_NAME = "custom_names";
        public static final String CODE_SYSTEM = "code_systems";
        public static final String CODE = "codes";
        public static final String BUTTON_COUNT = "button_count";

        public static final String PULSE = "pulses";

        public static final String SETTING = "settings";
        public static final String FAV_CHANNEL = "fav_channels";
        public static final String LAST_USED_TIME = "last_used_time";
        public static final String STATUS = "status";
        public static final String UPDATE_TIMES = "update_times";

        public static final String AC_TAG = "ac_tags";
        public static final String REMOTER_ID = "remoter_id";
    }

    /**
     * Writers and where-clauses index this array by position. Indexes 1 to 4 (scene, type, brand,
     * model) form the natural key, 5 is name, 6 to 10 are the button columns written only for
     * valid devices, 14 is status and 18 is remoter_id. readDevices looks columns up by name, so
     * only the writing and matching code depends on these positions.
     */
    private String[] DEVICE_COLUMNS = new String[]{
            DeviceColumns.ID, DeviceColumns.SCENE, DeviceColumns.TYPE, DeviceColumns.BRAND, DeviceColumns.MODEL, DeviceColumns.NAME,
            DeviceColumns.BUTTON_NAME, DeviceColumns.CUSTOM_NAME, DeviceColumns.CODE_SYSTEM, DeviceColumns.CODE, DeviceColumns.BUTTON_COUNT,
            DeviceColumns.SETTING, DeviceColumns.FAV_CHANNEL, DeviceColumns.LAST_USED_TIME, DeviceColumns.STATUS, DeviceColumns.UPDATE_TIMES,
            DeviceColumns.PULSE, DeviceColumns.AC_TAG, DeviceColumns.REMOTER_ID,
    };

    /**
     * Column names of the activity table. device_ids, device_useds, button_names and custom_names
     * are filled from Scene getters of matching names and read back through the Scene constructor.
     */
    private static class Activity {
        public static final String ID = "id";

        public static final String SCENE = "scene";
        public static final String TYPE = "type";
        public static final String NAME = "name";

        public static final String DEVICE_ID = "device_ids";
        public static final String DEVICE_USED = "device_useds";

        public static final String BUTTON_NAME = "button_names";
        public static final String CUSTOM_NAME = "custom_names";

        public static final String SETTING = "settings";
        public static final String STATUS = "status";
        public static final String UPDATE_TIMES = "update_times";
    }

    /**
     * Indexes 1 and 2 (scene and type) form the fallback key in updateActivity and deleteActivity
     * when the Scene has no id.
     */
    private String[] ACTIVITY_COLUMNS = new String[]{
            Activity.ID, Activity.SCENE, Activity.TYPE, Activity.NAME,
            Activity.DEVICE_ID, Activity.DEVICE_USED,
            Activity.BUTTON_NAME, Activity.CUSTOM_NAME,
            Activity.SETTING, Activity.STATUS, Activity.UPDATE_TIMES,
    };


    /**
     * The Java names differ from the stored names here: BUTTON_NAMES is stored as "buttons" and
     * CUSTOM_NAMES as "settings". readPhotoRequests attaches a remoter only when model, buttons
     * and settings are all non-NULL.
     */
    private static class PhotoRequest {
        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String BRAND = "brand";
        public static final String PIC_ID1 = "pic_id1";
        public static final String PIC_ID2 = "pic_id2";

        public static final String REMOTER_MODEL = "model";
        public static final String BUTTON_NAMES = "buttons";
        public static final String CUSTOM_NAMES = "settings";

        public static final String AC_TAG = "ac_tags";
        public static final String REMOTER_ID = "remoter_id";
    }

    /**
     * Positions 3 and 4 are the two picture ids used as the fallback key when a request has no
     * row id.
     */
    private String[] PHOTO_REQUEST_COLUMNS = new String[]{
            PhotoRequest.ID, PhotoRequest.TYPE, PhotoRequest.BRAND,
            PhotoRequest.PIC_ID1, PhotoRequest.PIC_ID2,
            PhotoRequest.REMOTER_MODEL, PhotoRequest.BUTTON_NAMES, PhotoRequest.CUSTOM_NAMES,
            PhotoRequest.AC_TAG, PhotoRequest.REMOTER_ID,
    };

    /**
     * FLAG is stored in a column named "type" that holds the text "1" or "0". insertChat writes
     * it, and readChats and deleteChat compare it as text.
     */
    private static class Chatting {
        public static final String ID = "id";
        public static final String FRIEND_NAME = "friend_name";
        public static final String TIME = "time";
        public static final String MESSAGE = "message";
        public static final String FLAG = "type";
    }

    /**
     * Index 0, the id, is queried but never read back, so a chat entry is identified only by its
     * other four columns, which is how deleteChat matches it.
     */
    private String[] CHATTING_COLUMNS = new String[]{
            Chatting.ID, Chatting.FRIEND_NAME, Chatting.TIME, Chatting.MESSAGE, Chatting.FLAG,
    };

    /**
     * Alarm rows have no link to other tables: device, channel and program are plain text. The
     * day, hour and minute columns are what removeExpiredAlarms turns into a moment in the current
     * month.
     */
    private static class Alarm {
        public static final String ID = "id";
        public static final String DEVICE = "device";
        public static final String CHANNEL = "channel";
        public static final String PROGRAM = "program";

        public static final String DAY_OF_MONTH = "day_of_month";
        public static final String HOUR_OF_DAY = "hour_of_day";
        public static final String MINUTE = "minute";

        public static final String END_HOUR_OF_DAY = "end_hour_of_day";
        public static final String END_MINUTE = "end_minute";
        public static final String FORE_MINUTE = "fore_minute";
    }

    /**
     * Indexes 1 to 6 are the key that saveAlarm matches on. removeExpiredAlarms matches on indexes
     * 1 to 9.
     */
    private String[] ALARM_COLUMNS = new String[]{
            Alarm.ID, Alarm.DEVICE, Alarm.CHANNEL, Alarm.PROGRAM,
            Alarm.DAY_OF_MONTH, Alarm.HOUR_OF_DAY, Alarm.MINUTE,
            Alarm.END_HOUR_OF_DAY, Alarm.END_MINUTE, Alarm.FORE_MINUTE,
    };


    /**
     * Each constant is named after the stored column it holds. All clock reads and writes go by
     * position in CLOCK_COLUMNS, with index 5, targetTime, holding epoch milliseconds as text.
     */
    private static class Clock {
        public static final String ID = "id";
        public static final String DEVICE_ID = "deviceId";
        public static final String ATTR = "attr";
        public static final String ATTR_TYPE = "attrType";
        public static final String ATTR_VALUE = "attrValue";
        public static final String TARGET_TIME = "targetTime";
        public static final String REPEAT_DAYS_OF_WEEK = "repeatDaysOfWeek";
        public static final String REPEAT_VALID = "repeatValid";
        public static final String VALID = "valid";
        public static final String NOTE = "note";
    }


    /**
     * removeExpiredClocks and saveClock read by raw cursor position (5 for targetTime, 0 for id).
     * That works only because every clock query passes this array, in this order, as its
     * projection.
     */
    private String[] CLOCK_COLUMNS = new String[]{
            Clock.ID, Clock.DEVICE_ID, Clock.ATTR, Clock.ATTR_TYPE, Clock.ATTR_VALUE, Clock.TARGET_TIME,
            Clock.REPEAT_DAYS_OF_WEEK, Clock.REPEAT_VALID, Clock.VALID, Clock.NOTE
    };

    /**
     * Passing null as the cursor factory gives the default cursors. The file is not opened until
     * the first getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static String getDbName() {
        return DB_NAME;
    }
    /**
     * Builds the version-5 layout in one pass. Every column that onUpgrade adds step by step is
     * already in these create statements, so a fresh file never runs the ALTER TABLE steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The scene table reuses DeviceColumns.STATUS and UPDATE_TIMES for its extra columns, so
        // both tables use the same names for those columns.
        String sql = "create table " + TABLE_SCENE + "(" +
                SceneColumns.ID + " integer primary key autoincrement,  " +
                SceneColumns.NAME + "               varchar(32), " +
                DeviceColumns.STATUS + "             int, " +
                DeviceColumns.UPDATE_TIMES + "       int);";
        db.execSQL(sql);

        // SQLite does not enforce declared sizes such as varchar(32); longer text is stored
        // unchanged. bigint(20) gives the column integer affinity.
        sql = "create table " + TABLE_DEVICE + "(" +
                DeviceColumns.ID + " integer primary key autoincrement,  " +
                DeviceColumns.SCENE + "              varchar(32),  " +
                DeviceColumns.TYPE + "               varchar(32),  " +
                DeviceColumns.BRAND + "              varchar(32),  " +
                DeviceColumns.MODEL + "              varchar(32),  " +
                DeviceColumns.NAME + "               varchar(64),  " +

                DeviceColumns.BUTTON_NAME + "       varchar(2048),  " +
                DeviceColumns.CUSTOM_NAME + "       varchar(2048),  " +
                DeviceColumns.CODE_SYSTEM + "       varchar(2048),  " +
                DeviceColumns.CODE + "              varchar(2048),  " +
                DeviceColumns.BUTTON_COUNT + "       int, " +

                DeviceColumns.SETTING + "           varchar(2048), " +
                DeviceColumns.FAV_CHANNEL + "       varchar(2048), " +
                DeviceColumns.LAST_USED_TIME + "     varchar(32), " +
                DeviceColumns.STATUS + "             int, " +
                DeviceColumns.UPDATE_TIMES + "       int, " +

                DeviceColumns.PULSE + "             varchar(4096), " +
                DeviceColumns.AC_TAG + "            varchar(4096), " +
                DeviceColumns.REMOTER_ID + "         bigint(20));";
        db.execSQL(sql);

        sql = "create table " + TABLE_ACTIVITY + "(" +
                Activity.ID + " integer primary key autoincrement,  " +
                Activity.SCENE + "              varchar(32),  " +
                Activity.TYPE + "               varchar(32),  " +
                Activity.NAME + "               varchar(32),  " +
                Activity.DEVICE_ID + "         varchar(1024),  " +
                Activity.DEVICE_USED + "       varchar(1024),  " +
                Activity.BUTTON_NAME + "       varchar(1024),  " +
                Activity.CUSTOM_NAME + "       varchar(1024),  " +
                Activity.SETTING + "           varchar(2048), " +
                Activity.STATUS + "             int, " +
                Activity.UPDATE_TIMES + "       int);";
        db.execSQL(sql);

        // Matches the version-1 upgrade table plus the ac_tags and remoter_id columns that the
        // version-3 step adds.
        sql = "create table " + TABLE_PHOTO_REQUEST + "(" +
                PhotoRequest.ID + " integer primary key autoincrement,  " +
                PhotoRequest.TYPE + "               varchar(64),  " +
                PhotoRequest.BRAND + "              varchar(32),  " +
                PhotoRequest.PIC_ID1 + "            bigint(20),  " +
                PhotoRequest.PIC_ID2 + "            bigint(20),  " +
                PhotoRequest.REMOTER_MODEL + "              varchar(32),  " +
                PhotoRequest.BUTTON_NAMES + "            varchar(8192),  " +
                PhotoRequest.CUSTOM_NAMES + "           varchar(2048),  " +

                PhotoRequest.AC_TAG + "            varchar(4096),  " +
                PhotoRequest.REMOTER_ID + "         bigint(20));";
        db.execSQL(sql);

        // The flag column is declared varchar(2) and holds "1" or "0" as text.
        sql = "create table " + TABLE_CHATTING + "(" +
                Chatting.ID + " integer primary key autoincrement,  " +
                Chatting.FRIEND_NAME + "        varchar(64),  " +
                Chatting.TIME + "               varchar(32),  " +
                Chatting.MESSAGE + "            varchar(1024),  " +
                Chatting.FLAG + "               varchar(2)); ";
        db.execSQL(sql);

        //Alarm.
        sql = "create table " + TABLE_ALARM + "(" +
                Alarm.ID + " integer primary key autoincrement,  " +
                Alarm.DEVICE + "             varchar(64),  " +
                Alarm.CHANNEL + "            varchar(64),  " +
                Alarm.PROGRAM + "            varchar(64),  " +

                Alarm.DAY_OF_MONTH + "       int, " +
                Alarm.HOUR_OF_DAY + "        int, " +
                Alarm.MINUTE + "             int, " +
                Alarm.END_HOUR_OF_DAY + "    int, " +
                Alarm.END_MINUTE + "         int, " +
                Alarm.FORE_MINUTE + "        int); ";
        db.execSQL(sql);

        // The clock table repeats the version-4 step in onUpgrade. targetTime is text, so time
        // comparisons on it happen in Java after Long.valueOf.
        String sql2 = "create table " + TABLE_CLOCK + "(" +
                Clock.ID + " integer primary key autoincrement,  " +
                Clock.DEVICE_ID + "           bigint(20),  " +
                Clock.ATTR + "               varchar(64),  " +
                Clock.ATTR_TYPE + "           varchar(64),  " +
                Clock.ATTR_VALUE + "          varchar(1024)  ,  " +
                Clock.TARGET_TIME + "         varchar(64),  " +
                Clock.REPEAT_DAYS_OF_WEEK + "   varchar(8),  " +
                Clock.REPEAT_VALID + "        int ,  " +
                Clock.VALID + "              int ,  " +
                Clock.NOTE + "               varchar(1024) );";
        Log.e("SQL!!!onCreate!!", sql2);

        db.execSQL(sql2);

        // Runs last inside onCreate on the handle the platform passed in, which SQLiteOpenHelper
        // runs inside its creation transaction.
        onTablesCreated(db);
    }

    /**
     * Empty body; it is the hook onCreate calls after the seven create statements.
     */
    private void onTablesCreated(SQLiteDatabase db) {
    }

    /**
     * Each pass applies the change that takes the schema from version to version + 1. An upgrade
     * from 2 to 5 runs cases 2, 3 and 4 in that order. A version with no case, such as 0, just
     * advances.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Apply each schema step from the old version up to the new one.
        int version = oldVersion;
        while (version < newVersion) {
            switch (version) {
                case 1:
                    // Creates the photo request table in its first form, without ac_tags and
                    // remoter_id. The case-3 step adds those two, so a file starting at version 1
                    // ends up with the same photo columns as onCreate.
                    String sql = "create table " + TABLE_PHOTO_REQUEST + "(" +
                            PhotoRequest.ID + " integer primary key autoincrement,  " +
                            PhotoRequest.TYPE + "               varchar(64),  " +
                            PhotoRequest.BRAND + "              varchar(32),  " +
                            PhotoRequest.PIC_ID1 + "            bigint(20),  " +
                            PhotoRequest.PIC_ID2 + "            bigint(20),  " +
                            PhotoRequest.REMOTER_MODEL + "              varchar(32),  " +
                            PhotoRequest.BUTTON_NAMES + "            varchar(8192),  " +
                            PhotoRequest.CUSTOM_NAMES + "           varchar(2048)); ";
                    db.execSQL(sql);
                    break;
                case 2:
                    // Adds pulses to the device table. Rows that already exist get NULL in the new
                    // column.
                    sql = "alter table " + TABLE_DEVICE + " add " + DeviceColumns.PULSE + " varchar(4096);";
                    db.execSQL(sql);
                    break;
                case 3:
                    // Case 3 adds four columns across two tables, one ALTER TABLE per column,
                    // because SQLite's ADD takes a single column per statement.
                    sql = "alter table " + TABLE_DEVICE + " add " + DeviceColumns.AC_TAG + " varchar(4096);";
                    db.execSQL(sql);

                    sql = "alter table " + TABLE_DEVICE + " add " + DeviceColumns.REMOTER_ID + " bigint(20);";
                    db.execSQL(sql);

                    sql = "alter table " + TABLE_PHOTO_REQUEST + " add " + PhotoRequest.AC_TAG + " varchar(4096);";
                    db.execSQL(sql);

                    sql = "alter table " + TABLE_PHOTO_REQUEST + " add " + PhotoRequest.REMOTER_ID + " bigint(20);";
                    db.execSQL(sql);
                    break;
                case 4:
                    // Same definition as in onCreate; the clock table first exists at schema
                    // version 5.
                    String sql2 = "create table " + TABLE_CLOCK + "(" +
                            Clock.ID + " integer primary key autoincrement,  " +
                            Clock.DEVICE_ID + "           bigint(20),  " +
                            Clock.ATTR + "               varchar(64),  " +
                            Clock.ATTR_TYPE + "           varchar(64),  " +
                            Clock.ATTR_VALUE + "          varchar(1024)  ,  " +
                            Clock.TARGET_TIME + "         varchar(64),  " +
                            Clock.REPEAT_DAYS_OF_WEEK + "   varchar(8),  " +
                            Clock.REPEAT_VALID + "        int ,  " +
                            Clock.VALID + "              int ,  " +
                            Clock.NOTE + "               varchar(1024) );";
                    db.execSQL(sql2);
                    break;
            }

            // Advances after every case, including versions with no step, so the loop ends exactly
            // when version reaches newVersion.
            version++;
        }
    }

    /**
     * Returns every scene name in table order, with no filtering. On an empty table isAfterLast is
     * true right after moveToFirst, so the result is an empty list.
     */
    public List<String> getSceneNames() {
        List<String> results = new ArrayList<String>();

        SQLiteDatabase db = getWritableDatabase();
        String[] columns = new String[]{SceneColumns.NAME};
        Cursor cursor = db.query(TABLE_SCENE, columns, null, null, null, null, null);

        int index = cursor.getColumnIndex(columns[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            results.add(cursor.getString(index));
            cursor.moveToNext();
        }
        cursor.close();

        db.close();

        return results;
    }

    /**
     * Compares the name exactly through a bound argument, so case and spacing must match. One or
     * more matching rows give true.
     */
    public boolean sceneExists(String scene) {
        SQLiteDatabase db = getWritableDatabase();

        String whereClause = SCENE_COLUMNS[1] + "=?";
        String[] whereArgs = new String[]{scene};
        Cursor cursor = db.query(TABLE_SCENE, SCENE_COLUMNS, whereClause, whereArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();

        db.close();

        return (count > 0);
    }

    /**
     * Inserts only the name, so status and update_times stay NULL. Nothing here rejects a
     * duplicate name; sceneExists is the check available for that. The insert result is ignored.
     */
    public void addScene(String scene) {
        String[] columns = new String[]{SceneColumns.ID, SceneColumns.NAME};
        ContentValues values = new ContentValues();
        values.put(columns[1], scene);

        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_SCENE, null, values);

        db.close();
    }

    /**
     * Counts rows on the four-column key regardless of sync status. A device marked -1 still makes
     * this return true, whereas getDevice skips such rows.
     */
    public boolean deviceExists(String scene, String type, String brand, String model) {
        SQLiteDatabase db = getWritableDatabase();

        String whereClause = DEVICE_COLUMNS[1] + "=? and " +
                DEVICE_COLUMNS[2] + "=? and " +
                DEVICE_COLUMNS[3] + "=? and " +
                DEVICE_COLUMNS[4] + "=?";
        String[] whereArgs = new String[]{scene, type, brand, model};
        Cursor cursor = db.query(TABLE_DEVICE, DEVICE_COLUMNS, whereClause, whereArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();

        db.close();

        return (count > 0);
    }

    /**
     * Builds one Program per cursor row. Column positions are looked up by name, so they do not
     * depend on the projection order. The cursor stays open; the caller closes it.
     */
    private List<Program> readDevices(Cursor cursor) {
        List<Program> results = new ArrayList<Program>();

        int idIndex = cursor.getColumnIndex(DEVICE_COLUMNS[0]);
        int sceneIndex = cursor.getColumnIndex(DEVICE_COLUMNS[1]);
        int typeIndex = cursor.getColumnIndex(DEVICE_COLUMNS[2]);
        int brandIndex = cursor.getColumnIndex(DEVICE_COLUMNS[3]);
        int modelIndex = cursor.getColumnIndex(DEVICE_COLUMNS[4]);
        int nameIndex = cursor.getColumnIndex(DEVICE_COLUMNS[5]);

        int buttonNameIndex = cursor.getColumnIndex(DEVICE_COLUMNS[6]);
        int customNameIndex = cursor.getColumnIndex(DEVICE_COLUMNS[7]);
        int codeSystemIndex = cursor.getColumnIndex(DEVICE_COLUMNS[8]);
        int codeIndex = cursor.getColumnIndex(DEVICE_COLUMNS[9]);
        int buttonCountIndex = cursor.getColumnIndex(DEVICE_COLUMNS[10]);

        int settingIndex = cursor.getColumnIndex(DEVICE_COLUMNS[11]);
        int favChannelIndex = cursor.getColumnIndex(DEVICE_COLUMNS[12]);
        int lastUsedTimeIndex = cursor.getColumnIndex(DEVICE_COLUMNS[13]);
        int statusIndex = cursor.getColumnIndex(DEVICE_COLUMNS[14]);
        int updateTimesIndex = cursor.getColumnIndex(DEVICE_COLUMNS[15]);
        int pulseIndex = cursor.getColumnIndex(DEVICE_COLUMNS[16]);

        int acTagIndex = cursor.getColumnIndex(DEVICE_COLUMNS[17]);
        int remoterIdIndex = cursor.getColumnIndex(DEVICE_COLUMNS[18]);

        Long id;
        String scene, type, brand, model, name, buttonNames, customNames, codeSystems, codes, pulses;
        int buttonCount;
        String settings, favChannels, lastUsedTime;

        String acTags;
        int remoterId;
        int status, updateTimes;

        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            id = cursor.getLong(idIndex);
            scene = cursor.getString(sceneIndex);
            type = cursor.getString(typeIndex);
            brand = cursor.getString(brandIndex);
            model = cursor.getString(modelIndex);
            name = cursor.getString(nameIndex);
            buttonCount = cursor.getInt(buttonCountIndex);
            buttonNames = cursor.getString(buttonNameIndex);
            customNames = cursor.getString(customNameIndex);
            codeSystems = cursor.getString(codeSystemIndex);
            codes = cursor.getString(codeIndex);
            pulses = cursor.getString(pulseIndex);

            settings = cursor.getString(settingIndex);
            favChannels = cursor.getString(favChannelIndex);
            lastUsedTime = cursor.getString(lastUsedTimeIndex);
            status = cursor.getInt(statusIndex);
            updateTimes = cursor.getInt(updateTimesIndex);
            acTags = cursor.getString(acTagIndex);
            remoterId = cursor.getInt(remoterIdIndex);

            // Program is built from the four key columns, and every other field goes through a
            // setter. settings and fav_channels go through parseSettings and setTagsFromText, the
            // reverse of the settingsToString and getTagsText calls in insertDevice and
            // updateDevice.
            Program device = new Program(scene, type, brand, model);
            device.setId(id);

            device.setFixedName(name);
            device.setButtonCount(buttonCount);
            device.setButtonNames(buttonNames);
            device.setCustomNames(customNames);
            device.setCodeSystems(codeSystems);
            device.setCodes(codes);
            device.setPulses(pulses);

            device.parseSettings(settings);
            device.setTagsFromText(favChannels);
            device.setLastUsedTime(lastUsedTime);
            device.setSyncStatus(status);
            device.setUpdateTimes(updateTimes);
            device.setAcTags(acTags);
            device.setRemoterId(remoterId);

            results.add(device);
            cursor.moveToNext();
        }

        return results;
    }

    /**
     * A null or empty key part returns null without touching the database. insertDevice does not
     * check for an existing key, so several rows can share one. The first row whose sync status is
     * not -1 is returned: for rows with statuses [-1, 0], the second row comes back.
     */
    public Program getDevice(String scene, String type, String brand, String model) {
        if (scene == null || scene.isEmpty() || type == null || type.isEmpty() ||
                brand == null || brand.isEmpty() || model == null || model.isEmpty()) {
            return null;
        }

        SQLiteDatabase db = getWritableDatabase();

        String whereClause = DEVICE_COLUMNS[1] + "=? and " +
                DEVICE_COLUMNS[2] + "=? and " +
                DEVICE_COLUMNS[3] + "=? and " +
                DEVICE_COLUMNS[4] + "=?";
        String[] whereArgs = new String[]{scene, type, brand, model};
        Cursor cursor = db.query(TABLE_DEVICE, DEVICE_COLUMNS, whereClause, whereArgs, null, null, null);

        List<Program> results = readDevices(cursor);
        cursor.close();

        Program exist = null;
        for (Program device : results) {
            if (device.getSyncStatus() != -1) {
                exist = device;
                break;
            }
        }

        db.close();

        return exist;
    }

    /**
     * With includeDeleted false, rows with sync status -1 are dropped after reading. With true,
     * every row is returned, those included.
     */
    public List<Program> getDevices(boolean includeDeleted) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_DEVICE, DEVICE_COLUMNS, null, null, null, null, null);

        List<Program> results = readDevices(cursor);
        cursor.close();
        List<Program> devices = new ArrayList<Program>();

        for (Program device : results) {
            if (!includeDeleted && device.getSyncStatus() == -1) {
                continue;
            }
            devices.add(device);
        }

        db.close();

        return devices;
    }

    /**
     * Matches on scene only and always drops status -1 rows; unlike getDevices, there is no option
     * to keep them.
     */
    public List<Program> getDevicesByScene(String scene) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = DEVICE_COLUMNS[1] + "=?";
        String[] whereArgs = new String[]{scene};
        Cursor cursor = db.query(TABLE_DEVICE, DEVICE_COLUMNS, whereClause, whereArgs, null, null, null);

        List<Program> results = readDevices(cursor);
        cursor.close();
        List<Program> devices = new ArrayList<Program>();

        for (Program device : results) {
            if (device.getSyncStatus() == -1) {
                continue;
            }
            devices.add(device);
        }

        db.close();

        return devices;
    }

    /**
     * Null optional fields are left out of the ContentValues, so their columns get NULL, and the
     * button columns are written only when isValid() is true. On success the new row id is stored
     * in the device, so later updateDevice and deleteDevice calls can match by id.
     */
    public boolean insertDevice(Program device) {
        boolean update = true;

        ContentValues values = new ContentValues();
        // getRoom, getType, getBrand and getModel fill scene, type, brand and model.
        // deleteDevice and updateDevice match on these four columns in the same order.
        values.put(DEVICE_COLUMNS[1], device.getRoom());
        values.put(DEVICE_COLUMNS[2], device.getType());
        values.put(DEVICE_COLUMNS[3], device.getBrand());
        values.put(DEVICE_COLUMNS[4], device.getModel());
        if (device.getDisplayName() != null) {
            values.put(DEVICE_COLUMNS[5], device.getDisplayName());
        }

        if (device.isValid()) {
            values.put(DEVICE_COLUMNS[6], device.getButtonNames());
            values.put(DEVICE_COLUMNS[7], device.getCustomNames());
            values.put(DEVICE_COLUMNS[8], device.getCodeSystems());
            values.put(DEVICE_COLUMNS[9], device.getCodes());
            values.put(DEVICE_COLUMNS[10], device.getButtonCount());
        }

        if (device.settingsToString() != null) {
            values.put(DEVICE_COLUMNS[11], device.settingsToString());
        }

        // Empty tag text is treated like null and not written, so on insert fav_channels stays
        // NULL.
        String tags = device.getTagsText();
        if (tags != null && !tags.isEmpty()) {
            values.put(DEVICE_COLUMNS[12], tags);
        }

        if (device.getLastUsedTime() != null) {
            values.put(DEVICE_COLUMNS[13], device.getLastUsedTime());
        }
        // Status and update count are written whatever their values, so the new row carries the
        // object's current sync state.
        values.put(DEVICE_COLUMNS[14], device.getSyncStatus());
        values.put(DEVICE_COLUMNS[15], device.getUpdateTimes());
        values.put(DEVICE_COLUMNS[16], device.getPulses());

        values.put(DEVICE_COLUMNS[17], device.getAcTags());
        values.put(DEVICE_COLUMNS[18], device.getRemoterId());

        SQLiteDatabase db = getWritableDatabase();
        Long index = db.insert(TABLE_DEVICE, null, values);

        db.close();

        // insert returns -1 on failure. The device's id is then left as it was, and false is
        // returned.
        if (index < 0) {
            update = false;
        } else {
            device.setId(index);
        }

        return update;
    }

    /**
     * Removes rows outright rather than marking them -1. With an id of 0 or more only that row
     * goes; otherwise every row with the same scene, type, brand and model is removed.
     */
    public void deleteDevice(Program device) {
        SQLiteDatabase db = getWritableDatabase();
        if (device.getId() >= 0) {
            String whereClause = DEVICE_COLUMNS[0] + "=?";
            String[] whereArgs = new String[]{device.getId().toString()};
            db.delete(TABLE_DEVICE, whereClause, whereArgs);
        } else {
            String whereClause = DEVICE_COLUMNS[1] + "=? and " +
                    DEVICE_COLUMNS[2] + "=? and " +
                    DEVICE_COLUMNS[3] + "=? and " +
                    DEVICE_COLUMNS[4] + "=?";
            String[] whereArgs = new String[]{device.getRoom(), device.getType(), device.getBrand(), device.getModel()};
            db.delete(TABLE_DEVICE, whereClause, whereArgs);
        }

        db.close();
    }

    /**
     * Type, brand and model are never written, so scene is the only key column this can change.
     * Unlike insertDevice, null pulses and null ac_tags leave the stored values in place.
     */
    public boolean updateDevice(Program device) {
        boolean update = true;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DEVICE_COLUMNS[1], device.getRoom());
        if (device.getDisplayName() != null) {
            values.put(DEVICE_COLUMNS[5], device.getDisplayName());
        }

        if (device.isValid()) {
            values.put(DEVICE_COLUMNS[6], device.getButtonNames());
            values.put(DEVICE_COLUMNS[7], device.getCustomNames());
            values.put(DEVICE_COLUMNS[8], device.getCodeSystems());
            values.put(DEVICE_COLUMNS[9], device.getCodes());
            values.put(DEVICE_COLUMNS[10], device.getButtonCount());
        }

        if (device.settingsToString() != null) {
            values.put(DEVICE_COLUMNS[11], device.settingsToString());
        }

        // Empty tag text is skipped here too, so clearing all tags in memory leaves the stored
        // fav_channels unchanged.
        String tags = device.getTagsText();
        if (tags != null && !tags.isEmpty()) {
            values.put(DEVICE_COLUMNS[12], tags);
        }

        if (device.getLastUsedTime() != null) {
            values.put(DEVICE_COLUMNS[13], device.getLastUsedTime());
        }
        values.put(DEVICE_COLUMNS[14], device.getSyncStatus());
        values.put(DEVICE_COLUMNS[15], device.getUpdateTimes());
        if (device.getPulses() != null) {
            values.put(DEVICE_COLUMNS[16], device.getPulses());
        }

        if (device.getAcTags() != null) {
            values.put(DEVICE_COLUMNS[17], device.getAcTags());
        }
        values.put(DEVICE_COLUMNS[18], device.getRemoterId());

        int count;
        // An id of 0 or more selects the by-id path, which changes at most one row; a negative id
        // falls back to the key match below.
        if (device.getId() >= 0) {
            String whereClause = DEVICE_COLUMNS[0] + "=?";
            String[] whereArgs = new String[]{device.getId().toString()};
            count = db.update(TABLE_DEVICE, values, whereClause, whereArgs);
        } else {
            // Without an id, rows are matched on scene, type, brand and model from getRoom,
            // getType, getBrand and getModel, so several rows may change.
            String whereClause = DEVICE_COLUMNS[1] + "=? and " +
                    DEVICE_COLUMNS[2] + "=? and " +
                    DEVICE_COLUMNS[3] + "=? and " +
                    DEVICE_COLUMNS[4] + "=?";
            String[] whereArgs = new String[]{device.getRoom(), device.getType(), device.getBrand(), device.getModel()};
            count = db.update(TABLE_DEVICE, values, whereClause, whereArgs);
        }

        //如果更新成功，则将UpdateTimes +1；而如果是更新失败，则该参数保持不变。
        if (count > 0) {
            // update_times is written as getUpdateTimes() unchanged. The in-memory count moves up by
            // one only when a row was updated.
            device.setUpdateTimes(device.getUpdateTimes() + 1);
        }

        db.close();

        // Zero rows updated, for example because of a stale id, gives false and leaves the
        // in-memory update count unchanged.
        if (count <= 0) {
            update = false;
        }

        return (update);
    }

    public boolean isMatched(String type, String brand) {
        boolean matched = false;

        return matched;
    }

    /**
     * Reads every activity row into a Scene and drops status -1 rows unless includeDeleted is set.
     * If nothing is left, it seeds three preset activities, inserts them and returns them. Because
     * the check runs after filtering, a table holding only deleted rows also triggers seeding when
     * includeDeleted is false.
     */
    public List<Scene> getActivities(boolean includeDeleted) {
        List<Scene> activities = new ArrayList<Scene>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_ACTIVITY, ACTIVITY_COLUMNS, null, null, null, null, null);

        int idIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[0]);
        int sceneIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[1]);
        int typeIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[2]);
        int nameIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[3]);

        int deviceIdIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[4]);
        int deviceUsedIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[5]);
        int buttonNameIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[6]);
        int customNameIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[7]);
        int settingIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[8]);
        int statusIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[9]);
        int updateTimesIndex = cursor.getColumnIndex(ACTIVITY_COLUMNS[10]);

        Long id;
        String scene, type, name;
        String devices, used, buttons, customs;
        String settings;
        int status, updateTimes;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            id = cursor.getLong(idIndex);
            scene = cursor.getString(sceneIndex);
            type = cursor.getString(typeIndex);
            name = cursor.getString(nameIndex);
            devices = cursor.getString(deviceIdIndex);
            used = cursor.getString(deviceUsedIndex);
            buttons = cursor.getString(buttonNameIndex);
            customs = cursor.getString(customNameIndex);
            settings = cursor.getString(settingIndex);
            status = cursor.getInt(statusIndex);
            updateTimes = cursor.getInt(updateTimesIndex);

            // The constructor takes the four list columns as stored text. Room, settings, sync
            // status and update count are applied afterwards.
            Scene activity = new Scene(type, name, devices, used, buttons, customs);
            activity.setId(id);
            activity.setRoomName(scene);
            activity.setSettingsText(settings);
            activity.setSyncStatus(status);
            activity.setUpdateTimes(updateTimes);

            activities.add(activity);
            cursor.moveToNext();
        }
        cursor.close();

        //获取未被隐藏的Activity。
        List<Scene> results = new ArrayList<Scene>();
        for (Scene activity : activities) {
            if (!includeDeleted && activity.getSyncStatus() == -1) {
                continue;
            }
            results.add(activity);
        }

        // Seed the default activities when none are stored, as added (1): the account has no copy yet.
        if (results.size() == 0) {
            // The three presets share one room name, an empty third argument and a two-slot device
            // array with both slots null. presetButtons and presetCustoms are parallel
            // '='-separated lists, and buttonCounts has one entry per button.
            Program device, device2;
            Program[] presetDevices;

            String presetButtons, presetCustoms;
            int[] buttonCounts;
            Scene activity;

            device = null;
            device2 = null;
            presetDevices = new Program[]{device, device2};

            presetButtons = new String("POWER=CH+=CH-=VOL+=VOL-=MUTE=UP=LEFT=OK=RIGHT=DOWN=INPUT=RETURN=HOME=MENU");
            presetCustoms = new String("电源 =频道+=频道-=音量+=音量-=静音=上=左=确定=右=下=INPUT=返回=主页=菜单");
            // Fifteen counts for the fifteen buttons. The second preset's array differs from this
            // one only in its first entry, 3 instead of 1.
            buttonCounts = new int[]{1, 2, 2, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2, 2, 2};
            activity = new Scene("客厅", "Watch TV", "", presetDevices, buttonCounts, presetButtons, presetCustoms);
            // Sync status 1 is set before insertion so the seeded row is stored with it.
            // insertActivity then gives the object its row id.
            activity.setSyncStatus(1);
            insertActivity(activity);
            results.add(activity);

            device = null;
            device2 = null;
            presetDevices = new Program[]{device, device2};

            presetButtons = new String("POWER=CH+=CH-=VOL+=VOL-=MUTE=UP=LEFT=OK=RIGHT=DOWN=INPUT=RETURN=HOME=MENU");
            presetCustoms = new String("电源 =频道+=频道-=音量+=音量-=静音=上=左=确定=右=下=INPUT=返回=主页=菜单");
            buttonCounts = new int[]{3, 2, 2, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2, 2, 2};
            activity = new Scene("客厅", "Online Video", "", presetDevices, buttonCounts, presetButtons, presetCustoms);
            activity.setSyncStatus(1);
            insertActivity(activity);
            results.add(activity);

            device = null;
            device2 = null;
            presetDevices = new Program[]{device, device2};

            // Twenty buttons: the fifteen of the other presets, plus EJECT, YELLOW, STOP, REWIND
            // and FORWARD placed before RETURN. In the custom list, PLAY sits in the slot where
            // the names list has YELLOW.
            presetButtons = new String("POWER=CH+=CH-=VOL+=VOL-=MUTE=UP=LEFT=OK=RIGHT=DOWN=INPUT=EJECT=YELLOW=STOP=REWIND=FORWARD=RETURN=HOME=MENU");
            presetCustoms = new String("电源 =频道+=频道-=音量+=音量-=静音=上=左=确定=右=下=INPUT=EJECT=PLAY=STOP=REWIND=FORWARD=返回=主页=菜单");
            // Twenty entries, one per button of this preset.
            buttonCounts = new int[]{3, 2, 2, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2, 2, 2, 2, 2, 2, 2, 2};
            activity = new Scene("客厅", "Watch Disk", "", presetDevices, buttonCounts, presetButtons, presetCustoms);
            activity.setSyncStatus(1);
            insertActivity(activity);
            results.add(activity);
        }

        db.close();

        return results;
    }

    /**
     * Writes every column except the id, nulls included. On success the new row id is stored in
     * the Scene; a -1 from insert leaves the id untouched and returns false.
     */
    public boolean insertActivity(Scene activity) {
        boolean update = true;

        ContentValues values = new ContentValues();
        values.put(ACTIVITY_COLUMNS[1], activity.getRoomName());
        values.put(ACTIVITY_COLUMNS[2], activity.getActivityType());
        values.put(ACTIVITY_COLUMNS[3], activity.getName());
        values.put(ACTIVITY_COLUMNS[4], activity.getDeviceIds());
        values.put(ACTIVITY_COLUMNS[5], activity.getDeviceUseds());
        values.put(ACTIVITY_COLUMNS[6], activity.getButtonNames());
        values.put(ACTIVITY_COLUMNS[7], activity.getCustomNames());
        values.put(ACTIVITY_COLUMNS[8], activity.getSettingsText());
        values.put(ACTIVITY_COLUMNS[9], activity.getSyncStatus());
        values.put(ACTIVITY_COLUMNS[10], activity.getUpdateTimes());

        SQLiteDatabase db = getWritableDatabase();
        Long index = db.insert(TABLE_ACTIVITY, null, values);

        db.close();

        if (index < 0) {
            update = false;
        } else {
            activity.setId(index);
        }

        return update;
    }

    /**
     * Writes the name only when it is non-null and never writes scene, type or button_names, so
     * those keep their stored values. Device ids, device_useds, custom names, settings, status and
     * count are overwritten.
     */
    public boolean updateActivity(Scene activity) {
        boolean update = true;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        if (activity.getName() != null) {
            values.put(ACTIVITY_COLUMNS[3], activity.getName());
        }

        values.put(ACTIVITY_COLUMNS[4], activity.getDeviceIds());
        values.put(ACTIVITY_COLUMNS[5], activity.getDeviceUseds());
        values.put(ACTIVITY_COLUMNS[7], activity.getCustomNames());
        values.put(ACTIVITY_COLUMNS[8], activity.getSettingsText());
        values.put(ACTIVITY_COLUMNS[9], activity.getSyncStatus());
        // As in updateDevice, the count is stored unchanged and the object moves up by one only
        // when a row was updated, so a row written after a push keeps the revision the server holds.
        values.put(ACTIVITY_COLUMNS[10], activity.getUpdateTimes());

        int count;
        // An id of 0 or more updates that row only. Otherwise every row with the same room name
        // and activity type is updated.
        if (activity.getId() >= 0) {
            String whereClause = ACTIVITY_COLUMNS[0] + "=?";
            String[] whereArgs = new String[]{activity.getId().toString()};
            count = db.update(TABLE_ACTIVITY, values, whereClause, whereArgs);
        } else {
            String whereClause = ACTIVITY_COLUMNS[1] + "=? and " +
                    ACTIVITY_COLUMNS[2] + "=?";
            String[] whereArgs = new String[]{activity.getRoomName(), activity.getActivityType()};
            count = db.update(TABLE_ACTIVITY, values, whereClause, whereArgs);
        }

        if (count > 0) {
            activity.setUpdateTimes(activity.getUpdateTimes() + 1);
        }

        db.close();

        if (count <= 0) {
            update = false;
        }

        return update;
    }

    /**
     * Removes rows outright. Without an id, every activity sharing the room name and type is
     * removed.
     */
    public void deleteActivity(Scene activity) {
        SQLiteDatabase db = getWritableDatabase();
        if (activity.getId() >= 0) {
            String whereClause = ACTIVITY_COLUMNS[0] + "=?";
            String[] whereArgs = new String[]{activity.getId().toString()};
            db.delete(TABLE_ACTIVITY, whereClause, whereArgs);
        } else {
            String whereClause = ACTIVITY_COLUMNS[1] + "=? and " +
                    ACTIVITY_COLUMNS[2] + "=?";
            String[] whereArgs = new String[]{activity.getRoomName(), activity.getActivityType()};
            db.delete(TABLE_ACTIVITY, whereClause, whereArgs);
        }

        db.close();
    }

    /**
     * Empties the activity table in one statement. The next getActivities call then finds no rows
     * and seeds the three presets again.
     */
    public void deleteAllActivities() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "delete from " + TABLE_ACTIVITY + ";";
        db.execSQL(sql);

        db.close();
    }

    /**
     * Builds one Device per row from type, brand and the two picture ids. The cursor stays open
     * for the caller to close.
     */
    private List<Device> readPhotoRequests(Cursor cursor) {
        List<Device> requests = new ArrayList<Device>();

        int idIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[0]);
        int typeIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[1]);
        int brandIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[2]);
        int picId1Index = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[3]);
        int picId2Index = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[4]);

        int modelIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[5]);
        int buttonNamesIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[6]);
        int customNamesIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[7]);

        int acTagIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[8]);
        int remoterIdIndex = cursor.getColumnIndex(PHOTO_REQUEST_COLUMNS[9]);

        Long id, picId1, picId2;
        String type, brand, model, buttonNames, customNames, tags;
        int remoterId;

        ChannelProgram remoter;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            id = cursor.getLong(idIndex);
            type = cursor.getString(typeIndex);
            brand = cursor.getString(brandIndex);
            picId1 = cursor.getLong(picId1Index);
            picId2 = cursor.getLong(picId2Index);

            remoter = null;
            // A remoter is attached only when model, buttons and settings are all non-NULL;
            // ac_tags may still be NULL and is passed on unchanged. Rows written only by
            // insertPhotoRequest fail this test and get a null owner.
            if (!cursor.isNull(modelIndex) && !cursor.isNull(buttonNamesIndex) && !cursor.isNull(customNamesIndex)) {
                model = cursor.getString(modelIndex);
                buttonNames = cursor.getString(buttonNamesIndex);
                customNames = cursor.getString(customNamesIndex);
                tags = cursor.getString(acTagIndex);
                remoterId = cursor.getInt(remoterIdIndex);

                remoter = new ChannelProgram(type, brand, model, buttonNames, customNames, tags, remoterId);
            }

            Device request = new Device(type, brand, picId1, picId2);
            request.setRowId(id);
            request.setOwner(remoter);

            requests.add(request);
            cursor.moveToNext();
        }

        return requests;
    }

    /**
     * Returns every request, owned or not, in table order.
     */
    public List<Device> getPhotoRequests() {
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_PHOTO_REQUEST, PHOTO_REQUEST_COLUMNS, null, null, null, null, null);
        List<Device> results = readPhotoRequests(cursor);
        cursor.close();

        db.close();

        return results;
    }

    /**
     * With owned null, everything is returned; true keeps only requests with an owner, false only
     * those without. For rows [owned, unowned, owned] and owned false, the result is the single
     * unowned request.
     */
    public List<Device> getPhotoRequestsFiltered(Boolean owned) {
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_PHOTO_REQUEST, PHOTO_REQUEST_COLUMNS, null, null, null, null, null);
        List<Device> results = readPhotoRequests(cursor);
        cursor.close();

        db.close();

        if (owned != null) {
            Device request;
            // Walks from the end so that removing index i does not shift entries that have not
            // been visited yet.
            for (int i = results.size() - 1; i >= 0; --i) {
                request = results.get(i);
                if (owned) {
                    if (request.getOwner() == null) {
                        results.remove(i);
                    }
                } else {
                    if (request.getOwner() != null) {
                        results.remove(i);
                    }
                }
            }
        }

        return results;
    }

    /**
     * Only type, brand and the two picture ids are written. The remoter columns stay NULL, so the
     * request reads back without an owner.
     */
    public boolean insertPhotoRequest(Device request) {
        boolean update = true;

        ContentValues values = new ContentValues();
        values.put(PHOTO_REQUEST_COLUMNS[1], request.getType());
        values.put(PHOTO_REQUEST_COLUMNS[2], request.getBrand());
        values.put(PHOTO_REQUEST_COLUMNS[3], request.getPicId1());
        values.put(PHOTO_REQUEST_COLUMNS[4], request.getPicId2());

        SQLiteDatabase db = getWritableDatabase();
        Long index = db.insert(TABLE_PHOTO_REQUEST, null, values);

        db.close();

        if (index < 0) {
            update = false;
        } else {
            request.setRowId(index);
        }

        return update;
    }

    /**
     * Copies the owner's remoter fields into the request's row and returns whether any row
     * changed. With no owner, nothing is opened or written and false is returned.
     */
    public boolean updateRemoter(Device request) {
        boolean update = false;

        ContentValues values = new ContentValues();
        ChannelProgram remoter = request.getOwner();
        if (remoter != null) {
            values.put(PHOTO_REQUEST_COLUMNS[1], remoter.getType());
            // The brand column receives the remoter's display name, so readPhotoRequests later
            // reads that name back as the brand.
            values.put(PHOTO_REQUEST_COLUMNS[2], remoter.getDisplayName());
            values.put(PHOTO_REQUEST_COLUMNS[5], remoter.getModel());
            // Null buttons, settings and tags are stored as empty text rather than NULL. That
            // keeps readPhotoRequests' non-NULL test passing for buttons and settings, so the
            // request reads back with an owner as long as the model is not null.
            if (remoter.getRawInfo() != null) {
                values.put(PHOTO_REQUEST_COLUMNS[6], remoter.getRawInfo());
            } else {
                values.put(PHOTO_REQUEST_COLUMNS[6], "");
            }

            if (remoter.getSettings() != null) {
                values.put(PHOTO_REQUEST_COLUMNS[7], remoter.getSettings());
            } else {
                values.put(PHOTO_REQUEST_COLUMNS[7], "");
            }

            if (remoter.getTags() != null) {
                values.put(PHOTO_REQUEST_COLUMNS[8], remoter.getTags());
            } else {
                values.put(PHOTO_REQUEST_COLUMNS[8], "");
            }

            values.put(PHOTO_REQUEST_COLUMNS[9], remoter.getRemoterId());

            SQLiteDatabase db = getWritableDatabase();

            int count;
            if (request.getRowId() >= 0) {
                String whereClause = PHOTO_REQUEST_COLUMNS[0] + "=?";
                String[] whereArgs = new String[]{request.getRowId().toString()};
                count = db.update(TABLE_PHOTO_REQUEST, values, whereClause, whereArgs);
            } else {
                // Without a row id, requests are matched on both picture ids, so requests
                // sharing both ids are updated together.
                String whereClause = PHOTO_REQUEST_COLUMNS[3] + "=? and " +
                        PHOTO_REQUEST_COLUMNS[4] + "=?";
                String[] whereArgs = new String[]{request.getPicId1().toString(), request.getPicId2().toString()};
                count = db.update(TABLE_PHOTO_REQUEST, values, whereClause, whereArgs);
            }

            db.close();

            // count is the number of rows changed. A stale row id or unmatched picture ids give 0
            // and therefore false.
            update = count > 0;
        }

        return update;
    }

    /**
     * Uses the same two-way match as updateRemoter: by row id when it is 0 or more, otherwise by
     * both picture ids.
     */
    public void deletePhotoRequest(Device request) {
        SQLiteDatabase db = getWritableDatabase();

        if (request.getRowId() >= 0) {
            String whereClause = PHOTO_REQUEST_COLUMNS[0] + "=?";
            String[] whereArgs = new String[]{request.getRowId().toString()};
            db.delete(TABLE_PHOTO_REQUEST, whereClause, whereArgs);
        } else {
            String whereClause = PHOTO_REQUEST_COLUMNS[3] + "=? and " +
                    PHOTO_REQUEST_COLUMNS[4] + "=?";
            // Without a row id, every request with the same two picture ids is removed.
            String[] whereArgs = new String[]{request.getPicId1().toString(), request.getPicId2().toString()};
            db.delete(TABLE_PHOTO_REQUEST, whereClause, whereArgs);
        }

        db.close();
    }

    /**
     * Columns map onto RemoteKeyEntry fields: friend_name to friendName, time and message to the
     * fields of the same name, and the "1"/"0" flag to enabled.
     */
    private List<RemoteKeyEntry> readChats(Cursor cursor) {
        List<RemoteKeyEntry> chats = new ArrayList<RemoteKeyEntry>();

        int nameIndex = cursor.getColumnIndex(CHATTING_COLUMNS[1]);
        int timeIndex = cursor.getColumnIndex(CHATTING_COLUMNS[2]);
        int messageIndex = cursor.getColumnIndex(CHATTING_COLUMNS[3]);
        int flagIndex = cursor.getColumnIndex(CHATTING_COLUMNS[4]);
        String name, time, message, flag;
        RemoteKeyEntry entry;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            name = cursor.getString(nameIndex);
            time = cursor.getString(timeIndex);
            message = cursor.getString(messageIndex);
            flag = cursor.getString(flagIndex);
            entry = new RemoteKeyEntry();
            entry.setFriendName(name);
            entry.setTime(time);
            entry.setMessage(message);
            // Any flag other than exactly "1", including "0", makes the entry disabled.
            if (flag.equals("1")) {
                entry.setEnabled(true);
            } else {
                entry.setEnabled(false);
            }
            chats.add(entry);
            cursor.moveToNext();
        }

        return chats;
    }

    /**
     * Appends a row without checking for duplicates. The new row id is discarded; only success or
     * failure is returned.
     */
    public boolean insertChat(RemoteKeyEntry entry) {
        boolean update = true;

        ContentValues values = new ContentValues();
        values.put(CHATTING_COLUMNS[1], entry.getFriendName());
        values.put(CHATTING_COLUMNS[2], entry.getTime());
        values.put(CHATTING_COLUMNS[3], entry.getMessage());
        if (entry.isEnabled() == true) {
            values.put(CHATTING_COLUMNS[4], "1");
        } else {
            values.put(CHATTING_COLUMNS[4], "0");
        }

        SQLiteDatabase db = getWritableDatabase();
        Long index = db.insert(TABLE_CHATTING, null, values);

        db.close();

        if (index < 0) {
            update = false;
        }

        return update;
    }

    /**
     * Returns every message with this friend name in table order, with times left as stored.
     */
    public List<RemoteKeyEntry> getChats(String name) {
        List<RemoteKeyEntry> chats;

        SQLiteDatabase db = getWritableDatabase();
        String whereClause = CHATTING_COLUMNS[1] + "=?";
        String[] whereArgs = new String[]{name};
        Cursor cursor = db.query(TABLE_CHATTING, CHATTING_COLUMNS, whereClause, whereArgs, null, null, null);
        chats = readChats(cursor);
        cursor.close();

        db.close();

        return chats;
    }

    /**
     * Runs the same friend-name query as getChats, then post-processes the list. The entries
     * returned are the objects readChats built, with their time field rewritten in place.
     */
    public List<RemoteKeyEntry> getChatsWithTime(String name) {
        List<RemoteKeyEntry> chats;
        List<RemoteKeyEntry> results = new ArrayList<RemoteKeyEntry>();

        SQLiteDatabase db = getWritableDatabase();
        String whereClause = CHATTING_COLUMNS[1] + "=?";
        String[] whereArgs = new String[]{name};
        Cursor cursor = db.query(TABLE_CHATTING, CHATTING_COLUMNS, whereClause, whereArgs, null, null, null);
        chats = readChats(cursor);
        cursor.close();

        RemoteKeyEntry entry;
        for (int i = 0; i < chats.size(); i++) {
            entry = chats.get(i);

            // Only times exactly 14 characters long are formatted and returned; other rows are
            // left out. The formatted text replaces the entry's time value.
            if (entry.getTime().length() != 14) {
                continue; //Skip 脏数据。
            }

            entry.setTime(DateUtil.formatTimestamp(entry.getTime()));

            results.add(entry);
        }

        db.close();

        return results;
    }

    /**
     * Matches on all four stored values, flag included, so every identical copy is removed at
     * once. The time must be the stored text: an entry whose time was rewritten by
     * getChatsWithTime matches no row.
     */
    public void deleteChat(RemoteKeyEntry entry) {
        SQLiteDatabase db = getWritableDatabase();

        //注意：value必须String类型传递。
        String whereClause, value;
        String[] whereArgs;

        whereClause = CHATTING_COLUMNS[1] + "=? and " +
                CHATTING_COLUMNS[2] + "=? and " +
                CHATTING_COLUMNS[3] + "=? and " +
                CHATTING_COLUMNS[4] + "=?";
        if (entry.isEnabled()) {
            value = "1";
        } else {
            value = "0";
        }

        whereArgs = new String[]{entry.getFriendName(), entry.getTime(), entry.getMessage(), value};
        db.delete(TABLE_CHATTING, whereClause, whereArgs);

        db.close();
    }

    /**
     * This is an insert-or-update keyed on the first six alarm columns. SystemSettings getters map
     * by position: device, channelName and programName go to device, channel and program;
     * dayOfMonth, hourOfDay and minute go to day_of_month, hour_of_day and minute. On a match, the
     * last three columns are overwritten.
     */
    public void saveAlarm(SystemSettings alarm) {

        SQLiteDatabase db = getWritableDatabase();

        String whereClause = ALARM_COLUMNS[1] + "=? and " +
                ALARM_COLUMNS[2] + "=? and " +
                ALARM_COLUMNS[3] + "=? and " +
                ALARM_COLUMNS[4] + "=? and " +
                ALARM_COLUMNS[5] + "=? and " +
                ALARM_COLUMNS[6] + "=?";

        // The numeric key parts are bound as text. The int columns' affinity converts them for the
        // comparison, so "7" matches a stored 7.
        String[] whereArgs = new String[]{
                alarm.getDevice(), alarm.getChannelName(), alarm.getProgramName(),
                String.valueOf(alarm.getDayOfMonth()), String.valueOf(alarm.getHourOfDay()), String.valueOf(alarm.getMinute())
        };

        // The cursor is used only for its row count, which decides between insert and update.
        Cursor cursor = db.query(TABLE_ALARM, ALARM_COLUMNS, whereClause, whereArgs, null, null, null);

        ContentValues values = new ContentValues();
        values.put(ALARM_COLUMNS[1], alarm.getDevice());
        values.put(ALARM_COLUMNS[2], alarm.getChannelName());
        values.put(ALARM_COLUMNS[3], alarm.getProgramName());
        values.put(ALARM_COLUMNS[4], alarm.getDayOfMonth());
        values.put(ALARM_COLUMNS[5], alarm.getHourOfDay());
        values.put(ALARM_COLUMNS[6], alarm.getMinute());

        values.put(ALARM_COLUMNS[7], alarm.getEndHourOfDay());
        values.put(ALARM_COLUMNS[8], alarm.getEndMinute());

        values.put(ALARM_COLUMNS[9], alarm.getForeMinute());

        // With no match, a new row is inserted. With one or more matches, all of them get the new
        // end hour, end minute and fore minute; the key columns are rewritten with the values they
        // already hold.
        if (cursor.getCount() == 0) {
            db.insert(TABLE_ALARM, null, values);
        } else {
            db.update(TABLE_ALARM, values, whereClause, whereArgs);
        }
        cursor.close();

        db.close();
    }

    /**
     * Reads each row into a ClockAlarm without its id. The cursor stays open; the caller closes
     * it.
     */
    private List<ClockAlarm> readAlarms(Cursor cursor) {
        List<ClockAlarm> alarms = new ArrayList<ClockAlarm>();

        int deviceIndex = cursor.getColumnIndex(ALARM_COLUMNS[1]);
        int channelIndex = cursor.getColumnIndex(ALARM_COLUMNS[2]);
        int programIndex = cursor.getColumnIndex(ALARM_COLUMNS[3]);

        int dayIndex = cursor.getColumnIndex(ALARM_COLUMNS[4]);
        int hourIndex = cursor.getColumnIndex(ALARM_COLUMNS[5]);
        int minuteIndex = cursor.getColumnIndex(ALARM_COLUMNS[6]);
        int endHourIndex = cursor.getColumnIndex(ALARM_COLUMNS[7]);
        int endMinuteIndex = cursor.getColumnIndex(ALARM_COLUMNS[8]);
        int foreIndex = cursor.getColumnIndex(ALARM_COLUMNS[9]);

        String device, channel, program;
        int day, hour, minute, endHour, endMinute, fore;
        ClockAlarm alarm;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            device = cursor.getString(deviceIndex);
            channel = cursor.getString(channelIndex);
            program = cursor.getString(programIndex);
            day = cursor.getInt(dayIndex);
            hour = cursor.getInt(hourIndex);
            minute = cursor.getInt(minuteIndex);
            endHour = cursor.getInt(endHourIndex);
            endMinute = cursor.getInt(endMinuteIndex);
            fore = cursor.getInt(foreIndex);

            alarm = new ClockAlarm();
            alarm.setDevice(device);
            alarm.setChannelName(channel);
            alarm.setProgramName(program);

            alarm.setDayOfMonth(day);
            alarm.setHourOfDay(hour);
            alarm.setMinute(minute);
            alarm.setEndHourOfDay(endHour);
            alarm.setEndMinute(endMinute);
            alarm.setForeMinute(fore);

            alarms.add(alarm);

            cursor.moveToNext();
        }

        return alarms;
    }

    /**
     * Returns all alarms in table order; expired ones stay in the list until removeExpiredAlarms
     * has run.
     */
    public List<ClockAlarm> getAlarms() {
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_ALARM, ALARM_COLUMNS, null, null, null, null, null);
        List<ClockAlarm> alarms = readAlarms(cursor);
        cursor.close();

        return alarms;
    }

    /**
     * For each row, takes the current date, replaces day of month, hour and minute with the stored
     * ones, zeroes the seconds, and deletes the row if that moment has passed. With now on the
     * 20th at 10:00, a row for the 15th at 08:30 is deleted and a row for the 25th at 09:00 is
     * kept.
     */
    public void removeExpiredAlarms() {
        Calendar time = Calendar.getInstance();

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_ALARM, ALARM_COLUMNS, null, null, null, null, null);

        int deviceIndex = cursor.getColumnIndex(ALARM_COLUMNS[1]);
        int channelIndex = cursor.getColumnIndex(ALARM_COLUMNS[2]);
        int programIndex = cursor.getColumnIndex(ALARM_COLUMNS[3]);

        int dayIndex = cursor.getColumnIndex(ALARM_COLUMNS[4]);
        int hourIndex = cursor.getColumnIndex(ALARM_COLUMNS[5]);
        int minuteIndex = cursor.getColumnIndex(ALARM_COLUMNS[6]);
        int endHourIndex = cursor.getColumnIndex(ALARM_COLUMNS[7]);
        int endMinuteIndex = cursor.getColumnIndex(ALARM_COLUMNS[8]);
        int foreIndex = cursor.getColumnIndex(ALARM_COLUMNS[9]);

        String device, channel, program;
        int day, hour, minute, endHour, endMinute, fore;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            device = cursor.getString(deviceIndex);
            channel = cursor.getString(channelIndex);
            program = cursor.getString(programIndex);
            day = cursor.getInt(dayIndex);
            hour = cursor.getInt(hourIndex);
            minute = cursor.getInt(minuteIndex);
            endHour = cursor.getInt(endHourIndex);
            endMinute = cursor.getInt(endMinuteIndex);
            fore = cursor.getInt(foreIndex);

            // Resetting to now for each row stops the previous row's fields from carrying over.
            // Month and year come from the current time. Calendar is lenient by default, so day 31
            // in a 30-day month rolls into the next month.
            time.setTimeInMillis(System.currentTimeMillis());
            time.set(Calendar.DAY_OF_MONTH, day);
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);

            if (time.getTimeInMillis() < System.currentTimeMillis()) {
                // The delete matches all nine value columns rather than the id, so identical
                // duplicate rows are removed together.
                String whereClause = ALARM_COLUMNS[1] + "=? and " +
                        ALARM_COLUMNS[2] + "=? and " +
                        ALARM_COLUMNS[3] + "=? and " +
                        ALARM_COLUMNS[4] + "=? and " +
                        ALARM_COLUMNS[5] + "=? and " +
                        ALARM_COLUMNS[6] + "=? and " +
                        ALARM_COLUMNS[7] + "=? and " +
                        ALARM_COLUMNS[8] + "=? and " +
                        ALARM_COLUMNS[9] + "=?";
                String[] whereArgs = new String[]{
                        device, channel, program,
                        String.valueOf(day), String.valueOf(hour), String.valueOf(minute),
                        String.valueOf(endHour), String.valueOf(endMinute), String.valueOf(fore),
                };

                db.delete(TABLE_ALARM, whereClause, whereArgs);
            }

            cursor.moveToNext();
        }
        cursor.close();

        db.close();
    }
    /**
     * Refuses the change when a row already holds the same eight values (valid excluded),
     * returning false without writing. That includes the clock's own row when only valid differs.
     * Otherwise it overwrites the row with the clock's id.
     */
    public boolean updateClock(ChannelRecord clock) {

        SQLiteDatabase db = getWritableDatabase();

        String whereClause = CLOCK_COLUMNS[1] + "=? and " +
                CLOCK_COLUMNS[2] + "=? and " +
                CLOCK_COLUMNS[3] + "=? and " +
                CLOCK_COLUMNS[4] + "=? and " +
                CLOCK_COLUMNS[5] + "=? and " +
                CLOCK_COLUMNS[6] + "=? and " +
                CLOCK_COLUMNS[7] + "=? and " +
                CLOCK_COLUMNS[9] + "=?";

        // deviceId and repeatValid are bound as text; the integer affinity of their columns lets
        // "3" match a stored 3.
        String[] whereArgs = new String[]{
                String.valueOf(clock.getDeviceId()), clock.getAttr(), clock.getAttrType(),
                clock.getAttrValue(), clock.getTargetTime(), clock.getRepeatDaysOfWeek(),
                String.valueOf(clock.getRepeatValid()), clock.getNote()
        };
        //看看有没有重复的
        Cursor cursor = db.query(TABLE_CLOCK, CLOCK_COLUMNS, whereClause, whereArgs, null, null, null);

        if (cursor.getCount()>=1) {
            //有重复数据，放弃更新。
            cursor.close();
            return false;
        }
        cursor.close();

        // The duplicate check above uses content columns, but the write goes by id, so only the
        // row with clock.getId() changes. The method returns true even when no row has that id.
        String whereClause2 = CLOCK_COLUMNS[0] + "=?";

        String[] whereArgs2 = new String[]{
                String.valueOf(clock.getId())
        };

        ContentValues values = new ContentValues();
        // ChannelRecord fields map by position onto the clock columns of the same names, deviceId
        // through note. saveClock, deleteClock and findClock depend on the same
        // order.
        values.put(CLOCK_COLUMNS[1], clock.getDeviceId());
        values.put(CLOCK_COLUMNS[2], clock.getAttr());
        values.put(CLOCK_COLUMNS[3], clock.getAttrType());
        values.put(CLOCK_COLUMNS[4], clock.getAttrValue());
        values.put(CLOCK_COLUMNS[5], clock.getTargetTime());
        values.put(CLOCK_COLUMNS[6], clock.getRepeatDaysOfWeek());
        values.put(CLOCK_COLUMNS[7], clock.getRepeatValid());
        values.put(CLOCK_COLUMNS[8], clock.getValid());
        values.put(CLOCK_COLUMNS[9], clock.getNote());

        db.update(TABLE_CLOCK, values, whereClause2, whereArgs2);

        db.close();
        return true;

    }

    /**
     * This is an insert-or-update keyed on eight columns; valid (index 8) is left out. On a match,
     * every matching row is updated and the clock takes the id of the first match.
     */
    public boolean saveClock(ChannelRecord clock) {
        SQLiteDatabase db = getWritableDatabase();

        String whereClause = CLOCK_COLUMNS[1] + "=? and " +
                CLOCK_COLUMNS[2] + "=? and " +
                CLOCK_COLUMNS[3] + "=? and " +
                CLOCK_COLUMNS[4] + "=? and " +
                CLOCK_COLUMNS[5] + "=? and " +
                CLOCK_COLUMNS[6] + "=? and " +
                CLOCK_COLUMNS[7] + "=? and " +
                CLOCK_COLUMNS[9] + "=?";

        String[] whereArgs = new String[]{
                String.valueOf(clock.getDeviceId()), clock.getAttr(), clock.getAttrType(),
                clock.getAttrValue(), clock.getTargetTime(), clock.getRepeatDaysOfWeek(),
                String.valueOf(clock.getRepeatValid()), clock.getNote()
        };
        //看看有没有重复的
        Cursor cursor = db.query(TABLE_CLOCK, CLOCK_COLUMNS, whereClause, whereArgs, null, null, null);

        ContentValues values = new ContentValues();
        values.put(CLOCK_COLUMNS[1], clock.getDeviceId());
        values.put(CLOCK_COLUMNS[2], clock.getAttr());
        values.put(CLOCK_COLUMNS[3], clock.getAttrType());
        values.put(CLOCK_COLUMNS[4], clock.getAttrValue());
        values.put(CLOCK_COLUMNS[5], clock.getTargetTime());
        values.put(CLOCK_COLUMNS[6], clock.getRepeatDaysOfWeek());
        values.put(CLOCK_COLUMNS[7], clock.getRepeatValid());
        values.put(CLOCK_COLUMNS[8], clock.getValid());
        values.put(CLOCK_COLUMNS[9], clock.getNote());

        if (cursor.getCount() == 0) {
            // insert returns -1 on failure, and that -1 becomes the clock's id.
            clock.setId(db.insert(TABLE_CLOCK, null, values));

        } else {
            cursor.moveToFirst();
            // Index 0 is the id because the query projects CLOCK_COLUMNS, whose first entry is id.
            clock.setId(cursor.getLong(0));
            // The update reuses the match clause, so valid is the only column whose value can
            // change. The other eight are rewritten with equal values.
            db.update(TABLE_CLOCK, values, whereClause, whereArgs);
            Log.e("DATABASE", clock.getId().toString());
        }
        cursor.close();

        db.close();
        return true;
    }

    /**
     * Deletes only when the clock's id is 0 or more, but the delete matches all nine value columns
     * rather than the id, so every identical row goes. The id is then set to -1, so a second call
     * with the same object returns false.
     */
    public boolean deleteClock(ChannelRecord clock) {
        boolean result = true;

        SQLiteDatabase db = getWritableDatabase();

        if (clock.getId() >= 0) {
            String whereClause = CLOCK_COLUMNS[1] + "=? and " +
                    CLOCK_COLUMNS[2] + "=? and " +
                    CLOCK_COLUMNS[3] + "=? and " +
                    CLOCK_COLUMNS[4] + "=? and " +
                    CLOCK_COLUMNS[5] + "=? and " +
                    CLOCK_COLUMNS[6] + "=? and " +
                    CLOCK_COLUMNS[7] + "=? and " +
                    CLOCK_COLUMNS[8] + "=? and " +
                    CLOCK_COLUMNS[9] + "=?";

            String[] whereArgs = new String[]{
                    String.valueOf(clock.getDeviceId()), clock.getAttr(), clock.getAttrType(),
                    clock.getAttrValue(), clock.getTargetTime(), clock.getRepeatDaysOfWeek(),
                    String.valueOf(clock.getRepeatValid()), String.valueOf(clock.getValid()),
                    clock.getNote()
            };
            db.delete(TABLE_CLOCK, whereClause, whereArgs);
            clock.setId(Long.valueOf(-1));
            db.close();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Builds a ChannelRecord, id included, only when exactly one row matches all nine values. No
     * match and duplicate rows both give null.
     */
    public ChannelRecord findClock(Settings2 clock) {
        ChannelRecord result = null;

        SQLiteDatabase db = getWritableDatabase();

        String whereClause = CLOCK_COLUMNS[1] + "=? and " +
                CLOCK_COLUMNS[2] + "=? and " +
                CLOCK_COLUMNS[3] + "=? and " +
                CLOCK_COLUMNS[4] + "=? and " +
                CLOCK_COLUMNS[5] + "=? and " +
                CLOCK_COLUMNS[6] + "=? and " +
                CLOCK_COLUMNS[7] + "=? and " +
                CLOCK_COLUMNS[8] + "=? and " +
                CLOCK_COLUMNS[9] + "=?";
        // Settings2 getters are named after the columns they map onto by position: deviceId, attr,
        // attrType, attrValue, targetTime, repeatDaysOfWeek, repeatValid, valid and note. The same
        // order is used in readClocks and getClocksByDevice.
        String[] whereArgs = new String[]{
                String.valueOf(clock.getDeviceId()), clock.getAttr(),
                clock.getAttrType(), clock.getAttrValue(), clock.getTargetTime(),clock.getRepeatDaysOfWeek(),
                String.valueOf(clock.getRepeatValid()), String.valueOf(clock.getValid()),
                clock.getNote()
        };
        Cursor cursor = db.query(TABLE_CLOCK, CLOCK_COLUMNS, whereClause, whereArgs, null, null, null);

        if(cursor.getCount() != 1) {
            cursor.close();
            return result;
        } else {
            result = new ChannelRecord();
        }
        int idIndex = cursor.getColumnIndex(CLOCK_COLUMNS[0]);
        int deviceIdIndex = cursor.getColumnIndex(CLOCK_COLUMNS[1]);
        int attrIndex = cursor.getColumnIndex(CLOCK_COLUMNS[2]);
        int attrTypeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[3]);
        int attrValueIndex = cursor.getColumnIndex(CLOCK_COLUMNS[4]);
        int targetTimeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[5]);
        int repeatDaysOfWeekIndex = cursor.getColumnIndex(CLOCK_COLUMNS[6]);
        int repeatValidIndex = cursor.getColumnIndex(CLOCK_COLUMNS[7]);
        int validIndex = cursor.getColumnIndex(CLOCK_COLUMNS[8]);
        int noteIndex = cursor.getColumnIndex(CLOCK_COLUMNS[9]);

        cursor.moveToFirst();

        result.setId(cursor.getLong(idIndex));
        result.setDeviceId(cursor.getInt(deviceIdIndex));
        result.setAttr(cursor.getString(attrIndex));
        result.setAttrType(cursor.getString(attrTypeIndex));
        result.setAttrValue(cursor.getString(attrValueIndex));
        result.setTargetTime(cursor.getString(targetTimeIndex));
        result.setRepeatDaysOfWeek(cursor.getString(repeatDaysOfWeekIndex));
        result.setRepeatValid(cursor.getInt(repeatValidIndex));
        result.setValid(cursor.getInt(validIndex));
        result.setNote(cursor.getString(noteIndex));
        cursor.close();

        return result;
    }

    /**
     * Ids are not read, so the returned Settings2 objects carry none. The cursor stays open for
     * the caller to close.
     */
    public List<Settings2> readClocks(Cursor cursor) {
        List<Settings2> clocks = new ArrayList<Settings2>();

        int deviceIdIndex = cursor.getColumnIndex(CLOCK_COLUMNS[1]);
        int attrIndex = cursor.getColumnIndex(CLOCK_COLUMNS[2]);
        int attrTypeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[3]);
        int attrValueIndex = cursor.getColumnIndex(CLOCK_COLUMNS[4]);
        int targetTimeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[5]);
        int repeatDaysOfWeekIndex = cursor.getColumnIndex(CLOCK_COLUMNS[6]);
        int repeatValidIndex = cursor.getColumnIndex(CLOCK_COLUMNS[7]);
        int validIndex = cursor.getColumnIndex(CLOCK_COLUMNS[8]);
        int noteIndex = cursor.getColumnIndex(CLOCK_COLUMNS[9]);

        int deviceId, repeatValid, valid;
        String attr, attrType, attrValue, targetTime, repeatDaysOfWeek, note;
        Settings2 clock;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            deviceId = cursor.getInt(deviceIdIndex);
            attr = cursor.getString(attrIndex);
            attrType = cursor.getString(attrTypeIndex);
            attrValue = cursor.getString(attrValueIndex);
            targetTime = cursor.getString(targetTimeIndex);
            repeatDaysOfWeek = cursor.getString(repeatDaysOfWeekIndex);
            repeatValid = cursor.getInt(repeatValidIndex);
            valid = cursor.getInt(validIndex);
            note = cursor.getString(noteIndex);
            clock = new Settings2();
            clock.setDeviceId(deviceId);
            clock.setAttr(attr);
            clock.setAttrType(attrType);
            clock.setAttrValue(attrValue);
            clock.setTargetTime(targetTime);
            clock.setRepeatDaysOfWeek(repeatDaysOfWeek);
            clock.setRepeatValid(repeatValid);
            clock.setValid(valid);
            clock.setNote(note);

            clocks.add(clock);

            cursor.moveToNext();
        }
        // An empty table gives null, not an empty list, so getClocks can return null.
        // getClocksByDevice returns an empty list instead.
        if (clocks.size() <= 0 ) {
            return null;
        }
        return clocks;
    }

    /**
     * Returns every clock in table order, without ids.
     */
    public List<Settings2> getClocks() {
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_CLOCK, CLOCK_COLUMNS, null, null, null, null, null);
        List<Settings2> clocks = readClocks(cursor);
        cursor.close();
        return clocks;
    }

    /**
     * Returns the smallest targetTime among clocks of the given deviceId. -1 is the
     * fallback result.
     */
    public Long getEarliestClockTime(int deviceId) {
        List<Settings2> clocks = getClocksByDevice(deviceId);

        Long interval = -1L;
        // The placeholder with targetTime "0" marks that nothing has been chosen yet. The first
        // clock in the list replaces it, because the second half of the test below is false while
        // the placeholder is held.
        Settings2 clock = new Settings2();
        clock.setTargetTime("0");
        for(Settings2 cur : clocks) {
            // After the first pick, a clock replaces the current one only when its time is
            // smaller. For times 500, 300 and 800, the picks are 500 then 300, and 800 is skipped,
            // giving 300. Non-numeric time text makes Long.valueOf throw NumberFormatException.
            if(Long.valueOf(cur.getTargetTime()) >= Long.valueOf(clock.getTargetTime()) && !clock.getTargetTime().equals("0")) {

            } else {
                clock = cur;
            }
        }

        if(clock.getTargetTime() != "0") {
            return Long.valueOf(clock.getTargetTime());
        }

        return interval;
    }

    /**
     * Parses each row's targetTime as epoch milliseconds and deletes rows whose time has passed.
     * The delete matches on the time text, so every clock with that exact time goes at once. Every
     * targetTime must be numeric text; otherwise Long.valueOf throws out of the method.
     */
    public void removeExpiredClocks() {

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_CLOCK, CLOCK_COLUMNS, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Position 5 is targetTime because the query projects CLOCK_COLUMNS in order.
            Long targetTime = Long.valueOf(cursor.getString(5));
            if(targetTime < System.currentTimeMillis()) {
                db.delete(TABLE_CLOCK, CLOCK_COLUMNS[5] + "=?", new String[] {cursor.getString(5)});
            }

            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }

    /**
     * Scans the whole clock table and keeps the rows whose deviceId equals the argument. With no
     * match, the result is an empty list, never null.
     */
    public List<Settings2> getClocksByDevice(int deviceId) {

        List<Settings2> clocks = new ArrayList<Settings2>();

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_CLOCK, CLOCK_COLUMNS, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The cursor must be advanced before continue, or the loop would re-read the same row
            // forever. Rows are kept only when their deviceId equals the given one.
            if(cursor.getInt(cursor.getColumnIndex(CLOCK_COLUMNS[1])) != deviceId){
                cursor.moveToNext();
                continue;
            }

            // The index lookups are repeated for each matching row and give the same values each
            // time, because the projection is fixed.
            int deviceIdIndex = cursor.getColumnIndex(CLOCK_COLUMNS[1]);
            int attrIndex = cursor.getColumnIndex(CLOCK_COLUMNS[2]);
            int attrTypeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[3]);
            int attrValueIndex = cursor.getColumnIndex(CLOCK_COLUMNS[4]);
            int targetTimeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[5]);
            int repeatDaysOfWeekIndex = cursor.getColumnIndex(CLOCK_COLUMNS[6]);
            int repeatValidIndex = cursor.getColumnIndex(CLOCK_COLUMNS[7]);
            int validIndex = cursor.getColumnIndex(CLOCK_COLUMNS[8]);
            int noteIndex = cursor.getColumnIndex(CLOCK_COLUMNS[9]);

            int rowDeviceId, repeatValid, valid;
            String attr, attrType, attrValue, targetTime, repeatDaysOfWeek, note;
            Settings2 clock = new Settings2();

            rowDeviceId = cursor.getInt(deviceIdIndex);
            attr = cursor.getString(attrIndex);
            attrType = cursor.getString(attrTypeIndex);
            attrValue = cursor.getString(attrValueIndex);
            targetTime = cursor.getString(targetTimeIndex);
            repeatDaysOfWeek = cursor.getString(repeatDaysOfWeekIndex);
            repeatValid = cursor.getInt(repeatValidIndex);
            valid = cursor.getInt(validIndex);
            note = cursor.getString(noteIndex);

            clock.setDeviceId(rowDeviceId);
            clock.setAttr(attr);
            clock.setAttrType(attrType);
            clock.setAttrValue(attrValue);
            clock.setTargetTime(targetTime);
            clock.setRepeatDaysOfWeek(repeatDaysOfWeek);
            clock.setRepeatValid(repeatValid);
            clock.setValid(valid);
            clock.setNote(note);

            clocks.add(clock);

            cursor.moveToNext();
        }
        cursor.close();

        return clocks;
    }

    /**
     * Deletes the row with this id; an id with no row leaves the table unchanged.
     */
    public void deleteClockById(Long id) {

        SQLiteDatabase db = getWritableDatabase();

        db.delete(TABLE_CLOCK, CLOCK_COLUMNS[0] + "=?", new String[]{String.valueOf(id)});

        db.close();
    }

    /**
     * Stores the new time as decimal text in targetTime, the form that removeExpiredClocks and
     * getEarliestClockTime parse back. Returns true whether or not a row had that id.
     */
    public boolean updateClockTime(Long id, Long time) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CLOCK_COLUMNS[5], String.valueOf(time));

        db.update(TABLE_CLOCK, values, CLOCK_COLUMNS[0] + "=?", new String[]{String.valueOf(id.intValue())});

        db.close();
        return true;
    }

    /**
     * Scans every row and returns the first whose id equals the argument, or null when none does
     * or the id is null. The Settings2 returned has every value column but no id.
     */
    public Settings2 findClockById(Long id) {

        Settings2 result = null;
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_CLOCK, CLOCK_COLUMNS, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The Long argument is unboxed for the comparison with the row's long id.
            if(id == null || cursor.getLong(cursor.getColumnIndex(CLOCK_COLUMNS[0])) != id){
                cursor.moveToNext();
                continue;
            }

            int deviceIdIndex = cursor.getColumnIndex(CLOCK_COLUMNS[1]);
            int attrIndex = cursor.getColumnIndex(CLOCK_COLUMNS[2]);
            int attrTypeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[3]);
            int attrValueIndex = cursor.getColumnIndex(CLOCK_COLUMNS[4]);
            int targetTimeIndex = cursor.getColumnIndex(CLOCK_COLUMNS[5]);
            int repeatDaysOfWeekIndex = cursor.getColumnIndex(CLOCK_COLUMNS[6]);
            int repeatValidIndex = cursor.getColumnIndex(CLOCK_COLUMNS[7]);
            int validIndex = cursor.getColumnIndex(CLOCK_COLUMNS[8]);
            int noteIndex = cursor.getColumnIndex(CLOCK_COLUMNS[9]);

            int deviceId, repeatValid, valid;
            String attr, attrType, attrValue, targetTime, repeatDaysOfWeek, note;

            result = new Settings2();
            deviceId = cursor.getInt(deviceIdIndex);
            attr = cursor.getString(attrIndex);
            attrType = cursor.getString(attrTypeIndex);
            attrValue = cursor.getString(attrValueIndex);
            targetTime = cursor.getString(targetTimeIndex);
            repeatDaysOfWeek = cursor.getString(repeatDaysOfWeekIndex);
            repeatValid = cursor.getInt(repeatValidIndex);
            valid = cursor.getInt(validIndex);
            note = cursor.getString(noteIndex);

            result.setDeviceId(deviceId);
            result.setAttr(attr);
            result.setAttrType(attrType);
            result.setAttrValue(attrValue);
            result.setTargetTime(targetTime);
            result.setRepeatDaysOfWeek(repeatDaysOfWeek);
            result.setRepeatValid(repeatValid);
            result.setValid(valid);
            result.setNote(note);

            break;

        }
        cursor.close();

        return result;
    }
}
