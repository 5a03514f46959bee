package com.renvolor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.baidu.location.LocationClient;
import com.renvolor.DeviceManager;
import com.renvolor.data.remote.HttpRequestTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.ReplacementServer;

/**
 * The start command (README: mvn -Pstart test), not a test. Starts the backend replacement on a free
 * loopback port, points the app's server addresses at it, launches the manifest's launcher activity
 * under Robolectric and follows the screens it opens, printing each one and saving a PNG of it under
 * target/screens. Options (system properties, given through -Dstart.args="..."): -DdemoMode=true,
 * -DscanEnabled=false, -Dplace=province/city/district.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
public class AppStart {
	private int shots;

	@Test
	public void start() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		System.setProperty(HttpRequestTask.BACKEND_PROPERTY, server.baseUrl());
		System.out.println("backend replacement: " + server.baseUrl());
		if (System.getProperty("demoMode") != null)
			DeviceManager.demoMode = Boolean.getBoolean("demoMode");
		if (System.getProperty("scanEnabled") != null)
			DeviceManager.scanEnabled = Boolean.getBoolean("scanEnabled");
		String[] place = System.getProperty("place", "上海市/上海市/徐汇区").split("/");
		LocationClient.setPlace(place[0], place[1], place[2]);
		try {
			Activity main = launch();
			// Leave the app on the second tab, then launch it again from the launcher.
			View scenesTab = main.findViewById(com.renvolor.R.id.tab_activity);
			if (scenesTab != null) {
				scenesTab.performClick();
				ShadowLooper.idleMainLooper();
				shoot(main);
			}
			main.finish();
			ShadowLooper.idleMainLooper();
			System.out.println("launching again");
			launch();
		} finally {
			for (String request : server.store().requestLog())
				System.out.println("backend request: " + (request.length() > 120 ? request.substring(0, 120) + "..." : request));
			server.stop();
		}
	}

	/** Launches the launcher activity and follows the activities it starts until none is started. */
	private Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity current = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		shoot(current);
		while (true) {
			Intent next = null;
			for (int i = 0; i < 30 && next == null; i++) {
				ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
				Thread.sleep(50);
				next = shadowOf(current).getNextStartedActivity();
			}
			if (next == null || next.getComponent() == null)
				return current;
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, next).setup().get();
			ShadowLooper.idleMainLooper();
			shoot(current);
		}
	}

	private void shoot(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + activity.getClass().getName() + " -> " + file);
	}
}
