package com.renvolor.testutil;

import com.renvolor.data.remote.HttpRequestTask;

import backend.ReplacementServer;

/** Starts the backend replacement once per test JVM and points the app's addresses at it. */
public final class TestBackend {
	private static ReplacementServer server;

	private TestBackend() {
	}

	public static synchronized ReplacementServer get() {
		if (server == null) {
			try {
				server = ReplacementServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty(HttpRequestTask.BACKEND_PROPERTY, server.baseUrl());
		}
		return server;
	}
}
