package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.device.DeviceInfoCollector;
import com.priderex.caesar.sdk.device.UploadCallback;

/**
 * The answers of generateDeviceId's requests (two with needImproved, else one). The app is told
 * once: at the first success, or at the last answer when none succeeded.
 */
final class QuickDidCallback implements UploadCallback {
	private PriderexSdkInterImpl sdk;
	private PriderexDidCallback callback;
	private int pending;
	private boolean told = false;

	QuickDidCallback(PriderexSdkInterImpl sdk, boolean needImproved, PriderexDidCallback callback) {
		this.sdk = sdk;
		this.callback = callback;
		this.pending = needImproved ? 2 : 1;
	}

	static void requestAnswered() {
		DeviceInfoCollector.counter--;
		if (DeviceInfoCollector.counter <= 0) {
			DeviceInfoCollector.counter = 0;
			DeviceInfoCollector.running = false;
		}
	}

	@Override
	public final void onSuccess(String message) {
		pending--;
		requestAnswered();
		tell(true, 0, message);
	}

	@Override
	public final void onFailure(int status, String message) {
		pending--;
		requestAnswered();
		if (sdk.bgTry) {
			sdk.registerConnectivityReceiver();
		}
		if (pending <= 0) {
			tell(false, status, message);
		}
	}

	private void tell(boolean success, int status, String message) {
		if (told || callback == null) {
			return;
		}
		told = true;
		PriderexDidMessage msg = new PriderexDidMessage();
		msg.setStatus(status);
		msg.setMessage(message);
		if (success) {
			callback.actionSucceed(msg);
		} else {
			callback.actionFailed(msg);
		}
	}
}
