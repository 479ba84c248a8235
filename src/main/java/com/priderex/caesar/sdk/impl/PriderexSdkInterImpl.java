/*
 * Provides the SDK entry points: it checks and stores the app id, key and server URL, obtains a
 * device id, injects it into a WebView user agent, and forwards analytics calls to the StatManager
 * singleton. generateDeviceId and getDeviceId validate the caller's context, persist its values
 * through CommonUtils, then pass a request to DidManager together with a callback object that
 * receives this instance. The static DeviceInfoCollector.running flag and counter act as a shared
 * in-progress guard across both paths. init records the application context that every tracking
 * method passes to StatManager, so those methods rely on init having run; on its first call it
 * also queues a version-check request. A version response passed to handleVersionResponse is
 * processed on a worker thread that reports back to handleMessage, which, like setBgTry(false) and
 * destroy, can tear down the connectivity receiver.
 */
package com.priderex.caesar.sdk.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumTag;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.device.DeviceInfoCollector;
import com.priderex.caesar.sdk.device.DeviceParams;
import com.priderex.caesar.sdk.device.DidManager;
import com.priderex.caesar.sdk.device.VersionUpdateTask;
import com.priderex.caesar.sdk.crash.CrashReporter;
import com.priderex.caesar.sdk.net.NetworkChangeReceiver;
import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.stat.StatManager;
import com.priderex.caesar.sdk.util.log.DebugLog;
import com.priderex.caesar.sdk.net.RequestQueue;
import com.priderex.caesar.sdk.net.request.ApiRequest;
import com.priderex.caesar.sdk.service.DynamicSdkService;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so that the instance itself receives the messages posted by
 * VersionUpdateTask through the Handler built in handleVersionResponse.
 */
public class PriderexSdkInterImpl implements Handler.Callback, PriderexSdkInter{
	/**
	 * Returned by getVersion and sent as sdk_version in the update check that init queues.
	 */
	public static final String DEX_VERSION = "5.6.2";
	/**
	 * Served by getDeviceId(context, callback) only when both this and score are non-empty;
	 * getDeviceId fills them from the local cache when device info is unchanged, and being
	 * package-private they can also be assigned from elsewhere in the package.
	 */
	String deviceId;
	String score;
	/**
	 * Assigned only after a context has passed every check in generateDeviceId or getDeviceId;
	 * obtainFromServer dereferences it, so it must be set before that runs.
	 */
	PriderexBaseContext baseContext;

	/**
	 * Static, so the guard is shared by all instances in the process: the preference restore,
	 * launch tracking and version check in init happen at most once per process.
	 */
	private static boolean initialized = false;

	/**
	 * Set through setBgTry and cleared again whenever the connectivity receiver is unregistered.
	 */
	boolean bgTry;
	/**
	 * Tracks whether connectivityReceiver is registered, which makes registering and unregistering
	 * idempotent.
	 */
	boolean receiverRegistered = false;
	private Context appContext;

	NetworkChangeReceiver connectivityReceiver = null;

	/**
	 * Both flags are cleared before unregisterReceiver is called, so state reads as unregistered
	 * even if that call throws; the exception is swallowed and connectivityReceiver then keeps its
	 * old reference.
	 */
	private void unregisterConnectivityReceiver(){
		if(receiverRegistered){
			bgTry = false;
			receiverRegistered = false;
			try {
				DebugLog.traceReceiver();
				baseContext.getContext().unregisterReceiver(connectivityReceiver);
				connectivityReceiver = null;
			} catch (Exception e) {
			}
		}
	}

