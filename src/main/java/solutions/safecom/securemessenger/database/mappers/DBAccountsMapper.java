/*
 * Stores and reads the account record in the accounts table of the shared database, converting
 * between its columns and an AccountsModel. getInstance builds one instance on first use from
 * CashewnutApplication.context. Its constructor opens write and read handles that later calls
 * reuse. Updates find their row by cashewnut_id. Reads take columns by position, so the table's
 * order must stay cashewnut_id, creation_date, status, start_msg_id, last_msg_id.
 */
package solutions.safecom.securemessenger.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;
import solutions.safecom.securemessenger.model.AccountsModel;

public class DBAccountsMapper extends SQLiteAssetHelper
{
	private SQLiteDatabase wdb = null;
	private SQLiteDatabase rdb = null; 
	private static DBAccountsMapper instance;

	private DBAccountsMapper(Context application){
		super(application,DatabaseHandler.DATABASE_NAME,null, 1);
        wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	/**
	 * The first call builds the instance. A constructor failure is printed and yields null, and
	 * the next call tries again.
	 */
	public static  DBAccountsMapper  getInstance()
	{
		if(instance == null)
		{
			try
			{
				instance = new DBAccountsMapper(CashewnutApplication.context);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return instance;
	}

	public void createTables() 
	{

	}

	/**
	 * Copies all five model fields into their columns and returns the new row id, or -1 when
	 * insert fails or throws.
	 */
	public long insert(AccountsModel accountsModel) {

		long lastRowId = -1;
		ContentValues values = new ContentValues();

		values.put("cashewnut_id",accountsModel.getCashewnutId());
		values.put("creation_date",accountsModel.getCreationDate());
		values.put("status",accountsModel.getStatus());
		values.put("start_msg_id", accountsModel.getStartMsgId());
		values.put("last_msg_id", accountsModel.getLastMsgId());

		try 
		{
			lastRowId = wdb.insert("accounts",null,values); 
		}catch (Exception e) 
		{
			Log.e("DBAccountsMapper", "Error while saving data");
		}
		return lastRowId;

	}

	/**
	 * Every row is copied into the same model, so with two rows the result holds the second row's
	 * values. An empty table returns a model on which no setter was called.
	 */
	public AccountsModel getAccount(){

		String selectQuery = "SELECT  * FROM  accounts";
		Cursor cursor = rdb.rawQuery(selectQuery,null);
		AccountsModel accountsModel = new AccountsModel();
		try
		{
			if (cursor.moveToFirst()) {
				do {
					accountsModel.setCashewnutId(cursor.getString(0));
					accountsModel.setCreationDate(cursor.getString(1));
					accountsModel.setStatus(cursor.getString(2));
					accountsModel.setStartMsgId(cursor.getLong(3));
					accountsModel.setLastMsgId(cursor.getLong(4));

				} while (cursor.moveToNext());
			}

			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		return accountsModel;
		
	}

	/**
	 * Matches by cashewnut_id, so the id written back is the same value. Returns the number of
	 * rows changed, or 0 when update throws.
	 */
	public int updateAccount(AccountsModel accountsModel) {

		int status=0;
		SQLiteDatabase wdb = this.getReadableDatabase();
		ContentValues values = new ContentValues();
        values.put("cashewnut_id",accountsModel.getCashewnutId());
        values.put("creation_date",accountsModel.getCreationDate());
        values.put("status", accountsModel.getStatus());
        values.put("start_msg_id", accountsModel.getStartMsgId());
        values.put("last_msg_id", accountsModel.getLastMsgId());
        try
		{
			status =wdb.update("accounts",
					values, "cashewnut_id = ?",
					new String[] { String.valueOf(accountsModel.getCashewnutId()) });
		}catch(Exception e){
			Log.e("Accounts", "Error while updating data");
		}
		return status;		
	}

	/**
	 * Unlike the other methods, errors here are not caught and reach the caller.
	 */
	public int deleteAll() {
		return wdb.delete("accounts",null,null);
		
	}

	


}
