/*
 * Creates and caches the helper for the public database. The first time the file is opened, it
 * builds the rate, detail, HTTP-cache and product-filter tables and seeds two of them from SQL
 * scripts in the app's assets. Each script is run one line at a time, with each line executed as
 * one statement. Helpers are cached per name plus version, the same way as in the private helper.
 */
package com.norlavex.admin.service.data.sql.pub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class PublicSQLiteOpenHelper extends SQLiteOpenHelper {

    public static int DBVersion = 1;
    private static HashMap<String, PublicSQLiteOpenHelper> sInstances = new HashMap<>();

    /**
     * currency is the primary key, which is what lets PublicDbHandler's replace-inserts overwrite
     * one rate per currency.
     */
    final String CREATE_TB_RATES = "CREATE TABLE tb_rates(currency VARCHAR PRIMARY KEY," +
            "rate DOUBLE," +
            "update_dt DATETIME)";

    final String CREATE_TB_TOUR_DETAILS = "CREATE TABLE tb_tour_details(id INTEGER PRIMARY KEY," +
            "details VARCHAR," +
            "update_dt DATETIME)";
    final String CREATE_TB_SNAPSHOT_DETAILS = "CREATE TABLE tb_snapshot_details(id INTEGER PRIMARY KEY," +
            "details VARCHAR," +
            "update_dt DATETIME)";
    /**
     * Keyed by type alone even though it also has an id column, so each type keeps one row
     * whatever its id.
     */
    final String CREATE_TB_HTTP_DATA = "CREATE TABLE tb_http_data(type INTEGER PRIMARY KEY," +
            "id VARCHAR," +
            "details VARCHAR," +
            "update_dt DATETIME)";

    final String CREATE_TB_PRODUCT_FILTER = "CREATE TABLE tb_product_filter(code VARCHAR PRIMARY KEY," +
            "name_zh_CN VARCHAR," +
            "parent VARCHAR," +
            "update_dt DATETIME)";

    /**
     * When built through getInstance this is the application context. onCreate uses it to open the
     * asset scripts.
     */
    private Context ct;
    public PublicSQLiteOpenHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        ct = context;
    }

    /**
     * Uses the application context and the same name-plus-version cache key as the private helper.
     */
    public static PublicSQLiteOpenHelper getInstance(Context context, String dbName) {
        if (!sInstances.containsKey(dbName+DBVersion))
            sInstances.put(dbName+DBVersion, new PublicSQLiteOpenHelper(context.getApplicationContext(),
                           dbName, null, DBVersion));
        return sInstances.get(dbName+DBVersion);
    }

    /**
     * Runs only when the file has no schema yet. The rates script runs right after tb_rates is
     * created, and the product-filter script runs last, after tb_product_filter exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TB_RATES);
        importRatesFromFile(db);

        db.execSQL(CREATE_TB_TOUR_DETAILS);
        db.execSQL(CREATE_TB_SNAPSHOT_DETAILS);
        db.execSQL(CREATE_TB_HTTP_DATA);

        db.execSQL(CREATE_TB_PRODUCT_FILTER);
        importProductFiltersFromFile(db);
    }



    /**
     * Empty, so a version change does not alter existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each line of db_rates.sql is passed to execSQL as one statement, so a statement that spans
     * lines is split apart. Only IOException is caught here, so an SQL error from a line leaves
     * onCreate by exception.
     */
    private void importRatesFromFile(SQLiteDatabase db) {
        try (InputStream is = ct.getAssets().open("db_rates.sql");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String mLine = reader.readLine();
            while (mLine != null) {
                db.execSQL(mLine);
                mLine = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same line-per-statement import and error handling, using db_product_filter.sql.
     */
    private void importProductFiltersFromFile(SQLiteDatabase db) {
        try (InputStream is = ct.getAssets().open("db_product_filter.sql");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String mLine = reader.readLine();
            while (mLine != null) {
                db.execSQL(mLine);
                mLine = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