	// Listens for connectivity changes so that a failed device id request can be retried
	void registerConnectivityReceiver(){
		// receiverRegistered becomes true only after registerReceiver returns, so a failed
		// registration leaves it false and a later call tries again.
		try {
			if(!receiverRegistered){
				DebugLog.traceReceiver();
				connectivityReceiver = new NetworkChangeReceiver(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				baseContext.getContext().registerReceiver(connectivityReceiver, filter);
				receiverRegistered = true;
			}
		} catch (Exception e) {
		}
	}

	// The task reports its result back to handleMessage on this handler
	void handleVersionResponse(String response){
		DebugLog.trace();
		// new Handler(this) binds to the looper of the calling thread, so the result is delivered
		// on that thread while the task itself runs on a fresh thread.
		VersionUpdateTask task = new VersionUpdateTask(new Handler(this), response);
		new Thread(task).start();
	}

	@Override
	public void destroy() {
		// Releases both receivers held by the SDK: the battery receiver in DidManager and the
		// connectivity receiver held here.
		DidManager.getInstance().unregisterBatteryReceiver();
		unregisterConnectivityReceiver();
	}

	@Override
	public void generateDeviceId(PriderexBaseContext context, String sessionid,
			PriderexDidCallback callback) {
		DebugLog.traceGenerateDeviceId();
		DebugLog.log("sdk start generateDeviceId");
		PriderexDidMessage accessMsg = null;
		// App id and key must both be non-empty and contain no space; otherwise the callback gets
		// status 104, and with no callback the call simply returns.
		if(TextUtils.isEmpty(context.getAppId()) || TextUtils.isEmpty(context.getAppKey()) || context.getAppId().contains(" ") || context.getAppKey().contains(" ")){
			if(callback!=null){
				accessMsg = new PriderexDidMessage();
				accessMsg.setStatus(104);
				accessMsg.setMessage("APPID或者APPKEY格式不正确");
				callback.actionFailed(accessMsg);
			}
			return;
		}

		//存储appid和appkey
		CommonUtils.saveAppId(context.getContext(), context.getAppId());
		CommonUtils.saveAppKey(context.getContext(), context.getAppKey());

		// Accepted session ids are 1 to 127 characters long; a 128-character id already fails with
		// status -306.
		if(TextUtils.isEmpty(sessionid) || sessionid.length() >= 128){
			if(callback!=null){
				accessMsg = new PriderexDidMessage();
				accessMsg.setStatus(-306);
				accessMsg.setMessage("SessionId is blank or too long");
				callback.actionFailed(accessMsg);
			}
			return;
		}

		// A supplied URL must fully match Patterns.WEB_URL to replace the static
		// DidManager.didUrl; when none is supplied, the current static value is what gets
		// persisted.
		String urlStr = context.getDidServerUrl();
		if (!TextUtils.isEmpty(urlStr)) {
			Matcher match = Patterns.WEB_URL.matcher(urlStr);
			if (!match.matches()) {
				if (callback != null) {
					PriderexDidMessage errorMsg = new PriderexDidMessage();
					errorMsg.setStatus(107);
					errorMsg.setMessage("The URL is invalid");
					callback.actionFailed(errorMsg);
				}
				return;
			}

			DidManager.didUrl = urlStr;
		}

		CommonUtils.saveDidUrl(context.getContext(), DidManager.didUrl);

		// An empty tag defaults to OTHERS; any other tag must be the exact name of an EnumTag
		// constant, otherwise status 103.
		if(TextUtils.isEmpty(context.getTag())){
			context.setTag(EnumTag.OTHERS.toString());
		}
		else if(!isValidTag(context.getTag())){
			if(callback!=null){
				accessMsg = new PriderexDidMessage();
				accessMsg.setStatus(103);
				accessMsg.setMessage("Tag is error");
				callback.actionFailed(accessMsg);
			}
			return;
		}

		// The session id is stored on the context here and persisted later, only after the request
		// has been issued.
		baseContext = context;
		baseContext.setSessionId(sessionid);

		CrashReporter crashReporter = CrashReporter.getInstance();
		crashReporter.init(context);
		crashReporter.appendLog("sdk start generateDeviceid");

		DebugLog.traceGenerateDeviceId();
		DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context.getContext());

		// The cached id is read before the busy check, but only used after it.
		String cachedDeviceId = collector.getUuid(context.getContext(), 1);
		DebugLog.traceGenerateDeviceId();
		DebugLog.log("sdk start isRunning:" + DeviceInfoCollector.running + "," + DeviceInfoCollector.counter);
		// running is set at the end of this method and counter is raised by obtainFromServer and
		// loadDeviceId, so either one shows a request in flight and a repeated call is refused
		// with status 101.
		if(DeviceInfoCollector.running ||  DeviceInfoCollector.counter > 0){
			if(callback!=null){
				accessMsg = new PriderexDidMessage();
				accessMsg.setStatus(101);
				accessMsg.setMessage("sdk is initializing, please don't init repeatedly");
				DebugLog.log("sdk is initializing, please don't init repeatedly");
				callback.actionFailed(accessMsg);
			}
			return;
		}

		// needImproved is true only when a cached id exists and isDeviceInfoChanged(1) reports no
		// change; for example a cached id with unchanged info calls obtainFromServer(callback,
		// true), which adds 2 to counter.
		if(!TextUtils.isEmpty(cachedDeviceId)) {
			DebugLog.traceResult();
			if(!collector.isDeviceInfoChanged(1)) {
				obtainFromServer(callback, true);
			}else{
				obtainFromServer(callback, false);
			}
		} else {
			DebugLog.traceResult();
			obtainFromServer(callback, false);
		}

		//启动后台service
		DeviceInfoCollector.running = true;
		// running is set only after the request has been issued, so the busy check above cannot
		// block this call itself.
		CommonUtils.saveSessionId(context.getContext(), context.getSessionId());
		Intent service = new Intent(context.getContext(), DynamicSdkService.class);
		context.getContext().startService(service);
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void getDeviceId(PriderexBaseContext context, final PriderexDidCallback callback) {
		DebugLog.traceGetDeviceId();
		PriderexDidMessage accessMsg = null;
		// Same id and key check as generateDeviceId, also reported as status 104.
		if(TextUtils.isEmpty(context.getAppId()) || TextUtils.isEmpty(context.getAppKey()) || context.getAppId().contains(" ") || context.getAppKey().contains(" ")){
			if(callback!=null){
				accessMsg = new PriderexDidMessage();
				accessMsg.setStatus(104);
				accessMsg.setMessage("APPID或者APPKEY格式不正确");
				callback.actionFailed(accessMsg);
			}
			return;
		}

		CommonUtils.saveAppId(context.getContext(), context.getAppId());
		CommonUtils.saveAppKey(context.getContext(), context.getAppKey());

		String urlStr = context.getDidServerUrl();
		if (!TextUtils.isEmpty(urlStr)) {
			Matcher match = Patterns.WEB_URL.matcher(urlStr);
			if (!match.matches()) {
				if (callback != null) {
					PriderexDidMessage errorMsg = new PriderexDidMessage();
					errorMsg.setStatus(107);
					errorMsg.setMessage("The URL is invalid");
					callback.actionFailed(errorMsg);
				}
				return;
			}

			DidManager.didUrl = urlStr;
		}

		CommonUtils.saveDidUrl(context.getContext(), DidManager.didUrl);
		DebugLog.traceUrlSaved();

		// Same tag rule as generateDeviceId, but this path reports the message in lower case.
		if(TextUtils.isEmpty(context.getTag())){
			context.setTag(EnumTag.OTHERS.toString());
		}
		else if(!isValidTag(context.getTag())){
			if(callback!=null){
				accessMsg = new PriderexDidMessage();
				accessMsg.setStatus(103);
				accessMsg.setMessage("tag is error");
				callback.actionFailed(accessMsg);
			}
			return;
		}

		// Unlike generateDeviceId, this path does not store a session id on the context.
		baseContext = context;

		CrashReporter crashReporter = CrashReporter.getInstance();
		crashReporter.init(context);
		crashReporter.appendLog("sdk start getDeviceId");

		// Only the running flag is checked here, not counter; when it is set the caller gets
		// status 101 and no request is made.
		if(DeviceInfoCollector.running){
			//正在运行
			if(callback!=null){
				accessMsg = new PriderexDidMessage();
				accessMsg.setStatus(101);
				accessMsg.setMessage("sdk is initializing");
				callback.actionFailed(accessMsg);
				new StringBuilder("return data to customer (from mermery)").append(new Date().toString());
				DebugLog.traceResult();
			}
		}else{
			// The flag is claimed before any source is chosen, so a concurrent call is turned away
			// with 101.
			DeviceInfoCollector.running = true;
			// In-memory path: when both values are already held, success is reported at once and
			// loadDeviceId(…, false) refreshes them in the background.
			if(!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(score)){
				if(callback!=null){
					accessMsg = new PriderexDidMessage();
					accessMsg.setStatus(0);
					accessMsg.setMessage("Success");
					callback.actionSucceed(accessMsg);
					new StringBuilder("return data to customer (from mermery)").append(new Date().toString());
					DebugLog.traceResult();
				}
				loadDeviceId(context, callback, false);
			}else {
				// Otherwise the cached id and the "repScore" value are read through DeviceParams
				// with mode 2; both must be present for the cache to count.
				String uuidCache = DeviceParams.resolveValue(DeviceParams.deviceIdKey, 2);
				String scoreCache = DeviceParams.resolveValue("repScore", 2);
				// With no usable cache nothing is reported yet; the caller hears back only through
				// the DidCallback that loadDeviceId creates.
				if(TextUtils.isEmpty(uuidCache) || TextUtils.isEmpty(scoreCache)) {
					//没有缓存，从服务器获取
					loadDeviceId(context, callback, true);
				}else{
					//有本地缓存，看信息有没有变化
					DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context.getContext());
					// Cached values are used only if isDeviceInfoChanged(2) reports no change: the
					// fields are filled, success is reported, then a background refresh runs; a
					// change falls through to a full request.
					if(!collector.isDeviceInfoChanged(2)) {
						deviceId = uuidCache;
						score = scoreCache;
						DebugLog.traceResult();
						DebugLog.traceResult();
						//通知客户返回缓存的did
						if(callback != null) {
							new StringBuilder("return data to customer (from local)").append(new Date().toString());
							DebugLog.traceResult();
							PriderexDidMessage respMsg = new PriderexDidMessage();
							respMsg.setStatus(0);
							respMsg.setMessage("Success");
							callback.actionSucceed(respMsg);
						}
						loadDeviceId(context, callback, false);
					}else{
						loadDeviceId(context, callback, true);
					}
				}
			}
		}

		// The service is started on every path that gets past validation, including the status 101
		// one.
		Intent service = new Intent(context.getContext(),DynamicSdkService.class);
		context.getContext().startService(service);
	}

