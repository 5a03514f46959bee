/*
 * Test screen that sends one fixed infrared command per button. initListener builds a fixed TV
 * Program, its IrController and the audio manager, and onClick then maps each button id to one
 * send. Most buttons pass a name and a code string to irTransmitter.sendEncoded. Three buttons
 * send raw timing arrays through transmitIr, which uses the audio path when the current IR device
 * reports a headset, else the phone's built-in emitter, else sends nothing. On the audio path,
 * simulateHeadsetPlug may first fake a wired-headset connection through reflection. initListener
 * must run before any click, because onClick and transmitIr read the fields it sets.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.ConsumerIrManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.data.Program;
import com.renvolor.hardware.AudioToneGenerator;
import com.renvolor.hardware.IrController;

import java.lang.reflect.Method;

/**
 * Test screen that sends a fixed set of infrared codes and raw IR patterns.
 */
@SuppressLint("NewApi")
public class DeviceOldIRActivity extends BaseDeviceActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Raw pattern for the TC9012 button, sent at 38000 Hz. The values alternate carrier-on and
	 * carrier-off durations in microseconds, the form ConsumerIrManager.transmit takes. They start
	 * with a 4523 on-time and end with a 45997 off-gap. The same array goes unchanged to
	 * AudioToneGenerator.playTones on the headset path.
	 */
	int[] tc9012Pattern = { 4523, 4483, 576, 554, 576, 1673, 590, 1677, 590, 1687, 593, 560, 594, 561, 593,
			560, 592, 559, 590, 558, 590, 1677, 590, 1678, 591, 1680, 590, 557, 591, 558, 590, 557, 590, 557, 590,
			557, 590, 557, 590, 1677, 590, 1677, 590, 559, 591, 557, 590, 557, 590, 557, 590, 1677, 591, 1680, 591,
			559, 591, 557, 591, 1680, 590, 1677, 590, 1677, 590, 1677, 591, 45997 };

	int[] irPatternV = { 8986, 4505, 537, 575, 536, 576, 536, 576, 536, 576, 536, 575, 537, 576, 537, 576, 536, 576,
			537, 1694, 536, 1694, 537, 1694, 536, 1694, 536, 1694, 536, 1694, 537, 575, 537, 1694, 536, 1694, 537,
			576, 537, 1694, 537, 1694, 536, 576, 536, 576, 536, 576, 536, 575, 537, 576, 536, 1694, 536, 576, 536,
			576, 536, 1694, 536, 1694, 537, 1694, 537, 1694, 536, 41610 };

	/**
	 * Raw pattern for the MiBox button, sent at 38190 Hz. The same run of marks and spaces repeats
	 * several times, and each copy closes with a 10741 µs space before the next 1050 µs mark.
	 */
	int[] miBoxPattern = { 1050, 598, 630, 598, 630, 1543, 630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543,
			630, 598, 630, 1543, 630, 1543, 630, 10741, 1050, 598, 630, 598, 630, 1543, 630, 1543, 630, 598, 630,
			1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 1543, 630, 10741, 1050, 598, 630, 598, 630, 1543,
			630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 1543, 630, 10741, 1050, 598,
			630, 598, 630, 1543, 630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 1543,
			630, 10741, 1050, 598, 630, 598, 630, 1543, 630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 598,
			630, 1543, 630, 1543, 630, 10741, 1050, 598, 630, 598, 630, 1543, 630, 1543, 630, 598, 630, 1543, 630, 598,
			630, 1543, 630, 598, 630, 1543, 630, 1543, 630, 10741, 1050, 598, 630, 598, 630, 1543, 630, 1543, 630, 598,
			630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 1543, 630, 10741, 1050, 598, 630, 598, 630, 1543,
			630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 598, 630, 1543, 630, 1543, 630, 10741 };

	int[] irPatternX = { 1002, 584, 584, 579, 583, 1429, 583, 1429, 584, 580, 584, 1429, 584, 579, 583, 1429,
			584, 580, 583, 1429, 584, 1430, 584, 10714, 1003, 585, 584, 579, 583, 1429, 584, 1429, 584, 580, 583, 1429,
			584, 579, 583, 1429, 584, 580, 584, 1429, 584, 1431, 584, 10713, 1003, 585, 584, 579, 584, 1428, 584, 1429,
			584, 580, 584, 1429, 584, 579, 584, 1429, 583, 580, 583, 1429, 583, 1430, 584, 10713, 1002, 585, 584, 579,
			583, 1429, 583, 1429, 584, 580, 583, 1429, 584, 579, 584, 1429, 584, 580, 584, 1429, 584, 1430, 584, 10713,
			1003, 585, 583, 579, 584, 1429, 583, 1429, 583, 580, 584, 1429, 584, 580, 583, 1429, 584, 580, 584, 1429,
			584, 1430, 584, 12641 };

	int[] irPatternY = { 998, 560, 560, 560, 560, 1400, 560, 1400, 560, 560, 560, 1400, 560, 560, 560, 1400,
			560, 560, 560, 1400, 560, 1400, 560, 10763, 998, 560, 560, 560, 560, 1400, 560, 1400, 560, 560, 560, 1400,
			560, 560, 560, 1400, 560, 560, 560, 1400, 560, 1400, 560, 10763, 998, 560, 560, 560, 560, 1400, 560, 1400,
			560, 560, 560, 1400, 560, 560, 560, 1400, 560, 560, 560, 1400, 560, 1400, 560, 10763 };

	/**
	 * Raw pattern for the T36 button, sent at 37820 Hz. It holds two frames, each opening near
	 * 4500 µs on and 4523 µs off. A 57522 µs gap separates them and a 21211 µs gap ends the
	 * pattern.
	 */
	int[] t36Pattern = { 4507, 4523, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 1530, 487, 529,
			487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 535, 487, 4534, 487,
			1530, 487, 1530, 487, 1530, 488, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529,
			487, 529, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 487,
			57522, 4508, 4523, 487, 529, 487, 529, 487, 529, 487, 529, 487, 528, 488, 1530, 487, 529, 487, 529, 487,
			529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 535, 487, 4534, 487, 1530, 487, 1530,
			487, 1530, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487, 529, 487,
			1530, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 487, 1530, 488, 1530, 487, 21211 };

	int[] irPatternA = { 2638, 895, 454, 438, 454, 438, 453, 883, 454, 883, 1343, 885, 454, 438, 454, 438, 453,
			438, 454, 438, 454, 438, 454, 438, 454, 438, 454, 437, 454, 438, 902, 881, 454, 438, 453, 438, 453, 438,
			902, 881, 902, 881, 453, 438, 902, 435, 454, 883, 454, 438, 902, 881, 902, 435, 454, 438, 454, 883, 453,
			438, 433, 69193, 2638, 895, 454, 438, 454, 438, 454, 883, 454, 884, 1342, 885, 454, 438, 454, 438, 453,
			438, 454, 437, 454, 438, 453, 438, 454, 438, 454, 437, 453, 438, 902, 881, 453, 438, 454, 438, 453, 438,
			902, 881, 902, 881, 453, 438, 902, 435, 453, 884, 454, 438, 902, 881, 902, 435, 453, 438, 454, 883, 454,
			438, 433, 2054, 894, 454, 438, 454, 438, 454, 883, 454, 883, 1343, 885, 454, 438, 453, 438, 453, 438, 454,
			438, 453, 438, 454, 438, 454, 438, 454, 437, 454, 438, 902, 881, 454, 438, 453, 438, 453, 438, 454, 438,
			454, 438, 901, 881, 453, 438, 902, 435, 454, 883, 454, 438, 902, 881, 902, 435, 454, 438, 454, 883, 453,
			438, 433, 69193, 2638, 895, 454, 438, 453, 438, 454, 883, 454, 884, 1343, 885, 454, 438, 454, 438, 453,
			438, 454, 437, 454, 438, 453, 438, 454, 438, 454, 438, 453, 438, 902, 881, 453, 438, 454, 438, 454, 438,
			453, 438, 454, 437, 902, 880, 454, 438, 902, 435, 453, 883, 454, 438, 902, 881, 902, 435, 453, 438, 453,
			883, 454, 438, 433, 69018 };

	int[] irPatternB = { 3448, 1756, 445, 430, 445, 430, 445, 1295, 445, 432, 445, 1296, 445, 430, 445, 431,
			444, 430, 444, 1295, 444, 1297, 444, 429, 445, 430, 445, 429, 444, 1296, 445, 1294, 445, 432, 445, 429, 444,
			429, 444, 430, 444, 430, 444, 430, 444, 431, 445, 429, 444, 430, 444, 430, 445, 1295, 444, 1294, 444, 431,
			444, 430, 445, 429, 444, 430, 444, 1294, 444, 430, 445, 1295, 444, 1293, 444, 429, 444, 430, 444, 430, 445,
			430, 445, 1295, 444, 429, 445, 430, 445, 430, 444, 429, 444, 429, 444, 432, 444, 430, 445, 430, 446, 50500 };

	int[] irPatternC = { 233, 7336, 233, 4854, 233, 4856, 233, 7345, 233, 7346, 233, 7337, 233, 4855, 233,
			4861, 234, 4864, 233, 4855, 233, 4851, 233, 49537, 233, 7339, 233, 4854, 233, 4863, 233, 7340, 233, 7343,
			233, 7343, 233, 4863, 234, 4858, 233, 4860, 233, 4863, 233, 4863, 233, 104, 7339, 233, 7341, 232, 4852,
			233, 7337, 233, 7346, 233, 7340, 233, 4862, 234, 4857, 233, 4854, 233, 4854, 233, 4854, 233, 49519, 233,
			7335, 233, 7346, 234, 4862, 233, 7341, 234, 7328, 232, 7323, 233, 4855, 233, 4858, 233, 4863, 233, 4858,
			233, 4858, 233, 49530 };

	int[] irPatternD = { 3287, 3280, 834, 827, 834, 2463, 834, 827, 835, 2462, 834, 828, 834, 828, 834, 827,
			834, 2463, 834, 827, 834, 2463, 834, 827, 834, 827, 834, 2463, 834, 827, 835, 2463, 834, 827, 834, 2463,
			834, 2463, 834, 2463, 835, 827, 834, 2463, 834, 827, 834, 2463, 834, 2463, 834, 30528, 3287, 3281, 834, 828,
			834, 2463, 834, 828, 834, 2463, 834, 828, 834, 827, 834, 827, 834, 2463, 834, 828, 834, 2463, 834, 827,
			834, 828, 834, 2463, 834, 827, 834, 2463, 834, 828, 834, 2463, 834, 2463, 834, 2463, 834, 828, 834, 2463,
			835, 827, 834, 2463, 834, 2463, 835, 30664 };

	int[] irPatternE = { 3058, 2942, 602, 1407, 602, 1375, 622, 1372, 622, 1387, 602, 1392, 602, 1376, 623,
			2500, 603, 1394, 623, 1390, 604, 1409, 603, 1409, 602, 1391, 622, 2495, 622, 1355, 602, 2483, 656, 2429,
			622, 3759, 623, 20000 };

	int[] irPatternF = { 1221, 441, 1221, 441, 324, 1338, 1221, 441, 1221, 441, 1221, 441, 324, 1338, 377,
			1312, 324, 1338, 377, 1312, 1221, 441, 1221, 7299, 1221, 441, 1221, 442, 323, 1338, 1221, 441, 1221, 441,
			1221, 441, 324, 1338, 377, 1312, 324, 1338, 377, 1312, 1221, 441, 1221, 7299, 1221, 442, 1220, 441, 376,
			1312, 1220, 441, 1221, 441, 1221, 441, 377, 1312, 350, 1338, 376, 1312, 350, 1338, 1221, 441, 1221, 7655 };

	int[] irPatternG = { 3321, 1711, 437, 448, 436, 1266, 451, 439, 442, 447, 435, 450, 431, 452, 439, 447,
			432, 452, 430, 454, 426, 455, 432, 452, 428, 456, 430, 456, 434, 1266, 426, 456, 440, 446, 437, 448, 437,
			449, 436, 449, 444, 459, 448, 448, 443, 443, 426, 457, 436, 1267, 438, 448, 439, 446, 426, 456, 432, 451,
			426, 456, 441, 445, 433, 451, 431, 453, 437, 1264, 426, 457, 443, 1262, 426, 1275, 428, 1272, 432, 1268,
			426, 456, 439, 447, 438, 1265, 426, 456, 426, 1274, 436, 1265, 441, 1262, 430, 1270, 430, 453, 435, 1266,
			442, 39017, 3328, 1705, 426, 458, 438, 1264, 426, 459, 444, 443, 431, 454, 438, 449, 435, 449, 427, 456,
			433, 451, 427, 456, 426, 458, 426, 457, 445, 442, 435, 1267, 426, 454, 432, 453, 430, 453, 444, 443, 427,
			457, 426, 458, 433, 450, 426, 458, 426, 457, 435, 1266, 426, 457, 434, 451, 439, 448, 426, 457, 437, 448,
			432, 452, 426, 457, 433, 450, 433, 1269, 433, 450, 432, 1269, 439, 1263, 426, 1273, 427, 1273, 435, 449,
			426, 458, 426, 1273, 438, 449, 426, 1273, 433, 1268, 440, 1262, 426, 1274, 427, 457, 426, 1273, 433, 39020 };

	int[] irPatternH = { 3978, 4000, 541, 1979, 489, 1992, 489, 1990, 489, 2008, 489, 1014, 489, 1014, 489,
			1991, 490, 1013, 489, 1993, 489, 1035, 489, 1991, 489, 1031, 489, 1015, 489, 1015, 489, 1015, 489, 1031,
			489, 1991, 489, 1991, 489, 1015, 489, 1992, 489, 1054, 489, 1991, 489, 1014, 489, 2006, 489, 6868, 3977,
			3999, 489, 1992, 489, 1991, 489, 1990, 489, 2007, 489, 1015, 489, 1018, 489, 1989, 489, 1014, 489, 1991,
			489, 1014, 489, 1994, 489, 1029, 489, 1015, 489, 1015, 489, 1017, 489, 1031, 489, 1991, 489, 1992, 490,
			1013, 489, 1992, 489, 1014, 489, 1993, 489, 1014, 489, 2004, 489, 7113, 3977, 4001, 489, 1990, 489, 1990,
			489, 1992, 489, 2008, 489, 1015, 489, 1055, 489, 1992, 489, 1014, 490, 1992, 489, 1014, 489, 1992, 489,
			1031, 489, 1015, 488, 1015, 489, 1015, 489, 1031, 489, 1991, 489, 1991, 515, 1009, 489, 1993, 489, 1014,
			489, 1991, 489, 1014, 489, 2007, 488, 7346 };

	int[] irPatternI = { 222, 1884, 225, 826, 225, 826, 225, 826, 225, 826, 225, 826, 225, 1883, 225, 1881,
			225, 826, 225, 1883, 225, 826, 225, 826, 225, 826, 225, 1882, 225, 826, 225, 45336, 225, 1881, 225, 826,
			225, 824, 225, 824, 225, 825, 225, 1886, 225, 827, 224, 827, 225, 1882, 225, 825, 224, 1880, 224, 1880,
			225, 1881, 225, 826, 225, 1882, 226, 45330 };

	int[] irPatternJ = { 8373, 4208, 513, 1597, 513, 1597, 513, 542, 513, 542, 513, 542, 513, 542, 513, 542,
			513, 542, 513, 1597, 513, 1597, 513, 1597, 513, 542, 513, 1597, 513, 542, 513, 542, 513, 542, 513, 22696 };

	/**
	 * Built in initListener from the fixed Program and null until then. A sendEncoded button
	 * clicked before initListener runs would throw a NullPointerException.
	 */
	private IrController irTransmitter;
	/**
	 * Music-stream volume read once in initListener, before any tone is played on this screen.
	 */
	private int initialVolume;

	@Override
	public int contentView() {

		// Layout that must contain every id looked up in initValue. If one is absent, findViewById
		// returns null and the following setOnClickListener throws.
		return R.layout.device_old_ir;
	}

	@Override
	public void findViewsById() {

	}

	@Override
	public void initListener() {

		// The device is a fixed Program built from four literal strings, so every command on this
		// screen is sent for the same program.
		device = new Program("living", "TV", "Kukoon", "kukoon");

		// Both pulse values are set on the hardware before the IrController is built. The
		// controller is therefore handed a device that already carries them.
		device.getHardware().setStartPulse(1);
		device.getHardware().setEndPulse(1);
		irTransmitter = new IrController(device);
		// transmitIr later reads this field through isWiredHeadsetOn, so clicking a raw-pattern
		// button before this assignment would fail.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Sends this activity's fully qualified class name, here
		// "com.renvolor.device.DeviceOldIRActivity", through the CommandSender singleton.
		CommandSender.getInstance().sendCommand(getClass().getName());

		initState();
	}

	@Override
	public void initValue() {
		// Every button shares this activity as its listener, so onClick tells them apart by view
		// id. A new button needs a line here and a matching case in onClick, or its clicks do
		// nothing.
		this.findViewById(R.id.btn_0043).setOnClickListener(this);
		this.findViewById(R.id.btn_0051).setOnClickListener(this);
		this.findViewById(R.id.btn_0176).setOnClickListener(this);
		this.findViewById(R.id.btn_0206).setOnClickListener(this);
		this.findViewById(R.id.btn_0106).setOnClickListener(this);
		this.findViewById(R.id.btn_0287).setOnClickListener(this);
		this.findViewById(R.id.btn_0021).setOnClickListener(this);
		this.findViewById(R.id.btn_0171).setOnClickListener(this);
		this.findViewById(R.id.btn_0255).setOnClickListener(this);
		this.findViewById(R.id.btn_0186).setOnClickListener(this);
		this.findViewById(R.id.btn_0209).setOnClickListener(this);
		this.findViewById(R.id.btn_0331).setOnClickListener(this);

		this.findViewById(R.id.btn_TC9012).setOnClickListener(this);
		this.findViewById(R.id.btn_T36).setOnClickListener(this);
		this.findViewById(R.id.btn_M9148).setOnClickListener(this);
		this.findViewById(R.id.btn_LC7464M).setOnClickListener(this);

		this.findViewById(R.id.btn_0005).setOnClickListener(this);
		this.findViewById(R.id.btn_0313).setOnClickListener(this);

		this.findViewById(R.id.btn_998).setOnClickListener(this);
		this.findViewById(R.id.btn_0259).setOnClickListener(this);

		this.findViewById(R.id.btn_MiBox).setOnClickListener(this);

		this.findViewById(R.id.btn_M3004).setOnClickListener(this);

		this.findViewById(R.id.btn_mn6014a).setOnClickListener(this);
		this.findViewById(R.id.btn_konka).setOnClickListener(this);

		this.findViewById(R.id.btn_RCA).setOnClickListener(this);
		this.findViewById(R.id.btn_Sharp).setOnClickListener(this);
		this.findViewById(R.id.btn_Victor).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// View.performClick plays the click sound before it calls onClick, so turning sound
		// effects off here silences later clicks on this view, not the current one.
		v.setSoundEffectsEnabled(false);

		// Any id without a case falls to default and the click is ignored.
		switch (v.getId()) {

		// The back button ends the activity and the title opens a window. Both are handled only
		// when those views route clicks to this listener.
		case R.id.smart_tv_back_btn:
			finish();
			break;
		case R.id.smart_tv_title:
			showWindow(v);
			break;

		// Only the TC9012, T36 and MiBox buttons use raw patterns through transmitIr; the other
		// buttons go through irTransmitter.sendEncoded.
		case R.id.btn_TC9012:
			// The boolean from transmitIr is not checked. If the device has neither a headset nor
			// an emitter, the click sends nothing and gives no feedback.
			transmitIr(38000, tc9012Pattern);
			break;

		case R.id.btn_M9148:

			// Each sendEncoded call passes the application context, a name, a space-separated code
			// string, null as the fourth argument and NORMAL_SIGNAL. The strings go to
			// IrController exactly as written.
			irTransmitter.sendEncoded(getApplicationContext(), "M9148", "3 730", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_mn6014a:

			irTransmitter.sendEncoded(getApplicationContext(), "MN6014A/W-C6D6", "0A 0A", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_LC7464M:

			irTransmitter.sendEncoded(getApplicationContext(), "LC7464M Panasonic", "00802002 07", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_M3004:

			irTransmitter.sendEncoded(getApplicationContext(), "M3004/6C LAB1", "3 20", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_RCA:

			irTransmitter.sendEncoded(getApplicationContext(), "RCA (56K)", "F 2A", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_Sharp:

			irTransmitter.sendEncoded(getApplicationContext(), "Sharp(IX0773CE)", "01 116", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_Victor:

			irTransmitter.sendEncoded(getApplicationContext(), "Victor-C8D8", "03 17", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_konka:

			irTransmitter.sendEncoded(getApplicationContext(), "KONKA KK-Y261", "02 0B", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_T36:

			// Same raw path as the TC9012 button, but at 37820 Hz with the T36 timing array.
			transmitIr(37820, t36Pattern);

			break;

		case R.id.btn_MiBox:

			// Raw MiBox pattern at 38190 Hz. Each raw button pairs its array with its own carrier
			// frequency.
			transmitIr(38190, miBoxPattern);

			break;
		case R.id.btn_0043:

			irTransmitter.sendEncoded(getApplicationContext(), "SAA3010 RC-5", "00 01", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_0051:

			irTransmitter.sendEncoded(getApplicationContext(), "uPD6121G", "FF 00 44", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_0176:

			irTransmitter.sendEncoded(getApplicationContext(), "PHILIPS", "004 C7", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_0206:

			irTransmitter.sendEncoded(getApplicationContext(), "0206", "00 23 23", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0106:

			irTransmitter.sendEncoded(getApplicationContext(), "THOMSON RCT311", "03 1D", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0287:

			irTransmitter.sendEncoded(getApplicationContext(), "Gemini-C10 (31.36K)", "3FF 040", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0021:

			// Sends exactly the same name and code string as the M3004 button, so the two buttons
			// produce identical output.
			irTransmitter.sendEncoded(getApplicationContext(), "M3004/6C LAB1", "3 20", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0171:
			irTransmitter.sendEncoded(getApplicationContext(), "LG3004/6C(33K)", "07 1D", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0255:

			irTransmitter.sendEncoded(getApplicationContext(), "TC9012F", "0707 02", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0186:

			irTransmitter.sendEncoded(getApplicationContext(), "SAF1039", "00 0F", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0209:

			irTransmitter.sendEncoded(getApplicationContext(), "M50560", "02 0E", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0331:

			irTransmitter.sendEncoded(getApplicationContext(), "0331", "00 01 1E 01", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		case R.id.btn_0005:

			irTransmitter.sendEncoded(getApplicationContext(), "uPD6121F", "77 48 1F", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_0313:
			// The longest code string on this screen, made of six space-separated groups, passed
			// unchanged like the others.
			irTransmitter.sendEncoded(getApplicationContext(), "DVB/Pan 7051/SAMSUNG", "58 53 57 54 58 45", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_998:

			irTransmitter.sendEncoded(getApplicationContext(), "TOPWAY-HDDVB", "54 5A 53 4D", null, IrController.SignalType.NORMAL_SIGNAL);

			break;
		case R.id.btn_0259:

			irTransmitter.sendEncoded(getApplicationContext(), "PHILIPS RC-6", "6 80 10 5C", null, IrController.SignalType.NORMAL_SIGNAL);

			break;

		default:
			break;

		}

	}

	private void initState() {

	}

	/**
	 * Returning false leaves any touch event unconsumed, so the view's normal press and click
	 * handling still runs.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Returns true once a send has been started on one of two outputs, and false when neither
	 * output exists. For example, with no headset and an emitter present, transmitIr(38000,
	 * tc9012Pattern) vibrates, calls ConsumerIrManager.transmit(38000, tc9012Pattern) and returns
	 * true.
	 */
	private boolean transmitIr(int frequency, int[] pattern) {

		boolean bt = false;
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The headset is checked first, so a device that has both a headset and an emitter always
		// takes the audio path. DeviceManager.currentIrDevice is a static field and must be set
		// before any raw-pattern click.
		if (DeviceManager.currentIrDevice.isHeadsetOn()) {
			// Vibrates once for 50 ms with no initial delay; the -1 means the pattern does not
			// repeat. The emitter path gives the same short buzz.
			vibrator.vibrate(new long[] { 0, 50 }, -1);

			// The plug is faked only when Android reports no wired headset, so existing audio
			// routing is left alone.
			if (!audioManager.isWiredHeadsetOn())
				simulateHeadsetPlug(getApplicationContext());

			// Create object of AudioToneGenerator class
			AudioToneGenerator audioTone = new AudioToneGenerator(this);

			// Send pattern
			audioTone.playTones(frequency, pattern, -1);

			// true means the tones were started on the audio output, not that any receiver picked
			// them up.
			bt = true;
		} else if (DeviceManager.currentIrDevice.hasIrEmitter()) {
			// The same single 50 ms buzz as the headset path.
			vibrator.vibrate(new long[] { 0, 50 }, -1);
			// ConsumerIrManager is the platform IR service and exists only from API 19. The
			// class-level NewApi suppression hides the lint warning for this call. transmit takes
			// the carrier in hertz and the on/off durations in microseconds.
			ConsumerIrManager mCIR = (ConsumerIrManager) this.getSystemService(Context.CONSUMER_IR_SERVICE);
			mCIR.transmit(frequency, pattern);

			bt = true;
		} else {
			// With neither output, the method does not vibrate or send anything and returns false.
			bt = false;
		}
		return bt;
	}

	/**
	 * Simulate headset plug so that audio output is routed to the headset jack.
	 *
	 * @param c the context used to obtain the audio service
	 */

	public void simulateHeadsetPlug(Context c) {

		// Picks one of three reflective calls by SDK level. Every exception, such as a missing
		// hidden method or a SecurityException, is caught and dropped. On failure the method
		// returns normally with nothing changed, and transmitIr still plays the tones afterward.
		try {

			// Below API 16 (JELLY_BEAN), the connection is announced by a sticky HEADSET_PLUG
			// broadcast instead of an AudioManager call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

				Intent intent = new Intent();
				intent.putExtra("name", "pi-headset");
				intent.putExtra("state", 1); // State 1 means connected, 0 means not
				intent.putExtra("microphone", 1);
				// FLAG_RECEIVER_REGISTERED_ONLY delivers the broadcast only to receivers
				// registered at runtime, not to receivers declared in manifests.
				intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				intent.setAction("android.intent.action.HEADSET_PLUG");

				@SuppressWarnings("rawtypes")
				Class manager_class = Class.forName("android.app.ActivityManagerNative");

				@SuppressWarnings("unchecked")
				Method broadcastStickyIntent = manager_class.getMethod("broadcastStickyIntent", Intent.class,
						String.class);
				broadcastStickyIntent.setAccessible(true);

				// The Class object is passed as the call target. Method.invoke ignores the target
				// for a static method, so this works only while broadcastStickyIntent is static.
				broadcastStickyIntent.invoke(manager_class, intent, null);

			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// From API 16 up to but not including M (API 23), the call uses the three-argument
				// form of setWiredDeviceConnectionState.
				AudioManager audio_manager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

				Method setWiredDeviceConnectionState = audio_manager.getClass()
						.getMethod("setWiredDeviceConnectionState", int.class, int.class, String.class);
				setWiredDeviceConnectionState.setAccessible(true);
				// The integer and name arguments are passed exactly as written to the hidden
				// method.
				setWiredDeviceConnectionState.invoke(audio_manager, 8, 1, "pi-headset");

			} else {
				// From M onward the lookup asks for a four-argument form with an extra String, and
				// an empty string is passed ahead of the name.
				AudioManager audio_manager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

				Method setWiredDeviceConnectionState = audio_manager.getClass().getMethod("setWiredDeviceConnectionState",
						int.class, int.class, String.class, String.class);
				setWiredDeviceConnectionState.setAccessible(true);
				setWiredDeviceConnectionState.invoke(audio_manager, 8, 1, "", "pi-headset");
			}
		}

		catch (Exception e) {

		}
		// The method ends the same way whether a call succeeded or an exception was swallowed, so
		// the caller cannot tell the two apart.
		return;
	}
}
