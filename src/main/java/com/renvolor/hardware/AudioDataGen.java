package com.renvolor.hardware;

/**
 * Turns an IR pattern into the 16-bit stereo PCM that AudioToneGenerator plays through the audio
 * jack. The emitter on the jack has its two LEDs across the left and right channels, so each mark
 * is a tone at half the carrier frequency with the channels in opposite phase: every half period
 * lights one LED, which gives light pulses at the carrier frequency. Spaces are silence.
 */
public class AudioDataGen {
	public static final int SAMPLE_RATE = 44100;

	/**
	 * @param carrierHz carrier frequency of the IR signal in Hz
	 * @param amp peak-to-peak amplitude in 16-bit sample units; values above the 16-bit range clip
	 *            the tone towards a square wave, and 0 or less means full scale
	 * @param patternUs mark/space durations in microseconds, marks at even indexes; signs are ignored
	 * @param volume 0..100, scales the amplitude
	 * @param leadInMs silence in milliseconds played before the first mark
	 * @return interleaved left/right samples
	 */
	public short[] getStereoDataFromPattern(int carrierHz, int amp, int[] patternUs, int volume, int leadInMs) {
		if (patternUs == null) {
			return new short[0];
		}
		double peak = (amp > 0) ? amp / 2.0 : Short.MAX_VALUE;
		if (volume < 0) {
			volume = 0;
		} else if (volume > 100) {
			volume = 100;
		}
		peak = peak * volume / 100.0;
		double toneHz = carrierHz / 2.0;

		long totalUs = Math.max(0, leadInMs) * 1000L;
		for (int i = 0; i < patternUs.length; i++) {
			totalUs += Math.abs((long) patternUs[i]);
		}
		int frames = (int) (totalUs * SAMPLE_RATE / 1000000L);
		short[] data = new short[frames * 2];

		long startUs = Math.max(0, leadInMs) * 1000L;
		for (int i = 0; i < patternUs.length; i++) {
			long lengthUs = Math.abs((long) patternUs[i]);
			int first = (int) (startUs * SAMPLE_RATE / 1000000L);
			int last = (int) ((startUs + lengthUs) * SAMPLE_RATE / 1000000L);
			if (i % 2 == 0) {
				for (int f = first; f < last && f < frames; f++) {
					// Phase taken at the middle of the sample, restarting with each mark.
					double angle = (2.0 * (f - first) + 1) * Math.PI * toneHz / SAMPLE_RATE;
					short left = clip(peak * Math.sin(angle));
					data[f * 2] = left;
					data[f * 2 + 1] = (short) -left;
				}
			}
			startUs += lengthUs;
		}
		return data;
	}

	private static short clip(double value) {
		if (value > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		}
		if (value < -Short.MAX_VALUE) {
			return -Short.MAX_VALUE;
		}
		return (short) Math.round(value);
	}
}
