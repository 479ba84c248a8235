/*
 * Collects device information on a worker thread, sends it to the did service as an encrypted "fp"
 * ApiRequest, and turns the reply or any failure into a JSON result. That result is posted to the
 * given Handler under responseKey. run() picks the quick or the full collection path: the quick
 * request answers through ResponseCallback and ResponseErrorCallback, the full one through
 * RequestSuccessCallback and RequestErrorCallback, and all four end in handleResponse or
 * handleException. On a successful reply the uuid, repScore and deviceId are decrypted in place
 * and may be written to local storage. markIgnoreMake only has an effect if it is called before
 * run().
 */
package com.priderex.caesar.sdk.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priderex.caesar.sdk.crash.CrashReporter;
import com.priderex.caesar.sdk.net.RequestQueue;
import com.priderex.caesar.sdk.net.RequestTimeoutError;
import com.priderex.caesar.sdk.net.request.ApiRequest;
import com.priderex.caesar.sdk.util.log.DebugLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdRequest implements Runnable {
	/**
	 * responseKey:用于获取返回的response的key
	 */
	private String responseKey;

	/**
	 * appKey:app对应的碎片密钥
	 */
	private String appKey;

	/**
	 * appId:app对应的碎片编号
	 */
	private String appId;

	/**
	 * url:需要请求的did服务地址
	 */
	private String url;

	/**
	 * handler:did发送结束后发送信息对应的handler
	 */
	private Handler handler;

	/**
	 * params:did发送其他信息时的参数集合
	 */
	private Map params;

	private Context context;

	/**
	 * Chooses the path in run(): true uses getInfoMapQuickly and buildQuickParams, false uses
	 * getInfoMap and generateRequestParams.
	 */
	private boolean useQuickCollect;

	private String tag;

	/**
	 * Passed to the collectors and storage, and echoed into every result as sdk_type so DidManager
	 * can decide which field to hand to its callback.
	 */
	private int sdkType;

	/**
	 * Sent as the string "true" or "false" in the ignore_make entry; the flag is only read in
	 * run(), so it must be set before the thread starts.
	 */
	public final void markIgnoreMake() {
		this.ignoreMake = true;
	}

	private boolean ignoreMake = false;

	public DeviceIdRequest(String appId, String appKey, Context context, String url, Map params, Handler handler, String responseKey, boolean useQuickCollect, String tag,
			int sdkType) {
		this.handler = handler;
		this.appId = appId;
		this.appKey = appKey;
		this.url = url;
		this.params = params;
		this.responseKey = responseKey;
		this.context = context;
		this.useQuickCollect = useQuickCollect;
		this.tag = tag;
		this.sdkType = sdkType;
	}

	/**
	 * Wraps an outcome as JSON {code, message, data, sdk_type}, stored as a string under key in
	 * the Message's Bundle, with what fixed at 10. It returns null when there is no handler, so
	 * callers check handler first.
	 */
	private Message buildResultMessage(String key, int code, String msg, String data) {
		Message msgObj = null;
		if (handler != null) {
			msgObj = handler.obtainMessage();
			msgObj.what = 10;
			Bundle bundle = new Bundle();
			JSONObject response = new JSONObject();
			try {
				response.put("code", code);
				response.put("message", msg);
				response.put("data", data);
				response.put("sdk_type", sdkType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bundle.putString(key, response.toString());
			msgObj.setData(bundle);
		}
		return msgObj;
	}

	/**
	 * Maps the failure type to a result code and posts it with the throwable's message and empty
	 * data: host-connect or unknown-host 105, socket timeout 108, connect timeout or
	 * RequestTimeoutError 109, JSONException 106, anything else 107. For example, a
	 * NumberFormatException from a non-numeric status in handleResponse lands on 107.
	 */
	final void handleException(Throwable err) {
		new StringBuilder("handleException.").append(err.getCause()).append(err.getMessage());
		DebugLog.debug();
		// 105 is only a starting value; every branch below assigns the code again.
		int code = 105;
		String message = err.getMessage();
		if (err instanceof HttpHostConnectException || err instanceof UnknownHostException) {
			code = 105;
		} else if (err instanceof SocketTimeoutException) {
			code = 108;
		} else if (err instanceof ConnectTimeoutException) {
			code = 109;
		} else if (err instanceof JSONException) {
			code = 106;
		} else if (err instanceof RequestTimeoutError) {
			code = 109;
		} else {
			code = 107;
		}
		if (handler != null) {
			handler.sendMessage(buildResultMessage(responseKey, code, message, ""));
		}
	}

	/**
	 * Used for failures while collecting or queuing the request, before any network reply. The
	 * code is always 110, and the message is "unknow error" when the throwable has none.
	 */
	private void sendErrorMessage(Throwable t, String key) {
		if (handler != null) {
			String msg = TextUtils.isEmpty(t.getMessage()) ? "unknow error" : t.getMessage();
			Message message = buildResultMessage(key, 110, msg, "");
			handler.sendMessage(message);
		}
	}

	/**
	 * Status "1" is success; any other status is parsed as an integer result code, so an empty or
	 * non-numeric status throws and is reported through handleException as 107.
	 */
	public final void handleResponse(JSONObject object) {

		try {
			DebugLog.trace();
			new StringBuilder("caesar did server response: ").append(object.toString()).append(" ").append(new Date().toString());
			DebugLog.debug();
			String status = object.optString("status");
			if ("1".equals(status)) {
				Map cachedData = new HashMap();
				List storageList = new ArrayList();
				storageList.add("app_type");
				storageList.add(DeviceParams.uuidKey);
				storageList.add(DeviceParams.deviceIdKey);
				Map storageInfo = new HashMap();
				boolean storageEmpty = false;
				DebugLog.trace();
				// Storage is read here, and later written, only when DeviceInfoCollector.counter
				// is 1; otherwise storageInfo stays empty, so every received uuid is treated as
				// new.
				if (DeviceInfoCollector.counter == 1) {
					storageInfo = DeviceParams.collectParams(storageList, sdkType);
					String cachedAppType = (String) storageInfo.get("app_type");
					// A missing app_type marks the local store as empty. cachedData is then seeded
					// with the full device info so the later save restores it, and the collector
					// takes the current app type.
					if (cachedAppType == null || "".equals(cachedAppType)) {
						storageEmpty = true;
						cachedData = DeviceParams.collectDeviceInfo(this.context);
						String currentAppType = (String) cachedData.get("app_type");
						DeviceInfoCollector.getInstance(this.context).setAppType(currentAppType);
					}
				}
				if (object.has("uuid")) {
					// The encrypted value is persisted through CommonUtils, and its decrypted form
					// replaces it in the reply forwarded to the handler.
					String encryptedUuid = object.optString("uuid");
					CommonUtils.setUuid(this.context, encryptedUuid);
					String uuid = CommonUtils.decrypt(encryptedUuid);
					object.put("uuid", uuid);
					DebugLog.debug();
					String cachedUuid = (String) storageInfo.get(DeviceParams.uuidKey);
					// The uuid is cached and pushed to the collector when none was stored, when it
					// differs from the stored one, or when the store was found empty; an unchanged
					// uuid in a populated store is left alone.
					if (cachedUuid == null) {
						cachedData.put(DeviceParams.uuidKey, uuid);
						DeviceInfoCollector.getInstance(this.context).setUuid(uuid);
					} else {
						if (!cachedUuid.equals(uuid) || storageEmpty) {
							cachedData.put(DeviceParams.uuidKey, uuid);
							DeviceInfoCollector.getInstance(this.context).setUuid(uuid);
						}
					}
				}
				if (object.has("repScore")) {
					String encryptedRepScore = object.optString("repScore");
					String repScore = CommonUtils.decrypt(encryptedRepScore);
					object.put("repScore", repScore);
					DebugLog.debug();
					cachedData.put("repScore", repScore);
				}
				if (object.has("deviceId")) {
					String encryptedDeviceId = object.optString("deviceId");
					CommonUtils.setDid(this.context, encryptedDeviceId);
					String deviceId = CommonUtils.decrypt(encryptedDeviceId);
					object.put("deviceId", deviceId);
					DebugLog.debug();
					cachedData.put("deviceId", deviceId);
				}
				// Nothing is written when no field was gathered or counter is not 1, and
				// saveDeviceInfoIfPermitted may still skip the write on its permission check.
				if (!cachedData.isEmpty() && DeviceInfoCollector.counter == 1) {
					DeviceParams.saveDeviceInfoIfPermitted(this.context, cachedData, sdkType);
				}
				DebugLog.trace();
				if (handler != null) {
					// Success is reported as code 20000, with the whole reply, decrypted fields
					// included, as data.
					handler.sendMessage(buildResultMessage(responseKey, 20000, "Success", object.toString()));
				}
			} else {
				if (handler != null) {
					// For example, status "3" with errorMessage "x" posts code 3, message "x" and
					// empty data.
					handler.sendMessage(buildResultMessage(this.responseKey, Integer.parseInt((object.optString("status"))), object.optString("errorMessage"), ""));
				}
			}
		} catch (Exception e) {
			this.handleException(e);
		}
	}

	/**
	 * Run on a new Thread by DidManager. Any Throwable while collecting or queuing is reported as
	 * code 110; network results arrive later through the listener objects.
	 */
	@Override
	public final void run() {
		CrashReporter.getInstance().appendLog("sdk sendRequestRunable start");
		DeviceInfoCollector collector = DeviceInfoCollector.getInstance(this.context);
		RequestQueue requestManager = collector.getRequestManager(this.context);
		if (useQuickCollect) {
			new StringBuilder("Quickly collect params start ").append(new Date().toString());
			DebugLog.debug();
			try {
				Map quickInfo = collector.getInfoMapQuickly();
				quickInfo.put("tag", tag);
				quickInfo.put("ignore_make", String.valueOf(ignoreMake));
				new StringBuilder("Quickly collect params end ").append(new Date().toString());
				DebugLog.debug();
				Map quickParams = DeviceInfoCollector.buildQuickParams(quickInfo, params);
				ApiRequest request = new ApiRequest(appId, appKey, url, quickParams, null, new ResponseCallback(this), new ResponseErrorCallback(this));
				DebugLog.debug();
				request.setEncrypted(true);
				request.setRequestType("fp");
				// Without a request queue the quick request is dropped and no result is ever
				// posted for it.
				if (requestManager != null) {
					requestManager.add(request);
				}
			} catch (Throwable t) {
				this.sendErrorMessage(t, responseKey);
			}
		} else {
			try {
				DebugLog.trace();
				Map infoMap = collector.getInfoMap(sdkType);
				DebugLog.trace();
				infoMap.put("tag", tag);
				infoMap.put("ignore_make", String.valueOf(ignoreMake));
				// The params field is replaced by the generated map, so the caller's map serves
				// only as input to generateRequestParams.
				params = collector.generateRequestParams(infoMap, params, sdkType);
				ApiRequest request = new ApiRequest(appId, appKey, url, params, null, new RequestSuccessCallback(this), new RequestErrorCallback(
						this));
				request.setEncrypted(true);
				request.setRequestType("fp");
				requestManager.add(request);
			} catch (Throwable t) {
				this.sendErrorMessage(t, responseKey);
			}
		}
	}
}
