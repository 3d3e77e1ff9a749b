/*
 * Reads and writes rows of the auto_response table in the shared database named by
 * DatabaseHandler.DATABASE_NAME, and turns each row into an AutoResposeModel. getInstance builds a
 * single instance on first use from CashewnutApplication.app. Its constructor opens the write and
 * read handles once, and later calls reuse them. Updates find their rows by the resp_to value. The
 * list read depends on the table's column order. Each method catches its own errors and reports
 * them through its return value instead of throwing.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.AutoResposeModel;

/*
 *  This is for storing auto response information of the user
 *
 */
public class AutoResponseMapper extends SQLiteAssetHelper {

    /**
     * Handles opened in the constructor and kept for the instance's lifetime: insert and deleteAll
     * use wdb, and the list query uses rdb.
     */
    SQLiteDatabase wdb = null;
    SQLiteDatabase rdb = null;

    private static AutoResponseMapper instance;

    private AutoResponseMapper(Application app) {
        super(app, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();

    }

    /**
     * The first call builds the instance. If the constructor throws, the error is printed and null
     * is returned, and the next call tries again.
     */
    public static AutoResponseMapper getInstance() {
        if (instance == null) {
            try {
                instance = new AutoResponseMapper(CashewnutApplication.app);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 when insert reports failure or throws.
     */
    public long insert(String to, long time, String message) {
        long status = -1;
        ContentValues values = new ContentValues();
        values.put("resp_to", to);
        values.put("resp_message", message);
        values.put("resp_time", time);
        // The extra column gets a single space whatever the inputs are.
        values.put(DatabaseHandler.KEY_TEMP, " ");
        try {
            status = wdb.insert("auto_response", null, values);
        } catch (Exception e) {
            Log.e("DbAutoRespMapper", "Error while saving data");
        }
        return status;

    }

    /**
     * Rewrites every row whose resp_to equals to, and returns how many rows changed, or 0 when
     * update throws.
     */
    public int update(String to, long time, String message) {
        SQLiteDatabase wdb = this.getReadableDatabase();
        int status = 0;
        ContentValues values = new ContentValues();
        values.put("resp_to", to);
        values.put("resp_message", message);
        values.put("resp_time", time);
        try {
            status = wdb.update("auto_response", values, "resp_to = ?", new String[]{String.valueOf(to)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Autoresponse table", "Error while updating data");
        }
        return status;
    }

    public List<AutoResposeModel> getAutoResponseRespientsList() {
        List<AutoResposeModel> autoResponseList = new ArrayList<AutoResposeModel>();
        String selectQuery = "SELECT  * FROM  auto_response";
        Cursor cursor = rdb.rawQuery(selectQuery, null);
        try {
            // An empty table leaves the list empty; an error partway through returns the rows read
            // so far.
            if (cursor.moveToFirst()) {
                do {
                    AutoResposeModel autoResponseModel = new AutoResposeModel();
                    // Columns are read by position: index 0 is skipped, and 1 to 3 must be the
                    // to-id, the message and the time, in that order.
                    autoResponseModel.setToCashewId(cursor.getString(1));
                    autoResponseModel.setAutoResMessage(cursor.getString(2));
                    autoResponseModel.setTime(cursor.getLong(3));
                    autoResponseList.add(autoResponseModel);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoResponseList;
    }

    public int deleteAll() {

        // The -1 remains only if delete throws.
        int status = -1;
        try {
            status = wdb.delete("auto_response", null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

}
