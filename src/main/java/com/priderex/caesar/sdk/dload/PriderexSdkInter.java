package com.priderex.caesar.sdk.dload;

import android.content.Context;
import android.webkit.WebView;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;

import java.util.Map;

/**
 * What an app calls on the SDK that PriderexDloadController hands out.
 */
public interface PriderexSdkInter {
	void init(Context context, String appId, String appKey, String dload_url, int batch_count);

	void generateDeviceId(PriderexBaseContext context, String sessionid, PriderexDidCallback callback);

	void getDeviceId(PriderexBaseContext context, PriderexDidCallback callback);

	String getDeviceId();

	String getScore();

	String getVersion();

	PriderexBaseContext getPriderexBaseContext();

	void setWebview(PriderexBaseContext context, WebView web);

	void setBgTry(boolean bTry);

	boolean isBgTry();

	void destroy();

	void textFilter(String discernStr, PriderexDidCallback callback);

	void setAccount(String accountName, EnumAccount enType);

	void setApplicationInterval(long time);

	void setBatchEventCount(int count);

	void setDebugMode(boolean isDebug);

	void setUploadPolicy(EnumUploadPolicy enSetting);

	void onKillProcess();

	void trackApplicationBegin();

	void trackApplicationEnd();

	void trackCustomEvent(String eventId);

	void trackCustomEvent(String eventId, Map map);

	void trackCustomEventBegin(String eventId);

	void trackCustomEventBegin(String eventId, Map map);

	void trackCustomEventEnd(String eventId);

	void trackCustomEventEnd(String eventId, Map map);

	void trackCustomKeyValueEventDuration(long duration, String eventId);

	void trackCustomKeyValueEventDuration(long duration, String eventId, Map map);

	void trackPageViewBegin(Context context);

	void trackPageViewBegin(String pageName);

	void trackPageViewEnd(Context context);

	void trackPageViewEnd(String pageName);
}
