/*
 * Keeps the app's local SQLite copy of the signed-in account, the tracked users with their camera
 * photos and location history, and the families with their members, places and messages, and maps
 * each entity to and from table rows. One shared helper is handed out by getInstance, and most
 * public methods open the writable database, run their statements and close it again. The Content
 * helpers turn entities into ContentValues for writes, while reads rebuild entities by fixed
 * column positions, so the column order set in onCreate and onUpgrade is part of the contract.
 * FamiliesSelect assembles whole families by calling the member, place and message selects for
 * each family row, and SelectUsers attaches each user's photo list the same way. Flags are stored
 * as 1 or 0 integers and the map type as its enum ordinal.
 */
package net.dortenex.myfamily.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyMember;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.utils.MapTypeSpinner;

/**
 * SQLiteOpenHelper subclass holding the schema version, the table names and the read and write
 * routines for those tables; the framework calls onCreate when the file is new and onUpgrade when
 * the file's stored version is older than DATABASE_VERSION.
 */
public class SQLite extends SQLiteOpenHelper {

    /**
     * Kept only so MasterSelect can pass it to the Master constructor; CloseSQLite clears it.
     */
    private Context context;
    private static final String TAG = "SQLite";
    /**
     * Lazily created shared helper; null until the first getInstance call and again after
     * CloseSQLite.
     */
    private static SQLite instance;

    /**
     * Raising this number makes the framework run onUpgrade on existing files with the old and new
     * numbers, so the upgrade must produce the same column order as onCreate, since the selects
     * read columns by position.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Table names used both when creating the schema and in every query; renaming one changes
     * which table an installed database is expected to contain, and onUpgrade performs no such
     * rename.
     */
    private static final String MASTER_TABLE = "master";
    private static final String USERS_TABLE = "users";
    private static final String USERS_PHOTO_TABLE = "u_photo";
    private static final String HISTORY_TABLE = "u_history";
    private static final String FAMILIES = "families";
    private static final String FAMILIES_MEMBERS = "f_members";
    private static final String FAMILIES_PLACES = "f_places";
    private static final String FAMILIES_MESSAGES = "f_messages";

    /**
     * Builds the helper on the first call with that call's context; contexts passed on later calls
     * are ignored until CloseSQLite resets the instance.
     */
    public static SQLite getInstance(Context context) {
        if (instance == null) {
            instance = new SQLite(context);
        }
        return instance;
    }

    private SQLite(Context ctx) {
        // Names the file myFamily.db and uses the default cursor factory; SQLiteOpenHelper only
        // opens or creates the file on the first getWritableDatabase call.
        super(ctx, "myFamily.db", null, DATABASE_VERSION);
        context = ctx;
    }

    /**
     * Closes the helper and drops both the context and the shared instance, so the next
     * getInstance call constructs a fresh helper.
     */
    public void CloseSQLite() {
        close();
        context = null;
        instance = null;
    }

