package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.device.UploadCallback;

import org.json.JSONObject;

/**
 * The answer of getDeviceId's request. A failure reaches the app only when it has no value yet
 * (needImproved).
 */
final class DidCallback implements UploadCallback {
	private PriderexSdkInterImpl sdk;
	private PriderexDidCallback callback;
	private boolean needImproved;

	DidCallback(PriderexSdkInterImpl sdk, PriderexDidCallback callback, boolean needImproved) {
		this.sdk = sdk;
		this.callback = callback;
		this.needImproved = needImproved;
	}

	@Override
	public final void onSuccess(String message) {
		QuickDidCallback.requestAnswered();
		try {
			JSONObject answer = new JSONObject(message);
			sdk.deviceId = answer.optString("deviceId");
			sdk.score = answer.optString("repScore");
		} catch (Exception e) {
		}
		if (callback != null) {
			PriderexDidMessage msg = new PriderexDidMessage();
			msg.setStatus(0);
			msg.setMessage("Success");
			callback.actionSucceed(msg);
		}
	}

	@Override
	public final void onFailure(int status, String message) {
		QuickDidCallback.requestAnswered();
		if (sdk.bgTry) {
			sdk.registerConnectivityReceiver();
		}
		if (needImproved && callback != null) {
			PriderexDidMessage msg = new PriderexDidMessage();
			msg.setStatus(status);
			msg.setMessage(message);
			callback.actionFailed(msg);
		}
	}
}