	@Override
	public PriderexBaseContext getPriderexBaseContext() {
		return baseContext;
	}


	@Override
	public String getScore() {
		return score;
	}

	@Override
	public String getVersion() {
		return DEX_VERSION;
	}

	@Override
	public void init(Context context, String appId, String appKey, String dload_url, int batch_count) {		
		// Finds the current process name by matching this pid against the running app processes;
		// it stays null when the list is null or holds no match.
		String processName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		int pid = android.os.Process.myPid();
		if (processes != null) {
			Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator();
			while (i.hasNext()) {
				ActivityManager.RunningAppProcessInfo info = i.next();
				if(info.pid == pid) {
					// 根据进程的信息获取当前进程的名字
					processName = info.processName;
					break;
				}
			}
		}
		DebugLog.trace();
		DebugLog.log("PriderexSdkInterImpl instance init. " + initialized + " ,process:" + processName);
		// appContext is assigned before the process check, so the tracking methods get a context
		// in every process, including the ":romoteservice" one.
		appContext = context;
		// Id, key, URL and the one-time setup are applied only outside the ":romoteservice"
		// process.
		if(!processName.contains(":romoteservice")) {
			CommonUtils.saveAppId(context, appId);
			CommonUtils.saveAppKey(context, appKey);
			// Unlike the device id methods, an invalid dload_url is ignored silently here, and the
			// current DidManager.didUrl is persisted either way.
			if (!TextUtils.isEmpty(dload_url)) {
				Matcher match = Patterns.WEB_URL.matcher(dload_url);
				if (match.matches()) {
					DidManager.didUrl = dload_url;
				}
			}
			CommonUtils.saveDidUrl(context, DidManager.didUrl);

			// The one-time block restores the upload policy and batch count that setUploadPolicy
			// and setBatchEventCount saved in the "websession" preferences; the policy is applied
			// only if getEnumName returns non-null, and the batch only if it is above 0.
			if (!initialized){
				SharedPreferences preferences = context.getSharedPreferences("websession", Context.MODE_PRIVATE);
				EnumUploadPolicy policy = EnumUploadPolicy.getEnumName(preferences.getInt("upload_policy", 0));
				if(policy != null){
					setUploadPolicy(policy);
				}

				int batch = preferences.getInt("batch_count", 0);
				if(batch > 0){
					setBatchEventCount(batch);
				}

				// Records an app launch once per process, since the static flag guards it.
				trackApplicationBegin();

				DebugLog.trace();
				DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
				RequestQueue queue = collector.getRequestManager(context);

				String url;
				// The update request body carries the stored did and uuid, the SDK version and the
				// current dynamic version from PriderexDloadController.
				String did = CommonUtils.getDid(appContext);
				String uuid = CommonUtils.getUuid(appContext);

				Map<String, String> requestBodyValues = new HashMap<String, String>();
				requestBodyValues.put("did", did);
				requestBodyValues.put("uuid", uuid);
				requestBodyValues.put("sdk_version", getVersion());
				String dexVer = PriderexDloadController.getCurrentVersion();
				requestBodyValues.put("dynamic_version", dexVer);

				// The version check is sent only when a server URL has been stored; otherwise it
				// is only logged.
				String serverUrl = CommonUtils.getServerUrl(appContext);
				if (!TextUtils.isEmpty(serverUrl)) {
					if(!serverUrl.contains("203.0.113.246")) {
						url = DidManager.defaultDidUrl + "/rest/update/sdk";
					}else{
						url = serverUrl + "/rest/update/sdk";
					}
					// Headers mark the client as android and carry the current time in
					// milliseconds.
					Map<String, String> headers = new HashMap<String, String>();
					long timestamp = System.currentTimeMillis();
					headers.put("app-type", "android");
					headers.put("timestamp", String.valueOf(timestamp));
					// VersionCheckListener holds this instance so that a successful response can
					// be routed back here.
					ApiRequest request = new ApiRequest(appId, appKey, url, requestBodyValues,headers,new VersionCheckListener(this), new VersionErrorListener());
					request.setShouldCache(true);
					queue.add(request);
				}else{
					DebugLog.traceUrl();
				}
			}

			// Set even when no request was queued, so the version check is not retried in this
			// process.
			initialized = true;
		}
	}

