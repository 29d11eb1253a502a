/*
 * Keeps one shared SQLite helper per process and hands out a single writable connection to the
 * accounts database. getInstance must be called first with a Context; until then getDatabase
 * returns null. The first getDatabase call opens the database, turns off locking and caches the
 * connection on the instance, so later calls reuse it.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccountDatabaseHelper extends SQLiteOpenHelper
{
    private SQLiteDatabase db;

    public SQLiteDatabase database;

    /**
     * Set by getInstance and read by getDatabase; null until the first getInstance call.
     */
    public static AccountDatabaseHelper instance;

    public static SQLiteDatabase getDatabase()
    {
        if (instance == null)
            return null;

        if (instance.db == null) {
            instance.db = instance.getWritableDatabase();
            // The connection is opened only once and then reused, so this setting applies to every
            // caller that shares it.
            instance.db.setLockingEnabled(false);
        }

        return instance.db;
    }

    public static synchronized AccountDatabaseHelper getInstance(Context ctx)
    {
        if (instance == null)
            instance = new AccountDatabaseHelper(ctx);

        return instance;
    }

    private AccountDatabaseHelper(Context ctx)
    {
        // Schema version 1 with no cursor factory; raising this number makes SQLiteOpenHelper call
        // onUpgrade.
        super(ctx, "accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // UNIQUE ON CONFLICT REPLACE on login means inserting a login that already exists replaces
        // the old row instead of failing, so each login appears at most once.
        db.execSQL("CREATE TABLE accounts " +
                   "(_id INTEGER PRIMARY KEY," +
                   "login TEXT UNIQUE ON CONFLICT REPLACE," +
                   "oauth_token TEXT," +
                   "last_time_logged_in INTEGER DEFAULT 0" +
                   ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // if something changed in scheme, migration code should go here..
    }
}
