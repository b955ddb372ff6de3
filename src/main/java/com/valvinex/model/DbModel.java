/*
 * Keeps logged-in accounts in a local SQLite table User, reached through DatabaseHelper, and turns
 * rows into Account objects. A used column marks the default account: saveDefaultAccount,
 * clearDefaultAccount and updateDefaultAccount first reset it to 0 on every row before marking one
 * id. open must be called before any other method, because the helper is null until then. Readers
 * map the type code to a head image name, and getAllAccounts also purges accounts near expiry.
 */
package com.valvinex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvinex.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DbModel {
    private static DbModel instance = new DbModel();
    private DatabaseHelper databaseHelper;

    public static DbModel getInstance() {
        return instance;
    }

    public void open(Context context) {
        // Only creates the helper; SQLiteOpenHelper opens the User.db file, at version 1, lazily
        // on the first get...Database call.
        databaseHelper = new DatabaseHelper(context, "User.db", null, 1);
    }

    public List<Account> getAllAccounts() {
        // accounts expiring within the next day count as expired
        long now = System.currentTimeMillis() / 1000 + 3600 * 24;
        List<Account> list = new ArrayList<>();
        List<Account> listExpired = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from User", new String[]{});
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Account account = new Account();
            account.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
            if (cursor.getInt(cursor.getColumnIndex("used")) == 1)
                account.setDefaultAccount(true);
            else
                account.setDefaultAccount(false);
            account.setExpire(cursor.getLong(cursor.getColumnIndex("expire")));
            account.setId(cursor.getLong(cursor.getColumnIndex("id")));
            account.setName(cursor.getString(cursor.getColumnIndex("name")));
            account.setToken(cursor.getString(cursor.getColumnIndex("token")));
            account.setType(cursor.getInt(cursor.getColumnIndex("type")));
            // Types other than 0, 1, 2 and 4 leave the head image unset.
            if (account.getType() == 0)
                account.setHeadImg("valvinex");
            else if (account.getType() == 1)
                account.setHeadImg("guest");
            else if (account.getType() == 4)
                account.setHeadImg("facebook");
            else if (account.getType() == 2)
                account.setHeadImg("google");

            // expire is in seconds; e.g. at current time 1,000,000 the threshold is 1,086,400, so
            // an account expiring at 1,050,000 counts as expired and one at 1,086,400 is kept.
            if (now <= account.getExpire())
                list.add(account);
            else
                listExpired.add(account);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        // Expired rows are deleted only after the read cursor and database are closed, so later
        // reads no longer return them.
        SQLiteDatabase writableDb = databaseHelper.getWritableDatabase();
        for (Account expired : listExpired) {
            writableDb.delete("User", "id=?", new String[]{"" + expired.getId()});
        }

        return list;
    }

    /**
     * Returns null when no row has this id.
     */
    public Account getAccount(long id) {
        Account account = null;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query("User", null, "id=?", new String[]{"" + id}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            account = new Account();
            account.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
            if (cursor.getInt(cursor.getColumnIndex("used")) == 1)
                account.setDefaultAccount(true);
            else
                account.setDefaultAccount(false);
            account.setExpire(cursor.getLong(cursor.getColumnIndex("expire")));
            account.setId(cursor.getLong(cursor.getColumnIndex("id")));
            account.setName(cursor.getString(cursor.getColumnIndex("name")));
            account.setToken(cursor.getString(cursor.getColumnIndex("token")));
            account.setType(cursor.getInt(cursor.getColumnIndex("type")));
            if (account.getType() == 0)
                account.setHeadImg("valvinex");
            else if (account.getType() == 1)
                account.setHeadImg("guest");
            else if (account.getType() == 4)
                account.setHeadImg("facebook");
            else if (account.getType() == 2)
                account.setHeadImg("google");
        }
        cursor.close();
        db.close();

        return account;
    }

    public void deleteAccounts(List<Account> accounts) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        for (int i = 0; i < accounts.size(); i++) {
            db.delete("User", "id=?", new String[]{"" + accounts.get(i).getId()});
        }
        db.close();
    }

    public void deleteAccount(long id) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("User", "id=?", new String[]{"" + id});
        db.close();
    }

    public void saveDefaultAccount(Account account) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("used", 0);
        // An empty where clause makes the update apply to every row, clearing the previous
        // default.
        db.update("User", contentValues, "", new String[]{});
        // Deleting any existing row with this id before the insert leaves one row per id, carrying
        // the fresh token and expiry.
        db.delete("User", "id=?", new String[]{"" + account.getId()});

        contentValues = new ContentValues();
        contentValues.put("id", account.getId());
        contentValues.put("name", account.getName());
        contentValues.put("app_id", account.getAppId());
        contentValues.put("type", account.getType());
        contentValues.put("token", account.getToken());
        contentValues.put("expire", account.getExpire());
        contentValues.put("used", 1);
        // No head image is stored; readers derive it from type.
        db.insert("User", null, contentValues);
        db.close();
    }

    public void clearDefaultAccount() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("used", 0);
        db.update("User", contentValues, "", new String[]{});
        db.close();
    }

    public void updateDefaultAccount(long userId) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("used", 0);
        db.update("User", contentValues, "", new String[]{});

        contentValues = new ContentValues();
        contentValues.put("used", 1);
        // If no row has userId, every account is left with used set to 0.
        db.update("User", contentValues, "id=?", new String[]{"" + userId});
        db.close();
    }
}
