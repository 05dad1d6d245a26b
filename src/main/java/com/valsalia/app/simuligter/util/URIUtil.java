package com.valsalia.app.simuligter.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class URIUtil {
	public static final String TAG = "URIUtil";

	public static void copyStream(InputStream inS, OutputStream outS) throws IOException
	{
		byte[] buf = new byte[8192];
		int count;
		// read returns -1 at end of stream, and a count of zero simply writes nothing. Neither
		// stream is closed here.
		while ((count = inS.read(buf)) > -1) {
			outS.write(buf, 0, count);
		}
	}

	/**
	 * opens "res:type/name" resources and "file://path" or "file://zipfile!entry" files
	 */
	public static Object openUri(Context context, String uri)
	{
		if (uri.toLowerCase().startsWith("res:")) {
			int afterType = uri.indexOf('/');
			// The type runs from index 4 up to the first slash, so "res:raw/intro" gives type raw
			// and name intro; the URI must contain that slash.
			String type = uri.substring(4, afterType);
			String name = uri.substring(afterType + 1);
			try {
				Class<?> RIDclass = Class.forName("com.valsalia.app.simuligter.R$" + type);
				Field fid = RIDclass.getField(name);
				int id = fid.getInt(null);
				// Any other type, such as string, falls through to the final return null.
				if (type.equals("drawable") || type.equals("raw")) {
					return context.getResources().openRawResource(id);
				}
				if (type.equals("xml")) {
					return context.getResources().getXml(id);
				}
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "error", e);
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "error", e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "error", e);
			}
		}
		else if (uri.toLowerCase().startsWith("file://")) {
			ZipInputStream inS;
			// The search starts at index 7 to skip the scheme, and a "!" separates the zip path
			// from the entry name.
			int i = uri.indexOf('!', 7);
			if (i > 0) {
				String name, zipname = uri.substring(7, i);
				name = uri.substring(i + 1);
				try {
					inS = new ZipInputStream(new FileInputStream(zipname));
					try {
						ZipEntry e;
						// Entries are scanned in order and the first exact name match wins. When
						// none matches, the loop ends, finally closes the zip, and the method
						// returns null.
						while ((e = inS.getNextEntry()) != null) {
							if (e.getName().equals(name)) {
								// The entry is copied into memory, so the zip can be closed in
								// finally before the stream is returned. Its size is -1 when it
								// follows the data; the buffer then grows as it is filled.
								ByteArrayOutputStream outS = new ByteArrayOutputStream((int) Math.max(e.getSize(), 0));
								copyStream(inS, outS);
								return new ByteArrayInputStream(outS.toByteArray());
							}
						}
					}
					finally {
						inS.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "error", e);
					return null;
				}
			}
			else {
				try {
					// The returned stream belongs to the caller, who must close it.
					return new FileInputStream(uri.substring(7));
				} catch (IOException e) {
					Log.e(TAG, "error", e);
					return null;
				}
			}
		} else {
			Log.e(TAG, "unknown uri: " + uri);
			return null;
		}
		return null;
	}
}
