package com.belrivio.pp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The account data that the login stores (app.db).
 */
public class AppDatabase extends SQLiteOpenHelper {

    public AppDatabase(Context context) {
        // onUpgrade does nothing, so raising the version would keep the table with its old
        // columns.
        super(context, "app.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Status, expiry date and connection counts are all stored as TEXT.
        db.execSQL("CREATE TABLE account(id INTEGER PRIMARY KEY AUTOINCREMENT, id_playlist INTEGER, " +
                "username TEXT, status TEXT, exp_date TEXT, active_cons TEXT, max_connections TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Removes the stored account data.
     */
    public void infaLogout(long idplaylist) {
        SQLiteDatabase db = getWritableDatabase();
        // Every account row goes, whatever idplaylist is.
        db.execSQL("DELETE FROM account");
        // Clearing sqlite_sequence restarts the AUTOINCREMENT ids at 1.
        db.execSQL("DELETE FROM sqlite_sequence");
    }

    /**
     * Stores the account data of a login (the columns of the account table); returns the row id.
     */
    public long infaSetAccountData(ContentValues accountData) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        return getWritableDatabase().insert("account", null, accountData);
    }

    /**
     * The stored account data, or null when none is stored.
     */
    public ContentValues infaGetAccountData() {
        // When several rows are stored, only the newest (highest id) is read.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM account ORDER BY id DESC LIMIT 1", null);
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        cursor.close();
        return values;
    }
}
