/*
 * Opens the application's SQLite file at schema version 3, creating the camera, calendar and
 * setting tables on first use and, on an upgrade, dropping and recreating all three so their data
 * is discarded.
 */
package com.ixrelor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	public static String DB_NAME = "SqlLite.db";
	public static int DB_VERSION = 3;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CameraDao.createTable(db);
		CalendarDao.createTable(db);
		SettingDao.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CameraDao.dropTable(db, oldVersion, newVersion);
		CalendarDao.dropTable(db, oldVersion, newVersion);
		SettingDao.dropTable(db, oldVersion, newVersion);
	}
}
