/*
 * Creates and opens the local SQLite file fetalheart.db through Android's SQLiteOpenHelper, which
 * calls onCreate the first time the file is opened to build the single fetalheart table. Reads and
 * writes of that table happen elsewhere through the database handles this helper returns.
 */
package com.belterix.home.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *  数据库操作帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "fetalheart.db";

    /**
     * _id is assigned by SQLite; under SQLite's affinity rules the LONG time columns get numeric
     * affinity, and the heart, toco and move series and their service copies are stored as TEXT.
     */
    private static final String NAME_TABLE_CREATE =
            "create table fetalheart"
                    + "(_id INTEGER primary key autoincrement "
                    + ",start_time LONG "
                    + ",end_time LONG "
                    + ",day INTEGER "
                    + ", hasResult INTEGER "
                    + ", server_id INTEGER "
                    + ", fetalheart TEXT"
                    + ",toco TEXT "
                    + ", move TEXT"
                    + ",serviceheart TEXT"
                    + ",servicetoco TEXT"
                    + ",servicemove TEXT"
                    + ",servicetime TEXT"
                    + ",token TEXT"
                    + ")";


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NAME_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes the whole database file by name through the Context and returns true only if the
     * deletion succeeded.
     */
    public boolean delete(Context context) {
        return context.deleteDatabase(DATABASE_NAME);
    }
}
