/*
 * Maps rows of the contacts table in the shared database to and from ContactsModel, with lookups
 * by cashewnut_id, contact_id or contact_server_id and lists of single columns. getInstance builds
 * one instance on first use from CashewnutApplication.context. The write and read handles opened
 * in its constructor serve all calls. Full-row reads take columns 0 to 12 by position, in the
 * order insert(ContactsModel) lists them, so the table must keep that order. The String-based
 * insert, update and getContact touch only four fields and key on cashewnut_id, while the
 * model-based update and delete key on contact_id.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.ContactsModel;

public class DBContactsMapper extends SQLiteAssetHelper
{
	SQLiteDatabase wdb = null;
	SQLiteDatabase rdb = null;

	private static DBContactsMapper instance;

	private DBContactsMapper(Context application){
		super(application,DatabaseHandler.DATABASE_NAME,null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	/**
	 * The first call builds the instance. A constructor failure is printed and yields null, and
	 * the next call tries again.
	 */
	public static  DBContactsMapper  getInstance()
	{
		if(instance == null)
		{
			try
			{
				instance = new DBContactsMapper(CashewnutApplication.context);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return instance;
	}

	// This is for saving a new entry into the database
	public  long insert(String cashewnutID, String name, String phone, String email){
		// Fills only four columns, so the rest get the table's defaults. Returns the new row id,
		// or -1 on failure.
		long lastRowId = -1;
		ContentValues values = new ContentValues();
		values.put("first_name", name);
		values.put("cashewnut_id", cashewnutID);
		values.put("phone", phone);
		values.put("email",email);

		try {
			lastRowId = wdb.insert("contacts",null,values);
		}catch (Exception e){
			Log.e("DbContactsMapper", "Error while saving data");
		}
		return lastRowId;
	}

	// This is for updating the contact
	public  long update(String cashewnutID,String name,String phone,String email){

		// The number of matched rows is returned widened to long. It is 0 when update throws or
		// when no row has this cashewnut_id.
		int lastRowId = 0;
		ContentValues values = new ContentValues();

		values.put("first_name", name);
		values.put("cashewnut_id", cashewnutID);
		values.put("phone", phone);
		values.put("email",email);

		try {
			// cashewnut_id is both the filter and one of the written values, so it keeps its
			// stored value.
			lastRowId=wdb.update("contacts", values, "cashewnut_id = ?",
					new String[]{cashewnutID});
		}catch(Exception e){
			Log.e("Update ContactsMapper", "Error while updating data");
		}

		return lastRowId;
	}

	// Get name, phone and email of the contact with the given cashewnut id
	public ContactsModel getContact(String cashewnutID){
		ContactsModel cmodel = new ContactsModel();
		String selectQuery;
		Cursor cursor = null;
		// A null or blank id skips the query and returns an empty model. When several rows match,
		// only the first is used.
		if(cashewnutID!=null && cashewnutID.trim().length()>0) {
			try {
				selectQuery = "SELECT first_name,phone,email FROM  contacts  where cashewnut_id  =  ?";
				// The id is bound as a query argument instead of being joined into the SQL text.
				cursor = rdb.rawQuery(selectQuery, new String[]{cashewnutID});
				if (cursor != null && cursor.moveToFirst()) {

					cmodel.setFirstName(cursor.getString(0));
					cmodel.setPhone(cursor.getString(1));
					cmodel.setEmailId(cursor.getString(2));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Closing after the try covers both a normal read and a failed one.
			if (cursor != null) {
				cursor.close();
			}
		}
		return cmodel;
	}
	// Gat ContactName and CasewID - List of ContactsModel

	public ArrayList<ContactsModel> getContactNameAndIDList(){

		// Only four columns are fetched, so these models carry no email, notes or other fields.
		String selectQuery = "SELECT contact_id,first_name,"
				+"cashewnut_id,phone FROM  contacts";
		Cursor cursor = rdb.rawQuery(selectQuery,null);
		ArrayList<ContactsModel> contactsModel = new ArrayList<ContactsModel>();
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					ContactsModel contact = new ContactsModel();
					contact.setContactId(cursor.getInt(0));
					contact.setFirstName(cursor.getString(1));
					contact.setCashewnutId(cursor.getString(2));
					contact.setPhone(cursor.getString(3));

					contactsModel.add(contact);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		return contactsModel;
	}

	public long insert(ContactsModel contactModel){
		long lastRowId = -1;
		ContentValues values = new ContentValues();

		// contact_id is taken from the model, so the caller chooses the local id. The result is
		// the new row id, or -1 on failure.
		values.put("contact_id", contactModel.getContactId());
		values.put("contact_server_id",contactModel.getContactServerId());
		values.put("contact_linked_id", contactModel.getContactLinkedId());
		values.put("first_name", contactModel.getFirstName());
		values.put("walnut_id", contactModel.getWalnutId());
		values.put("cashewnut_id", contactModel.getCashewnutId());
		values.put("peanut_id", contactModel.getPeanutId());
		values.put("phone", contactModel.getPhone());
		values.put("email", contactModel.getEmailId());
		values.put("photo_url", contactModel.getPhotoUrl());
		values.put("photo", contactModel.getPhotoExist());
		values.put("notes", contactModel.getNotes());
		values.put("last_update_date", contactModel.getLastUpdateDate());
		try {
			lastRowId = wdb.insert("contacts",null,values);
		}catch (Exception e) {
			Log.e("DbContactsMapper", "Error while saving data");
		}

		return lastRowId;

	}

	/**
	 * The returned cursor stays open. The caller owns it and must close it, as
	 * getMessageHeaderList does.
	 */
	public Cursor getContacts(){
		String selectQuery = "SELECT  * FROM  contacts";
		return rdb.rawQuery(selectQuery,null);
	}

	public List<ContactsModel> getMessageHeaderList() {
		List<ContactsModel> contactsModel = new ArrayList<ContactsModel>();
		Cursor cursor = getContacts();
		try
		{
			if (cursor.moveToFirst()) {
				do {
					ContactsModel contact = new ContactsModel();
					// Positions 0 to 12 follow the column order that insert(ContactsModel) lists.
					// An empty table yields an empty list.
					contact.setContactId(cursor.getInt(0));
					contact.setContactServerId(cursor.getInt(1));
					contact.setContactLinkedId(cursor.getString(2));
					contact.setFirstName(cursor.getString(3));
					contact.setWalnutId(cursor.getString(4));
					contact.setCashewnutId(cursor.getString(5));
					contact.setPeanutId(cursor.getString(6));
					contact.setPhone(cursor.getString(7));
					contact.setEmailId(cursor.getString(8));
					contact.setPhotoUrl(cursor.getString(9));
					contact.setPhotoExist(cursor.getInt(10));
					contact.setNotes(cursor.getString(11));
					contact.setLastUpdateDate(cursor.getString(12));

					contactsModel.add(contact);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return contactsModel;
	}

    public List<ContactsModel> getMessageHeaderList(int contactId) {
        List<ContactsModel> contactsModel = new ArrayList<ContactsModel>();
        
		// The id is quoted, so for contactId 5 the clause reads contact_id = '5'. Rows are mapped
		// as in the no-argument overload.
		String selectQuery = "SELECT  * FROM  contacts"
			+"  where contact_id  =  '"+contactId +"'";
        Cursor cursor = rdb.rawQuery(selectQuery,null);
        try
		{
			if (cursor.moveToFirst()) {
				do {
					ContactsModel contact = new ContactsModel();
					contact.setContactId(cursor.getInt(0));
					contact.setContactServerId(cursor.getInt(1));
					contact.setContactLinkedId(cursor.getString(2));
					contact.setFirstName(cursor.getString(3));
					contact.setWalnutId(cursor.getString(4));
					contact.setCashewnutId(cursor.getString(5));
					contact.setPeanutId(cursor.getString(6));
					contact.setPhone(cursor.getString(7));
					contact.setEmailId(cursor.getString(8));
					contact.setPhotoUrl(cursor.getString(9));
					contact.setPhotoExist(cursor.getInt(10));
					contact.setNotes(cursor.getString(11));
					contact.setLastUpdateDate(cursor.getString(12));

					contactsModel.add(contact);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return contactsModel;
	}

	public List<String> getPhoneList(){
		List<String> phoneList = new ArrayList<String>();
		String selectQuery = "SELECT  phone FROM contacts";
		Cursor cursor = rdb.rawQuery(selectQuery,null);
		try
		{
			if (cursor.moveToFirst()) {
				do {
					// A NULL phone makes getString return null and toString throw. The catch
					// closes the cursor, and the list keeps only the values read before that row.
					phoneList.add(cursor.getString(0).toString());
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
			cursor.close();
		}
		return phoneList;
	}

	public List<String> getEmailList(){
		List<String> emailList = new ArrayList<String>();

		String selectQuery = "SELECT  email FROM contacts";
		Cursor cursor = rdb.rawQuery(selectQuery,null);
		try
		{
			if (cursor.moveToFirst()) {
				do {
					// NULL emails are handled as in getPhoneList: the read stops there and the
					// earlier values are returned.
					emailList.add(cursor.getString(0).toString());
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
			cursor.close();
		}
		return emailList;
	}

	public List<String> getCashewIdList(){
		List<String> cashewIdList = new ArrayList<String>();

		String selectQuery = "SELECT  cashewnut_id FROM contacts";
		Cursor cursor = rdb.rawQuery(selectQuery,null);
		try
		{
			if (cursor.moveToFirst()) {
				do {
					// NULL ids end the read the same way as in getPhoneList.
					cashewIdList.add(cursor.getString(0).toString());
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
			cursor.close();
		}
		return cashewIdList;
	}

	public ContactsModel getContactById(int id, boolean isLocalID)  {
		// isLocalID picks the key column. For example, getContactById(5, false) queries
		// contact_server_id = 5, while passing true queries contact_id = 5.
		String idString="contact_id";
		if(!isLocalID)
			idString="contact_server_id";
		String MakeSelect = "select * from  contacts"
				+"  where "+idString+"  =  "+ id;
		Cursor cursor = rdb.rawQuery(MakeSelect, null);

		try
		{
			// Only the first match is mapped and returned. No match, or a read error, returns
			// null.
			if (cursor.moveToNext()) {

				ContactsModel model = new ContactsModel();
				model.setContactId(cursor.getInt(0));
				model.setContactServerId(cursor.getInt(1));
				model.setContactLinkedId(cursor.getString(2));
				model.setFirstName(cursor.getString(3));
				model.setWalnutId(cursor.getString(4));
				model.setCashewnutId(cursor.getString(5));
				model.setPeanutId(cursor.getString(6));
				model.setPhone(cursor.getString(7));
				model.setEmailId(cursor.getString(8));
				model.setPhotoUrl(cursor.getString(9));
				model.setPhotoExist(cursor.getInt(10));
				model.setNotes(cursor.getString(11));
				model.setLastUpdateDate(cursor.getString(12));

				cursor.close();
				return model;
			}

			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Returns every row whose contact_id equals id, in a Vector exposed as a List. No match gives
	 * an empty Vector.
	 */
	public List<ContactsModel> getMessageListById(int id)  {

		String MakeSelect = "select * from  contacts"
				+"  where contact_id  =  "+ id;
		Cursor cursor = rdb.rawQuery(MakeSelect, null);
		Vector<ContactsModel> msgList = new Vector<ContactsModel>();

		try
		{
			// The cursor starts before the first row, so the first moveToNext lands on it without
			// a moveToFirst.
			while (cursor.moveToNext()) {
				ContactsModel contact = new ContactsModel();
				contact.setContactId(cursor.getInt(0));
				contact.setContactServerId(cursor.getInt(1));
				contact.setContactLinkedId(cursor.getString(2));
				contact.setFirstName(cursor.getString(3));
				contact.setWalnutId(cursor.getString(4));
				contact.setCashewnutId(cursor.getString(5));
				contact.setPeanutId(cursor.getString(6));
				contact.setPhone(cursor.getString(7));
				contact.setEmailId(cursor.getString(8));
				contact.setPhotoUrl(cursor.getString(9));
				contact.setPhotoExist(cursor.getInt(10));
				contact.setNotes(cursor.getString(11));
				contact.setLastUpdateDate(cursor.getString(12));

				msgList.addElement(contact);
			}

			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return msgList;
	}

	/**
	 * The row is found by id, but contact_id is also written from the model. A model holding a
	 * different id therefore gives the row that new id. Returns the number of rows changed, or 0
	 * when update throws.
	 */
	public int update(ContactsModel contactModel, int id) {
		int status=0;
		ContentValues values = new ContentValues();

		values.put("contact_id", contactModel.getContactId());
		values.put("contact_server_id", contactModel.getContactServerId());
		values.put("contact_linked_id", contactModel.getContactLinkedId());
		values.put("first_name", contactModel.getFirstName());
		values.put("walnut_id", contactModel.getWalnutId());
		values.put("cashewnut_id", contactModel.getCashewnutId());
		values.put("peanut_id", contactModel.getPeanutId());
		values.put("phone", contactModel.getPhone());
		values.put("email", contactModel.getEmailId());
		values.put("photo_url", contactModel.getPhotoUrl());
		values.put("photo", contactModel.getPhotoExist());
		values.put("notes", contactModel.getNotes());
		values.put("last_update_date", contactModel.getLastUpdateDate());

		try {
			status=wdb.update("contacts",
					values, "contact_id = ?",
					new String[]{String.valueOf(id)});

		}catch(Exception e){
			Log.e("Update ContactsMapper", "Error while updating data");
		}

		return status;
	}

	/**
	 * The value is matched against contact_id, and the number of deleted rows is returned.
	 */
	public int deleteById(int msgId) {
		return wdb.delete("contacts",
				"contact_id = ?",
				new String[]{String.valueOf(msgId)});
	}

	/**
	 * Errors are not caught here or in deleteById, so they reach the caller.
	 */
	public int deleteAll() {
		return wdb.delete("contacts",null,null);
	}
}
