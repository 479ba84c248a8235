package com.priderex.caesar.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;

import com.priderex.caesar.sdk.net.StringHolder;

/**
 * Hands each battery state to the callback as a Message with what 0 and a StringHolder as obj.
 */
public final class BatteryReceiver extends BroadcastReceiver {
	private Handler.Callback callback;

	public BatteryReceiver(Handler.Callback callback) {
		this.callback = callback;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			StringHolder holder = new StringHolder();
			holder.setText("level=" + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
					+ ",scale=" + intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
					+ ",status=" + intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
					+ ",plugged=" + intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
					+ ",temperature=" + intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
					+ ",voltage=" + intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = holder;
			callback.handleMessage(msg);
		}
	}
}
