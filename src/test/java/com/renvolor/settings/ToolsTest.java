/*
 * Runs the desktop tools as separate processes inside a fresh copy of tools-data and checks the
 * files and output they leave there; it also drives the audio and battery test screens under
 * Robolectric. Every tool test goes through run, which starts a process in the temporary folder
 * and requires exit code 0; main and call build the java and jshell commands on top of it, and
 * file reads the results back. The screen tests observe sound and infrared only through the static
 * state of ShadowTrack and ShadowConsumerIr, which setUp clears before each test.
 */
package com.renvolor.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.renvolor.R;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.device.BaseDeviceActivity;
import com.renvolor.device.DeviceTVActivity;
import com.renvolor.test.AudioTestActivity;
import com.renvolor.test.BatteryTestActivity;
import com.renvolor.testutil.ShadowConsumerIr;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The desktop tools, run as the README runs them (a JVM or jshell in a copy of
 * tools-data, where their Windows paths are file names), and the hardware test screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrack.class)
public class ToolsTest {
	/**
	 * A new directory for each test; it is the working directory of every process, so a tool
	 * writing a Windows path creates a file whose name contains the backslashes.
	 */
	@Rule
	public TemporaryFolder work = new TemporaryFolder();

	/**
	 * Absolute, because the child processes run in the temporary folder, not in the project
	 * directory that the relative path refers to.
	 */
	private static final String CLASSES = new File("target/classes").getAbsolutePath();

	@Before
	public void setUp() throws Exception {
		// Both shadows keep static state that survives from test to test in the same JVM, so a
		// block or pattern from an earlier test could otherwise be read here.
		ShadowTrack.last = null;
		ShadowConsumerIr.reset();
		// The trailing "/." copies the contents of tools-data, hidden files included, into the
		// root rather than nesting the directory; this runs the system cp through run.
		run("", "cp", "-r", new File("tools-data").getAbsolutePath() + "/.", ".");
	}

	/** Runs a command in the copy of tools-data and gives its output. */
	private String run(String stdin, String... command) throws Exception {
		// Merging stderr into stdout lets one read collect everything the tool prints.
		Process p = new ProcessBuilder(command).directory(work.getRoot()).redirectErrorStream(true).start();
		// Closing stdin after the statement gives jshell, which reads "-" from stdin, an end of
		// input, so it exits instead of waiting.
		p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		// Reads to the end before waitFor, so a child never blocks on a full output pipe while the
		// test waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the assertion message, so a tool that exits with a nonzero code shows what
		// it printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private String main(String tool) throws Exception {
		// Uses the java of the running JVM so the classes in target/classes load with a matching
		// runtime.
		return run("", System.getProperty("java.home") + "/bin/java", "-cp", CLASSES, "com.renvolor.test." + tool);
	}

	private String call(String statement) throws Exception {
		// -R hands the library path to jshell's execution JVM, where the statement runs and native
		// libraries under target/native are loaded.
		return run(statement + "\n", System.getProperty("java.home") + "/bin/jshell", "-q", "--class-path", CLASSES,
				"-R-Djava.library.path=" + new File("target/native").getAbsolutePath(), "-");
	}

