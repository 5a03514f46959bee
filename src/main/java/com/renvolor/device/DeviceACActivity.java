/*
 * Drives an air-conditioner remote screen. It loads an IR code table and saved state into a
 * KKACManagerV2 and lets the user change power, mode, temperature, wind speed and wind direction,
 * and after most changes it emits the manager's current IR pattern through remote.emitSignal. The
 * update*Ui methods read back from irManager, so they must run after the manager's state changes
 * for the screen to match it. State is restored from remote.getAcId in onResume and written back
 * with setAcId in onPause and onStop. A Handler counts mode-label animations and shows fetched
 * weather, and a broadcast receiver, live between onResume and onPause, lets other parts of the
 * app switch power or set the temperature.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hzy.tvmao.KKACManagerV2;
import com.hzy.tvmao.ir.ac.ACModelV2;
import com.hzy.tvmao.ir.ac.ACStateV2;
import com.renvolor.R;
import com.renvolor.alarm.ACAlarmActivity;
import com.renvolor.app.CommandSender;
import com.renvolor.data.DataRepository;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.DeviceManager;
import com.renvolor.hardware.IrController;
import com.renvolor.network.BaseTask;
import com.renvolor.service.ParamsHolder;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.velocimeterlibrary.SeekArc;
import com.renvolor.velocimeterlibrary.VelocimeterView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceACActivity extends BaseDeviceActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "DeviceACActivity";
    /**
     * Message codes for handler2. Each MSG_ANIM_START from updateModeUi is matched by a
     * MSG_ANIM_STOP sent 3000 ms later, and MSG_AIR_QUALITY is posted once a weather fetch
     * completes.
     */
    private static final int MSG_ANIM_START = 1;
    private static final int MSG_ANIM_STOP = 2;
    private static final int MSG_AIR_QUALITY = 3;

    private ImageView modeImg, windDirImg, windSpeedImg, coldImg, warmImg, powerImg, insideCircleImg;
    private TextView degreeText, outerDegreeText, outerAirQualityText, timeText, heatDownText, heatUpText, sweepWindText;
    private ImageView outerAirQualityImg;
    private Button modeButton, alarmButton, windDirButton, windSpeedButton;
    private SeekArc seekArc;
    private VelocimeterView velocimeter;
    Vibrator vibrator;

    private RelativeLayout upperScreen, lowerScreen, remoterScreen;
    private LinearLayout remoter2Screen;

    /**
     * Default temperature range, replaced by the model's own low and high limits in loadIrData.
     * Both the seek-arc mapping and updateTemperatureUi divide by highTemp - lowTemp.
     */
    int lowTemp = 16, highTemp = 30;
    private KKACManagerV2 irManager = new KKACManagerV2();
    private MyReceiver receiver;
    /**
     * Position in the four-step wind-direction cycle (0 to 3). onClick increments it before
     * updateWindDirUi wraps 4 back to 0.
     */
    private int windDirIndex;
    /**
     * Start time of the toast throttle. Because it starts at construction time, no temperature
     * toast can appear during the first second after the activity is created.
     */
    private long lastToastTime = System.currentTimeMillis();
    /**
     * Power pattern precomputed by loadIrData, but only for the two model ids checked there. For
     * every other model it stays null, and the power button sends irManager's own pattern.
     */
    private int[] powerIrPattern = null;

    @Override
    public int contentView() {
        return R.layout.device_ac;
    }

    @Override
    public void findViewsById() {
        upperScreen = (RelativeLayout) findViewById(R.id.ac_remoter_upper_screen);
        lowerScreen = (RelativeLayout) findViewById(R.id.ac_remoter_lower_screen);
        remoterScreen = (RelativeLayout) findViewById(R.id.ac_remoter_screen);
        remoter2Screen = (LinearLayout) findViewById(R.id.ac_remoter2_screen);

        modeImg = (ImageView) findViewById(R.id.ac_state_mode);
        degreeText = (TextView) findViewById(R.id.ac_state_degree);
        outerDegreeText = (TextView) findViewById(R.id.outer_degree);
        outerAirQualityText = (TextView) findViewById(R.id.outer_air_quality);
        outerAirQualityImg = (ImageView) findViewById(R.id.outer_air_quality_img);
        windDirImg = (ImageView) findViewById(R.id.ac_state_wind_dir);
        windSpeedImg = (ImageView) findViewById(R.id.ac_state_wind_speed);
        insideCircleImg = (ImageView) findViewById(R.id.inside_circle);

        powerImg = (ImageView) findViewById(R.id.ac_command_power);
        modeButton = (Button) findViewById(R.id.ac_command_mode);
        warmImg = (ImageView) findViewById(R.id.ac_command_warm);
        coldImg = (ImageView) findViewById(R.id.ac_command_cold);
        alarmButton = (Button) findViewById(R.id.ac_command_alarmm);
        timeText = (TextView) findViewById(R.id.ac_command_time);
        heatUpText = (TextView) findViewById(R.id.ac_command_heat_up);
        heatDownText = (TextView) findViewById(R.id.ac_command_heat_down);
        windSpeedButton = (Button) findViewById(R.id.ac_command_wind_speed);
        windDirButton = (Button) findViewById(R.id.ac_command_wind_direct);
        sweepWindText = (TextView) findViewById(R.id.ac_command_sweep_wind);
        seekArc = (SeekArc) findViewById(R.id.seekArc);
        velocimeter = (VelocimeterView) findViewById(R.id.velocimeter);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void initValue() {
        modeImg.setOnClickListener(this);
        degreeText.setOnClickListener(this);
        windSpeedImg.setOnClickListener(this);
        windDirImg.setOnClickListener(this);

        modeButton.setOnClickListener(this);
        powerImg.setOnClickListener(this);
        windSpeedButton.setOnClickListener(this);
        warmImg.setOnClickListener(this);
        coldImg.setOnClickListener(this);
        alarmButton.setOnClickListener(this);
        heatUpText.setOnClickListener(this);
        heatDownText.setOnClickListener(this);
        windDirButton.setOnClickListener(this);
        sweepWindText.setOnClickListener(this);
        // While the arc is dragged, only the manager state and the UI change. The IR signal goes
        // out once, when the touch ends, so a drag does not emit a signal for every step.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekArc arc) {
                try {
                    // getACIRPattern可获得空调遥控器协议
                    int[] iarray;
                    // A null pattern means nothing is sent. The case is only logged.
                    if (irManager.getACIRPattern() != null) {
                        Log.d("IRCode is ", irManager.getACIRPattern());
                        iarray = irManager.getACIRPatternIntArray();
                        final int length = iarray.length;
                        // pad the trailing gap of the pattern
                        if (length - 1 >= 0) iarray[length - 1] = 100000;
                        Log.d("IRCode array is ", Arrays.toString(iarray));
                        remote.emitSignal(seekArc.getContext(), remote.getCarrierFrequency(), iarray, IrController.SignalType.NORMAL_SIGNAL, remote.getDeviceCode());
                    } else {
                        Log.d("IRCode : ", " is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // Maps progress 0..100 linearly onto lowTemp..highTemp and truncates. With the
                // defaults, progress 50 gives 0.5 * 14 + 16 = 23.
                int temp = (int) (1.0d * progress / 100 * (highTemp - lowTemp) + lowTemp);
                setTemperatureWithToast(temp);
                updateTemperatureUi();
                if (vibrator != null) {
                }
            }
        });
        findViewById(R.id.ac_setting_btn).setOnClickListener(this);
        findViewById(R.id.ac_back_btn).setOnClickListener(this);
    }

    @Override
    public void initListener() {
        super.initListener();
        CommandSender.getInstance().sendCommand(getClass().getName());
        loadIrData();
        // The bottom view is kept only when the screen-size string exactly matches one of these
        // three values. Any other value hides it.
        if (!DeviceManager.currentIrDevice.getScreenSize().equals("2560x1440")
                && !DeviceManager.currentIrDevice.getScreenSize().equals("1920x1080")
                && !DeviceManager.currentIrDevice.getScreenSize().equals("1280x720")
                ) {
            findViewById(R.id.bottom).setVisibility(View.GONE);
        }
    }

    public void loadIrData() {
        DeviceManager.currentIrDevice.initKookong(this);
        // Integer key to code string table, built from remote.getRemoteModel and handed to
        // initIRData below.
        final HashMap<Integer, String> irCodeMap = new HashMap<>();
        String code = remote.getRemoteModel();
        updateTimeText();
        if (code != null) {
            // Entries are separated by "::" and each entry has the form key:value. For example,
            // 1:"ab"::2:"cd" yields {1="ab", 2="cd"}. An entry that does not split into exactly
            // two parts is skipped.
            String strArr[] = code.split("::");
            for (int i = 0; i < strArr.length; i++) {
                String strArr2[] = strArr[i].split(":");
                if (strArr2.length == 2) {
                    // This parsing sits outside the try below, so a non-numeric key throws a
                    // NumberFormatException out of loadIrData.
                    int res = Integer.valueOf(strArr2[0]);
                    String irCode = strArr2[1].replace("\"", "");
                    irCodeMap.put(res, irCode);
                }
            }
        }

        int acModelId = remote.getDeviceCode();
        // for these remotes the power pattern is taken from a fresh default state
        if (acModelId == 11717 || acModelId == 11672) {
            KKACManagerV2 manager = new KKACManagerV2();
            try {
                manager.initIRData(acModelId, irCodeMap);
                manager.setACStateV2FromString("");
                manager.changePowerState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            powerIrPattern = manager.getACIRPatternIntArray();
            if (powerIrPattern != null) {
                int lastIndex = powerIrPattern.length - 1;
                if (lastIndex >= 0) {
                    powerIrPattern[lastIndex] = 100000;
                }
            }
        }

        try {
            // The manager must be given the code table before the saved state string is applied to
            // it.
            irManager.initIRData(acModelId, irCodeMap);
            String acInfo = remote.getAcId();
            irManager.setACStateV2FromString(acInfo);
            // An empty saved state means first use. Up-down wind direction is then put into swing,
            // for a FULL type only when the current direction value is non-zero, and always for
            // ONLY_FIX.
            if (acInfo.equals("")) {
                ACStateV2.UDWindDirectType upType = irManager.getAcStateV2().getCurUDDirectType();
                int val = irManager.getAcStateV2().getCurUDDirect();
                switch (upType) {
                    case UDDIRECT_FULL: {
                        if (val != 0) {
                            irManager.getAcStateV2().changeUDWindDirect(
                                    ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
                        }
                    }
                    break;
                    case UDDIRECT_ONLY_FIX: {
                        irManager.getAcStateV2()
                                .changeUDWindDirect(
                                        ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
                    }
                    break;
                    default:
                        break;
                }
            }

            // Adopts the model's own temperature limits, so the seek-arc mapping and the
            // velocimeter scale follow the device.
            if (irManager.getCurrentACModel() != null) {
                lowTemp = irManager.getCurrentACModel().getLowTmp();
                highTemp = irManager.getCurrentACModel().getHighTmp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestAirQuality() {
        try {
            // The power-dependent UI is refreshed before any area-code check. onResume relies on
            // this to redraw the state it has just restored.
            updatePowerState();
            String indexId = DeviceManager.currentIrDevice.getAreaCode();
            if (indexId == null || indexId.isEmpty()) {
                return;
            }
            // A non-numeric area code throws a NumberFormatException, which the catch below
            // absorbs. Zero or negative codes skip the fetch.
            if (Integer.parseInt(indexId) > 0) {
                new ServerApi().fetchWeather(indexId, new BaseTask() {
                    @Override
                    public void startWith(Object o) {
                        // The callback does not touch views itself. It posts MSG_AIR_QUALITY to
                        // handler2, which reads DeviceManager.weather on the handler's looper
                        // thread.
                        handler2.sendEmptyMessage(MSG_AIR_QUALITY);
                    }

                    @Override
                    public void start() {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTimeText() {
        // -1 stands for no clock set for this device, and the placeholder text is shown instead.
        // Any other value is epoch milliseconds, formatted as HH:mm.
        Long time = new DataRepository(this).getEarliestClockTime(device.getId().intValue());
        if (time != -1) {
            Date d = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            timeText.setText(format.format(d));
        } else {
            timeText.setText("-- : --");
        }
    }

    private void updatePowerState() {
        // Power state 1 dims the remote to 30% opacity and disables the mode, wind and temperature
        // controls. The alarm button stays usable, and the gauge drops to 0.
        if (irManager.getPowerState() == 1)
        {
            remoterScreen.setAlpha(0.3f);
            remoter2Screen.setAlpha(0.3f);
            velocimeter.setAlpha(0.3f);
            insideCircleImg.setAlpha(0.3f);
            warmImg.setAlpha(0.3f);
            coldImg.setAlpha(0.3f);
            insideCircleImg.setRotation(0);
            modeButton.setEnabled(false);
            windDirButton.setEnabled(false);
            windSpeedButton.setEnabled(false);
            coldImg.setEnabled(false);
            warmImg.setEnabled(false);
            alarmButton.setEnabled(true);

            seekArc.setEnabled(false);
            velocimeter.setValue(0, true);

            coldImg.setImageResource(R.drawable.ac_cold_off);
            warmImg.setImageResource(R.drawable.ac_hot_off);

            powerImg.setImageResource(R.drawable.ac_power_on);
            hideWindDirWhenOff();
        } else {
            remoterScreen.setAlpha(1f);
            remoter2Screen.setAlpha(1f);
            velocimeter.setAlpha(1f);
            warmImg.setAlpha(1f);
            coldImg.setAlpha(1f);
            insideCircleImg.setAlpha(1f);
            modeButton.setEnabled(true);
            windDirButton.setEnabled(true);
            windSpeedButton.setEnabled(true);
            coldImg.setEnabled(true);
            warmImg.setEnabled(true);

            seekArc.setEnabled(true);
            alarmButton.setEnabled(true);
            powerImg.setImageResource(R.drawable.ac_power_off);
            // When leaving state 1, the mode, temperature and wind-speed views are redrawn from
            // the manager, because the dimmed branch left them at placeholder values.
            updateModeUi();
            updateTemperatureUi();
            updateWindSpeedUi();
            windDirImg.setVisibility(View.VISIBLE);
            // Has an effect only when the power state is 1. In this branch the wind-direction
            // image therefore stays visible.
            hideWindDirWhenOff();
        }
    }

    private void updateModeUi() {
        // Model types 0 to 4 each choose an icon set, background, gauge colour and mode label. Any
        // other value leaves the UI as it was.
        switch (irManager.getCurrentACModel().getModelType()) {
            case 0:
                modeImg.setImageResource(R.drawable.air_snow);
                coldImg.setImageResource(R.drawable.ac_cold_on);
                warmImg.setImageResource(R.drawable.ac_hot_off);
                upperScreen.setBackgroundResource(R.drawable.ac_background_cold_upper);
                lowerScreen.setBackgroundResource(R.drawable.ac_background_cold_lower);
                velocimeter.setColor(Color.parseColor("#5E89FF"));
                modeButton.setText(getString(R.string.ac_state_mode_cool));
                // The mode button shows the mode name now. UiHandler puts its generic label back
                // when the matching stop message arrives 3 s later.
                handler2.sendEmptyMessage(MSG_ANIM_START);
                handler2.sendEmptyMessageDelayed(MSG_ANIM_STOP, 3000);
                break;
            case 1:
                modeImg.setImageResource(R.drawable.air_sun);
                coldImg.setImageResource(R.drawable.ac_cold_off);
                warmImg.setImageResource(R.drawable.ac_hot_on);
                upperScreen.setBackgroundResource(R.drawable.ac_background_hot_upper);
                lowerScreen.setBackgroundResource(R.drawable.ac_background_hot_lower);
                velocimeter.setColor(Color.parseColor("#F6412B"));
                modeButton.setText(getString(R.string.ac_state_mode_heat));
                handler2.sendEmptyMessage(MSG_ANIM_START);
                handler2.sendEmptyMessageDelayed(MSG_ANIM_STOP, 3000);
                break;
            case 2:
                modeImg.setImageResource(R.drawable.air_auto);
                coldImg.setImageResource(R.drawable.ac_cold_off);
                warmImg.setImageResource(R.drawable.ac_hot_off);
                upperScreen.setBackgroundResource(R.drawable.ac_background_other_upper);
                lowerScreen.setBackgroundResource(R.drawable.ac_background_other_lower);
                velocimeter.setColor(Color.parseColor("#5D478B"));
                modeButton.setText(getString(R.string.ac_state_mode_auto));
                handler2.sendEmptyMessage(MSG_ANIM_START);
                handler2.sendEmptyMessageDelayed(MSG_ANIM_STOP, 3000);
                break;
            case 3:
                modeImg.setImageResource(R.drawable.air_wind);
                coldImg.setImageResource(R.drawable.ac_cold_off);
                warmImg.setImageResource(R.drawable.ac_hot_off);
                upperScreen.setBackgroundResource(R.drawable.ac_background_other_upper);
                lowerScreen.setBackgroundResource(R.drawable.ac_background_other_lower);
                velocimeter.setColor(Color.parseColor("#5D478B"));
                modeButton.setText(getString(R.string.ac_state_mode_fan));
                handler2.sendEmptyMessage(MSG_ANIM_START);
                handler2.sendEmptyMessageDelayed(MSG_ANIM_STOP, 3000);
                break;
            case 4:
                modeImg.setImageResource(R.drawable.air_dry);
                coldImg.setImageResource(R.drawable.ac_cold_off);
                warmImg.setImageResource(R.drawable.ac_hot_off);
                upperScreen.setBackgroundResource(R.drawable.ac_background_other_upper);
                lowerScreen.setBackgroundResource(R.drawable.ac_background_other_lower);
                velocimeter.setColor(Color.parseColor("#5D478B"));
                modeButton.setText(getString(R.string.ac_state_mode_dry));
                handler2.sendEmptyMessage(MSG_ANIM_START);
                handler2.sendEmptyMessageDelayed(MSG_ANIM_STOP, 3000);
                break;
        }
    }

    private void updateTemperatureUi() {
        // When the temperature cannot be changed in the current mode, only the up and down buttons
        // are disabled, and the gauge keeps its last value.
        if (irManager.getCurrentACModel().isTempCanControl()) {
            int temp = this.irManager.getCurrentACModel().getCurTmp();

            // Scales the temperature to 0..100 over the model range. With the range 16..30 and
            // temp 23, velocity is 50, the inner circle's alpha is 0.3 + 0.35 = 0.65 and its
            // rotation is 50 * 2.2 - 110 = 0. At 16 the rotation is -110, and at 30 it is 110.
            float velocity = 100 * (temp - lowTemp) * 1.0f / (highTemp - lowTemp);
            velocimeter.setTemperature(temp);
            velocimeter.setValue(velocity, false);
            insideCircleImg.setAlpha(0.3f + 0.7f * velocity / 100);
            degreeText.setText(temp + "");
            heatUpText.setEnabled(true);
            heatDownText.setEnabled(true);
            insideCircleImg.setRotation((int) (velocity * (2.2)) - 110);
        } else {
            heatUpText.setEnabled(true);
            heatDownText.setEnabled(true);
            heatUpText.setEnabled(false);
            heatDownText.setEnabled(false);
        }
    }

    private void updateWindSpeedUi() {
        if (irManager.getCurrentACModel().isWindSpeedCanControl()) {
            windSpeedImg.setVisibility(View.VISIBLE);
            // Speed levels 0 to 3 map to the auto, 1, 3 and 5 icons. Any other level keeps the
            // previous image.
            final byte level = irManager.getCurrentACModel().getCurWindSpeed();
            switch (level) {
                case 0: {
                    windSpeedImg.setImageResource(R.drawable.wind_speed_auto);
                }
                break;
                case 1: {
                    windSpeedImg.setImageResource(R.drawable.wind_speed_1);
                }
                break;
                case 2: {
                    windSpeedImg.setImageResource(R.drawable.wind_speed_3);
                }
                break;
                case 3: {
                    windSpeedImg.setImageResource(R.drawable.wind_speed_5);
                }
                break;
            }
        } else {
            windSpeedImg.setVisibility(View.INVISIBLE);
        }
    }

    private void updateWindDirUi() {
        // Wraps the cycle after its fourth step. For example, index 3 plus one click gives 4,
        // which becomes 0 and the first fixed position.
        if (windDirIndex == 4) {
            windDirIndex = 0;
        }
        // Steps 0 to 2 only switch the image while sending the FIX key each time. Step 3 sends the
        // SWING key.
        switch (windDirIndex) {
            case 0: {
                irManager.getAcStateV2().changeUDWindDirect(
                        ACStateV2.UDWindDirectKey.UDDIRECT_KEY_FIX);
                windDirImg.setImageResource(R.drawable.wind_dir_1);
            }
            break;
            case 1: {
                irManager.getAcStateV2().changeUDWindDirect(
                        ACStateV2.UDWindDirectKey.UDDIRECT_KEY_FIX);
                windDirImg.setImageResource(R.drawable.wind_dir_3);
            }
            break;
            case 2: {
                irManager.getAcStateV2().changeUDWindDirect(
                        ACStateV2.UDWindDirectKey.UDDIRECT_KEY_FIX);
                windDirImg.setImageResource(R.drawable.wind_dir_5);
            }
            break;
            case 3: {
                irManager.getAcStateV2().changeUDWindDirect(
                        ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
                windDirImg.setImageResource(R.drawable.wind_dir_auto);
            }
            break;
            default:
                break;
        }
    }

    private void hideWindDirWhenOff() {
        if (irManager.getPowerState() == 1) {
            windDirImg.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSweepWindText() {
        // Sets the sweep and direction labels from the model's up-down wind capability. Any type
        // not listed leaves the labels unchanged.
        final ACStateV2.UDWindDirectType upType = irManager.getAcStateV2()
                .getCurUDDirectType();
        switch (upType) {
            case UDDIRECT_FULL: {
                sweepWindText.setText("扫风");
                windDirButton.setText("风向");
            }
            break;
            case UDDIRECT_ONLY_FIX: {
                sweepWindText.setText("不能调整扫风");
                windDirButton.setText("风向");
            }
            break;
            case UDDIRECT_ONLY_SWING: {
                sweepWindText.setText("扫风");
                windDirButton.setText("不能调整风向");
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Every click is reported to analytics before dispatch, including clicks that send no
            // IR signal.
            AnalyticsTracker.addEventParam("ButtonName", v.toString());
            AnalyticsTracker.onEvent(this, "ActionPressButton");
            switch (v.getId()) {
                // Navigation cases return here, so they never reach the IR emission below.
                case R.id.ac_setting_btn:
                    Intent intent = new Intent(DeviceACActivity.this, DeviceSettingsActivity.class);
                    intent.putExtra("device_id", device.getId());
                    startActivity(intent);
                    return;
                case R.id.ac_back_btn:
                    onBackPressed();
                    return;
                case R.id.ac_command_mode:
                    // After a mode change, a temperature-capable model is set to 28 in model type
                    // 1 and to 25 in any other type.
                    irManager.changeACModel();
                    final ACModelV2 model = irManager.getCurrentACModel();
                    if (model.isTempCanControl()) {
                        if (model.getModelType() == 1) {
                            setTemperatureWithToast(28);
                        } else {
                            setTemperatureWithToast(25);
                        }
                    }
                    updateModeUi();
                    updateTemperatureUi();
                    updateWindSpeedUi();
                    break;
                case R.id.ac_command_wind_speed:
                    irManager.getCurrentACModel().changeWindSpeed();
                    updateWindSpeedUi();
                    break;
                case R.id.ac_command_wind_direct:
                    windDirIndex++;
                    updateWindDirUi();
                    break;
                case R.id.ac_command_alarmm:
                    openAlarm();
                    return;
                // Switches to model 0, then sets the cold visuals directly. The mode button text
                // is not touched here, unlike in updateModeUi.
                case R.id.ac_command_cold:
                    switchToMode(0);
                    modeImg.setImageResource(R.drawable.air_snow);
                    coldImg.setImageResource(R.drawable.ac_cold_on);
                    warmImg.setImageResource(R.drawable.ac_hot_off);
                    upperScreen.setBackgroundResource(R.drawable.ac_background_cold_upper);
                    lowerScreen.setBackgroundResource(R.drawable.ac_background_cold_lower);
                    velocimeter.setColor(Color.parseColor("#5E89FF"));
                    setTemperatureWithToast(25);
                    break;
                case R.id.ac_command_power:
                    // The manager toggles first, so updatePowerState reads the new state. The IR
                    // pattern chosen below also reflects it.
                    irManager.changePowerState();
                    updatePowerState();
                    break;
                case R.id.ac_command_warm:
                    switchToMode(1);
                    modeImg.setImageResource(R.drawable.air_sun);
                    coldImg.setImageResource(R.drawable.ac_cold_off);
                    warmImg.setImageResource(R.drawable.ac_hot_on);
                    upperScreen.setBackgroundResource(R.drawable.ac_background_hot_upper);
                    lowerScreen.setBackgroundResource(R.drawable.ac_background_hot_lower);
                    velocimeter.setColor(Color.parseColor("#F6412B"));
                    setTemperatureWithToast(28);
                    break;
                case R.id.ac_command_heat_up:
                    irManager.getCurrentACModel().increaseTmp();
                    updateTemperatureUi();
                    break;
                case R.id.ac_command_heat_down:
                    irManager.getCurrentACModel().decreaseTmp();
                    updateTemperatureUi();
                    break;
                // Views registered in initValue but absent from this switch, such as modeImg and
                // sweepWindText, land here and send nothing.
                default:
                    return;
            }

            // Reached only by cases that break. The precomputed power pattern wins for the power
            // button, and otherwise the manager's current pattern is sent.
            int[] iarray = null;
            if (v.getId() == R.id.ac_command_power && powerIrPattern != null) {
                iarray = powerIrPattern;
            } else if (irManager.getACIRPattern() != null) {
                Log.d("IRCode is ", irManager.getACIRPattern());
                iarray = irManager.getACIRPatternIntArray();
            }

            if (iarray != null) {
                final int length = iarray.length;
                if (length - 1 >= 0) iarray[length - 1] = 100000;
                Log.d("IRCode array is ", Arrays.toString(iarray));
                remote.emitSignal(this, remote.getCarrierFrequency(), iarray, IrController.SignalType.NORMAL_SIGNAL, remote.getDeviceCode());
            } else {
                Log.d("IRCode : ", " is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void switchToMode(int dstMode) {
        // A result of 1 means the manager accepted the target model. Any other result leaves the
        // UI untouched.
        final int toRet = irManager.getAcStateV2().changeToTargetModel(
                dstMode);
        if (toRet == 1) {
            updateModeUi();
            updateTemperatureUi();
            updateWindSpeedUi();
        }
    }

    private void setTemperatureWithToast(int temp) {
        long time = System.currentTimeMillis();
        // A result of 1 means the temperature was applied. 0 means this mode does not allow
        // temperature changes, and -1 means the value lies outside the controllable range.
        final int toRet = irManager.getCurrentACModel().setTemperature(temp);
        if (toRet == 1) {
            updateTemperatureUi();
        } else if (time - lastToastTime > 1000) {
            if (toRet == 0) {
                Toast.makeText(DeviceACActivity.this, "该模式下，温度不能调节",
                        Toast.LENGTH_SHORT).show();
            } else if (toRet == -1) {
                Toast.makeText(DeviceACActivity.this, "设置的温度不在空调的可控范围内",
                        Toast.LENGTH_SHORT).show();
            }
            // The throttle also restarts for results other than 0 and -1, even though no toast is
            // shown for them.
            lastToastTime = time;
        }
    }

    private void setWindSpeedWithToast(byte dstSpeed) {
        // Returns 1 when applied, 0 when wind speed is fixed in this mode and -1 when the mode
        // lacks that speed. These toasts are not throttled.
        final int toRet = irManager.getCurrentACModel().setTargetWindSpeed(dstSpeed);
        if (toRet == 1) {
            updateWindSpeedUi();
        } else if (toRet == 0) {
            Toast.makeText(DeviceACActivity.this, "该模式下， 风速不能调节",
                    Toast.LENGTH_SHORT).show();
        } else if (toRet == -1) {
            Toast.makeText(DeviceACActivity.this, "该模式下不具备此风速",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void openAlarm() {
        Intent intent = new Intent(this, ACAlarmActivity.class);
        intent.putExtra("deviceId", device.getId());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("DeviceAc");
        AnalyticsTracker.onResume(this);
        updateTimeText();
        // The saved state is applied before requestAirQuality, whose updatePowerState call then
        // draws that restored state.
        String acInfo = remote.getAcId();
        this.irManager.setACStateV2FromString(acInfo);
        requestAirQuality();
        irManager.onResume();
        // A fresh receiver is registered on each resume. onPause unregisters it, so the two calls
        // must stay paired.
        receiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.deviceacactivity");
        // From Android 13 the receiver is registered as not exported, so only this app's
        // broadcasts reach it. onPause undoes the registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.receiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("DeviceAc");
        AnalyticsTracker.onPause(this);
        // The state is persisted here as well as in onStop.
        String stateInfo = irManager.getACStateV2InString();
        Log.e(TAG, "inPause");
        Log.e("Pause Save AC state: ", stateInfo);
        remote.setAcId(stateInfo);
        unregisterReceiver(receiver);
    }


    @Override
    public void onStop() {
        final String stateInfo = irManager.getACStateV2InString();
        Log.e(TAG, "onStop");
        Log.e("Stop Save AC state: ", stateInfo);
        // The state is saved before super.onStop runs.
        remote.setAcId(stateInfo);
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys step the temperature and send the IR pattern. Other keys go to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                irManager.getCurrentACModel().increaseTmp();
                updateTemperatureUi();
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                irManager.getCurrentACModel().decreaseTmp();
                updateTemperatureUi();
            }
            break;
            default:
                return super.onKeyDown(keyCode, event);
        }


        int[] iarray;
        if (irManager.getACIRPattern() != null) {
            Log.d("IRCode is ", irManager.getACIRPattern());
            iarray = irManager.getACIRPatternIntArray();
            final int length = iarray.length;
            if (length - 1 >= 0) iarray[length - 1] = 100000;
            Log.d("IRCode array is ", Arrays.toString(iarray));
            remote.emitSignal(this, remote.getCarrierFrequency(), iarray, IrController.SignalType.NORMAL_SIGNAL, remote.getDeviceCode());
        } else {
            Log.d("IRCode : ", " is null");
        }
        // Returning true consumes the volume key, so the system does not change the media volume.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up events are consumed too, so no default volume handling runs for
        // them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Created when the activity is constructed, so it binds to that thread's looper, and its
     * messages run there.
     */
    protected Handler handler2 = new UiHandler();

    /**
     * Shows the mode name briefly after each mode change, and fills in the outdoor weather when a
     * fetch completes.
     */
    @SuppressLint("HandlerLeak")
    class UiHandler extends Handler {
        /**
         * Number of mode-label animations still waiting for their stop message.
         */
        private int pendingAnimations = 0;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ANIM_START) {
                pendingAnimations++;
            } else if (msg.what == MSG_ANIM_STOP) {
                if (pendingAnimations > 0) {
                    pendingAnimations--;
                }
                // The label returns to the generic text only when the last pending stop arrives.
                // For example, with two mode changes 1 s apart, the count goes 1, 2, then 1 at 3 s
                // and 0 at 4 s, when the label resets.
                if (pendingAnimations == 0) {
                    modeButton.setText(getString(R.string.ac_commands_mode));
                }
            } else if (msg.what == MSG_AIR_QUALITY) {
                // Reads the weather that DeviceManager holds after the fetch posted this message.
                String outDegree = DeviceManager.weather.getTemperature();
                String q = DeviceManager.weather.getAqi();
                String level = DeviceManager.weather.getAqiLevel();
                outerDegreeText.setText(outDegree);
                outerAirQualityText.setText(q);

                // AQI levels "1" to "6" fall into three icons, two levels each. Any other level
                // keeps the previous icon.
                if (level.equals("1") || level.equals("2")) {
                    outerAirQualityImg.setImageResource(R.drawable.air_best);
                } else if (level.equals("3") || level.equals("4")) {
                    outerAirQualityImg.setImageResource(R.drawable.air_better);
                } else if (level.equals("5") || level.equals("6")) {
                    outerAirQualityImg.setImageResource(R.drawable.air_worst);
                }
            }
        }
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a ParamsHolder under the "map" extra, with at least "attr" and "attrValue"
            // entries.
            ParamsHolder holder = (ParamsHolder) intent.getExtras().getSerializable("map");
            Map<String, String> params = holder.getParams();
            // Power is toggled only when the requested value ("开" for on, "关" for off) pairs with
            // the current state as tested here. A matching request is therefore not sent a second
            // time.
            if ((params.get("attrValue").equals("开") && (irManager.getPowerState() == 1))
                    || (params.get("attrValue").equals("关") && (irManager.getPowerState() == 0))) {
                irManager.changePowerState();
                updatePowerState();
            } else {
                // For the temperature attribute ("温度"), the value must parse as an int. Only the
                // manager state and the UI change, and no IR pattern is emitted here.
                if (params.get("attr").equals("温度")) {
                    int temp = Integer
                            .parseInt(params.get("attrValue"));
                    irManager.getCurrentACModel().setTemperature(temp);
                    updateTemperatureUi();
                }
            }
        }
    }
}
