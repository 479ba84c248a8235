/*
 * Starts device-id requests and delivers their results to an UploadCallback, and separately stamps
 * a WebView's user agent with an encrypted app, session and device marker. requestDeviceId starts
 * DeviceIdRequest threads that post results to this object's Handler, and handleMessage parses
 * those JSON results into onSuccess or onFailure. The same Handler takes battery updates as what 0
 * and keeps them in batteryInfo. baseContext is set only by requestDeviceId and is read by the
 * battery-receiver methods, so those need an earlier request.
 */
package com.priderex.caesar.sdk.device;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.receiver.BatteryReceiver;
import com.priderex.caesar.sdk.net.StringHolder;
import com.priderex.caesar.sdk.util.log.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DidManager extends CommonUtils implements Handler.Callback {

	public PriderexBaseContext baseContext;

	public static String defaultDidUrl = "https://did-service.example/did";

	/**
	 * Base URL for requests; within this class only injectDeviceIdToUserAgent replaces it, using
	 * the context's did server URL when that is non-empty.
	 */
	public static String didUrl = defaultDidUrl;

	private UploadCallback callback;

	private Handler handler;

	private BatteryReceiver batteryReceiver;

	private StringHolder batteryInfo;

	private boolean receiverRegistered = false;

	private static String sessionKey;

	private static volatile DidManager instance;

	/**
	 * The per-app session id is kept through CommonUtils; when absent, ten characters are drawn
	 * from the 62 alphanumerics and saved, so later calls reuse them.
	 */
	public static void injectDeviceIdToUserAgent(PriderexBaseContext context, WebView webView) {
		if (webView != null) {
			String sessionId = getSessionId(context.getContext());
			if (TextUtils.isEmpty(sessionId)) { // 说明是该app没有生成过sessionId
				StringBuffer sessionIdBuffer = new StringBuffer();
				char[] chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
				Random random = new Random();
				for (int i = 0; i < 10; i++) {
					char c = chars[random.nextInt(chars.length)];
					sessionIdBuffer.append(c);
				}
				sessionId = sessionIdBuffer.toString();
				setSessionId(context.getContext(), sessionId);
			}
			// The plain marker is appId:sessionId:currentMillis, plus :deviceId when a uuid is
			// known; it is encrypted before insertion.
			StringBuffer uaInfoBuffer = new StringBuffer(context.getAppId());
			uaInfoBuffer.append(":").append(sessionId).append(":").append(System.currentTimeMillis());
			String deviceId = DeviceInfoCollector.getInstance(context.getContext()).getUuid(context.getContext(), 1);
			if (!TextUtils.isEmpty(deviceId)) {
				uaInfoBuffer.append(":").append(deviceId);
			}
			DebugLog.info();
			String uaInfo = encrypt(uaInfoBuffer.toString());
			String oldUa = webView.getSettings().getUserAgentString();
			// The encrypted text sits between "caesar(" and ")caesar". On later calls only the
			// part between the markers is swapped, for example "Agent caesar(old)caesar" becomes
			// "Agent caesar(new)caesar", so repeated calls do not stack markers.
			if (oldUa != null && oldUa.contains("caesar(")) {
				// replace the old uaInfo
				String removeUa = oldUa.substring(0, oldUa.indexOf("caesar(")) + "caesar(" + uaInfo + oldUa.substring(oldUa.indexOf(")caesar"));
				webView.getSettings().setUserAgentString(removeUa);
			} else {
				webView.getSettings().setUserAgentString(oldUa + "caesar(" + uaInfo + ")caesar");
			}
			// A known device id selects the quick collection path for the follow-up request.
			boolean isSend = !TextUtils.isEmpty(deviceId);

			if (!TextUtils.isEmpty(context.getDidServerUrl())) {
				didUrl = context.getDidServerUrl();
			}
			Map params = new HashMap();
			params.put("applicationId", "app");
			params.put("sessionId", sessionId);
			// With a null handler no result is posted anywhere; the request's effect is limited to
			// the storage updates in handleResponse.
			DeviceIdRequest mRequest = new DeviceIdRequest(context.getAppId(), context.getAppKey(), context.getContext(), didUrl
					+ "/rest/device/deviceId/asyn/flatten", params, null, "responseStr", isSend, com.priderex.caesar.sdk.EnumTag.OTHERS.toString(), 1);
			new Thread(mRequest).start();
		}
	}

	/**
	 * Double-checked locking on the volatile field yields one shared manager even when several
	 * threads call at once.
	 */
	public static DidManager getInstance() {
		if (instance == null) {
			// 保证异步处理安全操作
			synchronized (DidManager.class) {
				if (instance == null) {
					instance = new DidManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Lazily creates a process-wide key, separate from the persisted per-app session id used for
	 * the user agent.
	 */
	public static String getSessionId() {
		if (TextUtils.isEmpty(sessionKey)) {
			generateSessionId();
		}
		return sessionKey;
	}

	/**
	 * For example, millis 1000 and random 42 give "a100042"; the random part is not zero-padded,
	 * so the length varies.
	 */
	public static void generateSessionId() {
		Random random = new Random();
		sessionKey = "a" + System.currentTimeMillis() + random.nextInt(1000);
	}

	/**
	 * The Handler is bound to the calling thread's Looper, so that thread must have one, and
	 * results come back on it. sdkType 1 uses the asyn path and any other value the syn path.
	 */
	public final void requestDeviceId(PriderexBaseContext context, boolean needImproved, UploadCallback callback, int sdkType) {
		this.callback = callback;
		// 发送请求
		if (handler == null) {
			handler = new Handler(this);
		}
		baseContext = context;
		Map params = new HashMap();
		params.put("applicationId", "app");
		if (!TextUtils.isEmpty(context.getSessionId())) {
			params.put("sessionId", context.getSessionId());
		}
		String deviceUrl = null;
		if (sdkType == 1) {
			deviceUrl = "/rest/device/deviceId/asyn/flatten";
		} else {
			deviceUrl = "/rest/device/deviceId/syn/flatten";
		}
		// Two threads share one params map and one handler: a quick request with ignore_make true
		// and a full request, so the callback can be invoked once for each.
		if (needImproved) {
			DeviceIdRequest quickRequest = new DeviceIdRequest(context.getAppId(), context.getAppKey(), context.getContext(), didUrl + deviceUrl, params, handler,
					"responseStr", true, context.getTag(), sdkType);
			quickRequest.markIgnoreMake();
			new Thread(quickRequest).start();
			DeviceIdRequest fullRequest = new DeviceIdRequest(context.getAppId(), context.getAppKey(), context.getContext(), didUrl
					+ deviceUrl, params, handler, "responseStr", false, context.getTag(),
					sdkType);
			new Thread(fullRequest).start();
		} else {
			DeviceIdRequest mRequest = new DeviceIdRequest(context.getAppId(), context.getAppKey(), context.getContext(), didUrl + deviceUrl, params, handler,
					"responseStr", false, context.getTag(), sdkType);
			new Thread(mRequest).start();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// what 0 carries battery info; every other what, including 10 from DeviceIdRequest, is
		// treated as a request result.
		if (msg.what == 0) {
			batteryInfo = (StringHolder) msg.obj;
		} else {
			int code = 0;
			try {
				JSONObject obj = new JSONObject(String.valueOf(msg.getData().get("responseStr")));
				code = obj.getInt("code");
				String data = null;
				// sdk_type 1 hands the callback the message text, for example "Success" for a
				// 20000 result; other types hand over the raw reply JSON from data.
				if (obj.getInt("sdk_type") == 1) {
					data = obj.optString("message");
				} else {
					data = obj.optString("data");
				}
				// A 20000 result is checked again: the reply's own status must be "1" for
				// onSuccess.
				if (20000 == code) {
					JSONObject dataObj = new JSONObject(obj.optString("data"));
					String status = dataObj.optString("status");
					if ("1".equals(status)) {
						if (this.callback != null) {
							this.callback.onSuccess(data);
						}
					} else {
						if (this.callback != null) {
							this.callback.onFailure(code, data);
						}
					}
				} else {
					if (this.callback != null) {
						this.callback.onFailure(code, data);
					}
				}
			} catch (JSONException e) {
				if (this.callback != null) {
					this.callback.onFailure(code, e.getMessage());
				}
			}
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	public final void registerBatteryReceiver() {
		if (!receiverRegistered) {
			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			batteryReceiver = new BatteryReceiver(this);
			baseContext.getContext().registerReceiver(batteryReceiver, batteryFilter);
			receiverRegistered = true;
		}
	}

	/**
	 * Errors from unregisterReceiver are ignored, and the flag and receiver are cleared
	 * regardless, so a second call does nothing.
	 */
	public final void unregisterBatteryReceiver() {
		if (receiverRegistered) {
			try {
				baseContext.getContext().unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
			}
			receiverRegistered = false;
		}
		batteryReceiver = null;
	}

	public final StringHolder getBatteryInfo() {
		return this.batteryInfo;
	}
}
