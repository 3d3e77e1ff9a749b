/*
 * Reads and writes the email-address table, where each row links an email and a cashew id to a
 * contact request id, a server name and an individual status. It is a lazily built shared instance
 * with its own write and read handles. Lookups go by email, cashew id, request id or the
 * email-and-cashew-id pair. Update treats that pair as the row key.
 */
package solutions.safecom.securemessenger.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;

public class EmailIdMapper extends SQLiteAssetHelper {

	private static EmailIdMapper instance = null;

	private EmailIdMapper(Context application) {
		super(application, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = getWritableDatabase();
		rdb = getReadableDatabase();
	}           

	/**
	 * Created on first use from the application context; it returns null if construction throws.
	 */
	static public EmailIdMapper getInstance() {
		if (instance == null) {
			try {
				instance = new EmailIdMapper(CashewnutApplication.context);
			} catch (Exception ex) {
				ex.printStackTrace();	
			}
		}
		return instance;
	}

	SQLiteDatabase wdb = null;
	SQLiteDatabase rdb = null;

	/**
	 * Returns the new row id, or -1 when the insert throws.
	 */
	public long insert(ContactSuggestionsModel contactsModel) {
		long localId = -1;
		ContentValues values = new ContentValues();
		values.put("email_id", contactsModel.getEmailId());
		values.put("contact_request_id", contactsModel.getRequestId());
		values.put("server_cashew_name", contactsModel.getServerName());
		values.put("cashew_id", contactsModel.getCashewId());
		values.put("individual_status", contactsModel.getIndividualStatus());
		try {
			localId = wdb.insert("table_email_id", null, values);
		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return localId;
	}

	/**
	 * The WHERE values come from the model's own email and cashew id, so those two fields pick the
	 * rows to change rather than being changed. Returns the number of rows updated, 0 on error.
	 */
	public int update(ContactSuggestionsModel contactsModel) {
		int update = 0;
		ContentValues values = new ContentValues();
		values.put("email_id", contactsModel.getEmailId());
		values.put("contact_request_id", contactsModel.getRequestId());
		values.put("server_cashew_name", contactsModel.getServerName());
		values.put("cashew_id", contactsModel.getCashewId());
		values.put("individual_status", contactsModel.getIndividualStatus());

		try {
			update = wdb.update("table_email_id", values, "email_id = ? AND cashew_id = ?",
					new String[] { String.valueOf(contactsModel.getEmailId()), String.valueOf(contactsModel.getCashewId()) });
		} catch (Exception e) {
			Log.e("ContactsMapper", "Error while updating data");
		}
		return update;
	}

	/**
	 * Returns every row in an open cursor, or null on failure; the caller closes it.
	 */
	public Cursor getContactsData() {
		Cursor cursor = null;
		try {
			String selectQuery = "SELECT  * FROM  table_email_id";
			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}  

	/**
	 * Matches rows having both this email and this cashew id.
	 */
	public Vector<ContactSuggestionsModel> getContactDetails(String emailID, String cashewID) {
		String idString = "email_id";
		String idString1 = "cashew_id";
		String MakeSelect = "select * from  table_email_id  where " + idString + "  =  ? AND " + idString1 + "  =  ?";
		return getContact(MakeSelect, new String[] { String.valueOf(emailID), String.valueOf(cashewID) });
	}

	public Vector<ContactSuggestionsModel> getContactFromEmailID(String emailId) {
		String idString = "email_id";
		String MakeSelect = "select * from  table_email_id  where " + idString + "  =  ? ";
		return getContact(MakeSelect, new String[] { String.valueOf(emailId) });
	}
	
	/**
	 * All entries for one cashew id; the flags receiver uses this to mark a party's emails as
	 * accepted.
	 */
	public Vector<ContactSuggestionsModel> getContactFromCashewID(String cashewID) {
		String idString = "cashew_id";
		String MakeSelect = "select * from  table_email_id  where " + idString + "  =  ? ";
		return getContact(MakeSelect, new String[] { String.valueOf(cashewID) });
	}
	
	/**
	 * Returns the request id of the first row for this cashew id, or an empty string when there is
	 * none.
	 */
	public String getContactIdByCashewId(String cashewID) {
		String MakeSelect = "select contact_request_id from  table_email_id  where cashew_id  =  ?";
		Cursor cursor = rdb.rawQuery(MakeSelect, new String[] { String.valueOf(cashewID) });
		if(cursor != null && cursor.moveToFirst())
		{
			String contactId = cursor.getString(0);
			cursor.close();
			return contactId;
		}else{
			if(cursor != null){
				cursor.close();
			}
			return "";
		}
		
	}
	/**
	 * Despite the parameter name, this matches on contact_request_id.
	 */
	public Vector<ContactSuggestionsModel> getContactFromPhoneID(String phoneID) {

		String idString = "contact_request_id";
		String MakeSelect = "select * from  table_email_id  where " + idString + "  =  ?";
		return getContact(MakeSelect, new String[] { String.valueOf(phoneID) });
	}

	/**
	 * Maps by position: 1 email, 2 request id, 3 server name, 4 cashew id, 5 individual status. No
	 * rows gives an empty Vector.
	 */
	private Vector<ContactSuggestionsModel> getContact(
			String MakeSelect, String[] selectionArgs) {

		Cursor cursor = rdb.rawQuery(MakeSelect, selectionArgs);
		Vector <ContactSuggestionsModel> contact = new Vector<ContactSuggestionsModel>(); 
		if (cursor != null && cursor.moveToFirst()) {
			do{
				ContactSuggestionsModel contactsModel =new ContactSuggestionsModel();
				contactsModel.setRequestId(cursor.getString(2));
				contactsModel.setIndividualStatus(cursor.getInt(5));
				contactsModel.setCashewId(cursor.getString(4));
				contactsModel.setEmailId(cursor.getString(1));
				contactsModel.setServerName(cursor.getString(3));
				contact.add(contactsModel);
			}while(cursor.moveToNext());
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return contact;
	}
	
	
	/**
	 * Returns the first distinct request id for this email, or an empty string when the email is
	 * unknown.
	 */
	public String getContactIdByEmail(String email){
		String selectQuery = "select DISTINCT contact_request_id" + 
				" from  table_email_id  where email_id  =  ?";
		Cursor cursor = rdb.rawQuery(selectQuery, new String[] { String.valueOf(email) });
		if (cursor != null && cursor.moveToFirst()) {
			String contactId = cursor.getString(0);
			cursor.close();
			return contactId;
		}else{
			if(cursor != null){
				cursor.close();
			}
			return "";
		}
	}
	/**
	 * Removes every row and returns how many were deleted.
	 */
	public int deleteAll() {
		return wdb.delete("table_email_id", null, null);
	}


}
