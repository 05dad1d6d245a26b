/*
 * Finds the app's folder on external storage, creating it with a .nomedia marker the first time,
 * and reports a missing or unmounted medium through a checked exception.
 */
package com.valsalia.app.simuligter.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EnvironmentUtil {

	public static final String TAG = "iLightr.EnvironmentUtil";

	public static class NoExternalStorageException extends Exception {};

	/**
	 * Only the exact MEDIA_MOUNTED state counts, so a read-only mount gives false.
	 */
	public static boolean externalStorageMediaIsMounted() {
		boolean mediaIsMounted = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			mediaIsMounted = true;
		}
		return mediaIsMounted;
	}

	/** ensure that external memory is mounted and returns the path
	 * @throws	NoExternalStorageException	external storage not mounted
	 */
	public static String getExternalStoragePath() throws NoExternalStorageException {
		if (!externalStorageMediaIsMounted()) {
			throw new NoExternalStorageException();
		}		
		// The path ends with a separator, so callers can append file names directly.
		String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "ilightr" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
			if (file.exists()) {
				// keeps media scanners out of the folder
				File nomediaFile = new File(file, ".nomedia");
				if (!nomediaFile.exists()) {
					try {
						new FileOutputStream(nomediaFile).close();
					} catch (IOException e) {
						Log.e(TAG, "Could not touch .nomedia", e);
					}
				}
			}
		}
		// Checked again because mkdirs gives no exception on failure; a folder that still does not
		// exist is treated the same as absent storage.
		if (!file.exists()) {
			throw new NoExternalStorageException();
		}
		return path;
	}

}
