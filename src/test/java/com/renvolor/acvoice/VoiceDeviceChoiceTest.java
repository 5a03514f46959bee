package com.renvolor.acvoice;

import static com.renvolor.acvoice.VoiceControlTest.lastFrame;
import static com.renvolor.acvoice.VoiceControlTest.listen;
import static com.renvolor.acvoice.VoiceControlTest.nextService;
import static com.renvolor.acvoice.VoiceControlTest.run;
import static com.renvolor.acvoice.VoiceControlTest.say;
import static org.junit.Assert.assertEquals;

import com.renvolor.DeviceManager;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.device.DeviceACActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With two air conditioners, the room and brand a sentence names choose the AC. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDeviceChoiceTest {
	@Test
	public void roomAndBrandInASentenceChooseTheAc() throws Exception {
		DeviceManager.demoMode = true;
		Steps.addFromCatalogue("AC", "MIDEA", "R51/E");
		Steps.addFromCatalogue("AC", "HAIER", "YR-W02");
		DataRepository repo = ServiceLocator.getInstance().getStore();
		Program haier = null;
		for (Program p : repo.loadDevices())
			haier = p.getBrand().equals("HAIER") ? p : haier;
		// moved to the bedroom, as the device list's move does
		haier.setRoom("卧室");
		repo.updateDevice(haier);
		Robolectric.buildActivity(DeviceACActivity.class, Steps.tapInDeviceList("MIDEA")).setup();
		// the first byte of an AC frame is the remote's id: 8021 (0x55) the Haier, 8011 (0x4B) the Midea
		run(listen(nextService(), "打开卧室海尔空调"), 1);
		assertEquals(0x55, lastFrame()[0]);
		// no device named: the AC spoken to last
		run(say("把空调温度设为二十四度"), 1);
		assertEquals("85 24", lastFrame()[0] + " " + lastFrame()[3]);
		run(say("打开客厅美的空调"), 1);
		assertEquals(0x4B, lastFrame()[0]);
	}

}
