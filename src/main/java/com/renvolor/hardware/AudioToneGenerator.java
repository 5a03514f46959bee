/*
 * Turns a list of alternating pulse and gap lengths into 16-bit stereo PCM and plays it through an
 * AudioTrack on a background thread. playTones may first retune the lengths with applyToneTuning.
 * It then picks an amplitude from the current device's family and model checks. Depending on a
 * stored Compatible preference and further device checks, it passes the lengths through
 * prepareSamples or uses them raw. AudioDataGen turns the result into the pcmData field, which
 * PlaybackTask reads on a new thread. PlaybackTask sets the media stream volume to a
 * device-specific level, then writes the buffer, stops the track and releases it, so the buffer
 * must be filled before that thread starts.
 */
package com.renvolor.hardware;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.renvolor.app.RemoteApp;
import com.renvolor.DeviceManager;
import com.renvolor.util.PreferenceStore;

public class AudioToneGenerator {
    /**
     * Static, so every instance shares it. It starts true and is cleared the first time a playback
     * finds the stream already at its target volume; after that, volume changes show the system UI
     * only when the brand check in PlaybackTask matches.
     */
    private static boolean volumeAdjustAllowed = true;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum size reported by AudioTrack.getMinBufferSize for 44100 Hz, stereo, 16-bit PCM, used
     * as the streaming buffer size of the track.
     */
    private final int bufferSize;
    private final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    private AudioManager audioManager;
    private AudioDataGen dataGenerator;
    /**
     * Holds the device volume setting from DeviceManager and is passed unchanged to AudioDataGen
     * as its fourth argument.
     */
    private int patternMode;
    /**
     * Filled by playTones and read by PlaybackTask on another thread, so it has to be assigned
     * before that thread starts.
     */
    private short[] pcmData;
    private final int sampleRate = 44100;
    private AudioTrack audioTrack;

    /**
     * Runs one playback of pcmData: it adjusts the stream volume, then plays, writes, flushes,
     * stops and releases the track, in that order.
     */
    class PlaybackTask implements Runnable {
        @Override
        public void run() {
            // Stream type 3 is AudioManager.STREAM_MUSIC, the same stream the track was built on.
            int currVolume = AudioToneGenerator.this.audioManager.getStreamVolume(3);
            int maxVolume = DeviceManager.currentIrDevice.getMaxVolume();
            // Certain model strings replace the device's reported maximum with fixed volume
            // indexes, and the first matching branch wins.
            if (DeviceManager.currentIrDevice.getModel().contains("SM-G925") || DeviceManager.currentIrDevice.getModel().contains("SM-G920")) {
                maxVolume = 13;
            } else if (DeviceManager.currentIrDevice.getModel().contains("SM-A")) {
                maxVolume = 14;
            } else if (DeviceManager.currentIrDevice.getModel().contains("PRO 6")) {
                maxVolume = 45;
            }
            if (currVolume != maxVolume) {
                boolean showUI = DeviceManager.currentIrDevice.isSupported()
                        && (AudioToneGenerator.volumeAdjustAllowed || DeviceManager.currentIrDevice.getBrand().equalsIgnoreCase("LeTV"));
                // Flag 1 is AudioManager.FLAG_SHOW_UI; 0 changes the volume without showing
                // anything.
                AudioToneGenerator.this.audioManager.setStreamVolume(3, maxVolume, showUI ? 1 : 0);
            } else {
                AudioToneGenerator.volumeAdjustAllowed = false;
            }
            AudioToneGenerator.this.audioTrack.play();
            // With a short array in MODE_STREAM, write blocks until every sample is queued, so
            // stop is reached only after the whole buffer has been handed to the track.
            AudioToneGenerator.this.audioTrack.write(AudioToneGenerator.this.pcmData, 0, AudioToneGenerator.this.pcmData.length);
            AudioToneGenerator.this.audioTrack.flush();
            AudioToneGenerator.this.audioTrack.stop();
            // Frees the native resources of the track after this single playback.
            AudioToneGenerator.this.audioTrack.release();
        }
    }

