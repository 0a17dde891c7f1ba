package com.oblatix;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * "Cached" files live in the app's private files folder (getFilesDir), so the emergency contacts
 * and the last downloads stay until the app replaces them. Project files come from the assets.
 */
public class BT_fileManager {

	/**
	 * Every helper goes through the delegate's context, so it must be set before the first file
	 * call.
	 */
	private static Context context() {
		return cici_appDelegate.getContext();
	}

	public static boolean doesCachedFileExist(String fileName) {
		return new File(context().getFilesDir(), fileName).exists();
	}

	public static void saveTextFileToCache(String theData, String fileName) {
		try {
			// FileOutputStream replaces any earlier file of the same name.
			FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), fileName));
			// Written as UTF-8, the same encoding readStream decodes with.
			out.write(theData.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			BT_debugger.showIt("BT_fileManager: saveTextFileToCache EXCEPTION " + fileName + ": " + e.toString());
		}
	}

	// "" when the file is missing
	public static String readTextFileFromCache(String fileName) {
		try {
			return readStream(new FileInputStream(new File(context().getFilesDir(), fileName)));
		} catch (Exception e) {
			BT_debugger.showIt("BT_fileManager: readTextFileFromCache EXCEPTION " + fileName + ": " + e.toString());
			// Any failure comes back as "", not only a missing file, so callers cannot tell an
			// empty file from an error.
			return "";
		}
	}

	// folder "" means the top of the assets
	public static String readTextFileFromAssets(String folder, String fileName) {
		try {
			return readStream(context().getAssets().open(assetPath(folder, fileName)));
		} catch (Exception e) {
			BT_debugger.showIt("BT_fileManager: readTextFileFromAssets EXCEPTION " + fileName + ": " + e.toString());
			return "";
		}
	}

	public static boolean doesProjectAssetExist(String folder, String fileName) {
		try {
			// Existence is tested by opening the asset and closing it at once. Any failure counts
			// as absent.
			context().getAssets().open(assetPath(folder, fileName)).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// "perc_50.png" -> R.drawable.perc_50, null when there is no such drawable
	public static Drawable getDrawableByName(String fileName) {
		// Only the part after the last dot is cut: "icon.big.png" looks up "icon.big".
		String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
		int resId = context().getResources().getIdentifier(name, "drawable", context().getPackageName());
		// getIdentifier returns 0 when there is no match.
		if (resId == 0) {
			BT_debugger.showIt("BT_fileManager: getDrawableByName NOT FOUND " + fileName);
			return null;
		}
		return context().getDrawable(resId);
	}

	private static String assetPath(String folder, String fileName) {
		// Asset paths use "/": folder "img" and file "a.png" give "img/a.png".
		return folder.length() > 0 ? folder + "/" + fileName : fileName;
	}

	// reads the whole stream as UTF-8 text and closes it
	static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Decoded once over all the bytes, so a multi-byte character split between two reads still
		// comes out whole.
		return out.toString("UTF-8");
	}
}