    /**
     * Runs once when the database file is created and builds all eight tables. Column order here
     * matters to the readers: MasterSelect, for example, expects is_booster at index 23, which is
     * also where onUpgrade appends it for version-1 files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.msg(TAG, "--- onCreate database ---");
        // создаем таблицы
        // Таблица (Master)
        db.execSQL("create table " + MASTER_TABLE + " "
                + "("
                        + "pid integer,"
                        + "uid text,"
                        + "color text,"
                        + "avatar integer,"
                        + "avatar_img text,"
                        + "time_interval integer,"
                        + "language text,"
                        + "password_child text,"
                        + "email_restore_child text,"
                        + "current_zoom real,"
                        + "current_position_x real,"
                        + "current_position_y real,"
                        + "map_type integer,"
                        + "is_vip integer,"
                        + "is_alarm integer,"
                        + "is_location integer,"
                        + "is_history integer,"
                        + "is_child integer,"
                        + "is_first_sync integer,"
                        + "push_token text,"
                        + "sms_interval integer,"
                        + "sms_phone text,"
                        + "name text,"
                        + "is_booster integer"
                + ");");
        // Таблица (Users)
        db.execSQL("create table " + USERS_TABLE + " "
                + "("
                        + "pid integer primary key,"
                        + "name text,"
                        + "avatar integer,"
                        + "avatar_img text,"
                        + "is_child integer,"
                        + "is_location integer,"
                        + "is_history integer,"
                        + "is_premium integer,"
                        + "battary integer,"
                        + "os text,"
                        + "lat real,"
                        + "lng real,"
                        + "accuracy integer,"
                        + "provider text,"
                        + "date integer,"
                        + "satellites integer,"
                        + "quality integer,"
                        + "is_alarm integer"
                + ");");
        // Таблица (Users Photo)
        db.execSQL("create table " + USERS_PHOTO_TABLE + " "
                + "("
                        + "id integer primary key,"
                        + "pid integer,"
                        + "url text"
                + ");");
        // Таблица (History)
        db.execSQL("create table " + HISTORY_TABLE + " "
                + "("
                        + "id integer primary key,"
                        + "pid integer,"
                        + "lat real,"
                        + "lng real,"
                        + "provider text,"
                        + "accuracy integer,"
                        + "date integer,"
                        + "satellites integer"
                + ");");
        // Таблица (Families)
        db.execSQL("create table " + FAMILIES + " "
                + "("
                        + "id integer primary key,"
                        + "familyId integer,"
                        + "cacheId integer,"
                        + "countMTE integer,"
                        + "name text,"
                        + "icon integer,"
                        + "authorId integer"
                + ");");
        // Таблица (Families Members)
        db.execSQL("create table " + FAMILIES_MEMBERS + " "
                + "("
                        + "id integer primary key,"
                        + "familyId integer,"
                        + "userid integer"
                + ");");
        // Таблица (Families Places)
        db.execSQL("create table " + FAMILIES_PLACES + " "
                + "("
                + "id integer primary key,"
                + "placeId integer,"
                + "familyId integer,"
                + "place_name integer,"
                + "place_lat real,"
                + "place_lng real,"
                + "distance integer,"
                + "icon integer,"
                + "users_out text,"
                + "users_in text,"
                + "users_state text"
                + ");");
        // Таблица (Families Messages)
        db.execSQL("create table " + FAMILIES_MESSAGES + " "
                + "("
                + "id integer primary key,"
                + "server_id integer,"
                + "family_id integer,"
                + "author_id integer,"
                + "date integer,"
                + "txt text,"
                + "to_msg integer,"
                + "visible integer"
                + ");");
    }

    /**
     * Only the step from version 1 to 2 is handled; any other pair of versions leaves the schema
     * as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.msg(TAG, " --- onUpgrade database from " + oldVersion
                + " to " + newVersion + " version --- ");
        if (oldVersion == 1 && newVersion == 2){
            // The change is committed only if setTransactionSuccessful is reached, so a failing
            // statement is rolled back and its exception propagates out of onUpgrade.
            db.beginTransaction();
            try {
                // ADD COLUMN appends at the end of the table, giving is_booster index 23 just as
                // in onCreate, so MasterSelect reads the same positions on upgraded and fresh
                // files; rows that already exist get NULL in the new column.
                db.execSQL("alter table "
                        + MASTER_TABLE
                        +" add column is_booster integer;");
                db.setTransactionSuccessful();
            }
            finally {
                // Running endTransaction in finally ends the transaction on every path, committing
                // it if it was marked successful and rolling it back otherwise.
                db.endTransaction();
            }
        }
    }

    /**
     * Adds a Master row and returns its row id, or -1 when SQLiteDatabase.insert fails. Unlike
     * MasterUpdate, it catches nothing, so an error while opening the database reaches the caller.
     * MasterSelect reads only the first row.
     */
    public long MasterInsert(Master master){
        Logger.msg(TAG, "Запись в базу данных (Мастер)");
        long newId = 0;
        SQLiteDatabase database = getWritableDatabase();
        newId = database.insert(MASTER_TABLE, null, MasterContent(master));
        // The database is closed after each operation, and the next getWritableDatabase call
        // reopens it.
        database.close();
        return newId;
    }

