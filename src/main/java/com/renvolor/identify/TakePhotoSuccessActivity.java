/*
 * Shown after a photo identification succeeds, this screen displays the identified model and lets
 * the user pick or create a room, then saves the device there and opens its control screen. The
 * identified device comes from the static identifiedDevice field, or from a server lookup when the
 * launching intent carries the WIFI flag. The room list is held in sceneNames and mirrored into
 * the DataRepository whenever a room is added. The finish button either reuses a matching saved
 * device or builds a new Program from the identified data, then forwards WIFI, IPV4 and the device
 * id to the device activity. DeviceManager.loading is the shared flag that makes this screen close
 * itself when it is restarted.
 */
package com.renvolor.identify;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.GroupItemAdapter;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Device;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.device.BaseDeviceActivity;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;

import java.util.List;

import org.and.lib.util.AppUtil;

/**
 * 拍照识别成功后, 显示设备型号并将设备添加到所选房间
 */
public class TakePhotoSuccessActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 拍照识别的设备
	 */
	public static ChannelProgram identifiedDevice = null;
	/**
	 * Photo request whose icon is removed through removePhotoRequest once the finish button saves
	 * or finds the device; nothing in this class assigns it.
	 */
	public static Device lastDevice = null;
	private Dialog inputDialog;
	private EditText sceneNameInput;
	private TextView newSceneButton;
	private TextView selectedScene;
	private ImageView sceneSpinner;
	private PopupWindow scenePopup;
	/**
	 * Room names shown in the popup; the same list object is handed to the popup adapter, and new
	 * rooms are appended to it in place.
	 */
	private List<String> sceneNames;
	private DataRepository sceneStore;

	@Override
	public int contentView() {
		return R.layout.identify_take_photo_success;
	}
	
	@Override
	public void findViewsById() {
		newSceneButton = (TextView) findViewById(R.id.new_scene);
		selectedScene = (TextView) findViewById(R.id.select_scene);
		sceneSpinner = (ImageView) findViewById(R.id.select_scene_spinner);
	}
	
	@Override
	public void initListener() {
		// Uses selectedScene and sceneSpinner, so findViewsById must already have run.
		Intent i= this.getIntent();
		Boolean wifi = i.getBooleanExtra("WIFI", false);
		// Without the WIFI flag the static identifiedDevice keeps whatever value was set before
		// this activity started, and no lookup is made.
		if (true == wifi) {
			String type = i.getStringExtra("Device");
			String brand = i.getStringExtra("Brand");
			String model = "小米电视";
			// The model passed to the lookup is a fixed string, so only the type and brand come
			// from the intent.
			ServerApi searchTool = new ServerApi();
			identifiedDevice = searchTool.getDevice(type, brand, model);
		}
		// A failed lookup or an unset static field shows a network error toast and closes the
		// screen before any views are filled.
		if (null == identifiedDevice) {
			ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
			finish();			
		}
		else {
			CommandSender.getInstance().sendCommand(getClass().getName());
			// 获取当前识别出来还有设备名字和类型
			TextView text = (TextView)findViewById(R.id.success_device);
			text.setText(identifiedDevice.getModel());
			sceneStore = ServiceLocator.getInstance().getStore();
			// Guarantees at least one room, so the list read next normally has an entry and the
			// first one is preselected.
			if (false == sceneStore.sceneExists("客厅")) {
				sceneStore.addScene("客厅");
			}
			sceneNames = sceneStore.getSceneNames();
			if (sceneNames != null && sceneNames.size() > 0) {
				selectedScene.setVisibility(View.VISIBLE);
				sceneSpinner.setVisibility(View.VISIBLE);
				String firstGroup = sceneNames.get(0);
				selectedScene.setText(firstGroup);
			} else {
				selectedScene.setVisibility(View.INVISIBLE);
				sceneSpinner.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("TakePhotoSuccess");
		AnalyticsTracker.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("TakePhotoSuccess");
		AnalyticsTracker.onPause(this);
	}
	
	@Override
	public void onRestart() {
		// Once loading has been set by the back button or by launching the device screen, coming
		// back to this activity closes it instead of showing it again.
		if (DeviceManager.loading == true) {
			finish();
		}
		super.onRestart();
	}
	
	@Override
	public void initValue() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.success_finish).setOnClickListener(this);
		newSceneButton.setOnClickListener(this);
		selectedScene.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// Sets the same flag that onRestart checks, so the closing chain continues through any
		// earlier screens that check it.
		DeviceManager.loading = true;
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		
		Intent intent;
		
		switch (v.getId()) {
		case R.id.back_btn: {
			onBackPressed();
			break;
		}
		case R.id.success_finish: {
			// 完成按钮
			String groupStr = selectedScene.getText().toString().trim();
			// An empty room list stops the save with a prompt; the selected text is not checked
			// against the list otherwise.
			if(sceneNames.size()==0){
				ToastHelper.showToast(getActivity(), "请选择房间");
				break;
			}

			// 再次判断是否已经存在此设备
			Program device = sceneStore.findDevice(groupStr,
					identifiedDevice.getType(), identifiedDevice.getDisplayName(), identifiedDevice.getModel());
			// An existing device with the same room, type, name and model is reused: nothing new
			// is stored, but its control screen is still opened below.
			if (device != null) {
				ToastHelper.showToast(this, getString(R.string.modelchoose_toast_deviceExist1) + groupStr + getString(R.string.modelchoose_toast_deviceExist2));
				//删除设备图标
				if (null != lastDevice) {
					sceneStore.removePhotoRequest(lastDevice);
				}
				
			} else {

				// The new device takes its room from the selected text and copies every button,
				// code and settings field from the identified device before saving.
				device = new Program(groupStr,
						identifiedDevice.getType(),
						identifiedDevice.getDisplayName(), identifiedDevice.getModel());
				device.setButtonCount(identifiedDevice.getEntryCount());
				device.setButtonNames(identifiedDevice.getNames());
				device.setCustomNames(identifiedDevice.getValues());
				device.setCodeSystems(identifiedDevice.getRanges());
				device.setCodes(identifiedDevice.getHeights());
				device.setPulses(identifiedDevice.getExtra());
				device.parseSettings(identifiedDevice.getSettings());
				// AC types replace the button count, button names, codes and code systems set above;
				// an empty or null frequency falls back to "38000".
				if (identifiedDevice.getType().equals("AC2") || identifiedDevice.getType().equals("AC")) {
					device.setButtonCount(1);
					device.setButtonNames(identifiedDevice.getRemoterId());
					if (identifiedDevice.getFrequency() != null && !identifiedDevice.getFrequency().isEmpty()) {
						device.setCodes(identifiedDevice.getFrequency());
					}
					else {
						device.setCodes("38000");
					}
					device.setCodeSystems(identifiedDevice.getTags());
				}
				// Persisting happens before the toast so that the toast reports the saved device's
				// room.
				sceneStore.addDevice(device);
				String toastMessage = getString(R.string.modelchoose_toast_deviceAddSucces1) + device.getDisplayName() + getString(R.string.modelchoose_toast_deviceAddSucces2) + device.getRoom();
				ToastHelper.showToast(getActivity(), toastMessage);
				//删除设备图标
				if (null != lastDevice) {
					sceneStore.removePhotoRequest(lastDevice);
				}
				if (device.getType().equals("TV")) {

				} else if (device.getType().equals("CABLE")) {

					// For a cable box, the room's Watch TV controller gets this device in slot 1
					// only when that slot is empty, and the change is saved through
					// updateController.
					Scene scene = DeviceManager.findController(groupStr, "Watch TV");
					if (scene != null && scene.getDeviceAt(1) == null) {
						scene.setDeviceAt(1, device);
						sceneStore.updateController(scene);
					}
				} else if (device.getType().equals("DVD")) {

				} else if (device.getType().equals("NETBOX")) {

				}
				
			}
			// Reported for both outcomes, a reused device and a newly added one.
			AnalyticsTracker.addEventParam("DeviceType", identifiedDevice.getType());
			AnalyticsTracker.addEventParam("DeviceBrand", identifiedDevice.getDisplayName());
			AnalyticsTracker.addEventParam("DeviceModel", identifiedDevice.getModel());
			AnalyticsTracker.onEvent(this, "ActionIdentifySuccess");
			
			// If no intent is returned, the activity stays open and loading is left unchanged.
			intent = BaseDeviceActivity.createDeviceIntent(device, this);
			if (null != intent) {
				// The WIFI flag and IPV4 address received by this screen are passed on unchanged,
				// together with the saved device's id.
				Intent baseintent = this.getIntent();
				boolean wifi = baseintent.getBooleanExtra("WIFI", false);
				intent.putExtra("WIFI", wifi);
				intent.putExtra("IPV4", baseintent.getStringExtra("IPV4"));
				intent.putExtra("device_id",device.getId());
				DeviceManager.loading = true;
				
				startActivity(intent);
				finish();
			}

			break;
		}
		case R.id.select_scene: {
			showScenePopup(selectedScene);
			break;
		}
		case R.id.new_scene: {
			showNameDialog(this);
			break;
		}
		default:
			break;
		}
		
	}
	
	@SuppressLint("InflateParams")
	private void showScenePopup(View parent) {
		// The room label, its arrow and the new-room button are hidden while the popup is open;
		// the dismiss listener brings them back.
		selectedScene.setVisibility(View.GONE);
		sceneSpinner.setVisibility(View.GONE);
		newSceneButton.setVisibility(View.GONE);
		// The popup and its list are built once and then reused, so the adapter keeps the
		// sceneNames list it was given first.
		if (scenePopup == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView = inflater.inflate(R.layout.group_scene_list, null);
			ListView lvGroup = (ListView) contentView.findViewById(R.id.lvGroup);

			lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// A tapped row writes that room into the label and closes the popup, which
					// triggers the dismiss listener.
					selectedScene.setText(sceneNames.get(position));
					if (scenePopup != null)
						scenePopup.dismiss();
				}
			});

			lvGroup.setAdapter(new GroupItemAdapter(getActivity(), sceneNames));

			scenePopup = new PopupWindow(contentView,
					AppUtil.getScreenWidth(getActivity()) - AppUtil.dip2px(getActivity(), 70), AppUtil.dip2px(getActivity(), 150));
			scenePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// The label and arrow reappear only when there is at least one room; the
					// new-room button always returns.
					if (sceneNames != null && sceneNames.size() > 0) {
						selectedScene.setVisibility(View.VISIBLE);
						sceneSpinner.setVisibility(View.VISIBLE);
					}
					newSceneButton.setVisibility(View.VISIBLE);
				}
			});
		}
		scenePopup.setFocusable(true);
		scenePopup.setOutsideTouchable(true);
		// A background drawable lets outside touches and the back key dismiss the popup.
		scenePopup.setBackgroundDrawable(new BitmapDrawable());
		scenePopup.setWidth(AppUtil.getScreenWidth(getActivity()) - AppUtil.dip2px(getActivity(), 70));
		// The negative vertical offset of 50 dip moves the popup up so that it overlaps the anchor
		// label instead of sitting fully below it.
		scenePopup.showAsDropDown(parent, 0, -AppUtil.dip2px(getActivity(), 50));
	}
	
	private class SceneNameClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Handles the dialog's cancel and OK buttons; any other view id is ignored.
			if (v.getId() == R.id.cancel_btn) {
				inputDialog.cancel();
			} else if (v.getId() == R.id.ok_btn) {
				String inputName = sceneNameInput.getText().toString();
				if (inputName == null || inputName.isEmpty()) {
					ToastHelper.showToast(getActivity(), "空的房间名称");
				} else {
					if ("".equals(inputName)) {
						ToastHelper.showToast(getActivity(), "未新建房间");
					} else {
						// A name already in the list shows a toast and is not added again; a new
						// name is added to both the list and the repository and becomes the
						// selection.
						if (sceneNames.indexOf(inputName) == -1) {
							sceneNames.add(inputName);
							sceneStore.addScene(inputName);
							selectedScene.setVisibility(View.VISIBLE);
							selectedScene.setText(inputName);
							sceneSpinner.setVisibility(View.VISIBLE);
						} else {
							ToastHelper.showToast(getActivity(), "房间已存在");
						}
					}
				}
				inputDialog.cancel();
			}
		}

	};

	/**
	 * Each call builds a new dialog and replaces inputDialog and sceneNameInput, which the
	 * listener reads when a button is pressed.
	 */
	private void showNameDialog(Context context) {
		inputDialog = new Dialog(context);
		inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inputDialog.getWindow().setWindowAnimations(
				R.style.dialog_headset_animstyle);
		inputDialog.setContentView(R.layout.dialog_input_dialog);
		inputDialog.show();
		
		SceneNameClickListener listener = new SceneNameClickListener();

		WindowManager.LayoutParams params = inputDialog.getWindow()
				.getAttributes();
		// The dialog spans the full screen width and is pinned to the top; the decor padding is
		// cleared so that the width is not reduced.
		params.width = AppUtil.getScreenWidth(context);
		params.gravity = Gravity.TOP;
		inputDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
		inputDialog.getWindow().setAttributes(params);

		// Touching outside and the back key cannot close the dialog, so it ends only through its
		// two buttons.
		inputDialog.setCanceledOnTouchOutside(false);
		inputDialog.setCancelable(false);
		inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		sceneNameInput = (EditText) inputDialog.findViewById(R.id.message);
		sceneNameInput.setHint("请输入场景名称");
		inputDialog.findViewById(R.id.cancel_btn).setOnClickListener(listener);
		// OK runs the shared listener and then cancels the dialog itself.
		inputDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				inputDialog.cancel();
			}
		});
	}
}
