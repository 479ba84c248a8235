/*
 * Success listener for the full-collection request: it casts the reply to JSONObject, logs to
 * CrashReporter and passes the reply to handleResponse.
 */
package com.priderex.caesar.sdk.device;

import com.priderex.caesar.sdk.crash.CrashReporter;
import com.priderex.caesar.sdk.net.ResponseListener;

import org.json.JSONObject;

final class RequestSuccessCallback implements ResponseListener {
	private DeviceIdRequest request;

	RequestSuccessCallback(DeviceIdRequest request) {
		this.request = request;
	}

	@Override
	public final void onResponse(Object response) {
		JSONObject obj = (JSONObject) response;
		CrashReporter.getInstance().appendLog("sdk sendRequestRunable success");
		this.request.handleResponse(obj);
	}
}
