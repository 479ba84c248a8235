package com.priderex.caesar.sdk.device;

/**
 * The outcome of one request to the did server.
 */
public interface UploadCallback {
	void onSuccess(String message);

	void onFailure(int status, String message);
}
