/*
 * Desktop-side helper that rewrites dp values in every layout XML file of a directory into
 * @dimen/dp_ references. Each file is streamed line by line into a scratch file, tmp.lmx, in the
 * working directory, which deleteFile recreates first. copyFile then copies the result back over
 * the original. transferPrcDbToBpDb runs the conversion on the fixed layoutDir and ignores its
 * arguments.
 */
package com.renvolor.test;

import android.annotation.SuppressLint;

import com.renvolor.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/*
 * Rewrites dp values in the layout XML files into "@dimen/dp_" references.
 */

public class DpResourceConverter {
	static String layoutDir = "D:\\remote\\workspace\\control_dev\\res\\layout\\";

	/**
	 * This does more than delete: any existing file is removed, then FileUtils.createFile is called
	 * on the path. Errors are printed, not thrown.
	 */
	public static void deleteFile(String path) {
		try {
			File f = new File(path);
			if (f.exists()) {
				f.delete();
			}

			FileUtils.createFile(f);
		} catch (Exception e) {
			System.out.println("Error create file : " + path);
		}
	}

	/**
	 * Copies bytes in 1444-byte chunks, overwriting the destination; a missing source returns
	 * without touching it, and any I/O error is only printed.
	 */
	public static void copyFile(String srcFile, String dstFile) {
		try {
			InputStream src = null;
			FileOutputStream dst = null;

			File f = new File(srcFile);
			if (!f.exists())
				return;

			src = new FileInputStream(srcFile);
			dst = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1444];
			for (;;) {
				int copied = src.read(buffer);
				if (copied == -1)
					break;
				dst.write(buffer, 0, copied);
			}
			dst.close();
			src.close();

		} catch (Exception e0) {
			System.out.println("exception");
			e0.printStackTrace();
		}
	}

	@SuppressLint("Assert")
	public static void convertDpToDimen(String dir) throws IOException {
		File files[] = (new File(dir)).listFiles();
		if (files == null)
			throw new IOException("Cannot list directory : " + dir);
		for (int k = 0; k < files.length; ++k) {
			if (!files[k].isFile() || !files[k].getName().endsWith(".xml"))
				continue;

			System.out.println("Now processing XML file : " + files[k].getAbsolutePath());

			// The scratch file is recreated before each XML file, so the append-mode writer below
			// starts from an empty file.
			deleteFile("tmp.lmx");
			File temp = new File("tmp.lmx");

			Writer fw = new OutputStreamWriter(new FileOutputStream("tmp.lmx", true), "UTF-8");
			BufferedReader fr = null;

			try {
				fr = new BufferedReader(new InputStreamReader(new FileInputStream(files[k]), "UTF-8"));

				for (;;) {
					String s = fr.readLine();
					if (s == null)
						break;

					boolean bChanged = false;
					// a line, like android:layout_height="650dp"
					// need to translate into android:layout_height="@dimen/dp_650"
					if (s.indexOf("dp\"") != -1) {
						System.out.println(s);

						// The line is split at the first '=' only, and only the first quoted
						// value is rewritten, so the rest of the line is written back.
						String[] strings = s.split("=", 2); // to get android:layout_height
						String value = strings[1];

						int first = value.indexOf('\"');
						int last = value.indexOf('\"', first + 1);
						if (last > first) {
							String quoted = value.substring(first + 1, last);
							// Example: android:layout_height="650dp" splits into
							// android:layout_height and "650dp"; the quotes sit at 0 and 6, so
							// quoted is 650dp, and dp is found at index 3, which equals 5 - 2, so
							// the line becomes android:layout_height="@dimen/dp_650".
							if (quoted.indexOf("dp") == quoted.length() - 2) {
								String number = quoted.substring(0, quoted.length() - 2);
								System.out.println(number);

								String t = strings[0] + "=" + value.substring(0, first + 1) + // android:layout_height=
										"@dimen/dp_" + number + value.substring(last, value.length()) + '\n';
								fw.write(t);

								bChanged = true;
							}
						}
					}

					// readLine strips line endings, so every line is written back with a plain \n,
					// whatever ending the source used.
					if (!bChanged) {
						// Write original line
						fw.write(s + '\n');
					}
				}
				if (fw != null)
					fw.close();

				fr.close();

				// The original is overwritten only after the whole file has been read and written;
				// an exception skips this copy and leaves the original unchanged.
				copyFile("tmp.lmx", files[k].getAbsolutePath());

			} catch (Exception e) {
				System.out.println("Error : in the ProcessXml proc");
				e.printStackTrace();
			} finally {
				fw.close();
				if (fr != null)
					fr.close();
			}
		}
	}

	/**
	 * Maps '0' to '9' to their values and any other character to -1.
	 */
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

	/**
	 * Reads an optional leading + or - followed by decimal digits, so "-15" gives -15 and "+7"
	 * gives 7. Any other character returns -1, which is also what "-1" yields, and an empty string
	 * gives 0. Large inputs wrap around silently in int arithmetic.
	 */
	private static int parseSignedInt(String str) {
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

	public static void transferPrcDbToBpDb(String[] args) throws IOException {
		System.out.println("---------- Begin transfer PRC_DB into BP_DB ----------");
		convertDpToDimen(layoutDir);
		System.out.println("---------- End transfer PRC_DB into BP_DB ----------");
	}
}
