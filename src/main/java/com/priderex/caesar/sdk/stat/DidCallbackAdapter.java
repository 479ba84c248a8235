/*
 * Converts UploadCallback results into PriderexDidMessage objects for the wrapped
 * PriderexDidCallback, carrying the server message through unchanged.
 */
package com.priderex.caesar.sdk.stat;

import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.device.UploadCallback;

/**
 * Adapts upload results to PriderexDidCallback. Status 0 is reserved for success.
 */
final class DidCallbackAdapter implements UploadCallback {
	private PriderexDidCallback callback;

	DidCallbackAdapter(PriderexDidCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onFailure(int code, String message) {

		PriderexDidMessage didMessage = new PriderexDidMessage();
		// A failure reported with code 0 is remapped so the listener never sees the success
		// status, e.g. onFailure(0, msg) reaches actionFailed with status 302; any other code
		// passes through as given.
		if (code == 0) {
			didMessage.setStatus(302);
		} else {
			didMessage.setStatus(code);
		}
		didMessage.setMessage(message);
		callback.actionFailed(didMessage);
	}

	@Override
	public final void onSuccess(String message) {

		PriderexDidMessage didMessage = new PriderexDidMessage();
		didMessage.setStatus(0);
		didMessage.setMessage(message);
		callback.actionSucceed(didMessage);
	}
}
