package com.priderex.caesar.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.priderex.caesar.sdk.impl.PriderexServiceInterImpl;

/**
 * The SDK's background service (process ":romoteservice"): each start samples the sensors once
 * more, unless a sampling is still running.
 */
public class DynamicSdkService extends Service {
	private PriderexServiceInterImpl worker;

	@Override
	public void onCreate() {
		super.onCreate();
		worker = new PriderexServiceInterImpl(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		worker.start(info != null && info.isConnected());
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
