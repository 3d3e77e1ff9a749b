/*
 * Keeps one account record in the loment_data table of the shared database. insert writes every
 * model field, with the loment id in the record1 column. getLomentData reads the columns back by
 * position into a model. The three update methods rewrite all fields, only the password, or only
 * the subscription fields of rows whose record1 equals the model's loment id. The constructor
 * opens one writable and one readable handle and reuses them, and getInstance lazily builds a
 * single mapper on the application context.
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
import solutions.safecom.securemessenger.model.LomentDataModel;

public class DBLomentDataMapper extends SQLiteAssetHelper {

    /**
     * Handle used by insert and deleteAll; the update methods declare a local variable of the same
     * name that hides this field.
     */
    private SQLiteDatabase                  wdb                 = null;
    private SQLiteDatabase                  rdb                 = null;

    /**
     * Both handles are opened here, so the database is created or opened the first time a mapper
     * is built; it is the DatabaseHandler database at version 1.
     */
    public DBLomentDataMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }

    private static DBLomentDataMapper instance = null;

    /**
     * If construction throws, the stack trace is printed and null is returned; instance stays
     * null, so the next call tries again.
     */
    public static DBLomentDataMapper getInstance(){
        if (instance == null) {
            try {
                instance = new DBLomentDataMapper(CashewnutApplication.context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * For Checking Table Exists or Not
     *
     * @return boolean
     */
    public boolean isTableLomentDataExists() {

        // A row in sqlite_master with tbl_name 'loment_data' means the table exists; the cursor is
        // closed on both the true and the false path.
        Cursor cursor = rdb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'loment_data'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which reports failure as -1, and any
     * exception also yields -1. The user id is not written here.
     */
    public long insert(LomentDataModel lomentDataModel){

        ContentValues values = new ContentValues();
        values.put("username", lomentDataModel.getUsername());
        values.put("password", lomentDataModel.getPassword());
        values.put("record1", lomentDataModel.getLomentId());
        values.put("email", lomentDataModel.getEmail());
        values.put("mobilenumber", lomentDataModel.getMobileNumber());
        values.put("countrycode", lomentDataModel.getCountryCode());
        values.put("country_abbr", lomentDataModel.getCountryAbbr());
        values.put("device_name", lomentDataModel.getDeviceName());
        values.put("device_id", lomentDataModel.getDeviceId());
        values.put("subscription_id", lomentDataModel.getSubscriptionId());
        values.put("subscription_type", lomentDataModel.getSubscriptionType());
        values.put("subscription_status", lomentDataModel.getSubscriptionStatus());
        values.put("start_date", lomentDataModel.getStartDate());
        values.put("end_date", lomentDataModel.getEndDate());

        long i = 0;
        try {
            i = wdb.insert("loment_data", null, values);
        } catch (Exception e) {
            Log.e("DBUserProfileMapper", "Error while saving data");
            i = -1;
        }

        return i;
    }

    /**
     * Every row is copied into the same model, so with several rows the last one wins, and an
     * empty table gives back a model with nothing set. Columns are read by index, so the table's
     * column order must match: username at 0, user id at 9, end date at 14.
     */
    public LomentDataModel getLomentData(){
        String selectQuery = "SELECT  * FROM  loment_data";
        Cursor cursor = rdb.rawQuery(selectQuery, null);

        LomentDataModel lomentDataModel = new LomentDataModel();
        try {
            if (cursor.moveToFirst()) {
                do {
                    lomentDataModel.setUsername(cursor.getString(0));
                    lomentDataModel.setPassword(cursor.getString(1));
                    lomentDataModel.setLomentId(cursor.getString(2));
                    lomentDataModel.setEmail(cursor.getString(3));
                    lomentDataModel.setMobileNumber(cursor.getString(4));
                    lomentDataModel.setCountryCode(cursor.getString(5));
                    lomentDataModel.setCountryAbbr(cursor.getString(6));
                    lomentDataModel.setDeviceName(cursor.getString(7));
                    lomentDataModel.setDeviceId(cursor.getString(8));

                    // Index 9 holds the user id, a column that neither insert nor the update
                    // methods write.
                    lomentDataModel.setUserId(cursor.getString(9));
                    lomentDataModel.setSubscriptionId(cursor.getString(10));
                    lomentDataModel.setSubscriptionType(cursor.getString(11));
                    lomentDataModel.setSubscriptionStatus(cursor.getString(12));
                    lomentDataModel.setStartDate(cursor.getString(13));
                    lomentDataModel.setEndDate(cursor.getString(14));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lomentDataModel;
    }

    /**
     * Rewrites every field except the user id on rows whose record1 matches the model's loment id,
     * and returns the number of rows changed. The result is 0 when nothing matches or the update
     * throws. record1 is both written and matched with the same id, so this method cannot change
     * the key.
     */
    public int updateLomentData(LomentDataModel lomentDataModel) {
        SQLiteDatabase wdb = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", lomentDataModel.getUsername());
        values.put("password", lomentDataModel.getPassword());
        values.put("record1", lomentDataModel.getLomentId());
        values.put("email", lomentDataModel.getEmail());
        values.put("mobilenumber", lomentDataModel.getMobileNumber());
        values.put("countrycode", lomentDataModel.getCountryCode());
        values.put("country_abbr", lomentDataModel.getCountryAbbr());
        values.put("device_name", lomentDataModel.getDeviceName());
        values.put("device_id", lomentDataModel.getDeviceId());
        values.put("subscription_id", lomentDataModel.getSubscriptionId());
        values.put("subscription_type", lomentDataModel.getSubscriptionType());
        values.put("subscription_status", lomentDataModel.getSubscriptionStatus());
        values.put("start_date", lomentDataModel.getStartDate());
        values.put("end_date", lomentDataModel.getEndDate());

        int status = 0;
        try {
            status = wdb.update("loment_data", values,
                    "record1 = ?",
                    new String[]{String.valueOf(lomentDataModel.getLomentId())});
        } catch (Exception e) {
            Log.e("Account Data", "Error while updating data");
        }
        return status;
    }

    /**
     * Removes every account row and returns how many were deleted.
     */
    public int deleteAll() {
        return wdb.delete("loment_data", null, null);
    }

    /**
     * Changes only the password column of the row matched on record1, leaving every other field as
     * stored.
     */
    public int updateLomentAccountPassword(LomentDataModel lomentDataModel) {
        SQLiteDatabase wdb = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("password", lomentDataModel.getPassword());

        int status = 0;
        try {
            status = wdb.update("loment_data", values,
                    "record1 = ?",
                    new String[]{String.valueOf(lomentDataModel.getLomentId())});
        } catch (Exception e) {
            Log.e("Account Data", "Error while updating data");
        }
        return status;
    }

    /**
     * Updates subscription type, status, start date and end date; subscription_id and all account
     * fields keep their stored values.
     */
    public int updateSubscriptionData(LomentDataModel lomentDataModel) {
        SQLiteDatabase wdb = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("subscription_type", lomentDataModel.getSubscriptionType());
        values.put("subscription_status", lomentDataModel.getSubscriptionStatus());
        values.put("start_date", lomentDataModel.getStartDate());
        values.put("end_date", lomentDataModel.getEndDate());

        int status = 0;
        try {
            status = wdb.update("loment_data", values,
                    "record1 = ?",
                    new String[]{String.valueOf(lomentDataModel.getLomentId())});
        } catch (Exception e) {
            Log.e("Account Data", "Error while updating data");
        }
        return status;
    }
}
