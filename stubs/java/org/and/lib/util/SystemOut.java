// Stand-in for the org.and.lib helper library (not served): debug printing to standard output.
package org.and.lib.util;

public class SystemOut {

	public static void print(String msg) {
		System.out.println(msg);
	}
}
