package com.priderex.caesar.sdk;

/**
 * The kind of account given to setAccount; its value is stored with each stat row.
 */
public enum EnumAccount {
	PHONE(1), EMAIL(2), OTHERS(3);

	private final int value;

	EnumAccount(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
