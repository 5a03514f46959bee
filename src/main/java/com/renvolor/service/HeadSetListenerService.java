/*
 * Runs as a bindable service that, on creation, prints AudioManager constants and registers a
 * HeadsetPlugReceiver for headset plug broadcasts unless the "promptHeadset" preference is 0. On
 * destruction it unregisters that receiver and starts itself again, so stopping the service is
 * followed by a fresh instance.
 */
package com.renvolor.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renvolor.util.PreferenceStore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class HeadSetListenerService extends Service {

	private IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "HeadSetListenerService onCreate");
		super.onCreate();
		logAudioFields();
		registerHeadsetReceiver();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "HeadSetListenerService onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "HeadSetListenerService onStartCommand");
		return super.onStartCommand(intent, 1, startId);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "HeadSetListenerService onDestroy");
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		Intent mIntent = new Intent(this, HeadSetListenerService.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(mIntent);
	}

	/**
	 * Stays null when the preference is 0, hence the null check in onDestroy.
	 */
	private HeadsetPlugReceiver receiver;

	private void registerHeadsetReceiver() {
		String promptHeadset = "promptHeadset";
		PreferenceStore preferenceStore = new PreferenceStore();
		int result = preferenceStore.getInt(promptHeadset, -1);
		// The default -1 means an unset preference still registers the receiver; only an explicit
		// 0 turns it off.
		if (result != 0) {
			receiver = new HeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(receiver, filter);
		}
	}

	private void logAudioFields() {
		Class audioClass;
		Field[] fields;
		try {
			audioClass = Class.forName("android.media.AudioManager");
			fields = audioClass.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				String modifierStr = Modifier.toString(fields[i].getModifiers());
				// Only fields whose modifier string contains "final" go on to be printed.
				if (modifierStr == null || modifierStr.indexOf("final") <= -1) { continue; }
				try {
					// Each value is read with getInt, and any field whose read throws is skipped
					// silently by the empty catch.
					System.out.println("HeadSetListenerService: -------" + fields[i].getName() + "-------" + fields[i].getInt(int.class));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in com.renvolor.service can reach the instance through
		 * the binder.
		 */
		HeadSetListenerService getService() {
			return HeadSetListenerService.this;
		}
	}

	private static final String TAG = "HeadSetListenerService";
}
