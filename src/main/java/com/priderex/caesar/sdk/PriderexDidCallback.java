package com.priderex.caesar.sdk;

/**
 * The app's listener for the SDK's answers.
 */
public interface PriderexDidCallback {
	void actionSucceed(PriderexDidMessage message);

	void actionFailed(PriderexDidMessage message);
}
