package com.valsalia.app.simuligter.util;

import java.io.File;

public class FileUtil {
	public static void purge(File dir) {
		if (dir.exists()) {
			if (dir.isDirectory()) {
				// Children go first because File.delete does not remove a non-empty directory.
				// A directory that cannot be listed gives null: then only its delete is tried.
				File[] files = dir.listFiles();
				for (File file : files != null ? files : new File[0]) {
					purge(file);
				}
			}
			dir.delete();
		}
	}
}
