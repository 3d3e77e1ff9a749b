/*
 * Persists message headers as rows of the "message" table in the shared application database and
 * reads them back, either as HeaderModel lists or as raw cursors. One lazily built instance opens
 * its write and read handles in the constructor and uses them for every query. The list-returning
 * methods go through the private getMessageHeaders helper, which maps columns by position and
 * always closes its cursor. Methods that return a Cursor hand it to the caller, who must close it,
 * and several of them return null if the query throws. The model's thread id is stored in group_id
 * and its group id in group_name, and every read reverses that mapping.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.HeaderModel;

public class DBHeaderMapper extends SQLiteAssetHelper {
    /**
     * Shared instance created on the first successful getInstance; it stays null until
     * construction succeeds.
     */
    private static DBHeaderMapper instance;
    /**
     * Write and read handles opened once in the constructor and shared by all queries.
     */
    SQLiteDatabase wdb = null, rdb = null;

    private DBHeaderMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = getWritableDatabase();
        rdb = getReadableDatabase();
    }

    /**
     * On a construction failure the trace is printed and null is returned, and the next call
     * retries.
     */
    public static DBHeaderMapper getInstance() {
        if (instance == null) {
            try {
                instance = new DBHeaderMapper(CashewnutApplication.context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return instance;
    }

    /**
     * Stores every header field, mapping the model's thread id to group_id and its group id to
     * group_name. Returns the new row id, or -1 if the insert fails.
     */
    public long insert(HeaderModel messageModel) {
        ContentValues values = new ContentValues();

        values.put("server_msgid", messageModel.getServerMessageId());
        values.put("msg_from", messageModel.getMessageFrom());
        values.put("msg_type", messageModel.getMessageType());
        values.put("msg_folder", messageModel.getMessageFolderType());
        values.put("priority", messageModel.getPriority());
        values.put("restricted", messageModel.getRestricted());
        values.put("ack", messageModel.getMessageAck());
        values.put("expiry_minuts", messageModel.getExpiry());
        values.put("expiry_time", messageModel.getExpiryStartTime());
        values.put("schedule_status", messageModel.getScheduleStatus());
        values.put("schedule_time", messageModel.getScheduleTime());
        values.put("msg_subject", messageModel.getSubject());
        values.put("creation_time", messageModel.getCreationTime());
        values.put("last_update_time", messageModel.getLastUpdateTime());
        values.put("send_status", messageModel.getSendParts());
        values.put("number_of_bodyParts", messageModel.getNumberOfBodyparts());
        values.put("delete_status", messageModel.getDeleteStatus());
        values.put("message_version", messageModel.getHeaderVersion());
        values.put("from_this_device", messageModel.getMessageFromThisDevice());
        values.put("group_id", messageModel.getThreadId());
        values.put("group_name", messageModel.getGroupId());

        long insert = 0;
        try {
            // SQLiteDatabase.insert itself returns -1 on a constraint failure; the catch covers
            // any exception thrown instead.
            insert = wdb.insert("message", null, values);
        } catch (Exception e) {
            Log.e("DbMessageMapper", "Error while saving data");
            insert = -1;

        }
        return insert;
    }

    public Cursor getMessageHeaders() {

        // Ordered by local id. The caller must close the returned cursor.
        String selectQuery = "SELECT  * FROM  message ORDER BY message_id";
        return rdb.rawQuery(selectQuery, null);
    }

    /**
     * Fetch the latest message for each group
     *
     * @return cursor
     */
    public Cursor getLatestMessageHeadersByGroupId() {

        // The inner query finds each group's newest creation time, and the join keeps the rows
        // carrying that time. If two messages in a group share the time, both come back. Example:
        // a group holding messages at times 100 and 200 yields only the 200 row. The caller closes
        // the cursor.
        String messages = "SELECT m1.* " +
                "FROM message m1 JOIN (" +
                "SELECT group_id, MAX(creation_time) creation_time " +
                "FROM message " +
                "GROUP BY group_id) m2 " +
                "ON m1.group_id= m2.group_id " +
                "AND m1.creation_time= m2.creation_time";

        return rdb.rawQuery(messages, null);
    }

    /**
     * Fetch the latest message for each group, newest first, one page at a time
     *
     * @return cursor
     */
    public Cursor loadMoreLatestMessageHeadersByThreadId(Integer offset, int limit) {

        Cursor cursor = null;
        try {
            // Same per-group newest-message join, sorted newest first and paged. Example: limit 20
            // and offset 40 return entries 41 to 60 of that list. Returns null if the query
            // throws.
            String messages = "SELECT m1.* " +
                    "FROM message m1 JOIN (" +
                    "SELECT group_id, MAX(creation_time) creation_time " +
                    "FROM message " +
                    "GROUP BY group_id) m2 " +
                    "ON m1.group_id= m2.group_id " +
                    "AND m1.creation_time= m2.creation_time " +
                    "ORDER BY creation_time DESC " +
                    "LIMIT " + limit + " OFFSET " + offset;

            cursor = rdb.rawQuery(messages, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Counts the distinct messages in the thread that were not sent by the given user and whose
     * recipient row for that user still has read status 0. Returns 0 when no row comes back or the
     * query fails.
     */
    public int getUnreadCountByGroupId(String cashewnutId, String threadId) {
        try {
            String messageIds = "select message_id from message where group_id = ?" + " " +
                    " and msg_from NOT LIKE ?";

            // Placeholders bind in text order, outer one first, so the arguments run user id,
            // thread id, user id. When the argument holds no wildcards, NOT LIKE excludes the
            // user's own messages while ignoring ASCII case.
            String recipintIds = "select COUNT( DISTINCT message_id) from recipient where (rec_cashewnut_id= ? and rec_read_status= 0) and message_id in(" + messageIds + ")";

            Cursor cursor = rdb.rawQuery(recipintIds, new String[]{String.valueOf(cashewnutId),
                    String.valueOf(threadId), String.valueOf(cashewnutId)});

            if (cursor != null && cursor.moveToFirst()) {
                int i;
                // COUNT yields a single row, so the loop leaves i holding that count.
                do {
                    i = cursor.getInt(0);
                } while (cursor.moveToNext());
                cursor.close();
                return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public List<HeaderModel> getConversationViewLoadMoreHeaders(String threadId, Integer offset, int limit) {
        List<HeaderModel> headerList = new ArrayList<>();
        try {

            // Newest first, paged by limit and offset. An exception leaves the returned list
            // empty.
            String selectQuery = "select  * from message where group_id= ? ORDER BY creation_time DESC LIMIT " + limit + " OFFSET " + offset;
            headerList = getMessageHeaders(selectQuery, new String[]{String.valueOf(threadId)});

        } catch (Exception e) {
            e.printStackTrace();
        }

        return headerList;
    }

    public List<HeaderModel> getConversationViewHeaders(String threadId) {
        List<HeaderModel> headerList = new ArrayList<>();
        try {

            // There is no ORDER BY, so rows come in whatever order SQLite returns them. An
            // exception leaves the list empty.
            String selectQuery = "select  * from message where group_id= ?";
            headerList = getMessageHeaders(selectQuery, new String[]{String.valueOf(threadId)});

        } catch (Exception e) {
            e.printStackTrace();
        }

        return headerList;
    }

    /**
     * @return all messages from others which have an expiry
     */
    public Cursor getExpiryMessageHeaders(String cashewnutId) {
        Cursor cursor = null;
        try {
            // -1 in either expiry column marks a message without expiry, so both columns must be
            // set. The sender filter drops the user's own messages. Returns null if the query
            // throws; otherwise the caller closes the cursor.
            String selectQuery = "select  * from message where expiry_time > -1 and expiry_minuts > -1 and msg_from  NOT LIKE ?";
            cursor = rdb.rawQuery(selectQuery, new String[]{String.valueOf(cashewnutId)});

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * @return messageIds with version2 and empty group name
     */
    public Cursor getMessageIdsWithV2AndEmptyGroupId() {

        Cursor cursor = null;
        String version = "V2";
        try {
            // Only two columns come back, server id and version. A NULL group_name does not equal
            // '', so rows holding NULL there are not returned.
            String selectQuery = "select  server_msgid,message_version from message where message_version = '" + version + "'" + " " + "and group_name = '' ";
            cursor = rdb.rawQuery(selectQuery, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Runs the query and builds one HeaderModel per row, reading 22 columns by position, so the
     * message table's column order must match these indices. The cursor is closed in every case.
     * If reading throws, the rows converted so far are returned.
     */
    private List<HeaderModel> getMessageHeaders(String selectQuery, String[] selectionArgs) {

        List<HeaderModel> headerList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = rdb.rawQuery(selectQuery, selectionArgs);

            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    HeaderModel header = new HeaderModel();
                    header.setLocalHeaderId(cursor.getInt(0));
                    header.setServerMessageId(cursor.getInt(1));
                    header.setMessageFrom(cursor.getString(2));
                    header.setMessageType(cursor.getInt(3));
                    header.setMessageFolderType(cursor.getString(4));
                    header.setPriority(cursor.getInt(5));
                    header.setRestricted(cursor.getInt(6));
                    header.setMessageAck(cursor.getInt(7));
                    header.setExpiry(cursor.getInt(8));
                    header.setExpiryStartTime(cursor.getLong(9));
                    header.setScheduleStatus(cursor.getInt(10));
                    header.setScheduleTime(cursor.getLong(11));
                    header.setSubject(cursor.getString(12));
                    header.setCreationTime(cursor.getLong(13));
                    header.setLastUpdateTime(cursor.getLong(14));
                    header.setSendParts(cursor.getInt(15));
                    header.setNumberOfBodyparts(cursor.getInt(16));
                    header.setDeleteStatus(cursor.getInt(17));
                    header.setHeaderVersion(cursor.getString(18));
                    header.setMessageFromThisDevice(cursor.getInt(19));
                    // Thread id is read before group id, mirroring insert, which stores them in
                    // group_id and group_name.
                    header.setThreadId(cursor.getString(20));
                    header.setGroupId(cursor.getString(21));
                    headerList.add(header);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return headerList;
    }

    public List<HeaderModel> getMessageHeaderList() {
        String selectQuery = "SELECT  * FROM  message";
        return getMessageHeaders(selectQuery, null);
    }

    /**
     * A schedule time above 0 marks a scheduled message.
     */
    public List<HeaderModel> getScheduleMessageHeaderList() {
        String selectQuery = "SELECT  * FROM  message where schedule_time>0";
        return getMessageHeaders(selectQuery, null);
    }

    /**
     * @return -1 if there is no message from others yet
     */
    public long getMaxServerMessageId(String cashewnutID) {

        try {
            // The subquery finds the highest server id among messages whose sender differs from
            // the given id, and the outer query loads the row with that id. If no such message
            // exists, MAX gives NULL, nothing matches and -1 is returned, the same as on an
            // exception.
            String selectQuery = "SELECT  * FROM  message  where server_msgid  =  (SELECT MAX(server_msgid) FROM message  where msg_from != ? )";
            List<HeaderModel> headerList = getMessageHeaders(selectQuery, new String[]{String.valueOf(cashewnutID)});
            if (headerList != null && headerList.size() > 0) {
                return headerList.get(0).getServerMessageId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;

    }

    /**
     * The flag selects the local or server id column, and the int id is written into the SQL as a
     * number. Returns the first match or null.
     */
    public HeaderModel getMessageHeaderById(int id, boolean isLocalID) {
        String idString = "message_id";
        if (!isLocalID)
            idString = "server_msgid";

        String MakeSelect = "select * from  message  where " + idString + "  =  " + id;
        List<HeaderModel> headerModel = getMessageHeaders(MakeSelect, null);
        return headerModel.size() > 0 ? headerModel.get(0) : null;
    }

    /**
     * Reads the row by local id with its own copy of the column mapping used by getMessageHeaders.
     * Returns null when there is no row or reading fails, and the cursor is closed either way.
     */
    public HeaderModel getMessageHeaderById(int id) {

        String MakeSelect = "select * from  message  where message_id  =  " + id;

        HeaderModel model;

        Cursor cursor = null;

        try {
            model = new HeaderModel();

            cursor = rdb.rawQuery(MakeSelect, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            do {

                model.setLocalHeaderId(cursor.getInt(0));
                model.setServerMessageId(cursor.getInt(1));
                model.setMessageFrom(cursor.getString(2));
                model.setMessageType(cursor.getInt(3));
                model.setMessageFolderType(cursor.getString(4));
                model.setPriority(cursor.getInt(5));
                model.setRestricted(cursor.getInt(6));
                model.setMessageAck(cursor.getInt(7));
                model.setExpiry(cursor.getInt(8));
                model.setExpiryStartTime(cursor.getLong(9));
                model.setScheduleStatus(cursor.getInt(10));
                model.setScheduleTime(cursor.getLong(11));
                model.setSubject(cursor.getString(12));
                model.setCreationTime(cursor.getLong(13));
                model.setLastUpdateTime(cursor.getLong(14));
                model.setSendParts(cursor.getInt(15));
                model.setNumberOfBodyparts(cursor.getInt(16));
                model.setDeleteStatus(cursor.getInt(17));
                model.setHeaderVersion(cursor.getString(18));
                model.setMessageFromThisDevice(cursor.getInt(19));
                model.setThreadId(cursor.getString(20));
                model.setGroupId(cursor.getString(21));
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return model;
    }

    public Cursor getCursorById(int id) {
        // The caller owns the returned cursor and must close it.
        String MakeSelect = "select * from  message  where message_id  =  " + id;
        return rdb.rawQuery(MakeSelect, null);
    }

    /**
     * Check is group exists meaning is there atleast one message with this groupId
     *
     * @param threadId thread id
     */
    public boolean isGroupExists(String threadId) {
        Cursor cursor = null;
        try {
            // A delete_status below 1 counts as not deleted, so a thread whose messages are all
            // marked deleted reports false.
            String selectQuery = "select  Count(*)  from message where group_id= ? and delete_status < 1";
            cursor = rdb.rawQuery(selectQuery, new String[]{String.valueOf(threadId)});
            if (cursor != null && cursor.moveToFirst()) {

                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }


    /**
     * Unlike isGroupExists, this counts rows marked deleted.
     */
    public boolean isMessageExists(int id, boolean isLocalID) {
        HeaderModel headerModel = getMessageHeaderById(id, isLocalID);
        if (headerModel != null)
            return true;
        return false;
    }

    /**
     * Rewrites every column that insert sets except message_version and from_this_device, which
     * keep their stored values. The row is matched by local id. Returns the number of rows
     * changed, or 0 if the update throws.
     */
    public int update(HeaderModel messageModel, int id) {
        ContentValues values = new ContentValues();
        values.put("server_msgid", messageModel.getServerMessageId());
        values.put("msg_from", messageModel.getMessageFrom());
        values.put("msg_type", messageModel.getMessageType());
        values.put("msg_folder", messageModel.getMessageFolderType());
        values.put("priority", messageModel.getPriority());
        values.put("restricted", messageModel.getRestricted());
        values.put("ack", messageModel.getMessageAck());
        values.put("expiry_minuts", messageModel.getExpiry());
        values.put("expiry_time", messageModel.getExpiryStartTime());
        values.put("schedule_status", messageModel.getScheduleStatus());
        values.put("schedule_time", messageModel.getScheduleTime());
        values.put("msg_subject", messageModel.getSubject());
        values.put("creation_time", messageModel.getCreationTime());
        values.put("last_update_time", messageModel.getLastUpdateTime());
        values.put("send_status", messageModel.getSendParts());
        values.put("number_of_bodyParts", messageModel.getNumberOfBodyparts());
        values.put("delete_status", messageModel.getDeleteStatus());
        values.put("group_id", messageModel.getThreadId());
        values.put("group_name", messageModel.getGroupId());
        int status = 0;
        try {
            status = wdb.update("message", values, "message_id = ?",
                    new String[]{String.valueOf(id)});

        } catch (Exception e) {
            Log.e("UserProfileMapper", "Error while updating data");

        }

        return status;
    }


    /**
     * Sets both group_name and group_id to the given value for the message with this server id.
     * group_name is the column getMessageIdsWithV2AndEmptyGroupId tests for empty. Returns the
     * number of rows changed, or 0 on failure.
     */
    public int updateForGroupId(String groupId, String id) {
        ContentValues values = new ContentValues();
        values.put("group_name", groupId);
        values.put("group_id", groupId);

        int status = 0;
        try {
            status = wdb.update("message", values, "server_msgid = ?",
                    new String[]{id});

        } catch (Exception e) {
            Log.e("Updating mesage", "Error while updating data");

        }

        return status;
    }

    /**
     * Deletes by local id and returns the number of rows removed.
     */
    public int deleteByHeaderId(int msgId) {
        return wdb.delete("message", "message_id = ?", new String[]{String.valueOf(msgId)});
    }

    public int deleteAll() {
        return wdb.delete("message", null, null);
    }

    public Cursor getDeleteMessageHeaders() {
        Cursor cursor = null;
        try {
            // Any delete_status above 0 marks a deleted message, the complement of isGroupExists's
            // filter. Returns null if the query throws; otherwise the caller closes the cursor.
            String selectQuery = "select  * from message where delete_status > 0 ";
            cursor = rdb.rawQuery(selectQuery, null);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return cursor;
    }


}
