package com.priderex.caesar.sdk.net;

/**
 * Gets a request's failure on the main thread.
 */
public interface ErrorListener {
	void onError(RequestError error);
}
