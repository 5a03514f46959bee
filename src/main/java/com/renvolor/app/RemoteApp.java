package com.renvolor.app;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qihoo.appstore.crash.CrashHandler;
import com.qihoo.appstore.crash.CrashLogUploader;
import com.renvolor.DeviceManager;
import com.renvolor.hardware.DeviceInfo;
import com.renvolor.util.PreferenceStore;

/**
 * The application. Its start installs the crash handler and sends a pending crash log,
 * publishes the application context, creates the DeviceInfo that
 * DeviceManager.currentIrDevice holds, and prepares the name tables and the image loader.
 */
public class RemoteApp extends Application {
	/**
	 * The shared preferences file behind the default PreferenceStore.
	 */
	public static final String PREFS_NAME = "remote_settings";

	private static RemoteApp instance = null;
	private static PreferenceStore preferences = null;

	public static RemoteApp getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	/**
	 * The app's settings in PREFS_NAME.
	 */
	public static PreferenceStore getPreferences() {
		if (preferences == null) {
			preferences = new PreferenceStore();
		}
		return preferences;
	}

	/**
	 * The instance is published as soon as it has a context, so that preference stores created
	 * before onCreate (e.g. by receivers declared in the manifest) already find it.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
		preferences = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Crashes are logged from here on; a log left by an earlier run is sent now.
		CrashHandler.getInstance().install(this);
		new CrashLogUploader(this).upload();

		// The photo screen writes its frames straight into the root folder.
		StoragePaths.createDirectories();
		DeviceManager.appContext = getApplicationContext();
		DeviceManager.currentIrDevice = new DeviceInfo(this);
		DeviceManager.initDisplayNames();
		DeviceManager.initEnglishNames();

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}
}
