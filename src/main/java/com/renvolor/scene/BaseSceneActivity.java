/*
 * Shows a scene's remote screen: it loads the scene named by the "scene_id" intent extra, builds
 * one IrController per device in the scene, and maps each button label and command name to its
 * button index. The dispatch methods use those maps to decide which devices get a key, and
 * repeatHandler re-sends keys on a delay while a button is held. Hardware volume keys are sent to
 * the scene as VOL+/VOL- instead of changing the phone's volume. The music stream volume is saved
 * in initListener and restored when the scene is dismissed after scenes changed, or in onStop when
 * the headset is on. createSceneIntent picks the screen subclass from the scene's activity type,
 * and showNumberPad builds a numeric keypad dialog once and reuses it.
 */
package com.renvolor.scene;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.hardware.IrController;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.DateUtil;
import com.renvolor.widget.TransparentDialog;

import java.util.Calendar;
import java.util.HashMap;

import org.and.lib.aquery.AndQuery;
import org.and.lib.base.AndAdapter;
import org.and.lib.base.BaseAdapter;
import org.and.lib.util.AppUtil;

/**
 * The dispatch methods and repeatHandler read scene, devices, deviceControllers and both name
 * maps, so they only work after initListener has filled them.
 */
public abstract class BaseSceneActivity extends BaseActivity implements OnClickListener {

    /**
     * Each code makes repeatHandler send one repeat key and queue the same code again, so a repeat
     * keeps going until its pending message is removed from repeatHandler.
     */
    protected static final int MSG_VOL_UP = 1;
    protected static final int MSG_VOL_DOWN = 2;
    @SuppressLint("RtlHardcoded")
	protected static final int MSG_LEFT = 3;
    @SuppressLint("RtlHardcoded")
	protected static final int MSG_RIGHT = 4;

    /**
     * Built on the first call to showNumberPad and reused by every later call.
     */
    protected TransparentDialog numberDialog;
    protected TransparentDialog otherDialog;
    /**
     * The twelve keypad labels in grid order, three per row, built on the first showNumberPad
     * call; handleNumberKey searches them when zero is pressed.
     */
    private String[] buttonLabels;

	/**
	 * Every view looked up through the activity has its click sound turned off before it is
	 * returned.
	 */
	@Override
	public View findViewById(int id) {
    	View v = super.findViewById(id);

    	v.setSoundEffectsEnabled(false);

    	return v;
    }

    protected final int defaultTimeout = 31;
    protected Scene scene = null;

    protected Program[] devices = null;
    protected IrController[] deviceControllers = null;
    AudioManager audioManager = null;
	/**
	 * Replaced in initListener with the current music stream volume, and written back in onRestart
	 * and onStop.
	 */
	protected int savedVolume = 60;

    /**
     * Label to button index, and command name to button index; if two buttons share a name, the
     * later index replaces the earlier one.
     */
    protected HashMap<String, Integer> nameToIndex = new HashMap<String, Integer>();
    protected HashMap<String, Integer> altNameToIndex = new HashMap<String, Integer>();

