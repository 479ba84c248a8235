/*
 * Error callback for crash report requests that ignores every failure it receives.
 */
package com.priderex.caesar.sdk.crash;

import com.priderex.caesar.sdk.net.ErrorListener;
import com.priderex.caesar.sdk.net.RequestError;

final class EmptyErrorListener implements ErrorListener {
	@Override
	public final void onError(RequestError error) {
	}
}
