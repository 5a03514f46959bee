/*
 * Turns a stored remote's button table into infrared transmissions. The constructor splits the
 * Program's strings into parallel per-key arrays and two lookup maps. The send methods resolve a
 * key with findKeyIndex, then either hand it to the learning-mode socket sender or to sendEncoded,
 * which builds a microsecond pattern (from IrDataGen or a raw pulse list) and passes it to
 * emitSignal. emitSignal normalises, snaps and repeats the pattern and routes it to a server, the
 * headset audio path or the platform IR emitter, while holding a lock shared by every instance.
 * Air-conditioner state is kept in preferences between presses.
 */
package com.renvolor.hardware;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.ConsumerIrManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.RemoteApp;
import com.renvolor.data.Program;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.Mutex;
import com.renvolor.util.PreferenceStore;
import com.renvolor.widget.DialogUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;

public class IrController implements Serializable {
	private static final long serialVersionUID = 728265419831171121L;
	public static final int DEFAULT_DELAY = 50;
	private static final String LOG_TAG = "Controller";
	/**
	 * Static, so all controllers read and write the same preference store, including the
	 * per-device air-conditioner state.
	 */
	private static PreferenceStore settings;
	/**
	 * Shared by all instances: each transmission, including its trailing gap sleep, runs while
	 * holding it, so sends from different controllers do not overlap.
	 */
	private static Mutex powerLock;
	private Program userDevice = null;
	/**
	 * Parallel arrays indexed by key position; they stay null when the Program has no button
	 * names, which isConfigured reports.
	 */
	protected String[] keys = null;
	protected String[] codes = null;
	protected String[] frequencies = null;
	protected String[] durations = null;
	protected String[] altCodes = null;
	/**
	 * Upper-cased key name to index; a duplicate name keeps the later index because put
	 * overwrites.
	 */
	HashMap<String, Integer> indexByName = new HashMap<String, Integer>();
	/**
	 * Exact code string to index; consulted only when the name lookup misses.
	 */
	HashMap<String, Integer> indexByCode = new HashMap<String, Integer>();
	/**
	 * Counts the no-emitter prompts for this instance; emitSignal stops showing them after two.
	 */
	protected int plugInPromptCount = 0;
	private boolean learningMode = false;
	/**
	 * Created only when learning mode is switched on; while learningMode is true, the send methods
	 * that check it pass keys here instead of transmitting.
	 */
	private SocketIrSender learner = null;
	private IrDataGen dataGen = new IrDataGen();
	ServerApi remoteClient = null;
	public enum SignalType {
		POWER_SIGNAL, NORMAL_SIGNAL, REPEAT_SIGNAL
	};
	static {
		// Runs once when the class loads, before any instance exists.
		System.loadLibrary("PatternGen");
		settings = new PreferenceStore();
		powerLock = new Mutex();
	}

	public IrController()
	{
		userDevice = new Program();
	}
	/**
	 * Precondition: count must not exceed the number of '='-separated names and codes, or the
	 * index loop below throws. Each allocation is replaced by its split result, so the arrays take
	 * whatever length their split yields, except altCodes, which keeps count null entries when no
	 * pulse string is present.
	 */
	public IrController(Program pr)
	{
		userDevice = pr;
		int count = userDevice.getButtonCount();
		String keyNames = userDevice.getButtonNames();
		String keyCodes = userDevice.getCustomNames();
		String keyFrequencies = userDevice.getCodeSystems();
		String keyDurations = userDevice.getCodes();
		String altKeyCodes = userDevice.getPulses();

		// With no names the arrays stay null and the maps empty, so isConfigured returns false and
		// findKeyIndex returns -1.
		if (keyNames == null || keyNames.equals("")) {
			return;
		}
		keys = new String[count];
		keys = keyNames.split("=");
		codes = new String[count];
		codes = keyCodes.split("=");
		frequencies = new String[count];
		frequencies = keyFrequencies.split(",");
		durations = new String[count];
		durations = keyDurations.split(",");
		altCodes = new String[count];
		if(altKeyCodes!=null && !altKeyCodes.equals("")){
			altCodes = altKeyCodes.split("=");
		}else{
				for(int i=0;i<count;i++){
				altCodes[i]=null;
			}
		}
		for (int i = 0; i < count; i++) {
			String keyName = keys[i];
			// Key names are looked up case-insensitively
			keyName = keyName.toUpperCase(DeviceManager.locale);
			indexByName.put(keyName, i);

			String keyCode = codes[i];
			indexByCode.put(keyCode, i);
		}
	}