	@Override
	public boolean isBgTry() {
		return bgTry;
	}

	@Override
	public void onKillProcess() {
		StatManager.getInstance(appContext).trackAppExit();
	}

	@Override
	public void setAccount(String accountName, EnumAccount enType) {
		StatManager.getInstance(appContext).setAccount(accountName, enType);
	}

	@Override
	public void setApplicationInterval(long time) {
		StatManager.getInstance(appContext).setFlushInterval(time);
	}

	@Override
	public void setBatchEventCount(int count) {
		// The count is also persisted with a synchronous commit, so the next first-time init
		// restores it.
		StatManager.getInstance(appContext).setBatchSize(count);
		SharedPreferences.Editor edit = appContext.getSharedPreferences("websession",Context.MODE_PRIVATE).edit();
		edit.putInt("batch_count", count);
		edit.commit();
	}

	@Override
	public void setBgTry(boolean bTry) {
		// Passing false also tears down the connectivity receiver, which clears bgTry again.
		bgTry = bTry;
		if(bTry == false){
			unregisterConnectivityReceiver();
		}
	}

	@Override
	public void setDebugMode(boolean isDebug) {
		StatManager.getInstance(appContext).setDebug(isDebug);
	}

	@Override
	public void setUploadPolicy(EnumUploadPolicy enSetting) {
		// Stores the enum's numeric value, which init turns back into a policy through
		// EnumUploadPolicy.getEnumName.
		StatManager.getInstance(appContext).setUploadPolicy(enSetting);
		SharedPreferences.Editor edit = appContext.getSharedPreferences("websession",Context.MODE_PRIVATE).edit();
		edit.putInt("upload_policy", enSetting.value());
		edit.commit();
	}

