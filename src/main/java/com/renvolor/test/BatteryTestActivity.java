/*
 * Test screen that repeatedly sends the VOL- key through an IrController for a chosen device, once
 * every five seconds, until a typed count runs out or the user stops it. The UI thread and the
 * TransmitThread loop share the volatile transmitCount and transmitting fields. The worker posts
 * an empty message after each send so the handler redraws the count on the UI thread.
 */
package com.renvolor.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.data.Program;
import com.renvolor.hardware.IrController;

public class BatteryTestActivity extends Activity {

	private TextView countText;
	private Button sendButton;
	private Button stopButton;
	private Button endButton;
	private EditText countInput;
	private Button startCountButton;
	private Handler handler;
	private Program device = null;
	private IrController controller = null;
	/**
	 * Never started as is; the start button replaces it with a fresh thread when no loop is alive.
	 */
	Thread transmitThread = new Thread(new TransmitThread());
	private volatile int transmitCount = 0;
	volatile boolean transmitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_battery);
		setupViews();
	}

	@Override
	protected void onDestroy() {
		transmitting = false;
		transmitThread.interrupt();
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	public void setupViews() {
		// The id arrives as a long and is cast to int; when no device matches, the method returns
		// before any view or listener is set.
		device = DeviceManager.findDeviceById((int) getIntent().getLongExtra("device_id", -1));
		if (device == null) {
			return;
		}
		controller = new IrController(device);
		countText = (TextView) findViewById(R.id.textView);
		sendButton = (Button) findViewById(R.id.buttonSend);
		stopButton = (Button) findViewById(R.id.buttonStop);
		endButton = (Button) findViewById(R.id.buttonEnd);
		countInput = (EditText) findViewById(R.id.setting_transmit_count);
		startCountButton = (Button) findViewById(R.id.setting_start_countDown);

		countText.setText("Transmit Count:" + transmitCount);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				countText.setText("Transmit Count:" + transmitCount);
			}
		};

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts no thread; it only keeps a loop that is still alive running, for example
				// one sleeping after stop was pressed.
				transmitting = true;
				/* disable send and start buttons */
				sendButton.setEnabled(false);
				startCountButton.setEnabled(false);
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				transmitting = false;
				/* enable send and start buttons */
				sendButton.setEnabled(true);
				startCountButton.setEnabled(true);
			}
		});

		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Zeroing the count as well as the flag ends the worker's loop even if send is
				// pressed before its sleep finishes.
				transmitCount = 0;
				transmitting = false;
				countText.setText("Transmit Count:" + transmitCount);
				/* enable send and start buttons */
				sendButton.setEnabled(true);
				startCountButton.setEnabled(true);
			}
		});

		startCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				transmitCount = 0;
				if (countInput.getText() != null) {
					String countString = countInput.getText().toString();
					if (countString != null && !countString.isEmpty()) {
						try {
							transmitCount = Integer.parseInt(countString);
						} catch (NumberFormatException e) {
							transmitCount = 0;
						}
					}
				}
				// Zero, negative or unparsable input falls to the toast. A loop that is still
				// alive just picks up the new count and flag, so only a finished thread is
				// replaced.
				if (transmitCount > 0) {
					/* disable send and start buttons */
					sendButton.setEnabled(false);
					startCountButton.setEnabled(false);

					transmitting = true;
					if (!transmitThread.isAlive()) {
						transmitThread = new Thread(new TransmitThread());
						transmitThread.start();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请输入合适的数字", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Run as the Runnable of a separate Thread; sleep is the static Thread.sleep, so it pauses
	 * whichever thread runs this loop. With a count of 3 the key goes out at about 0, 5 and 10
	 * seconds, the label shows 2, 1 and 0, and the loop exits after the last sleep.
	 */
	public class TransmitThread extends Thread {
		@Override
		public void run() {
			while (transmitCount > 0 && transmitting) {
				if (transmitting) {
					// send key here
					controller.sendKeyPress(getApplicationContext(), "VOL-");
					transmitCount--;
					Message message = handler.obtainMessage();
					handler.sendMessage(message);
				}

				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
