package com.priderex.caesar.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priderex.caesar.sdk.SdkTestBase;
import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.net.request.ApiRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class RequestQueueTest extends SdkTestBase {
	private final List<Object> results = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();

	private void send(String appId, String path, Map<String, String> params, boolean encrypted) throws Exception {
		send(appId, server.baseUrl() + path, params, encrypted, 20000);
	}

	private void send(String appId, String url, Map<String, String> params, boolean encrypted, long wait) throws Exception {
		ApiRequest request = new ApiRequest(appId, "key-1", url, params, null, response -> {
			results.add(response);
			threads.add(Thread.currentThread());
		}, error -> {
			results.add(error);
			threads.add(Thread.currentThread());
		});
		request.setEncrypted(encrypted);
		request.setRequestType("fp");
		new RequestQueue().add(request);
		int expected = results.size() + 1;
		long end = System.currentTimeMillis() + wait;
		while (results.size() < expected && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(expected, results.size());
	}

	@Test
	public void anEncryptedRequestGetsTheServersAnswerOnTheMainThread() throws Exception {
		Map<String, String> device = new HashMap<>();
		device.put("android_id", "a1");
		device.put("model", "Pixel");
		send("app-1", "/rest/device/deviceId/syn/flatten", device, true);

		assertEquals("Pixel", server.deviceRequests.get(0).getString("model"));
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
		JSONObject first = (JSONObject) results.get(0);
		assertEquals("1", first.getString("status"));
		assertEquals(32, CommonUtils.decrypt(first.getString("uuid")).length());
	}

	@Test
	public void failuresGoToTheErrorListener() throws Exception {
		Map<String, String> text = new HashMap<>();
		text.put("fp", CommonUtils.encrypt("hello"));
		send("", "/rest/device/textDiscern", text, false);
		assertEquals("104", ((JSONObject) results.get(0)).getString("status"));

		send("app-1", "/no/such/path", text, false);
		assertEquals(404, ((RequestError) results.get(1)).getStatusCode());

		server.setFailing(true);
		send("app-1", "/rest/device/textDiscern", text, false);
		assertEquals(503, ((RequestError) results.get(2)).getStatusCode());

		server.stop();
		send("app-1", "/rest/device/textDiscern", text, false);
		assertTrue(results.get(3) instanceof RequestError);
		assertEquals(0, ((RequestError) results.get(3)).getStatusCode());
	}

	@Test
	public void aServerThatDoesNotAnswerGivesATimeout() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			send("app-1", "http://127.0.0.1:" + silent.getLocalPort() + "/did/rest/event/upload", new HashMap<>(), false, 30000);
		}
		assertTrue(results.get(0) instanceof RequestTimeoutError);
	}
}
