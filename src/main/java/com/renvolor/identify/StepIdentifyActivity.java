/*
 * Walks the user through matching an infrared remote by testing one key at a time against a
 * decision tree fetched from the server. The start node is the last element of the list ServerApi
 * returns. showCurrentStep draws the node's key, and a tap on the key image sends its signal and
 * reveals yes and no buttons. handleAnswer then moves left on yes or right on no, keeping
 * confirmed codes in three maps keyed by key name so the menu button can replay them. Reaching a
 * childless node after at least one yes calls finishMatch, which downloads the matched device and
 * hands it to TakePhotoSuccessActivity through a static field.
 */
package com.renvolor.identify;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.Program;
import com.renvolor.data.ProgramNode;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.hardware.IrController;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.DialogUtil;

import java.util.HashMap;
import java.util.List;

public class StepIdentifyActivity extends BaseActivity implements OnClickListener {
	/**
	 * Node of the tree now being tested; getLeft is followed after a yes and getRight after a no.
	 * Stays null when loadSteps gets no list.
	 */
	private ProgramNode currentStep = null;

	/**
	 * Confirmed codes keyed by step name: codes holds getUrl, subCodes getIconPath and ids
	 * getTitle, the same three values passed to sendEncoded as keyId, keyString and keyCode. A
	 * repeated name overwrites the earlier entry.
	 */
	HashMap<String, String> codes = new HashMap<String, String>();
	HashMap<String, String> subCodes = new HashMap<String, String>();
	HashMap<String, String> ids = new HashMap<String, String>();

	private String device, brand;
	private TextView stepButton, yesButton, noButton;
	private ImageView infraredPoint, stepImage;
	private IrController irRemote = null;
	/**
	 * Failed sends, counted only while DeviceManager.scanEnabled is false; the third one opens
	 * IdentifyInCloudActivity. Nothing shown here resets it.
	 */
	private int failCount = 0;
	/**
	 * Number of yes answers. A childless node only counts as a match once this is above zero, and
	 * handleAnswer only follows single-branch chains then.
	 */
	private int yesCount = 0;

