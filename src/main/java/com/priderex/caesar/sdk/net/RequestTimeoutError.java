package com.priderex.caesar.sdk.net;

/**
 * The server did not answer in time.
 */
public class RequestTimeoutError extends RequestError {
	public RequestTimeoutError(Throwable cause) {
		super(0, "request timed out", cause);
	}
}