	@Override
	public void setWebview(PriderexBaseContext context, WebView web) {
		// Shares the id and key rule of the device id methods but fails silently, and it neither
		// validates the URL or tag nor sets baseContext.
		if(TextUtils.isEmpty(context.getAppId()) || TextUtils.isEmpty(context.getAppKey()) || context.getAppId().contains(" ") || context.getAppKey().contains(" ")){
			DebugLog.traceResult();
			return;
		}

		CrashReporter crashReporter = CrashReporter.getInstance();
		crashReporter.init(context);
		crashReporter.appendLog("sdk start setWebview");

		DidManager didStat = DidManager.getInstance();
		// DidManager puts the device id into the WebView's user agent.
		didStat.injectDeviceIdToUserAgent(context, web);		
	}

	@Override
	public void textFilter(String discernStr,PriderexDidCallback callback) {
		StatManager.getInstance(appContext).discernText(discernStr, callback);
	}

	@Override
	public void trackApplicationBegin() {
		StatManager.getInstance(appContext).trackAppLaunch();

	}

	@Override
	public void trackApplicationEnd() {
		StatManager.getInstance(appContext);
	}

	@Override
	public void trackCustomEvent(String eventId) {
		// Each single-argument overload forwards with a null parameter map.
		trackCustomEvent(eventId,null);
	}

