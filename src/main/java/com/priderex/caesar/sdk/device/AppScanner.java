package com.priderex.caesar.sdk.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.priderex.caesar.sdk.util.FileHasher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.priderex.caesar.sdk.util.log.DebugLog;

public final class AppScanner {
	@SuppressWarnings("unused")
	private static final String TAG = AppScanner.class.getSimpleName();
	private Context context;
	private PackageManager packageManager;

	public AppScanner(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	/**
	 * Array index i follows list order; a null list or null element throws NullPointerException.
	 */
	public static JSONArray toJsonArray(List<AppInfo> list) {
		JSONArray jArray = new JSONArray();
		int length = list.size();
		AppInfo a;
		JSONObject obj;
		for (int i = 0; i < length; i++) {
			a = list.get(i);
			obj = a.toJson();
			try {
				jArray.put(i, obj);
			} catch (JSONException e) {
				DebugLog.logError();
			}
		}
		return jArray;
	}

	/**
	 * Only preinstalled packages that were never updated return true; user apps and updated
	 * system apps are kept.
	 */
	private static boolean isSystemApp(ApplicationInfo appInfo) {
		if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)// system app that has not been updated
				return true;
		return false;
	}

	/**
	 * Get all installed apps, leaving out system apps that have not been updated.
	 */
	public final List<AppInfo> getInstalledApps() {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		PackageInfo packageInfo;
		// Flags 0 asks for no extra package data, so each signature is fetched by a separate call
		// below.
		List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
		AppInfo a; // save app info
		ApplicationInfo appInfo; // for getting App name, App application
		File file; // for getting App file info
		for (int i = 0; i < packageInfoList.size(); ++i) {
			packageInfo = packageInfoList.get(i);
			a = new AppInfo();

			String packageName = packageInfo.packageName;
			String versionName = packageInfo.versionName;
			appInfo = packageInfo.applicationInfo;

			if (isSystemApp(appInfo)) {
				continue;
			}

			String appName = appInfo.loadLabel(packageManager).toString();

			String appFile = appInfo.sourceDir;
			long firstInstallTime = packageInfo.firstInstallTime;
			long lastUpdateTime = packageInfo.lastUpdateTime;
			file = new File(appFile);
			// File.lastModified returns 0 when the file is missing or unreadable.
			long lastModified = file.lastModified();
			a.setFirstInstallTime(firstInstallTime);
			a.setLastUpdateTime(lastUpdateTime);
			a.setLastModified(lastModified);
			a.setFileHash(FileHasher.hashFile(appFile));

			a.setPackageName(packageName);
			a.setAppName(appName);
			a.setVersionName(versionName);
			String signature = CommonUtils.getPackageSignature(context, packageName);
			a.setSignature(signature);
			appList.add(a);
		}
		return appList;
	}

	/**
	 * Lighter variant with no file hash or signature. When all is false it keeps at most three
	 * packages; skipped system apps do not count toward the three.
	 */
	public final List<AppInfo> getSampleInstalledApps(boolean all) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
		AppInfo a; // save app info
		ApplicationInfo appInfo; // for getting App name, App application
		int count = 0;
		for (PackageInfo packageInfo : packageInfoList) {
			// The limit is checked at the top of the loop, so it exits when the next package comes
			// up after the third one was kept.
			if (!all && count >= 3) {
				break;
			} 
			a = new AppInfo();

			String packageName = packageInfo.packageName;
			long firstInstallTime = packageInfo.firstInstallTime;
			long lastUpdateTime = packageInfo.lastUpdateTime;
			String versionName = packageInfo.versionName;
			appInfo = packageInfo.applicationInfo;

			if (isSystemApp(appInfo)) {
				continue;
			}

			String appName = appInfo.loadLabel(packageManager).toString();

			String appFile = appInfo.sourceDir;

			File file = new File(appFile);
			long lastModified = file.lastModified();
			
			a.setPackageName(packageName);
			a.setAppName(appName);
			a.setFirstInstallTime(firstInstallTime);
			a.setLastUpdateTime(lastUpdateTime);
			a.setLastModified(lastModified);
			// An empty string keeps the "avn" key in toJson, where null would drop it.
			a.setVersionName(versionName == null ? "" : versionName);
			appList.add(a);
			count++;
		}
		return appList;
	}
}
