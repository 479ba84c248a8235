package com.priderex.caesar.sdk.net;

/**
 * A failed request: an HTTP error (statusCode is its code), an unreadable answer or an I/O
 * failure (statusCode 0).
 */
public class RequestError extends Exception {
	private final int statusCode;

	public RequestError(int statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
