/*
 * Reads and writes the shared database file through the cached PublicSQLiteOpenHelper. It covers
 * currency rates, cached tour and snapshot detail text, and a generic HTTP data cache. Each method
 * gets the helper for the same file name and runs one query, or one insert per item. Every
 * exception is caught, printed, and turned into a fallback: false, "", an empty collection or a
 * pair of empty strings, so callers never see an exception. Inserts use CONFLICT_REPLACE, so
 * writing an existing primary key overwrites that row.
 */
package com.norlavex.admin.service.data.sql.pub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.norlavex.admin.entity.tour.TourRateEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PublicDbHandler {

    public static int DATA_TYPE_RATING_TOUR = 2001;
    public static int DATA_TYPE_RATING_AGENT = 2002;
    public static int DATA_TYPE_RATING_ORDER = 2003;

    /**
     * Every method passes this name, so all of them share one helper instance and one database
     * file.
     */
    private String dbName;

    public PublicDbHandler()
    {
        dbName = "TTAdminDB.db3";
    }

    /**
     * Takes the single row with the greatest update_dt, compared as stored text. It parses that
     * value with formatgetter and re-renders it with formatsetter. It returns "" when the table is
     * empty, when the value is null or empty, or when parsing fails.
     */
    public String getRateLastUpdateTime(Context ct, SimpleDateFormat formatgetter, SimpleDateFormat formatsetter) {

        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        try {
            String selectQuery = "SELECT * FROM tb_rates ORDER BY update_dt DESC LIMIT 1";
            Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.moveToNext())
            {
                String upddate = cursor.getString(cursor.getColumnIndex("update_dt"));
                if ( upddate != null && upddate.length() > 0) {
                    // The cursor is closed here because the successful path returns before
                    // reaching the later close.
                    cursor.close();
                    Date date = formatgetter.parse(upddate);
                    return formatsetter.format(date);
                }

            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Each rate replaces any row with the same currency, the table's primary key. The loop runs
     * without a transaction, so an exception partway through keeps the rows already written and
     * returns false.
     */
    public boolean updateDBRates(Context ct, List<TourRateEntity> rates) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            ContentValues values;

            for (TourRateEntity entity : rates)
            {
                values = new ContentValues();
                values.put("currency", entity.getCurrency());
                values.put("rate", entity.getRate());
                values.put("update_dt", entity.getUpdateDate());
                database.insertWithOnConflict("tb_rates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        return true;
    }

    /**
     * Builds a currency-to-rate map. Because currency is the primary key, each currency appears
     * only once.
     */
    public HashMap<String, Double> loadRateMapping(Context ct) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        HashMap<String, Double> result = new HashMap<>();

        try {
            String selectQuery = "SELECT * FROM tb_rates";
            Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                TourRateEntity entity = new TourRateEntity();
                entity.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
                entity.setRate(cursor.getDouble(cursor.getColumnIndex("rate")));
                result.put(entity.getCurrency(), entity.getRate());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns only the currency codes, in the order the cursor yields them.
     */
    public List<String> loadRateList(Context ct) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        List<String> result = new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM tb_rates";
            Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("currency")));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * id is the primary key, so storing details for a tour id that already exists overwrites its
     * text and update_dt.
     */
    public boolean insertTourDetails(Context ct, int tourid, String details, String date) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            ContentValues values;

            values = new ContentValues();
            values.put("id", tourid);
            values.put("details", details);
            values.put("update_dt", date);
            database.insertWithOnConflict("tb_tour_details", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        return true;
    }

    /**
     * Returns the stored details and update_dt, ("", "") when no row matches, and ("", "") as well
     * on any exception.
     */
    public Pair<String,String> loadTourDetails(Context ct, int tourid) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        String details = "";
        String update_dt = "";

        try {
            // tourid is an int, so inlining it puts only a number into the SQL text.
            String selectQuery = "SELECT * FROM tb_tour_details WHERE id="+tourid;
            Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.moveToNext()) {
                details = cursor.getString(cursor.getColumnIndex("details"));
                update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
            }
            cursor.close();
            return new Pair<>(details, update_dt);
        } catch (Exception e) {
            e.printStackTrace();

            return new Pair<>("", "");
        }
    }



    /**
     * Same replace-by-id behavior as tour details, using the snapshot table.
     */
    public boolean insertSnapShotDetails(Context ct, int ssid, String details, String date) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            ContentValues values;

            values = new ContentValues();
            values.put("id", ssid);
            values.put("details", details);
            values.put("update_dt", date);
            database.insertWithOnConflict("tb_snapshot_details", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        return true;
    }

    public Pair<String,String> loadSnapshotDetails(Context ct, int ssid) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        String details = "";
        String update_dt = "";

        try {
            String selectQuery = "SELECT * FROM tb_snapshot_details WHERE id="+ssid;
            Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.moveToNext()) {
                details = cursor.getString(cursor.getColumnIndex("details"));
                update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
            }
            cursor.close();
            return new Pair<>(details, update_dt);
        } catch (Exception e) {
            e.printStackTrace();

            return new Pair<>("", "");
        }
    }


    /**
     * In this table only type is the primary key, so a replace conflicts on type alone. Storing
     * type 5 with id "a" and then type 5 with id "b" leaves only the "b" row.
     */
    public boolean insertPublicHTTPData(Context ct, int type, String id, String details, String date) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            ContentValues values;

            values = new ContentValues();
            values.put("type", type);
            values.put("id", id);
            values.put("details", details);
            values.put("update_dt", date);
            database.insertWithOnConflict("tb_http_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        return true;
    }

    /**
     * Matches on both type and id; id is bound as a parameter and type is inlined as an int. When
     * the row stored for this type has a different id, the result is ("", "").
     */
    public Pair<String,String> loadPublicHTTPData(Context ct, int type, String id) {
        PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
        String details = "";
        String update_dt = "";

        try {
            String selectQuery = "SELECT * FROM tb_http_data WHERE type="+type+" AND id=?";
            Cursor cursor = helper.getReadableDatabase().rawQuery(selectQuery, new String[]{id});
            if (cursor.moveToNext()) {
                details = cursor.getString(cursor.getColumnIndex("details"));
                update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
            }
            cursor.close();
            return new Pair<>(details, update_dt);
        } catch (Exception e) {
            e.printStackTrace();

            return new Pair<>("", "");
        }
    }
}
