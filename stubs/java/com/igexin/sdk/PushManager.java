// Stand-in for the Getui push SDK (not served): there is no push server. initialize gives the app
// this installation's client id (made once, kept in the app's files), as the service does; the start
// or a test hands in what the server would push (deliverPayload, deliverClientId). Both reach the
// app's push receiver as the SDK's broadcast "com.igexin.sdk.action.<PUSH_APPID meta-data>" with the extras
// the real SDK sets (action 10001 + payload/taskid/messageid, action 10002 + clientid). Receipts
// sent back through sendFeedbackMessage are recorded.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PushManager {

	public static final int ACTION_PAYLOAD = 10001;
	public static final int ACTION_CLIENTID = 10002;

	private static final PushManager INSTANCE = new PushManager();

	private final List<String> feedbackMessages = Collections.synchronizedList(new ArrayList<String>());
	private volatile Context appContext;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences("igexin", Context.MODE_PRIVATE);
		String clientid = prefs.getString("clientid", null);
		if (clientid == null) {
			clientid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientid).commit();
		}
		deliverClientId(appContext, clientid);
	}

	/** Records the receipt "taskid/messageid/actionid"; false before initialize or without ids. */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		if (appContext == null || taskid == null || messageid == null) {
			return false;
		}
		feedbackMessages.add(taskid + "/" + messageid + "/" + actionid);
		return true;
	}

	/** The receipts recorded so far, oldest first. */
	public List<String> getFeedbackMessages() {
		synchronized (feedbackMessages) {
			return new ArrayList<String>(feedbackMessages);
		}
	}

	/** Pushes a pass-through message to the app, as the push server would. */
	public void deliverPayload(Context context, String taskid, String messageid, byte[] payload) {
		Bundle extras = new Bundle();
		extras.putInt("action", ACTION_PAYLOAD);
		extras.putString("taskid", taskid);
		extras.putString("messageid", messageid);
		extras.putByteArray("payload", payload);
		broadcast(context, extras);
	}

	/** Tells the app the client id the push server gave this installation. */
	public void deliverClientId(Context context, String clientid) {
		Bundle extras = new Bundle();
		extras.putInt("action", ACTION_CLIENTID);
		extras.putString("clientid", clientid);
		broadcast(context, extras);
	}

	private void broadcast(Context context, Bundle extras) {
		Intent intent = new Intent("com.igexin.sdk.action." + appId(context));
		intent.setPackage(context.getPackageName());
		intent.putExtras(extras);
		context.sendBroadcast(intent);
	}

	private static String appId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get("PUSH_APPID");
			return value == null ? "" : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
