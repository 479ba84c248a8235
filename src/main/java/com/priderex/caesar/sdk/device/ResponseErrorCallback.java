/*
 * Error listener for the quick-collection request; it forwards the error to handleException
 * without writing a crash log.
 */
package com.priderex.caesar.sdk.device;

import com.priderex.caesar.sdk.net.ErrorListener;
import com.priderex.caesar.sdk.net.RequestError;

final class ResponseErrorCallback implements ErrorListener {
	private DeviceIdRequest request;

	ResponseErrorCallback(DeviceIdRequest request) {
		this.request = request;
	}

	@Override
	public final void onError(RequestError error) {
		this.request.handleException(error);
	}
}