    public AudioToneGenerator(Context context) {
        // Computed first because the AudioTrack below takes it as its buffer size.
        this.bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // MODE_STREAM: the track is fed by write() instead of a static buffer.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
                this.bufferSize, AudioTrack.MODE_STREAM);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starts the track before any data exists; PlaybackTask calls play again before it writes.
        this.audioTrack.play();
    }

    /**
     * Snaps pulse lengths near a pattern-specific point to a target length and
     * shortens the following gap by the same amount.
     */
    private int[] applyToneTuning(int[] data, int pattern) {
        int[] tuningPoints;
        int[] tuningTolerances;
        int[] tuningTargets;
        // A negative pattern skips all tuning and returns the array unchanged, while pattern 0
        // reaches the default branch.
        if (pattern >= 0) {
            // Each case group sets one center, tolerance and target, and a pulse strictly inside
            // center ± tolerance becomes the target. For example, pattern 2607 accepts pulses
            // between 350 and 750, exclusive, and sets them to 650.
            switch (pattern) {
                case 2607:
                    tuningPoints = new int[]{550};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{650};
                    break;
                case 7157:
                case 7162:
                case 10737:
                case 11272:
                case 11837:
                case 11937:
                    tuningPoints = new int[]{560};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{620};
                    break;
                case 10727:
                    tuningPoints = new int[]{550};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{700};
                    break;
                case 9377:
                case 11832:
                    tuningPoints = new int[]{560};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{660};
                    break;
                case 72:
                    tuningPoints = new int[]{550};
                    tuningTolerances = new int[]{300};
                    tuningTargets = new int[]{650};
                    break;
                case 2987:
                case 3027:
                case 3232:
                case 3427:
                    tuningPoints = new int[]{560};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{660};
                    break;
                case 11672:
                case 11717:
                    tuningPoints = new int[]{560};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{645};
                    break;
                case 112:
                case 222:
                case 437:
                case 447:
                case 452:
                case 667:
                case 7807:
                    tuningPoints = new int[]{550};
                    tuningTolerances = new int[]{300};
                    tuningTargets = new int[]{650};
                    break;
                case 1752:
                    tuningPoints = new int[]{660};
                    tuningTolerances = new int[]{186};
                    tuningTargets = new int[]{700};
                    break;
                case 777:
                case 1997:
                case 2032:
                case 2302:
                case 2612:
                case 2617:
                case 2622:
                case 11747:
                    tuningPoints = new int[]{550};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{680};
                    break;
                case 11842:
                    tuningPoints = new int[]{500};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{550};
                    break;
                case 5127:
                case 9502:
                case 11257:
                    tuningPoints = new int[]{560};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{660};
                    break;
                case 237:
                case 477:
                    tuningPoints = new int[]{550};
                    tuningTolerances = new int[]{300};
                    tuningTargets = new int[]{650};
                    break;
                case 11677:
                    tuningPoints = new int[]{560};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{660};
                    break;
                case 2587:
                    tuningPoints = new int[]{420};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{520};
                    break;
                case 77:
                    tuningPoints = new int[]{550};
                    tuningTolerances = new int[]{300};
                    tuningTargets = new int[]{650};
                    break;
                case 4217:
                case 7192:
                case 10712:
                case 11797:
                    tuningPoints = new int[]{560};
                    tuningTolerances = new int[]{200};
                    tuningTargets = new int[]{660};
                    break;
                case 337:
                case 4332:
                case 4512:
                case 5162:
                case 5192:
                case 5207:
                case 5217:
                case 5222:
                case 5237:
                case 5837:
                case 5842:
                case 5847:
                case 5897:
                case 5922:
                case 5927:
                case 5932:
                case 6302:
                case 11002:
                    tuningPoints = new int[]{450};
                    tuningTolerances = new int[]{250};
                    tuningTargets = new int[]{550};
                    break;
                case 1702:
                case 1887:
                case 2467:
                case 2522:
                case 2562:
                case 2567:
                case 2697:
                case 2857:
                case 3022:
                case 3037:
                case 3042:
                case 3052:
                case 4727:
                case 5582:
                case 6012:
                case 6702:
                case 6787:
                case 7267:
                case 7292:
                case 7312:
                case 7322:
                    tuningPoints = new int[]{400};
                    tuningTolerances = new int[]{400};
                    tuningTargets = new int[]{660};
                    break;
                default: {
                    // Lengthen short pulses by 50 and shorten the following gap to match
                    int shift = 0;
                    for (int i = 0; i < data.length; i++) {
                        // Even indexes are pulses and odd indexes are the gaps after them. The
                        // array is changed in place and also returned.
                        if (i % 2 == 0) {
                            if (data[i] <= 1000) {
                                data[i] = data[i] + 50;
                                shift = 50;
                            } else {
                                shift = 0;
                            }
                        } else {
                            // Example: [500, 1600, 1200, 400] becomes [550, 1550, 1200, 400]. The
                            // 1200 pulse is over 1000, so shift resets to 0 and its gap keeps its
                            // length.
                            data[i] = data[i] - shift;
                        }
                    }
                    return data;
                }
            }
            if (tuningPoints != null) {
                int distance = 0;
                for (int i = 0; i < data.length; i++) {
                    if (i % 2 == 0) {
                        // Reset for every pulse, so a gap is shortened only by the change made to
                        // the pulse right before it. A pulse outside every window leaves its gap
                        // alone.
                        distance = 0;
                        for (int j = 0; j < tuningPoints.length; j++) {
                            if (data[i] < tuningPoints[j] + tuningTolerances[j] && data[i] > tuningPoints[j] - tuningTolerances[j]) {
                                // Can be negative when the pulse lies above the target. For case
                                // 11842, a pulse of 600 gives 550 - 600 = -50, so the following
                                // gap grows by 50.
                                distance = tuningTargets[j] - data[i];
                                data[i] = tuningTargets[j];
                                break;
                            }
                        }
                    } else {
                        // Example for case 2607 with [600, 1700]: the pulse becomes 650, distance
                        // is 50 and the gap becomes 1650, so the pair still totals 2300.
                        data[i] = data[i] - distance;
                    }
                }
            }
        }
        return data;
    }

    /**
     * Adjusts the lengths for the current device model. It returns either the same array changed
     * in place or a new one, so callers must use the return value.
     */
    private int[] prepareSamples(int[] samples, int pattern) {
        // For this model group the caller's array itself is modified, and its last entry becomes
        // 140000.
        if (DeviceManager.currentIrDevice.getModel().contains("vivo X6") || DeviceManager.currentIrDevice.getModel().contains("OPPO A37")) {
            samples[samples.length - 1] = 140000;
        } else if (DeviceManager.currentIrDevice.getModel().startsWith("MI 3") || DeviceManager.currentIrDevice.getModel().contains("K50-")) {
            // Builds a copy two entries longer with every value made non-negative, replaces the
            // last original entry with 40000, and appends 10 and 100000. [9000, 4500, 560, 1690]
            // becomes [9000, 4500, 560, 40000, 10, 100000].
            int[] tmpSamples = new int[(samples.length + 2)];
            for (int i = 0; i < samples.length; i++) {
                tmpSamples[i] = Math.abs(samples[i]);
            }
            tmpSamples[samples.length - 1] = Math.abs(40000);
            tmpSamples[samples.length] = 10;
            tmpSamples[samples.length + 1] = Math.abs(100000);
            samples = tmpSamples;
        } else {
            boolean adjustEdges;
            // Edge shifts of 50 apply only when the device volume setting is exactly 100. The next
            // check turns them off for one model string and for isPic or isBac devices.
            if (DeviceManager.currentIrDevice.getVolume() == 100) {
                adjustEdges = true;
            } else {
                adjustEdges = false;
            }
            if (DeviceManager.currentIrDevice.getModel().contains("NX513") || DeviceManager.currentIrDevice.isPic() || DeviceManager.currentIrDevice.isBac()) {
                adjustEdges = false;
            }
            int buffIn;
            int buffOut;
            int[] preparedSamples = new int[samples.length];
            buffIn = 0;
            buffOut = 0;
            // Copies the magnitude of every entry. The adjustments below run only when pattern is
            // 0 or less, so patterns tuned by applyToneTuning pass through only as absolute
            // values.
            while (buffIn < samples.length) {
                preparedSamples[buffOut] = Math.abs(samples[buffIn]);
                if (pattern <= 0) {
                    // Handles gaps, and also a trailing pulse that has no gap after it; that
                    // trailing pulse is never changed.
                    if (buffIn % 2 != 0 || buffIn + 1 >= samples.length) {
                        if (buffIn % 2 == 1) {
                            if (DeviceManager.currentIrDevice.getModel().contains("ZTE Grand S II LTE")) {
                                preparedSamples[buffOut] = preparedSamples[buffOut] - 100;
                            } else if (adjustEdges) {
                                preparedSamples[buffOut] = preparedSamples[buffOut] - 50;
                            }
                        }
                    } else if (DeviceManager.currentIrDevice.getModel().contains("ZTE Grand S II LTE")) {
                        preparedSamples[buffOut] = preparedSamples[buffOut] + 100;
                    } else if (preparedSamples[buffOut] <= 600 && Math.abs(samples[buffIn + 1]) > 30000) {
                        preparedSamples[buffOut] = preparedSamples[buffOut] + 80;
                    } else if (adjustEdges) {
                        preparedSamples[buffOut] = preparedSamples[buffOut] + 50;
                    }
                }
                buffIn++;
                buffOut++;
            }
            for (buffIn = buffOut; buffIn < preparedSamples.length; buffIn++) {
                preparedSamples[buffIn] = 0;
            }
            samples = preparedSamples;
        }
        return samples;
    }

    /**
     * Builds PCM for the given lengths and starts playback on a new thread. The tuning and
     * preparation steps may change dataLiterals in place.
     */
    public void playTones(int frameBits, int[] dataLiterals, int pattern) {
        int peakAmp = 60000;
        int defaultAmp = 40000;
        // Tuning runs only for positive patterns, and never on isPic or isBac devices.
        if (pattern > 0 && !(DeviceManager.currentIrDevice.isPic() || DeviceManager.currentIrDevice.isBac())) {
            dataLiterals = applyToneTuning(dataLiterals, pattern);
        }
        this.dataGenerator = new AudioDataGen();
        this.patternMode = DeviceManager.currentIrDevice.getVolume();
        // peakAmp is chosen by device family first and model string second. Some branches keep the
        // starting 60000 when their model check matches, for example a family check whose model
        // contains SM-G93.
        if (DeviceManager.currentIrDevice.isSamsung()) {
            if (!DeviceManager.currentIrDevice.getModel().contains("SM-G93")) {
                peakAmp = defaultAmp;
            }
        } else if (DeviceManager.currentIrDevice.isHuaweiOrHonor()) {
            if (DeviceManager.currentIrDevice.getModel().contains("B199")) {
                // defaultAmp is zeroed before the next check, so a B199 model that falls to the
                // else branch gets amplitude 0.
                defaultAmp = 0;
            }
            if (DeviceManager.currentIrDevice.isHuaweiVns() || DeviceManager.currentIrDevice.isPic() || DeviceManager.currentIrDevice.isBac() || DeviceManager.currentIrDevice.isDig()) {
                peakAmp = 80000;
            } else {
                peakAmp = defaultAmp;
            }
        } else if (DeviceManager.currentIrDevice.isXiaomi()) {
            peakAmp = 40000;
        } else if (DeviceManager.currentIrDevice.isOppo()) {
            if (DeviceManager.currentIrDevice.getModel().contains("OPPO R7") || DeviceManager.currentIrDevice.getModel().contains("OPPO R7s") || DeviceManager.currentIrDevice.getModel().contains("OPPO R9") || DeviceManager.currentIrDevice.getModel().contains("OPPO R9s") || DeviceManager.currentIrDevice.getModel().contains("OPPO A53")) {
                peakAmp = 40000;
            } else if (!DeviceManager.currentIrDevice.getModel().contains("R800")) {
                peakAmp = 0;
            }
        } else if (DeviceManager.currentIrDevice.isVivo()) {
            if (DeviceManager.currentIrDevice.getModel().contains("vivo Y13")) {
                peakAmp = 0;
            } else {
                peakAmp = defaultAmp;
            }
        } else if (DeviceManager.currentIrDevice.isLenovo()) {
            if (DeviceManager.currentIrDevice.getModel().contains("K50-")) {
                peakAmp = 40000;
            } else {
                peakAmp = defaultAmp;
            }
        } else if (DeviceManager.currentIrDevice.isGionee()) {
            if (!DeviceManager.currentIrDevice.getModel().contains("GN9005") && !DeviceManager.currentIrDevice.getModel().contains("GN9006")) {
                peakAmp = defaultAmp;
            }
        } else if (DeviceManager.currentIrDevice.getModel().contains("ZTE Grand S II LTE")) {
            peakAmp = 0;
        } else if (DeviceManager.currentIrDevice.getModel().contains("HTC 802")) {
            peakAmp = 20000;
        } else {
            peakAmp = defaultAmp;
        }
        new PreferenceStore();
        // Read with -1 as the value when the key is missing. 1 forces the compatible path and 0
        // forces the other. Any other value takes the compatible path only when one of the two
        // family checks on the next line matches.
        int transSignal = RemoteApp.getPreferences().getInt("Compatible", -1);
        boolean sysIsCompatible = transSignal == 1 || (transSignal != 0 && (DeviceManager.currentIrDevice.isOppo() || DeviceManager.currentIrDevice.isVivo()));
        // A model containing GN9006 always takes the compatible path, whatever the preference
        // says.
        if (!sysIsCompatible && !DeviceManager.currentIrDevice.getModel().contains("GN9006")) {
            if (DeviceManager.currentIrDevice.isHuaweiNxt() || DeviceManager.currentIrDevice.isSamsungA3() || DeviceManager.currentIrDevice.isSamsungC5() || DeviceManager.currentIrDevice.isEva()) {
                // These four device checks hand the lengths to AudioDataGen without
                // prepareSamples, with 10 as the last argument.
                this.pcmData = this.dataGenerator.getStereoDataFromPattern(frameBits, peakAmp, dataLiterals, this.patternMode, 10);
            } else {
                // All other devices on this path go through prepareSamples and pass 0 as the last
                // argument.
                this.pcmData = this.dataGenerator.getStereoDataFromPattern(frameBits, peakAmp, prepareSamples(dataLiterals, pattern), this.patternMode, 0);
            }
        } else {
            int[] preparedSamples = prepareSamples(dataLiterals, pattern);
            // Overrides whatever prepareSamples wrote at the input array's last index.
            preparedSamples[dataLiterals.length - 1] = 140000;
            this.pcmData = this.dataGenerator.getStereoDataFromPattern(frameBits, peakAmp, preparedSamples, this.patternMode, 10);
        }
        // PlaybackTask reads pcmData only when it runs, and every path above has assigned the
        // field before the thread starts.
        new Thread(new PlaybackTask()).start();
    }
}
