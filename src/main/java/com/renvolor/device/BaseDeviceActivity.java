/*
 * Runs the IR remote screen for one stored device. It reads the "device_id" extra, builds an
 * IrController for that device and sends hardware volume keys, number-pad buttons and "more"-pad
 * buttons to it as key names. initListener sets remote and audioManager, which the later lifecycle
 * callbacks read, and it records the music volume that onPause and onRestart put back. A weakly
 * held MessageHandler resends volume or arrow keys at the hardware gap interval and blinks the
 * volume hint. createDeviceIntent picks which device screen to open from a device's type and
 * brand, and saves the device's last-used time.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.GroupAdapter;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.device.cable.CableGeneralActivity;
import com.renvolor.fragments.DeviceListFragment;
import com.renvolor.hardware.IrController;
import com.renvolor.service.VoiceService;
import com.renvolor.util.DateUtil;
import com.renvolor.util.PreferenceStore;
import com.renvolor.widget.TransparentDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.and.lib.aquery.AndQuery;
import org.and.lib.base.AndAdapter;
import org.and.lib.base.BaseAdapter;
import org.and.lib.util.AppUtil;

public abstract class BaseDeviceActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	protected static final int MSG_VOLUME_UP = 0x01;
	protected static final int MSG_VOLUME_DOWN = 0x02;
	protected static final int MSG_LEFT = 0x03;
	protected static final int MSG_RIGHT = 0x04;
	protected static final int MSG_SHOW_HINT = 0x05;
	protected static final int MSG_HIDE_HINT = 0x06;
	protected static boolean sEnabled = true;
	/**
	 * Shared by every instance and by MessageHandler; under "VolumeBirthday" it holds the time in
	 * milliseconds of the last volume key sent.
	 */
	private static PreferenceStore sPrefs = new PreferenceStore();
	protected TransparentDialog numberDialog; protected TransparentDialog moreDialog;
	public List<Program> groups;
	private PopupWindow groupPopup;
	/**
	 * Labels for the number pad, assigned only in showNumberPad. handleNumberKey also scans them
	 * to decide which zero key to send.
	 */
	private String[] numberKeys;
	protected final int defaultId = 31;
	protected Program device; protected Boolean wifiEnabled;
	/**
	 * Key names or key codes that are left off the more pad; isKeyBlocked tests only the keys,
	 * never the values.
	 */
	protected HashMap<String, Integer> blockedKeys;
	public BaseDeviceActivity() { device = null; wifiEnabled = false; blockedKeys = new HashMap<>(); }
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		v.setSoundEffectsEnabled(false);
		return v;
	}
	protected IrController remote = null;
	
	AudioManager audioManager = null;
	/**
	 * Music-stream volume captured in initListener and on each onResume; it is written back in
	 * onPause when a headset is on, and in onRestart after a sync.
	 */
	protected int savedVolume = 100;
	protected TextView hintView = null;
	/**
	 * The handler holds the activity only through a WeakReference, so queued delayed messages do
	 * not keep a finished screen alive.
	 */
	protected Handler handler = new MessageHandler(this);

	@Override
	public void initListener() {
		Intent intent = getIntent();
		// The id arrives as a long extra and is narrowed to int; a missing extra gives -1.
		int deviceId = (int) intent.getLongExtra("device_id", -1);
		device = DeviceManager.findDeviceById(deviceId);
		if (device != null) {
			remote = new IrController(device);
			// The device's room is stored in a static field of DeviceListFragment, shared
			// app-wide.
			DeviceListFragment.curSceneName = device.getRoom();
		}
		wifiEnabled = intent.getBooleanExtra("WIFI", false);
		// In WIFI mode the controller gets the IPV4 extra string through setLearningMode;
		// onRestart repeats this on the fresh controller it builds.
		if (wifiEnabled) {
			String ipv4 = intent.getStringExtra("IPV4");
			remote.setLearningMode(wifiEnabled, ipv4);
		}
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Points DeviceManager's shared context at this screen; onRestart sets it again so it
		// follows whichever device screen comes back to the front.
		DeviceManager.baseContext = this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		long volumeBirthday = sPrefs.getLong("VolumeBirthday", 0);
		// The week is 7*24*3600*1000 = 604,800,000 ms, which fits in an int. The hint shows only
		// when no volume key was sent in that time and a subclass set hintView. A stored 0,
		// meaning never pressed, always qualifies. The text turns white, and one second later
		// MSG_HIDE_HINT starts the blink cycle.
		boolean showHint = (System.currentTimeMillis() - volumeBirthday > 7 * 24 * 3600 * 1000) && hintView != null;
		if (showHint) {
			hintView.setTextColor(0xFFFFFFFF);
			handler.sendEmptyMessageDelayed(MSG_HIDE_HINT, 1000);
		}
		// Started here and stopped in onStop, so the voice service runs only while the screen is
		// visible.
		VoiceService.start(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DeviceManager.baseContext = this;
		// The syncing flag is used once: it is cleared, the volume is restored and the screen
		// finishes. The remote is still rebuilt below, because finish() does not return early.
		if (DeviceManager.syncing) {
			DeviceManager.syncing = false;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			finish();
		}
		if (device != null) {
			remote = new IrController(device);
			if (wifiEnabled)
				remote.setLearningMode(wifiEnabled, getIntent().getStringExtra("IPV4"));
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		VoiceService.stop(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// With a headset on, the saved volume is put back and the headset is released as the
		// screen leaves the foreground.
		if (DeviceManager.currentIrDevice.isHeadsetOn()) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			IrController.unplugHeadset(getApplicationContext());
		}
	}

	public boolean sendIrCodes(int[] codes) {
		// Raw timing codes go out at the controller's own carrier frequency as a NORMAL_SIGNAL,
		// with -1 as the last argument.
		return remote.emitSignal(this, remote.getCarrierFrequency(), codes, IrController.SignalType.NORMAL_SIGNAL, -1);
	}
	public boolean sendKey(String key) {
		return remote.sendKeyPress(this, key);
	}
	protected boolean sendKeyHeld(String key) {
		return remote.sendPowerKey(this, key);
	}
	/**
	 * MessageHandler calls this wrapper for each repeated send of a held volume or arrow key.
	 */
	protected boolean sendKeyPressed(String key) {
		return remote.sendRepeatKey(this, key);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys always return true, so the phone's own volume stays unchanged. VOL+ or VOL-
		// goes to the device instead, and the timestamp is saved, which holds the hint off for the
		// next week.
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				sendKey("VOL+");
				sPrefs.putLong2("VolumeBirthday", System.currentTimeMillis());
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				sendKey("VOL-");
				sPrefs.putLong2("VolumeBirthday", System.currentTimeMillis());
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releases of the volume keys are also consumed, so only presses have an effect.
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			default:
				handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * Only the settings item starts anything, but any item is reported as handled.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_device_settings:
			Intent intent = new Intent(this, DeviceSettingsActivity.class);
			intent.putExtra("device_id", device.getId());
			startActivity(intent);
			break;
		}
		return true;
	}

	/**
	 * Maps type and brand to a screen, ignoring case. For example, NETBOX with brand APPLE gives
	 * DeviceAppleActivity, TV with brand XIAOMI gives DeviceSmartTVActivity, and CABLE2 gives
	 * CableGeneralActivity. An unmatched type returns null, but the usage time is still recorded
	 * and stored.
	 */
	public static Intent createDeviceIntent(Program group, Context context) {
		Intent intent = null;
		String type = group.getType();
		if (type.equalsIgnoreCase("TV") || type.equalsIgnoreCase("TV2")) {
			if (group.getBrand().equalsIgnoreCase("XIAOMI") || group.getModel().equalsIgnoreCase("爱奇艺"))
				intent = new Intent(context, DeviceSmartTVActivity.class);
			else
				intent = new Intent(context, DeviceTVActivity.class);
		} else if (type.equalsIgnoreCase("NETBOX") || type.equalsIgnoreCase("NETBOX2")) {
			if (group.getBrand().equalsIgnoreCase("XIAOMI") || group.getBrand().equalsIgnoreCase("LETV")
				|| group.getBrand().equalsIgnoreCase("HUAWEI") || group.getBrand().equalsIgnoreCase("YOUKU")
				|| group.getBrand().equalsIgnoreCase("SKYWORTH") || group.getBrand().equalsIgnoreCase("Domy"))
				intent = new Intent(context, DeviceSmartTVActivity.class);
			else if (group.getBrand().equalsIgnoreCase("APPLE"))
				intent = new Intent(context, DeviceAppleActivity.class);
			else
				intent = new Intent(context, DeviceTVActivity.class);
		} else if (type.equalsIgnoreCase("CABLE") || type.equalsIgnoreCase("CABLE2")) {
			intent = new Intent(context, CableGeneralActivity.class);
		} else if (type.equalsIgnoreCase("DVD") || type.equalsIgnoreCase("DVD2")) {
			intent = new Intent(context, DeviceDvdActivity.class);
		} else if (type.equalsIgnoreCase("PROJ") || type.equalsIgnoreCase("PROJ2")) {
			intent = new Intent(context, DeviceProjActivity.class);
		} else if (type.equalsIgnoreCase("AC")) {
			intent = new Intent(context, DeviceACActivity.class);
		} else if (type.equalsIgnoreCase("PA")) {
			intent = new Intent(context, DevicePAActivity.class);
		} else if (type.equalsIgnoreCase("FAN")) {
			intent = new Intent(context, DeviceFanActivity.class);
		}

		if (intent != null)
			intent.putExtra("device_id", group.getId());
		// record usage time
		group.setLastUsedTime(DateUtil.formatDateTime(Calendar.getInstance()));
		// The new last-used time is saved through the service locator's store before the intent is
		// returned.
		ServiceLocator.getInstance().getStore().updateDevice(group);
		return intent;
	}

	@SuppressLint("InflateParams")
	public void showWindow(View v) {
		// The popup and its list are built on the first call only; later calls reuse the snapshot
		// of DeviceManager's devices taken then.
		if (groupPopup == null) {
			groups = DeviceManager.getDevices();
			if (groups == null) groups = new ArrayList<>();
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.group_list, null);
			ListView lvGroup = (ListView) view.findViewById(R.id.lvGroup);
			lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override 
				public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
					openGroupDevice(groups, index);
					if (groupPopup != null)
						groupPopup.dismiss();
					// This screen finishes after a pick even when openGroupDevice started nothing
					// for an unknown type.
					finish();
				}
			});
			lvGroup.setAdapter(new GroupAdapter(getActivity(), groups));
			groupPopup = new PopupWindow(view, AppUtil.getScreenWidth(getActivity()), AppUtil.dip2px(getActivity(), 200));
		}
		groupPopup.setFocusable(true);
		groupPopup.setOutsideTouchable(true);
		// A PopupWindow needs a background drawable so that touches outside it dismiss it.
		groupPopup.setBackgroundDrawable(new BitmapDrawable());
		groupPopup.showAsDropDown(v);
	}
	protected class MoreButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cancel_btn) {
				moreDialog.cancel();
			}
		}
	}
	public void openGroupDevice(List<Program> group, int index) {
		Intent intent = createDeviceIntent(group.get(index), getActivity());
		if (intent != null)
			startActivity(intent);
	}
	/**
	 * "Other" opens the more pad first and then closes the number dialog; cancel just closes it.
	 */
	private class NumberButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cancel_btn) {
				numberDialog.cancel();
			} else if (v.getId() == R.id.other_btn) {
				showMorePad(getActivity());
				numberDialog.cancel();
			}
		}
	}
	/**
	 * Back tries "look_back", then "last", then "BACK", each only if the one before returned
	 * false. For "0", the first label in numberKeys equal to "0" or "0/10" is sent; with the
	 * default labels that is "0". If neither label is present, nothing is sent. Every other label
	 * is sent as its own key name.
	 */
	private void handleNumberKey(String keyCode) {
		if (getString(R.string.device_button_back).equals(keyCode)) {
			if (!sendKey("look_back") && !sendKey("last")) {
				sendKey("BACK");
			}
		} else if (getString(R.string.device_button_more).equals(keyCode)) {
			showMorePad(getActivity());
			numberDialog.cancel();
		} else if ("0".equals(keyCode)) {
			for (String key : numberKeys) {
				if (key.equalsIgnoreCase("0")) {
					sendKey("0"); return; } else if (key.equalsIgnoreCase("0/10")) {
					sendKey("0/10"); return; }
			}
		} else {
			sendKey(keyCode);
		}
	}
	protected void showNumberPad(Context context) {
		String[] normalNumbers = new String[] {
				"1", "2", "3", "4", "5", "6", "7", "8", "9", getString(R.string.device_button_back), "0", getString(R.string.device_button_more) };
		// numberKeys is private and set only here, so after the first call it always holds these
		// twelve labels.
		if (numberKeys == null) {
			numberKeys = normalNumbers;
		}
		// The dialog and its adapter are built once and reused on later calls.
		if (numberDialog == null) {
			numberDialog = new TransparentDialog(this);
			numberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			numberDialog.getWindow().setWindowAnimations(R.style.main_menu_animstyle);
			numberDialog.setContentView(R.layout.device_tv_fragment_number);
			NumberButtonClickListener listener = new NumberButtonClickListener();
			numberDialog.findViewById(R.id.cancel_btn).setOnClickListener(listener);
			numberDialog.findViewById(R.id.other_btn).setOnClickListener(listener);
			GridView numberGridView = (GridView) numberDialog.findViewById(R.id.tv_num_grid);
			numberGridView.setNumColumns(3);
			// Three columns are asked for, each set to half the screen width.
			numberGridView.setColumnWidth(AppUtil.getScreenWidth(context) / 2);
			BaseAdapter<String> adapter = new BaseAdapter<String>(this, R.layout.view_num_btn) {
				@Override
				protected AndAdapter.IViewHolder<String> createViewHolder() {
					return new AndAdapter.ViewHolder<String>() {
						@Override
						public void update(String btnText, int index, AndQuery qs) {
							bind(btnText, index, qs);
						}
						public void bind(final String btnText, int index, AndQuery qs) {
							final String keyCode = btnText;
							qs.find(R.id.button).text(btnText);
							qs.find(R.id.button).clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handleNumberKey(keyCode);
								}
							});
						}
					};
				}
			};
			adapter.setItems(numberKeys);
			numberGridView.setAdapter(adapter);
		}
		numberDialog.show();
		// The size is set after show() on every call, stretching the dialog to the full screen
		// with no decor padding.
		WindowManager.LayoutParams params = numberDialog.getWindow().getAttributes();
		params.width = AppUtil.getScreenWidth(context);
		params.height = AppUtil.getScreenHeight(context);
		numberDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
		numberDialog.getWindow().setAttributes(params);
	}
	/**
	 * Some prefixes match only the exact case shown: "HDMI1" and "hdmi1" count, but "Hdmi1" does
	 * not. "video" is matched case-sensitively anywhere in the name. The remaining names match
	 * whole, ignoring case.
	 */
	protected boolean isVideoInput(String keyCode) {
		return keyCode.startsWith("HDMI") || keyCode.startsWith("hdmi") || keyCode.startsWith("AV") || keyCode.startsWith("Av") || keyCode.equalsIgnoreCase("TV")
				|| keyCode.equalsIgnoreCase("VGA") || keyCode.equalsIgnoreCase("DVI") || keyCode.contains("video") || keyCode.equalsIgnoreCase("component") || keyCode.equalsIgnoreCase("computer");
	}
	protected void showMorePad(Context context) {
		if (moreDialog == null) {
			moreDialog = new TransparentDialog(this);
			moreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			moreDialog.getWindow().setWindowAnimations(R.style.main_menu_animstyle);
			moreDialog.setContentView(R.layout.device_tv_fragment_more);
			MoreButtonClickListener listener = new MoreButtonClickListener();
			moreDialog.findViewById(R.id.cancel_btn).setOnClickListener(listener);
			GridView numberGridView = (GridView) moreDialog.findViewById(R.id.tv_more_grid);
			numberGridView.setNumColumns(3);
			// The first pass counts the keys that are not blocked, so items has no empty slots.
			// The list is built once, so changes to blockedKeys after the first show do not
			// appear.
			int numRemotes = device.getButtonCount();
			int customVisibleKeys = 0;
			for (int i = 0; i < numRemotes; i++) {
				if (!isKeyBlocked(remote.getKeyName(i), remote.getKeyCode(i))) {
					customVisibleKeys++;
				}
			}
			String[] items = new String[customVisibleKeys];
			final HashMap<String, String> labelCodes = new HashMap<>();
			int curIndex = 0;
			// video input keys first, sorted
			for (int i = 0; i < numRemotes; i++) {
				if (!isKeyBlocked(remote.getKeyName(i), remote.getKeyCode(i))) {
					String keyName = remote.getKeyName(i);
					String keyCode = remote.getKeyCode(i);
					// For ZH, the button shows the display name in place of the code, and
					// labelCodes maps that label back to the code.
					if (DeviceManager.currentIrDevice.getLanguage().equals("ZH") && DeviceManager.displayNames.containsKey(keyCode)) {
						labelCodes.put(DeviceManager.displayNames.get(keyCode), keyCode);
						keyCode = DeviceManager.displayNames.get(keyCode);
					}
					if (isVideoInput(keyName)) {
						items[curIndex] = keyCode;
						curIndex++;
					}
				}
			}
			// Only the video entries at the front are sorted; the rest stay in device order. For
			// example, unblocked keys HDMI2, POWER, HDMI1 give HDMI1, HDMI2, POWER. Sorting goes
			// by shown label, while the video test uses keyName.
			Arrays.sort(items, 0, curIndex);
			for (int i = 0; i < numRemotes; i++) {
				if (!isKeyBlocked(remote.getKeyName(i), remote.getKeyCode(i))) {
					String keyName = remote.getKeyName(i);
					String keyCode = remote.getKeyCode(i);
					if (DeviceManager.currentIrDevice.getLanguage().equals("ZH") && DeviceManager.displayNames.containsKey(keyCode)) {
						labelCodes.put(DeviceManager.displayNames.get(keyCode), keyCode);
						keyCode = DeviceManager.displayNames.get(keyCode);
					}
					if (!isVideoInput(keyName)) {
						items[curIndex] = keyCode;
						curIndex++;
					}
				}
			}
			BaseAdapter<String> adapter = new BaseAdapter<String>(this, R.layout.view_button) {
				@Override
				protected AndAdapter.IViewHolder<String> createViewHolder() {
					return new AndAdapter.ViewHolder<String>() {
						@Override
						public void update(String btnText, int index, AndQuery qs) {
							bind(btnText, index, qs);
						}
						public void bind(final String btnText, int index, AndQuery qs) {
							final String keyCode = btnText;
							qs.find(R.id.button).text(btnText);
							qs.find(R.id.button).clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Turns a translated label back into its code before sending;
									// an untranslated label is already the code.
									sendKey(labelCodes.containsKey(keyCode) ? labelCodes.get(keyCode) : keyCode);
								}
							});
						}
					};
				}
			};
			adapter.setItems(items);
			numberGridView.setAdapter(adapter);
		}
		moreDialog.show();
		WindowManager.LayoutParams params = moreDialog.getWindow().getAttributes();
		params.width = AppUtil.getScreenWidth(context);
		params.height = AppUtil.getScreenHeight(context);
		moreDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
		moreDialog.getWindow().setAttributes(params);
	}
	/**
	 * A key is hidden if either its name or its code is in blockedKeys.
	 */
	protected boolean isKeyBlocked(String keyName, String keyCode) {
		return blockedKeys.containsKey(keyName) || blockedKeys.containsKey(keyCode);
	}
	protected void startBatteryTest() {
		Intent intent = new Intent(this, com.renvolor.test.BatteryTestActivity.class);
		intent.putExtra("device_id", device.getId());
		startActivity(intent);
	}
	/** Inner class to avoid leaking the activity context. */
	static class MessageHandler extends Handler {
		WeakReference<BaseDeviceActivity> activityRef;
		MessageHandler(BaseDeviceActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		/**
		 * Counts hides for this handler and is never reset. Starting from onStart: hide (1), show,
		 * hide (2), show, hide (3), show. At 3 the show step stops the cycle and greys the text,
		 * giving three blinks.
		 */
		private int hintCount = 0;
		@Override
		public void handleMessage(Message msg) {
			BaseDeviceActivity activity = activityRef.get();
			// Messages are dropped once the activity is gone or has no device hardware, and this
			// also ends the repeat loops.
			if (activity == null || activity.device == null || activity.device.getHardware() == null) return;
			// The hardware's gap length, in milliseconds, is the delay before each repeat.
			int timerInterval = activity.device.getHardware().getGapLength();
			// Each of the four repeat messages posts itself again, so the key keeps being sent
			// every timerInterval; nothing in this handler stops the loop. Volume repeats also
			// refresh the hint timestamp.
			if (msg.what == MSG_VOLUME_UP) {
				activity.sendKeyPressed("VOL+");
				sendEmptyMessageDelayed(MSG_VOLUME_UP, timerInterval);
				sPrefs.putLong2("VolumeBirthday", System.currentTimeMillis());
			} else if (msg.what == MSG_VOLUME_DOWN) {
				activity.sendKeyPressed("VOL-");
				sendEmptyMessageDelayed(MSG_VOLUME_DOWN, timerInterval);
				sPrefs.putLong2("VolumeBirthday", System.currentTimeMillis());
			} else if (msg.what == MSG_LEFT) {
				activity.sendKeyPressed("LEFT");
				sendEmptyMessageDelayed(MSG_LEFT, timerInterval);
			} else if (msg.what == MSG_RIGHT) {
				activity.sendKeyPressed("RIGHT");
				sendEmptyMessageDelayed(MSG_RIGHT, timerInterval);
			} else if (msg.what == MSG_SHOW_HINT) {
				if (activity.hintView != null) {
					activity.hintView.setVisibility(View.VISIBLE);
					if (hintCount < 3)
						sendEmptyMessageDelayed(MSG_HIDE_HINT, 800);
					else
						activity.hintView.setTextColor(0xFF888888);
				}
			} else if (msg.what == MSG_HIDE_HINT) {
				if (activity.hintView != null) {
					hintCount++;
					activity.hintView.setVisibility(View.INVISIBLE);
					sendEmptyMessageDelayed(MSG_SHOW_HINT, 800);
				}
			}
		}
	}
}
