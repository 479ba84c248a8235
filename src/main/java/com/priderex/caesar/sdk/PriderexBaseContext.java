package com.priderex.caesar.sdk;

import android.content.Context;

/**
 * What an app hands the SDK: its Context, the app id and key it was given, the did server url
 * (empty keeps the SDK's default) and a tag (an EnumTag name; empty means OTHERS).
 */
public class PriderexBaseContext {
	private Context context;
	private String appId;
	private String appKey;
	private String didServerUrl;
	private String tag;
	private String sessionId;

	public PriderexBaseContext(Context context, String appId, String appKey, String didServerUrl, String tag) {
		this.context = context;
		this.appId = appId;
		this.appKey = appKey;
		this.didServerUrl = didServerUrl;
		this.tag = tag;
	}

	public Context getContext() {
		return context;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getDidServerUrl() {
		return didServerUrl;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
