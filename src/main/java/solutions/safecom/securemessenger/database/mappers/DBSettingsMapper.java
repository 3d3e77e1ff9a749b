/*
 * Reads and writes the app's settings in the table named settings through one shared instance,
 * which opens a writable and a readable database handle when it is built. Callers get that
 * instance from getInstance, which builds it on first use from the application context. insert and
 * update map the same twelve SettingsModel getters to columns, getMainSettingData returns a raw
 * cursor over the table, and deleteAll empties it. insert, update and getMainSettingData catch
 * failures and report them through their return values, while deleteAll lets exceptions reach the
 * caller.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.SettingsModel;

public class DBSettingsMapper extends SQLiteAssetHelper {


   /**
    * Holds the one shared mapper and stays null until getInstance first builds it without an
    * exception.
    */
   private  static DBSettingsMapper instance;


    //singleton class
    private DBSettingsMapper(Context application) {


        // Opens the database named by DatabaseHandler.DATABASE_NAME at version 1.
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);


        // Both handles are opened once here and reused by every query method.
        wdb = getWritableDatabase();
        rdb = getReadableDatabase();

    }

    public static DBSettingsMapper getInstance() {

        if (instance == null) {
            try {

                // If the constructor throws, the stack trace is printed and null is returned, so
                // callers must handle null, and a later call tries again.
                instance = new DBSettingsMapper(CashewnutApplication.context);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return instance;
    }



    /**
     * These null initializers run before the constructor body, so the handles assigned there are
     * not overwritten.
     */
    SQLiteDatabase wdb = null;
    SQLiteDatabase rdb = null;

    public long insert(SettingsModel settingsModel) {
        long ret = -1;
        ContentValues values = new ContentValues();

        values.put( "settings_priority", settingsModel.getPriority());
        values.put( "settings_restricted", settingsModel.getRestricted());
        values.put( "settings_expiry_minuts", settingsModel.getExpiryMinuts());
        values.put( "settings_expiry_status", settingsModel.getExpiryStatus());
        values.put( "settings_ack", settingsModel.getAcknowledge());
        values.put( "settings_language", settingsModel.getLanguage());
        values.put( "hibernation_time", settingsModel.getHibernationTime());
        values.put( "remember_me", settingsModel.getRememberStatus());
        values.put( "play_notification", settingsModel.getPlaySound());
        values.put( "signature", settingsModel.getSignature());
        values.put( "autoresponse_message", settingsModel.getAutoResponseMessage());
        values.put( "autoresponse_status", settingsModel.getAutoResponseStatus());

        try {

            // Returns the new row id, or -1 when the insert fails or throws.
            ret = wdb.insert("settings", null, values);
        } catch (Exception e) {
            Log.e("DBSettingsMapper","Error while saving data");
            ret = -1;
        }
        return ret;
    }

    public int update(SettingsModel settingsModel) {

        int updateCount = 0;

        ContentValues values = new ContentValues();

        values.put( "settings_priority", settingsModel.getPriority());
        values.put( "settings_restricted", settingsModel.getRestricted());
        values.put( "settings_expiry_minuts", settingsModel.getExpiryMinuts());
        values.put( "settings_expiry_status", settingsModel.getExpiryStatus());
        values.put( "settings_ack", settingsModel.getAcknowledge());
        values.put( "settings_language", settingsModel.getLanguage());
        values.put( "hibernation_time", settingsModel.getHibernationTime());
        values.put( "remember_me", settingsModel.getRememberStatus());
        values.put( "play_notification", settingsModel.getPlaySound());
        values.put( "signature", settingsModel.getSignature());
        values.put( "autoresponse_message", settingsModel.getAutoResponseMessage());
        values.put( "autoresponse_status", settingsModel.getAutoResponseStatus());




        try {
            // the settings table holds a single row, so every row is updated
            updateCount = wdb.update("settings", values, null, null);
        } catch (Exception e) {
            Log.e("SettingsMapper","Error while updating data");
        }
        // Stays 0 when the update throws, the same value as when the table has no row.
        return updateCount;
    }

    public Cursor getMainSettingData() {
        Cursor cursor = null;

        try {
            String selectQuery = "SELECT  * FROM  settings";

            // The caller owns the returned cursor and must close it, and gets null if the query
            // threw.
            cursor = rdb.rawQuery(selectQuery, null);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public int deleteAll() {

        // Not wrapped in try/catch, so database errors reach the caller.
        return wdb.delete("settings", null, null);
    }






}
