/*
 * Stores camera records keyed by device id, with the password encrypted by CryptoUtil using the
 * key and IV from AppEnvironment and decrypted again when rows are read back into DeviceEntry
 * objects. DbHelper creates or rebuilds the table, and an instance takes its database from the
 * helper at construction and keeps it until close. String arguments are trimmed before use, and
 * database errors are logged and swallowed, so failures show up only as missing or unchanged rows.
 */
package com.ixrelor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrelor.log.Logger;
import com.ixrelor.net.DeviceEntry;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.CryptoUtil;

import java.util.ArrayList;

public class CameraDao {
    public static String CAMERA_TABLE = "table_camera";
    public static String COLUMN_DID = "did";
    public static String COLUMN_PW = "pw";
    public static String COLUMN_NAME = "name";
    public static String COLUMN_MODEL = "model";
    /**
     * Set in the constructor and cleared by close; methods called after close hit a null handle
     * inside their try blocks, and that error is only logged.
     */
    private SQLiteDatabase database = null;

    public static synchronized void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE " + CAMERA_TABLE + " ( " + COLUMN_DID + " TEXT , " + COLUMN_PW + " TEXT , " + COLUMN_NAME + " TEXT , " + COLUMN_MODEL + " INTEGER );");
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    public static synchronized void dropTable(SQLiteDatabase db, int oVersion, int nVersion) {
        try {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", CAMERA_TABLE));
            createTable(db);
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    public CameraDao(DbHelper helper) {
        this.database = helper.getReadableDatabase();
    }

    /**
     * Upserts by device id: a lookup decides between INSERT and UPDATE, so one row per id is kept
     * as long as writes come through here. The password is trimmed before encryption, so
     * surrounding whitespace is never stored; a null argument throws inside the try and nothing is
     * written.
     */
    public void save(String did, String pwd, String name, int model) {
        Cursor curs = null;
        try {
            did = did.trim();
            pwd = pwd.trim();
            pwd = CryptoUtil.encryptAes(AppEnvironment.getKey(), AppEnvironment.getIv(), pwd);
            name = name.trim();
            curs = this.database.rawQuery("select " + COLUMN_DID + " from " + CAMERA_TABLE + " where " + COLUMN_DID + "=?", new String[]{did});
            StringBuilder strBuilder = new StringBuilder("");
            Object[] bindArgs;
            // A null or empty cursor means no row has this id yet; a first save for a new camera
            // takes the INSERT branch.
            if (curs == null || curs.getCount() == 0) {
                strBuilder.append("INSERT INTO " + CAMERA_TABLE + " (" + COLUMN_DID + "," + COLUMN_PW + "," + COLUMN_NAME + "," + COLUMN_MODEL + ") values (?,?,?," + model + ")");
                bindArgs = new Object[]{did, pwd, name};
            } else {
                strBuilder.append("update " + CAMERA_TABLE + " set " + COLUMN_PW + " = ? , " + COLUMN_NAME + " = ? , " + COLUMN_MODEL + " = " + model + " where " + COLUMN_DID + "=?");
                bindArgs = new Object[]{pwd, name, did};
            }
            this.database.execSQL(strBuilder.toString(), bindArgs);
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        } finally {
            // The lookup cursor is closed on every path, including when the write fails.
            if (curs != null) {
                curs.close();
            }
        }
    }

    /**
     * Trims before the try, so a null argument throws to the caller instead of being logged; an id
     * with no row changes nothing.
     */
    public void updateName(String did, String name) {
        did = did.trim();
        name = name.trim();
        try {
            this.database.execSQL("update " + CAMERA_TABLE + " set " + COLUMN_NAME + "=? where " + COLUMN_DID + "=?", new Object[]{name, did});
        } catch (Exception ex) {
            Logger.log("sqllite", ex.toString());
        }
    }

    /**
     * Encrypts the new password the same way save does, so findAll and find can decrypt it; the
     * encryption runs outside the try, so anything it throws reaches the caller.
     */
    public void updatePassword(String did, String pwd) {
        did = did.trim();
        pwd = pwd.trim();
        pwd = CryptoUtil.encryptAes(AppEnvironment.getKey(), AppEnvironment.getIv(), pwd);
        try {
            this.database.execSQL("update " + CAMERA_TABLE + " set " + COLUMN_PW + "=? where " + COLUMN_DID + "=?", new Object[]{pwd, did});
        } catch (Exception ex) {
            Logger.log("sqllite", ex.toString());
        }
    }

    public void delete(String did) {
        try {
            did = did.trim();
            this.database.execSQL("Delete from " + CAMERA_TABLE + " where " + COLUMN_DID + "=?", new Object[]{did});
        } catch (Exception ex) {
            Logger.log("sqllite", ex.getMessage());
        }
    }

    /**
     * Reads every row in cursor order and decrypts each password; if reading stops on an
     * exception, the entries collected so far are returned rather than an empty list.
     */
    public ArrayList<DeviceEntry> findAll() {
        Cursor curs = null;
        ArrayList<DeviceEntry> entries = new ArrayList<>();
        int indexOfColumnDid;
        try {
            curs = this.database.rawQuery("select *  from " + CAMERA_TABLE, null);
            // The cursor sits on the first row before the loop and moveToNext advances it at the
            // end of each pass, so the loop runs exactly getCount times.
            if (!(curs == null || curs.getCount() == 0 || !curs.moveToFirst())) {
                for (int i = 0; i < curs.getCount(); i++) {
                    indexOfColumnDid = curs.getColumnIndex(COLUMN_DID);
                    int indexOfColumnPw = curs.getColumnIndex(COLUMN_PW);
                    int indexOfColumnName = curs.getColumnIndex(COLUMN_NAME);
                    int indexOfColumnModel = curs.getColumnIndex(COLUMN_MODEL);

                    entries.add(new DeviceEntry(curs.getString(indexOfColumnDid),
                            CryptoUtil.decryptAes(AppEnvironment.getKey(), AppEnvironment.getIv(), curs.getString(indexOfColumnPw)),
                            curs.getString(indexOfColumnName),
                            curs.getInt(indexOfColumnModel)));
                    curs.moveToNext();
                }
            }
        } catch (Exception ex) {
            Logger.log("sqllite", ex.toString());
        } finally {
            if (curs != null) {
                curs.close();
            }
        }
        return entries;
    }

    /**
     * Returns the first row matching the trimmed id with its password decrypted, or null when none
     * matches or reading fails; the cursor is closed on each return path.
     */
    public DeviceEntry find(String did) {
        Cursor curs = null;
        did = did.trim();
        try {
            String query = "select *  from " + CAMERA_TABLE + " where ";
            String sql = query + COLUMN_DID + "=?";
            
            int indexOfColumnDid;
            curs = this.database.rawQuery(sql, new String[]{did});
            if (!(curs == null || curs.getCount() == 0 || !curs.moveToFirst())) {
            	
                indexOfColumnDid = curs.getColumnIndex(COLUMN_DID);
                int indexOfColumnPw = curs.getColumnIndex(COLUMN_PW);
                int indexOfColumnName = curs.getColumnIndex(COLUMN_NAME);
                int indexOfColumnModel = curs.getColumnIndex(COLUMN_MODEL);
                DeviceEntry cam = new DeviceEntry(curs.getString(indexOfColumnDid),
                        CryptoUtil.decryptAes(AppEnvironment.getKey(), AppEnvironment.getIv(), curs.getString(indexOfColumnPw)),
                        curs.getString(indexOfColumnName),
                        curs.getInt(indexOfColumnModel));
                if (curs != null) {
                    curs.close();
                }
                return cam;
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
