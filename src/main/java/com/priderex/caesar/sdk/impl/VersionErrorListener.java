package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.net.ErrorListener;
import com.priderex.caesar.sdk.net.RequestError;

/**
 * A failed version check is dropped; the built-in version keeps running.
 */
final class VersionErrorListener implements ErrorListener {
	@Override
	public final void onError(RequestError error) {
	}
}
