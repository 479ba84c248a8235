package com.priderex.caesar.sdk.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class FileHasher {
	private FileHasher() {
	}

	/**
	 * Hex MD5 of the file's bytes, or null when it can't be read.
	 */
	public static String hashFile(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md5.update(buffer, 0, n);
			}
			return toHex(md5.digest());
		} catch (Exception e) {
			return null;
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
