/*
 * Provides one shared SQLite helper for the device_id.db database, version 1, whose single
 * device_id table keeps each text id unique. getInstance must run first, because getDatabase
 * returns null until the shared instance exists. After that, the first getDatabase call opens the
 * writable database, turns off its locking and caches it, and later calls return that same handle.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceIdDbHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "device_id.db";
    static final int DB_VERSION = 1;

    private SQLiteDatabase writableDatabase;

    public SQLiteDatabase db;

    public static DeviceIdDbHelper instance;

    private DeviceIdDbHelper(Context context) {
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

    public static synchronized DeviceIdDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first made, and the UNIQUE constraint makes
        // a second insert of an equal id fail.
        db.execSQL("CREATE TABLE device_id " + 
                "(_id INTEGER PRIMARY KEY," +
        		"device_id TEXT UNIQUE);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       //nothing
    }

}
