/*
 * Records usage statistics. Public calls build StatRecord rows and hand each to a RecordWriter
 * thread, which stamps account and app version, inserts through StatDao and may start an upload
 * chosen by the upload policy. Uploads read rows back and send them as encrypted JSON in batches;
 * StatUploadCallback deletes them on success. Separately, one string stored through CommonUtils
 * tracks the current app life span: startTiming and endTiming extend it, trackAppExit marks it
 * closed, and the next launch or startTiming turns a closed or stale span into an app-life record.
 */
package com.priderex.caesar.sdk.stat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.device.DeviceInfoCollector;
import com.priderex.caesar.sdk.util.log.DebugLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatManager {
	/**
	 * Package-visible so StatUploadCallback can delete uploaded rows.
	 */
	StatDao dao;

	private static volatile StatManager instance;
	private Context context;
	/**
	 * Maps an event name to its start time in ms; a second startTiming for the same name
	 * overwrites the first.
	 */
	private Map startTimes;
	private Map eventStartTimes;
	private Map eventParams;
	/**
	 * An empty name means no account is set, so discernText omits the user fields.
	 */
	private String userName = "";
	private int accountType;
	private String appVersion;
	private long lastLaunchTime;
	private EnumUploadPolicy uploadPolicy;
	/**
	 * Ids of rows sent but not yet answered, so overlapping uploads skip them.
	 */
	private Set uploadingIds = new HashSet();
	private boolean debug = false;
	/**
	 * Serves as both the rows per request and the row count the batch policy waits for.
	 */
	private int batchSize = 30;
	/**
	 * Minimum gap in ms after the span's end before startTiming treats the span as stale and
	 * starts a new one.
	 */
	private long flushIntervalMs = 30000L;

	private StatManager(Context context) {
		this.context = context;
		dao = StatDao.getInstance(context);
		startTimes = new HashMap();
		eventStartTimes = new HashMap();
		eventParams = new HashMap();
	}

	public final void setDebug(boolean debug) {
		this.debug = debug;
	}

	public final void setUploadPolicy(EnumUploadPolicy uploadPolicy) {
		this.uploadPolicy = uploadPolicy;
	}

	public static StatManager getInstance(Context context) {
		if (instance == null) {
			synchronized (StatManager.class) {
				if (instance == null) {
					instance = new StatManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Rolls the saved span forward to now. If the saved type is -1, the closed span becomes an
	 * app-life record and restarts at now. For type 1, a stale span is also closed, e.g. saved
	 * 1000,5000 with a 30000 interval at now=40000: 40000-5000 > 30000, so the 1000..5000 span is
	 * recorded and 40000,40000 is saved. At now=20000 it is not stale, so 1000,20000 is saved.
	 */
	private void recordEvent(String eventName, int eventType) {
		long now = System.currentTimeMillis();
		String[] savedTimes = readSavedTimes();
		long appStartTime = now;
		long appEndTime = now;
		int lastType = 0;
		boolean newAppLife = false;
		if (savedTimes != null && savedTimes.length == 4) {
			try {
				appStartTime = Long.parseLong(savedTimes[0]);
				appEndTime = Long.parseLong(savedTimes[1]);
				lastType = Integer.parseInt(savedTimes[3]);
			} catch (Exception e) {
			}
		}

		if (lastType == -1) {
			newAppLife = true;
		}

		if (newAppLife) {
			saveAppLifeEvent(appStartTime, appEndTime, true);
			appStartTime = now;
			appEndTime = now;
		}

		if (eventType > 0) {
			if (appEndTime > appStartTime && now - appEndTime > flushIntervalMs) {
				saveAppLifeEvent(appStartTime, appEndTime, true);
				saveRecord(now, now, eventName, eventType);
			} else {
				saveRecord(appStartTime, now, eventName, eventType);
			}
		} else {
			saveRecord(appStartTime, now, eventName, eventType);
		}
	}

	private synchronized void saveRecord(long start, long end, String eventName, int eventType) {
		StringBuilder value = new StringBuilder();
		value.append(start).append(",");
		value.append(end).append(",");
		value.append(eventName).append(",");
		value.append(eventType);
		// Overwrites the single saved span string; only the latest start, end, name and type
		// survive.
		CommonUtils.setAppInterval(context, value.toString());
	}

	private synchronized void saveAppLifeEvent(long start, long end, boolean shouldUpload) {
		// Spans with a zero bound are dropped; trackAppExit saves 0,0 when it cannot time the
		// span, so no record follows.
		if (start != 0L && end != 0L && start <= end) {
			debugLog("Create an app life event. start:" + start + ",end:" + end);
			StatRecord info = new StatRecord();
			info.setStatName("APP\u751F\u547D\u5468\u671F");
			info.setStatType(1);
			info.setTimeStart(start);
			info.setTimeEnd(end);
			info.setTimeCost(end - start);
			saveAsync(info, false, shouldUpload);
		}
	}

	/**
	 * Runs on the writer thread, so it stamps the account current at insert time, not at record
	 * creation.
	 */
	synchronized void insertRecord(StatRecord info) {
		if (info != null && dao != null) {
			info.setAccount(userName);
			info.setAccountType(accountType);
			// The app version is read once and reused for every later record.
			if (TextUtils.isEmpty(appVersion)) {
				appVersion = DeviceInfoCollector.getInstance(context).getAppVersion();
			}
			info.setAppVersion(appVersion);
			dao.insert(info);
			debugLog("Flush thread run , insert data success :" + "  " + info.toString());
		}
	}

	private void saveAsync(StatRecord info, boolean flush, boolean shouldUpload) {
		(new RecordWriter(this, info, flush, shouldUpload)).start();
	}

	synchronized void removeUploadedIds(Long[] ids) {
		for (Long id : ids) {
			uploadingIds.remove(id);
		}

	}

	/**
	 * Records already in uploadingIds are left out of the JSON and the rest are marked in flight
	 * before the request is sent. If a JSONException stops the loop, the partial array is still
	 * sent.
	 */
	private synchronized void uploadRecords(List records) {
		if (records != null && records.size() != 0) {
			JSONArray array = new JSONArray();
			Long[] ids = new Long[records.size()];

			try {
				int index = 0;
				for (Iterator iterator = records.iterator(); iterator.hasNext();) {
					StatRecord info = (StatRecord) iterator.next();
					if (uploadingIds.contains(info.getId())) {
						ids[index] = 0L;
					} else {
						ids[index] = info.getId();
						uploadingIds.add(Long.valueOf(info.getId()));
						JSONObject json = new JSONObject();

						json.put("stat_account", info.getAccount());
						json.put("stat_account_type", info.getAccountType());
						json.put("stat_name", info.getStatName());
						json.put("stat_type", info.getStatType());
						json.put("stat_params", info.getParams());
						json.put("stat_app_version", info.getAppVersion());
						json.put("stat_time_cost", info.getTimeCost());
						json.put("stat_time_start", info.getTimeStart());
						json.put("stat_time_end", info.getTimeEnd());
						json.put("stat_timestamp", info.getTimestamp());
						array.put(json);
						index++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map params = new HashMap();
			String json = array.toString();
			DebugLog.debug();
			debugLog("upload data:" + json);
			params.put("stat", CommonUtils.encrypt(json));
			DeviceInfoCollector.getInstance(context).sendRequest("/rest/event/upload", params, new StatUploadCallback(
					this, ids));
		}
	}

	/**
	 * Splits into sublists of batchSize, e.g. 65 rows with size 30 give 0..30, 30..60 and 60..65.
	 * When the size divides evenly, the final pass gets an empty sublist, which uploadRecords
	 * ignores.
	 */
	private synchronized void uploadInBatches(List records) {
		int size = records.size();
		int batchCount = size / batchSize;
		for (int i = 0; i <= batchCount; i++) {
			if ((i + 1) * batchSize > records.size()) {
				uploadRecords(records.subList(batchSize * i, records.size()));
			} else {
				uploadRecords(records.subList(batchSize * i, (i + 1) * batchSize));
			}
		}

	}

	/**
	 * Realtime sends only the newest row. Batch sends everything once the row count reaches
	 * batchSize, e.g. 29 rows send nothing and 30 send all. Any other policy, including null,
	 * sends everything only when the caller asked and Wi-Fi is connected.
	 */
	synchronized void uploadByPolicy(boolean shouldUpload) {
		debugLog("start upload data, current policy is " + (uploadPolicy != null ? uploadPolicy.value() : "default"));
		if (EnumUploadPolicy.STAT_POLICY_REALTIME == uploadPolicy) {
			uploadInBatches(dao.queryLatest());
		} else if (EnumUploadPolicy.STAT_POLICY_BATCH == uploadPolicy) {
			long count = dao.count();
			debugLog("upload data all count: " + count);
			if (count >= batchSize) {
				uploadInBatches(dao.queryAll());
			}
		} else if (shouldUpload && DeviceInfoCollector.getInstance(context).isWifiConnected()) {
			uploadInBatches(dao.queryAll());
		}
	}

	final void debugLog(String msg) {
		if (debug) {
			Log.e("PriderexLog", msg);
		}
	}

	/**
	 * Must be positive, since uploadInBatches divides the row count by it.
	 */
	public final void setBatchSize(int size) {
		batchSize = size;
	}

	// Saved as "start,end,eventName,eventType"
	private String[] readSavedTimes() {
		String appIntervalString = CommonUtils.getAppInterval(context);
		// An event name containing a comma splits into more than four fields, so the value is
		// treated as absent and callers fall back to now.
		if (!TextUtils.isEmpty(appIntervalString)) {
			String[] fields = appIntervalString.split(",");
			if (fields.length == 4) {
				return fields;
			}
		}
		return null;
	}

	public final void setFlushInterval(long milli) {
		this.flushIntervalMs = milli;
	}

	public final void startTiming(String eventName) {
		// Extends or restarts the app span first, then starts this event's timer.
		recordEvent(eventName, 1);
		startTimes.put(eventName, System.currentTimeMillis());
	}

	public final void endTiming(String eventName) {
		recordEvent(eventName, 0);

		// Without a matching startTiming nothing is recorded; the timer is removed once its type 2
		// record is queued.
		Long startTime = (Long) startTimes.get(eventName);
		if (startTime != null && startTime.longValue() > 0L) {
			StatRecord info = new StatRecord();
			info.setStatName(eventName);
			info.setStatType(2);
			info.setTimeStart(startTime.longValue());
			long endTime = System.currentTimeMillis();
			info.setTimeEnd(endTime);
			long timeCost = endTime - startTime.longValue();
			info.setTimeCost(timeCost);
			saveAsync(info, false, true);
			startTimes.remove(eventName);
		}
	}

	/**
	 * Queues a launch record (type 6) and an app-life record for the previous span, without
	 * uploading either, then triggers one upload with the Wi-Fi gate open. Because each save
	 * starts its own thread, these inserts and the upload can run in any order. Finally it saves a
	 * fresh span starting now with type 1.
	 */
	public final void trackAppLaunch() {
		StatRecord info = new StatRecord();
		info.setStatName("APP\u542F\u52A8\u4E8B\u4EF6");
		info.setStatType(6);
		debugLog("Create an app launch record.");
		saveAsync(info, false, false);

		lastLaunchTime = System.currentTimeMillis();
		String[] savedTimes = readSavedTimes();
		long appStartTime = lastLaunchTime;
		long appEndTime = lastLaunchTime;

		if (savedTimes != null && savedTimes.length == 4) {
			try {
				appStartTime = Long.parseLong(savedTimes[0]);
				appEndTime = Long.parseLong(savedTimes[1]);
			} catch (Exception e) {
			}
		}

		if (appEndTime > appStartTime) {
			saveAppLifeEvent(appStartTime, appEndTime, false);
		}

		saveAsync(null, true, true);
		long now = System.currentTimeMillis();
		saveRecord(now, now, "", 1);
	}

	public final void trackAppExit() {
		long now = System.currentTimeMillis();
		String[] savedTimes = readSavedTimes();
		long appStartTime = now;
		if (savedTimes != null && savedTimes.length == 4) {
			try {
				appStartTime = Long.parseLong(savedTimes[0]);
			} catch (Exception e) {
			}
		}

		// A clock earlier than the saved start stores 0,0, which later makes saveAppLifeEvent skip
		// the span.
		if (now > appStartTime) {
			saveRecord(appStartTime, now, "", -1);
		} else {
			saveRecord(0L, 0L, "", -1);
		}
	}

	/**
	 * Type 5 carries the caller's time cost and leaves start and end at zero.
	 */
	public final void trackEventAt(long timeCost, String eventName, Map params) {
		StatRecord info = new StatRecord();
		info.setStatName(eventName);
		info.setStatType(5);
		info.setParams(CommonUtils.mapToJson(params));
		info.setTimeCost(timeCost);
		saveAsync(info, false, true);
	}

	public final void trackEventWithParams(String eventName, Map params) {
		StatRecord info = new StatRecord();
		info.setStatName(eventName);
		info.setStatType(3);
		info.setParams(CommonUtils.mapToJson(params));
		saveAsync(info, false, true);
	}

	public final void startTimingWithParams(String eventName, Map params) {
		// Restarting the same name replaces both its start time and its saved params.
		eventStartTimes.put(eventName, System.currentTimeMillis());
		eventParams.put(eventName, params);
	}

	public final void endTimingWithParams(String eventName, Map params) {
		Long startTime = (Long) eventStartTimes.get(eventName);
		if (startTime != null && startTime.longValue() > 0L) {
			Map curParams = (Map) eventParams.get(eventName);
			boolean sameParam = false;

			// The timer closes only if end params match start params: both null or empty, or the
			// same size with equal values for every start key. For example, start {a=1} and end
			// {a=2} stay pending, so a later call with {a=1} can still close the timer.
			if (curParams != null && curParams.size() > 0) {
				if (params != null && curParams.size() == params.size()) {
					sameParam = true;
					Iterator iterator = curParams.keySet().iterator();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						if (!Objects.equals(curParams.get(key), params.get(key))) {
							sameParam = false;
							break;
						}
					}
				} else {
					sameParam = false;
				}
			} else if (params == null || params.size() == 0) {
				sameParam = true;
			} else {
				sameParam = false;
			}

			if (sameParam) {
				StatRecord info = new StatRecord();
				info.setStatName(eventName);
				info.setStatType(4);
				info.setParams(CommonUtils.mapToJson(params));
				info.setTimeStart(startTime.longValue());
				long endTime = System.currentTimeMillis();
				info.setTimeEnd(endTime);
				long timeCost = endTime - startTime.longValue();
				info.setTimeCost(timeCost);
				saveAsync(info, false, true);
				eventStartTimes.remove(eventName);
				eventParams.remove(eventName);
			}
		}
	}

	/**
	 * A null accountType throws; records inserted after this call carry the new account.
	 */
	public final void setAccount(String account, EnumAccount accountType) {
		userName = account;
		this.accountType = accountType.value();
	}

	/**
	 * With a null callback nothing happens. Empty text fails at once with status 301. Otherwise
	 * the text, and the account when one is set, are encrypted and sent, with the reply routed
	 * through DidCallbackAdapter.
	 */
	public final void discernText(String text, PriderexDidCallback statCallback) {
		if (statCallback != null) {
			if (TextUtils.isEmpty(text)) {
				PriderexDidMessage message = new PriderexDidMessage();
				message.setStatus(301);
				message.setMessage("\u6587\u5B57\u5185\u5BB9\u4E3A\u7A7A");
				statCallback.actionFailed(message);
			} else {
				Map param = new HashMap();
				param.put("fp",CommonUtils.encrypt(text));
				if (!TextUtils.isEmpty(userName)) {
					param.put("user_name", CommonUtils.encrypt(userName));
					param.put("user_type", accountType + "");
				}

				DeviceInfoCollector.getInstance(context).sendRequest("/rest/device/textDiscern", param,
						new DidCallbackAdapter(statCallback));
			}
		}
	}
}