	private final int stepMode = 1;
	/**
	 * Turns the infrared indicator off when message 1 arrives. The send methods remove any pending
	 * message 1 before posting a new one 1000 ms ahead, so rapid taps restart the timer instead of
	 * cutting the glow short.
	 */
	private Handler hideHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				infraredPoint.setActivated(false);
		}
	};

	@Override
	public int contentView() {
		return R.layout.identify_step;
	}

	@Override
	public void findViewsById() {
		// initValue and showCurrentStep read these fields, so this lookup has to have run before
		// them.
		infraredPoint = (ImageView) findViewById(R.id.infrared_point);
		stepImage = (ImageView) findViewById(R.id.step_img);
		stepButton = (TextView) findViewById(R.id.step_btn);
		yesButton = (TextView) findViewById(R.id.step_yes);
		noButton = (TextView) findViewById(R.id.step_no);
	}

	@Override
	public void initValue() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		((ImageView) findViewById(R.id.menu_img)).setOnClickListener(this);
		stepImage.setOnClickListener(this);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
	}

	@Override
	public void initListener() {
		// Resets the yes count and hides the menu and input shortcuts until a step needs them. It
		// then reads the extras, picks the indicator image by device type with TV as the fallback,
		// loads the tree and shows the first step.
		yesCount = 0;
		CommandSender.getInstance().sendCommand(this.getClass().getName());
		
		((ImageView) findViewById(R.id.menu_img_bkg)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.menu_img)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.menu_btn)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.input_img_bkg)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.input_img)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.input_btn)).setVisibility(View.GONE);
		
		Program program = new Program();
		irRemote = new IrController(program);
		Intent intent = getIntent();
		// The Device extra is required: without it device is null, and the equals chain below
		// throws NullPointerException.
		device = intent.getStringExtra("Device");
		brand = intent.getStringExtra("Brand");
		setTitle("匹配 " + brand + " " + device);
		program.setType(device);
		program.setBrand(brand);
		if (device.equals("AC"))
			infraredPoint.setBackgroundResource(R.drawable.selector_infrared_point_ac);
		else if (device.equals("CABLE"))
			infraredPoint.setBackgroundResource(R.drawable.selector_infrared_point_cable);
		else if (device.equals("NETBOX"))
			infraredPoint.setBackgroundResource(R.drawable.selector_infrared_point_box);
		else if (device.equals("DVD"))
			infraredPoint.setBackgroundResource(R.drawable.selector_infrared_point_dvd);
		else if (device.equals("PROJ"))
			infraredPoint.setBackgroundResource(R.drawable.selector_infrared_point_proj);
		else
			infraredPoint.setBackgroundResource(R.drawable.selector_infrared_point_tv);
		// getDeviceTree returns the list directly, so currentStep is already set or still null by
		// the check below.
		loadSteps(device, brand);
		
		DialogUtil.showGuideDialog(getActivity(), R.layout.guide_step_indentify, getString(R.string.please_turn_off_your_tv) + DeviceManager.toDisplayName(device),
				new OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
		// When loading failed, no step is drawn and only the failure toast from loadSteps remains.
		if (currentStep != null)
			showCurrentStep();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("StepIdentify");
		AnalyticsTracker.onResume(this);
		
		AnalyticsTracker.addEventParam("DeviceName", device);
		AnalyticsTracker.addEventParam("BrandName", brand);
		// DeviceManager.currentIrDevice must be set before this screen resumes, because its id is
		// read without a null check.
		AnalyticsTracker.addEventParam("UserName", DeviceManager.currentIrDevice.getUniqueId());
		AnalyticsTracker.onEvent(StepIdentifyActivity.this, "ActionStepIdentify");
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("StepIdentify");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onRestart() {
		// TakePhotoFailActivity's cancel button sets this flag, so each screen that checks it here
		// closes as the back stack unwinds.
		if (true == DeviceManager.loading)
			finish();
		super.onRestart();
	}

	/**
	 * Starts from the last node of the returned list. A null or empty list leaves currentStep
	 * unchanged and shows a download-failed toast.
	 */
	private void loadSteps(String type, String brand) {
		ServerApi obj = new ServerApi();
		List<ProgramNode> list = obj.getDeviceTree(type, brand);
		if (null != list && list.size() > 0)
			currentStep = list.get(list.size() - 1);
		else
			ToastHelper.showToast(this, getString(R.string.stepidentify_toast_downloadFailed));
	}

	/**
	 * Named nodes whose url or icon path is empty are skipped by walking right, since they have no
	 * signal to send. A nameless node ends the walk: with no children and yesCount above zero it
	 * is a match, otherwise no options remain. Exact names are tested before the substring checks
	 * for UP, DOWN, LEFT, RIGHT and OK, so branch order decides which image and label win.
	 */
	private void showCurrentStep() {
		while (null != currentStep && null != currentStep.getName()
				&& (currentStep.getUrl().equals("") || currentStep.getIconPath().equals("")))
			currentStep = currentStep.getRight();
		if (null == currentStep) {
			ToastHelper.showToast(this, getString(R.string.stepidentify_toast_noMoreOptions));
			return;
		} else if (null == currentStep.getName()) {
			// For example, a nameless leaf reached after one yes has yesCount 1 and succeeds; the
			// same leaf reached before any yes reports no more options.
			if (null == currentStep.getLeft() && null == currentStep.getRight() && yesCount > 0) {
				ToastHelper.showToast(this, getString(R.string.stepidentify_toast_matchSucceed));
				stepImage.setClickable(false);
				finishMatch();
			} else
				ToastHelper.showToast(this, getString(R.string.stepidentify_toast_noMoreOptions));
			return;
		} else if (currentStep.getName().equals("POWER")) {
			stepImage.setImageResource(R.drawable.selector_turn_btn);
			stepButton.setText(getString(R.string.device_button_onoff));
		} else if (currentStep.getName().equals("CH+")) {
			stepImage.setImageResource(R.drawable.selector_btn_up);
			stepButton.setText(getString(R.string.device_button_channel_up));
		} else if (currentStep.getName().equals("VOL+")) {
			stepImage.setImageResource(R.drawable.selector_reco_voice_big_btn);
			stepButton.setText(getString(R.string.device_button_volume_up));
		} else if (currentStep.getName().equals("MUTE")) {
			stepImage.setImageResource(R.drawable.selector_mute_btn);
			stepButton.setText(getString(R.string.device_button_mute));
		} else if (currentStep.getName().equals("5")) {
			stepImage.setImageResource(R.drawable.selector_btn_5);
			stepButton.setText(getString(R.string.device_button_5));
		} else if (currentStep.getName().equals("INPUT")) {
			stepImage.setImageResource(R.drawable.selector_btn_input);
			stepButton.setText(getString(R.string.device_button_source));
		} else if (currentStep.getName().equals("MENU")) {
			stepImage.setImageResource(R.drawable.selector_menu_btn);
			stepButton.setText(getString(R.string.device_button_menu));
		} else if (currentStep.getName().indexOf("UP") != -1) {/* 显示菜单专用按键 */
			((ImageView) findViewById(R.id.menu_img_bkg)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.menu_img)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.menu_btn)).setVisibility(View.VISIBLE);
			// The menu shortcut made visible for direction and OK steps stays visible for later
			// steps, because only initListener hides it.
			stepImage.setImageResource(R.drawable.selector_btn_up);
			stepButton.setText(getString(R.string.device_button_up));
		} else if (currentStep.getName().indexOf("DOWN") != -1) {/* 显示菜单专用按键 */
			((ImageView) findViewById(R.id.menu_img_bkg)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.menu_img)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.menu_btn)).setVisibility(View.VISIBLE);
			stepImage.setImageResource(R.drawable.selector_btn_down);
			stepButton.setText(getString(R.string.device_button_down));
		} else if (currentStep.getName().indexOf("LEFT") != -1) {/* 显示菜单专用按键 */
			((ImageView) findViewById(R.id.menu_img_bkg)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.menu_img)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.menu_btn)).setVisibility(View.VISIBLE);
			stepImage.setImageResource(R.drawable.selector_btn_left);
			stepButton.setText(getString(R.string.device_button_left));
		} else if (currentStep.getName().indexOf("RIGHT") != -1) {/* 显示菜单专用按键 */
			((ImageView) findViewById(R.id.menu_img_bkg)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.menu_img)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.menu_btn)).setVisibility(View.VISIBLE);
			stepImage.setImageResource(R.drawable.selector_btn_right);
			stepButton.setText(getString(R.string.device_button_right));
		} else if (currentStep.getName().indexOf("OK") != -1) {/* 显示菜单专用按键 */
			((ImageView) findViewById(R.id.menu_img_bkg)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.menu_img)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.menu_btn)).setVisibility(View.VISIBLE);
			stepImage.setImageResource(R.drawable.selector_ok);
			stepButton.setText(getString(R.string.device_button_ok));
		} else if (currentStep.getName().equals("look_back")) {
			stepImage.setImageResource(R.drawable.selector_back2_btn);
			stepButton.setText(getString(R.string.device_button_back));
		} else if (currentStep.getName().equals("DISPLAY"))
			stepButton.setText(getString(R.string.device_button_display));
		else if (currentStep.getName().equals("-/--"))
			stepButton.setText(getString(R.string.device_button_slash));
		else if (currentStep.getName().equals("DVD/TV") || currentStep.getName().equals("EJECT")) {
			// DVD/TV and EJECT share the eject image. DISPLAY and -/-- above change only the
			// label, so the previous step's image stays, and any other name shows the raw name as
			// its label.
			stepImage.setImageResource(R.drawable.selector_btn_eject);
			stepButton.setText(getString(R.string.device_button_eject));
		} else
			stepButton.setText(currentStep.getName());

		((TextView) findViewById(R.id.text_des)).setText(getString(R.string.hint_step));
		TextView tview = (TextView) findViewById(R.id.code_des);
		// In demo mode the step's url and icon path are shown; otherwise code_des keeps whatever
		// text it already had.
		if (DeviceManager.demoMode)
			tview.setText(currentStep.getUrl() + ":" + currentStep.getIconPath());
		// The answer buttons stay hidden and disabled until the key image is tapped, so the user
		// must send the signal before judging it.
		findViewById(R.id.line2).setVisibility(View.GONE);
		yesButton.setEnabled(false);
		noButton.setEnabled(false);
		yesButton.setVisibility(View.GONE);
		noButton.setVisibility(View.GONE);
	}

	/**
	 * Yes stores the current node's codes under its name and moves left; no moves right. Example:
	 * a yes on POWER, whose left child CH+ has only a left child VOL+ with two children, stores
	 * POWER and CH+ and leaves VOL+ as the next step with yesCount 1.
	 */
	private void handleAnswer(boolean correct) {
		if (null == currentStep) {
			ToastHelper.showToast(StepIdentifyActivity.this, getString(R.string.stepidentify_toast_noMoreOptions));
			return;
		}
		if (correct) {
			codes.put(currentStep.getName(), currentStep.getUrl());
			subCodes.put(currentStep.getName(), currentStep.getIconPath());
			ids.put(currentStep.getName(), currentStep.getTitle());
			currentStep = currentStep.getLeft();
			yesCount++;
		} else
			currentStep = currentStep.getRight();

		// While at least one yes has been given, a node with only a left child is accepted without
		// asking: its codes are stored and the walk continues left.
		while (null != currentStep && null != currentStep.getLeft() && null == currentStep.getRight() && yesCount > 0) {
			codes.put(currentStep.getName(), currentStep.getUrl());
			subCodes.put(currentStep.getName(), currentStep.getIconPath());
			ids.put(currentStep.getName(), currentStep.getTitle());
			currentStep = currentStep.getLeft();
		}

		if (null == currentStep) {
			ToastHelper.showToast(StepIdentifyActivity.this, getString(R.string.stepidentify_toast_noMoreOptions));
			return;
		} else if (null == currentStep.getLeft() && null == currentStep.getRight() && yesCount > 0) {
			ToastHelper.showToast(StepIdentifyActivity.this, getString(R.string.stepidentify_toast_matchSucceed));
			stepImage.setClickable(false);
			finishMatch();
			return;
		}
		showCurrentStep();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.step_yes:
			handleAnswer(true);
			break;
		case R.id.step_no:
			handleAnswer(false);
			break;
		case R.id.step_img:
			if (null != currentStep) {
				boolean sendSuccess = false;
				// POWER is matched ignoring case and goes through sendPowerSignal; every other
				// name goes through sendKeySignal.
				if ("POWER".equalsIgnoreCase(currentStep.getName()))
					sendSuccess = sendPowerSignal(currentStep.getUrl(), currentStep.getIconPath(), currentStep.getTitle());
				else
					sendSuccess = sendKeySignal(currentStep.getUrl(), currentStep.getIconPath(), currentStep.getTitle());
				// On the third failure the cloud identification screen opens and this one
				// finishes, but the hint and buttons below are still updated because finish does
				// not return from this method.
				if (false == DeviceManager.scanEnabled && false == sendSuccess) {
					failCount++;
					if (failCount >= 3) {
						Intent intent = new Intent(getApplication(), IdentifyInCloudActivity.class);
						startActivity(intent);
						finish();
					}
				}
				// The direction test uses case-sensitive substring matches, while the other names
				// are compared ignoring case.
				TextView textView = (TextView) findViewById(R.id.text_des);
				if ("POWER".equalsIgnoreCase(currentStep.getName()))
					textView.setText(getString(R.string.hint_step_power));
				else if ("CH+".equalsIgnoreCase(currentStep.getName()))
					textView.setText(getString(R.string.hint_step_channel));
				else if ("VOL+".equalsIgnoreCase(currentStep.getName()))
					textView.setText(getString(R.string.hint_step_volume));
				else if ("MUTE".equalsIgnoreCase(currentStep.getName()))
					textView.setText(getString(R.string.hint_step_mute));
				else if ("INPUT".equalsIgnoreCase(currentStep.getName()))
					textView.setText(getString(R.string.hint_step_input));
				else if ("MENU".equalsIgnoreCase(currentStep.getName()))
					textView.setText(getString(R.string.hint_step_menu));
				else if (currentStep.getName().indexOf("UP") != -1 || currentStep.getName().indexOf("DOWN") != -1
						|| currentStep.getName().indexOf("LEFT") != -1 || currentStep.getName().indexOf("RIGHT") != -1)
					textView.setText(getString(R.string.hint_step_up));
				else if ("EJECT".equalsIgnoreCase(currentStep.getName()) || currentStep.getName().equals("DVD/TV"))
					textView.setText(getString(R.string.hint_step_eject));
				else
					textView.setText(getString(R.string.hint_step2));
				// The yes and no buttons appear after every send attempt, whether or not it
				// succeeded.
				findViewById(R.id.line2).setVisibility(View.VISIBLE);
				yesButton.setVisibility(View.VISIBLE);
				noButton.setVisibility(View.VISIBLE);
				yesButton.setEnabled(true);
				noButton.setEnabled(true);
			}
			break;
		case R.id.menu_img:
			// The MENU code can only be replayed once a MENU step was answered yes; before that
			// the tap does nothing.
			if (codes.containsKey("MENU"))
				sendKeySignal(codes.get("MENU"), subCodes.get("MENU"), ids.get("MENU"));
			break;
		}
	}

	/**
	 * Sends the key as a repeat signal and, on success, lights the indicator and schedules it to
	 * turn off after 1000 ms. Returns what sendEncoded reported.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean sendPowerSignal(String keyId, String keyString, String keyCode) {
		boolean isOn = false;
		if (irRemote.sendEncoded(this, keyId, keyString, keyCode, IrController.SignalType.REPEAT_SIGNAL)) {
			isOn = true;
			infraredPoint.setVisibility(View.VISIBLE);
			infraredPoint.setActivated(true);
			hideHandler.removeMessages(1);
			hideHandler.sendEmptyMessageDelayed(1, 1000);
		}
		return isOn;
	}

	/**
	 * Same send and indicator handling as sendPowerSignal, used for every key except POWER.
	 */
	private boolean sendKeySignal(String keyId, String keyString, String keyCode) {
		boolean isOn = false;
		if (irRemote.sendEncoded(this, keyId, keyString, keyCode, IrController.SignalType.REPEAT_SIGNAL)) {
			isOn = true;
			infraredPoint.setVisibility(View.VISIBLE);
			infraredPoint.setActivated(true);
			hideHandler.removeMessages(1);
			hideHandler.sendEmptyMessageDelayed(1, 1000);
		}
		return isOn;
	}

	/**
	 * Looks up the device from the first timestamp of the final node plus the PicId1 extra, which
	 * is 0 when absent. An empty timestamp list does nothing and shows no message. A null or empty
	 * result shows a download-failed toast; otherwise the program goes into
	 * TakePhotoSuccessActivity's static field before that screen starts, since the intent does not
	 * carry it.
	 */
	private void finishMatch() {
		List<Long> list = currentStep.getTimestamps();
		if (list.size() >= 1) {
			Long picId = this.getIntent().getLongExtra("PicId1", 0L);
			ServerApi obj = new ServerApi();
			ChannelProgram program = obj.getDeviceByIds(device, brand, list.get(0), picId, Long.valueOf(0L));
			if (null == program || program.getEntryCount() < 1)
				ToastHelper.showToast(this, getString(R.string.stepidentify_toast_downloadFailed));
			else {
				Intent intent = new Intent(this, TakePhotoSuccessActivity.class);
				TakePhotoSuccessActivity.identifiedDevice = program;
				startActivity(intent);
			}
		}
	}
}
