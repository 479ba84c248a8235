/*
 * Creates the stat table the first time the database is opened and leaves upgrades empty, so at
 * version 1 the schema never changes after creation. The names set in the static block are the
 * exact strings StatDao uses in queries and inserts. Renaming one here therefore renames it in all
 * SQL, but a table that already exists on a device keeps its old column names.
 */
package com.priderex.caesar.sdk.stat;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priderex.caesar.sdk.util.log.DebugLog;

/**
 * Owns the single "stat" table in the "priderex_stat" database. The column names are public statics
 * so the DAO can refer to them.
 */
public final class StatDatabaseHelper extends SQLiteOpenHelper {
	public static String columnId;
	/**
	 * The comment column is created in the schema but is neither read nor written by StatDao.
	 */
	private static String columnComment;

	public static String columnAccount;
	public static String columnAccountType;
	public static String columnName;
	public static String columnType;
	public static String columnParams;
	public static String columnAppVersion;
	public static String columnTimeCost;
	public static String columnTimeStart;
	public static String columnTimeEnd;
	public static String columnState;
	public static String columnUploadState;
	public static String columnTimestamp;
	public static String tableName;
	
	static {
		tableName = "stat";
		columnId = "id";
		columnAccount = "account";
		columnAccountType = "account_type";
		columnName = "name";
		columnType = "type";
		columnParams = "params";
		columnAppVersion = "app_version";
		columnTimeCost = "time_cost";
		columnTimeStart = "time_start";
		columnTimeEnd = "time_end";
		columnState = "state";
		columnUploadState = "upload_state";
		columnComment = "comment";
		columnTimestamp = "timestamp";
	}
	
	private static final String DATABASE_NAME = "priderex_stat";
	/**
	 * Raising the version triggers onUpgrade, which does nothing, so any schema change needs
	 * migration code there.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public StatDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(tableName).append("(");
		sb.append(columnId).append(" integer primary key autoincrement , ");
		sb.append(columnAccount).append(" varchar(255) , ");
		sb.append(columnAccountType).append(" int , ");
		sb.append(columnName).append(" varchar(255) , ");
		sb.append(columnType).append(" int , ");
		sb.append(columnParams).append(" text , ");
		sb.append(columnAppVersion).append(" varchar(50) , ");
		// SQLite gives the declared type long numeric affinity and does not enforce varchar
		// lengths, so these types only guide storage.
		sb.append(columnTimeCost).append(" long , ");
		sb.append(columnTimeStart).append(" long , ");
		sb.append(columnTimeEnd).append(" long , ");
		sb.append(columnState).append(" int , ");
		sb.append(columnUploadState).append(" int , ");
		sb.append(columnComment).append(" text , ");
		sb.append(columnTimestamp).append(" long);");
		try {
			// A failure is only logged, which leaves the database open without the stat table.
			database.execSQL(sb.toString());
		} catch (SQLException e) {
			new StringBuilder("onCreate ").append(tableName).append("Error").append(e.toString());
			DebugLog.error();
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
