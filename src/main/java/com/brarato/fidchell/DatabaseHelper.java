/*
 * Creates the app's SQLite schema of three tables: matches against the AI, online matches and
 * online players. SQLiteOpenHelper calls onCreate only when the database file does not exist yet,
 * and onUpgrade here does nothing, so a database from an older version keeps the tables it already
 * has.
 */
package com.brarato.fidchell;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * database interface
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Schema version 2; raising it makes SQLiteOpenHelper call onUpgrade, not onCreate, on
        // existing installs.
        super(context, "Fidchell.db", null, 2);
    }

    /**
     * creates all database tables
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String SQL = "CREATE TABLE ai_matches (_id INTEGER PRIMARY KEY," +
                "white_id INTEGER, " +
                "black_id INTEGER, " +
                "variant INTEGER, " +
                "result INTEGER, " +
                "date INTEGER, " +
                "data BLOB, " +
                "turns INTEGER); ";
        db.execSQL(SQL);
        // Same columns as ai_matches plus a text match_id.
        SQL = "CREATE TABLE online_matches (_id INTEGER PRIMARY KEY," +
                "match_id TEXT," +
                "white_id INTEGER, " +
                "black_id INTEGER, " +
                "variant INTEGER, " +
                "result INTEGER, " +
                "date INTEGER, " +
                "data BLOB, " +
                "turns INTEGER); ";
        db.execSQL(SQL);
        SQL =   "CREATE TABLE online_players (_id INTEGER PRIMARY KEY," +
                "google_id TEXT, " +
                "name TEXT); ";
        db.execSQL(SQL);
    }

    /**
     * interface for executing SQL queries in order to update database if version changes
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // unused
    }
}
