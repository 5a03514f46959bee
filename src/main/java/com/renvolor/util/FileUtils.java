package com.renvolor.util;

import java.io.File;
import java.io.IOException;

/**
 * File system helpers used by the desktop conversion tools.
 */
public class FileUtils {

	/**
	 * Creates the directory and any missing parents; an existing directory is left as is.
	 */
	public static boolean createDirectory(File dir) {
		if (dir.isDirectory()) {
			return true;
		}
		return dir.mkdirs();
	}

	/**
	 * Creates an empty file, and its parent directories when they are missing. Returns false
	 * when the file already exists.
	 */
	public static boolean createFile(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			createDirectory(parent);
		}
		return file.createNewFile();
	}
}