    /**
     * With a null where clause the update rewrites every row of the master table. It returns the
     * number of rows changed: 0 when the table is empty, so a row must be inserted first, or -1
     * after a logged exception.
     */
    public int MasterUpdate(Master master) {
        try {
            Logger.msg(TAG, "Обновить таблицу (Мастер)");
            SQLiteDatabase database = getWritableDatabase();
            int res = database.update(MASTER_TABLE,
                    MasterContent(master),
                    null,
                    null);
            database.close();
            return res;
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * Rebuilds the stored Master from cursor columns 0 to 23 in onCreate order. Any exception,
     * including a map type index outside the enum, is logged and returns null, which callers
     * cannot tell apart from an empty table.
     */
    public Master MasterSelect() {
        try {
            Master master = null;
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(MASTER_TABLE,
                    null, null, null, null, null, null);
            // Only the first row is read; with an empty table null is returned.
            if (cursor.moveToFirst()) {
                // The Master is built only once a row exists, using the context kept from
                // construction.
                master = new Master(context);
                master.setPublicId(cursor.getLong(0));
                master.setUid(cursor.getString(1));
                master.setColor_theme(cursor.getString(2));
                master.setPicIndex(cursor.getInt(3));
                master.setImageAvatar(cursor.getString(4));
                master.setTime_interval(cursor.getInt(5));
                master.setLanguage(cursor.getString(6));
                master.setPassword_child(cursor.getString(7));
                master.setEmail_restore_child(cursor.getString(8));
                master.setCurrent_zoom(cursor.getFloat(9));
                master.setCurrent_positionX(cursor.getDouble(10));
                master.setCurrent_positionY(cursor.getDouble(11));
                // map_type holds the ordinal written by MasterContent, so reordering or removing
                // MapType constants changes how stored values decode. For example, a stored 3 when
                // only three constants exist throws, and the method returns null.
                master.setMap_type(MapTypeSpinner.MapType.values()[cursor.getInt(12)]);
                // Flags are stored as 1 or 0, and any other value reads as false here; the is_vip
                // column, index 13, feeds the premium flag.
                master.setIs_premium(cursor.getInt(13) == 1);
                master.setIs_alarm(cursor.getInt(14) == 1);
                master.setIs_location(cursor.getInt(15) == 1);
                master.setIs_history(cursor.getInt(16) == 1);
                master.setIs_child(cursor.getInt(17) == 1);
                master.setIs_first_sync(cursor.getInt(18) == 1);
                master.setPush_token(cursor.getString(19));
                master.setSmsInterval(cursor.getInt(20));
                master.setSms_phone(cursor.getString(21));
                master.setName(cursor.getString(22));
                master.setIs_booster(cursor.getInt(23) == 1);
                Logger.msg(TAG, "UID from SQLite = " + cursor.getString(1));
            }
            cursor.close();
            database.close();
            return master;
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Builds the values for both MasterInsert and MasterUpdate, keyed by column name, so the order
     * of the puts does not matter. Booleans become 1 or 0 and the map type becomes its ordinal.
     * avatar_img is filled from getImageUrl, and MasterSelect restores it through setImageAvatar.
     */
    private ContentValues MasterContent(Master master) {
        ContentValues values = new ContentValues();
        values.put("pid", master.getPublicId());
        values.put("uid", master.getUid());
        values.put("color", master.getColor_theme());
        values.put("avatar", master.getPicIndex());
        values.put("avatar_img", master.getImageUrl());
        values.put("time_interval", master.getTime_interval());
        values.put("language", master.getLanguage());
        values.put("password_child", master.getPassword_child());
        values.put("email_restore_child", master.getEmail_restore_child());
        values.put("current_zoom", master.getCurrent_zoom());
        values.put("current_position_x", master.getCurrent_positionX());
        values.put("current_position_y", master.getCurrent_positionY());
        values.put("map_type", master.getMap_type().ordinal());
        values.put("is_vip", (master.is_premium())? 1 : 0);
        values.put("is_alarm", (master.is_alarm())? 1 : 0);
        values.put("is_location", (master.is_location())? 1 : 0);
        values.put("is_booster", (master.is_booster())? 1 : 0);
        values.put("is_history", (master.is_history())? 1 : 0);
        values.put("is_child", (master.is_child())? 1 : 0);
        values.put("is_first_sync", (master.is_first_sync())? 1 : 0);
        values.put("push_token", master.getPush_token());
        values.put("sms_interval", master.getSmsInterval());
        values.put("sms_phone", master.getSms_phone());
        values.put("name", master.getName());
        return values;
    }

    /**
     * Adds one family row and returns its row id, or -1 on insert failure; exceptions from opening
     * the database are not caught. Members, places and messages are stored through their own
     * methods.
     */
    public long FamiliesInsert(Family family){
        Logger.msg(TAG, "Запись в таблицу (Families)");
        SQLiteDatabase database = getWritableDatabase();
        long newid = database.insert(FAMILIES, null, FamiliesContent(family));
        database.close();
        return newid;
    }

    /**
     * Updates the family rows whose cacheId equals the family's cache id. It returns the number of
     * rows changed, which is 0 if none match, or -1 after a logged exception.
     */
    public int FamiliesUpdate(Family family){
        try {
            Logger.msg(TAG, "Обновить базу таблицу Families");
            SQLiteDatabase database = getWritableDatabase();
            int res = database.update(FAMILIES,
                    FamiliesContent(family),
                    "cacheId = ?",
                    new String[]{String.valueOf(family.getCacheID())});
            database.close();
            return res;
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * Loads every family and, for each one, its members, places and visible messages, passing the
     * familyId from column 1 to the per-family selects. Any exception is logged and the families
     * gathered so far are returned, so the list may be partial or empty.
     */
    public List<Family> FamiliesSelect(){
        List<Family> families = new ArrayList<>();
        try {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(FAMILIES, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                //-- Main Table
                do {
                    // The constructor takes familyId (column 1), name (column 4) and icon (column
                    // 5); countMTE is column 3 and authorId is column 6.
                    Family family = new Family(cursor.getLong(1), cursor.getString(4), cursor.getInt(5));
                    family.setCountMTE(cursor.getInt(3));
                    family.setAuthorId(cursor.getInt(6));
                    // Members
                    family.setMembers(FamilySelectMembers(cursor.getLong(1)));
                    // Places
                    family.setPlaces(FamilySelectPlaces(cursor.getLong(1)));
                    // Messages
                    family.setMessages(MessagesSelect(cursor.getLong(1)));
                    families.add(family);
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
        return families;
    }

    /**
     * Removes the family row together with its member and place rows, all matched on familyId. The
     * three deletes are separate statements outside any transaction, so an exception after the
     * first leaves the earlier deletes in place, and the exception is only printed.
     */
    public void FamilyDelete(Family family){
        try {
            Logger.msg(TAG, "Удалить семью из базы данных");
            SQLiteDatabase database = getWritableDatabase();
            database.delete(FAMILIES,
                    "familyId = ?",
                    new String[]{String.valueOf(family.getFamilyID())});
            database.delete(FAMILIES_MEMBERS,
                    "familyId = ?",
                    new String[]{String.valueOf(family.getFamilyID())});
            database.delete(FAMILIES_PLACES,
                    "familyId = ?",
                    new String[]{String.valueOf(family.getFamilyID())});
            database.close();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Shared by FamiliesInsert and FamiliesUpdate. The id column is left out because an integer
     * primary key is assigned by SQLite on insert.
     */
    private ContentValues FamiliesContent(Family family) {
        ContentValues values = new ContentValues();
        values.put("familyId", family.getFamilyID());
        values.put("cacheId", family.getCacheID());
        values.put("countMTE", family.getCountMTE());
        values.put("name", family.getName());
        values.put("icon", family.getIcon());
        values.put("authorId", family.getAuthorId());
        return values;
    }

    /**
     * Replaces a family's stored member list: it deletes all of that family's member rows and then
     * inserts one row for each entry of getMembers. An empty list leaves the family with no member
     * rows, and a repeated member yields two rows. No transaction wraps these steps, so an
     * exception midway leaves only part of the list stored.
     */
    public void FamilyInsertMembers(Family family) {
        try {
            Logger.msg(TAG, "Обновить участников в семье");
            SQLiteDatabase database = getWritableDatabase();
            //удаляем участников семьи из таблицы
            database.delete(FAMILIES_MEMBERS, "familyId=?",
                    new String[]{String.valueOf(family.getFamilyID())});
            //добавляем все контакты обратно
            for (FamilyMember familyMember : family.getMembers()) {
                ContentValues values = FamilyMembersContent(family.getFamilyID(), familyMember.getPublicId());
                //добавляем контакт в бд
                database.insert(FAMILIES_MEMBERS, null, values);
            }
            database.close();
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
    }

    /**
     * Returns the user ids linked to a family, each wrapped in a FamilyMember built from column 2
     * (userid). The filter names familyid while the column is familyId, and SQLite matches column
     * names without regard to case. Errors are logged and give an empty or partial list.
     */
    private ArrayList<FamilyMember> FamilySelectMembers(long familyid) {
        ArrayList<FamilyMember> list = new ArrayList<>();
        try {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(FAMILIES_MEMBERS,
                    null,
                    "familyid=?",
                    new String[]{String.valueOf(familyid)},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(new FamilyMember(cursor.getLong(2)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
        return list;
    }

    /**
     * Row for f_members; userId is the member's public id.
     */
    private ContentValues FamilyMembersContent(long familyId,long userId){
        ContentValues values = new ContentValues();
        values.put("familyId", familyId);
        values.put("userid", userId);
        return values;
    }

    //реализация методов для таблицы Users
    public void UserInsert(User user){
        // pid is the primary key, so inserting a pid that already exists fails inside insert,
        // which returns -1; that result is ignored here, and UserUpdate is the path for users
        // already stored.
        try {
            Logger.msg(TAG, "Вставить в таблицу (Пользователей)");
            SQLiteDatabase database = getWritableDatabase();
            database.insert(USERS_TABLE, null, UserContent(user));
            database.close();
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
    }
    /**
     * Overwrites the users row whose pid equals the user's public id; if no such row exists,
     * nothing changes and nothing is inserted.
     */
    public void UserUpdate(User user){
        try {
            Logger.msg(TAG, "Обновить пользователя в базе данных");
            SQLiteDatabase database = getWritableDatabase();
            // The update has no return value to check, so a pid that matches no row goes unnoticed
            // by the caller.
            database.update(USERS_TABLE,
                    UserContent(user),
                    "pid = ?",
                    new String[] {String.valueOf(user.getPublicId())});
            database.close();
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
    }
    /**
     * Reads every stored user, mapping columns by their position in onCreate and attaching each
     * user's camera photo URLs through UsersSelectPhotos. Errors are logged and return the users
     * read so far.
     */
    public ArrayList<User> SelectUsers(){
        ArrayList<User> list = new ArrayList<>();
        try {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(USERS_TABLE,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor!= null && cursor.moveToFirst()) {
                //-- Main Table
                do {
                    // pid (column 0) and name (column 1) go to the constructor; the avatar index
                    // and image follow at columns 2 and 3.
                    User user = new User(cursor.getLong(0),
                            cursor.getString(1));
                    user.setPicIndex(cursor.getInt(2));
                    user.setImageAvatar(cursor.getString(3));
                    user.setIs_child(cursor.getInt(4) == 1);
                    user.setIs_location(cursor.getInt(5) == 1);
                    user.setIs_history(cursor.getInt(6) == 1);
                    user.setIs_premium(cursor.getInt(7) == 1);
                    user.setBattary(cursor.getInt(8));
                    // Camera Photo
                    user.listPhotoFromCamera = UsersSelectPhotos(cursor.getLong(0));
                    // System
                    user.os = cursor.getString(9);
                    // Position
                    user.setPosition(new Position(cursor.getDouble(10),
                            cursor.getDouble(11),
                            cursor.getFloat(12)));
                    // Provider, date and satellites (columns 13 to 15) fill in the Position just
                    // built from lat, lng and accuracy (columns 10 to 12).
                    user.getPosition().Provider = cursor.getString(13);
                    user.getPosition().Date = cursor.getLong(14);
                    user.getPosition().Satellites = cursor.getInt(15);
                    // quality and is_alarm count any positive value as true, while the flags above
                    // need exactly 1. UserContent writes only 1 or 0, so both readings agree on
                    // rows written here.
                    user.quality = cursor.getInt(16) > 0;
                    user.setIs_alarm(cursor.getInt(17) > 0);
                    list.add(user);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
        return list;
    }
    /**
     * Row values for UserInsert and UserUpdate. getPosition() is dereferenced for six columns, so
     * a user whose position is null throws a NullPointerException here, which both callers catch
     * and log.
     */
    public ContentValues UserContent(User user) {
        ContentValues values = new ContentValues();
        values.put("pid", user.getPublicId());
        values.put("name", user.getName());
        values.put("avatar", user.getPicIndex());
        values.put("avatar_img", user.getImageUrl());
        values.put("is_child", (user.is_child())? 1 : 0);
        values.put("is_location", (user.is_location())? 1 : 0);
        values.put("is_history", (user.is_history())? 1 : 0);
        values.put("is_premium", (user.is_premium())? 1 : 0);
        values.put("battary", user.getBattary());
        values.put("os", user.os);
        values.put("lat", user.getPosition().Lat);
        values.put("lng", user.getPosition().Lng);
        values.put("accuracy", user.getPosition().Accuracy);
        values.put("provider", user.getPosition().Provider);
        values.put("date", user.getPosition().Date);
        values.put("satellites", user.getPosition().Satellites);
        values.put("quality", (user.quality)? 1 : 0);
        values.put("is_alarm", (user.is_alarm())? 1 : 0);
        return values;
    }

    //реализация методов для таблицы Places
    public void PlaceUpdate(FamilyPlace place){
        // Rewrites every f_places row with this placeId, whatever its family; exceptions are
        // logged.
        try {
            Logger.msg(TAG, "Обновить базу таблицу Places");
            SQLiteDatabase database = getWritableDatabase();
            database.update(FAMILIES_PLACES,
                    PlaceContent(place),
                    "placeId = ?",
                    new String[]{String.valueOf(place.getPlaceId())});
            database.close();
        }
        catch (Exception e){
            Logger.msg(TAG, e.getMessage());
        }
    }

    /**
     * Deletes all rows with the place's placeId; unlike PlaceUpdate, exceptions propagate to the
     * caller.
     */
    public void PlaceDelete(FamilyPlace place) {
        Logger.msg(TAG, "Удалить место");
        SQLiteDatabase database = getWritableDatabase();
        database.delete(FAMILIES_PLACES,
                "placeId = ?",
                new String[]{String.valueOf(place.getPlaceId())});
        database.close();
    }

    /**
     * Loads a family's places. Name, lat, lng, distance and icon (columns 3 to 7) go to the
     * constructor. placeId, familyId and the three user lists (columns 1, 2 and 8 to 10) are set
     * afterwards. Errors give an empty or partial list.
     */
    private ArrayList<FamilyPlace> FamilySelectPlaces(long familyid) {
        ArrayList<FamilyPlace> list = new ArrayList<>();
        try {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(FAMILIES_PLACES,
                    null,
                    "familyId=?",
                    new String[]{String.valueOf(familyid)},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FamilyPlace place = new FamilyPlace(cursor.getString(3),
                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getInt(6),
                            cursor.getInt(7));
                    place.setPlaceId(cursor.getInt(1));
                    place.setFamilyId(cursor.getInt(2));
                    // These three columns hold the strings produced by the matching ToString
                    // getters in PlaceContent and are handed back to the FromString setters.
                    place.setNotifyOutUsersFromString(cursor.getString(8));
                    place.setNotifyInUsersFromString(cursor.getString(9));
                    place.setCurrentStateUserFromString(cursor.getString(10));
                    list.add(place);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
        return list;
    }

    /**
     * Stores a new place row whose local id SQLite assigns; exceptions reach the caller.
     */
    public void PlaceInsert(FamilyPlace place) {
        SQLiteDatabase database = getWritableDatabase();
        database.insert(FAMILIES_PLACES, null, PlaceContent(place));
        database.close();
    }

    /**
     * Shared by PlaceInsert and PlaceUpdate. place_name is declared integer, and under SQLite type
     * affinity a name that cannot be read as a number is stored as text.
     */
    private ContentValues PlaceContent(FamilyPlace place) {
        ContentValues values = new ContentValues();
        values.put("placeId", place.getPlaceId());
        values.put("familyId", place.getFamilyId());
        values.put("place_name", place.getName());
        values.put("place_lat", place.getLat());
        values.put("place_lng", place.getLng());
        values.put("distance", place.getDistance());
        values.put("icon", place.getIconResource());
        values.put("users_out", place.getNotifyOutUsersToString());
        values.put("users_in", place.getNotifyInUsersToString());
        values.put("users_state", place.getCurrentStateUserToString());
        return values;
    }

    //реализация методов для таблицы UserPhotoFromCamera
    private ContentValues PhotoCameraContent(long pid, String url) {
        // Row for u_photo, linking one photo URL to a user pid.
        ContentValues values = new ContentValues();
        values.put("pid", pid);
        values.put("url", url);
        return values;
    }
    /**
     * Returns the URL column (2) of every photo row for the pid. The query has no ORDER BY, so it
     * does not fix the order. Errors give an empty or partial list.
     */
    private ArrayList<String> UsersSelectPhotos(long pid){
        ArrayList<String> list = new ArrayList<>();
        try {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(USERS_PHOTO_TABLE,
                    null,
                    "pid=?",
                    new String[]{String.valueOf(pid)},
                    null,
                    null,
                    null);
            if (cursor!= null && cursor.moveToFirst()) {
                do {
                    // Добавляем ссылку на рисунок
                    list.add(cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
        return list;
    }
    /**
     * Adds one photo URL for a user and logs any error. The table grows until
     * DeletePhotoFromCamera trims it.
     */
    public void InsertPhotoFromCamera(long pid, String url) {
        try {
            Logger.msg(TAG, "Вставить в таблицу (Фото)");
            SQLiteDatabase database = getWritableDatabase();
            database.insert(USERS_PHOTO_TABLE, null, PhotoCameraContent(pid, url));
            database.close();
        }
        catch (Exception e){
            Logger.msg(TAG, e.getMessage());
        }
    }
    public void DeletePhotoFromCamera(long pid) {
        SQLiteDatabase database = getWritableDatabase();
        // Keeps the user's ten newest photos (highest ids) and deletes the rest.
        String delete = "DELETE FROM `" + USERS_PHOTO_TABLE + "` WHERE `pid` = ? AND `id` NOT IN "
                + "(   SELECT `id` FROM `" + USERS_PHOTO_TABLE + "`   WHERE `pid` = ?   "
                + "ORDER BY `id` DESC   "
                + "LIMIT 10)";
        // Both placeholders take the same pid. For example, with ids 1 to 13 for one pid, the
        // subquery keeps ids 13 down to 4 and deletes 1, 2 and 3; with ten or fewer rows nothing
        // is removed. Exceptions are not caught.
        database.execSQL(delete , new Object[] {pid, pid});
        database.close();
    }

    /**
     * Appends one location sample for a user to the history table; exceptions reach the caller.
     */
    public void InsertHistory(Position position, long userId) {
        Logger.msg(TAG, "Запись в базу данных (TrackHistory)");
        SQLiteDatabase database = getWritableDatabase();
        database.insert(HISTORY_TABLE, null, HistoryContent(position, userId));
        database.close();
    }

    /**
     * Returns every stored position of a user, reading lat, lng, provider, accuracy, date and
     * satellites from columns 2 to 7. The query has no ORDER BY. Errors are logged and give an
     * empty or partial list.
     */
    public ArrayList<Position> SelectHistory(long userid){
        ArrayList<Position> list_history = new ArrayList<>();
        try {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(HISTORY_TABLE,
                    null,
                    "pid=?",
                    new String[]{String.valueOf(userid)},
                    null,
                    null,
                    null);
            if (cursor!= null && cursor.moveToFirst()) {
                do {
                    Position onePosition = new Position();
                    onePosition.Lat = cursor.getDouble(2);
                    onePosition.Lng = cursor.getDouble(3);
                    onePosition.Provider = cursor.getString(4);
                    onePosition.Accuracy = cursor.getInt(5);
                    onePosition.Date = cursor.getLong(6);
                    onePosition.Satellites = cursor.getInt(7);
                    list_history.add(onePosition);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
        return list_history;
    }

    /**
     * Row for u_history; pid is the owning user's id, passed separately from the Position.
     */
    private ContentValues HistoryContent(Position position, long pid) {
        ContentValues values = new ContentValues();
        values.put("pid", pid);
        values.put("lat", position.Lat);
        values.put("lng", position.Lng);
        values.put("provider", position.Provider);
        values.put("accuracy", position.Accuracy);
        values.put("date", position.Date);
        values.put("satellites", position.Satellites);
        return values;
    }

    /**
     * Row for f_messages, shared by MessageInsert and MessageUpdate; family_id comes from the
     * argument, not from the message object.
     */
    private ContentValues MessageContent(long familyId, FamilyMessage message) {
        ContentValues values = new ContentValues();
        values.put("server_id", message.getServer_id());
        values.put("family_id", familyId);
        values.put("author_id", message.getAuthorId());
        values.put("date", message.getDate());
        values.put("txt", message.getText());
        values.put("to_msg", message.getTo());
        // при visible == 0 сообщение не выбирается в MessagesSelect
        values.put("visible", message.getVisible());
        return values;
    }

    /**
     * Returns the new local row id, or -1 on insert failure. MessageUpdate and MessageDelete match
     * on this id, and MessagesSelect hands it to setFamilyMessageId.
     */
    public long MessageInsert(long familyId, FamilyMessage message) {
        SQLiteDatabase database = getWritableDatabase();
        long idSQL = database.insert(FAMILIES_MESSAGES, null, MessageContent(familyId, message));
        database.close();
        return idSQL;
    }

    public void DeleteOldMessage(long family_id) {
        SQLiteDatabase database = getWritableDatabase();
        // Keeps the family's fifty newest messages (highest local ids) and deletes the rest.
        String delete = "DELETE FROM `" + FAMILIES_MESSAGES + "` WHERE `family_id` = ? AND `id` NOT IN "
                + "(   SELECT `id` FROM `" + FAMILIES_MESSAGES + "`   WHERE `family_id` = ?   "
                + "ORDER BY `id` DESC   "
                + "LIMIT 50)";
        // Both placeholders take the family id. For example, with 60 messages in a family, the 50
        // highest ids stay and the 10 lowest are deleted. Hidden messages count toward the 50 as
        // well, because visible is not filtered.
        database.execSQL(delete, new Object[] {family_id, family_id});
        database.close();
    }

    /**
     * Deletes a message only when both the family id and the local id match, so an id belonging to
     * another family removes nothing.
     */
    public void MessageDelete(Family family, long id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(FAMILIES_MESSAGES,
                "family_id = ? AND id = ?",
                new String[]{String.valueOf(family.getFamilyID()),
                        String.valueOf(id)});
        database.close();
    }

    /**
     * Rewrites the row whose local id equals getFamilyMessageId, including the family_id from the
     * argument; an id that was never inserted matches no row.
     */
    public void MessageUpdate(long familyId, FamilyMessage message) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.update (FAMILIES_MESSAGES,
                    MessageContent(familyId, message),
                    "id = ?",
                    new String[]{String.valueOf(message.getFamilyMessageId())});
            database.close();
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
    }

    /**
     * Returns one more than the highest server_id stored for the family. For example, a highest id
     * of 41 gives 42. With no messages, or after a logged exception, result stays 0 and 1 is
     * returned. LIMIT 1 means the loop runs at most once.
     */
    public long GetMessageLastId(long family_id) {
        long result = 0;
        try {
            SQLiteDatabase database = getWritableDatabase();
            String select = "SELECT `server_id` FROM `" + FAMILIES_MESSAGES
                    + "` WHERE `family_id` = ? "
                    + "ORDER BY `server_id` DESC "
                    + "LIMIT 1";
            Cursor cursor = database.rawQuery(select, new String[] {String.valueOf(family_id)});
            if (cursor!= null && cursor.moveToFirst()) {
                do {
                    result = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        }
        catch (Exception e){
            Logger.msg(TAG, e.getMessage());
        }
        return result + 1;
    }

    /**
     * Loads a family's messages with visible = 1, in ascending local id, which is their insertion
     * order. Column 2, family_id, is not read back. Errors are logged and give an empty or partial
     * list.
     */
    public ArrayList<FamilyMessage> MessagesSelect(long familyId){
        ArrayList<FamilyMessage> familyMessages = new ArrayList<>();
        try {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query(FAMILIES_MESSAGES,
                    null,
                    "family_id=? AND visible=1",
                    new String[]{String.valueOf(familyId)},
                    null,
                    null,
                    "id ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FamilyMessage message = new FamilyMessage();
                    message.setFamilyMessageId(cursor.getLong(0));
                    message.setServer_id(cursor.getLong(1));
                    message.setAuthorId(cursor.getLong(3));
                    message.setDate(cursor.getLong(4));
                    message.setText(cursor.getString(5));
                    message.setTo(cursor.getInt(6));
                    message.setVisible(cursor.getInt(7));
                    familyMessages.add(message);
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        }
        catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
        return familyMessages;
    }
}
