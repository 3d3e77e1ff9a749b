/*
 * Keeps message attachments in the attachment table of the shared database, and links each row to
 * a message through message_id. getInstance creates one instance on first use from
 * CashewnutApplication.app, and the handles opened in its constructor serve every call. Callers
 * store rows with insert, collect a message's attachment ids with getAttachmentIdsByHeaderId, and
 * load each one with getAttachmentByAttachmentId. deleteAttachmentsByHeaderId removes all of a
 * message's rows at once. Column names must match the table exactly, including the attchment
 * spellings, and reads go by column position.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.AttachmentModel;
import solutions.safecom.securemessenger.model.MessageModel;

public class DBAttachmentMapper extends SQLiteAssetHelper
{
    SQLiteDatabase wdb = null;
    SQLiteDatabase rdb = null;
    static Context c;

    private static DBAttachmentMapper instance;

    private DBAttachmentMapper(Application application){
        super(application,DatabaseHandler.DATABASE_NAME,null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }

    /**
     * The first call builds the instance. A constructor failure is printed and yields null, and a
     * later call tries again.
     */
    public static  DBAttachmentMapper getInstance()
    {

        if(instance == null)
        {
            try
            {
                instance = new DBAttachmentMapper(CashewnutApplication.app);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * The model's local header id becomes message_id. The result is the new row id, or -1 when
     * insert fails or throws.
     */
    public long insert(AttachmentModel attachmentModel) {

        long lastRowId = -1;
        ContentValues values = new ContentValues();
        values.put("message_id",attachmentModel.getLocalHeaderId());
        values.put("attchment_name",attachmentModel.getAttachmentName());
        values.put("attachment_path",attachmentModel.getAttachmentFilePath());
        values.put("attachment_type",attachmentModel.getAttachmentType());
        values.put("attchment_size", Long.valueOf(attachmentModel.getAttachmentSize()));
        values.put("attchment_padding", attachmentModel.getPadding());
        values.put("attachment_original_path", attachmentModel.getAttachmentOriginalFilePath());
        try
        {
            lastRowId = wdb.insert("attachment",null,values);
        }catch (Exception e)
        {
            Log.e("DbMessageMapper", "Error while saving data");
        }
        return lastRowId;

    }




    /**
     * Returns column 0 of every row for the given message id, which getAttachmentByAttachmentId
     * reads as the attachment id. No match gives an empty Vector and a read error gives null. The
     * query runs before the try, so an error there reaches the caller instead.
     */
    public Vector getAttachmentIdsByHeaderId(int id)  {
        Vector vector = null;
        String MakeSelect = "select * from  attachment  where message_id  =  "+ id;
        Cursor cursor = rdb.rawQuery(MakeSelect, null);
        try
        {
			vector = new Vector();
            if (cursor.moveToFirst()) {
                do {
                     vector.addElement(cursor.getInt(0));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception ex){
           ex.printStackTrace();
           vector = null;
        }

        return vector;
    }

    public AttachmentModel getAttachmentByAttachmentId(int id)  {
        // Stays null only when the query or the model construction throws.
        AttachmentModel  model = null;
        String MakeSelect = "select * from  attachment  where attchment_id  =  "+ id;
        try
        {
            Cursor cursor = rdb.rawQuery(MakeSelect, null);
            // The model is created before any row is read, so an id with no match returns a blank
            // model rather than null.
            MessageModel messageModel = new MessageModel();
            model =new AttachmentModel(messageModel);
            try
            {
                if (cursor.moveToFirst()) {
                    do {
                        // Positions 0 to 7 must be, in order: id, message_id, name, path, type,
                        // size, padding, original path. If several rows match, the last one wins.
                        model.setLocalAttachmentId(cursor.getInt(0));
                        model.setLocalHeaderId(cursor.getInt(1));
                        model.setAttachmentName(cursor.getString(2));
                        model.setAttachmentFilePath(cursor.getString(3));
                        model.setAttachmentType(cursor.getString(4));
                        model.setAttachmentSize(cursor.getInt(5));
                        model.setPadding(cursor.getInt(6));
                        model.setAttachmentOriginalFilePath(cursor.getString(7));

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception ex){
           ex.printStackTrace();
        }

        return model;
    }






    /**
     * Rewrites the name, path, type, size and padding of the row whose attchment_id equals id.
     * message_id and attachment_original_path keep their stored values. Returns the number of rows
     * changed, or 0 when update throws.
     */
    public int update(AttachmentModel attachmentModel, int id) {

        int status=0;
        try
        {
            ContentValues values = new ContentValues();
            values.put("attchment_name",attachmentModel.getAttachmentName());
            values.put("attachment_path", attachmentModel.getAttachmentFilePath());
            values.put("attachment_type", attachmentModel.getAttachmentType());
            values.put("attchment_size", Long.valueOf(attachmentModel.getAttachmentSize()));
            values.put("attchment_padding", attachmentModel.getPadding());

            status = wdb.update("attachment", values,
                    "attchment_id = ?",
                    new String[] { String.valueOf(id) });
        }catch(Exception e)
        {
            Log.e("UserProfileMapper", "Error while updating data");
        }
        return status;
    }

    /**
     * Errors are not caught here or in deleteAttachmentsByHeaderId, so they reach the caller.
     */
    public int deleteAll() {
        return wdb.delete("attachment",null,null);
    }

    /**
     * Removes every attachment row of one message and returns how many rows were deleted.
     */
    public int deleteAttachmentsByHeaderId(int msgId) {
        return wdb.delete("attachment","message_id = ?",
                new String[]{String.valueOf(msgId)});
    }


}
