package com.renvolor.testutil;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's IR emitter (a device: Robolectric publishes no consumer_ir service):
 * ConsumerIrManager reports an emitter and records each transmitted pattern with its carrier.
 * Installed for every test and the start through robolectric.properties; Robolectric doesn't reset
 * shadows named there, so a test that counts patterns calls reset() first.
 */
@Implements(ConsumerIrManager.class)
public class ShadowConsumerIr {
	public static volatile boolean emitter = true;
	public static final List<Integer> frequencies = new CopyOnWriteArrayList<Integer>();
	public static final List<int[]> patterns = new CopyOnWriteArrayList<int[]>();

	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected boolean hasIrEmitter() {
		return emitter;
	}

	@Implementation
	protected void transmit(int carrierFrequency, int[] pattern) {
		frequencies.add(carrierFrequency);
		patterns.add(pattern.clone());
	}

	public static void reset() {
		emitter = true;
		frequencies.clear();
		patterns.clear();
	}
}
