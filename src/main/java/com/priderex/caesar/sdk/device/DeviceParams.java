/*
 * Thin static facade over StorageUtils for reading, converting and saving device parameters. Its
 * only logic of its own is that saving happens only when this process holds READ_EXTERNAL_STORAGE.
 */
package com.priderex.caesar.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备参数管理类，参数的提取，存储
 */
public final class DeviceParams {

	public static String uuidKey = "uuid";
	public static String deviceIdKey = "deviceId";

	public static String resolveValue(String key, int sdkType) {
		return StorageUtils.getValue(key, sdkType);
	}

	public static Map collectDeviceInfo(Context context) {
		return StorageUtils.readDeviceInfo(context);
	}

	public static Map collectParams(List keyList, int type) {
		return StorageUtils.readValues(keyList, type);
	}

	public static JSONObject buildJsonParams(Map params, int sdkType) {
		return StorageUtils.toJson(params, sdkType);
	}

	/**
	 * Without that permission the call does nothing and reports nothing, so the caller cannot tell
	 * whether data was saved.
	 */
	public static void saveDeviceInfoIfPermitted(Context context, Map params, int sdkType) {
		if (context.checkPermission("android.permission.READ_EXTERNAL_STORAGE", Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
			StorageUtils.writeValues(params, sdkType);
		}
	}
}
