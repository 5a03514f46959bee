package com.renvolor.settings;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/** The audio track: keeps the first block of samples written since the last take (what the jack plays). */
@Implements(AudioTrack.class)
public class ShadowTrack extends ShadowAudioTrack {
	static volatile short[] last;

	@Implementation
	protected int write(short[] data, int offset, int size) {
		if (last == null)
			last = Arrays.copyOfRange(data, offset, offset + size);
		return size;
	}

	/** Waits for a block (a player thread writes it), takes it and clears it; null if none came. */
	static short[] take() throws InterruptedException {
		for (int i = 0; i < 100 && last == null; i++)
			Thread.sleep(20);
		short[] pcm = last;
		last = null;
		return pcm;
	}

	static int peak(short[] pcm) {
		int max = 0;
		for (short s : pcm)
			max = Math.max(max, Math.abs(s));
		return max;
	}
}