	@Override
	public void trackCustomEvent(String eventId, Map map) {
		StatManager.getInstance(appContext).trackEventWithParams(eventId, map);
	}

	@Override
	public void trackCustomEventBegin(String eventId) {
		trackCustomEventBegin(eventId, null);

	}

	@Override
	public void trackCustomEventBegin(String eventId, Map map) {
		StatManager.getInstance(appContext).startTimingWithParams(eventId, map);

	}

	@Override
	public void trackCustomEventEnd(String eventId) {
		trackCustomEventEnd(eventId, null);
	}

	@Override
	public void trackCustomEventEnd(String eventId, Map map) {
		StatManager.getInstance(appContext).endTimingWithParams(eventId, map);
	}

	@Override
	public void trackCustomKeyValueEventDuration(long duration, String eventId) {
		trackCustomKeyValueEventDuration(duration, eventId, null);
	}

	@Override
	public void trackCustomKeyValueEventDuration(long duration, String eventId,
			Map map) {
		StatManager.getInstance(appContext).trackEventAt(duration, eventId,map);
	}

	@Override
	public void trackPageViewBegin(Context context) {
		// The page name is the simple class name of the context, so a MainActivity instance times
		// "MainActivity"; begin and end must resolve to the same name to pair up.
		trackPageViewBegin(context.getClass().getSimpleName());
	}

	@Override
	public void trackPageViewBegin(String pageName) {
		StatManager.getInstance(appContext).startTiming(pageName);
	}

	@Override
	public void trackPageViewEnd(Context context) {
		trackPageViewEnd(context.getClass().getSimpleName());
	}

	@Override
	public void trackPageViewEnd(String pageName) {
		StatManager.getInstance(appContext).endTiming(pageName);
	}

