package com.priderex.caesar.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.os.Looper;

import com.priderex.caesar.sdk.crash.CrashReporter;
import com.priderex.caesar.sdk.device.DeviceInfoCollector;
import com.priderex.caesar.sdk.device.DidManager;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.stat.StatDao;
import com.priderex.caesar.sdk.stat.StatManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import didserver.DidServer;

/**
 * Each test starts as a new process would: the SDK's singletons are cleared, the stub did server
 * runs on 127.0.0.1 and the SDK is taken from its start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	private static final Thread.UncaughtExceptionHandler ORIGINAL_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

	protected DidServer server;
	protected Application app;
	protected PriderexSdkInter sdk;

	@Before
	public void startSdk() throws Exception {
		newProcess();
		server = new DidServer(0, updateFolder(), Arrays.asList("gamble", "fraud")).start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
		// On a device every installed app has an apk file; give Robolectric's package one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
				File.createTempFile("base", ".apk").getPath();
		DidManager.defaultDidUrl = server.baseUrl();
		DidManager.didUrl = server.baseUrl();
		sdk = PriderexDloadController.getInstance(app);
	}

	@After
	public void stopServer() {
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(ORIGINAL_HANDLER);
	}

	/** The folder whose dex and so files the stub offers to the version check. */
	protected File updateFolder() throws Exception {
		return null;
	}

	/** Clears what a process keeps, as a restart of the app would. */
	protected static void newProcess() throws Exception {
		setStatic(PriderexDloadController.class, "sdk", null);
		setStatic(PriderexSdkInterImpl.class, "initialized", false);
		setStatic(DidManager.class, "instance", null);
		setStatic(DeviceInfoCollector.class, "instance", null);
		setStatic(StatManager.class, "instance", null);
		setStatic(StatDao.class, "instance", null);
		setStatic(CrashReporter.class, "instance", null);
		DeviceInfoCollector.counter = 0;
		DeviceInfoCollector.running = false;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected PriderexBaseContext context(String appId, String appKey, String url, String tag) {
		return new PriderexBaseContext(app, appId, appKey, url, tag);
	}

	protected PriderexBaseContext context() {
		return context("app-1", "key-1", server.baseUrl(), "");
	}

	protected boolean registered(Class<? extends BroadcastReceiver> type) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (type.isInstance(wrapper.getBroadcastReceiver())) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until done holds, for at most 20 seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits until no device id request is pending. */
	protected static void waitForDeviceIdRun() throws InterruptedException {
		waitFor(() -> DeviceInfoCollector.counter == 0 && !DeviceInfoCollector.running);
	}

	/** Keeps every answer the SDK gives. */
	public static final class Answers implements PriderexDidCallback {
		public final List<PriderexDidMessage> succeeded = new ArrayList<>();
		public final List<PriderexDidMessage> failed = new ArrayList<>();

		@Override
		public void actionSucceed(PriderexDidMessage message) {
			succeeded.add(message);
		}

		@Override
		public void actionFailed(PriderexDidMessage message) {
			failed.add(message);
		}

		public int count() {
			return succeeded.size() + failed.size();
		}
	}
}
