/*
 * Creates and versions config.db, whose single event_configs table maps each event id to an ignore
 * flag and a priority.
 */
package com.mivarex.analyticssdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventConfigDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "config.db";
    private static final int DATABASE_VERSION = 1;

    public EventConfigDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops event_configs and recreates it empty, so every config must be written
        // again.
        db.execSQL("DROP TABLE IF EXISTS event_configs");
        onCreate(db);
    }


    private void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE event_configs ("
                + "event_id INTEGER,"
                + "ignore BOOLEAN,"
                + "priority INTEGER"
                + ");");
    }
}
