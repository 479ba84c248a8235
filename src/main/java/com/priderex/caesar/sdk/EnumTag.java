package com.priderex.caesar.sdk;

/**
 * A base context's tag must equal one of these names.
 */
public enum EnumTag {
	OTHERS
}
