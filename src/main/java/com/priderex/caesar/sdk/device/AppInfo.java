package com.priderex.caesar.sdk.device;

import org.json.JSONException;
import org.json.JSONObject;

import com.priderex.caesar.sdk.util.log.DebugLog;

public class AppInfo {
	@SuppressWarnings("unused")
	private static final String TAG = AppInfo.class.getSimpleName();
	// json key
	private static String KEY_PACKAGE_NAME = "apn";
	/**
	 * These short keys are the field names in the toJson output, so renaming one changes what
	 * readers of that JSON receive.
	 */
	private static String KEY_APP_NAME = "an";
	private static String KEY_FIRST_INSTALL_TIME = "it";
	private static String KEY_LAST_UPDATE_TIME = "lut";
	private static String KEY_LAST_MODIFIED = "lmt";
	private static String KEY_VERSION_NAME = "avn";
	// app package name
	private String packageName;
	// first install time
	private long firstInstallTime;
	// last update time
	private long lastUpdateTime;
	private long lastModified; // app package file last modified time
	private String fileHash; // file hash code
	private String versionName; // app version name
	private String appName; // app name
	private String signature;

	public final String getSignature() {
		return this.signature;
	}

	/**
	 * The time, package-name, app-name and last-modified setters are protected, so only this
	 * package or subclasses can set them; signature, version name and hash setters are public.
	 */
	protected final void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	public final void setSignature(String signature) {
		this.signature = signature;
	}

	public final String getVersionName() {
		return this.versionName;
	}

	protected final void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public final void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public final String getAppName() {
		return this.appName;
	}

	protected final void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	protected final void setAppName(String appName) {
		this.appName = appName;
	}

	public final String getPackageName() {
		return this.packageName;
	}

	protected final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final long getFirstInstallTime() {
		return this.firstInstallTime;
	}

	public final void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public final long getLastUpdateTime() {
		return this.lastUpdateTime;
	}

	public final long getLastModified() {
		return this.lastModified;
	}

	public final String getFileHash() {
		return this.fileHash;
	}

	/**
	 * Only package name, both install times, version name, app name and lastModified are written;
	 * fileHash and signature never appear. A null string field leaves its key out. On
	 * JSONException the object built so far is still returned.
	 */
	public final JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_PACKAGE_NAME, this.packageName);
			obj.put(KEY_FIRST_INSTALL_TIME, this.firstInstallTime);
			obj.put(KEY_LAST_UPDATE_TIME, this.lastUpdateTime);
			obj.put(KEY_VERSION_NAME, this.versionName);
			obj.put(KEY_APP_NAME, this.appName);
			obj.put(KEY_LAST_MODIFIED, this.lastModified);
		} catch (JSONException e) {
			DebugLog.logError();
		}
		return obj;
	}
}
