package com.priderex.caesar.sdk.impl;

import com.priderex.caesar.sdk.net.ResponseListener;

/**
 * Hands the version check's answer to the SDK, which updates the dex and so files from it.
 */
final class VersionCheckListener implements ResponseListener {
	private PriderexSdkInterImpl sdk;

	VersionCheckListener(PriderexSdkInterImpl sdk) {
		this.sdk = sdk;
	}

	@Override
	public final void onResponse(Object response) {
		sdk.handleVersionResponse(String.valueOf(response));
	}
}
