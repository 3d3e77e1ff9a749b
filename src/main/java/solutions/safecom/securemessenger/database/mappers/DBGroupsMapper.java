/*
 * Stores chat groups in the "groups" table of the shared application database and reads them back
 * as GroupModel objects, keeping each member list as JSON array text. A single instance is built
 * lazily from the application's static context and opens its write and read handles once in the
 * constructor. Every method uses those handles, except updateGroup, which fetches its own. Lookup
 * and update can address a group by its local row id or by its server id, chosen by a boolean
 * flag. Delete works by server id only.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.GroupModel;

public class DBGroupsMapper extends SQLiteAssetHelper {

    /**
     * Lazily created by getInstance and shared by all callers; it stays null while construction
     * keeps failing.
     */
    private static DBGroupsMapper instance;
    private SQLiteDatabase wdb=null, rdb=null;


    /**
     * Opening both handles here means a failure to open the database surfaces inside getInstance,
     * which catches it.
     */
    private DBGroupsMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = getWritableDatabase();
        rdb = getReadableDatabase();
    }


    /**
     * If construction throws, the trace is printed and null is returned; the next call tries again
     * because instance is still null.
     */
    public static DBGroupsMapper getInstance() {
        if (instance == null) {
            try {
                instance = new DBGroupsMapper(CashewnutApplication.context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }


    public long insert(GroupModel groupModel) {

        // Holds the new row id. -1 signals failure, either from SQLiteDatabase.insert itself or
        // from the catch below.
        long insert = 0;
        try {

            // A null member list is stored as "[]", so the stored text is always a parseable JSON
            // array for the readers.
            JSONArray groupMembers = new JSONArray();

            if(groupModel.getMembers() != null){
                groupMembers = groupModel.getMembers();
            }

            ContentValues values = new ContentValues();
            values.put("server_group_id", groupModel.getServerGroupId());
            values.put("group_name", groupModel.getGroupName());
            values.put("group_created_by", groupModel.getOwner());
            values.put("group_members", groupMembers.toString());
            insert = wdb.insert("groups", null, values);

        } catch (Exception e) {
            Log.e("DBGroupsMapper", "Error while saving data");
            insert = -1;
        }
        return insert;
    }


    /**
     * Returns an empty GroupModel rather than null when no row matches, so callers must check its
     * fields. If several rows match, the last one read wins. A failure partway, such as
     * unparseable member JSON, leaves only the fields set before it.
     */
    public GroupModel getGroup(String groupID, boolean isServerId) {
        GroupModel groupModel = new GroupModel();
        try {

            // The flag only picks the key column; the id itself is always bound as a parameter.
            String selectQuery = "SELECT  * FROM  groups where ";
            if(isServerId) {
                selectQuery = selectQuery + "server_group_id=?";

            } else {
                selectQuery = selectQuery + "group_id=?";
            }
            Cursor cursor = rdb.rawQuery(selectQuery, new String[]{String.valueOf(groupID)});
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position: 0 local id, 1 server id, 2 name, 3 creator and
                    // 5 members. Column 4 is not read.
                    groupModel.setGroupId(cursor.getInt(0));
                    groupModel.setServerGroupId(cursor.getString(1));
                    groupModel.setGroupName(cursor.getString(2));
                    groupModel.setOwner(cursor.getString(3));

                    JSONArray members = new JSONArray(cursor.getString(5));
                    groupModel.setMembers(members);

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupModel;
    }


    public ArrayList<GroupModel> getGroupsList() {

        // Rows without a server id are left out, so groups with no server id never appear in this
        // list.
        String selectQuery = "SELECT  * FROM  groups WHERE server_group_id IS NOT NULL";
        Cursor cursor = rdb.rawQuery(selectQuery, null);

        ArrayList<GroupModel> groupList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    GroupModel groupModel = new GroupModel();
                    groupModel.setGroupId(cursor.getInt(0));
                    groupModel.setServerGroupId(cursor.getString(1));
                    groupModel.setGroupName(cursor.getString(2));
                    groupModel.setOwner(cursor.getString(3));

                    JSONArray members = new JSONArray(cursor.getString(5));
                    groupModel.setMembers(members);

                    groupList.add(groupModel);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupList;
    }


    /**
     * Writes all four columns, storing a null member list as "[]". Returns the number of rows
     * changed, or 0 if the update throws. With isServerId the row is matched by its server id,
     * which is also written back with the same value.
     */
    public int updateGroup(GroupModel groupModel, boolean isServerId) {
        SQLiteDatabase wdb = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_group_id", groupModel.getServerGroupId());
        values.put("group_name", groupModel.getGroupName());
        values.put("group_created_by", groupModel.getOwner());
        values.put("group_members", groupModel.getMembers() == null ? new JSONArray().toString() : groupModel.getMembers().toString());
        int status = 0;
        try {
            if (isServerId) {
                status = wdb.update("groups", values, "server_group_id = ?",
                        new String[]{String.valueOf(groupModel.getServerGroupId())});
            } else {
                status = wdb.update("groups", values, "group_id = ?",
                        new String[]{String.valueOf(groupModel.getGroupId())});
            }

        }catch (Exception e){
            Log.e("groups", "Error while updating data");

        }
        return status;
    }

    public int deleteAll(){
        return wdb.delete("groups", null, null) ;
    }

    /**
     * Deletes by server id, not local id, and returns the number of rows removed. Rows with a null
     * server id can't be reached this way.
     */
    public int deleteGroup(String groupId) {
        return wdb.delete("groups","server_group_id = ?",new String[]{ groupId });
    }



}
