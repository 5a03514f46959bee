/*
 * Walks the user through matching an air conditioner remote by trying candidate IR code sets one
 * at a time. The candidates come from ServerApi.listDevices for the device and brand in the
 * intent. currentIndex picks the set being tried, and currentStep picks the button under test,
 * moving from kStart to kPower, kMode, kTempUp and kEnd. Tapping the step image builds a
 * KKACManagerV2 signal for the current step, sends it through IrController and reveals yes/no
 * buttons. Yes advances the step, and no moves to the next code set from its power step. Yes at
 * kTempUp hands the current set to TakePhotoSuccessActivity through a static field.
 */
package com.renvolor.identify;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hzy.tvmao.KKACManagerV2;
import com.hzy.tvmao.ir.ac.ACStateV2;
import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.Program;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.hardware.IrController;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.DialogUtil;

import java.util.HashMap;
import java.util.List;

public class StepIdentifyACActivity extends BaseActivity implements
        View.OnClickListener {
    private String deviceName;
    private String brandName;

    /**
     * One entry per candidate code set, in server order.
     */
    private List<ChannelProgram> irCodes;
    private IrController irSender = null;
    /**
     * Stays -1 until loadIrCodes finds at least one set, then starts at 0.
     */
    private int currentIndex = -1;

    private ImageView infraredPoint;
    private ImageView stepImage;
    private TextView stepButton;
    private TextView yesButton;
    private TextView noButton; // next button

    /**
     * Starts at kStart, so the first advanceStep(true) moves straight to kPower.
     */
    private StepPhase currentStep = StepPhase.kStart;

    // ac step protocal
    private KKACManagerV2 acController = new KKACManagerV2();

    private final int delayMs = 1;
    /**
     * Message 1 turns the indicator off; sendIrCode posts it 1000 ms after each send attempt.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 关闭灯
                infraredPoint.setActivated(false);
            }
        }
    };

    private enum StepPhase {
        kStart, kPower, kMode, kTempUp, kWind, kSweep, kEnd
    }


    @Override
    public int contentView() {
        return R.layout.identify_step;
    }

    @Override
    public void findViewsById() {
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
        DeviceManager.currentIrDevice.initKookong(this);
        CommandSender.getInstance().sendCommand(getClass().getName());

        // 隐藏菜单和输入按钮
        ((ImageView) findViewById(R.id.menu_img_bkg)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.menu_img)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.menu_btn)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.input_img_bkg)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.input_img)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.input_btn)).setVisibility(View.GONE);
        infraredPoint
                .setBackgroundResource(R.drawable.selector_infrared_point_ac);
        Program p = new Program();
        p.getHardware().setStartPulse(1);
        p.getHardware().setEndPulse(1);
        irSender = new IrController(p);
        // 获取名称
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("Device");
        brandName = intent.getStringExtra("Brand");

        setTitle("匹配" + " " + brandName + " " + deviceName);
        // On failure, loadIrCodes has already shown the toast, so the screen just closes.
        if (!loadIrCodes(deviceName, brandName)) {
            finish();
        } else {
            DialogUtil.showGuideDialog(getActivity(), R.layout.guide_step_indentify,
                    getString(R.string.please_turn_off_your_tv) + DeviceManager.toDisplayName(deviceName), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            // At kStart this skips both answer branches, and the switch moves to kPower and shows
            // the power button.
            advanceStep(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 页面停留统计
        AnalyticsTracker.onPageStart("StepIdentifyAc");
        AnalyticsTracker.onResume(this);
        // 添加事件参数
        AnalyticsTracker.addEventParam("DeviceName", deviceName);
        AnalyticsTracker.addEventParam("BrandName", brandName);
        AnalyticsTracker.addEventParam("UserName",
                DeviceManager.currentIrDevice.getUniqueId());
        AnalyticsTracker.onEvent(StepIdentifyACActivity.this, "ActionStepIdentify");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("StepIdentifyAc");
        AnalyticsTracker.onPause(this);
    }

    @Override
    public void onRestart() {
        // A set DeviceManager.loading closes this screen when it is returned to.
        if (true == DeviceManager.loading)
            finish();
        super.onRestart();
    }

    private boolean loadIrCodes(String deviceName, String brandName) {
        ServerApi loader = new ServerApi();
        irCodes = loader.listDevices(deviceName, brandName);
        boolean result = false;
        // A null or empty result hides the answer buttons and reports the download failure.
        if (irCodes != null && irCodes.size() > 0) {
            currentIndex = 0;
            result = true;
        } else {
            findViewById(R.id.line2).setVisibility(View.GONE);
            yesButton.setEnabled(false);
            noButton.setEnabled(false);
            yesButton.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
            ToastHelper.showToast(this,
                    getString(R.string.stepidentify_toast_downloadFailed));
        }
        return result;
    }

    private void advanceStep(boolean succeed) {
        // Success is only reported when yes comes at kTempUp or kEnd; yes at earlier steps just
        // moves on through the switch below.
        if (succeed && (currentStep == StepPhase.kEnd || (currentStep == StepPhase.kTempUp))) {
            // E.g. with 3 sets and currentIndex 1, yes at kTempUp opens TakePhotoSuccessActivity
            // with set 1.
            if (currentIndex >= 0 && currentIndex < irCodes.size()) {
                ToastHelper.showToast(this,
                        getString(R.string.stepidentify_toast_matchSucceed));
                this.stepImage.setClickable(false);
                Intent intent = new Intent(this, TakePhotoSuccessActivity.class);
                TakePhotoSuccessActivity.identifiedDevice = irCodes
                        .get(currentIndex);
                startActivity(intent);
                return;
            } else {
                currentIndex++;
                if (currentIndex >= irCodes.size()) {
                    currentStep = StepPhase.kEnd;
                    ToastHelper
                            .showToast(this,
                                    getString(R.string.stepidentify_toast_noMoreOptions));
                    return;
                } else {
                    currentStep = StepPhase.kStart;
                }
            }
        } else if (!succeed) {
            // next code
            currentIndex++;
            if (currentIndex >= irCodes.size()) {
                currentStep = StepPhase.kEnd;
                ToastHelper
                        .showToast(this,
                                getString(R.string.stepidentify_toast_noMoreOptions));
                return;
            } else {
                currentStep = StepPhase.kStart;
            }
        }

        // succeed || currentStep < kEnd

        // next step
        switch (currentStep) {
            case kStart:
                // to power
                currentStep = StepPhase.kPower;
                stepImage.setImageResource(R.drawable.selector_turn_btn);
                stepButton.setText(getString(R.string.device_button_onoff));
                break;
            case kPower:
                // to mode
                currentStep = StepPhase.kMode;
                stepImage.setImageResource(R.drawable.selector_menu_btn);
                stepButton.setText(getString(R.string.device_button_mode));
                break;
            case kMode:
                // to temp up
                currentStep = StepPhase.kTempUp;
                stepImage.setImageResource(R.drawable.selector_btn_up);
                stepButton.setText(getString(R.string.device_button_up));
                break;
            case kTempUp:
                // to end
                currentStep = StepPhase.kEnd;
                break;
            default:
                currentStep = StepPhase.kStart;
                break;
        }
        // refresh hint and current code description
        TextView temp = (TextView) findViewById(R.id.text_des);
        temp.setText(getString(R.string.hint_step));
        TextView code_des = (TextView) findViewById(R.id.code_des);
        // Labels the current set: a model containing "YIPAI" shows that prefix with the remoter
        // id, and any other model shows the text before its first ':', e.g. "AB:12" shows "AB". A
        // null model leaves the earlier label.
        if (currentIndex > -1) {
            String model = irCodes.get(currentIndex).getModel();
            if (model != null)
                if (model.contains("YIPAI")) {
                    if (irCodes.get(currentIndex).getRemoterId() != null)
                        code_des.setText("YIPAI:"
                                + irCodes.get(currentIndex).getRemoterId());
                } else {
                    String[] items = model.split(":");
                    if (items.length > 1) {
                        code_des.setText(items[0]);
                    } else {
                        code_des.setText(model);
                    }
                }
        }
        // Answers stay hidden until the step image is tapped again, so a signal must be sent
        // before each answer.
        findViewById(R.id.line2).setVisibility(View.GONE);
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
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
            case R.id.step_img:
                // The hint and the answer buttons are shown whether or not the send worked; the
                // send's return value is not used here.
                sendIrCode();
                // temp text_des
                TextView temp_text = (TextView) findViewById(R.id.text_des);

                // set textdes display
                switch (currentStep) {
                    case kPower:
                        temp_text.setText(getString(R.string.hint_step_power));
                        break;
                    case kMode:
                        temp_text.setText(getString(R.string.hint_step_mode));
                        break;
                    case kTempUp:
                        temp_text.setText(getString(R.string.hint_step_up));
                        break;
                    case kEnd:
                    default:
                        temp_text.setText(getString(R.string.hint_step2));
                        break;
                }
                findViewById(R.id.line2).setVisibility(View.VISIBLE);
                yesButton.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.VISIBLE);
                yesButton.setEnabled(true);
                noButton.setEnabled(true);
                break;
            case R.id.step_yes:
                advanceStep(true);
                break;
            case R.id.step_no:
                advanceStep(false);
                break;
            default:
                break;
        }
    }

    /**
     * Sends nothing when currentIndex is out of range, which is the case after every set has been
     * rejected.
     */
    private boolean sendIrCode() {
        boolean sent = false;
        if (currentIndex >= 0 && currentIndex < irCodes.size()) {
            ChannelProgram code = irCodes.get(currentIndex);
            // Create AC IR Data
            try {
                Log.d("KUKOO", "BEGIN");
                HashMap<Integer, String> mHashMap = new HashMap<Integer, String>();
                // E.g. tags `1:"AB"::2:"CD"` give {1="AB", 2="CD"}. A pair whose value holds
                // another ':' splits into more than two parts and is skipped. A non-numeric key
                // throws, which the catch below handles.
                String Init_Data = code.getTags();

                if (Init_Data != null) {
                    // 字段之间用两个冒号进行分隔
                    String[] values = Init_Data.split("::");
                    for (int i = 0; i < values.length; i++){
                        // 字段内先用一个冒号分隔开键和值
                        String[] tmp = values[i].split(":");
                        if (tmp.length == 2){
                            int keyInt = Integer.valueOf(tmp[0]);
                            // 去掉值的双引号
                            String valueStr = tmp[1].replace("\"", "");
                            // 结果保存到Hash表里
                            mHashMap.put(keyInt, valueStr);
                        }
                    }
                }

                Log.d("KUKOO", String.valueOf(Init_Data));
                // The power step rebuilds the controller from the remoter id and the parsed tag
                // table, resets the state from an empty string, then toggles power. Without a
                // remoter id nothing is sent.
                if (currentStep == StepPhase.kPower) {
                    String defaultKey = code.getRemoterId();
                    if (defaultKey != null && !defaultKey.isEmpty()) {
                        int default_data = Integer.valueOf(defaultKey);
                        Log.d("KUKOO :::: ", defaultKey);
                        Log.d("KUKOO :::: ", mHashMap.toString());
                        acController.initIRData(default_data, mHashMap);
                        Log.d("KUKOO :::: ", "init Ir data");
                        acController.setACStateV2FromString("");
                        Log.d("KUKOO :::: ", "set empty");
                        acController.changePowerState();
                        Log.d("KUKOO :::: ", "change power");
                    } else {
                        return sent;
                    }

                } else {
                    // Later steps force power on, then change the mode or raise the temperature on
                    // the state built at the power step.
                    acController.setPowerState(1);
                    if (currentStep == StepPhase.kMode) {
                        acController.changeACModel();
                        Log.d("KUKOO :::: ", "change mode");
                    } else if (currentStep == StepPhase.kTempUp) {
                        acController.getCurrentACModel().increaseTmp();
                        Log.d("KUKOO :::: ", "change up");
                    } else if (currentStep == StepPhase.kWind) {
                        acController.getCurrentACModel().changeWindSpeed();
                        Log.d("KUKOO :::: ", "change wind");
                    } else if (currentStep == StepPhase.kSweep) {
                        acController.getAcStateV2().changeUDWindDirect(
                                ACStateV2.UDWindDirectKey.UDDIRECT_KEY_FIX);
                        Log.d("KUKOO :::: ", "change sweep");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                infraredPoint.setVisibility(View.VISIBLE);
                infraredPoint.setActivated(false);
                timeoutHandler.removeMessages(1);
                timeoutHandler.sendEmptyMessageDelayed(1, 1000);
                Log.d("KUKOO", "Exception");
                return sent;
            }

            int patternsInArray[] = acController.getACIRPatternIntArray();
            if (patternsInArray == null) {
                Log.d("KUKOO", "patternsInArray is null");
            }

            // Send IR code
            if (patternsInArray != null) {
                // The final entry of the pattern is overwritten with 100000 before sending; an
                // empty array is left as it is.
                int len = patternsInArray.length - 1;
                if (len >= 0) {
                    patternsInArray[len] = 100000;
                }
                String remoterId = code.getRemoterId();
                // The remoter id is needed again below, parsed as an int for emitSignal.
                if (remoterId == null || remoterId.isEmpty()) {
                    return sent;
                }
                // An empty or missing frequency falls back to 38000, as when the device is saved.
                String frequency = code.getFrequency();
                // E.g. a frequency of "36000" sends at 36000, while null or "" sends at 38000.
                int sendcode = (frequency == null || frequency.isEmpty()) ? 38000 : Integer.valueOf(frequency);
                sent = irSender.emitSignal(StepIdentifyACActivity.this,
                        sendcode, patternsInArray,
                        IrController.SignalType.NORMAL_SIGNAL,
                        Integer.parseInt(code.getRemoterId()));
                if (sent == true) {
                    sent = false;

                    infraredPoint.setVisibility(View.VISIBLE);
                    infraredPoint.setActivated(true);
                    // Clearing any pending message first means a quick second tap keeps the light
                    // on for a full 1000 ms instead of being cut short by the earlier timer.
                    timeoutHandler.removeMessages(1);
                    timeoutHandler.sendEmptyMessageDelayed(1, 1000);
                }

            }
        }
        return sent;
    }
}
