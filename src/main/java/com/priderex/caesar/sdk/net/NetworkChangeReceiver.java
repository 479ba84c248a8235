/*
 * Listens for connectivity broadcasts and, whenever the active network reports itself available
 * while DidManager holds a base context, starts a DeviceIdRequest on a new thread. The request
 * carries a session id generated just before it, plus the base context's app id, key, context and
 * tag. Results flow through one Handler built from the callback given to the constructor.
 * getReceiveCount reports how many such requests have been started.
 */
package com.priderex.caesar.sdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.device.DeviceIdRequest;
import com.priderex.caesar.sdk.device.DidManager;
import com.priderex.caesar.sdk.util.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

public final class NetworkChangeReceiver extends BroadcastReceiver {
	private Handler handler;
	private int receiveCount = 0;

	public NetworkChangeReceiver(Handler.Callback callback) {
		// Handler(Callback) binds to the Looper of the constructing thread, so the receiver must
		// be created on a thread that has one, such as the main thread; messages sent to this
		// handler run the callback there.
		handler = new Handler(callback);
	}

	public final int getReceiveCount() {
		return receiveCount;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			// A null action throws here, and the catch below absorbs it.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				if (connectivityManager != null) {
					NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isAvailable()) {
						DebugLog.warn();
						PriderexBaseContext baseContext = DidManager.getInstance().baseContext;
						if (baseContext != null) {
							DidManager.generateSessionId();
							Map<String, String> params = new HashMap<String, String>();
							params.put("applicationId", "app");
							params.put("sessionId", baseContext.getSessionId());
							// Re-request the device id once the network is back
							DeviceIdRequest request = new DeviceIdRequest(baseContext.getAppId(),
									baseContext.getAppKey(), baseContext.getContext(), DidManager.didUrl
											+ "/rest/device/deviceId/asyn/flatten", params, handler, "responseStr",
									false, baseContext.getTag(), 1);
							new Thread(request).start();
							// Counts started requests only; a broadcast with no available network
							// or no base context leaves it unchanged.
							receiveCount++;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
