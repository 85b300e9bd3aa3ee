/*
 * Stores per-device settings keyed by device id: an image value, a time clock value, a temperature
 * value and an integer flag, read back as DeviceSettings. DbHelper creates and rebuilds the table,
 * and each instance keeps the database it got from the helper until close. String arguments are
 * trimmed before use, and database errors are logged and swallowed.
 */
package com.ixrelor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrelor.log.Logger;
import com.ixrelor.net.DeviceSettings;

public class SettingDao {

    public static String SETTING_TABLE = "table_setting";
    public static String COLUMN_DID = "did";
    public static String COLUMN_IMG = "img";
    public static String COLUMN_TIMECLOCK = "timeclock";
    public static String COLUMN_TEMPERATURE = "temperature";
    public static String COLUMN_NONESTOP = "nonestopmonitoring";

    private SQLiteDatabase database = null;

    public static synchronized void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE " + SETTING_TABLE + " ( " + COLUMN_DID + " TEXT , " + COLUMN_IMG + " TEXT , " + COLUMN_TIMECLOCK + " TEXT , " + COLUMN_TEMPERATURE + " TEXT , " + COLUMN_NONESTOP + " INTEGER );");
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    public static synchronized void dropTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", SETTING_TABLE));
            createTable(db);
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    public SettingDao(DbHelper helper) {
        this.database = helper.getReadableDatabase();
    }

    /**
     * Upserts as the camera store does: a lookup on the id picks INSERT for a new id and UPDATE
     * otherwise. Every string argument is trimmed, so a null one throws inside the try, is logged,
     * and nothing is written.
     */
    public void save(String did, String img, String timeclock, String temperature, int nonestop) {
        Cursor curs = null;
        try {
            did = did.trim();
            img = img.trim();
            timeclock = timeclock.trim();
            temperature = temperature.trim();
            String query = "select " + COLUMN_DID + " from " + SETTING_TABLE + " where " + COLUMN_DID + "=?";
            curs = this.database.rawQuery(query, new String[]{did});
            StringBuilder strBuilder = new StringBuilder("");
            Object[] bindArgs;
            if (curs == null || curs.getCount() == 0) {
                // bindArgs must list values in the order of the ? markers: four for the insert,
                // with the id first, and four for the update, with the id last for the WHERE
                // clause.
                strBuilder.append("INSERT INTO " + SETTING_TABLE + " (" + COLUMN_DID + "," + COLUMN_IMG + "," + COLUMN_TIMECLOCK + "," + COLUMN_TEMPERATURE + "," + COLUMN_NONESTOP + ") values (?,?,?,?," + nonestop + ")");
                bindArgs = new Object[]{did, img, timeclock, temperature};
            } else {
                strBuilder.append("update " + SETTING_TABLE + " set " + COLUMN_IMG + " = ? , " + COLUMN_TIMECLOCK + " = ? , " + COLUMN_TEMPERATURE + " = ? , " + COLUMN_NONESTOP + " = " + nonestop + " where " + COLUMN_DID + "=?");
                bindArgs = new Object[]{img, timeclock, temperature, did};
            }
            this.database.execSQL(strBuilder.toString(), bindArgs);
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        } finally {
            if (curs != null) {
                curs.close();
            }
        }
    }

    /**
     * Changes only the image of an existing row; when no row has this id the call does nothing,
     * whereas save would insert one. Errors are logged under a different tag from the other
     * methods.
     */
    public void updateImg(String did, String img) {
        String sql = "";
        Cursor curs = null;
        try {
            did = did.trim();
            img = img.trim();
            sql = "select * from " + SETTING_TABLE + " where ";
            sql = sql + COLUMN_DID + "=?";
            StringBuilder tempBuilder = new StringBuilder("");
            curs = this.database.rawQuery(sql, new String[]{did});
            // A count check is enough because the cursor only tests whether the row exists and is
            // never read.
            if (curs != null && curs.getCount() > 0) {
                sql = tempBuilder.append("update " + SETTING_TABLE + " set ").append(COLUMN_IMG + "=?").append(" where " + COLUMN_DID + "=?").toString();
                this.database.execSQL(sql, new Object[]{img, did});
            }
        } catch (Exception ex) {
            Logger.log("sql", ex.toString());
        } finally {
            if (curs != null) {
                curs.close();
            }
        }
    }

    /**
     * Removes all rows with the trimmed id; a null id throws inside the try and is only logged.
     */
    public void delete(String did) {
        try {
            did = did.trim();
            this.database.execSQL("Delete from " + SETTING_TABLE + " where " + COLUMN_DID + "=?", new Object[]{did});
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    /**
     * Returns the first matching row as DeviceSettings, or null when there is none or an error
     * occurs; the cursor is closed before each return.
     */
    public DeviceSettings find(String did) {
        Cursor curs = null;
        did = did.trim();
        try {
            String query = "select *  from " + SETTING_TABLE + " where ";
            String sql = query + COLUMN_DID + "=?";


            int indexOfColumnDid;
            curs = this.database.rawQuery(sql, new String[]{did});
            if (!(curs == null || curs.getCount() == 0 || !curs.moveToFirst())) {

                indexOfColumnDid = curs.getColumnIndex(COLUMN_DID);
                int indexOfColumnImg = curs.getColumnIndex(COLUMN_IMG);
                int indexOfColumnTimeclock = curs.getColumnIndex(COLUMN_TIMECLOCK);
                int indexOfColumnTemperature = curs.getColumnIndex(COLUMN_TEMPERATURE);
                // Column positions are looked up by name, so the reads do not depend on the order
                // in which SELECT * returns columns.
                int indexofColumnNonestop = curs.getColumnIndex(COLUMN_NONESTOP);

                DeviceSettings settings = new DeviceSettings(
                        curs.getString(indexOfColumnDid),
                        curs.getString(indexOfColumnImg),
                        curs.getString(indexOfColumnTimeclock),
                        curs.getString(indexOfColumnTemperature),
                        curs.getInt(indexofColumnNonestop)
                );
                if (curs != null) {
                    curs.close();
                }
                return settings;
            }
            if (curs != null) {
                curs.close();
            }
            return null;
        } catch (Exception ex) {
            Logger.log("sqllite", ex.toString());
            if (curs != null) {
                curs.close();
            }
            return null;
        } catch (Throwable th) {
            if (curs != null) {
                curs.close();
            }
            throw th;
        }

    }

    /**
     * Closes the shared handle and nulls it, so a second call does nothing; errors while closing
     * are ignored.
     */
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
