/*
 * Provides process-wide SQLite access for stat records. A double-checked singleton wraps
 * StatDatabaseHelper, and each data method opens the database, does one insert, delete, count or
 * query, then closes it. Opens and closes are reference counted in openCount, so the connection is
 * created on the first open and closed only when the last user releases it. Every data method
 * synchronizes on the single instance, so StatManager's writer threads and upload callbacks reach
 * the database one at a time.
 */
package com.priderex.caesar.sdk.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.util.log.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StatDao {
	/**
	 * volatile is what lets the double-checked locking in getInstance hand other threads a fully
	 * constructed instance.
	 */
	private static volatile StatDao instance;
	private SQLiteDatabase database;
	private StatDatabaseHelper helper;
	private AtomicInteger openCount;

	private StatDao(Context context) {
		openCount = new AtomicInteger();
		// Only the context from the first getInstance call is used, reduced to the application
		// context; later calls ignore their argument.
		helper = new StatDatabaseHelper(context.getApplicationContext());
	}

	public static StatDao getInstance(Context context) {
		if (instance == null) {
			synchronized (StatDao.class) {
				if (instance == null) {
					instance = new StatDao(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Cursor indices 0 to 12 follow the order of the columns array, so adding or moving a column
	 * means changing both. Null orderBy and limit return every row. On SQLException the rows read
	 * so far are returned, possibly none.
	 */
	private synchronized List queryList(String orderBy, String limit) {
		List list = new ArrayList();
		String[] columns = { StatDatabaseHelper.columnId, StatDatabaseHelper.columnAccount,
				StatDatabaseHelper.columnAccountType, StatDatabaseHelper.columnName, StatDatabaseHelper.columnType,
				StatDatabaseHelper.columnParams, StatDatabaseHelper.columnAppVersion,
				StatDatabaseHelper.columnTimeCost, StatDatabaseHelper.columnTimeStart,
				StatDatabaseHelper.columnTimeEnd, StatDatabaseHelper.columnState, StatDatabaseHelper.columnUploadState,
				StatDatabaseHelper.columnTimestamp };

		SQLiteDatabase db = openReadableDatabase();
		try {
			Cursor cursor = db.query(StatDatabaseHelper.tableName, columns, null, null, null, null, orderBy, limit);

			while (cursor.moveToNext()) {
				StatRecord info = new StatRecord();
				info.setId(cursor.getLong(0));
				info.setAccount(cursor.getString(1));
				info.setAccountType(cursor.getInt(2));
				info.setStatName(cursor.getString(3));
				info.setStatType(cursor.getInt(4));
				info.setParams(cursor.getString(5));
				info.setAppVersion(cursor.getString(6));
				info.setTimeCost(cursor.getLong(7));
				info.setTimeStart(cursor.getLong(8));
				info.setTimeEnd(cursor.getLong(9));
				info.setState(cursor.getInt(10));
				info.setUploadState(cursor.getInt(11));
				info.setTimestamp(cursor.getLong(12));

				list.add(info);
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException e) {
			new StringBuilder("queryDatas").append(e.toString());
			DebugLog.info();
		}

		closeDatabase();
		return list;
	}
	
	
	// Open/close are reference counted so nested users share one connection
	private synchronized SQLiteDatabase openWritableDatabase() {
		// Only the first open in a nesting creates the connection; inner opens get the same
		// object, even if it was opened readable.
		if (openCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}

		return database;
	}

	private synchronized SQLiteDatabase openReadableDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = helper.getReadableDatabase();
		}

		return database;
	}

	private synchronized void closeDatabase() {
		// Closing happens only when the count drops back to zero, so every open must be paired
		// with exactly one close.
		if (openCount.decrementAndGet() == 0) {
			database.close();
		}
	}

	public final synchronized long count() {
		String sql = "select count(*) from " + StatDatabaseHelper.tableName;
		Cursor cursor = openReadableDatabase().rawQuery(sql, null);
		// count(*) always yields exactly one row, so moveToFirst succeeds even on an empty table.
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		closeDatabase();
		return count;
	}

	public final synchronized void insert(StatRecord info) {
		SQLiteDatabase db = openWritableDatabase();
		ContentValues values = new ContentValues();

		// state and upload_state are not set here, so they stay NULL in new rows; id comes from
		// the autoincrement key.
		values.put(StatDatabaseHelper.columnAccount, info.getAccount());
		values.put(StatDatabaseHelper.columnAccountType, info.getAccountType());
		values.put(StatDatabaseHelper.columnName, info.getStatName());
		values.put(StatDatabaseHelper.columnType, info.getStatType());
		values.put(StatDatabaseHelper.columnParams, info.getParams());
		values.put(StatDatabaseHelper.columnAppVersion, info.getAppVersion());
		values.put(StatDatabaseHelper.columnTimeCost, info.getTimeCost());
		values.put(StatDatabaseHelper.columnTimeStart, info.getTimeStart());
		values.put(StatDatabaseHelper.columnTimeEnd, info.getTimeEnd());
		// The stored timestamp is the insertion time; any timestamp already on the record is
		// ignored.
		values.put(StatDatabaseHelper.columnTimestamp, System.currentTimeMillis());
		db.insert(StatDatabaseHelper.tableName, null, values);
		closeDatabase();
	}
	
	public final synchronized void deleteByIds(Long[] ids) {
		StringBuffer sql = new StringBuffer();
		// Builds a where clause of the form id in (...) from the ids joined by
		// CommonUtils.joinLongs.
		sql.append(StatDatabaseHelper.columnId).append(" in (").append(CommonUtils.joinLongs(ids)).append(")");
		Log.e("PriderexLog", "delete count:" + openWritableDatabase().delete(StatDatabaseHelper.tableName, sql.toString(), null));
		closeDatabase();
	}

	public final synchronized List queryLatest() {
		// SQLite reads the limit "0,1" as offset 0, count 1, so with descending ids this returns
		// only the newest row.
		return queryList(StatDatabaseHelper.columnId + " desc", "0,1");
	}

	public final synchronized List queryAll() {
		return queryList(null, null);
	}
}
