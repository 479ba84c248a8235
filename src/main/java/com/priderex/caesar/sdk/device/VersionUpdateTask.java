/*
 * Decides whether a newer dynamic dex and native library are offered, downloads and MD5-checks any
 * that are missing, and posts the accepted version info to a Handler. run() parses versionJson,
 * checks the dex and then the so for the current ABI, and sends a what 20 message only when both
 * end up valid. Any exception is printed and no message is sent. The no-argument constructor
 * leaves handler and versionJson null, so run() needs the two-argument form.
 */
package com.priderex.caesar.sdk.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priderex.caesar.sdk.dload.DloadUtils;
import com.priderex.caesar.sdk.dload.DownloadHelper;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.util.log.DebugLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionUpdateTask implements Runnable {

	private Handler handler;

	private String versionJson;

	public VersionUpdateTask() {
	}

	public VersionUpdateTask(Handler handler, String json) {
		this.handler = handler;
		this.versionJson = json;
	}

	@Override
	public final void run() {
		try {
			JSONObject versionObj = new JSONObject(versionJson);
			String latestVersion = versionObj.optString("dynamic_version");
			// Nothing happens when dynamic_version is missing or equals the current version.
			if (!TextUtils.isEmpty(latestVersion) && !latestVersion.equals(PriderexDloadController.getCurrentVersion())) {
				DebugLog.debug();
				DownloadHelper downloadHelper = new DownloadHelper();
				String latestDexVersion = versionObj.optString("dex_version");
				String dexUrl = versionObj.optString("dex_url");
				String dexMd5 = versionObj.optString("dex_md5");
				boolean dex_valid = false;
				boolean so_valid = false;
				// All three dex fields must be present; otherwise dex_valid stays false and no
				// update is posted.
				if (!TextUtils.isEmpty(dexMd5) && !TextUtils.isEmpty(dexUrl) && !TextUtils.isEmpty(latestDexVersion)) {
					if (PriderexDloadController.getCurrentVersion().equals(latestDexVersion)) {
						// 不用更新基础dex
						dex_valid = true;
					} else {
						new StringBuilder("start download new dex version:").append(latestDexVersion).append(", dexMd5:").append(dexMd5);
						DebugLog.debug();
						String filePath = PriderexDloadController.mSdkFolder;
						String dexFileName = PriderexDloadController.getDexFileName(latestDexVersion);
						// A file already on disk with a matching MD5 is reused instead of
						// downloaded again.
						if (DloadUtils.checkFileValid(filePath + File.separator + dexFileName, dexMd5)) {
							dex_valid = true;
						} else {
							int dexResult = downloadHelper.downFile(dexUrl, filePath, dexFileName);
							// 如果下载到的新版本可用则更新
							if (dexResult == 0) {
								DebugLog.debug();
								dex_valid = DloadUtils.checkFileValid(filePath + File.separator + dexFileName, dexMd5);
							}
						}
					}
				}
				DebugLog.debug();
				String latestSoVersion = versionObj.optString("so_version");
				String soUrl = "";
				String soMd5 = "";
				String soPath = "";
				String soFileName = "";
				String abi = PriderexDloadController.mCurrentAbi;
				// Only these four ABI names select a URL and MD5; any other value leaves both
				// empty, so so_valid stays false.
				if ("x32".equals(abi)) {
					soMd5 = versionObj.optString("so_x86_md5");
					soUrl = versionObj.optString("so_x86_url");
				} else if ("x64".equals(abi)) {
					soMd5 = versionObj.optString("so_x64_md5");
					soUrl = versionObj.optString("so_x64_url");
				} else if ("arm32".equals(abi)) {
					soMd5 = versionObj.optString("so_arm_md5");
					soUrl = versionObj.optString("so_arm_url");
				} else if ("arm64".equals(abi)) {
					soMd5 = versionObj.optString("so_arm64_md5");
					soUrl = versionObj.optString("so_arm64_url");
				}
				if (!TextUtils.isEmpty(soMd5) && !TextUtils.isEmpty(soUrl) && !TextUtils.isEmpty(latestSoVersion)) {
					// A so_version equal to the fixed "5.5.2" needs no download and counts as
					// valid.
					if ("5.5.2".equals(latestSoVersion)) {
						// 不用更新基础so
						so_valid = true;
					} else {
						soPath = PriderexDloadController.mSdkFolder + File.separator + abi;
						File soFolder = new File(soPath);
						// The per-ABI subfolder is created before the download writes into it.
						if (!soFolder.exists()) {
							soFolder.mkdirs();
						}
						soFileName = PriderexDloadController.getSoFileName(latestSoVersion);
						if (DloadUtils.checkFileValid(soPath + File.separator + soFileName, soMd5)) {
							so_valid = true;
						} else {
							new StringBuilder("start download new so version:").append(latestSoVersion).append(", soUrl:").append(soUrl);
							DebugLog.debug();
							int soResult = downloadHelper.downFile(soUrl, soPath, soFileName);
							if (soResult == 0) {
								DebugLog.debug();
								so_valid = DloadUtils.checkFileValid(soPath + File.separator + soFileName, soMd5);
							}
						}
					}
				}
				DebugLog.debug();
				// For example, a valid dex with an unrecognized ABI posts nothing, since both
				// flags must be true.
				if (dex_valid && so_valid) {
					Message m = handler.obtainMessage();
					m.what = 20;
					Bundle data = new Bundle();
					JSONObject latestVersionObj = new JSONObject();
					try {
						latestVersionObj.put("dynamic_version", latestVersion);
						latestVersionObj.put("dex_version", latestDexVersion);
						latestVersionObj.put("dex_md5", dexMd5);
						latestVersionObj.put("so_version", latestSoVersion);
						latestVersionObj.put("so_md5", soMd5);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Stored under "version_info" as JSON; so_md5 is the one chosen for the
					// current ABI.
					data.putString("version_info", latestVersionObj.toString());
					new StringBuilder("latest version info is:").append(latestVersionObj.toString());
					DebugLog.debug();
					m.setData(data);
					handler.sendMessage(m);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
