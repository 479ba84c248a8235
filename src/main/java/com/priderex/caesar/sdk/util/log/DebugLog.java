package com.priderex.caesar.sdk.util.log;

import android.util.Log;

/**
 * The SDK's log. The calls without a message mark places whose message was dropped and print
 * nothing.
 */
public final class DebugLog {
	private static final String TAG = "PriderexLog";

	private DebugLog() {
	}

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void log() {
	}

	public static void trace() {
	}

	public static void traceReceiver() {
	}

	public static void traceGenerateDeviceId() {
	}

	public static void traceGetDeviceId() {
	}

	public static void traceResult() {
	}

	public static void traceUrl() {
	}

	public static void traceUrlSaved() {
	}

	public static void debug() {
	}

	public static void info() {
	}

	public static void warn() {
	}

	public static void error() {
	}

	public static void logError() {
	}
}
