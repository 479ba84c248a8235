package com.priderex.caesar.sdk.crash;

import com.priderex.caesar.sdk.network.ResponseHandler;

/**
 * Discards the reply; crash reports need no response handling.
 */
final class EmptyResponseListener implements ResponseHandler {
	@Override
	public final void onResponse(Object response) {
	}
}
