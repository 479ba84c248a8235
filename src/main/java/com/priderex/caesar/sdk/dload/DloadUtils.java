package com.priderex.caesar.sdk.dload;

import com.priderex.caesar.sdk.util.FileHasher;

import java.io.File;

public final class DloadUtils {
	private DloadUtils() {
	}

	/**
	 * True when the file exists and its MD5 is md5.
	 */
	public static boolean checkFileValid(String path, String md5) {
		return new File(path).isFile() && md5 != null && md5.equalsIgnoreCase(FileHasher.hashFile(path));
	}
}
