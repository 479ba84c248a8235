package com.priderex.caesar.sdk;

public enum EnumUploadPolicy {
	STAT_POLICY_REALTIME(1), STAT_POLICY_BATCH(2);

	private final int value;

	EnumUploadPolicy(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * The policy saved as value, or null for 0 (nothing saved) and unknown values.
	 */
	public static EnumUploadPolicy getEnumName(int value) {
		for (EnumUploadPolicy policy : values()) {
			if (policy.value == value) {
				return policy;
			}
		}
		return null;
	}
}
