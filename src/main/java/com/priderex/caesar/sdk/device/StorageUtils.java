package com.priderex.caesar.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Values kept in a JSON file on external storage, one file per sdk type, so that they outlive the
 * app's own data.
 */
public final class StorageUtils {
	private StorageUtils() {
	}

	private static File storeFile(int sdkType) {
		return new File(Environment.getExternalStorageDirectory(), ".priderex" + File.separator + "did_" + sdkType + ".json");
	}

	private static synchronized JSONObject readStore(int sdkType) {
		File file = storeFile(sdkType);
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			return new JSONObject(new String(bytes, "UTF-8"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static String getValue(String key, int sdkType) {
		return readStore(sdkType).optString(key, null);
	}

	public static Map readValues(List keys, int sdkType) {
		JSONObject store = readStore(sdkType);
		Map values = new HashMap();
		for (Object key : keys) {
			values.put(key, store.optString((String) key, null));
		}
		return values;
	}

	/**
	 * The stored values of the sdk type with the given ones put over them.
	 */
	public static JSONObject toJson(Map params, int sdkType) {
		JSONObject json = readStore(sdkType);
		try {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				json.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		} catch (Exception e) {
		}
		return json;
	}

	public static synchronized void writeValues(Map params, int sdkType) {
		File file = storeFile(sdkType);
		file.getParentFile().mkdirs();
		String json = toJson(params, sdkType).toString();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.getBytes("UTF-8"));
		} catch (Exception e) {
		}
	}

	/**
	 * The fields that identify this device, which isDeviceInfoChanged compares with the stored ones.
	 */
	public static Map readDeviceInfo(Context context) {
		Map info = new HashMap();
		info.put("app_type", "android");
		info.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		info.put("brand", Build.BRAND);
		info.put("manufacturer", Build.MANUFACTURER);
		info.put("model", Build.MODEL);
		info.put("device", Build.DEVICE);
		info.put("os_version", Build.VERSION.RELEASE);
		return info;
	}
}
