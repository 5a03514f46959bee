/*
 * Plays a continuous stereo 16-bit sine tone at 44100 Hz. start launches a PlaybackThread that
 * fills one sample buffer and writes it to the AudioTrack over and over until stop clears the
 * playing flag. The thread then flushes, stops and releases the track, so an instance cannot be
 * started again and callers build a new one.
 */
package com.renvolor.test;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SineToneGenerator {

	private AudioTrack audioTrack;
	private int sampleRate = 44100;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private double frequency = 0;
	private int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
	private volatile boolean playing;
	private PlaybackThread playbackThread;
	short[] samples;
	private int volume;

	@SuppressLint("NewApi")
	public SineToneGenerator(double frequency, int volue) {
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		this.frequency = frequency;
		this.volume = volue;
	}

	public void start() {
		audioTrack.play();
		playing = true;
		playbackThread = new PlaybackThread();
		playbackThread.start();
	}

	public void stop() {
		playing = false;
	}

	class PlaybackThread extends Thread {
		@Override
		public void run() {
			fillBuffer();
			while (playing) {
				audioTrack.play();
				audioTrack.write(samples, 0, samples.length);
			}
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
		}

		private void fillBuffer() {
			// Holds bufferSize * 10 frames, each made of one left and one right short.
			samples = new short[bufferSize * 20];

			// Left and right channels are in opposite phase
			for (int i = 0; i < bufferSize * 10; i++) {
				// The phase is taken at half-sample offsets, i + 0.5, and the amplitude is scaled
				// by volume/100, so a volume of 90 gives a peak near 29490.
				double angle = (2.0 * i + 1) * Math.PI * frequency / sampleRate;
				samples[i * 2] = (short) (Short.MAX_VALUE * Math.sin(angle) * volume / 100.0);
				samples[i * 2 + 1] = (short) (Short.MAX_VALUE * Math.sin(angle + Math.PI) * volume / 100.0);
			}
		}
	}
}
