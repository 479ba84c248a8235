/*
 * Error listener for the full-collection request: it logs the failure to CrashReporter, then lets
 * handleException map the RequestError to a result code.
 */
package com.priderex.caesar.sdk.device;

import com.priderex.caesar.sdk.crash.CrashReporter;
import com.priderex.caesar.sdk.net.ErrorListener;
import com.priderex.caesar.sdk.net.RequestError;

final class RequestErrorCallback implements ErrorListener {
	private DeviceIdRequest request;

	RequestErrorCallback(DeviceIdRequest request) {
		this.request = request;
	}

	@Override
	public final void onError(RequestError error) {
		CrashReporter.getInstance().appendLog("sdk sendRequestRunable error");
		this.request.handleException(error);
	}
}
