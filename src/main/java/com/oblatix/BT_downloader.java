package com.oblatix;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL on the caller's thread (the screens run it on a worker) and saves the body
 * into a cache file. A failure is logged and the cache file is left as it was.
 */
public class BT_downloader {

	private String downloadURL = "";
	private String saveAsFileName = "";

	public BT_downloader(String theURL) {
		this.downloadURL = theURL;
	}

	public void setSaveAsFileName(String theFileName) {
		this.saveAsFileName = theFileName;
	}

	public void downloadTextData() {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(downloadURL).openConnection();
			// 15 s to connect and 30 s to read. Past either limit the catch runs and the cache
			// file stays as it was.
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(30000);
			String body = BT_fileManager.readStream(urlConnection.getInputStream());
			// Saved only after the whole body is read, so a broken download never replaces the
			// cached file.
			BT_fileManager.saveTextFileToCache(body, saveAsFileName);
			BT_debugger.showIt("BT_downloader: saved " + body.length() + " characters as " + saveAsFileName);
		} catch (Exception e) {
			BT_debugger.showIt("BT_downloader: downloadTextData EXCEPTION " + saveAsFileName + ": " + e.toString());
		} finally {
			if (urlConnection != null) {
				// Runs on success and failure alike and releases the connection.
				urlConnection.disconnect();
			}
		}
	}
}
