/*
 * Handles a wired-headset plug event carried in the starting intent. When a headset without a
 * microphone is plugged in, it asks the user whether the jack holds a headset or the infrared
 * transmitter. The static shownDialog lets a later instance, or HeadsetPlugOutActivity on unplug,
 * cancel a choice still on screen, and DeviceManager.plugInDialogShowing tracks whether that
 * choice is open. Choosing the transmitter sets the IR device's headset flag and announces the
 * jack through reflection under the tag "pi-headset", which both plug activities ignore.
 */
package com.renvolor.hardware;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.util.AnalyticsTracker;

import java.lang.reflect.Method;

import org.and.lib.util.AppUtil;

public class HeadsetPlugInActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Dialog owned by this instance. onDestroy dismisses it if it is still showing.
	 */
	private Dialog dialog;
	/**
	 * Static so that another instance or HeadsetPlugOutActivity can reach the choice currently
	 * open. The dismiss listener clears it.
	 */
	private static Dialog shownDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		System.out.println("----state-----"
				+ intent.getIntExtra("state", 100000));
		System.out.println("----name-----" + intent.getStringExtra("name"));
		System.out.println("----microphone-----"
				+ intent.getIntExtra("microphone", 1000000));
		// A missing extra defaults to 0, which in ACTION_HEADSET_PLUG terms means unplugged and no
		// microphone.
		int state = 0;
		if (intent.hasExtra("state")) {
			state = intent.getIntExtra("state", 0);
		}
		int mic = 0;
		if (intent.hasExtra("microphone")) {
			mic = intent.getIntExtra("microphone", 0);
		}

		String name = null;
		if (intent.hasExtra("name")) {
			name = intent.getStringExtra("name");
		}
		String address = null;
		if (intent.hasExtra("address")) {
			address = intent.getStringExtra("address");
		}
		String portName = null;
		if (intent.hasExtra("portName")) {
			portName = intent.getStringExtra("portName");
		}
		// Ignore the plug event sent for the app's own infrared transmitter
		if ((name != null && name.equals("pi-headset"))
				|| (address != null && address.equals("pi-headset"))
				|| (portName != null && portName.equals("pi-headset"))) {
			finish();
		} else if (intent.hasExtra("state") == false) {
			finish();
		} else if (mic != 0) {
			DeviceManager.currentIrDevice.setMicrophoneState(true);
			finish();
		} else {
			DeviceManager.currentIrDevice.setMicrophoneState(false);
			// State 0 closes any choice left open and state 1 shows it. Any other value does
			// neither, and the activity stays open with no dialog.
			if (state == 0) {
				closeChoiceDialog();
				finish();
			} else if (state == 1) {
				showPlugInDialog();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("PlugIn");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("PlugIn");
		AnalyticsTracker.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/** Closes the choice an earlier instance left open; an unplug reaches HeadsetPlugOutActivity too. */
	static void closeChoiceDialog() {
		// cancel() fires the dismiss listener, which clears shownDialog and finishes the instance
		// that owns the dialog.
		if (shownDialog != null && shownDialog.isShowing()) {
			DeviceManager.plugInDialogShowing = false;
			shownDialog.cancel();
		}
	}

	private void showPlugInDialog() {
		// This flag is cleared by the two choice buttons in onClick and by an unplug, not by the
		// dismiss listener.
		DeviceManager.plugInDialogShowing = true;
		dialog = new Dialog(this);
		// Published in the static field before it is shown, so an unplug can cancel it.
		shownDialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
		dialog.setContentView(R.layout.dialog_headset_plug_in);
		// Back and outside touches are disabled, so only the two buttons or an unplug end the
		// choice.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();

		// Sets the dialog to full screen width, pinned to the top, with what lies behind dimmed at
		// 0.8.
		WindowManager.LayoutParams layoutParams = dialog.getWindow()
				.getAttributes();
		layoutParams.width = AppUtil.getScreenWidth(this);
		layoutParams.gravity = Gravity.TOP;
		layoutParams.dimAmount = 0.8f;
		dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the static field only if it still points at this dialog, so a newer
				// instance's dialog stays reachable.
				if (shownDialog == dialog) {
					shownDialog = null;
				}
				// Any dismissal, including a cancel started by another activity, finishes this
				// activity.
				HeadsetPlugInActivity.this.finish();
			}
		});

		dialog.findViewById(R.id.headset).setOnClickListener(this);
		dialog.findViewById(R.id.infrared_transmitter).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// Both buttons clear the flag, apply the choice, then cancel. The cancel already finishes
		// the activity through the dismiss listener, and nulling dialog lets onDestroy skip its
		// dismiss.
		if (R.id.headset == id) {
			DeviceManager.plugInDialogShowing = false;
			selectHeadset();
			dialog.cancel();
			dialog = null;
			finish();
		} else if (R.id.infrared_transmitter == id) {
			DeviceManager.plugInDialogShowing = false;
			selectInfraredTransmitter();
			dialog.cancel();
			dialog = null;
			finish();
		}
	}

	/**
	 * Records the jack as a plain headset by clearing the IR device's headset flag.
	 */
	private void selectHeadset() {
		DeviceManager.currentIrDevice.setHeadsetState(false);
	}

	/**
	 * The headset flag is set before the announcement is attempted, so it is true even when the
	 * reflective call fails.
	 */
	private void selectInfraredTransmitter() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			DeviceManager.currentIrDevice.setHeadsetState(true);

			// Below SDK 16, a sticky ACTION_HEADSET_PLUG with state 0, name "pi-headset" and the
			// current microphone flag is broadcast to registered receivers through
			// ActivityManagerNative, reached by reflection.
			if (Build.VERSION.SDK_INT < 16) {
				int state = 0;
				Intent intent = new Intent();
				intent.putExtra("name", "pi-headset");
				intent.putExtra("state", state);
				intent.putExtra("microphone",
						DeviceManager.currentIrDevice.getMicrophoneState() ? 1 : 0);
				intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				intent.setAction(android.content.Intent.ACTION_HEADSET_PLUG);
				Class<?> activityManagerNative = Class
						.forName("android.app.ActivityManagerNative");
				Method broadcastStickyIntentMethod = activityManagerNative
						.getMethod("broadcastStickyIntent", Intent.class,
								String.class);
				broadcastStickyIntentMethod.setAccessible(true);
				broadcastStickyIntentMethod.invoke(activityManagerNative,
						intent, null);

			} else if (Build.VERSION.SDK_INT < 23) {
				// SDK 16 to 22 use the three-argument setWiredDeviceConnectionState. SDK 23 and
				// later take one more String before the name.
				Method wiredDeviceMethod = audioManager.getClass().getMethod(
						"setWiredDeviceConnectionState", int.class, int.class,
						String.class);
				wiredDeviceMethod.setAccessible(true);
				// The first argument depends only on the microphone flag, and the state argument
				// is 0 in both branches.
				if (DeviceManager.currentIrDevice.getMicrophoneState()) {
					wiredDeviceMethod.invoke(audioManager, 4, 0, "pi-headset");
				} else {
					wiredDeviceMethod.invoke(audioManager, 8, 0, "pi-headset");
				}
			} else {
				Method wiredDeviceMethod = audioManager.getClass().getMethod(
						"setWiredDeviceConnectionState", int.class, int.class,
						String.class, String.class);
				wiredDeviceMethod.setAccessible(true);
				if (DeviceManager.currentIrDevice.getMicrophoneState()) {
					wiredDeviceMethod.invoke(audioManager, 4, 0, "", "pi-headset");
				} else {
					wiredDeviceMethod.invoke(audioManager, 8, 0, "", "pi-headset");
				}
			}

			// This runs only if the reflective call did not throw. An exception skips it, but the
			// transmitter flag set above stays true: the user chose the transmitter.
			DataRepository store = ServiceLocator.getInstance().getStore();
			store.setLastTag("pi-headset");
		} catch (Exception e) {
			// Any reflection failure, such as a method missing on a given SDK, is only printed.
			e.printStackTrace();
		}
	}
}
