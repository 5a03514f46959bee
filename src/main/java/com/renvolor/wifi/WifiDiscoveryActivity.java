/*
 * Searches the Wi-Fi network for hosts that accept a TCP connection on the IR port, lists their
 * addresses and lets the user pick one. A tap on Search runs search(). It builds the host list,
 * which is either the typed address or every other host of the phone's /24 network, and gives one
 * probe per host to a thread pool. Each hit is posted to the main thread and added to the
 * adapter's list. A separate thread waits for the pool to end and then posts the final status. The
 * pool in probes marks the current search, and results from a replaced pool are dropped.
 */
package com.renvolor.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.identify.TakePhotoSuccessActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds smart TVs on the Wi-Fi network that take IR codes over TCP (the port SocketIrSender sends
 * to), by probing the hosts of the phone's /24 network, or one typed address. Tapping a found
 * address adds the TV with the Wi-Fi extras (WIFI, IPV4) that the success screen and the device
 * screen's learning mode read.
 */
public class WifiDiscoveryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** The port SocketIrSender connects to. */
	private static final int IR_PORT = 6091;
	/**
	 * Connect timeout per probe. With 32 threads and 253 hosts a scan runs about eight rounds, so
	 * roughly 2.4 s when no host answers quickly.
	 */
	private static final int PROBE_TIMEOUT_MS = 300;

	private EditText addressInput;
	private TextView statusText;
	private ListView deviceList;
	/**
	 * Backs the adapter directly, so it is changed only on the main thread and always followed by
	 * notifyDataSetChanged.
	 */
	private final List<String> found = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Pool of the current search. Each search replaces it, and posted callbacks compare it by
	 * identity to discard results of an older search.
	 */
	private ExecutorService probes;

	@Override
	public int contentView() {
		return R.layout.wifi_discovery;
	}

	@Override
	public void findViewsById() {
		addressInput = (EditText) findViewById(R.id.wifi_address);
		statusText = (TextView) findViewById(R.id.wifi_status);
		deviceList = (ListView) findViewById(R.id.wifi_device_list);
		((TextView) findViewById(R.id.title_text)).setText(R.string.wifi_discovery_title);
	}

	@Override
	public void initValue() {
		adapter = new ArrayAdapter<String>(this, R.layout.item_textview, found);
		deviceList.setAdapter(adapter);
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.wifi_search_btn).setOnClickListener(this);
		deviceList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			finish();
		} else if (v.getId() == R.id.wifi_search_btn) {
			search();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, TakePhotoSuccessActivity.class);
		intent.putExtra("WIFI", true);
		intent.putExtra("Device", "TV");
		intent.putExtra("Brand", "XIAOMI");
		// The position indexes found directly, because the adapter shows that same list.
		intent.putExtra("IPV4", found.get(position));
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (probes != null) {
			// Interrupts probe threads still connecting, so they don't outlive the screen.
			probes.shutdownNow();
		}
		super.onDestroy();
	}

	private void search() {
		// A new search stops the previous pool before clearing the list, and the identity checks
		// below ignore that pool's late results.
		if (probes != null) {
			probes.shutdownNow();
			probes = null;
		}
		found.clear();
		adapter.notifyDataSetChanged();

		List<String> hosts = new ArrayList<String>();
		String typed = addressInput.getText().toString().trim();
		if (!typed.isEmpty()) {
			hosts.add(typed);
		} else {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// getIpAddress gives 0 when not connected; a missing service or connection info is
			// also mapped to 0, so all three cases stop here.
			int ip = wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getIpAddress() : 0;
			if (ip == 0) {
				statusText.setText(R.string.wifi_not_connected);
				return;
			}
			// The address is little-endian: the lowest byte is the first part.
			String prefix = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
			// Example: ip 0x0201A8C0 gives prefix 192.168.1. and own 2. The mask keeps a
			// sign-extended top byte above 127 within 0..255.
			int own = (ip >> 24) & 0xff;
			// Hosts 1 to 254 leave out the network and broadcast addresses of a /24, and the phone
			// itself is skipped, which leaves 253 probes.
			for (int host = 1; host < 255; host++) {
				if (host != own) {
					hosts.add(prefix + host);
				}
			}
		}

		statusText.setText(R.string.wifi_searching);
		// One thread for a typed address, at most 32 for a network scan.
		probes = Executors.newFixedThreadPool(Math.min(32, hosts.size()));
		final ExecutorService pool = probes;
		for (final String host : hosts) {
			pool.execute(new Runnable() {
				@Override
				public void run() {
					if (accepts(host)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Drops a hit that belongs to a pool a newer search has replaced.
								if (pool != probes) {
									return;
								}
								found.add(host);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			});
		}
		// Accepts no more tasks, which lets awaitTermination return once the queued probes finish.
		pool.shutdown();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits at most two minutes; the status is posted even if the wait timed out.
					pool.awaitTermination(2, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (pool == probes) {
							statusText.setText(found.isEmpty() ? R.string.wifi_none_found : R.string.wifi_choose_device);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * True when a TCP connection to the IR port opens within the timeout. Any IOException,
	 * including a refusal or timeout, means no device. The socket only tests the port and is
	 * closed either way.
	 */
	private static boolean accepts(String host) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, IR_PORT), PROBE_TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
