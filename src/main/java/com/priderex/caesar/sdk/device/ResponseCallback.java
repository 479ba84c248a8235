/*
 * Success listener for the quick-collection request; it passes the JSONObject reply to
 * handleResponse, unlike RequestSuccessCallback without a crash log.
 */
package com.priderex.caesar.sdk.device;

import com.priderex.caesar.sdk.net.ResponseListener;

import org.json.JSONObject;

final class ResponseCallback implements ResponseListener {
	private DeviceIdRequest request;

	ResponseCallback(DeviceIdRequest request) {
		this.request = request;
	}

	@Override
	public final void onResponse(Object response) {
		JSONObject obj = (JSONObject) response;
		this.request.handleResponse(obj);
	}
}
