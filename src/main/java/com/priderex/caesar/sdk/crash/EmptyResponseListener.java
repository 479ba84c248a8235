/*
 * Response callback for crash report requests that discards whatever comes back.
 */
package com.priderex.caesar.sdk.crash;

import com.priderex.caesar.sdk.net.ResponseListener;

final class EmptyResponseListener implements ResponseListener {
	@Override
	public final void onResponse(Object response) {
	}
}