	public void setLearningMode (boolean learnMode, String targetIp){
		learningMode = learnMode;
		if (learningMode){
			// Turning learning mode off keeps the last sender, but it is then no longer used.
			learner = new SocketIrSender(targetIp);
		}
	}
	
	public boolean isLearningMode() {
		return learningMode;
	}
	
	// Default carrier frequency in Hz.
	public int getCarrierFrequency(){
		return 38000;
	}

	public int getDeviceCode() {
		String codeStr = userDevice.getButtonNames();
		if (codeStr == null || codeStr.equals("")){
			return -1;
		}
		return Integer.valueOf(userDevice.getButtonNames()).intValue();
	}

	public void setDeviceCode(int deviceCode) {
		userDevice.setModel(String.valueOf(deviceCode));
	}

	public String getRemoteModel() {
		return userDevice.getCodeSystems();
	}

	
	public String getAcId() {
		// Uses the same preference key that sendEncoded reads and writes for a non-negative id, so
		// it returns the state last saved there or by setAcId.
		String keyName = "AC_ID_" + userDevice.getId().toString();
		return settings.getString(keyName);
	}
	
	public void setAcId(String acId) {
		String keyName = "AC_ID_" + userDevice.getId().toString();
		settings.putString2(keyName, acId);
	}
	
	public boolean isConfigured() {
		// codes and altCodes are not checked; the getters below dereference the arrays, so call
		// them only when this returns true.
		return (keys != null) && (frequencies != null && durations != null);
	}

	/**
	 * Only the upper bound is checked: a position past the end yields an empty string, a negative
	 * one throws.
	 */
	public String getKeyName(int pos) {
		return (pos < keys.length) ? keys[pos] : "";
	}

	public String getKeyCode(int pos) {
		return (pos < codes.length) ? codes[pos] : "";
	}

	public String getFrequency(int pos) {
		// Unlike the other getters, an out-of-range position yields null here.
		return (pos < frequencies.length) ? frequencies[pos] : null;
	}

	public String getDuration(int pos) {
		return (pos < durations.length) ? durations[pos] : "";
	}

	public String getAltCode(int pos) {
		return (pos < altCodes.length) ? altCodes[pos] : "";
	}
	
