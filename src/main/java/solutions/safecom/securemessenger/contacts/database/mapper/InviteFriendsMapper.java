/*
 * Keeps a single text value for inviting friends in the invite_friends table, through one lazily
 * created mapper that holds writable and readable handles on the shared app database.
 * saveInviteData is the entry point. It reads the table with getInviteData and calls insert when
 * nothing is stored, or update otherwise. insert writes id 1 with the data and update rewrites
 * every row, so the table holds one row. deleteAll empties it, and the next save then inserts
 * again.
 */
package solutions.safecom.securemessenger.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.contacts.helper.ContactsHandler;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;

public class InviteFriendsMapper extends SQLiteAssetHelper {

	private static InviteFriendsMapper instance = null;
	SQLiteDatabase wdb = null;
	SQLiteDatabase rdb = null;
	/** CONSTRUCTOR **/
	private InviteFriendsMapper(Context application) {
		super(application, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = getWritableDatabase();
		rdb = getReadableDatabase();
	}
	/** SINGLETON METHOD **/
	public static InviteFriendsMapper getInstance() {
		// Built from the application context on first call. If construction throws, the trace is
		// printed, null is returned and the next call tries again.
		if (instance == null) {
			try {
				instance = new InviteFriendsMapper(
						CashewnutApplication.context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return instance;
	}
	/*
	 * Save the invite data, inserting the row if none is stored yet.
	 */
	public void saveInviteData(String data) {
		boolean isSave = false;
		InviteFriendsMapper invite = getInstance();
		try {
			Cursor cursor = invite.getInviteData();
			if (cursor == null) {
				isSave = true;
			}
			// A null cursor makes this call throw, and the catch below then also chooses insert,
			// as does any query failure.
			if (cursor.getCount() < 1) {
				isSave = true;
			}
			cursor.close();
		} catch (Exception e) {
			isSave = true;
			e.printStackTrace();
		}

		if (isSave) {
			invite.insert(data);
		} else {
			invite.update(data);
		}
	}
	public long insert(String data) {
		long insert = -1;
		ContentValues values = new ContentValues();
		values.put(ContactsHandler.KEY_ID, 1);
		values.put(ContactsHandler.KEY_DATA, data);
		try {
			insert = wdb.insert(ContactsHandler.TABLE_INVITE_FRIENDS,
					null, values);
		} catch (Exception e) {
			Log.e("InviteMapper", "Error while saving data");
		}
		return insert;
	}
	public int update(String data) {
		int status = 0;
		ContentValues values = new ContentValues();
		values.put(ContactsHandler.KEY_ID, 1);
		values.put(ContactsHandler.KEY_DATA, data);
		try {
			// With no where clause every row is overwritten. The result is the number of rows
			// changed, or 0 when the table is empty or the write throws.
			status = wdb.update(ContactsHandler.TABLE_INVITE_FRIENDS,
					values, null, null);
		} catch (Exception e) {
			Log.e("InviteMapper", "Error while updating data");
		}
		return status;
	}
	public Cursor getInviteData() {
		Cursor cursor = null;
		try {
			String selectQuery = "SELECT  * FROM  "
					+ ContactsHandler.TABLE_INVITE_FRIENDS;
			cursor = rdb.rawQuery(selectQuery,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	public int deleteAll() {
		return wdb.delete(ContactsHandler.TABLE_INVITE_FRIENDS,
				null, null);
	}

}
