/*
 * Manages the recipient table, one row per recipient of a message, linked to that message through
 * message_id, the local header id. Two bulk inserts fill the table inside one transaction through
 * a compiled six-column INSERT. One takes RecipientModel objects and the other a JSON array of
 * recipient ids. Reads either hand back raw cursors or map columns 0 to 5 by position into
 * RecipientModel: local id, message id, recipient id, read, ack and delete status. update and the
 * delete methods change status or remove rows by recipient, message or in bulk.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.RecipientModel;

public class DBRecipientMapper extends SQLiteAssetHelper {

    private SQLiteDatabase wdb = null;
    private SQLiteDatabase rdb = null;

    public DBRecipientMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }

    private static DBRecipientMapper instance = null;

    public static DBRecipientMapper getInstance(){
        if (instance == null) {
            try {
                instance = new DBRecipientMapper(CashewnutApplication.context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Placeholder 1 is never bound, so after clearBindings it is NULL for every row, leaving the
     * first column to the table's own default. Every element must be a RecipientModel, or the cast
     * throws. In that case the transaction ends without being marked successful and none of the
     * rows are kept.
     */
    public void bulkInsertFromRecipientStore(Vector receipientModelVector, Integer localHeaderId){

        String sql = "INSERT INTO recipient VALUES (?,?,?,?,?,?);";
        SQLiteStatement statement = wdb.compileStatement(sql);

        // The transaction is begun before the try so that the finally block only ends a
        // transaction that really started. Ending it without setTransactionSuccessful rolls back
        // every insert made in the loop.
        wdb.beginTransaction();

        try{
            for (int i = 0; i < receipientModelVector.size(); i++){
                RecipientModel recipientModel = (RecipientModel) receipientModelVector.elementAt(i);
                // Clears the previous row's values, so unbound placeholder 1 goes in as NULL and
                // not as an earlier value.
                statement.clearBindings();

                statement.bindLong(2, localHeaderId);
                statement.bindString(3, recipientModel.getRecepientCashewnutId());
                statement.bindLong(4, recipientModel.getReceipientReadStatus());
                statement.bindLong(5, recipientModel.getReceipientAck());
                statement.bindLong(6, recipientModel.getReceipientDeleteStatus());

                statement.execute();
            }

            wdb.setTransactionSuccessful();
        }finally{
            wdb.endTransaction();
            statement.close();
        }
    }

    /**
     * Each id in the JSON array becomes one row marked unread and unacknowledged. The delete
     * status is taken from a freshly built RecipientModel. A JSONException is only printed; the
     * transaction then ends unmarked, so every row from this call is rolled back, and the caller
     * is not told.
     */
    public void bulkInsertFromHeaderSender(JSONArray receipientModelVector, Integer localHeaderId){

        String sql = "INSERT INTO recipient VALUES (?,?,?,?,?,?);";
        SQLiteStatement statement = wdb.compileStatement(sql);

        try{
            wdb.beginTransaction();

            for (int i = 0; i < receipientModelVector.length(); i++){
                // This model is built only to supply the default delete status for placeholder 6.
                RecipientModel recipientModel = new RecipientModel();
                statement.clearBindings();

                statement.bindLong(2, localHeaderId);
                statement.bindString(3, receipientModelVector.getString(i));
                statement.bindLong(4, MessageModel.RECIPIENT_STATUS_UNREAD);
                statement.bindLong(5, MessageModel.RECIPIENT_STATUS_UNACK);
                statement.bindLong(6, recipientModel.getReceipientDeleteStatus());

                statement.execute();
            }

            wdb.setTransactionSuccessful();
        }catch (JSONException jsonException){
            jsonException.printStackTrace();
        }finally{
            wdb.endTransaction();
            statement.close();
        }
    }

    /**
     * Returns every recipient row across all messages; the list is empty when the table is empty.
     */
    public List<RecipientModel> getMessageHeader(){
        List<RecipientModel> receipientList = new ArrayList<RecipientModel>();
        String selectQuery = "SELECT  * FROM  recipient";
        Cursor cursor = rdb.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    RecipientModel receipient = new RecipientModel();
                    receipient.setRecepientLocalId(cursor.getInt(0));
                    receipient.setLocalHeaderId(cursor.getInt(1));
                    receipient.setRecepientCashewnutId(cursor.getString(2));
                    receipient.setReceipientReadStatus(cursor.getInt(3));
                    receipient.setReceipientAck(cursor.getInt(4));
                    receipient.setReceipientDeleteStatus(cursor.getInt(5));

                    receipientList.add(receipient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return receipientList;
    }

    /**
     * Collects the rec_local_id of each recipient of the message: an empty vector if there are
     * none, and null if reading the cursor throws. The header id is put into the query text as an
     * int.
     */
    public Vector<Integer> getReceipientIdsByHeaderLocalId(int localHeaderId) {
        Vector<Integer> vector = null;
        String MakeSelect = "select * from  recipient  where message_id  =  " + localHeaderId;
        Cursor cursor = rdb.rawQuery(MakeSelect, null);

        try {
            vector = new Vector<>();
            if (cursor.moveToFirst()) {
                do {
                    vector.addElement(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            vector = null;
        }
        return vector;

    }
    /**
     * Returns an open cursor, or null if the query fails; the caller must close it.
     */
    public Cursor getReceipientCursorByRecepientId(int recepientId){
        Cursor cursor = null;
        String MakeSelect = "select * from  recipient  where rec_local_id  =  " + recepientId;

        try {
            cursor = rdb.rawQuery(MakeSelect, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;

    }

    /**
     * A model is returned even when no row matches, holding only what RecipientModel(MessageModel)
     * sets. If the lookup returned null, the NullPointerException is caught and that same model is
     * returned. With several matching rows, the last one's values remain.
     */
    public RecipientModel getReceipientByRecepientId(int recepientId){
        Cursor cursor = null;
        RecipientModel model = null;

        try {
            cursor = getReceipientCursorByRecepientId(recepientId);
            MessageModel messageModel = new MessageModel();
            model = new RecipientModel(messageModel);
            if (cursor.moveToFirst()) {
                do {
                    model.setRecepientLocalId(cursor.getInt(0));
                    model.setLocalHeaderId(cursor.getInt(1));
                    model.setRecepientCashewnutId(cursor.getString(2));
                    model.setReceipientReadStatus(cursor.getInt(3));
                    model.setReceipientAck(cursor.getInt(4));
                    model.setReceipientDeleteStatus(cursor.getInt(5));

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return model;
    }

    /**
     * Open cursor over all recipients of one message, or null on failure; the caller must close
     * it.
     */
    public Cursor getReceipientsCursorByHeaderId(int localHeaderId) {
        Cursor cursor = null;
        String MakeSelect = "select * from  recipient  where message_id  =  " + localHeaderId;

        try {
            cursor = rdb.rawQuery(MakeSelect, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Narrows the message's rows to one recipient id, which is passed as a bound argument. The
     * cursor carries all six columns and must be closed by the caller.
     */
    public Cursor getReceipientsReadStatusByHeaderId(int localHeaderId, String receipientCashewId) {
        Cursor cursor = null;
        String MakeSelect = "select * from  recipient  where message_id  =  " + localHeaderId
                + " AND rec_cashewnut_id = ?";

        try {
            cursor = rdb.rawQuery(MakeSelect, new String[]{String.valueOf(receipientCashewId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Builds on getReceipientsCursorByHeaderId and maps each row to a model. The result is empty
     * when the message has no recipients, including when the cursor comes back null and the
     * resulting exception is caught.
     */
    public Vector<RecipientModel> getReceipientsModelByHeaderId(int localHeaderId) {
        Cursor cursor = null;
        Vector<RecipientModel> vector = null;

        try {
            cursor = getReceipientsCursorByHeaderId(localHeaderId);
            vector = new Vector<>();

            if (cursor.moveToFirst()) {
                do {
                    RecipientModel receipient = new RecipientModel();
                    receipient.setRecepientLocalId(cursor.getInt(0));
                    receipient.setLocalHeaderId(cursor.getInt(1));
                    receipient.setRecepientCashewnutId(cursor.getString(2));
                    receipient.setReceipientReadStatus(cursor.getInt(3));
                    receipient.setReceipientAck(cursor.getInt(4));
                    receipient.setReceipientDeleteStatus(cursor.getInt(5));
                    vector.addElement(receipient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vector;

    }

    /**
     * Gathers every row for one recipient id across all messages; the vector is null only if the
     * query itself throws.
     */
    public Vector<RecipientModel> getReceipientsModelByCashewnutid(String cashewnutid) {
        Cursor cursor = null;
        Vector<RecipientModel> vector = null;
        String MakeSelect = "select * from  recipient  where rec_cashewnut_id  =  ?";
        try {
            cursor = rdb.rawQuery(MakeSelect, new String[]{String.valueOf(cashewnutid)});
            vector = new Vector<>();

            if (cursor.moveToFirst()) {
                do {
                    RecipientModel receipient = new RecipientModel();
                    receipient.setRecepientLocalId(cursor.getInt(0));
                    receipient.setLocalHeaderId(cursor.getInt(1));
                    receipient.setRecepientCashewnutId(cursor.getString(2));
                    receipient.setReceipientReadStatus(cursor.getInt(3));
                    receipient.setReceipientAck(cursor.getInt(4));
                    receipient.setReceipientDeleteStatus(cursor.getInt(5));
                    vector.addElement(receipient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Writes only the read and ack status of the row with local id recId; delete status and links
     * stay as stored. Returns the rows changed, or 0 if the update throws.
     */
    public int update(RecipientModel recipientModel, int recId) {
        ContentValues values = new ContentValues();
        values.put("rec_read_status", recipientModel.getReceipientReadStatus());
        values.put("rec_ack_status", recipientModel.getReceipientAck());

        int status = 0;
        try {
            status = wdb.update("recipient", values,
                    "rec_local_id = ?",
                    new String[]{String.valueOf(recId)});
        } catch (Exception e) {
            Log.e("UserProfileMapper", "Error while updating data");
        }
        return status;
    }

    /**
     * Removes every recipient row and returns how many were deleted.
     */
    public int deleteAll() {
        return wdb.delete("recipient", null, null);
    }

    /**
     * Removes all recipients of one message and returns the count, which is 0 when the message has
     * none.
     */
    public int deleteReceipientByHeaderId(int msgId) {
        return wdb.delete("recipient",
                "message_id = ?",
                new String[] { String.valueOf(msgId) });
    }
}