    //Handler used for long click (on button) event
    protected Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// The first device's gap length sets the repeat delay for all four keys, so the scene
        	// must have at least one device.
        	int delay = devices[0].getHardware().getGapLength();
            if (msg.what == MSG_VOL_UP) {
            	dispatchSecondary("VOL+");
                repeatHandler.sendEmptyMessageDelayed(MSG_VOL_UP, delay);
            } else if (msg.what == MSG_VOL_DOWN) {
            	dispatchSecondary("VOL-");
            	repeatHandler.sendEmptyMessageDelayed(MSG_VOL_DOWN, delay);
            } else if (msg.what == MSG_LEFT) {
            	dispatchSecondary("LEFT");
            	repeatHandler.sendEmptyMessageDelayed(MSG_LEFT, delay);
            } else if (msg.what == MSG_RIGHT) {
            	dispatchSecondary("RIGHT");
            	repeatHandler.sendEmptyMessageDelayed(MSG_RIGHT, delay);
            }
        }
    };

    @Override
	public void initListener() {
		// The id defaults to -1 when the extra is missing and is narrowed to int for the lookup.
		long id = this.getIntent().getLongExtra("scene_id", -1);
		scene = DeviceManager.findControllerById((int) id);

		// Position i in devices, in deviceControllers and in the scene's device list is the same
		// device, which is why hasKeyAt(i, index) can pick deviceControllers[i].
		int deviceCount = scene.getDeviceCount();
		this.devices = new Program[deviceCount];
		this.deviceControllers = new IrController[deviceCount];

		for (int i = 0; i < deviceCount; i++) {
			devices[i] = scene.getDeviceAt(i);
			deviceControllers[i] = new IrController(this.devices[i]);
		}

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume is read before any key is sent, so it can be restored after the scene has
        // changed it.
        this.savedVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        // build the map : name => index
		for (int i = 0; i < scene.getButtonCount(); i++) {
			String name = scene.getButtonLabel(i);
			this.nameToIndex.put(name, i);

			String altName = scene.getCommandName(i);
			this.altNameToIndex.put(altName, i);
		}
    }

    //called when the scene activity is brought back to the front
    @Override
	protected void onRestart() {
    	/* when the scene was deleted in its settings, restore the volume and dismiss the scene */
    	if (DeviceManager.scenesChanged) {
			// The flag is cleared first so that only one restarted scene screen reacts to the
			// change.
			DeviceManager.scenesChanged = false;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, 0);
			this.finish();
    	}

        // The headset is plugged in again here because onStop unplugs it.
        if(DeviceManager.currentIrDevice.isHeadsetOn())
	    	IrController.plugInHeadset(getApplicationContext());
	    // The scene is looked up again and the devices and controllers are rebuilt, so edits made
	    // while the screen was stopped are used.
	    scene = DeviceManager.findControllerById((int) this.getIntent().getLongExtra("scene_id", -1));
	    if (scene != null) {
	    	devices = new Program[scene.getDeviceCount()];
	    	deviceControllers = new IrController[devices.length];
	    	for (int i = 0; i < devices.length; i++) {
	    		devices[i] = scene.getDeviceAt(i);
	    		deviceControllers[i] = new IrController(devices[i]);
	    	}
	    }

	    super.onRestart();
    }

    @Override
    protected void onStop() {
    	 /*
         * We remove the audio plug first, then
         * set the music volume back to where it was before we started
         */
        if(DeviceManager.currentIrDevice.isHeadsetOn())
        {
        	IrController.unplugHeadset(this.getApplicationContext());

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, 0);
        }
        super.onStop();
    }

    /**-- Protected methods for selective Button to IR Device mapping--**/
	protected boolean dispatchKey(String action) {
		boolean ret = false;
		if (this.nameToIndex.containsKey(action)) {
			int index = this.nameToIndex.get(action);

			// Indices outside the scene's button range are skipped rather than passed to hasKeyAt.
			if (index >= 0 && index < scene.getButtonCount()) {
				for (int i = 0; i < scene.getDeviceCount(); i++) {
					if (scene.hasKeyAt(i, index)) {
						// The result is OR-ed, so every mapped device gets the key, not only the
						// first that succeeds.
						ret |= deviceControllers[i].sendKeyPress(this, action);
					}
				}
			}
		}

		if (ret) {
			return ret;
		}
		// fall back to the alternative button labels
		if (this.altNameToIndex.containsKey(action)) {
			int index = this.altNameToIndex.get(action);

			if (index >= 0 && index < scene.getButtonCount()) {
				for (int i = 0; i < scene.getDeviceCount(); i++) {
					if (scene.hasKeyAt(i, index)) {
						ret |= deviceControllers[i].sendKeyPress(this, action);
					}
				}
			}
		}
		if (ret) {
			return ret;
		}
		/*
		 * No device that has the key mapped sent it, so try the devices
		 * without that mapping and stop at the first one that sends it.
		 */
		boolean hasSameKeyLayout = false;
		if (this.nameToIndex.containsKey(action)) {
			int index = this.nameToIndex.get(action);
			if (index >= 0 && index < scene.getButtonCount()) {
				for (int i = 0; i < scene.getDeviceCount(); i++) {
					if (!scene.hasKeyAt(i, index)) {
						// device doesn't have this key mapped
						ret |= deviceControllers[i].sendKeyPress(this, action);
						if (ret) {
							hasSameKeyLayout = true;
							break;
						}
					}
				}
			}
		}
		if (hasSameKeyLayout) {
			return ret;
		}
		if (this.altNameToIndex.containsKey(action)) {
			int index = this.altNameToIndex.get(action);
			if (index >= 0 && index < scene.getButtonCount()) {
				for (int i = 0; i < scene.getDeviceCount(); i++) {
					if (!scene.hasKeyAt(i, index)) {
						// device doesn't have this key mapped
						ret |= deviceControllers[i].sendKeyPress(this, action);
						if (ret) {
							hasSameKeyLayout = true;
							break;
						}
					}
				}
			}
		}
		if (hasSameKeyLayout) {
			return ret;
		}
		// directly send the key by the device controller which is idx 0 in devicecontrollers
		ret |= deviceControllers[0].sendKeyPress(this, action);
		return ret;
	}

	/**
	 * Sends power keys only to devices with the key mapped, using the label first and the command
	 * name only if no label send succeeded. It has no fallback to unmapped devices, so it returns
	 * false when no device has the key.
	 */
	protected boolean dispatchPrimary(String action) {
		boolean ja = false;

		if (this.nameToIndex.containsKey(action)) {
			int index = this.nameToIndex.get(action);

			if (index >= 0 && index < this.scene.getButtonCount()) {
				for (int i = 0; i < this.scene.getDeviceCount(); i++) {
					if (this.scene.hasKeyAt(i, index))
						ja |= this.deviceControllers[i].sendPowerKey(this, action);
				}
			}
		}
		if (!ja && this.altNameToIndex.containsKey(action)) {
			int index = this.altNameToIndex.get(action);

			if (index >= 0 && index < this.scene.getButtonCount()) {
				for (int i = 0; i < this.scene.getDeviceCount(); i++) {
					if (this.scene.hasKeyAt(i, index))
						ja |= this.deviceControllers[i].sendPowerKey(this, action);
				}
			}
		}
		return ja;
	}

    /**
     * Same matching as dispatchPrimary but with sendRepeatKey; repeatHandler calls it on every
     * repeat tick.
     */
    protected boolean dispatchSecondary(String action) {
    	boolean ja = false;
		if (this.nameToIndex.containsKey(action)) {
			int index = this.nameToIndex.get(action);

			if (index >= 0 && index < this.scene.getButtonCount()) {
				for (int i = 0; i < this.scene.getDeviceCount(); i++) {
					if (this.scene.hasKeyAt(i, index))
						ja |= this.deviceControllers[i]
								.sendRepeatKey(this, action);
				}
			}
		}
		if (!ja && this.altNameToIndex.containsKey(action)) {
			int index = this.altNameToIndex.get(action);

			if (index >= 0 && index < this.scene.getButtonCount()) {
				for (int i = 0; i < this.scene.getDeviceCount(); i++) {
					if (this.scene.hasKeyAt(i, index))
						ja |= this.deviceControllers[i]
								.sendRepeatKey(this, action);
				}
			}
		}
		return ja;
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Returning true for both volume keys keeps the system from also changing the phone's
        // volume.
        case KeyEvent.KEYCODE_VOLUME_UP:
        	dispatchKey("VOL+");
        	break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	dispatchKey("VOL-");
        	break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Eat volume buttons so the device volume doesn't change
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            break;
        default:
            return super.onKeyUp(keyCode, event);
        }

        // Since we processed it already, return true
        return true;
    }

    public static Intent createSceneIntent(Scene scene, Context context)
    {
        Intent intent = null;

        // Types are matched exactly; an unknown type shows a toast and returns null before any
        // device's last-used time is touched.
        String type = scene.getActivityType();
        if (type.equals("Watch TV")) {
        	intent = new Intent(context, SceneTvActivity.class);
		}
        else if (type.equals("Watch Disk")) {
        	intent = new Intent(context, SceneDvdActivity.class);
        }
        else if (type.equals("Online Video")) {
        	intent = new Intent(context, SceneBoxActivity.class);
        }
        else {
        	ToastHelper.showToast(context.getApplicationContext(), scene.getActivityType() + " is not defined");
        	return null;
        }

        if(intent != null) {
        	// initListener and onRestart read the id back under the same "scene_id" key.
        	intent.putExtra("scene_id", scene.getId());
        }

        // Each non-null device in the scene gets the current time as its last-used time and is
        // saved to the store when the intent is built, before the scene screen opens.
        for(int i = 0; i < scene.getDeviceCount(); i++)
        {
        	Program LDevice = scene.getDeviceAt(i);
        	if(LDevice != null)
        	{
	            LDevice.setLastUsedTime(DateUtil.formatDateTime(Calendar.getInstance()));
	            ServiceLocator.getInstance().getStore().updateDevice(LDevice);
        	}
        }

        return intent;
    }

    /**
     * Both the cancel and the other button just cancel the number pad.
     */
    private class DismissClickListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.cancel_btn){
            	numberDialog.cancel();
            }else if(v.getId() == R.id.other_btn){
            	numberDialog.cancel();
            }
        }

    }

    /**
     * The Back label sends "look_back", the More label closes the pad, zero is resolved against
     * buttonLabels, and any other label is sent as is.
     */
    private void handleNumberKey(String label){
    	// if press "Back", send "look_back" instead
    	if(getString(R.string.device_button_back).equals(label)){
    		dispatchKey("look_back");
    		return;
    	}
    	// if press "More", close number pad
    	if(getString(R.string.device_button_more).equals(label)){
    		numberDialog.cancel();
    		return;
    	}
    	// With the labels built in showNumberPad, the loop reaches the "0" entry at index 10, so
    	// "0" is sent.
    	if("0".equals(label)){
    		// send "0" or "0/10", whichever the button labels contain first
    		for(int j = 0 ; j < buttonLabels.length; j++){
    			if(buttonLabels[j].equalsIgnoreCase("0")){
    				dispatchKey("0");
    				break;
    			}
    			if(buttonLabels[j].equalsIgnoreCase("0/10")){
    				dispatchKey("0/10");
    				break;
    			}
    		}
    	}else{
    		// dispatch key
    		dispatchKey(label);
    	}
    }

    /**
     * Dialog, grid and adapter are made only while numberDialog is null; later calls only show it
     * and resize it.
     */
    protected void showNumberPad(final Context ctx){
    	if(buttonLabels == null){
    		buttonLabels = new String[]{"1", "2", "3", "4", "5", "6",
        			"7", "8", "9", getString(R.string.device_button_back),
        			"0", getString(R.string.device_button_more)};
    	}
    	if(numberDialog == null){
    		numberDialog = new TransparentDialog(this);
    		numberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		numberDialog.getWindow().setWindowAnimations(R.style.main_menu_animstyle);
    		numberDialog.setContentView(R.layout.device_tv_fragment_number);
    		DismissClickListener listener = new DismissClickListener();
    		numberDialog.findViewById(R.id.cancel_btn).setOnClickListener(listener);
    		numberDialog.findViewById(R.id.other_btn).setOnClickListener(listener);
            GridView view = (GridView) numberDialog.findViewById(R.id.tv_num_grid);
            view.setNumColumns(3);
            view.setColumnWidth(AppUtil.getScreenWidth(ctx) / 2);
            BaseAdapter<String> adapter = new BaseAdapter<String>(this, R.layout.view_num_btn) {

				@Override
				protected AndAdapter.IViewHolder<String> createViewHolder() {
					return new AndAdapter.ViewHolder() {

						@Override
						public void update(Object t, int index, AndQuery aq) {
							bindButton((String) t, index, aq);
						}

						// Each button keeps its own label, so a click sends the label shown on
						// that grid cell.
						public void bindButton(String label, int index, AndQuery aq) {
							aq.find(R.id.button).text(label);
							aq.find(R.id.button).clicked(new OnClickListener() {

								@Override
								public void onClick(View v) {
									handleNumberKey(label);
								}
							});
						}
					};
				}
			};

            adapter.setItems(buttonLabels);
            view.setAdapter(adapter);
    	}

    	// The size is applied after show() on every call, making the pad fill the full screen
    	// width and height with no decor padding.
    	numberDialog.show();
    	WindowManager.LayoutParams params = numberDialog.getWindow().getAttributes();
    	params.width = AppUtil.getScreenWidth(ctx);
    	// set height
		params.height = AppUtil.getScreenHeight(ctx);
		numberDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
		numberDialog.getWindow().setAttributes(params);
    }
}
