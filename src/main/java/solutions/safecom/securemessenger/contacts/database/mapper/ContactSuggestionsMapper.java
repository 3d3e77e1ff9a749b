/*
 * Reads and writes the contact request master table, which pairs a contact_id with an
 * acceptance_status. The class is a lazily built shared instance holding its own write and read
 * handles. Updates and deletes match on contact_id, and getContactsData returns the
 * not-yet-accepted rows.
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

public class ContactSuggestionsMapper extends SQLiteAssetHelper {
	 
    private static ContactSuggestionsMapper instance = null;
    private ContactSuggestionsMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = getWritableDatabase();
        rdb = getReadableDatabase();
    }           

    /**
     * Built on first call from the application context; it returns null while construction keeps
     * failing.
     */
    static public ContactSuggestionsMapper getInstance() {
    	if (instance == null) {
    		try {
    	        instance = new ContactSuggestionsMapper(CashewnutApplication.context);
    		} catch (Exception ex) {
    			ex.printStackTrace();	
    		}
    	}
    	return instance;
    }
    
    SQLiteDatabase wdb = null;
    SQLiteDatabase rdb = null;
    
    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insert(ContactSuggestionsModel contactsModel) {
		long localId = -1;
		ContentValues values = new ContentValues();
		values.put("contact_id", contactsModel.getContactId());
		values.put("acceptance_status", contactsModel.getAcceptanceStatus());
		
		try {
			localId = wdb.insert("table_contact_request_master", null, values);
		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return localId;
	}
	
    /**
     * Matches rows by the contactId argument but writes contact_id from the model, so both must be
     * equal to keep the row's key. The receiver above passes the same request id for both.
     */
    public int update(ContactSuggestionsModel contactsModel, String contactId) {
		int update = 0;
		ContentValues values = new ContentValues();
		values.put("contact_id", contactsModel.getContactId());
		values.put("acceptance_status", contactsModel.getAcceptanceStatus());
		try {
			update = wdb.update("table_contact_request_master", values, "contact_id = ?", new String[] { String.valueOf(contactId) });
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ContactsMapper", "Error while updating data");
		}
		return update;
	}
	

    public Cursor getContactsData() {
    	 Cursor cursor = null;
    	 try {
				// acceptance_status < 1 selects rows not yet accepted; for example 0 is returned
				// but 1 is not. The caller must close the cursor, and null comes back if the query
				// throws.
				String selectQuery = "SELECT  * FROM  table_contact_request_master WHERE acceptance_status < 1";
				cursor = rdb.rawQuery(selectQuery, null);
			    } catch (Exception e) {
					e.printStackTrace();
					if (cursor != null) {
						cursor.close();
					}
				}
		return cursor;
    }  
    
	public Vector<ContactSuggestionsModel> getContactFromPhoneId(String phoneID) {
		String idString = "contact_id";
		String MakeSelect = "select * from  table_contact_request_master  where " + idString + "  =  ?";
		return getContact(MakeSelect, new String[] { String.valueOf(phoneID) });
	}
	
	/**
	 * Reads column 1 as contact_id and column 2 as acceptance_status. An empty result gives an
	 * empty Vector.
	 */
	private Vector<ContactSuggestionsModel> getContact(
			String MakeSelect, String[] selectionArgs) {

		Cursor cursor = rdb.rawQuery(MakeSelect, selectionArgs);
		Vector <ContactSuggestionsModel> contact = new Vector<ContactSuggestionsModel>(); 
		if (cursor != null && cursor.moveToFirst()) {
			do{
				ContactSuggestionsModel contactsModel =new ContactSuggestionsModel();
				contactsModel.setAcceptanceStatus(cursor.getInt(2));
				contactsModel.setContactId(cursor.getString(1));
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
	 * Returns the number of rows with this contact_id that were removed.
	 */
	public int delete(String contactId) {
		return wdb.delete("table_contact_request_master", "contact_id = ?", new String[] { String.valueOf(contactId) });
	}

    
}
