package com.valvinex.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the User table that DbModel reads and writes: one row a stored account, used = 1 on the
 * default one.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id holds the server's user id. used is 1 only on the default account.
        db.execSQL("create table User (id integer primary key, name text, app_id integer, type integer,"
                + " token text, expire integer, used integer)");
    }

    /**
     * Does nothing, so raising the version leaves the table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
