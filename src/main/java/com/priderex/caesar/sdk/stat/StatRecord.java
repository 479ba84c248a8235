/*
 * Plain data for one row of the stat table, with fields mirroring its columns. StatManager fills
 * the event fields and StatDao.insert supplies account, version and timestamp. StatDao's queries
 * set id, state and uploadState on records read back. toString feeds the debug log.
 */
package com.priderex.caesar.sdk.stat;

public final class StatRecord {
	/**
	 * Zero until the record is read back from the database; set only by StatDao's query.
	 */
	private long id;
	private String account;
	private int accountType;
	/**
	 * StatManager uses 1 for app life, 2 for timed events, 3 for events with params, 4 for timed
	 * events with params, 5 for events with a given cost and 6 for launch.
	 */
	private int statType;
	private String statName;
	/**
	 * Holds the string produced by CommonUtils.mapToJson from the caller's map.
	 */
	private String params;
	private String appVersion;
	/**
	 * Milliseconds; end minus start for timed records, caller-supplied for type 5, zero otherwise.
	 */
	private long timeCost;
	private long timeStart;
	private long timeEnd;
	/**
	 * state and uploadState are read back by StatDao but are never written on insert or used when
	 * uploading.
	 */
	private int state;
	private int uploadState;
	/**
	 * Replaced on insert by the insertion time; meaningful only on records read back.
	 */
	private long timestamp;

	public final long getId() {
		return id;
	}

	public final void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setAccount(String account) {
		this.account = account;
	}

	public final String getAccount() {
		return account;
	}

	public final void setStatType(int statType) {
		this.statType = statType;
	}

	public final void setTimeCost(long timeCost) {
		this.timeCost = timeCost;
	}

	public final void setStatName(String statName) {
		this.statName = statName;
	}

	public final int getAccountType() {
		return accountType;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void setTimeStart(long timeStart) {
		this.timeStart = timeStart;
	}

	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public final int getStatType() {
		return statType;
	}

	public final void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public final void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
	}

	public final void setParams(String params) {
		this.params = params;
	}

	public final String getStatName() {
		return statName;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final String getAppVersion() {
		return appVersion;
	}

	public final String getParams() {
		return params;
	}

	public final long getTimeCost() {
		return timeCost;
	}

	public final long getTimeStart() {
		return timeStart;
	}

	public final long getTimeEnd() {
		return timeEnd;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("StatInfo{id=").append(id);
		sb.append(", account='").append(account).append('\'');
		sb.append(", accountType=").append(accountType);
		sb.append(", statType=").append(statType);
		sb.append(", statName='").append(statName).append('\'');
		sb.append(", params='").append(params).append('\'');
		sb.append(", appVersion='").append(appVersion).append('\'');
		sb.append(", timeCost=").append(timeCost);
		sb.append(", timeStart=").append(timeStart);
		sb.append(", timeEnd=").append(timeEnd);
		sb.append(", state=").append(state);
		sb.append(", uploadState=").append(uploadState);
		sb.append(", timeStamp=").append(timestamp);
		sb.append('}');
		return sb.toString();
	}
}
