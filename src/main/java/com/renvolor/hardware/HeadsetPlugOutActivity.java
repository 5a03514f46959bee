/*
 * Handles a headset unplug carried in the starting intent. Events tagged "pi-headset" are ignored.
 * If the IR device was marked as using the transmitter, the flag is cleared,
 * IrController.unplugHeadset is called and a notice dialog is shown until its OK button or any
 * dismissal finishes the activity. Otherwise, any headset-or-transmitter choice still open in
 * HeadsetPlugInActivity is cancelled.
 */
package com.renvolor.hardware;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.util.AnalyticsTracker;

import org.and.lib.util.AppUtil;

public class HeadsetPlugOutActivity extends Activity implements
		View.OnClickListener {

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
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
		if ((name != null && name.equals("pi-headset"))
				|| (address != null && address.equals("pi-headset"))
				|| (portName != null && portName.equals("pi-headset"))) {
			finish();
		} else if (DeviceManager.currentIrDevice.isHeadsetOn()) {

			// The flag is cleared first, so a second unplug event takes the else branch and shows
			// no second notice.
			DeviceManager.currentIrDevice.setHeadsetState(false);
			IrController.unplugHeadset(getApplicationContext());

			showPlugOutDialog();
		} else {
			// The unplug ends a pending choice through HeadsetPlugInActivity's static dialog.
			HeadsetPlugInActivity.closeChoiceDialog();
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("PlugOut");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("PlugOut");
		AnalyticsTracker.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	private void showPlugOutDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
		// Unlike the plug-in choice, this dialog stays cancelable: back dismisses it, and the
		// dismiss listener finishes the activity.
		dialog.setContentView(R.layout.dialog_headset_plug_out);

		dialog.show();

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
				HeadsetPlugOutActivity.this.finish();
			}
		});

		dialog.findViewById(R.id.ok_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (R.id.ok_btn == v.getId()) {
			// The cancel also triggers the dismiss listener's finish. Nulling dialog lets
			// onDestroy skip its dismiss.
			dialog.cancel();
			dialog = null;
			finish();
		}
	}

}
