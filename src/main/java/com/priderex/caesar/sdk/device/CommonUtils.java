package com.priderex.caesar.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.priderex.caesar.sdk.util.FileHasher;

import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The app's saved SDK values, and the cipher the did server speaks.
 */
public class CommonUtils {
	private static final String PREFS = "priderex_sdk";
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_APP_KEY = "app_key";
	private static final String KEY_DID_URL = "did_url";
	private static final String KEY_SESSION_ID = "session_id";
	private static final String KEY_APP_INTERVAL = "app_interval";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_DID = "did";
	/**
	 * The did server's shared AES key; both sides use AES/ECB/PKCS5Padding and Base64 text.
	 */
	private static final byte[] CIPHER_KEY = "caesar-did-2017!".getBytes();

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void save(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	private static String read(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveAppId(Context context, String appId) {
		save(context, KEY_APP_ID, appId);
	}

	public static String getAppId(Context context) {
		return read(context, KEY_APP_ID);
	}

	public static void saveAppKey(Context context, String appKey) {
		save(context, KEY_APP_KEY, appKey);
	}

	public static String getAppKey(Context context) {
		return read(context, KEY_APP_KEY);
	}

	public static void saveDidUrl(Context context, String url) {
		save(context, KEY_DID_URL, url);
	}

	public static String getServerUrl(Context context) {
		return read(context, KEY_DID_URL);
	}

	public static void saveSessionId(Context context, String sessionId) {
		save(context, KEY_SESSION_ID, sessionId);
	}

	public static void setSessionId(Context context, String sessionId) {
		saveSessionId(context, sessionId);
	}

	public static String getSessionId(Context context) {
		return read(context, KEY_SESSION_ID);
	}

	public static String getAppInterval(Context context) {
		return read(context, KEY_APP_INTERVAL);
	}

	public static void setAppInterval(Context context, String interval) {
		save(context, KEY_APP_INTERVAL, interval);
	}

	/**
	 * Keeps the uuid as the server sent it (encrypted).
	 */
	public static void setUuid(Context context, String uuid) {
		save(context, KEY_UUID, uuid);
	}

	public static String getUuid(Context context) {
		return read(context, KEY_UUID);
	}

	/**
	 * Keeps the device id as the server sent it (encrypted).
	 */
	public static void setDid(Context context, String did) {
		save(context, KEY_DID, did);
	}

	public static String getDid(Context context) {
		return read(context, KEY_DID);
	}

	private static byte[] crypt(int mode, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(CIPHER_KEY, "AES"));
		return cipher.doFinal(input);
	}

	public static String encrypt(String text) {
		try {
			return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null when the text is not something encrypt made.
	 */
	public static String decrypt(String text) {
		try {
			return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Hex MD5 of the package's first signature, or null when it has none.
	 */
	public static String getPackageSignature(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return FileHasher.toHex(MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray()));
		} catch (Exception e) {
			return null;
		}
	}

	public static String joinLongs(Long[] values) {
		StringBuilder sb = new StringBuilder();
		for (Long value : values) {
			if (value != null) {
				sb.append(sb.length() > 0 ? "," : "").append(value);
			}
		}
		return sb.toString();
	}

	public static String mapToJson(Map map) {
		return map == null ? null : new JSONObject(map).toString();
	}
}
