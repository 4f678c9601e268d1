/*
 * Creates and versions bs_analytics.db, which holds four tables with the same event columns, one
 * for each priority value 0, 10, 20 and 30. onCreate builds all four tables through createTable,
 * and onUpgrade drops and rebuilds them.
 */
package com.mivarex.analyticssdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "bs_analytics.db";
    private static final int DATABASE_VERSION = 2;


    public AnalyticsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all four tables and recreates them empty, so stored events are
        // discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS table_priority_0");
        db.execSQL("DROP TABLE IF EXISTS table_priority_10");
        db.execSQL("DROP TABLE IF EXISTS table_priority_20");
        db.execSQL("DROP TABLE IF EXISTS table_priority_30");
        onCreate(db);
    }

    private void createTables(SQLiteDatabase db) {
        createTable(db, "table_priority_0");
        createTable(db, "table_priority_10");
        createTable(db, "table_priority_20");
        createTable(db, "table_priority_30");
    }

    private void createTable(SQLiteDatabase db, String table) {
        // id INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert that omits id gets an id
        // above the current largest. The manager reads a first id of 0 as an empty table.
        // Timestamps are stored as text and parsed to numbers on read.
        db.execSQL("CREATE TABLE " + table + " ("
                + "id INTEGER PRIMARY KEY,"
                + "event_id INTEGER,"
                + "events_alias VARCHAR,"
                + "start_ts VARCHAR,"
                + "end_ts VARCHAR,"
                + "content VARCHAR,"
                + "app_version_name VARCHAR,"
                + "app_version_code INTEGER,"
                + "network_type VARCHAR,"
                + "app_channel VARCHAR,"
                + "package VARCHAR"
                + ");");
    }
}
