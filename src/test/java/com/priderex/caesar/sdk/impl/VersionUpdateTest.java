package com.priderex.caesar.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.priderex.caesar.sdk.SdkTestBase;
import com.priderex.caesar.sdk.device.VersionUpdateTask;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.util.FileHasher;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionUpdateTest extends SdkTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File updates;

	@Override
	protected File updateFolder() throws Exception {
		updates = temp.newFolder("updates");
		Files.write(new File(updates, "priderex_5.6.9.dex").toPath(), "old dex".getBytes());
		Files.write(new File(updates, "priderex_5.7.0.dex").toPath(), "new dex".getBytes());
		return updates;
	}

	private File addSo() throws Exception {
		File abiFolder = new File(updates, PriderexDloadController.mCurrentAbi);
		abiFolder.mkdirs();
		File so = new File(abiFolder, "libpriderex_5.6.0.so");
		Files.write(so.toPath(), "new so".getBytes());
		return so;
	}

	private SharedPreferences dloadPrefs() {
		return app.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
	}

	@Test
	public void initDownloadsAndVerifiesTheNewDexAndSo() throws Exception {
		File so = addSo();
		sdk.init(app, "app-1", "key-1", server.baseUrl(), 30);
		waitFor(() -> dloadPrefs().contains("ver_latest"));

		assertEquals("5.6.2", server.versionChecks.get(0).get("dynamic_version"));
		File dex = new File(PriderexDloadController.mSdkFolder, "priderex_5.7.0.dex");
		File soCopy = new File(PriderexDloadController.mSdkFolder,
				PriderexDloadController.mCurrentAbi + File.separator + "libpriderex_5.6.0.so");
		assertEquals("new dex", new String(Files.readAllBytes(dex.toPath())));
		assertEquals("new so", new String(Files.readAllBytes(soCopy.toPath())));
		JSONObject latest = new JSONObject(dloadPrefs().getString("ver_latest", null));
		assertEquals("5.7.0", latest.getString("dex_version"));
		assertEquals("5.6.0", latest.getString("so_version"));
		assertEquals(FileHasher.hashFile(so.getPath()), latest.getString("so_md5"));
	}

	@Test
	public void aDexWhoseMd5DiffersIsNotAccepted() throws Exception {
		sdk.init(app, "app-1", "key-1", server.baseUrl(), 30);
		waitFor(() -> server.versionChecks.size() == 1);
		// the served dex, offered with an MD5 that it does not have; the so is the built-in one
		String offer = new JSONObject().put("dynamic_version", "5.7.1").put("dex_version", "5.7.1")
				.put("dex_md5", "0123456789abcdef0123456789abcdef").put("dex_url", server.baseUrl() + "/files/priderex_5.7.0.dex")
				.put("so_version", "5.5.2").put("so_" + soKey() + "_md5", "x").put("so_" + soKey() + "_url", "x").toString();
		new VersionUpdateTask(new Handler(Looper.getMainLooper(), (PriderexSdkInterImpl) sdk), offer).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(PriderexDloadController.mSdkFolder, "priderex_5.7.1.dex").exists());
		assertFalse(dloadPrefs().contains("ver_latest"));
	}

	private static String soKey() {
		String abi = PriderexDloadController.mCurrentAbi;
		return "x32".equals(abi) ? "x86" : "arm32".equals(abi) ? "arm" : abi;
	}
}
