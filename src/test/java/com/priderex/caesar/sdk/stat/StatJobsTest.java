package com.priderex.caesar.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.SdkTestBase;
import com.priderex.caesar.sdk.dload.PriderexDloadController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StatJobsTest extends SdkTestBase {
	private static final String LIFE = "APP\u751F\u547D\u5468\u671F";

	private void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the SDK on a mobile network and waits for the launch row. */
	private void init() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		sdk.init(app, "app-1", "key-1", server.baseUrl(), 30);
		waitFor(() -> names().contains("APP\u542F\u52A8\u4E8B\u4EF6"));
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Object row : StatDao.getInstance(app).queryAll()) {
			names.add(((StatRecord) row).getStatName());
		}
		return names;
	}

	private JSONObject uploaded(String name) {
		for (JSONObject row : server.events) {
			if (name.equals(row.optString("stat_name"))) {
				return row;
			}
		}
		return null;
	}

	private JSONObject awaitUpload(String name) throws Exception {
		waitFor(() -> uploaded(name) != null && !names().contains(name));
		return uploaded(name);
	}

	@Test
	public void realtimeEventsAreUploadedAndDeleted() throws Exception {
		init();
		sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_REALTIME);
		sdk.setAccount("alice", EnumAccount.PHONE);
		sdk.setDebugMode(true);
		sdk.trackCustomEvent("click");
		JSONObject click = awaitUpload("click");
		assertEquals(3, click.getInt("stat_type"));
		assertEquals("alice", click.getString("stat_account"));
		assertEquals(1, click.getInt("stat_account_type"));
		assertTrue(ShadowLog.getLogsForTag("PriderexLog").stream().anyMatch(log -> log.msg.startsWith("upload data:")));

		Map<String, String> params = new HashMap<>();
		params.put("sku", "42");
		sdk.trackCustomEvent("buy", params);
		assertEquals("42", new JSONObject(awaitUpload("buy").getString("stat_params")).getString("sku"));
		sdk.trackCustomKeyValueEventDuration(1500, "load");
		assertEquals(1500, awaitUpload("load").getLong("stat_time_cost"));
		sdk.trackPageViewBegin("Home");
		sdk.trackPageViewEnd("Home");
		assertEquals(2, awaitUpload("Home").getInt("stat_type"));
		sdk.trackPageViewBegin(app);
		sdk.trackPageViewEnd(app);
		awaitUpload(app.getClass().getSimpleName());
	}

	@Test
	public void timedEventsRecordOnlyAMatchingEnd() throws Exception {
		init();
		sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_REALTIME);
		Map<String, String> start = new HashMap<>();
		start.put("item", "1");
		Map<String, String> other = new HashMap<>();
		other.put("item", "2");
		sdk.trackCustomEventBegin("pay", start);
		sdk.trackCustomEventEnd("pay", other);
		sdk.trackCustomEventEnd("pay");
		sdk.trackCustomEventEnd("pay", new HashMap<>(start));
		assertEquals(4, awaitUpload("pay").getInt("stat_type"));
		sdk.trackCustomEventEnd("pay", start);
		sdk.trackCustomEventBegin("plain");
		sdk.trackCustomEventEnd("plain");
		awaitUpload("plain");
		long pays = server.events.stream().filter(row -> "pay".equals(row.optString("stat_name"))).count();
		assertEquals(1, pays);
	}

	@Test
	public void batchWaitsForTheCountAndAFailedUploadKeepsItsRows() throws Exception {
		init();
		sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_BATCH);
		sdk.setBatchEventCount(3);
		server.setFailing(true);
		sdk.trackCustomEvent("a");
		waitFor(() -> names().contains("a"));
		sdk.trackCustomEvent("b");
		waitFor(() -> names().contains("b"));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, server.events.size());
		server.setFailing(false);
		sdk.trackCustomEvent("c");
		awaitUpload("c");
		awaitUpload("a");
		awaitUpload("b");
	}

	@Test
	public void withoutAPolicyRowsWaitForAFlushOnWifi() throws Exception {
		init();
		sdk.trackCustomEvent("a");
		waitFor(() -> names().contains("a"));
		sdk.trackApplicationBegin();
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, server.events.size());
		network(ConnectivityManager.TYPE_WIFI);
		sdk.trackApplicationBegin();
		awaitUpload("a");
	}

	@Test
	public void initRestoresThePolicyAndBatchCount() throws Exception {
		init();
		sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_BATCH);
		sdk.setBatchEventCount(2);
		newProcess();
		sdk = PriderexDloadController.getInstance(app);
		init();
		sdk.trackCustomEvent("a");
		awaitUpload("a");
	}

	@Test
	public void appIntervalClosesALifeEventAfterExitOrAGap() throws Exception {
		init();
		Thread.sleep(5);
		sdk.trackPageViewBegin("A");
		Thread.sleep(5);
		sdk.onKillProcess();
		sdk.trackPageViewBegin("B");
		waitFor(() -> names().contains(LIFE));

		sdk.setApplicationInterval(50);
		Thread.sleep(5);
		sdk.trackPageViewEnd("B");
		waitFor(() -> names().contains("B"));
		int lives = count(LIFE);
		sdk.trackPageViewBegin("C");
		Thread.sleep(5);
		assertEquals(lives, count(LIFE));
		Thread.sleep(100);
		sdk.trackPageViewBegin("D");
		waitFor(() -> count(LIFE) == lives + 1);
	}

	private int count(String name) {
		int n = 0;
		for (String each : names()) {
			n += name.equals(each) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void textFilterAnswersFromTheServerAndRefusesAnEmptyText() throws Exception {
		init();
		Answers answers = new Answers();
		sdk.textFilter("", answers);
		assertEquals(301, answers.failed.get(0).getStatus());
		sdk.textFilter("a fraud offer", answers);
		waitFor(() -> answers.succeeded.size() == 1);
		JSONObject answer = new JSONObject(answers.succeeded.get(0).getMessage());
		assertEquals("fraud", answer.getJSONArray("hits").getString(0));
		assertEquals(1, server.texts.size());
	}
}
