/*
 * Runs a voice-control loop as an Android service. Tapping the floating button shows the iFlytek
 * recognition dialog, and its joined, cleaned text goes to iFlytek text understanding.
 * messageHandler turns that result into slots, falling back to ServerApi. It finds the device
 * through DeviceManager and starts ClockService for requests with a "time" slot, or
 * VoiceActionService otherwise. Text that yields no device command is matched against a grammar
 * loaded from the grammar.txt asset, which drives keys or channel jumps on the activity in
 * DeviceManager.baseContext. After each handled request, and after up to three consecutive
 * failures, ServiceHandler gets MSG_LISTEN one second later and listens again.
 */
package com.renvolor.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.finalteam.floatviewfinal.widget.FloatView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.renvolor.DeviceManager;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.data.Program;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.device.BaseDeviceActivity;
import com.renvolor.semantic.ResultParser;
import com.renvolor.tv.TvGuideActivity;
import com.renvolor.util.ChineseNumberUtil;
import com.renvolor.util.GrammarMatcher;
import com.renvolor.util.GrammarMatcher.GrammarNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VoiceService extends Service {

    private static final String TAG = "VoiceService";

    // 悬浮窗
    private static FloatView floatView = null;

    // 布局
    private LinearLayout floatLayout;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    // 绑定到该Service的实例
    VoiceBinder binder = new VoiceBinder();
    /**
     * Set at the end of onCreate, so getInstance returns null until a service has been created.
     */
    private static VoiceService instance = null;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResultsMap = new LinkedHashMap<String, String>();
    // 语音转文本
    private SpeechRecognizer mIat;
    /**
     * Recreated by initSpeech on every startListening, together with mIat and mTextUnderstander,
     * so each cycle uses fresh iFlytek objects.
     */
    private RecognizerDialog recognizerDialog;
    // 语义理解器
    private TextUnderstander mTextUnderstander;
    // 听写引擎类型
    private String mEngineType = "cloud";

    /**
     * Loaded once in onCreate, when fillRoomSlots fills its ROOM and TV_CHANNEL_NUM nodes;
     * fillChannelNameSlots refills TV_CHANNEL_NAME at each listen.
     */
    private GrammarMatcher mGrammar = new GrammarMatcher();
    // 上一次识别文本
    private String lastIatText = null;

    /**
     * Counts consecutive failed requests in messageHandler and decides whether another listen is
     * scheduled; a device request or a grammar match resets it to zero.
     */
    private int recoErrorCount = 0;

    /**
     * Holds the service only weakly; its MSG_LISTEN messages are what restart listening after each
     * request.
     */
    protected ServiceHandler serviceHandler = new ServiceHandler(this);
    /**
     * With the counter starting at zero, failures one to three each schedule a retry, and the
     * fourth consecutive failure resets the counter and schedules none.
     */
    private static final int MAX_RETRY_ERROR = 3;
    /**
     * Delay before every automatic re-listen, whether after a device request, a grammar match or a
     * failure.
     */
    private static final int RETRY_DELAY_MS = 1000;
    /**
     * MSG_LISTEN is handled by ServiceHandler and MSG_RECOGNIZED by messageHandler; each handler
     * ignores other codes.
     */
    private static final int MSG_LISTEN = 2;
    private static final int MSG_RECOGNIZED = 9;

    /**
     * Each row pairs a spoken channel name with the id it maps to; the 套 and 台 forms map to the
     * same id. The spoken names are also added to the TV_CHANNEL_NAME grammar slot.
     */
    public static String[][] CHANNEL_NAMES = {{"中央一套", "CCTV-1"},
            {"中央二套", "CCTV-2"},
            {"中央三套", "CCTV-3"},
            {"中央四套", "CCTV-4"},
            {"中央五套", "CCTV-5"},
            {"中央六套", "CCTV-6"},
            {"中央七套", "CCTV-7"},
            {"中央八套", "CCTV-8"},
            {"中央九套", "CCTV-9"},
            {"中央一台", "CCTV-1"},
            {"中央二台", "CCTV-2"},
            {"中央三台", "CCTV-3"},
            {"中央四台", "CCTV-4"},
            {"中央五台", "CCTV-5"},
            {"中央六台", "CCTV-6"},
            {"中央七台", "CCTV-7"},
            {"中央八台", "CCTV-8"},
            {"中央九台", "CCTV-9"}};

    /**
     * Built from CHANNEL_NAMES by the static block below and read by channelAlias.
     */
    public static Map<String, String> CHANNEL_ALIASES = new HashMap<String, String>();

    static {
        for (int i = 0; i < CHANNEL_NAMES.length; i++) {
            String[] names = CHANNEL_NAMES[i];
            // Rows without exactly two entries are skipped rather than breaking class
            // initialization.
            if (names.length == 2) {
                CHANNEL_ALIASES.put(names[0], names[1]);
            }
        }
    }

    /**
     * Returned from onBind, so a client in the same process can call the service directly through
     * getService.
     */
    public class VoiceBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The button is created before the grammar loads, so it exists even when the asset can't
        // be read.
        createFloatView();
        // Initialize the grammar
        try {
            // If grammar.txt is missing or unreadable, the IOException is swallowed, fillRoomSlots
            // doesn't run and the service still starts.
            InputStream is = getAssets().open("grammar.txt");
            try {
                mGrammar.loadGrammar(is);
                // Must follow loadGrammar, because it walks the internal nodes that the loaded
                // grammar created.
                fillRoomSlots();
            } finally {
                // The finally closes the stream whether or not loading or slot filling threw.
                is.close();
            }
        } catch (IOException e) {
            // 语法文件读取失败时忽略
        }
        instance = this;
    }

    public static VoiceService getInstance() {
        return instance;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");
    }

    private void createFloatView() {
        Log.d(TAG, "Creat floatView");
        // floatView is static, so at most one button exists across service instances, and a later
        // onCreate keeps the existing one while the field is set.
        if (floatView == null) {
            floatView = new FloatView(this);
            // A tap on the floating button starts a listening cycle.
            floatView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    startListening();
                }
            });
            floatView.b();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // floatLayout goes through the windowManager field only when it was set; the floating
        // button below is removed through a freshly fetched WindowManager instead.
        if (floatLayout != null)
            windowManager.removeView(floatLayout);
        // The floating button taps into this instance, so it goes with it; the next service
        // shows its own.
        if (floatView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
        }
        Log.i(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return binder;
    }

    /**
     * 启动语音服务
     *
     * @param context
     */
    public static void start(Context context) {
        // Nothing starts unless DeviceManager.demoMode is true, so in any other mode this call
        // does nothing.
        if (DeviceManager.demoMode == true)
            context.startService(new Intent(context, VoiceService.class));
    }

    /**
     * 停止语音服务
     *
     * @param context
     */
    public static void stop(Context context) {
        // Mirrors start: the service is stopped only while demoMode is true.
        if (DeviceManager.demoMode == true)
            context.stopService(new Intent(context, VoiceService.class));
    }

    public void showError(SpeechError error) {
        Toast.makeText(VoiceService.this,
                error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
    }

    /**
     * 讯飞语音识别初始化和属性配置
     */
    private void initSpeech() {
        // Uses the activity context kept in DeviceManager for the recognizer and dialog and falls
        // back to the application context; the understander always uses the service itself.
        Context c = DeviceManager.baseContext;
        if (c == null) {
            c = DeviceManager.appContext;
        }

        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        mIat = SpeechRecognizer.createRecognizer(c, mInitListener);
        // 创建讯飞语义理解对象
        mTextUnderstander = TextUnderstander.createTextUnderstander(VoiceService.this, mInitListener2);
        // 初始化听写Dialog
        recognizerDialog = new RecognizerDialog(c, mInitListener);
    }

    /**
     * 讯飞语音识别配置引擎和参数
     */
    private void setParam() {
        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // 语言设置
        mIat.setParameter("language", "zh_cn");
        // 中文普通话发音
        mIat.setParameter("accent", "mandarin");
        // 设置语音前端点
        mIat.setParameter("vad_bos", "3000");
        // 设置语音后端点
        mIat.setParameter("vad_eos", "1500");
        // 设置标点符号
        mIat.setParameter("asr_ptt", "1");
        // 设置音频保存格式
        mIat.setParameter("audio_format", "wav");
        // 设置音频保存路径
        mIat.setParameter("asr_audio_path",
                Environment.getExternalStorageDirectory() + "/msc/iat.wav");
    }

    /**
     * Starts one listening cycle, from the floating button or from ServiceHandler on MSG_LISTEN.
     * Clearing mIatResultsMap keeps partial results of the previous utterance out of the new one.
     * Channel names are refreshed because the TV guide's list can differ between cycles.
     */
    public void startListening() {
        // initSpeech must run before setParam, which configures the mIat object that initSpeech
        // creates.
        initSpeech();
        setParam();
        // 清空Map
        mIatResultsMap.clear();
        // Update channel name slots with dynamically retrieved channel names
        fillChannelNameSlots();
        // 设置讯飞听写Dialog的回调
        recognizerDialog.setListener(mRecognizerDialogListener);
        // 显示Dialog
        recognizerDialog.show();
    }

    /**
     * 讯飞语音初始化
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = "
                    + code);
            // A non-zero code means the SDK failed to initialize; only a toast reports it and
            // nothing here stops the cycle.
            if (code != 0) {
                Toast.makeText(VoiceService.this,
                        "初始化失败，错误码：" + code, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private InitListener mInitListener2 = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "textUnderstanderListener init() code = "
                    + code);
            if (code != 0) {
                Toast.makeText(VoiceService.this,
                        "初始化失败，错误码：" + code, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Static and holding a WeakReference, so a delayed MSG_LISTEN doesn't keep a destroyed service
     * reachable; once the service is collected, the message is dropped.
     */
    static class ServiceHandler extends Handler {
        WeakReference<VoiceService> serviceRef;

        private int retry_error = 0;

        ServiceHandler(VoiceService service) {
            serviceRef = new WeakReference<VoiceService>(service);
        }

        public void resetRetryError() {
            retry_error = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            VoiceService service = serviceRef.get();
            if (service == null)
                return;
            Log.d(TAG, "handleMessage");
            switch (msg.what) {
                case MSG_LISTEN:
                    service.startListening();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives MSG_RECOGNIZED from mTextUnderstanderListener with the raw understanding result in
     * obj and runs on the thread that created the service.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            Program onDevice = null;
            switch (msg.what) {
                case MSG_RECOGNIZED: {
                    // 将识别后的结果保存到Map中
                    Map<String, Object> results = ResultParser.parseJsonToMap(String
                            .valueOf(msg.obj));
                    Map<String, String> slots = null;
                    // A null parse result leaves slots null, which sends the text to ServerApi
                    // below.
                    if (results != null) {
                        slots = ResultParser.extractSlots(results);
                    }
                    if (slots == null || slots.size() == 0) {
                        ServerApi api = new ServerApi();
                        // The ServerApi slots replace the empty ones only when the call returns a
                        // non-null map for lastIatText.
                        if (api.sendMessage(lastIatText) != null) {
                            slots = api.sendMessage(lastIatText);
                        }
                    }
                    if (slots != null && slots.size() != 0) {
                        // The device is looked up only for a non-empty slot map; otherwise
                        // onDevice stays null and the request counts as not understood.
                        onDevice = DeviceManager.findDeviceForRequest(slots);
                        // Runs after the device lookup, so forcing attr and attrValue for a sence
                        // request doesn't change which device was chosen.
                        if (slots.get("sence") != null) {
                            //强制转换默认为打开
                            slots.put("attr", "开关");
                            slots.put("attrValue", "开");
                        }
                    }
                    if (slots == null || slots.get("attr") == null
                            || onDevice == null) {
                        // What neither understanding turns into a device command goes to the
                        // local grammar (channel names in the TV guide, volume, channels).
                        if (lastIatText != null && mGrammar.matchRule(lastIatText) != null) {
                            // handleUnderstood cleans and matches lastIatText again, so the
                            // grammar node found in the condition is computed anew, not passed in.
                            handleUnderstood(lastIatText);
                            // A grammar match counts as success, so the failure counter restarts
                            // and listening resumes after RETRY_DELAY_MS.
                            recoErrorCount = 0;
                            serviceHandler.sendEmptyMessageDelayed(VoiceService.MSG_LISTEN,
                                    RETRY_DELAY_MS);
                            break;
                        }
                        Toast.makeText(VoiceService.this, "no such device or please say it more specificly",
                                Toast.LENGTH_SHORT).show();
                        // Trace: counts 0, 1 and 2 become 1, 2 and 3 and each schedules a listen.
                        // At 3 the counter goes back to 0 and nothing is scheduled, so the user
                        // must tap the button again.
                        if (recoErrorCount < MAX_RETRY_ERROR) {
                            recoErrorCount++;
                            serviceHandler.sendEmptyMessageDelayed(VoiceService.MSG_LISTEN,
                                    RETRY_DELAY_MS);
                        } else {
                            recoErrorCount = 0;
                        }
                        break;
                    }
                    // Reaching here means slots has an attr and a device was found; the reset
                    // gives later failures the full three retries.
                    recoErrorCount = 0;
                    Bundle bundle = new Bundle();
                    ParamsHolder paramsHolder = new ParamsHolder();
                    paramsHolder.setParams(slots);
                    // The slot map travels as a ParamsHolder under "map" and the chosen Program
                    // under "dev", inside the "bundle" extra set below.
                    bundle.putSerializable("map", paramsHolder);
                    bundle.putSerializable("dev", onDevice);
                    // A "time" slot sends the request to ClockService for a delayed action; every
                    // other request goes to VoiceActionService. Both paths start the service from
                    // this service's context and schedule the next listen after RETRY_DELAY_MS.
                    if(slots.containsKey("time")){
                        Intent intent = new Intent(VoiceService.this,ClockService.class);
                        intent.putExtra("bundle", bundle);
                        VoiceService.this.startService(intent);
                        serviceHandler.sendEmptyMessageDelayed(VoiceService.MSG_LISTEN,
                                RETRY_DELAY_MS);
                    }
                    else{
                        Intent intent = new Intent(VoiceService.this,VoiceActionService.class);
                        intent.putExtra("bundle", bundle);
                        VoiceService.this.startService(intent);
                        serviceHandler.sendEmptyMessageDelayed(VoiceService.MSG_LISTEN,
                                RETRY_DELAY_MS);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 讯飞语音识别
     */
    private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {

        @SuppressLint("HandlerLeak")
        public void onResult(RecognizerResult results, boolean isLast) {
            // Called once per partial result; appendResult returns everything heard so far in
            // arrival order, but only the last call acts on it.
            String rstText = appendResult(results);

            if (isLast) {
                // 讯飞Dialog语音识别结束
                Toast.makeText(VoiceService.this, rstText,
                        Toast.LENGTH_SHORT).show();
                // Filler words and punctuation are stripped before understanding, and lastIatText
                // keeps this cleaned text for the ServerApi and grammar fallbacks.
                lastIatText = cleanText(rstText);

                if (lastIatText != null) {
                    // If an earlier understanding is still running, it is cancelled and this
                    // utterance isn't understood at all; nothing here schedules another listen.
                    if (mTextUnderstander.isUnderstanding()) {
                        mTextUnderstander.cancel();
                        Toast.makeText(VoiceService.this, "取消", Toast.LENGTH_SHORT).show();
                    } else {
                        // 语义理解
                        mTextUnderstander.understandText(lastIatText, mTextUnderstanderListener);
                    }
                } else {
                    Toast.makeText(VoiceService.this, "hear no words, please say again",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        // No listen is scheduled here, so a dialog error ends the automatic loop until the
        // floating button is tapped again.
        public void onError(SpeechError error) {
            // 识别出错时不做处理
        }
    };

    /**
     * 语音识别监听器
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            Toast.makeText(VoiceService.this, "开始说话",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SpeechError error) {
            Toast.makeText(VoiceService.this, error.getPlainDescription(true),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onEndOfSpeech() {
            Toast.makeText(VoiceService.this, "结束说话",
                    Toast.LENGTH_SHORT).show();
        }

        // Feeds the same mIatResultsMap as the dialog listener, so both build one combined text.
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, results.getResultString());
            appendResult(results);
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Log.d(TAG, "返回音频数据：" + data.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    private String appendResult(RecognizerResult results) {
        // Each partial result carries a sequence number in "sn". Storing the text under it lets a
        // segment re-sent with the same sn replace the earlier one, and the LinkedHashMap keeps
        // first-arrival order. Example: sn 1 "打开" then sn 2 "电视" join to "打开电视".
        String text = parseJsonText(results.getResultString());
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            // On unreadable JSON, sn stays null and the text is kept under the null key, which
            // LinkedHashMap accepts.
            e.printStackTrace();
        }

        mIatResultsMap.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResultsMap.keySet()) {
            resultBuffer.append(mIatResultsMap.get(key));
        }
        return resultBuffer.toString();
    }

    /**
     * 语义理解回调。
     */
    private TextUnderstanderListener mTextUnderstanderListener = new TextUnderstanderListener() {
        @Override
        public void onResult(final UnderstanderResult result) {
            // The raw result string goes to messageHandler as MSG_RECOGNIZED rather than being
            // processed in this callback.
            if (null != result) {
                // 交给messageHandler处理
                Message message = messageHandler.obtainMessage();
                message.what = MSG_RECOGNIZED;
                message.obj = result.getResultString();
                messageHandler.sendMessage(message);
            } else {
                Log.d(TAG, "understander result:null");
                // A null result only shows a toast; no listen is scheduled, so the loop stops
                // here.
                Toast.makeText(VoiceService.this, "识别结果不正确。", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(SpeechError error) {
            // An understanding error only shows its code and, like a null result, schedules no
            // further listen.
            Toast.makeText(VoiceService.this, "onError Code：" + error.getErrorCode(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 解析语音数据
     */
    public static String parseJsonText(String json) {
        // Joins the first candidate "w" of each "ws" entry's "cw" list, so
        // {"ws":[{"cw":[{"w":"打开"}]},{"cw":[{"w":"电视"}]}]} gives "打开电视". Any exception stops the
        // loop and returns what was joined so far, which is empty for unreadable JSON.
        StringBuffer democratResult = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                democratResult.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return democratResult.toString();
    }

    public static String parseResultDetail(String json) {
        // Lists every candidate of every word with its "sc" score, one per line. A candidate whose
        // "w" contains "nomatch" ends the walk and returns the lines so far plus the no-match
        // text; a parse error appends that text after any partial output.
        StringBuffer democratResult = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");

                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    if (obj.getString("w").contains("nomatch")) {
                        democratResult.append("没有匹配结果.");
                        return democratResult.toString();
                    }
                    democratResult.append("【结果】" + obj.getString("w"));
                    democratResult.append("【置信度】" + obj.getInt("sc"));
                    democratResult.append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            democratResult.append("没有匹配结果.");
        }
        return democratResult.toString();
    }

    public static String parseResultWithScore(String json) {
        // Like parseResultDetail but without per-candidate scores: each candidate goes on its own
        // line, and the top-level "sc" is appended once, as 0 when absent.
        StringBuffer democratResult = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");

                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    if (obj.getString("w").contains("nomatch")) {
                        democratResult.append("没有匹配结果.");
                        return democratResult.toString();
                    }
                    democratResult.append("【结果】" + obj.getString("w"));
                    democratResult.append("\n");
                }
            }
            democratResult.append("【置信度】" + joResult.optInt("sc"));
        } catch (Exception e) {
            e.printStackTrace();
            democratResult.append("没有匹配结果.");
        }
        return democratResult.toString();
    }

    private String cleanText(String text) {
        // Each listed word is removed wherever it appears, even inside longer words. Example:
        // "我想要打开电视。" loses "我", then "想要", then the full stop, leaving "打开电视". text must not be
        // null.
        String[] IGNORED_WORDS = new String[]{"我", "你", "他", "她", "它", "想要",
                "要", "想", "了"};
        for (int i = 0; i < IGNORED_WORDS.length; i++) {
            text = text.replaceAll(IGNORED_WORDS[i], "");
        }
        // The character class covers ASCII and full-width punctuation as well as the space, so "打开
        // 电视" becomes "打开电视".
        String newText = text
                .replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]", "");
        return newText == null ? null : newText;
    }

    public void collectSlots(GrammarNode node2download, Map<String, String> slots) {
        // Walks the matched rule tree depth first. A literal node is skipped together with its
        // subtree. A node whose name starts with "$" isn't recorded, but its children are walked.
        // The root, which has no parent, and any node without a value are never recorded. A later
        // node with the same name overwrites an earlier one.
        if (node2download.isLiteral())
            return;
        if (!node2download.getName().startsWith("$")) {
            if (node2download.getParent() != null && node2download.getValue() != null) {
                slots.put(node2download.getName(), node2download.getValue());
            }
        }
        List<GrammarNode> children = node2download.getChildren();
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                collectSlots(children.get(i), slots);
            }
        }
    }

    private void handleUnderstood(String text) {
        // The text is cleaned and matched again here, so the outcome depends only on text. Rules
        // other than the five names below do nothing beyond the toast.
        lastIatText = cleanText(text);
        // Search in grammar
        GrammarNode matchResult = mGrammar.matchRule(lastIatText);
        if (matchResult != null) {
            Map<String, String> paramsMap = new HashMap<String, String>();
            collectSlots(matchResult, paramsMap);
            Toast.makeText(this, paramsMap.toString(), Toast.LENGTH_SHORT).show();
            String semantic = matchResult.getName();
            if (semantic.equals("OPEN_DEVICE")) {
                openDevice(paramsMap.get("ROOM"), paramsMap.get("DEVICE"), paramsMap.get("BRAND"));
            } else if (semantic.equals("WATCH_TV")) {
                watchTv();
            } else if (semantic.equals("OP_VOLUME")) {
                String op = paramsMap.get("OP_VOL_DIR");
                int level = 0;
                // Maps the spoken direction to a key count: 大点, 大一点 and 加大 give 1, 大大大 gives 3,
                // 小点, 小一点 and 减小 give -1, and 小小小 gives -3. Any other phrase leaves 0, which sends
                // no key.
                if (op.equals("大点") || op.equals("大一点") || op.equals("加大"))
                    level = 1;
                else if (op.equals("大大大"))
                    level = 3;
                else if (op.equals("小点") || op.equals("小一点") || op.equals("减小"))
                    level = -1;
                else if (op.equals("小小小"))
                    level = -3;

                adjustVolume(level);
            } else if (semantic.equals("OP_TV_CHANNEL")) {
                String number = paramsMap.get("TV_CHANNEL_NUM");
                // Digits are used as they are; a Chinese numeral is converted with
                // ChineseNumberUtil, so either form from the TV_CHANNEL_NUM slot becomes a digit
                // string.
                String channel = ChineseNumberUtil.isDigits(number) ? number
                        : String.valueOf(ChineseNumberUtil.chineseToInt(number));
                int step = 0;
                String op = paramsMap.get("OP_VOL_DIR");
                // Reads the direction from the OP_VOL_DIR slot: 加 gives step 1, 减 gives -1, and
                // anything else or no slot gives 0, which keys the number instead.
                if (op != null && op.equals("加"))
                    step = 1;
                else if (op != null && op.equals("减"))
                    step = -1;
                changeChannel(channel, step);
            } else if (semantic.equals("WATCH_TV_CHANNEL_NAME")) {
                gotoChannel2(paramsMap.get("TV_CHANNEL_NAME"));
            }
        }
    }

    /**
     * Runs only when no activity context is set or when that context is MainFragmentActivity. It
     * picks the first device in the room whose brand and type, in their Chinese display names,
     * are the spoken brand and device words. FLAG_ACTIVITY_NEW_TASK is needed because the activity
     * is started from a service.
     */
    private void openDevice(String room, String device, String brand) {
        if (DeviceManager.baseContext != null && !(DeviceManager.baseContext instanceof MainFragmentActivity))
            return;
        Program dev = null;
        List<Program> devsInRoom = DeviceManager.listDevicesInRoom(room);
        for (int i = 0; i < devsInRoom.size(); i++) {
            Program candidate = devsInRoom.get(i);
            if (DeviceManager.toDisplayName(candidate.getBrand()).equals(brand)
                    && DeviceManager.toDisplayName(candidate.getType()).equals(device)) {
                dev = candidate;
                break;
            }
        }
        // No brand and type match in the room leaves dev null, and nothing is opened.
        if (dev != null) {
            Intent intent = BaseDeviceActivity.createDeviceIntent(dev, getBaseContext());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private void watchTv() {
    }

    /**
     * Acts only while the current activity is a BaseDeviceActivity. The key is sent |step| times,
     * so -3 sends VOL- three times and 0 sends nothing.
     */
    private void adjustVolume(int step) {
        String code = "VOL+";
        if (DeviceManager.baseContext == null || !(DeviceManager.baseContext instanceof BaseDeviceActivity))
            return;
        BaseDeviceActivity deviceActivity = (BaseDeviceActivity) DeviceManager.baseContext;
        if (step < 0)
            code = "VOL-";
        int i = 0;
        while (i < Math.abs(step)) {
            deviceActivity.sendKey(code);
            i++;
        }
    }

    /**
     * A non-zero step sends CH+ or CH-. Otherwise the number is keyed digit by digit, so "12"
     * sends "1" then "2". Longer numbers are keyed the same way.
     */
    private void changeChannel(String channel, int step) {
        // Acts only while the current activity is a BaseDeviceActivity. A non-zero step wins, so
        // the spoken number is ignored when 加 or 减 was said.
        if (DeviceManager.baseContext == null || !(DeviceManager.baseContext instanceof BaseDeviceActivity))
            return;

        BaseDeviceActivity deviceActivity = (BaseDeviceActivity) DeviceManager.baseContext;
        if (step > 0)
            deviceActivity.sendKey("CH+");
        else if (step < 0)
            deviceActivity.sendKey("CH-");
        else if (channel != null) {
            if (channel.length() < 2)
                deviceActivity.sendKey(channel);
            else {
                for (int i = 0; i < channel.length(); i++) {
                    deviceActivity.sendKey(channel.substring(i, i + 1));
                }
            }
        }
    }

    private void gotoChannel2(String channel) {
        // Acts only in the TV guide. channelAlias translates the spoken name, so "中央五台" goes to
        // "CCTV-5", and names outside CHANNEL_ALIASES pass through unchanged.
        if (DeviceManager.baseContext == null || !(DeviceManager.baseContext instanceof TvGuideActivity))
            return;

        TvGuideActivity cgActivity = (TvGuideActivity) DeviceManager.baseContext;
        cgActivity.gotoChannel(channelAlias(channel));
    }

    /**
     * Runs once from onCreate, so rooms added later aren't in the grammar until the service is
     * created again.
     */
    private void fillRoomSlots() {
        List<GrammarNode> internalNodes = mGrammar.getInternalNodes();
        if (internalNodes == null)
            return;
        for (int i = 0; i < internalNodes.size(); i++) {
            GrammarNode node = internalNodes.get(i);
            String name = node.getName();
            if (name.equals("ROOM")) {
                node.setChildren(DeviceManager.listRoomNames());
            } else if (name.equals("TV_CHANNEL_NUM")) {
                ArrayList<String> names = new ArrayList<String>();
                // TV_CHANNEL_NUM gets 0 to 119 both as Chinese numerals and as digits, 240 entries
                // in all, so either spoken form matches.
                for (int j = 0; j < 120; j++) {
                    names.add(ChineseNumberUtil.intToChinese(j));
                    names.add(String.valueOf(j));
                }
                node.setChildren(names);
            }
        }
    }

    private void fillChannelNameSlots() {
        // Runs at each startListening. Outside the TV guide it returns at the first
        // TV_CHANNEL_NAME node and leaves that node's previous children in place.
        List<GrammarNode> internalNodes = mGrammar.getInternalNodes();
        if (internalNodes == null)
            return;
        for (int i = 0; i < internalNodes.size(); i++) {
            GrammarNode node = internalNodes.get(i);
            String name = node.getName();
            if (name.equals("TV_CHANNEL_NAME")) {
                if (DeviceManager.baseContext == null
                        || !(DeviceManager.baseContext instanceof TvGuideActivity))
                    return;
                TvGuideActivity cgActivity = (TvGuideActivity) DeviceManager.baseContext;
                List<String> channelNameList = cgActivity.listChannelNames();
                // Appends the spoken names from CHANNEL_NAMES to the guide's own names so both are
                // matched; channelAlias later maps the appended ones to their ids.
                for (int j = 0; j < CHANNEL_NAMES.length; j++)
                    channelNameList.add(CHANNEL_NAMES[j][0]);
                node.setChildren(channelNameList);
            }
        }
    }

    private static String channelAlias(String channel) {
        // Names without an alias, including null, come back unchanged.
        String alias = CHANNEL_ALIASES.get(channel);
        return alias == null ? channel : alias;
    }
}
