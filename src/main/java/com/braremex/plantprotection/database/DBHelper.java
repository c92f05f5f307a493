package com.braremex.plantprotection.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "plant.db";
    private static int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "TALK";
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * onCreate runs when plant.db does not yet exist, and again from onUpgrade when the version is
     * raised; an existing TALK table and its lines are kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists " + TABLE_NAME +
                " (ID INTEGER primary key AUTOINCREMENT, FromUserId INTEGER" +
                ",ToUserId INTEGER, talkContent TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
