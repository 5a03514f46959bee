// Stand-in for the Baidu location SDK (not served): there is no positioning here, so the place a
// fix reports is the one handed in through LocationClient.setPlace (by the start or a test). While
// no place is set, requests give no fix. Fixes are delivered on the SDK's own worker thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static volatile BDLocation place;
	private static Handler worker;

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable deliverFix = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation current = place;
			if (current != null) {
				BDLocation fix = new BDLocation(current);
				if (!option.needAddress) {
					fix.setProvince(null);
					fix.setCity(null);
					fix.setDistrict(null);
					fix.setAddrStr(null);
				}
				List<BDLocationListener> targets;
				synchronized (listeners) {
					targets = new ArrayList<BDLocationListener>(listeners);
				}
				for (BDLocationListener listener : targets) {
					listener.onReceiveLocation(fix);
				}
			}
			if (started && option.scanSpan >= 1000) {
				worker().postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * Sets the place that every later fix reports (null: no fix). addrStr is the three parts
	 * joined.
	 */
	public static void setPlace(String province, String city, String district) {
		if (province == null && city == null && district == null) {
			place = null;
			return;
		}
		BDLocation location = new BDLocation();
		location.setProvince(province);
		location.setCity(city);
		location.setDistrict(district);
		location.setAddrStr((province == null ? "" : province) + (city == null ? "" : city)
				+ (district == null ? "" : district));
		place = location;
	}

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		worker().post(deliverFix);
	}

	public void stop() {
		started = false;
		worker().removeCallbacks(deliverFix);
	}

	/** Asks a started client for one more fix; 0 when accepted, 6 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 6;
		}
		worker().removeCallbacks(deliverFix);
		worker().post(deliverFix);
		return 0;
	}

	private static synchronized Handler worker() {
		if (worker == null || !worker.getLooper().getThread().isAlive()) {
			HandlerThread thread = new HandlerThread("LocationClient");
			thread.start();
			worker = new Handler(thread.getLooper());
		}
		return worker;
	}
}
