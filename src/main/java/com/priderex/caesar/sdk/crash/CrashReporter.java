/*
 * Installs itself as the process-wide default uncaught exception handler, keeping the handler that
 * was there before, and on a crash sends a report before passing the crash on. The report is a
 * JSON object built from app and device details, the stack trace and any lines added through
 * appendLog. It is Base64-encoded as the "fp" parameter of an ApiRequest to DidManager.didUrl plus
 * "/sdk/errors". init must run before a crash for anything to be sent, because reportCrash queues
 * nothing while context is null.
 */
package com.priderex.caesar.sdk.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.device.DeviceInfoCollector;
import com.priderex.caesar.sdk.device.DidManager;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.net.RequestQueue;
import com.priderex.caesar.sdk.net.request.ApiRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
	private static String TAG = "Crash";
	private static CrashReporter instance;
	/**
	 * Handler that was installed before init ran. Crashes are forwarded to it after reporting.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	private PriderexBaseContext context;
	private StringBuffer errorLog;

	private CrashReporter() {
	}

	public static synchronized CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	public void init(PriderexBaseContext context) {
		this.context = context;
		// Later init calls only replace the context. Without this guard, a second call would
		// capture this instance as the previous handler, and uncaughtException would call itself
		// forever.
		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * Lines accumulate for the life of the process and are sent whole with the next crash. For
	 * example, appendLog("boot") adds "<current millis>:boot" followed by a newline.
	 */
	public void appendLog(String log) {
		if (errorLog == null) {
			errorLog = new StringBuffer();
		}
		errorLog.append(System.currentTimeMillis() + ":" + log);
		errorLog.append('\n');
	}

	/**
	 * A failed package lookup is logged and drops only app-name and app_version; the build and SDK
	 * keys are still added. The package is looked up through the argument, but the debug flag is
	 * read from this.context.
	 */
	private Map collectDeviceInfo(Context context) {
		Map infos = new HashMap();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				infos.put("app-name", pi.applicationInfo.loadLabel(pm)
						.toString());
				// A missing versionName is sent as the literal text "null". A versionName of "1.2"
				// with versionCode 12 gives "1.2,12".
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("app_version", versionName + "," + versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "an error occured when collect package info", e);
		}
		infos.put("chplatform", Build.MODEL);
		infos.put("os_version", Build.VERSION.RELEASE);

		infos.put("sdk-version", PriderexSdkInterImpl.DEX_VERSION);
		infos.put("is-debug",
				String.valueOf(isDebuggable(this.context.getContext())));

		return infos;
	}

	/**
	 * Any exception while reading the flags is swallowed and yields false.
	 */
	private static boolean isDebuggable(Context context) {
		boolean debuggable = false;
		try {
			debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception re) {
		}
		return debuggable;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.i(TAG, "catch my uncaughtException");
		reportCrash(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		} else {
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * Returns false only for a null throwable. It returns true even when context is null or
	 * sending failed, and the three-second sleep happens in both of those cases.
	 */
	private boolean reportCrash(Throwable ex) {
		if (ex == null) {
			return false;
		}
		try {
			if (context != null) {
				RequestQueue requestQueue = DeviceInfoCollector.getInstance(
						context.getContext()).getRequestManager(
						context.getContext());
				Map<String, String> mapParam = new HashMap<String, String>();
				String appId = context.getAppId();
				String appKey = context.getAppKey();
				mapParam.put("appId", context.getAppId());
				mapParam.put("sessionId", context.getSessionId());
				Map infos = collectDeviceInfo(context.getContext());
				// Stays empty if building the JSON or encoding it fails, so the request still goes
				// out with an empty fp.
				String saveStr = "";
				try {
					JSONObject report = new JSONObject();
					for (Iterator it = infos.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();
						Object value = infos.get(key);
						report.put(key, value);
					}
					report.put("app-type", "android");
					if (ex != null) {
						String crashStr = Log.getStackTraceString(ex);
						report.put("error_crash", crashStr);
					}
					if (errorLog != null) {
						report.put("error_log", errorLog.toString());
					}
					report.put("ts", System.currentTimeMillis());
					try {
						// NO_WRAP keeps the encoded report on one line. The JSON bytes come from
						// the platform default charset.
						saveStr = new String(Base64.encode(report
								.toString().getBytes(), Base64.NO_WRAP),
								"UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				mapParam.put("fp", saveStr);
				String url = DidManager.didUrl + "/sdk/errors";
				ApiRequest jsonRequest = new ApiRequest(appId, appKey, url, mapParam, null,
						new EmptyResponseListener(), new EmptyErrorListener());
				jsonRequest.setShouldCache(false);
				requestQueue.add(jsonRequest);
			}
			// give the report request time to go out before the process ends
			SystemClock.sleep(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
