/*
 * Drives the add-device screens end to end under Robolectric in a Chinese locale, with TestBackend
 * serving brand and model data, and checks what gets stored and what the IR shadow transmits. Each
 * test walks the screens through the Flow helpers: main screen, type grid, popular-brand grid or
 * full brand list, photo screen, then model list, step-by-step identification or the cable city
 * route, ending at the success screen and a remote. Sent keys are read back from ShadowConsumerIr
 * as NEC bytes with Flow.nec. Stored devices are looked up by model with Flow.devices, whose store
 * persists between tests.
 */
package com.renvolor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.activity.SelectCityActivity;
import com.renvolor.activity.SplashActivity;
import com.renvolor.data.Program;
import com.renvolor.device.DeviceACActivity;
import com.renvolor.testutil.ShadowConsumerIr;
import com.renvolor.testutil.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Adding a device from the main screen's add button, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AddDeviceTest {
	/**
	 * Item positions in the popular-brand grid and the device-type grid: HISENSE and GREE are
	 * brands, MORE_TV_BRANDS and MORE_BOX_BRANDS are the entries that open the full brand list,
	 * and BOX is a type position passed to Flow.chooseType alongside Flow's CABLE, AC and TV.
	 */
	private static final int HISENSE = 3, GREE = 0, MORE_TV_BRANDS = 16, BOX = 3, MORE_BOX_BRANDS = 12;

	@Before
	public void setUp() throws Exception {
		// The returned backend is not kept, since these tests read results from the app's own
		// store and the IR shadow.
		TestBackend.get();
		// each test is a new start of the app: no earlier test's double-tap guard is pending
		java.lang.reflect.Field lock = ChooseBrandFragment.class.getDeclaredField("clickLocked");
		// The write goes through reflection with access checks lifted; passing null as the target
		// works because the field is static.
		lock.setAccessible(true);
		lock.set(null, false);
	}

	/**
	 * Reads each entry's label as a string and stops before any footer views. With 4 entries of
	 * which 1 is a footer, only positions 0 to 2 are read, so a footer never appears in the
	 * compared lists; grids count no footers.
	 */
	private static List<String> items(AdapterView<?> list) {
		List<String> items = new ArrayList<String>();
		int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
		for (int i = 0; i < list.getCount() - footers; i++)
			items.add(String.valueOf(list.getItemAtPosition(i)));
		return items;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the pattern the IR shadow recorded most recently. With nothing sent the index is -1
	 * and the call throws, so a key that transmits nothing fails the test here.
	 */
	private static int[] lastPattern() {
		return ShadowConsumerIr.patterns.get(ShadowConsumerIr.patterns.size() - 1);
	}

	/**
	 * Opens the photo screen for a type and popular brand, presses key recognition and returns the
	 * step-by-step screen that this starts.
	 */
	private static Activity startStepIdentify(int type, int brand) throws Exception {
		Activity photo = Flow.open(Flow.photoScreenIntent(type, brand));
		photo.findViewById(R.id.key_recognition_btn).performClick();
		return Flow.next(photo);
	}

	/** Sends the step's key, then answers. */
	private static int[] step(Activity step, boolean works) {
		// The yes/no buttons must still be hidden before the key is sent; the user can only answer
		// after tapping the image.
		assertEquals(View.GONE, step.findViewById(R.id.step_yes).getVisibility());
		step.findViewById(R.id.step_img).performClick();
		// Read right after the tap, so the returned pattern is the key this step offered, before
		// the answer moves on to the next candidate.
		int[] sent = lastPattern();
		step.findViewById(works ? R.id.step_yes : R.id.step_no).performClick();
		// Lets the work posted by the answer run, so the caller sees the next step's state or the
		// screen it started.
		ShadowLooper.idleMainLooper();
		return sent;
	}

	@Test
	public void tvByPopularBrandAndModelIsListedAndWorks() throws Exception {
		Activity photo = Flow.open(Flow.photoScreenIntent(Flow.TV, HISENSE));
		photo.findViewById(R.id.model_input_btn).performClick();
		Activity models = Flow.next(photo);
		AdapterView<?> list = (AdapterView<?>) models.findViewById(R.id.model_list);
		// With no search text, the model list shows all three models of the brand.
		assertEquals("[CN-22601, HZ55E3D, LED42K01]", items(list).toString());
		Flow.type(models, "xyz");
		assertEquals(0, list.getCount());
		// Lower-case input still matches CN-22601, so the filter ignores case.
		Flow.type(models, "cn");
		assertEquals("[CN-22601]", items(list).toString());
		Flow.tapItem(list, 0);
		Activity success = Flow.next(models);
		assertEquals("CN-22601", text(success, R.id.success_device));
		// Before the user picks a room, the success screen offers 客厅.
		assertEquals("客厅", text(success, R.id.select_scene));

		success.findViewById(R.id.success_finish).performClick();
		Activity remote = Flow.next(success);
		Program tv = Flow.devices("CN-22601").get(0);
		assertEquals("客厅/TV/HISENSE", tv.getRoom() + "/" + tv.getType() + "/" + tv.getBrand());
		remote.findViewById(R.id.tv_power).performClick();
		// The power key sends these NEC bytes, and the frequency check below expects a 38000 Hz
		// carrier.
		assertEquals("00 FF 10 EF", Flow.nec(lastPattern()));
		assertEquals(38000, (int) ShadowConsumerIr.frequencies.get(ShadowConsumerIr.frequencies.size() - 1));

		// The main screen's expandable list groups devices by room; group 0 must be the room
		// chosen on the success screen, and it must list the new model.
		ExpandableListAdapter rooms = ((ExpandableListView) Flow.mainScreen().findViewById(R.id.expandableListView))
				.getExpandableListAdapter();
		assertEquals("客厅", rooms.getGroup(0));
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rooms.getChildrenCount(0); i++)
			shown.add(((Program) rooms.getChild(0, i)).getModel());
		assertTrue(shown.toString(), shown.contains("CN-22601"));

		// The same model again: the stored device is opened, not added twice
		Activity again = Flow.successByModel(Flow.photoScreenIntent(Flow.TV, HISENSE), "cn", "CN-22601");
		again.findViewById(R.id.success_finish).performClick();
		Flow.next(again);
		assertEquals(1, Flow.devices("CN-22601").size());
		// Only the start of the toast is checked, against the existing-device text; the rest of
		// its message may vary.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(success.getString(R.string.modelchoose_toast_deviceExist1)));
	}

	@Test
	public void brandSearchFindsOrShowsNone() throws Exception {
		MainFragmentActivity main = Flow.mainScreen();
		Flow.chooseType(main, Flow.TV);
		// Tapping this grid position replaces the grid with the full brand list on the same main
		// screen.
		Flow.tapItem((AdapterView<?>) main.findViewById(R.id.tv_famousbrand_grid), MORE_TV_BRANDS);
		AdapterView<?> brands = (AdapterView<?>) main.findViewById(R.id.brand_list);
		String all = items(brands).toString();
		assertTrue(all, all.contains("海信 (HISENSE)"));
		assertFalse(all, all.contains("TCL")); // no models, so not offered

		Flow.type(main, "xyz");
		assertEquals(0, items(brands).size());
		// A Chinese name narrows the list to the single entry whose label holds it.
		Flow.type(main, "索尼");
		assertEquals("[索尼 (SONY)]", items(brands).toString());
		Flow.tapItem(brands, 0);
		// A brand chosen from the full list opens the photo hint screen, with the type and brand
		// passed as the Device and Brand extras.
		Intent demo = shadowOf(main).getNextStartedActivity();
		assertEquals(TakePhotoDemoActivity.class.getName(), demo.getComponent().getClassName());
		assertEquals("TV/SONY", demo.getStringExtra("Device") + "/" + demo.getStringExtra("Brand"));
	}

	@Test
	@Config(qualifiers = "en")
	public void brandFromTheEnglishListOpensItsPhotoScreen() throws Exception {
		MainFragmentActivity main = Flow.mainScreen();
		Flow.chooseType(main, Flow.TV);
		Flow.tapItem((AdapterView<?>) main.findViewById(R.id.tv_famousbrand_grid), MORE_TV_BRANDS);
		AdapterView<?> brands = (AdapterView<?>) main.findViewById(R.id.brand_list);
		// Under the en qualifier the labels carry the English name, so the entry is found by its
		// label rather than by a fixed position.
		Flow.tapItem(brands, items(brands).indexOf("Sony (SONY)"));
		Intent demo = shadowOf(main).getNextStartedActivity();
		assertEquals("TV/SONY", demo.getStringExtra("Device") + "/" + demo.getStringExtra("Brand"));
	}

	@Test
	public void appleFromTheFullListIsAddedAndSends() throws Exception {
		MainFragmentActivity main = Flow.mainScreen();
		Flow.chooseType(main, BOX);
		Flow.tapItem((AdapterView<?>) main.findViewById(R.id.tv_famousbrand_grid), MORE_BOX_BRANDS);
		AdapterView<?> brands = (AdapterView<?>) main.findViewById(R.id.brand_list);
		Flow.tapItem(brands, items(brands).indexOf("苹果 (APPLE)"));
		// Flow.next(main) is the photo hint screen; an empty search keeps the whole model list,
		// whose first entry must be APPLE TV.
		Activity success = Flow.successByModel(Flow.photoScreenIntent(Flow.next(main)), "", "APPLE TV");
		success.findViewById(R.id.success_finish).performClick();
		Flow.next(success).findViewById(R.id.apple_menu).performClick();
		// On the box's remote, the menu key sends these NEC bytes.
		assertEquals("EE 87 02 FD", Flow.nec(lastPattern()));
	}

	@Test
	public void tvStepByStepEndsAtTheModelOfThePath() throws Exception {
		Activity step = startStepIdentify(Flow.TV, HISENSE);
		assertEquals("00 FF 10 EF", Flow.nec(step(step, true))); // POWER of HZ55E3D works
		assertEquals("00 FF 12 ED", Flow.nec(step(step, false))); // its VOL+ doesn't
		// Two answers settle the path, and the step screen has already started the success screen
		// for the model that is left.
		Activity success = Flow.next(step);
		assertEquals("CN-22601", text(success, R.id.success_device));
	}

	@Test
	public void stepByStepWithNoCandidateLeftStartsNothing() throws Exception {
		Activity step = startStepIdentify(Flow.TV, HISENSE);
		// A failed first key leaves LED42K01 as the candidate; failing its power key too leaves
		// none, so no screen starts and a toast says so.
		step(step, false);
		assertEquals("04 FB 02 FD", Flow.nec(step(step, false))); // POWER of LED42K01
		assertNull(shadowOf(step).getNextStartedActivity());
		assertEquals(step.getString(R.string.stepidentify_toast_noMoreOptions), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void acByCandidateCodes() throws Exception {
		Activity step = startStepIdentify(Flow.AC, GREE);
		// For an AC, each step shows a candidate code; answering no replaces YB0F2 with YAP0F.
		assertEquals("YB0F2", text(step, R.id.code_des));
		int[] first = step(step, false);
		assertEquals("YAP0F", text(step, R.id.code_des));
		int[] power = step(step, true);
		// The two candidates send different frames for the same step.
		assertNotEquals(Flow.nec(first), Flow.nec(power));
		step(step, true); // mode
		step(step, true); // temperature up
		Activity success = Flow.next(step);
		assertEquals("YAP0F", text(success, R.id.success_device));
		// Choosing a new room opens a name dialog; the typed name becomes the selection on the
		// success screen and later the stored room.
		success.findViewById(R.id.new_scene).performClick(); // into a new room
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.message)).setText("卧室");
		name.findViewById(R.id.ok_btn).performClick();
		assertEquals("卧室", text(success, R.id.select_scene));
		success.findViewById(R.id.success_finish).performClick();
		// After finish, an AC opens the AC remote screen.
		assertEquals(DeviceACActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
		Program ac = Flow.devices("YAP0F").get(0);
		assertEquals("卧室/AC/GREE", ac.getRoom() + "/" + ac.getType() + "/" + ac.getBrand());
	}

	/** Photo hint screen of a cable box, then its model; returns the stored device. */
	private static Program addCable(Activity demo, String model) throws Exception {
		// The cable path searches with empty text, so the expected model must come first in the
		// full list.
		Activity success = Flow.successByModel(Flow.photoScreenIntent(demo), "", model);
		success.findViewById(R.id.success_finish).performClick();
		Flow.next(success);
		return Flow.devices(model).get(0);
	}

	@Test
	public void cableByLocation() throws Exception {
		// The location client is given a place before the splash runs, so the app can find where
		// it is.
		LocationClient.setPlace("北京市", "北京市", "海淀区");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Allows up to 50 steps of 100 ms of looper time for the splash to start the main screen.
		MainFragmentActivity main = (MainFragmentActivity) Flow.open(Flow.waitStarted(splash, 50));
		// The fix reaches the location helper asynchronously, so the test polls up to 100 times,
		// 20 ms apart, before choosing the type.
		for (int i = 0; i < 100 && DeviceManager.locationHelper.getLastLocation() == null; i++)
			Thread.sleep(20);
		Flow.chooseType(main, Flow.CABLE);
		Activity demo = Flow.next(main);
		// With a known location, the cable type skips the city list, and the Brand extra carries a
		// numeric code instead of a brand name.
		assertEquals("CABLE/110108", demo.getIntent().getStringExtra("Device") + "/" + demo.getIntent().getStringExtra("Brand"));
		assertEquals("CABLE", addCable(demo, "HD-3100").getType());
	}

	@Test
	public void cableByCityWithoutLocation() throws Exception {
		// With no place and no cached fix, choosing cable must show the city list.
		LocationClient.setPlace(null, null, null);
		DeviceManager.locationHelper.setLastLocation(null);
		MainFragmentActivity main = Flow.mainScreen();
		Flow.chooseType(main, Flow.CABLE);
		Activity city = Flow.next(main);
		assertEquals(SelectCityActivity.class, city.getClass());
		// Item 2 of the first level opens its cities, as the title shows; item 0 there picks the
		// city and starts the photo hint screen.
		Flow.tapItem((AdapterView<?>) city.findViewById(R.id.city_list), 2);
		assertEquals("上海市", text(city, R.id.title_text));
		Flow.tapItem((AdapterView<?>) city.findViewById(R.id.city_list), 0);
		Activity demo = Flow.next(city);
		assertEquals("CABLE/310100", demo.getIntent().getStringExtra("Device") + "/" + demo.getIntent().getStringExtra("Brand"));
		assertEquals("CABLE", addCable(demo, "DVT-5505EU").getType());

		// The chosen city's code is kept: the next cable box skips the city list
		main = Flow.mainScreen();
		Flow.chooseType(main, Flow.CABLE);
		assertEquals("310100", Flow.next(main).getIntent().getStringExtra("Brand"));
	}
}
