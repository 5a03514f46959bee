/*
 * Desktop-side check that the native IrDataGen pattern generator reproduces expected IR patterns
 * stored in .txt files. checkDirectory feeds each .txt file in a folder to checkFile, which reads
 * the Device, Brand and Model headers. After the Button's counts line, checkFile alternates
 * between a line naming a protocol and key code, from which a pattern is generated, and a line of
 * expected comma-separated values, which checkPattern compares against that pattern. Mismatches
 * are printed and counted as failures, and malformed files throw.
 */
package com.renvolor.test;

import com.renvolor.hardware.IrDataGen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class IrPatternChecker {
	static {
		// IrDataGen's native methods live in this library; in the app IrController loads it.
		System.loadLibrary("PatternGen");
	}

	public static void runAllTests(String[] args) {
		try {
			String path = "D:\\workspace\\data\\encoding_test\\unsupported";
			checkDirectory(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// check pattern equivalence
	static boolean checkPattern(int[] patLeft, int[] patRight) {
		// patLeft is the expected pattern and patRight the generated one. The generated pattern
		// may be longer, and its extra entries are ignored; for example, expected [9000, 4500,
		// 560, 100] matches generated [9000, 4500, 560, 200, 7], because the last expected entry
		// is skipped too. An empty expected pattern always passes.
		boolean ok = false;

		// Length of the left one should be same or no more than the right
		// one.
		if (patLeft.length > patRight.length) {
			System.out.println("Pattern equivalence checking failed");
			System.out.printf("Golden__length = %d : ", patLeft.length);
			for (int i = 0; i < patLeft.length; i++) {
				System.out.printf("%d, ", patLeft[i]);
			}
			System.out.printf("\n");

			System.out.printf("Checked_length = %d : ", patRight.length);
			for (int i = 0; i < patRight.length; i++) {
				System.out.printf("%d, ", patRight[i]);
			}
			System.out.printf("\n");

			return ok;
		}

		// The last entry is not compared.
		for (int i = 0; i < patLeft.length - 1; i++) {
			if (patLeft[i] != patRight[i]) {
				System.out.println("Pattern equivalence checking failed\n");
				System.out.printf("i = %d %d => %d\n", i, patLeft[i], patRight[i]);

				for (int j = 0; j < patLeft.length; j++) {
					System.out.printf("%d, ", patLeft[j]);
				}
				System.out.printf("\n");

				for (int j = 0; j < patRight.length; j++) {
					System.out.printf("%d, ", patRight[j]);
				}
				System.out.printf("\n");

				return ok;
			}
		}

		return true;
	}

	//
	// Test the pattern equivalence of all the files in the directory
	// Return true if pattern equivalence checking succeeds for all of them.
	//
	private static boolean checkDirectory(String currPath) throws Exception {
		File files[] = (new File(currPath)).listFiles();
		boolean ok = true;

		// A failing file does not stop the scan, so every .txt file is reported, but an exception
		// from checkFile ends the whole run.
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isFile()) {
				if (files[i].getName().endsWith(".txt")) {
					if (!checkFile(files[i])) {
						ok = false;
						System.out.printf("Pattern equivalence checking failed for file %s\n\n",
								files[i].getName());
					} else {
						System.out.printf(
								"Pattern equivalence checking succeeeded for file %s\n\n",
								files[i].getName());
					}
				}
			}
		}

		return ok;
	}

	//
	// Test the pattern equivalence for certain file
	// Return true if ok.
	//
	private static boolean checkFile(File file) throws Exception {
		IrDataGen irDataGen = new IrDataGen();

		irDataGen.setPostProcess(false);

		BufferedReader patReader = new BufferedReader(new FileReader(file));

		boolean bComparePattern = true;
		String deviceType = null;
		String brand = null;
		String model = null;

		// Read data line by line
		boolean dataReady = false;
		boolean readyToWrite = false; // ready to write
		int[] dataGen = null;

		try {
		while (true) {
			String str = patReader.readLine();
			if (str == null) {
				break;
			}

			if (str.isEmpty()) {
				continue;
			}

			// Lines with no '=' are skipped, and header keys are matched on any line, not only
			// before the button section.
			String[] strList = str.split("=");
			if (strList.length < 2) {
				continue;
			}

			if (strList[0].trim().equals("Device")) {
				deviceType = strList[1].trim();
			}

			if (strList[0].trim().equals("Brand")) {
				brand = strList[1].trim();
			}

			if (strList[0].trim().equals("Model")) {
				model = strList[1].trim();
			}

			if (strList[0].trim().equals("Button's counts")) {
				readyToWrite = true;
				continue;
			}

			if (readyToWrite) {
				// The key side of each button line must hold exactly one comma; otherwise the file
				// is rejected.
				String[] buttonList = strList[0].split(",");
				if (buttonList.length != 2) {
					patReader.close();
					throw new Exception("parse error : " + file.getName());
				}

				// dataReady alternates the lines: false means this line names the protocol and key
				// code, and true means it holds the expected pattern for the pattern just
				// generated.
				if (!dataReady) {
					// generate pattern for certain protocol + keyCode combination
					String[] keyCodeList = strList[1].split(" ");
					if (keyCodeList.length < 2) {
						patReader.close();
						throw new Exception("parse error : " + file.getName());
					}

					// The first space-separated token is the protocol and the rest are rejoined
					// with single spaces, so a value of NEC 1 2 gives protocol NEC and key code 1
					// 2.
					String protocol = keyCodeList[0].trim();
					String keyCode = keyCodeList[1];
					for (int i = 2; i < keyCodeList.length; i++) {
						keyCode += " ";
						keyCode += keyCodeList[i];
					}

					irDataGen.generatePattern(protocol, keyCode);

					dataGen = irDataGen.getPatterns();
					dataReady = true;

				} else {
					// compare pattern

					String[] pat = strList[1].split(",");
					if (pat.length < 2) {
						patReader.close();
						throw new Exception("parse error : " + file.getName());
					}

					dataReady = false;

					// read in expected data

					int[] data = new int[pat.length];
					// Tokens go through parseSignedInt, so "+9000,-4500" becomes 9000 and -4500,
					// while a token containing a space or any other non-digit becomes -1.
					for (int i = 0; i < pat.length; i++) {
						data[i] = parseSignedInt(pat[i]);
					}

					if (!checkPattern(data, dataGen)) {
						System.out.printf("%s\n", str);
						bComparePattern = false;
					}
				}
			}
		}

		} finally {
			patReader.close();
		}

		// The header check runs only after the whole file is read, so a file missing Device, Brand
		// or Model throws even if all its patterns matched.
		if ((deviceType == null) || (brand == null) || (model == null)) {
			throw new Exception("parse error : " + file.getName());
		}

		return bComparePattern;
	}

	private static int digitValue(char c) {
		int value = 0;
		switch (c) {
		case '0':
			value = 0;
			break;
		case '1':
			value = 1;
			break;
		case '2':
			value = 2;
			break;
		case '3':
			value = 3;
			break;
		case '4':
			value = 4;
			break;
		case '5':
			value = 5;
			break;
		case '6':
			value = 6;
			break;
		case '7':
			value = 7;
			break;
		case '8':
			value = 8;
			break;
		case '9':
			value = 9;
			break;
		default:
			value = -1;
		}
		return value;

	}

	//
	// Parse a string into a signed integer value, like "+1500"
	//
	private static int parseSignedInt(String str) {
		// Follows the same rules as the converter's parser: a sign is allowed only at index 0, any
		// non-digit returns -1, and an empty string gives 0.
		int value = 0;
		int signFactor = 1; // positive by default
		int error = -1;

		for (int i = 0; i < str.length(); i++) {
			if ((i == 0) && (str.charAt(i) == '+')) {
				// skip
			} else if ((i == 0) && (str.charAt(i) == '-')) {
				signFactor = -1;
			} else {
				int t = digitValue(str.charAt(i));
				if ((t < 0) || (t > 9)) {
					return error;
				}

				value = value * 10 + t;
			}
		}
		return signFactor * value;
	}
}
