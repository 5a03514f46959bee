/*
 * Gathers device facts once, in the constructor. These are the stored client and area IDs from
 * RemoteApp preferences, the audio jack position with a model-based override, IR emitter presence,
 * an SDK/release label, screen size, an identifier, the manifest channel, the version name, the
 * locale language and the music stream's maximum volume. Setters write through to the same
 * preference keys so a later instance reads them back; headset, microphone and volume state live
 * only in preferences. The constructor also publishes the locale to DeviceManager.locale, which
 * SocketIrSender.hexToBytes uses, and initKookong starts KookongSDK from manifest metadata.
 */
package com.renvolor.hardware;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.hzy.tvmao.KookongSDK;
import com.renvolor.DeviceManager;
import com.renvolor.app.RemoteApp;
import com.renvolor.util.ChineseNumberUtil;

import java.util.Locale;

import org.and.lib.util.AppUtil;

@SuppressLint("NewApi")
public class DeviceInfo {

    /**
     * Starts empty so the fallback check after the telephony lookup sees "" when neither phone
     * number nor device ID was usable.
     */
    private String uniqueId = "";
    private int maxVolume;
    private String gtClientId = null;
    private String remoteClientId = null;
    private String areaCode = null;
    /**
     * Replaced in the constructor by the stored preference, which may be null; getAudioJackPos
     * maps null back to "unknown".
     */
    private String audioJackPos = "unknown";
    /**
     * Cleared only for HUAWEI MT7 models, at the end of the constructor.
     */
    private boolean supported = true;
    /**
     * Kept for isHeadsetOn, which queries it on every call instead of caching a result.
     */
    AudioManager audioManager = null;

    private boolean irEmitter = false;

    /**
     * Brand, manufacturer and model are read from Build when the object is created; every brand
     * and model predicate below compares these copies.
     */
    private String brand = Build.BRAND;

    private String manufacturer = Build.MANUFACTURER;

    private String model = Build.MODEL;

    private String systemVersion;

    private String screenSize;

    private String umengChannel;

    private String versionName;

    private String language;

