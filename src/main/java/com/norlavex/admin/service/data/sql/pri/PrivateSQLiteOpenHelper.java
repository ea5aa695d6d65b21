/*
 * Keeps one SQLiteOpenHelper per database name and schema version, and creates the private schema
 * of message, channel, contact, tourist, favorite and HTTP-cache tables the first time a database
 * file is opened. getInstance is the intended entry point. It caches helpers in a static map keyed
 * by name plus version, so repeated calls for one database share a single helper.
 */
package com.norlavex.admin.service.data.sql.pri;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class PrivateSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Used both as the SQLite schema version and as part of the cache key. Changing it makes
     * getInstance build a new helper even for a name already cached.
     */
    public static int DBVersion = 1;
    /**
     * The key is dbName with DBVersion appended, e.g. "main.db" and 1 give "main.db1".
     */
    private static HashMap<String, PrivateSQLiteOpenHelper> sInstances = new HashMap<>();

    final String CREATE_TB_USER_INFO =
            "CREATE TABLE tb_message_user"+
            "(id INTEGER PRIMARY KEY" +
            ",nickname VARCHAR" +
            ",image VARCHAR" +
            ")";
    final String CREATE_TB_MESSAGE =
            "CREATE TABLE tb_message_record"+
            "(id INTEGER PRIMARY KEY" +
            ",channel INTEGER" +
            ",sender INTEGER" +
            ",content VARCHAR" +
            ",status INTEGER" +
            ",time VARCHAR" +
                    ")";
    /**
     * receiver is the primary key, so each receiver maps to exactly one channel row.
     */
    final String CREATE_TB_CHANNEL_PR = "CREATE TABLE tb_message_pr(receiver INTEGER PRIMARY KEY,channel INTEGER)";

    final String CREATE_TB_CHANNEL_CR = "CREATE TABLE tb_message_cr(channel INTEGER PRIMARY KEY,topic VARCHAR,code VARCHAR)";

    final String CREATE_TB_CONTACTS = "CREATE TABLE tb_message_contact(id INTEGER PRIMARY KEY)";

    /**
     * Keyed by channel, so each channel holds one last message id.
     */
    final String CREATE_TB_NOTIFICATION = "CREATE TABLE tb_message_notification(channel INTEGER PRIMARY KEY,last_msg_id INTEGER)";

    final String CREATE_TB_CHANNEL_MUTE = "CREATE TABLE tb_message_channel_mute(channel INTEGER PRIMARY KEY,mute INTEGER)";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted tourist.
     */
    final String CREATE_TB_TOURIST_INFO =
            "CREATE TABLE tb_tourist_info"+
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ",surname VARCHAR" +
                    ",firstname VARCHAR" +
                    ",gender VARCHAR" +
                    ",birthday VARCHAR" +
                    ",idtype VARCHAR" +
                    ",idno VARCHAR" +
                    ",idpic VARCHAR" +
                    ",contact VARCHAR" +
                    ",favored INTEGER" +
                    ")";

    /**
     * The composite key lets one tourist link to many orders, with each tourist/order pair stored
     * at most once.
     */
    final String CREATE_TB_TOURIST_ORDER = "CREATE TABLE tb_tourist_order(tourist_id INTEGER," +
            "order_code VARCHAR, " +
            "PRIMARY KEY (tourist_id, order_code))";

    /**
     * The composite key lets one target id appear once for each type.
     */
    final String CREATE_TB_FAVORITE = "CREATE TABLE tb_favorite(target_id INTEGER," +
            "type INTEGER, " +
            "PRIMARY KEY (target_id, type))";

    /**
     * Keyed by type alone, so this table holds at most one row per type.
     */
    final String CREATE_TB_HTTP_DATA = "CREATE TABLE tb_http_data(type INTEGER PRIMARY KEY," +
            "details VARCHAR," +
            "update_dt DATETIME)";

    public PrivateSQLiteOpenHelper(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The application context is stored, so a cached helper does not hold on to the caller's
     * Activity. Calls with the same name and current version return the same instance.
     */
    public static PrivateSQLiteOpenHelper getInstance(Context context, String dbName) {
        if (!sInstances.containsKey(dbName+DBVersion))
            sInstances.put(dbName+DBVersion, new PrivateSQLiteOpenHelper(context.getApplicationContext(),
                    dbName, null, DBVersion));
        return sInstances.get(dbName+DBVersion);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet. None of the
     * tables reference each other, so the creation order carries no dependency.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TB_USER_INFO);
        db.execSQL(CREATE_TB_MESSAGE);
        db.execSQL(CREATE_TB_CHANNEL_PR);
        db.execSQL(CREATE_TB_CHANNEL_CR);
        db.execSQL(CREATE_TB_CHANNEL_MUTE);
        db.execSQL(CREATE_TB_CONTACTS);
        db.execSQL(CREATE_TB_NOTIFICATION);

        db.execSQL(CREATE_TB_TOURIST_INFO);
        db.execSQL(CREATE_TB_TOURIST_ORDER);
        db.execSQL(CREATE_TB_FAVORITE);

        db.execSQL(CREATE_TB_HTTP_DATA);
    }

    /**
     * Empty, so raising DBVersion leaves an existing database's tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
