/*
 * Stores an account's user data in loment_user_data in encrypted form. record1 holds the loment id
 * encrypted under the fixed keyString, and record2 holds the user data encrypted with the loment
 * id itself as the key. Reading reverses that chain: decrypting record1 recovers the id, which
 * then decrypts record2. Values pass through MessageKey and Crypter and are kept as text by
 * EncoderDecoder.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.enc.Crypter;
import solutions.safecom.securemessenger.enc.EncoderDecoder;
import solutions.safecom.securemessenger.enc.Key;
import solutions.safecom.securemessenger.enc.MessageKey;

public class DBLomentUserDataMapper extends SQLiteAssetHelper {

    private SQLiteDatabase                  wdb                 = null;
    private SQLiteDatabase                  rdb                 = null;
    /**
     * Key for record1 only; rows written under one value of this key can neither be decrypted nor
     * matched by updateLomentData under another.
     */
    private String                          keyString           = "<ACCOUNT_KEY>";

    public DBLomentUserDataMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }

    private static DBLomentUserDataMapper instance = null;

    public static DBLomentUserDataMapper getInstance(){
        if (instance == null) {
            try {
                instance = new DBLomentUserDataMapper(CashewnutApplication.context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    public long insert(String lomentId, String userData){

        long i = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("record1", encptValue(keyString, lomentId)); // id encrypted with the fixed key
            values.put("record2", encptValue(lomentId, userData)); // data encrypted with the id
            i = wdb.insert("loment_user_data", null, values);
        } catch (Exception e) {
            Log.e("DBUserProfileMapper", "Error while saving data");
            i = -1;
        }

        return i;
    }

    /**
     * Returns the decrypted record2 of the last row read. The result stays empty when the table
     * has no rows or decryption throws before any row is assigned.
     */
    public String getLomentData(){
        String selectQuery = "SELECT  * FROM  loment_user_data";
        Cursor cursor = rdb.rawQuery(selectQuery, null);

        String recordsData = "";
        try {
            if (cursor.moveToFirst()) {
                do {

                    String lomentAccountData = decptValue(keyString, cursor.getString(0));
                    recordsData = decptValue(lomentAccountData, cursor.getString(1));

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return recordsData;
    }

    /**
     * Only record2 is rewritten. The row is found by comparing ciphertext, so it matches only when
     * encrypting the same id again yields the text that insert stored. Returns the number of rows
     * changed, or 0 on error.
     */
    public int updateLomentData(String lomentId, String userData) {
        SQLiteDatabase wdb = this.getReadableDatabase();
        int status = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("record2", encptValue(lomentId, userData));

            status = wdb.update("loment_user_data", values,
                    "record1 = ?",
                    new String[]{encptValue(keyString, lomentId)});
        } catch (Exception e) {
            Log.e("Account Data", "Error while updating data");
        }
        return status;
    }

    public int deleteAll() {
        return wdb.delete("loment_user_data", null, null);
    }

    /**
     * Null or blank values are returned unchanged and so are stored as plain text. Other values
     * are UTF-8 encoded, encrypted and turned into text by EncoderDecoder.
     */
    private String encptValue(String keyString, String value) throws IOException {
        if(value!=null && !value.trim().equals("")){
            Key key = new MessageKey(keyString);
            byte[] cipherText = Crypter.encrypt(key, value.getBytes("UTF-8"));

            value = EncoderDecoder.encode(cipherText);
        }
        return value;
    }

    /**
     * Mirror of encptValue: null or blank text passes through as it is. Other text is decoded to
     * bytes, decrypted with a key built from keyString, and read back as UTF-8.
     */
    private String decptValue(String keyString, String value) throws IOException {
        if(value!=null && !value.trim().equals("")) {
            byte[] bytes = EncoderDecoder.decode(value);
            Key key = new MessageKey(keyString);
            byte[] clearBytes = Crypter.decrypt(key, bytes);

            value = new String(clearBytes, "UTF-8");
        }

        return value;
    }
}
