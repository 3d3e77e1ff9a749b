/*
 * Reads and writes the contact-message table through one lazily created shared instance. The
 * constructor opens write and read handles and caches the local account id, which
 * getRequestMessageList uses to leave out outgoing messages. Rows can be inserted, updated or
 * looked up by local_id or server_id. There are queries by status, recipient, email or phone, and
 * deletion by server id. Several queries return open cursors that the caller must close.
 */
package solutions.safecom.securemessenger.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;

public class ContactMessageMapper extends SQLiteAssetHelper {
	 
    private static ContactMessageMapper instance = null;
    /**
     * Static so the query methods can use it; it is set once, when the single instance is built.
     */
    private static String cashewnutId = "";
    private ContactMessageMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = getWritableDatabase();
        rdb = getReadableDatabase();
        DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
		AccountsModel accountsModel = accountsMapper.getAccount();
		cashewnutId = accountsModel.getCashewnutId();
    }           

    /**
     * Builds the instance on first use from the application context. If construction throws, this
     * returns null and the next call tries again.
     */
    static public ContactMessageMapper getInstance() {
    	if (instance == null) {
    		try {
    	        instance = new ContactMessageMapper(CashewnutApplication.context);
    		} catch (Exception ex) {
    			ex.printStackTrace();	
    		}
    	}
    	return instance;
    }
    
    /**
     * Both handles are opened in the constructor and reused by every method.
     */
    SQLiteDatabase wdb = null;
    SQLiteDatabase rdb = null;
    
    /**
     * Returns the new row id, or -1 when the insert fails or throws. local_id is not written here.
     */
    public long insert(ContactMessageModel contactsMessageModel) {
		long localId = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("server_id", contactsMessageModel.getServerId());
			values.put("message_from", contactsMessageModel.getFrom());
			values.put("message_to", contactsMessageModel.getTo());
			values.put("message_type", contactsMessageModel.getType());
			values.put("message_status", contactsMessageModel.getStatus());
			values.put("message_comments", contactsMessageModel.getComments());
			values.put("creation_time", contactsMessageModel.getCreationTime());
			values.put("last_updated_time", contactsMessageModel.getLastUpdateTime());
			values.put("phone_number", contactsMessageModel.getPhoneNumber());
			values.put("email_id", contactsMessageModel.getEmailId());
			values.put("server_name", contactsMessageModel.getServerName());
			localId = wdb.insert("table1_contact_message", null, values);
		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return localId;
	}
	
    /**
     * isLocalID picks whether id is matched against local_id or server_id. Every column, server_id
     * included, is overwritten from the model. Returns the number of rows changed, 0 on error.
     */
    public int update(ContactMessageModel contactsMessageModel, String id, boolean isLocalID) {
		int update = 0;
		String idString = "local_id";
		if (!isLocalID) {
			 idString = "server_id";
		}
		ContentValues values = new ContentValues();
		values.put("server_id", contactsMessageModel.getServerId());
		values.put("message_from", contactsMessageModel.getFrom());
		// getTo() must be non-null: toString is called before the try, so a null recipient throws
		// to the caller.
		values.put("message_to", contactsMessageModel.getTo().toString());
		values.put("message_type", contactsMessageModel.getType());
		values.put("message_status", contactsMessageModel.getStatus());
		values.put("message_comments", contactsMessageModel.getComments());
		values.put("creation_time", contactsMessageModel.getCreationTime());
		values.put("last_updated_time", contactsMessageModel.getLastUpdateTime());
		values.put("phone_number", contactsMessageModel.getPhoneNumber());
		values.put("email_id", contactsMessageModel.getEmailId());
		values.put("server_name", contactsMessageModel.getServerName());
		try {
			update = wdb.update("table1_contact_message", values, idString + " = ?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			Log.e("ContactsMapper", "Error while updating data");
		}
		return update;
	}
	
   

	/**
	 * Returns the first matching row, or null when nothing matches or the query fails.
	 */
	public ContactMessageModel getContactHeaderById(String id, boolean isLocalID) {
		String idString = "local_id";
		if (!isLocalID) {
			 idString = "server_id";
		}
		String MakeSelect = "select * from  table1_contact_message  where " + idString + "  =  ?";
		List<ContactMessageModel> contactMessageModel = getContactHeaders(MakeSelect, new String[] { String.valueOf(id) });
		return contactMessageModel.size() > 0 ? contactMessageModel.get(0) : null;
	}
	
	/**
	 * Maps columns by position, assuming the table order local_id, server_id, from, to, type,
	 * status, comments, creation, last update, phone, email, server name. On an exception, the
	 * rows read so far are returned. The cursor is closed in every case.
	 */
	private List<ContactMessageModel> getContactHeaders(String MakeSelect, String[] selectionArgs) {
		List<ContactMessageModel> contactMessageList = new ArrayList<ContactMessageModel>();
		Cursor cursor = null;

		try {
			cursor = rdb.rawQuery(MakeSelect, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ContactMessageModel contactMessageModel = new ContactMessageModel();
					contactMessageModel.setLocalId(cursor.getInt(0));
					contactMessageModel.setServerId(cursor.getString(1));
					contactMessageModel.setFrom(cursor.getString(2));
					contactMessageModel.setTo(cursor.getString(3));
					contactMessageModel.setType(cursor.getInt(4));
					contactMessageModel.setStatus(cursor.getInt(5));
					contactMessageModel.setComments(cursor.getString(6));
					contactMessageModel.setCreationTime(cursor.getLong(7));
					contactMessageModel.setLastUpdateTime(cursor.getLong(8));
					contactMessageModel.setPhoneNumber(cursor.getString(9));
					contactMessageModel.setEmailId(cursor.getString(10));
					contactMessageModel.setServerName(cursor.getString(11));
					contactMessageList.add(contactMessageModel);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return contactMessageList;
	}


	/**
	 * Returns an open cursor over full rows with this status, or null on failure; the caller
	 * closes it.
	 */
	public Cursor getMessageIdsWithStatus(int status) {
		Cursor cursor = null;
		try {
			String selectQuery = "select  * from table1_contact_message where message_status = " + status;
			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Yields each distinct (phone_number, email_id) pair among rows with this status.
	 */
	public Cursor getContactId(int status) {
		Cursor cursor = null;
		try {
			String selectQuery = "select  DISTINCT phone_number,email_id" +
					" from table1_contact_message where message_status = " + status;
			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Returns the message_status of the first row whose message_to equals the id, or -1 when there
	 * is none or the query throws.
	 */
	public int getContactIdByCashewId(String cashewId){
		try {
			String selectQuery = "select message_status" + 
					" from table1_contact_message where message_to = ?";
			Cursor cursor = rdb.rawQuery(selectQuery, new String[] { String.valueOf(cashewId) });
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return -1;
	}
	/**
	 * Same as the recipient lookup, but matched on email_id; -1 means no match.
	 */
	public int getContactIdByEmail(String email){
		try {
			String selectQuery = "select message_status" + 
					" from table1_contact_message where email_id = ?";
			Cursor cursor = rdb.rawQuery(selectQuery, new String[] { String.valueOf(email) });
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return -1;
	}
	/**
	 * Same again, matched on phone_number, with -1 for no match.
	 */
	public int getContactIdByPhone(String phone){
		try {
			String selectQuery = "select message_status" + 
					" from table1_contact_message where phone_number = ?";
			Cursor cursor = rdb.rawQuery(selectQuery, new String[] { String.valueOf(phone) });
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return -1;
	}
	
	
	public Cursor getRequestMessageList(int status) {
		Cursor cursor = null;
		try {
			// Leaves out messages sent by the local account, so only rows from others with this
			// status remain.
			String selectQuery = "select  * from table1_contact_message where message_from != '" + cashewnutId + "' and message_status = " + status;
			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	
	/**
	 * Returns how many rows with this server_id were removed.
	 */
	public int delete(String serverId) {
		return wdb.delete("table1_contact_message", "server_id = ?", new String[] { String.valueOf(serverId) });
	}
}
