/*
 * Checks the AC remote screen of a MIDEA R51/E added from the catalogue by tapping its keys and
 * decoding each IR frame it sends. Each helper counts the frames already captured, acts on the
 * screen and then hands off to frameSince. frameSince requires exactly one new frame, checks the
 * remote number in its first two bytes and returns flags, temperature and up-down position. The
 * test first waits for a located area and its weather, runs a sequence of keys, then reopens the
 * screen to see the saved state.
 */
package com.renvolor.acvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;

import com.baidu.location.LocationClient;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.device.DeviceACActivity;
import com.renvolor.testutil.ShadowConsumerIr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The remote of an AC added from the catalogue, opened from the main screen's list. */
@RunWith(RobolectricTestRunner.class)
public class AcRemoteTest {

	/** The frame sent since the given count: flags, temperature, up-down position. */
	private static int[] frameSince(int before) {
		// Sends posted from the click run only when the main looper idles, so the frame count is
		// checked after this.
		ShadowLooper.idleMainLooper();
		assertEquals("one pattern per key", before + 1, ShadowConsumerIr.patterns.size());
		int[] b = Steps.bytes(ShadowConsumerIr.patterns.get(before));
		// The remote number is little-endian: b[0] plus b[1] shifted by 8 must give 8011.
		assertEquals("remote 8011 (MIDEA R51/E)", 8011, b[0] + (b[1] << 8));
		return new int[] { b[2], b[3], b[4] };
	}

	private static int[] tap(Activity a, int id) {
		int before = ShadowConsumerIr.patterns.size();
		a.findViewById(id).performClick();
		return frameSince(before);
	}

	/** Touches the temperature arc at the right end (+110 degrees from the top) and lifts. */
	private static int[] touchArcEnd(Activity a) {
		android.view.View arc = a.findViewById(R.id.seekArc);
		// A view that was never laid out has width 0, which would put every touch at the origin,
		// so the arc is given a 400 by 400 box first.
		if (arc.getWidth() == 0) {
			arc.measure(400, 400);
			arc.layout(0, 0, 400, 400);
		}
		// The touch lands a quarter of the width from the centre: with width 400, r = 100, x ≈ 200
		// + 94 = 294, y ≈ 200 + 34 = 234.
		double angle = Math.toRadians(110), r = arc.getWidth() / 4.0;
		float x = (float) (arc.getWidth() / 2.0 + r * Math.sin(angle)), y = (float) (arc.getHeight() / 2.0 - r * Math.cos(angle));
		int before = ShadowConsumerIr.patterns.size();
		arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		arc.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		return frameSince(before);
	}

	@Test
	public void eachKeySendsTheWholeStateWhichSurvivesReopening() throws Exception {
		// the app's start locates the phone; its area picks the weather on the AC screen
		LocationClient.setPlace("上海市", "上海市", "徐汇区");
		Steps.addFromCatalogue("AC", "MIDEA", "R51/E");
		DeviceManager.locationHelper.init(RuntimeEnvironment.getApplication());
		DeviceManager.locationHelper.startLocation();
		// Polls up to 250 × 20 ms, about 5 s, for the location to fill in the area code.
		for (int i = 0; i < 250 && DeviceManager.currentIrDevice.getAreaCode().isEmpty(); i++)
			Thread.sleep(20);

		ActivityController<DeviceACActivity> screen = Robolectric.buildActivity(DeviceACActivity.class, Steps.tapInDeviceList("MIDEA")).setup();
		DeviceACActivity ac = screen.get();
		// Idling the looper each round lets a posted weather result reach the view.
		for (int i = 0; i < 250 && !"23".equals(Steps.text(ac, R.id.outer_degree)); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("seed weather of 310104", "23 46", Steps.text(ac, R.id.outer_degree) + " " + Steps.text(ac, R.id.outer_air_quality));

		// flags: bit 0 power on, bits 1-3 mode (0 cool, 1 heat, 2 auto), bits 4-5 wind speed
		assertArrayEquals(new int[] { 0x01, 26, 1 }, tap(ac, R.id.ac_command_power));
		// 0x03 is the power bit plus heat mode (1 << 1), and heating starts at 28.
		assertArrayEquals(new int[] { 0x03, 28, 1 }, tap(ac, R.id.ac_command_warm));
		assertEquals("28", Steps.text(ac, R.id.ac_state_degree));
		assertArrayEquals(new int[] { 0x03, 27, 1 }, tap(ac, R.id.ac_command_heat_down));
		assertEquals("27", Steps.text(ac, R.id.ac_state_degree));
		// Wind speed 1 sets bit 4: 0x03 | 0x10 = 0x13.
		assertArrayEquals(new int[] { 0x13, 27, 1 }, tap(ac, R.id.ac_command_wind_speed));
		assertArrayEquals(new int[] { 0x13, 27, 2 }, tap(ac, R.id.ac_command_wind_direct));
		// The mode key moves on to auto (2 << 1 = 4), so 0x01 | 0x04 = 0x05, with wind back to 0
		// and 25 degrees.
		assertArrayEquals(new int[] { 0x05, 25, 2 }, tap(ac, R.id.ac_command_mode));
		assertArrayEquals(new int[] { 0x01, 25, 2 }, tap(ac, R.id.ac_command_cold));
		// the arc's end is the model's top (17-30), and the top is not passed
		assertArrayEquals(new int[] { 0x01, 30, 2 }, touchArcEnd(ac));
		// At the top, 30, heat up still sends a frame but keeps 30.
		assertArrayEquals(new int[] { 0x01, 30, 2 }, tap(ac, R.id.ac_command_heat_up));
		assertArrayEquals(new int[] { 0x01, 29, 2 }, tap(ac, R.id.ac_command_heat_down));
		// Power off clears bit 0 and leaves the other values as they were.
		assertArrayEquals(new int[] { 0x00, 29, 2 }, tap(ac, R.id.ac_command_power));
		assertFalse(ac.findViewById(R.id.ac_command_mode).isEnabled());
		screen.pause().stop().destroy();

		DeviceACActivity again = Robolectric.buildActivity(DeviceACActivity.class, Steps.tapInDeviceList("MIDEA")).setup().get();
		// The reopened screen starts from the saved state, so power on sends 29 degrees and
		// position 2.
		assertArrayEquals(new int[] { 0x01, 29, 2 }, tap(again, R.id.ac_command_power));
		assertEquals("29", Steps.text(again, R.id.ac_state_degree));
	}
}
