package com.renvolor.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.activity.SplashActivity;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.identify.ChooseModelActivity;
import com.renvolor.testutil.ShadowConsumerIr;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The user's steps shared by the IR checks. */
final class IrSteps {
	private IrSteps() {
	}

	/** Starts the app as a new process (splash, main screen), adds devices (type, brand, model[, new room]), returns to main. */
	static ActivityController<MainFragmentActivity> launch(String[]... devices) throws Exception {
		DeviceManager.devices = null;
		DeviceManager.controllers = null;
		DeviceManager.showSplash = true;
		ServiceLocator.getInstance().setStore(null);
		Application app = RuntimeEnvironment.getApplication();
		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		for (int i = 0; i < 250 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		for (String[] d : devices)
			addDevice(d[0], d[1], d[2], d.length == 4 ? d[3] : null);
		main.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** The app's add path: the brand's model list, the model, the success screen (a new room), "finish". */
	static void addDevice(String type, String brand, String model, String newRoom) throws Exception {
		Intent i = new Intent().putExtra("Device", type).putExtra("Brand", brand).putExtra("showSize", -1);
		ChooseModelActivity models = Robolectric.buildActivity(ChooseModelActivity.class, i).setup().get();
		ListView list = (ListView) models.findViewById(R.id.model_list);
		int pos = -1;
		for (int k = 0; k < list.getAdapter().getCount(); k++)
			if (model.replace('/', '$').equals(list.getAdapter().getItem(k)))
				pos = k;
		assertTrue(model + " is in the model list", pos >= 0);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Activity success = follow(models);
		if (newRoom != null) {
			success.findViewById(R.id.new_scene).performClick();
			Dialog input = ShadowDialog.getLatestDialog();
			((EditText) input.findViewById(R.id.message)).setText(newRoom);
			input.findViewById(R.id.ok_btn).performClick();
		}
		success.findViewById(R.id.success_finish).performClick();
		assertNotNull("the new device's remote opens", shadowOf(success).getNextStartedActivity());
	}

	/** Builds the activity that the given one started last. */
	static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
		Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	static <T extends View> T laidOut(T view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 8000);
		return view;
	}

	/** The main screen's device list, laid out. */
	static ExpandableListView deviceList(Activity main) {
		return laidOut((ExpandableListView) main.findViewById(R.id.expandableListView));
	}

	/** The group (room) of the device of that model in the device list, or -1. */
	static int group(Activity main, String model) {
		ExpandableListView list = deviceList(main);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				if (model.equals(((Program) list.getExpandableListAdapter().getChild(g, c)).getModel()))
					return g;
		return -1;
	}

	static String roomOf(Activity main, String model) {
		int g = group(main, model);
		return g < 0 ? null : (String) deviceList(main).getExpandableListAdapter().getGroup(g);
	}

	/** The row of the device of that model, its room expanded. */
	static View row(Activity main, String model) {
		int g = group(main, model);
		assertTrue(model + " is in the device list", g >= 0);
		ExpandableListView list = deviceList(main);
		list.expandGroup(g);
		deviceList(main);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == device(model))
				return list.getChildAt(i);
		throw new AssertionError(model);
	}

	/** Taps the device of that model in the main screen's device list and opens its remote. */
	static Activity open(Activity main, String model) throws Exception {
		View row = row(main, model);
		ExpandableListView list = deviceList(main);
		int flat = list.getPositionForView(row);
		list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
		return follow(main);
	}

	static Program device(String model) {
		for (Program p : DeviceManager.getDevices())
			if (p.getModel().equals(model))
				return p;
		throw new AssertionError(model);
	}

	/** Clicks the view with that id name; returns the number of patterns the emitter sent. */
	static int tap(Activity a, String idName) {
		int before = ShadowConsumerIr.patterns.size();
		a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName())).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowConsumerIr.patterns.size() - before;
	}

	static int[] lastPattern() {
		return ShadowConsumerIr.patterns.get(ShadowConsumerIr.patterns.size() - 1);
	}

	static int lastCarrier() {
		return ShadowConsumerIr.frequencies.get(ShadowConsumerIr.frequencies.size() - 1);
	}

	/** The bytes of an NEC-style frame (leader, 32 bits LSB first), e.g. "00 FF 10 EF". */
	static String nec(int[] pattern) {
		assertEquals("leader", 9000, pattern[0]);
		StringBuilder out = new StringBuilder();
		for (int b = 0; b < 4; b++) {
			int value = 0;
			for (int bit = 0; bit < 8; bit++)
				value |= (pattern[3 + 2 * (b * 8 + bit)] > 1000 ? 1 : 0) << bit;
			out.append(b == 0 ? "" : " ").append(String.format("%02X", value));
		}
		return out.toString();
	}

	/** The code the stored key table of the device of that model holds for a key. */
	static String codeOf(String model, String key) {
		Program device = device(model);
		int i = java.util.Arrays.asList(device.getButtonNames().split("=")).indexOf(key);
		assertTrue(model + " has " + key, i >= 0);
		return device.getCodes().split(",")[i];
	}
}
