/*
 * Opens the SQLite file log.db and creates one logs table with an autoincrement id plus date, type
 * and count columns; the COLUMN_ constants give each column's position in a cursor over all
 * columns.
 */
package com.zaltevel.activenotifications.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Helper class to create/update a Sqlite database.
 *
 * Sqlite is part of the Android operating system, and included in all Android devices.
 */
public class LogDataSQLHelper extends SQLiteOpenHelper {

    private static final String TAG = LogDataSQLHelper.class.getSimpleName();

    /**
     * Passed to the superclass; raising it makes the framework call onUpgrade with the stored
     * older version when the database is next opened.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "log.db";

    public static final String TABLE_LOGS = "logs";

    /**
     * These indices follow the column order in onCreate (_id, date, type, count), so reordering
     * the table must be mirrored here.
     */
    public static final int COLUMN_KEY = 0;

    public static final int COLUMN_DATE = 1;

    public static final int COLUMN_TYPE = 2;

    public static final int COLUMN_COUNT = 3;

    public static final String DATE = "date";

    public static final String TYPE = "type";

    public static final String COUNT = "count";

    public LogDataSQLHelper(Context context){
        // A null cursor factory selects the default cursor implementation.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String DATABASE_CREATE = "create table " + TABLE_LOGS
                + "( " + BaseColumns._ID + " integer primary key autoincrement, "
                + DATE + " string, "
                + TYPE + " integer, "
                + COUNT + " string);";

        // The framework calls onCreate only when log.db does not exist yet.
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < newVersion){
            String sql = null;
            switch (oldVersion){
                case 0:

                default:
                    break;
            }

            if(sql != null){
                db.execSQL(sql);
            }
        }
    }
}
