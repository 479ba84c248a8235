package com.priderex.caesar.sdk.crash;

import com.priderex.caesar.sdk.network.ErrorListener;
import com.priderex.caesar.sdk.network.RequestError;

/**
 * Discards failures; a lost crash report is not retried.
 */
final class EmptyErrorListener implements ErrorListener {
	@Override
	public final void onErrorResponse(RequestError error) {
	}
}
