package com.valsalia.app.simuligter.util;

import java.io.File;

public class FileUtil {
	public static void purge(File dir) {
		if (dir.exists()) {
			if (dir.isDirectory()) {
				// Children go first because File.delete does not remove a non-empty directory.
				for (File file : dir.listFiles()) {
					purge(file);
				}
			}
			dir.delete();
		}
	}
}