	/**
	 * Exact, case-sensitive comparison with each EnumTag constant's toString; an empty enum would
	 * reject every tag.
	 */
	private static boolean isValidTag(String tag) {
		boolean res = false;
		EnumTag[] allTag = EnumTag.values();
		for (EnumTag enumTag : allTag) {
			if (tag.equals(enumTag.toString())) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Counts one request in flight, sends it in mode 2 with a DidCallback that carries the
	 * caller's listener, then registers the battery receiver; the context URL overrides
	 * DidManager.didUrl without checking it again, since both callers already did.
	 */
	private void loadDeviceId(final PriderexBaseContext context, final PriderexDidCallback dlistener,
			boolean needImproved) {
		// 获得did
		DidManager ds = DidManager.getInstance();
		String urlStr = context.getDidServerUrl();
		DebugLog.traceUrl();
		if (!TextUtils.isEmpty(urlStr)) {
			DidManager.didUrl = urlStr;
		}
		DeviceInfoCollector.counter++;
		ds.requestDeviceId(context, false, new DidCallback(this, dlistener, needImproved), 2);
		DidManager.getInstance().registerBatteryReceiver();
	}

	/**
	 * Adds 2 to counter when needImproved, else 1; on a first run with no cached id, counter goes
	 * from 0 to 1. A new session id is generated before the mode 1 request is sent with
	 * baseContext.
	 */
	private void obtainFromServer(final PriderexDidCallback dlistener, boolean needImproved){
		DidManager ds = DidManager.getInstance();

		String urlStr = baseContext.getDidServerUrl();
		DebugLog.traceUrl();
		if (!TextUtils.isEmpty(urlStr)) {
			DidManager.didUrl = urlStr;
		}

		if(needImproved){
			DeviceInfoCollector.counter += 2;
		}
		else {
			DeviceInfoCollector.counter++;
		}
		DebugLog.log("obtainFromServer isRunning:" + DeviceInfoCollector.running + "," +
				DeviceInfoCollector.counter);
		QuickDidCallback callback =new QuickDidCallback(this, needImproved, dlistener);
		DidManager.generateSessionId();
		ds.requestDeviceId(baseContext, needImproved, callback, 1);
		DidManager.getInstance().registerBatteryReceiver();
	}

	/**
	 * Always returns false, so a Handler built with this callback also runs its own handleMessage
	 * for each message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
			// Message 10 carries a JSON response; codes 105, 107, 108 and 109 keep the
			// connectivity receiver alive for a retry, while any other code unregisters it. A
			// parse error leaves the receiver as it is.
			case 10:
			{
				boolean forceReTry = false;
				try {
					//判断网络是否链接正常
					JSONObject resultObj = new JSONObject(String.valueOf(msg.getData().get("responseStr")));
					int code = resultObj.getInt("code");

					if(code == 105
							|| code == 108 || code == 109
							|| code == 107){
						forceReTry = true;
					}else{
						forceReTry = false;
					}

					if(!forceReTry){
						unregisterConnectivityReceiver();
					}else{
						// The retries stop after 5 received broadcasts; for example code 108 with
						// a receive count of 5 still unregisters the receiver.
						if (connectivityReceiver != null && connectivityReceiver.getReceiveCount() >= 5) {
							unregisterConnectivityReceiver();
						}
					}
				} catch (Exception e) {

				}
			}
			break;
			// Message 20 stores the reported version under "ver_latest" in the "priderex_dload"
			// preferences.
			case 20:
			{
				String versionStr = String.valueOf(msg.getData().get("version_info"));
				DebugLog.trace();
				// Written with a synchronous commit and only when the version string is non-empty.
				SharedPreferences dloadSp = appContext.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
				if(dloadSp!=null && !TextUtils.isEmpty(versionStr)){
					SharedPreferences.Editor dloadSpEdit = dloadSp.edit();
					dloadSpEdit.putString("ver_latest", versionStr);
					dloadSpEdit.commit();
				}
			}
			break;
			default:
				break;
		}
		return false;
	}

}
