/*
 * Extends the asset-copying SQLite helper so that every opened database also gets the contact
 * tables.
 */
package solutions.safecom.securemessenger.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import solutions.safecom.securemessenger.contacts.helper.ContactsHandler;

/**
 * The mappers' base: the library helper, which copies the core tables from the asset on first
 * open. The contact tables are not in the asset and are created on open.
 */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The base onOpen runs first so the database is ready before the contact tables are added;
        // createTables runs on every open, not only the first.
        super.onOpen(db);
        ContactsHandler.createTables(db);
    }
}
