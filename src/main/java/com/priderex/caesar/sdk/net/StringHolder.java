/*
 * Mutable holder for one string, null until setText is called.
 */
package com.priderex.caesar.sdk.net;

public final class StringHolder {
	private String text;

	public final String getText() {
		return this.text;
	}

	public final void setText(String text) {
		this.text = text;
	}
}
