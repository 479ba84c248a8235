package com.priderex.caesar.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestBase;
import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.device.StorageUtils;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.net.NetworkChangeReceiver;
import com.priderex.caesar.sdk.procfs.ProcCgroup;
import com.priderex.caesar.sdk.procfs.ProcFile;
import com.priderex.caesar.sdk.procfs.ProcStat;
import com.priderex.caesar.sdk.procfs.ProcStatus;
import com.priderex.caesar.sdk.receiver.BatteryReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceIdTest extends SdkTestBase {

	@Test
	public void generateDeviceIdStoresTheServersIdsAndLaterSendsQuickAndFullRequests() throws Exception {
		Answers first = new Answers();
		sdk.generateDeviceId(context(), "session-1", first);
		waitForDeviceIdRun();
		assertEquals(1, first.succeeded.size());
		assertEquals(0, first.failed.size());
		assertEquals(1, server.deviceRequests.size());
		// what the server sent, encrypted, is what lies on external storage, decrypted
		String uuid = StorageUtils.getValue("uuid", 1);
		assertEquals(32, uuid.length());
		assertEquals(uuid, CommonUtils.decrypt(CommonUtils.getUuid(app)));
		assertEquals(StorageUtils.getValue("deviceId", 1), CommonUtils.decrypt(CommonUtils.getDid(app)));
		assertEquals("android", StorageUtils.getValue("app_type", 1));
		JSONObject fingerprint = server.deviceRequests.get(0);
		assertTrue(fingerprint.getString("apps").contains(app.getPackageName()));
		assertTrue(new JSONArray(fingerprint.getString("processes")).length() > 0);

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		shadowOf(Looper.getMainLooper()).idle();
		Answers second = new Answers();
		sdk.generateDeviceId(context(), "session-2", second);
		waitForDeviceIdRun();
		assertEquals(1, second.count());
		assertEquals(3, server.deviceRequests.size());
		// the quick request carries no battery; the full one does
		assertTrue(server.deviceRequests.stream().skip(1)
				.anyMatch(fp -> "true".equals(fp.optString("ignore_make")) && !fp.has("battery")));
		assertTrue(server.deviceRequests.stream().skip(1).anyMatch(fp -> "false".equals(fp.optString("ignore_make"))
				&& fp.optString("battery").startsWith("level=80,")));
		assertEquals(uuid, StorageUtils.getValue("uuid", 1));
	}

	@Test
	public void generateDeviceIdChecksItsInput() throws Exception {
		String url = server.baseUrl();
		assertEquals(104, failure(context("", "key", url, ""), "s"));
		assertEquals(104, failure(context("app 1", "key", url, ""), "s"));
		assertEquals(104, failure(context("app", "k ey", url, ""), "s"));
		assertEquals(-306, failure(context("app", "key", url, ""), ""));
		assertEquals(-306, failure(context("app", "key", url, ""), new String(new char[128]).replace('\0', 'x')));
		assertEquals(107, failure(context("app", "key", "not a url", ""), "s"));
		assertEquals(103, failure(context("app", "key", url, "others"), "s"));
		assertEquals(0, server.deviceRequests.size());

		Answers running = new Answers();
		sdk.generateDeviceId(context(), new String(new char[127]).replace('\0', 'x'), running);
		assertEquals(101, failure(context(), "s"));
		waitForDeviceIdRun();
		assertEquals(1, running.succeeded.size());
	}

	private int failure(PriderexBaseContext context, String sessionId) {
		Answers answers = new Answers();
		sdk.generateDeviceId(context, sessionId, answers);
		assertEquals(0, answers.succeeded.size());
		return answers.failed.get(0).getStatus();
	}

	@Test
	public void generateDeviceIdStoresNothingWithoutStoragePermission() throws Exception {
		shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
		Answers answers = new Answers();
		sdk.generateDeviceId(context(), "session-1", answers);
		waitForDeviceIdRun();
		assertEquals(1, answers.succeeded.size());
		assertNull(StorageUtils.getValue("uuid", 1));
	}

	@Test
	public void getDeviceIdAnswersFromServerThenMemoryThenStorage() throws Exception {
		Answers fromServer = new Answers();
		sdk.getDeviceId(context(), fromServer);
		assertEquals(0, fromServer.count());
		waitForDeviceIdRun();
		assertEquals(1, fromServer.succeeded.size());
		String deviceId = sdk.getDeviceId();
		assertEquals(32, deviceId.length());
		assertEquals(deviceId, StorageUtils.getValue("deviceId", 2));
		assertEquals(StorageUtils.getValue("repScore", 2), sdk.getScore());
		Integer.parseInt(sdk.getScore());

		Answers fromMemory = new Answers();
		sdk.getDeviceId(context(), fromMemory);
		assertEquals(1, fromMemory.succeeded.size());
		waitForDeviceIdRun();
		assertEquals(2, fromMemory.succeeded.size());

		newProcess();
		sdk = PriderexDloadController.getInstance(app);
		assertNull(sdk.getDeviceId());
		Answers fromStorage = new Answers();
		sdk.getDeviceId(context(), fromStorage);
		assertEquals(1, fromStorage.succeeded.size());
		assertEquals(deviceId, sdk.getDeviceId());
		waitForDeviceIdRun();
		assertEquals(3, server.deviceRequests.size());
	}

	@Test
	public void setWebviewMarksTheUserAgentOnceAndSendsARequest() throws Exception {
		WebView web = new WebView(app);
		web.getSettings().setUserAgentString("Mozilla/5.0");
		sdk.setWebview(context(), web);
		String ua = web.getSettings().getUserAgentString();
		assertTrue(ua.startsWith("Mozilla/5.0caesar(") && ua.endsWith(")caesar"));
		String mark = CommonUtils.decrypt(ua.substring(ua.indexOf("caesar(") + 7, ua.indexOf(")caesar")));
		assertTrue(mark, mark.startsWith("app-1:" + CommonUtils.getSessionId(app) + ":"));
		waitFor(() -> server.deviceRequests.size() == 1);

		Thread.sleep(5);
		sdk.setWebview(context(), web);
		String again = web.getSettings().getUserAgentString();
		assertNotEquals(ua, again);
		assertEquals(again.indexOf("caesar("), again.lastIndexOf("caesar("));
		assertTrue(again.startsWith("Mozilla/5.0caesar(") && again.endsWith(")caesar"));
	}

	@Test
	public void backgroundRetryWaitsForConnectivity() throws Exception {
		sdk.setBgTry(true);
		server.setFailing(true);
		Answers answers = new Answers();
		sdk.generateDeviceId(context(), "session-1", answers);
		waitForDeviceIdRun();
		assertEquals(107, answers.failed.get(0).getStatus());
		assertTrue(registered(NetworkChangeReceiver.class));
		assertTrue(registered(BatteryReceiver.class));

		server.setFailing(false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> server.deviceRequests.size() == 1);
		// a good answer ends the retries
		waitFor(() -> !registered(NetworkChangeReceiver.class));

		sdk.setBgTry(true);
		server.setFailing(true);
		sdk.generateDeviceId(context(), "session-2", new Answers());
		waitForDeviceIdRun();
		assertTrue(registered(NetworkChangeReceiver.class));
		sdk.setBgTry(false);
		assertFalse(registered(NetworkChangeReceiver.class));

		sdk.destroy();
		assertFalse(registered(BatteryReceiver.class));
	}

	@Test
	public void procFilesComeBackFromAParcel() throws Exception {
		int pid = (int) ProcessHandle.current().pid();
		for (ProcFile file : new ProcFile[] { ProcStat.forPid(pid), ProcStatus.forPid(pid), ProcCgroup.forPid(pid) }) {
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(file, 0);
			parcel.setDataPosition(0);
			ProcFile back = parcel.readParcelable(ProcFile.class.getClassLoader());
			parcel.recycle();
			assertEquals(file.getClass(), back.getClass());
			assertEquals(file.content, back.content);
		}
	}
}
