/*
 * Runs the three test groups of a new TvTestSuite in order, first to third, and ignores args.
 */
package com.renvolor.test;

import com.renvolor.tv.TvTestSuite;

import java.io.IOException;

public class TvTestRunner {
	public static void runTvTests(String[] args) throws IOException {
		TvTestSuite tmp = new TvTestSuite();

		tmp.runFirstTests();
		tmp.runSecondTests();
		tmp.runThirdTests();
	}
}
