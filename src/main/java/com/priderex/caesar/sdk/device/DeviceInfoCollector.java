package com.priderex.caesar.sdk.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.text.TextUtils;

import com.priderex.caesar.sdk.net.ErrorListener;
import com.priderex.caesar.sdk.net.RequestError;
import com.priderex.caesar.sdk.net.RequestQueue;
import com.priderex.caesar.sdk.net.ResponseListener;
import com.priderex.caesar.sdk.net.StringHolder;
import com.priderex.caesar.sdk.net.request.ApiRequest;
import com.priderex.caesar.sdk.procfs.ProcDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the device fingerprint that device id requests send, and sends the SDK's other requests.
 */
public final class DeviceInfoCollector {
	/**
	 * True while a device id run is active; cleared when counter falls back to 0.
	 */
	public static boolean running = false;
	/**
	 * Device id requests that have not answered yet.
	 */
	public static int counter = 0;

	private static DeviceInfoCollector instance;
	private Context context;
	private RequestQueue requestQueue;
	private String uuid;
	private String appType;

	private DeviceInfoCollector(Context context) {
		this.context = context;
	}

	public static synchronized DeviceInfoCollector getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceInfoCollector(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized RequestQueue getRequestManager(Context context) {
		if (requestQueue == null) {
			requestQueue = new RequestQueue();
		}
		return requestQueue;
	}

	/**
	 * The uuid the server gave in this process, else the stored one of the sdk type.
	 */
	public String getUuid(Context context, int sdkType) {
		if (!TextUtils.isEmpty(uuid)) {
			return uuid;
		}
		return DeviceParams.resolveValue(DeviceParams.uuidKey, sdkType);
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	/**
	 * True when nothing is stored for the sdk type, or a stored device field differs from now.
	 */
	public boolean isDeviceInfoChanged(int sdkType) {
		Map current = StorageUtils.readDeviceInfo(context);
		Map stored = DeviceParams.collectParams(new ArrayList(current.keySet()), sdkType);
		if (TextUtils.isEmpty((String) stored.get("app_type"))) {
			return true;
		}
		for (Object key : current.keySet()) {
			if (!TextUtils.equals((String) current.get(key), (String) stored.get(key))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The full fingerprint: device fields, battery, installed apps, running app processes and the
	 * app's version.
	 */
	public Map getInfoMap(int sdkType) {
		Map info = StorageUtils.readDeviceInfo(context);
		StringHolder battery = DidManager.getInstance().getBatteryInfo();
		info.put("battery", battery == null ? "" : battery.getText());
		info.put("apps", AppScanner.toJsonArray(new AppScanner(context).getInstalledApps()).toString());
		JSONArray processes = new JSONArray();
		for (RunningTaskInfo task : getRunningTasks()) {
			JSONObject json = new JSONObject();
			try {
				json.put("pn", task.getPackName());
				json.put("user", task.isUserTask());
				json.put("fg", task.getPriority());
			} catch (Exception e) {
			}
			processes.put(json);
		}
		info.put("processes", processes.toString());
		info.put("app_version", getAppVersion());
		return info;
	}

	private List<RunningTaskInfo> getRunningTasks() {
		List<RunningTaskInfo> tasks = new ArrayList<RunningTaskInfo>();
		for (ProcDirectory proc : ProcDirectory.listProcesses()) {
			RunningTaskInfo task = new RunningTaskInfo();
			task.setName(proc.name);
			task.setPackName(proc.name == null ? null : proc.name.split(":")[0]);
			task.setUserTask(proc.uid >= Process.FIRST_APPLICATION_UID);
			task.setPriority(proc.foreground ? 1 : 0);
			tasks.add(task);
		}
		return tasks;
	}

	/**
	 * The device fields and a sample of the installed apps, quick to collect.
	 */
	public Map getInfoMapQuickly() {
		Map info = StorageUtils.readDeviceInfo(context);
		info.put("apps", AppScanner.toJsonArray(new AppScanner(context).getSampleInstalledApps(false)).toString());
		return info;
	}

	public static Map buildQuickParams(Map info, Map params) {
		Map result = new HashMap(params);
		result.putAll(info);
		return result;
	}

	/**
	 * The params and the fingerprint, with the sdk type and the uuid stored for it.
	 */
	public static Map generateRequestParams(Map info, Map params, int sdkType) {
		Map result = buildQuickParams(info, params);
		result.put("sdk_type", String.valueOf(sdkType));
		String storedUuid = DeviceParams.resolveValue(DeviceParams.uuidKey, sdkType);
		if (!TextUtils.isEmpty(storedUuid)) {
			result.put(DeviceParams.uuidKey, storedUuid);
		}
		return result;
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * POSTs the params to the did server with the saved app id and key. Status "1" is a success;
	 * any other status or a failed request is a failure.
	 */
	public void sendRequest(String path, Map params, final UploadCallback callback) {
		Map headers = new HashMap();
		headers.put("app-type", "android");
		headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
		ApiRequest request = new ApiRequest(CommonUtils.getAppId(context), CommonUtils.getAppKey(context),
				DidManager.didUrl + path, params, headers, new ResponseListener() {
					@Override
					public void onResponse(Object response) {
						JSONObject answer = (JSONObject) response;
						String status = answer.optString("status");
						if ("1".equals(status)) {
							callback.onSuccess(answer.toString());
						} else {
							int code = 0;
							try {
								code = Integer.parseInt(status);
							} catch (NumberFormatException e) {
							}
							callback.onFailure(code, answer.optString("errorMessage"));
						}
					}
				}, new ErrorListener() {
					@Override
					public void onError(RequestError error) {
						callback.onFailure(error.getStatusCode(), error.getMessage());
					}
				});
		getRequestManager(context).add(request);
	}
}