	/**
	 * Tries the upper-cased name first, then the exact code. For example "power" matches a key
	 * stored as "Power", while the code lookup is case-sensitive. Returns -1 when neither matches.
	 */
	public int findKeyIndex(String key) {
		String upperKey = key.toUpperCase(DeviceManager.locale);
		return (indexByName.containsKey(upperKey)) ? indexByName.get(upperKey).intValue()
				: ((indexByCode.containsKey(key)) ? indexByCode.get(key).intValue() : -1);
	}
	/**
	 * Records the press for analytics, then sends the key. Returns true as soon as the key
	 * resolves, whatever the transmission reports; false only when neither the key nor its mapped
	 * English name is found.
	 */
	public boolean sendKeyPress(Context context, String key) {
		
		AnalyticsTracker.addEventParam("ButtonName", key);
    	AnalyticsTracker.onEvent(context, "ActionPressButton");
		int pos = findKeyIndex(key);
		if(pos >= 0) {
			if(learningMode){
				learner.send(key, getAltCode(pos));
			}else{
				// The entries go in the order sendEncoded expects: the frequency entry as its
				// generator key, the duration entry as the code data and the alternate code as the
				// raw pulse list.
				sendEncoded(context, getFrequency(pos), getDuration(pos), getAltCode(pos),
					SignalType.NORMAL_SIGNAL);
			}
			return true;
		}
		// Fall back to the mapped English button name on Chinese devices
		else if(DeviceManager.currentIrDevice.getLanguage().
				equals("ZH")){
			// Only reached when the current device language is ZH; the key is translated through
			// englishNames and looked up again.
			if(DeviceManager.englishNames.containsKey(key)){
				pos = findKeyIndex(DeviceManager.englishNames.get(key));
				if (pos >=0){
					if(learningMode){
						learner.send(DeviceManager.englishNames.get(key), getAltCode(pos));
					}else{
						sendEncoded(context, getFrequency(pos), getDuration(pos), getAltCode(pos),
							SignalType.NORMAL_SIGNAL);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike sendKeyPress, this ignores learning mode and always transmits, using POWER_SIGNAL so
	 * the frame is repeated by the start-pulse count.
	 */
	public boolean sendPowerKey(Context context, String key) {
		AnalyticsTracker.addEventParam("ButtonName", key);
    	AnalyticsTracker.onEvent(context, "ActionPressButton");
		int pos = findKeyIndex(key);
		if(pos >= 0) {
			sendEncoded(context, getFrequency(pos), getDuration(pos), getAltCode(pos),
					SignalType.POWER_SIGNAL);
			return true;
		}

		return false;
	}

	/**
	 * For held keys: no analytics event, and REPEAT_SIGNAL sends one frame with no gap sleep
	 * afterwards.
	 */
	public boolean sendRepeatKey(Context context, String key) {
		int pos = findKeyIndex(key);
		if(pos >= 0) {
			if(learningMode){
				learner.send(key, getAltCode(pos));
			}else{
				sendEncoded(context, getFrequency(pos), getDuration(pos), getAltCode(pos),
						SignalType.REPEAT_SIGNAL);
			}
			return true;
		}

		return false;
	}

	/**
	 * Builds a microsecond pattern for one key and transmits it. The generator gets key and freq
	 * first; if it cannot encode them, dur is read as a space-separated pulse list. Returns false
	 * when neither source gives a usable pattern, otherwise emitSignal's result.
	 */
	public boolean sendEncoded(Context context, String key, String freq,
							   String dur, SignalType mode) {
		// Append the stored air-conditioner state to the code
		if(userDevice.getType() != null && userDevice.getType().equals("AC")){
			// A negative id shares the FFFF slot; the default state is used when nothing is stored
			// yet.
			String keyName = "AC_ID_" + ((userDevice.getId().longValue() > -1L) ? userDevice.getId().toString() : "FFFF");
			String useState = settings.getString(keyName);
			if(useState.equals("")){
				useState = "FF 00 01 00 00 10 00 00 00 00 00";
			}
			freq = freq + useState;
		}
		// Applied after the state is appended, so the whole string the generator sees has L
		// replaced by spaces.
		freq = freq.replace('L', ' ');
		int frequencyHz = getCarrierFrequency();
		int[] patternMicroSec = null;
		if(dataGen.generatePattern(key, freq)){
			// Generator output overrides the default carrier frequency.
			frequencyHz = dataGen.getCarrierFrequency();
			patternMicroSec = dataGen.getPatterns();
		} else if (dur != null && !dur.equals("")){
			String[] timeArray = dur.split(" ");
			// A single value cannot form a pattern. Example: "9000 4500 560 560" becomes {9000,
			// 4500, 560, 100000}, with the last entry forced to a 100 ms gap.
			if(timeArray.length > 1){
				patternMicroSec = new int[timeArray.length];
				for(int i=0;i < timeArray.length;i++){
					patternMicroSec[i] =
							Integer.parseInt(timeArray[i]);
				}
				patternMicroSec[timeArray.length-1]=100000;
				Log.e(LOG_TAG, "Encoding " + key + " not supported, transmitted by pulses\n");
		    } else {
		    	Log.e(LOG_TAG, "Encoding " + key + " not supported, pulses has problems\n");
		    	return false;
		    }
		} else {
			Log.e(LOG_TAG, "Encoding " + key + " not supported, no pulses exist\n");
			return false;
		}
		
		// Remember the new air-conditioner state
		if(userDevice.getType() != null && userDevice.getType().equals("AC")){
			// Saved only after a pattern was produced, so the next press for this air conditioner
			// starts from the state the generator just reached.
			String keyName = "AC_ID_" + ((userDevice.getId().longValue() > -1L) ? userDevice.getId().toString() : "FFFF");
			String useState = dataGen.getState();
			settings.putString2(keyName, useState);
		}
		
		// Non-AC devices pass -1 as model id, which makes snapToKnownTimings skip snapping.
		if(userDevice.getType() == null || !userDevice.getType().equals("AC")){
			return emitSignal(context, frequencyHz, patternMicroSec, mode, -1);
		}
		
		return emitSignal(context, frequencyHz, patternMicroSec, mode, userDevice.getId().intValue());

	}


	/**
	 * Normalises the pattern and sends it one of three ways: through ServerApi when RemoteMode is
	 * on and no headset output is active, as audio tones when the headset output is on, or via
	 * ConsumerIrManager when the device has an emitter. Returns false on a failed push, a missing
	 * client id or no emitter. Each sending path sleeps the hardware gap after non-repeat signals
	 * while still holding powerLock.
	 */
	@TargetApi(19)
	public boolean emitSignal(Context context, int frequencyHz, int[] patternMicroSec,
			SignalType mode, int modelId) {
		boolean result = true;
		if(userDevice == null) {
			Log.e(LOG_TAG, "No userDevice\n");
			return false;
		}
		// A zero first duration is raised to 1; this writes into the caller's array.
		if(patternMicroSec[0] == 0){
			patternMicroSec[0] = 1;
		}
		// toAbsolute copies, so the snapping and repeating below leave the caller's array alone
		// apart from the first-entry change.
		int convertPattern[] =
		toAbsolute(patternMicroSec);
		convertPattern = snapToKnownTimings(convertPattern, modelId);
		// Repeat last, so every copy carries the 100 ms final gap set by snapToKnownTimings.
		convertPattern = repeatFrame(convertPattern, mode);
		if(RemoteApp.getPreferences().getBooleanOrDefault("RemoteMode", false)
				&& !DeviceManager.currentIrDevice.isHeadsetOn()){
			if (remoteClient == null){
				remoteClient = new ServerApi();
			}
			powerLock.acquire();
			String macString = RemoteApp.getPreferences().getString(
					"remoteClientID");
			// Without a stored receiver id the dialog is shown and nothing is sent.
			if (macString == null || macString.isEmpty()) {
				DialogUtil.showConfirmDialog(context,
						"请扫描接收器", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {							}
				});
				result = false;
			} else {
				String responseString = remoteClient.
						pushSignal(macString, frequencyHz,
								convertPattern, mode, modelId);
				// Only the exact reply SUCCESS counts; any other reply returns false without
				// vibration or gap.
				if(responseString.equals("SUCCESS")){
					Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(new long[]{0, 50}, -1);
					int gapLength = this.userDevice.getHardware().getGapLength();
					if(mode != SignalType.REPEAT_SIGNAL){
						try {
							Log.e("sleeptime", "" + gapLength);
							Thread.sleep(gapLength);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					result = true;
				}
				else {
					result = false;
				}
			}
			powerLock.release();
		}
		else{
			int gapLength = this.userDevice.getHardware().getGapLength();
			powerLock.acquire();
			// A vibrateTime of zero or less turns off the press vibration on the headset and
			// emitter paths.
			int ver = settings.getInt("vibrateTime", 100);
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			if(DeviceManager.currentIrDevice.isHeadsetOn()){
				if(ver > 0){
					vibrator.vibrate(new long[]{0,
						50}, -1);
				}
				AudioManager audioManager = (AudioManager)context.
						getSystemService(Context.AUDIO_SERVICE);
				// If the system does not report a wired headset, one is forced so the tones reach
				// the jack.
				if(!audioManager.isWiredHeadsetOn()){
					plugInHeadset(context);
				}
				new AudioToneGenerator(context).
				playTones(frequencyHz, convertPattern, modelId);
				if(mode != SignalType.REPEAT_SIGNAL){
					try {
						Log.e("sleeptime", "" + gapLength);
						Thread.sleep(gapLength);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else if(DeviceManager.currentIrDevice.hasIrEmitter()){
				if(ver > 0){
					vibrator.vibrate(new long[]{0,
						50}, -1);
				}
				ConsumerIrManager irManager = (ConsumerIrManager) context
						.getSystemService(Context.CONSUMER_IR_SERVICE); 
				// Scale the pattern on Android 4.4 releases with a patch level below 3
				if(Build.VERSION.SDK_INT == 19){
					int startSubIndex = Build.VERSION.RELEASE.lastIndexOf(".");
					String subVersion = Build.VERSION.RELEASE.substring(startSubIndex+1);
					if(Integer.valueOf(subVersion).intValue() < 3){
						for(int i=0; i< convertPattern.length;i++){
							convertPattern[i] = (int)(convertPattern[i]/26.3);
						}
					}
				}
				// Device-specific scaling, applied on top of any release scaling above.
				if(DeviceManager.currentIrDevice.isPlk()){
					for(int i=0; i< convertPattern.length;i++){
						convertPattern[i] = convertPattern[i] / 2;
					}
				}else if(!DeviceManager.currentIrDevice.isOppo() && DeviceManager.currentIrDevice.isGionee()){
					for(int i=0; i< convertPattern.length;i++){
						convertPattern[i] = (int)(convertPattern[i]/26.3);
					}
				}
				
				irManager.transmit(frequencyHz, convertPattern);
				if(mode != SignalType.REPEAT_SIGNAL){
					try {
						Thread.sleep(gapLength);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Prompts at most twice per controller; later calls just return false.
				if (plugInPromptCount < 2) {
					plugInPromptCount++;
					DialogUtil.showInsertPiDialog(
							context, 
							context.getString(R.string.please_plug_in_infrared_transmitter),
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {	
								}
							},
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {	
									AnalyticsTracker.onEvent(context,"ActionTaobao");
									Uri uri= Uri.parse("http://store.example/ir-emitter");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									context.startActivity(intent);
								}
							});
					Log.e(LOG_TAG, "No IR Emitter found\n");
				}
				result = false;
			}
			powerLock.release();
		}
		return result;
	}
	// Sends the frame as often as the device's timing says: the long repeat count for power keys,
	// the short one for other keys and once for the repeats of a held key. Only a frame that ends
	// with a gap (even length) can be put back to back.
	private int[] repeatFrame(int[] pattern, SignalType mode) {
		int count = 1;
		if (mode == SignalType.POWER_SIGNAL) {
			count = userDevice.getHardware().getStartPulse();
		} else if (mode == SignalType.NORMAL_SIGNAL) {
			count = userDevice.getHardware().getEndPulse();
		}
		// Example: a four-entry frame with a count of 3 becomes twelve entries; a count of 0 or 1
		// leaves the frame as it is.
		if (count <= 1 || pattern.length % 2 != 0) {
			return pattern;
		}
		int[] repeated = new int[pattern.length * count];
		for (int i = 0; i < count; i++) {
			System.arraycopy(pattern, 0, repeated, i * pattern.length, pattern.length);
		}
		return repeated;
	}
	/**
	 * Returns a new array, so the caller's pattern is not changed; negative durations become
	 * positive.
	 */
	private int[] toAbsolute(int src[]) {
		int[] desc = new int[src.length];
		for(int i=0;i<src.length;i++) {
			desc[i] = Math.abs(src[i]);
		}
		return desc;
	}
	// Rounds timings within the tolerance of a known value to that value
	// and turns the last entry into a 100 ms gap.
	private int[] snapToKnownTimings(int[] patternMicroSec, int modelId) {
		int standardNums[] = null;
		int abNums[]=null;
		// Only model ids above 999999 are checked against the tables; the -1 from non-AC devices
		// goes straight to the final gap.
		if (modelId > 999999) {
			if (modelId == 2032 || modelId == 2612
					|| modelId == 2617 || modelId == 777 
					|| modelId == 1997 || modelId == 2622
					|| modelId == 2302 || modelId == 11747) {
				standardNums = new int[] {550, 1660, 4500, 9000};
				abNums = new int[] {200, 200, 200, 200};
			} else if (modelId == 2407 || modelId == 5402
					|| modelId == 1257) {
				standardNums = new int[] {500, 550, 1600, 4500, 9000};
				abNums = new int[] {25, 200, 200, 200, 200};
			} else if (modelId == 4957) {
				standardNums = new int[] {650, 700, 1980, 4500, 9000};
				abNums = new int[] {25, 200, 200, 200, 200};
			} else if (modelId == 4667 || modelId == 11737) {
				standardNums = new int[] {530, 850, 1880, 4500, 9000};
				abNums = new int[] {50, 300, 300, 300, 300};
			} else if (modelId == 3172) {
				standardNums = new int[] {530, 850, 1900, 4500, 9000};
				abNums = new int[] {50, 300, 300, 300, 300};
			} else if (modelId == 1752) {
				standardNums = new int[] {330, 660, 1060, 1500, 3670};
				abNums = new int[] {153, 186, 226, 200, 200};
			} else if (modelId == 2587) {
				standardNums = new int[] {420, 1300, 1750, 3500};
				abNums = new int[] {200, 200, 200, 200};
			} else if (modelId == 1562 || modelId == 11842) {
				standardNums = new int[] {350, 500, 1050, 1300, 3300};
				abNums = new int[] {75, 200, 75, 200, 200};
			} else if (modelId == 2607) {
				standardNums = new int[] {550, 1660, 4500, 9000};
				abNums = new int[] {200, 200, 200, 200};
			}
			int i = 0;
			int j = 0;
			if (standardNums != null) {
				// Each entry snaps to the first standard value whose open window (value minus
				// tolerance, value plus tolerance) contains it. Example with {550, 1660, 4500,
				// 9000} and tolerance 200: 600 becomes 550, 1500 becomes 1660, and 750 stays
				// because the bounds are exclusive.
				for (i = 0; i < patternMicroSec.length; i++) {
					for (j = 0; j < standardNums.length; j++) {
						// A non-positive standard value ends the search for this entry.
						if (standardNums[j] > 0) {
							if ((patternMicroSec[i] < standardNums[j] + abNums[j]) 
									&& patternMicroSec[i] > standardNums[j] - abNums[j]) {
								
								patternMicroSec[i] = standardNums[j];
								break;
							}
						} else {
							break;
						}
					}
				}
			}
		}
		patternMicroSec[patternMicroSec.length - 1]=100000;
		return patternMicroSec;
	}

	// Reports a wired headset as connected so audio goes to the jack.
	public static void plugInHeadset(Context context) {
		AudioManager audioManager = (AudioManager)context.
				getSystemService(Context.AUDIO_SERVICE);
		// Does nothing if a wired headset is already reported.
		if(!audioManager.isWiredHeadsetOn()){
			try {
				// Three paths by API level: before Jelly Bean a sticky headset-plug broadcast
				// through ActivityManagerNative, before M the three-argument
				// setWiredDeviceConnectionState, otherwise the four-argument one with an empty
				// address. The device type argument depends on the microphone state. Any
				// reflection failure is swallowed, leaving the audio route unchanged.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
					Intent intent = new Intent();
					intent.putExtra("name", "pi-headset");
					intent.putExtra("state", 1);
					intent.putExtra("microphone", 1);
					intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					intent.setAction(Intent.ACTION_HEADSET_PLUG);
					Class manager = Class.forName("android.app.ActivityManagerNative");
					Method broadcastStickyIntent = manager.getMethod("broadcastStickyIntent",
							new Class[] { Intent.class, String.class });
					broadcastStickyIntent.setAccessible(true);
					broadcastStickyIntent.invoke(manager, new Object[] {
							intent, null });
				}else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					Method setWiredDeviceConnectionState = audioManager.getClass().getMethod("setWiredDeviceConnectionState", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
					setWiredDeviceConnectionState.setAccessible(true);
					if(DeviceManager.currentIrDevice.getMicrophoneState()) {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{4, 1, "pi-headset"});	
					} else {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{8, 1, "pi-headset"});
					}
				}else{
					Method setWiredDeviceConnectionState = audioManager.getClass().getMethod("setWiredDeviceConnectionState", new Class[] { Integer.TYPE, Integer.TYPE, String.class, String.class });
					setWiredDeviceConnectionState.setAccessible(true);
					if(DeviceManager.currentIrDevice.getMicrophoneState()) {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{4, 1, "", "pi-headset"});	
					} else {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{8, 1, "", "pi-headset"});
					}
				}
			} catch (Exception e) {
			}
		}
	}

	// Reports the wired headset as disconnected again.
	public static void unplugHeadset(Context context) {
		AudioManager audioManager = (AudioManager)context.
				getSystemService(Context.AUDIO_SERVICE);
		// Uses the same three API-level paths as plugInHeadset with state 0; acts only while a
		// wired headset is reported, and failures are swallowed.
		if(audioManager.isWiredHeadsetOn()){
			try {
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
					Intent intent = new Intent();
					intent.putExtra("name", "pi-headset");
					intent.putExtra("state", 0);
					intent.putExtra("microphone", 1);
					intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					intent.setAction(Intent.ACTION_HEADSET_PLUG);
					Class manager = Class.forName("android.app.ActivityManagerNative");
					Method broadcastStickyIntent = manager.getMethod("broadcastStickyIntent",
							new Class[] { Intent.class, String.class });
					broadcastStickyIntent.setAccessible(true);
					broadcastStickyIntent.invoke(manager, new Object[] {
							intent, null });
				}else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					Method setWiredDeviceConnectionState = audioManager.getClass().getMethod("setWiredDeviceConnectionState", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
					setWiredDeviceConnectionState.setAccessible(true);
					if(DeviceManager.currentIrDevice.getMicrophoneState()) {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{4, 0, "pi-headset"});	
					} else {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{8, 0, "pi-headset"});
					}
				}else{
					Method setWiredDeviceConnectionState = audioManager.getClass().getMethod("setWiredDeviceConnectionState", new Class[] { Integer.TYPE, Integer.TYPE, String.class, String.class });
					setWiredDeviceConnectionState.setAccessible(true);
					if(DeviceManager.currentIrDevice.getMicrophoneState()) {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{4, 0, "", "pi-headset"});	
					} else {
						setWiredDeviceConnectionState.invoke(audioManager, new Object[]{8, 0, "", "pi-headset"});
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	
}
