package com.renvolor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.widget.HeaderGridView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The user's steps through the add-device screens, shared by the identify tests. */
final class Flow {
	/** Positions in the device-type grid */
	static final int CABLE = 0, AC = 1, TV = 2;

	static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The screen the activity started last. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		return open(intent);
	}

	/** Lets time pass (up to tenths * 100 ms of main-looper time) until the activity starts another. */
	static Intent waitStarted(Activity activity, int tenths) throws Exception {
		Intent started = null;
		for (int i = 0; i < tenths && started == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull("no screen started from " + activity.getClass().getSimpleName(), started);
		return started;
	}

	/** Taps the item of a grid or list. */
	static void tapItem(AdapterView<?> view, int item) {
		ShadowLooper.idleMainLooper();
		int position = item;
		if (view instanceof HeaderGridView)
			position += ((HeaderGridView) view).getHeaderViewCount() * ((HeaderGridView) view).getNumColumns();
		((AbsListView) view).setSelection(position);
		ShadowLooper.idleMainLooper();
		View child = view.getChildAt(position - view.getFirstVisiblePosition());
		assertNotNull("item " + item + " not shown", child);
		view.performItemClick(child, position, view.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	static MainFragmentActivity mainScreen() {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Add button, "add a device", then the device type. */
	static void chooseType(Activity main, int type) {
		main.findViewById(R.id.add_btn).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.add_device).performClick();
		ShadowLooper.idleMainLooper();
		tapItem((AdapterView<?>) main.findViewById(R.id.device_grid), type);
	}

	/** From the photo hint screen (through the guide on a first run) to the photo screen's intent. */
	static Intent photoScreenIntent(Activity demo) throws Exception {
		Intent intent = shadowOf(demo).getNextStartedActivity();
		if (intent == null) {
			demo.findViewById(R.id.ok_btn).performClick();
			return shadowOf(demo).getNextStartedActivity();
		}
		Activity guide = open(intent);
		guide.findViewById(R.id.guide_btn).performClick();
		return shadowOf(guide).getNextStartedActivity();
	}

	/** Main screen, a type and one of its popular brands, up to the photo screen. */
	static Intent photoScreenIntent(int type, int brand) throws Exception {
		MainFragmentActivity main = mainScreen();
		chooseType(main, type);
		tapItem((AdapterView<?>) main.findViewById(R.id.tv_famousbrand_grid), brand);
		return photoScreenIntent(next(main));
	}

	/** Photo screen, "choose the model", the model list (filtered by the search text), its first model. */
	static Activity successByModel(Intent photoScreen, String search, String expectedModel) throws Exception {
		Activity photo = open(photoScreen);
		photo.findViewById(R.id.model_input_btn).performClick();
		Activity models = next(photo);
		type(models, search);
		AdapterView<?> list = (AdapterView<?>) models.findViewById(R.id.model_list);
		assertEquals(expectedModel, list.getItemAtPosition(0));
		tapItem(list, 0);
		return next(models);
	}

	/** The stored devices of a model (the store outlives a test: its helper is static). */
	static List<Program> devices(String model) {
		List<Program> found = new ArrayList<Program>();
		for (Program p : ServiceLocator.getInstance().getStore().loadDevices())
			if (model.equals(p.getModel()))
				found.add(p);
		return found;
	}

	static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.search_et_input)).setText(text);
		ShadowLooper.idleMainLooper();
	}

	/** The bytes an NEC pattern carries (bit n of each byte first), e.g. "00 FF 10 EF". */
	static String nec(int[] pattern) {
		StringBuilder bytes = new StringBuilder();
		for (int i = 2, bit = 0, value = 0; i + 1 < pattern.length && bit < 32; i += 2) {
			value |= (pattern[i + 1] > 1000 ? 1 : 0) << (bit % 8);
			if (++bit % 8 == 0) {
				bytes.append(bytes.length() > 0 ? " " : "").append(String.format("%02X", value));
				value = 0;
			}
		}
		return bytes.toString();
	}
}
