package com.priderex.caesar.sdk.dload;

import android.content.Context;
import android.os.Build;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

/**
 * The SDK's start: it sets where downloaded dex and so files go and which ABI this device runs,
 * and hands out the process's one SDK instance. No downloaded dex is loaded: the built-in version
 * runs.
 */
public final class PriderexDloadController {
	public static String mSdkFolder;
	public static String mCurrentAbi;
	private static PriderexSdkInterImpl sdk;

	private PriderexDloadController() {
	}

	public static synchronized PriderexSdkInter getInstance(Context context) {
		mSdkFolder = context.getApplicationContext().getDir("priderex_dload", Context.MODE_PRIVATE).getAbsolutePath();
		String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
		if (abi.startsWith("x86_64")) {
			mCurrentAbi = "x64";
		} else if (abi.startsWith("x86")) {
			mCurrentAbi = "x32";
		} else if (abi.startsWith("arm64")) {
			mCurrentAbi = "arm64";
		} else {
			mCurrentAbi = "arm32";
		}
		if (sdk == null) {
			sdk = new PriderexSdkInterImpl();
		}
		return sdk;
	}

	public static String getCurrentVersion() {
		return PriderexSdkInterImpl.DEX_VERSION;
	}

	public static String getDexFileName(String version) {
		return "priderex_" + version + ".dex";
	}

	public static String getSoFileName(String version) {
		return "libpriderex_" + version + ".so";
	}
}
