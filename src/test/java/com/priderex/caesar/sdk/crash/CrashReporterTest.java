package com.priderex.caesar.sdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priderex.caesar.sdk.SdkTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CrashReporterTest extends SdkTestBase {

	@Test
	public void anUncaughtExceptionIsReportedOnceThenHandedOn() throws Exception {
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
		sdk.generateDeviceId(context(), "session-1", new Answers());
		waitForDeviceIdRun();

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();
		waitFor(() -> server.crashes.size() == 1);

		JSONObject report = server.crashes.get(0);
		assertTrue(report.getString("error_crash").contains("IllegalStateException: boom"));
		assertTrue(report.getString("error_log").contains("sdk start generateDeviceid"));
		assertEquals("android", report.getString("app-type"));
		assertEquals("5.6.2", report.getString("sdk-version"));
		assertEquals(1, handedOn.size());
		assertEquals("boom", handedOn.get(0).getMessage());
	}
}