    public DeviceInfo(Context context) {
        gtClientId = RemoteApp.getPreferences().getString("gtClientID");
        remoteClientId = RemoteApp.getPreferences().getString("remoteClientID");
        areaCode = RemoteApp.getPreferences().getString("areaCode");
        // The stored value is read first, so the model list below wins over whatever the user
        // saved earlier, until setAudioJackPos changes it for this instance.
        audioJackPos = RemoteApp.getPreferences().getString("audioJackPos");
        // these models have the audio jack at the bottom
        if (getModel().contains("SM-G935") || getModel().contains("SM-G930") || getModel().contains("SM-G928")
                || getModel().contains("SM-N920") || getModel().startsWith("SM-A") || getModel().contains("D2-2010")
                || getModel().equalsIgnoreCase("GN9006")) {
            // For example, model "SM-A520F" starts with "SM-A" and is forced to "Bottom" even if
            // "Top" was stored.
            audioJackPos = "Bottom";
        }
        // Checked only from API 19 on, where ConsumerIrManager exists.
        irEmitter = false;
        // ConsumerIrManager only exists from API 19; the && short-circuits, so older devices never
        // reach the cast. Where the system publishes no IR service, there is no manager either.
        if (Build.VERSION.SDK_INT >= 19 && context.getSystemService(Context.CONSUMER_IR_SERVICE) != null
                && ((ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE)).hasIrEmitter()) {
            irEmitter = true;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A labelled string joining Build.VERSION.SDK and Build.VERSION.RELEASE with a comma, for
        // display or reporting.
        systemVersion = "SDK\u7248\u672c:" + Build.VERSION.SDK + ",\u7cfb\u7edf\u7248\u672c:" + Build.VERSION.RELEASE;
        int screenWidth = AppUtil.getScreenWidth(context);
        // Height comes first, so a portrait 1080-wide, 1920-tall screen gives "1920x1080".
        screenSize = AppUtil.getScreenHeight(context) + "x" + screenWidth;

        // 优先使用电话号码，其次设备号，最后MAC地址
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a telephony service return null here and skip straight to the MAC
        // fallback.
        if (telephonyManager != null) {
            String line1Number = telephonyManager.getLine1Number();
            String deviceId = telephonyManager.getDeviceId();
            // Precedence is phone number, then device ID; empty strings count as missing.
            if (line1Number != null && !line1Number.equals("")) {
                uniqueId = line1Number;
            } else if (deviceId != null && !deviceId.equals("")) {
                uniqueId = deviceId;
            }
        }
        // Only reached when neither telephony value was set; the MAC address becomes the
        // identifier.
        if (uniqueId == null || uniqueId.equals("")) {
            uniqueId = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        }

        // A missing package entry leaves umengChannel and versionName null; a missing
        // UMENG_CHANNEL entry leaves only umengChannel null.
        try {
            Object channel = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("UMENG_CHANNEL");
            if (channel != null) {
                umengChannel = channel.toString();
            }
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Locale locale = context.getResources().getConfiguration().locale;
        // Shared globally so other classes, such as SocketIrSender.hexToBytes when uppercasing,
        // use the device locale; create a DeviceInfo before those run.
        DeviceManager.locale = locale;
        // Uppercased with the same locale, e.g. "zh" becomes "ZH", the value ChooseBrandFragment
        // tests for.
        language = locale.getLanguage().toUpperCase(locale);
        maxVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // model is already set here because field initialisers run before the constructor body.
        if (isHuaweiMt7()) {
            supported = false;
        }
    }

    public String getBrand() {
        return brand;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getUmengChannel() {
        return umengChannel;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * 获取设备型号
     *
     * @return
     */
    public String getModel() {
        return model;
    }

    public String getGtClientId() {
        return gtClientId;
    }

    public void setGtClientId(String gtClientID) {
        this.gtClientId = gtClientID;
        // Written through on every set so the next DeviceInfo constructor reads the new value
        // back.
        RemoteApp.getPreferences().putString2("gtClientID", this.gtClientId);
    }

    public String getRemoteClientId() {
        return remoteClientId;
    }

    public void setRemoteClientId(String remoteClientID) {
        this.remoteClientId = remoteClientID;
        RemoteApp.getPreferences().putString2("remoteClientID", this.remoteClientId);
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
        if (this.areaCode != null && !this.areaCode.isEmpty() && !ChineseNumberUtil.isDigits(this.areaCode)) {
        }

        // Stores whatever was given, including null or an empty string.
        RemoteApp.getPreferences().putString2("areaCode", this.areaCode);
    }

    public void setAudioJackPos(String audioJackPos) {
        this.audioJackPos = audioJackPos;
        RemoteApp.getPreferences().putString2("audioJackPos", audioJackPos);
    }

    public String getAudioJackPos() {
        // A null stored value, e.g. on first run, reads as "unknown".
        return (audioJackPos != null)? audioJackPos : "unknown";
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * 是否有红外功能， 在高版本中会有这个功能
     */
    public boolean hasIrEmitter() {
        return irEmitter;
    }

    /**
     * Decides in three steps. A positive "promptHeadset" preference makes the saved HeadsetState
     * win, defaulting to false. Otherwise, if DeviceManager.currentIrDevice (not this instance)
     * has an IR emitter and is Xiaomi, Samsung, Huawei or Honor, the result is false. Otherwise
     * the wired-headset state is read from the AudioManager.
     */
    public boolean isHeadsetOn() {
        boolean headsetState = false;

        if (RemoteApp.getPreferences().getInt("promptHeadset", -1) > 0) {
            headsetState = RemoteApp.getPreferences().getBooleanOrDefault("HeadsetState", false);
        } else if (DeviceManager.currentIrDevice.hasIrEmitter() &&
                (DeviceManager.currentIrDevice.isXiaomi() || DeviceManager.currentIrDevice.isSamsung() || DeviceManager.currentIrDevice.isHuaweiOrHonor())) {
            headsetState = false;
        } else {
            headsetState = audioManager.isWiredHeadsetOn();
        }

        return headsetState;
    }

    /**
     * The stored value is consulted by isHeadsetOn only while the "promptHeadset" preference is
     * above zero.
     */
    public void setHeadsetState(boolean headsetState) {
        RemoteApp.getPreferences().putBoolean2("HeadsetState", headsetState);
    }

    public boolean getMicrophoneState() {
        return RemoteApp.getPreferences().getBooleanOrDefault("MicrophoneState", false);
    }

    public void setMicrophoneState(boolean microphoneState) {
        RemoteApp.getPreferences().putBoolean2("MicrophoneState", microphoneState);
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getVolume() {
        // Defaults to 100 when never set; it is a separate preference from maxVolume, which is the
        // device's music stream scale.
        return RemoteApp.getPreferences().getInt("Volume", 100);
    }

    public void setVolume(int volume) {
        RemoteApp.getPreferences().putInt2("Volume", volume);
    }

    public boolean isSamsung() {
        // Case-insensitive, so "samsung" and "SAMSUNG" both match.
        return brand.equalsIgnoreCase("Samsung");
    }

    public boolean isHuaweiOrHonor() {
        return brand.equalsIgnoreCase("Huawei") || brand.equalsIgnoreCase("Honor");
    }

    public boolean isXiaomi() {
        return brand.equalsIgnoreCase("Xiaomi");
    }

    public boolean isOppo() {
        return brand.equalsIgnoreCase("Oppo");
    }

    public boolean isVivo() {
        return brand.equalsIgnoreCase("Vivo");
    }

    public boolean isMeizu() {
        return brand.equalsIgnoreCase("Meizu");
    }

    public boolean isLetv() {
        return brand.equalsIgnoreCase("Letv");
    }

    public boolean isLenovo() {
        return brand.equalsIgnoreCase("Lenovo");
    }

    public boolean isGionee() {
        return brand.equalsIgnoreCase("Gionee");
    }

    public boolean isHuaweiMt7() {
        // startsWith with offset 0 behaves like the one-argument form.
        return model.startsWith("HUAWEI MT7-", 0);
    }

    public boolean isHuaweiNxt() {
        // Unlike the neighbouring model checks, this matches the prefix anywhere in the model
        // string.
        return model.contains("HUAWEI NXT-");
    }

    public boolean isEva() {
        return model.startsWith("EVA-");
    }

    public boolean isHuaweiVns() {
        return model.startsWith("HUAWEI VNS-");
    }

    public boolean isPic() {
        return model.startsWith("PIC-");
    }

    public boolean isBac() {
        return model.startsWith("BAC-");
    }

    public boolean isDig() {
        return model.startsWith("DIG-");
    }

    public boolean isPe() {
        return model.startsWith("PE-", 0);
    }

    public boolean isPlk() {
        return model.startsWith("PLK-", 0);
    }

    public boolean isSamsungA3() {
        return model.startsWith("SM-A3", 0);
    }

    public boolean isSamsungC5() {
        return model.startsWith("SM-C5", 0);
    }

    /**
     * @param context
     */
    public void initKookong(Context context) {
        // Reads KUKOO_APPKEY from manifest metadata. It turns SDK debug mode on when the channel
        // of DeviceManager.currentIrDevice contains the literal text "UMENG_CHANNEL_VALUE", and
        // only then calls KookongSDK.init, so the debug flag is set before init.
        try {
            String kookong_Appkey = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("KUKOO_APPKEY");
            String umengChannel = DeviceManager.currentIrDevice.getUmengChannel();
            if (umengChannel.contains("UMENG_CHANNEL_VALUE")) {
                KookongSDK.setDebugMode(true);
            } else {
                KookongSDK.setDebugMode(false);
            }

            KookongSDK.init(context, kookong_Appkey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
