package com.priderex.caesar.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.priderex.caesar.sdk.net.request.ApiRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests one after another on its own thread and hands each answer or failure to the
 * request's listeners on the main thread.
 */
public final class RequestQueue {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void add(final ApiRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Object result;
				try {
					result = request.execute();
				} catch (RequestError error) {
					result = error;
				}
				final Object delivered = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						request.deliver(delivered);
					}
				});
			}
		});
	}
}