	/**
	 * On this file system a name like "D:\\a\\b.sql" is one plain file in the root, which is where
	 * the tools' paths end up.
	 */
	private String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(work.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void irDbTransferWritesTheSqlScripts() throws Exception {
		// The console output is not checked; only the generated scripts are.
		main("IrDbTransfer");
		// Ends in a backslash, so appending a script name gives the exact file name the tool
		// writes.
		String out = "D:\\android\\for_dana\\SQL_DB\\";
		// brand id from IrBrand2.xml for Sony; Konka (RTV record, Chinese dropped from the model) is new
		assertEquals("INSERT INTO ir_device(type, brand_id, model, remoter_id, ref_count) VALUES "
				+ "('TV',1001,'KDL-40EX520',1012345,1),('TV',1000000,'KK-Y261',1023456,1);\n", file(out + "ir_device.sql"));
		assertEquals("INSERT INTO ir_brand(id, name, nameen, namezh) VALUES (1000000,'Konka','Konka','Konka');\n",
				file(out + "ir_brand.sql"));
		// key ids from IrKey.xml; the unknown key "1" gets a new id and an ir_key row
		assertEquals("INSERT INTO ir_key(id, name, nameen, namezh) VALUES (1000000,'1','1','ONE');\n", file(out + "ir_key.sql"));
		// Only fragments of the multi-row insert are checked, so the order of the other rows and
		// buttons does not matter.
		assertTrue(file(out + "ir_remoter_button.sql").contains(
				"('FB 04 08','uPD6121G',1,1012345),('FB 04 02','uPD6121G',2,1012345)"));
		assertTrue(file(out + "ir_remoter_button.sql").contains("('0E0E 15','TC9012F',4,1023456);"));
		// Only the first line of the file is pinned.
		assertTrue(file(out + "changed_code.txt").startsWith("uPD6121G:04 FB 08:FB 04 08\n"));
	}

	@Test
	public void sqlTransferWritesTheSelectedDevicesButtons() throws Exception {
		// The missing device is reported and the run still exits 0 (run asserts that); the other
		// selected devices are written.
		assertTrue(main("SqlTransfer").contains("Could not find device with id = 4"));
		// One device line, then its buttons indented by two spaces, fields split by "@@"; O'Neil
		// shows that a quote is written as it is.
		assertEquals("TV@@Sony@@@@KDL-40EX520@@12@@38000\n"
				+ "  POW@@FB 04 08@@uPD6121G@@POWER@@\n"
				+ "  V+@@FB 04 02@@uPD6121G@@VOL+@@\n"
				+ "DVD@@O'Neil@@@@ON-1@@7@@38000\n"
				+ "  PLAY@@0E0E 35@@TC9012F@@PLAY@@\n"
				+ "  STOP@@0E 36@@THOMSON RCT311@@STOP@@\n", file("D:\\remote\\data\\SQL\\buttons4.txt"));
	}

	@Test
	public void menuCounterListsTheMenuNames() throws Exception {
		String out = main("MenuCounter");
		// Each name is followed by two spaces and its count.
		assertTrue(out, out.contains("MENU  3\n") && out.contains("OK  1\n") && out.contains("EXIT  1\n"));
		// A menu file that fails to parse is reported, yet the tool still exits 0.
		assertTrue(out.contains("parse error : d:\\devuser\\Virtual Machines\\share\\data\\device\\menu.txt"));
	}

	@Test
	public void dpConverterRewritesTheLayouts() throws Exception {
		call("com.renvolor.test.DpResourceConverter.transferPrcDbToBpDb(null);");
		// The backslash before "/" makes everything up to it one directory name, so remote_tv.xml
		// is a file inside a directory whose name is the whole Windows path.
		String dir = "D:\\remote\\workspace\\control_dev\\res\\layout\\/";
		String xml = file(dir + "remote_tv.xml");
		assertTrue(xml.contains("android:layout_height=\"@dimen/dp_650\"\n"));
		assertTrue(xml.contains("android:layout_width=\"@dimen/dp_48\"\n"));
		assertTrue(xml.contains("android:textSize=\"16sp\" />\n"));
		assertTrue(xml.contains("<View android:layout_width=\"@dimen/dp_0\" android:layout_weight=\"1\" />\n"));
		assertEquals("android:layout_width=\"10dp\"\n", file(dir + "notes.txt"));
	}

	@Test
	public void patternCheckerComparesWithThePatternLibrary() throws Exception {
		// Both a passing and a failing file are reported in the same run, which still exits 0.
		String out = call("com.renvolor.test.IrPatternChecker.runAllTests(null);");
		assertTrue(out, out.contains("Pattern equivalence checking succeeeded for file hisense_tv.txt"));
		assertTrue(out.contains("Pattern equivalence checking failed for file konka_tv.txt"));
	}

	@Test
	public void tvTestsRunAllThreeGroups() throws Exception {
		String out = call("com.renvolor.test.TvTestRunner.runTvTests(null);");
		// "(?s)" lets ".*" span lines; each group needs its own line with at least one pass and
		// zero failures.
		for (String group : new String[] {"DateTime", "ChannelSchedule", "ProgramCache"})
			assertTrue(out, out.matches("(?s).*\\n" + group + ": [1-9][0-9]* passed, 0 failed\\n.*"));
		assertFalse(out.contains("FAIL"));
	}

	@Test
	public void audioTestPlaysTheTypedTone() throws Exception {
		Activity a = Robolectric.buildActivity(AudioTestActivity.class).setup().get();
		((EditText) a.findViewById(R.id.editTextSine)).setText("1000");
		((SeekBar) a.findViewById(R.id.audiotest_seekBar_volume_change)).setProgress(50);
		a.findViewById(R.id.button_audioTest_playSine).performClick();
		// take polls for up to 100 × 20 ms = 2 s for the player thread's first write.
		short[] pcm = ShadowTrack.take();
		a.findViewById(R.id.button_audioTest_stop).performClick();
		// the left channel: 1000 Hz (zero crossings per second / 2) at half of full scale
		int crossings = 0;
		// The samples are interleaved stereo, so stepping by 2 from index 2 compares consecutive
		// left samples.
		for (int i = 2; i < pcm.length; i += 2)
			if ((pcm[i - 2] < 0) != (pcm[i] < 0))
				crossings++;
		// Frames are pcm.length / 2 and last frames / 44100 s, and a sine crosses zero twice per
		// cycle. For example, 4410 shorts are 2205 frames, or 0.05 s; 100 crossings are 50 cycles,
		// giving 1000 Hz. The tolerance is 10 Hz.
		assertEquals(1000.0, crossings / 2.0 / (pcm.length / 2 / 44100.0), 10);
		assertEquals(Short.MAX_VALUE / 2, ShadowTrack.peak(pcm), 50);
		// The right channel starts as the left one negated, within 1.
		assertEquals(-pcm[0], pcm[1], 1);

		// an empty field asks for data and plays nothing
		((EditText) a.findViewById(R.id.editTextSquare)).setText("");
		// Lets the stopped sine player finish any last write, which the next line then discards so
		// it is not taken for the square wave.
		Thread.sleep(100);
		ShadowTrack.last = null;
		a.findViewById(R.id.button_audioTest_playSquare).performClick();
		assertEquals("请输入数据", ShadowToast.getTextOfLatestToast());
		// After the toast, no block arrives within the 2 s that take waits.
		assertNull(ShadowTrack.take());
		((EditText) a.findViewById(R.id.editTextSquare)).setText("1000");
		a.findViewById(R.id.button_audioTest_playSquare).performClick();
		pcm = ShadowTrack.take();
		a.findViewById(R.id.button_audioTest_stop).performClick();
		// The square block is 88 shorts, and its samples sit at full positive and full negative
		// scale with no volume scaling.
		assertEquals(22 * 4, pcm.length);
		assertEquals(Short.MAX_VALUE, pcm[0]);
		assertEquals(Short.MIN_VALUE, pcm[2]);
	}

	@Test
	public void batteryTestSendsTheCountedKeys() throws Exception {
		Program p = new Program("客厅", "TV", "HISENSE", "HZ55E3D");
		p.setButtonCount(1);
		p.setButtonNames("VOL-");
		p.setCustomNames("音量-");
		p.setCodeSystems("NEC");
		p.setCodes("00 FF 13 EC");
		// The stored devices are loaded and the program is added, so the device intent built from
		// it refers to a stored device.
		ServiceLocator.getInstance().getStore().loadDevices();
		ServiceLocator.getInstance().getStore().addDevice(p);
		Activity tv = Robolectric.buildActivity(DeviceTVActivity.class,
				BaseDeviceActivity.createDeviceIntent(p, RuntimeEnvironment.getApplication())).setup().get();
		// A long click on the TV screen's title is what opens the battery test, as the next
		// assertions show.
		tv.findViewById(R.id.tv_title).performLongClick();
		Intent next = shadowOf(tv).getNextStartedActivity();
		assertEquals(BatteryTestActivity.class.getName(), next.getComponent().getClassName());
		// Built from the started intent, so the battery screen receives the same extras the TV
		// screen sent.
		Activity b = Robolectric.buildActivity(BatteryTestActivity.class, next).setup().get();
		((EditText) b.findViewById(R.id.setting_transmit_count)).setText("0");
		b.findViewById(R.id.setting_start_countDown).performClick();
		// A count of 0 is refused with a toast and nothing is sent.
		assertEquals("请输入合适的数字", ShadowToast.getTextOfLatestToast());
		((EditText) b.findViewById(R.id.setting_transmit_count)).setText("1");
		b.findViewById(R.id.setting_start_countDown).performClick();
		// The key is sent off the main thread; this polls for up to 2 s for the first pattern.
		for (int i = 0; i < 100 && ShadowConsumerIr.patterns.isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, ShadowConsumerIr.patterns.size());
		// With a count of 1, exactly one pattern is sent, and the start button stays disabled
		// afterwards.
		assertFalse(b.findViewById(R.id.setting_start_countDown).isEnabled());
	}
}
