/*
 * Runs one insert and an optional upload off the caller's thread. A null record is skipped by
 * insertRecord, so it can serve as a pure upload trigger.
 */
package com.priderex.caesar.sdk.stat;

final class RecordWriter extends Thread {
	private StatRecord record;
	private boolean uploadNow;
	private boolean shouldUpload;
	private StatManager manager;

	public RecordWriter(StatManager manager, StatRecord info, boolean flush, boolean shouldUpload) {
		this.manager = manager;
		this.record = info;
		this.shouldUpload = shouldUpload;
		this.uploadNow = flush;
	}

	@Override
	public final void run() {
		manager.insertRecord(record);
		// uploadNow becomes uploadByPolicy's argument, which gates only the default Wi-Fi upload,
		// not the realtime or batch policies.
		if (shouldUpload)
			manager.uploadByPolicy(uploadNow);
	}
}
