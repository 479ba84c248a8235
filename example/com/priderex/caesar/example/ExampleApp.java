package com.priderex.caesar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.device.DidManager;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import didserver.DidServer;

/**
 * An app's part, run under Robolectric: it starts the stub did server on 127.0.0.1, points the SDK
 * at it, and prints what the SDK's jobs give back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		DidServer server = new DidServer(0, null, Arrays.asList("gamble", "fraud")).start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
			// On a device every installed app has an apk file; give Robolectric's package one.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
					File.createTempFile("base", ".apk").getPath();
			// The version check of init goes to the default url: point it at this machine too.
			DidManager.defaultDidUrl = server.baseUrl();

			PriderexSdkInter sdk = PriderexDloadController.getInstance(app);
			sdk.init(app, "demo-app", "demo-key", server.baseUrl(), 30);
			PriderexBaseContext context = new PriderexBaseContext(app, "demo-app", "demo-key", server.baseUrl(), "");

			Answer generated = new Answer();
			sdk.generateDeviceId(context, "session-0001", generated);
			System.out.println("generateDeviceId: " + generated.await());

			Answer fetched = new Answer();
			sdk.getDeviceId(context, fetched);
			System.out.println("getDeviceId: " + fetched.await());
			System.out.println("device id: " + sdk.getDeviceId() + ", score: " + sdk.getScore());

			sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_REALTIME);
			sdk.trackCustomEvent("demo_click");
			waitFor(() -> server.events.stream().anyMatch(e -> "demo_click".equals(e.optString("stat_name"))));
			System.out.println("event rows the server took: " + server.events);

			Answer screened = new Answer();
			sdk.textFilter("no fraud here", screened);
			System.out.println("textFilter: " + screened.await());
		} finally {
			server.stop();
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The first answer the SDK gives a callback. */
	static final class Answer implements PriderexDidCallback {
		volatile String text;

		@Override
		public void actionSucceed(PriderexDidMessage message) {
			text = text != null ? text : "success " + message.getStatus() + " " + message.getMessage();
		}

		@Override
		public void actionFailed(PriderexDidMessage message) {
			text = text != null ? text : "failed " + message.getStatus() + " " + message.getMessage();
		}

		String await() throws InterruptedException {
			waitFor(() -> text != null);
			return text;
		}
	}
}
