/*
 * Defines a table of member, calendar and date values, all stored as TEXT, and keeps an open
 * database handle from the helper until close releases it; no row operations are defined.
 */
package com.ixrelor.db;

import android.database.sqlite.SQLiteDatabase;

import com.ixrelor.log.Logger;

public class CalendarDao {
    public static String CALENDAR_TABLE = "table_calendar";
    public static String COLUMN_MEMBER_ID = "member_id";
    public static String COLUMN_CALENDAR_ID = "calendar_id";
    public static String COLUMN_CALENDAR_DATE = "calendar_date";
    private SQLiteDatabase database = null;

    /**
     * Errors such as the table already existing are logged, not thrown, so callers cannot tell
     * whether creation succeeded.
     */
    public static synchronized void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE " + CALENDAR_TABLE + " ( " + COLUMN_MEMBER_ID + " TEXT , " + COLUMN_CALENDAR_ID + " TEXT , " + COLUMN_CALENDAR_DATE + " TEXT );");
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    /**
     * Drops and recreates the table, discarding every row; the version numbers are not consulted.
     */
    public static synchronized void dropTable(SQLiteDatabase db, int oVersion, int nVersion) {
        try {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", CALENDAR_TABLE));
            createTable(db);
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    public CalendarDao(DbHelper helper) {
        this.database = helper.getReadableDatabase();
    }

    public void close() {
        if (this.database != null) {
            try {
                this.database.close();
                this.database = null;
            } catch (Exception e) {
            }
        }
    }
}
