package com.renvolor.acvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.iflytek.cloud.SpeechRecognizer;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.data.Settings2;
import com.renvolor.device.DeviceACActivity;
import com.renvolor.device.DeviceTVActivity;
import com.renvolor.semantic.ResultParser;
import com.renvolor.service.ClockService;
import com.renvolor.service.VoiceActionService;
import com.renvolor.service.VoiceService;
import com.renvolor.testutil.ShadowConsumerIr;

import cn.finalteam.floatviewfinal.widget.FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Voice commands in demo mode, spoken on the TV and AC remote screens. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControlTest {

	/** The key byte (third) of each frame sent since the given count, e.g. "10" for POWER 00 FF 10 EF. */
	private static String keysSince(int from) {
		StringBuilder keys = new StringBuilder();
		for (int i = from; i < ShadowConsumerIr.patterns.size(); i++)
			keys.append(keys.length() == 0 ? "" : " ").append(Integer.toHexString(Steps.bytes(ShadowConsumerIr.patterns.get(i))[2]));
		return keys.toString();
	}

	static int[] lastFrame() {
		return Steps.bytes(ShadowConsumerIr.patterns.get(ShadowConsumerIr.patterns.size() - 1));
	}

	static Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** The next listening session starts 1 s after a handled sentence; it hears this one. */
	static Intent say(String sentence) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowToast.reset();
		SpeechRecognizer.speak(sentence);
		ShadowLooper.idleMainLooper();
		return nextService();
	}

	/** Runs the IR request and waits (up to 3 s) for the frames; returns their keys. */
	static String run(Intent action, int frames) throws InterruptedException {
		assertNotNull("a command", action);
		assertEquals(VoiceActionService.class.getName(), action.getComponent().getClassName());
		int from = ShadowConsumerIr.patterns.size();
		Robolectric.buildIntentService(VoiceActionService.class, action).create().handleIntent();
		for (int i = 0; i < 150 && ShadowConsumerIr.patterns.size() < from + frames; i++)
			Thread.sleep(20);
		return keysSince(from);
	}

	/** The floating buttons on the screen. */
	private static List<View> floatingButtons() {
		List<View> buttons = new ArrayList<View>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v instanceof FloatView)
				buttons.add(v);
		return buttons;
	}

	/** Starts the voice service a remote screen asked for; a tap on its floating button starts listening, which hears this sentence. */
	static Intent listen(Intent voice, String sentence) {
		assertEquals(VoiceService.class.getName(), voice.getComponent().getClassName());
		Robolectric.buildService(VoiceService.class, voice).create();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		List<View> buttons = floatingButtons();
		View button = buttons.get(buttons.size() - 1);
		SpeechRecognizer.speak(sentence);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
		return nextService();
	}


	@Test
	public void theFloatingButtonGoesWithItsService() {
		// a new app start: no button from an earlier test's service
		ReflectionHelpers.setStaticField(VoiceService.class, "floatView", null);
		ServiceController<VoiceService> voice = Robolectric.buildService(VoiceService.class).create();
		assertEquals(1, floatingButtons().size());
		voice.destroy();
		assertEquals(0, floatingButtons().size());
		Robolectric.buildService(VoiceService.class).create();
		assertEquals(1, floatingButtons().size());
	}

	@Test
	public void understanderArraysOfPlainValuesAreKept() {
		Map<String, Object> result = ResultParser.parseJsonToMap("{\"rc\":0,\"text\":\"打开电视\",\"words\":[\"打开\",2]}");
		assertEquals(Arrays.asList("打开", 2), result.get("words"));
		assertEquals("打开电视", ResultParser.extractSlots(result).get("text"));
	}

	@Test
	public void spokenCommandsEndInIrPatterns() throws Exception {
		DeviceManager.demoMode = true;
		Steps.addFromCatalogue("TV", "HISENSE", "HZ55E3D");
		Steps.addFromCatalogue("AC", "MIDEA", "R51/E");
		// the AC was used before: on, cooling (25), then heating (28)
		ActivityController<DeviceACActivity> acCtl = Robolectric.buildActivity(DeviceACActivity.class, Steps.tapInDeviceList("MIDEA")).setup();
		for (int id : new int[] { R.id.ac_command_power, R.id.ac_command_cold, R.id.ac_command_warm })
			acCtl.get().findViewById(id).performClick();
		acCtl.pause().stop().destroy();

		ActivityController<DeviceTVActivity> tv = Robolectric.buildActivity(DeviceTVActivity.class, Steps.tapInDeviceList("HISENSE")).setup();
		Intent voice = nextService();
		assertEquals(VoiceService.class.getName(), voice.getComponent().getClassName());
		assertEquals("10", run(listen(voice, "我想打开电视"), 1));
		assertEquals("16 1a", run(say("换到十五频道"), 2));
		assertEquals("12 12 12", run(say("音量加三"), 3));
		// what the iFlytek understander misses, the semantic service (backend) understands
		assertEquals("16 17", run(say("电视换到十二台"), 2));
		// what neither understands, the local grammar takes: its keys go out from the screen
		int from = ShadowConsumerIr.patterns.size();
		assertNull(say("换到十五台"));
		assertEquals("16 1a", keysSince(from));
		from = ShadowConsumerIr.patterns.size();
		assertNull(say("换到一百零五台"));
		assertEquals("16 1f 1a", keysSince(from));
		// a sentence that matches nothing is reported, and listening goes on
		assertNull(say("今天天气怎么样"));
		assertEquals("no such device or please say it more specificly", ShadowToast.getTextOfLatestToast());
		tv.pause().stop();

		// on the AC screen: cooling, then 26 degrees, which the screen shows too
		DeviceACActivity ac = Robolectric.buildActivity(DeviceACActivity.class, Steps.tapInDeviceList("MIDEA")).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		assertEquals("28", Steps.text(ac, R.id.ac_state_degree));
		from = ShadowConsumerIr.patterns.size();
		run(say("空调制冷"), 1);
		run(say("空调温度调到二十六度"), 1);
		int[] cool = Steps.bytes(ShadowConsumerIr.patterns.get(from)), at26 = Steps.bytes(ShadowConsumerIr.patterns.get(from + 1));
		// flags 1: power on, cooling
		assertEquals("1 25, 1 26", cool[2] + " " + cool[3] + ", " + at26[2] + " " + at26[3]);
		assertEquals("26", Steps.text(ac, R.id.ac_state_degree));

		// a command with a time sets a timer
		long at = (System.currentTimeMillis() + 600000) / 60000 * 60000;
		Intent clock = say("十分钟后关闭空调");
		assertEquals(ClockService.class.getName(), clock.getComponent().getClassName());
		Robolectric.buildIntentService(ClockService.class, clock).create().handleIntent();
		Settings2 timer = Steps.rows(2).get(0);
		assertEquals("开关:关", timer.getAttr() + ":" + timer.getAttrValue());
		assertEquals(at, Long.parseLong(timer.getTargetTime()), 60000);
		assertEquals(Long.valueOf(timer.getTargetTime()), Steps.alarmTimes().get(0));

		// three failures in a row are each heard and retried; after a fourth, listening stops
		for (int i = 0; i < 4; i++) {
			assertNull(say("今天天气怎么样"));
			assertEquals("no such device or please say it more specificly", ShadowToast.getTextOfLatestToast());
		}
		assertNull(say("打开电视"));
	}
}
