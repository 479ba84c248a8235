package com.priderex.caesar.sdk.dload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file over HTTP.
 */
public final class DownloadHelper {
	/**
	 * GETs url into dir/fileName; 0 on success, -1 when the request or the write failed.
	 */
	public int downFile(String url, String dir, String fileName) {
		File folder = new File(dir);
		folder.mkdirs();
		File part = new File(folder, fileName + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			return part.renameTo(new File(folder, fileName)) ? 0 : -1;
		} catch (Exception e) {
			part.delete();
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
