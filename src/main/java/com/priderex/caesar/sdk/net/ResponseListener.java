package com.priderex.caesar.sdk.net;

/**
 * Gets a request's answer on the main thread; for an ApiRequest it is a JSONObject.
 */
public interface ResponseListener {
	void onResponse(Object response);
}
