/*
 * Test screen that plays a square or sine tone at a frequency typed by the user, through
 * SquareToneGenerator and SineToneGenerator. Each play button stops its own previous generator
 * before building a new one, the stop button ends both, and leaving the screen does the same. A
 * seek bar sets the sine amplitude from 0 to 100, and it is read only when the sine button is
 * pressed.
 */
package com.renvolor.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolor.R;

public class AudioTestActivity extends Activity {
	private Button playSineButton;
	private Button playSquareButton;
	private Button stopButton;
	private EditText sineInput;
	private EditText squareInput;
	private SquareToneGenerator squareTone;
	private SineToneGenerator sineTone;
	private TextView volumeLabel;
	private SeekBar volumeSeekBar;
	/**
	 * Amplitude percentage handed to SineToneGenerator, which scales full-scale samples by
	 * volume/100.
	 */
	private int volume = 90;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_test);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Stopping only clears the generator's flag; its playback thread then leaves its loop and
		// releases its AudioTrack.
		if (sineTone != null) {
			sineTone.stop();
		}
		if (squareTone != null) {
			squareTone.stop();
		}
		super.onDestroy();
	}

	public void initViews() {
		playSineButton = (Button) findViewById(R.id.button_audioTest_playSine);
		playSquareButton = (Button) findViewById(R.id.button_audioTest_playSquare);
		sineInput = (EditText) findViewById(R.id.editTextSine);
		squareInput = (EditText) findViewById(R.id.editTextSquare);
		stopButton = (Button) findViewById(R.id.button_audioTest_stop);
		playSquareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new generator is made on each press, so the old one must be stopped first or
				// its thread keeps writing to its own track alongside the new one.
				if (squareTone != null) {
					squareTone.stop();
				}
				if (squareInput.getText() != null && squareInput.getText().toString() != "") {
					try {
						// Non-numeric or empty text makes parseDouble throw, which lands in the
						// catch and shows the toast instead of playing.
						double frequency = Double.parseDouble(squareInput.getText().toString());
						squareTone = new SquareToneGenerator(frequency);
						squareTone.start4();
					} catch (Exception e) {
						Toast toast = Toast.makeText(AudioTestActivity.this, "请输入数据", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});
		playSineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (sineTone != null) {
					sineTone.stop();
				}
				if (sineInput.getText() != null && sineInput.getText().toString() != "") {
					try {
						double frequency = Double.parseDouble(sineInput.getText().toString());
						// The volume is copied here, so moving the seek bar has no effect on a
						// tone that is already playing.
						sineTone = new SineToneGenerator(frequency, volume);
						sineTone.start();
					} catch (Exception e) {
						Toast toast = Toast.makeText(AudioTestActivity.this, "请输入数据", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (sineTone != null) {
					sineTone.stop();
				}

				if (squareTone != null) {
					squareTone.stop();
				}
			}
		});
		volumeLabel = (TextView) findViewById(R.id.audiotest_current_volume);
		volumeLabel.setText("Power:" + volume);
		volumeSeekBar = (SeekBar) findViewById(R.id.audiotest_seekBar_volume_change);
		volumeSeekBar.setMax(100);
		volumeSeekBar.setProgress(volume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				volume = seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The label is refreshed only when the drag ends, while volume follows every
				// change.
				volumeLabel.setText("Power:" + volume);
			}

		});
	}

}
