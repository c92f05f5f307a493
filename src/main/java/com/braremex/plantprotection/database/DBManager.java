/*
 * Keeps one writable SQLite connection to the TALK table, opened in the constructor and held until
 * closeDB. add inserts one row. delete removes the rows for one sender and receiver pair. The two
 * query overloads read talkContent as trimmed strings through the matching queryTheCursor overload
 * and close the cursor themselves.
 */
package com.braremex.plantprotection.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private DBHelper helper;
    /**
     * Opened once and reused by every method; once closeDB runs it stays closed.
     */
    private SQLiteDatabase db;

    public DBManager(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * The four values bind in the table's column order ID, FromUserId, ToUserId, talkContent. A
     * failing insert, such as one with a repeated ID, is rolled back because endTransaction runs
     * without setTransactionSuccessful, and the caller is not told.
     */
    public void add(String id,String fromUserId,String toUserId,String talkContent) {
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO " + DBHelper.TABLE_NAME +
                    " VALUES(?,?, ?, ?)", new String[] { id,fromUserId,toUserId,talkContent});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return;
        } finally {
            db.endTransaction();
        }

    }

    public void delete(int fromUserId,int toUserId) {
        // The ids are ints, so delete(3, 7) runs where FromUserId=3 and ToUserId=7, and only rows
        // in that one direction are removed.
        db.execSQL("delete from " + DBHelper.TABLE_NAME + " where FromUserId="+fromUserId+" and"+" ToUserId="+toUserId);
    }

    public List<String> query(String fromUserId,String toUserId) {
        ArrayList<String> users = new ArrayList<String>();
        Cursor c = queryTheCursor(fromUserId,toUserId);
        while (c.moveToNext()) {
            String talkContent=c.getString(c.getColumnIndex("talkContent")).trim();
            users.add(talkContent);
        }
        c.close();
        return users;
    }

    public List<String> query() {
        ArrayList<String> users = new ArrayList<String>();
        Cursor c = queryTheCursor();
        while (c.moveToNext()) {
            String talkContent=c.getString(c.getColumnIndex("talkContent")).trim();
            users.add(talkContent);
        }
        c.close();
        return users;
    }

    /**
     * fromUserId+"" turns a null id into the text null rather than an SQL NULL. The caller must
     * close the returned cursor, as both query overloads do.
     */
    public Cursor queryTheCursor(String fromUserId,String toUserId) {
        Cursor c = db.rawQuery("SELECT * FROM " + DBHelper.TABLE_NAME + " where FromUserId=? and ToUserId=?",
                new String[] { fromUserId+"",toUserId+"" });
        return c;
    }

    public Cursor queryTheCursor() {
        Cursor c = db.rawQuery("SELECT * FROM " + DBHelper.TABLE_NAME,null);
        return c;
    }

    public void closeDB() {
        db.close();
    }
}
