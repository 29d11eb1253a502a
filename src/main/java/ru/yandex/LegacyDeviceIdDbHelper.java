/*
 * Keeps one shared SQLite helper for the file device_id.db, version 1, in a static instance that
 * is separate from the one in DeviceIdDbHelper. getDatabase returns null until getInstance has
 * created that instance. After that it opens the writable database once, disables its locking and
 * hands back the cached handle on every later call.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LegacyDeviceIdDbHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "device_id.db";
    static final int DB_VERSION = 1;

    private SQLiteDatabase writableDatabase;

    public SQLiteDatabase db;

    public static LegacyDeviceIdDbHelper instance;

    private LegacyDeviceIdDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static SQLiteDatabase getDatabase() {
        if (instance != null) {
            if (instance.writableDatabase == null) {
                instance.writableDatabase = instance.getWritableDatabase();
                instance.writableDatabase.setLockingEnabled(false);
            }
            return instance.writableDatabase;
        }
        return null;
    }

    public static synchronized LegacyDeviceIdDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyDeviceIdDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not yet exist: it creates the device_id table with an
        // integer key and a unique text id.
        db.execSQL("CREATE TABLE device_id " + 
                "(_id INTEGER PRIMARY KEY," +
        		"device_id TEXT UNIQUE);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       //nothing
    }

}
