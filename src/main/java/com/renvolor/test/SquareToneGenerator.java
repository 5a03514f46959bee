/*
 * Streams a stereo 16-bit buffer at 44100 Hz in a loop on its own thread. The constructor already
 * starts the AudioTrack, start4 spawns the writer, and stop ends the loop. The track is then
 * flushed, stopped and released, so each instance plays only once.
 */
package com.renvolor.test;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SquareToneGenerator {

	private AudioTrack audioTrack;

	private int sampleRate = 44100;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
	private volatile boolean playing;
	private short[] samples;
	private short highLevel = Short.MAX_VALUE;
	private short lowLevel = Short.MIN_VALUE;
	private double frequency;

	@SuppressLint("NewApi")
	public SquareToneGenerator(double frequency) {
		/* 所有初始化放在类的构造函数里面做 */
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		this.frequency = frequency;
		audioTrack.play();
	}

	public void start4() {
		playing = true;
		new Thread(new SquareWaveTask()).start();
	}

	public void stop() {
		playing = false;
	}

	class SquareWaveTask implements Runnable {
		@Override
		public void run() {
			fillSquareWave();
			while (playing) {
				audioTrack.play();
				audioTrack.write(samples, 0, samples.length);
			}
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
		}

		private void fillSquareWave() {
			// factor: 将所要输出的频率转换到1000000的基准频率上
			double factor = 1000000.0 / sampleRate;
			// The frequency only sets the buffer length: at 1000 Hz, factor is about 22.68, and
			// 500 / 22.68 + 0.5 truncates to 22 frames, giving 88 shorts. The loop fills the first
			// 44, flipping both channels between highLevel and lowLevel on every frame, and the
			// last 44 stay zero.
			int bufferSize = (int) ((1000000 / (2 * frequency) / factor) + 0.5);
			samples = new short[bufferSize * 4];
			int count = 0;
			// 填充0~bufferSize-1范围的频率为1000000/sampleRate的方波
			for (int i = 0; i < 2 * bufferSize; i++) {
				if (count % 2 == 0 && i < 2 * bufferSize) {
					samples[i] = highLevel;
					samples[++i] = highLevel;
				} else if (count % 2 == 1 && i < 2 * bufferSize) {
					samples[i] = lowLevel;
					samples[++i] = lowLevel;
				} else if (i >= 2 * bufferSize) {
					samples[i] = 0;
				}
				count++;
			}
		}
	}
}
