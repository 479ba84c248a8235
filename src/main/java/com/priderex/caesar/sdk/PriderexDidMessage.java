package com.priderex.caesar.sdk;

/**
 * Status 0 is success; any other status names the failure.
 */
public class PriderexDidMessage {
	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
