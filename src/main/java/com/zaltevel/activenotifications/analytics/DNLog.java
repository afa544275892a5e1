/*
 * Process-wide singleton over LogDataSQLHelper that makes sure the logs table has a row for the
 * current day, typed TYPE_DAY with a count of zero.
 */
package com.zaltevel.activenotifications.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the daily rows of the usage log in LogDataSQLHelper's logs table.
 */
public class DNLog {

	private static final String TAG = DNLog.class.getSimpleName();

	public static final int TYPE_DAY = 0;

	private static DNLog instance;

	private LogDataSQLHelper mHelper;

	private DNLog(Context context) {
		// The application context keeps the singleton from holding on to the caller's activity.
		mHelper = new LogDataSQLHelper(context.getApplicationContext());
	}

	public static synchronized DNLog getInstance(Context context) {
		if (instance == null) {
			instance = new DNLog(context);
		}
		return instance;
	}

	/**
	 * Adds today's row unless it is already there, so it may run any number of times a day.
	 */
	public synchronized void initializeForToday() {
		// Date as yyyy-MM-dd in the US locale, so the key keeps ASCII digits whatever the device
		// language; it is compared as text with the DATE column.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor cursor = db.query(LogDataSQLHelper.TABLE_LOGS, null, LogDataSQLHelper.DATE + " = ?",
				new String[] { today }, null, null, null);
		// Only the row count matters: any row with today's date, of any type, counts as present.
		boolean exists = cursor.getCount() > 0;
		cursor.close();

		if (!exists) {
			ContentValues values = new ContentValues();
			values.put(LogDataSQLHelper.DATE, today);
			values.put(LogDataSQLHelper.TYPE, TYPE_DAY);
			values.put(LogDataSQLHelper.COUNT, "0");
			db.insert(LogDataSQLHelper.TABLE_LOGS, null, values);
			Log.i(TAG, "Added log row for " + today);
		}
	}
}
