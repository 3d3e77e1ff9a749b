/*
 * Stores suggested contacts in table_phone_number as rows of phone number, request id, server
 * name, cashew id and individual status, through a lazily created singleton holding writable and
 * readable database handles. insert and update turn a ContactSuggestionsModel into column values,
 * and update matches rows by both phone number and cashew id. The lookup methods build a
 * parameterised select and share getContact, which maps every result row back to a model and
 * closes the cursor. The two getContactIdBy methods read just the first request id.
 * getContactsData hands its cursor to the caller, who must close it.
 */
package solutions.safecom.securemessenger.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.contacts.helper.ContactsHandler;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.helper.DatabaseHandler;
import solutions.safecom.securemessenger.database.helper.SQLiteAssetHelper;

/**
 * Class for storing and retrieving details related for, new contacts.
 *
 */
public class PhoneNumberMapper extends SQLiteAssetHelper {

    private static PhoneNumberMapper instance = null;
    SQLiteDatabase wdb = null;
    SQLiteDatabase rdb = null;

    /**
     * * CONSTRUCTOR *
     */
    private PhoneNumberMapper(Context application) {
        super(application, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = getWritableDatabase();
        rdb = getReadableDatabase();
    }

    /**
     * * SINGLETON METHOD *
     */
    public static PhoneNumberMapper getInstance() {
        // Built on first use from the application context. A constructor failure is only printed,
        // so this returns null and the next call retries.
        if (instance == null) {
            try {
                instance = new PhoneNumberMapper(
                        CashewnutApplication.context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Method For insertion of the contact details.
     *
     */
    public long insert(ContactSuggestionsModel contactsModel) {
        // Stays -1 when the insert throws. SQLiteDatabase.insert also returns -1 on its own
        // failure, so callers check one value; otherwise it is the new row id, with phone_id
        // assigned by AUTOINCREMENT.
        long insert = -1;

        ContentValues values = new ContentValues();
        values.put(ContactsHandler.KEY_PHONE_NUMBER,
                contactsModel.getPhoneNumber());
        values.put(ContactsHandler.KEY_CONTACT_REQUEST_ID,
                contactsModel.getRequestId());
        values.put(ContactsHandler.KEY_SERVER_CASHEW_NAME,
                contactsModel.getServerName());
        values.put(ContactsHandler.KEY_CASHEW_ID,
                contactsModel.getCashewId());
        values.put(ContactsHandler.KEY_INDIVIDUAL_STATUS,
                contactsModel.getIndividualStatus());

        try {
            insert = wdb.insert(
                    ContactsHandler.TABLE_PHONE_NUMBER, null, values);
        } catch (Exception e) {
            Log.e("DBSettingsMapper",
                    "Error while saving data");
        }
        return insert;
    }

    /**
     * Method to update the contacts details.
     *
     */
    public int update(ContactSuggestionsModel contactsModel) {
        // Stays 0 if the update throws, the same value as when no row matched.
        int status = 0;
        ContentValues values = new ContentValues();
        values.put(ContactsHandler.KEY_PHONE_NUMBER,
                contactsModel.getPhoneNumber());
        values.put(ContactsHandler.KEY_CONTACT_REQUEST_ID,
                contactsModel.getRequestId());
        values.put(ContactsHandler.KEY_SERVER_CASHEW_NAME,
                contactsModel.getServerName());
        values.put(ContactsHandler.KEY_CASHEW_ID,
                contactsModel.getCashewId());
        values.put(ContactsHandler.KEY_INDIVIDUAL_STATUS,
                contactsModel.getIndividualStatus());
        try {
            // Only the row of this phone number and cashew id receives these values. status is the
            // number of rows changed.
            status = wdb.update(
                    ContactsHandler.TABLE_PHONE_NUMBER, values, ContactsHandler.KEY_PHONE_NUMBER + " = ? AND "
                    + ContactsHandler.KEY_CASHEW_ID + " = ?", new String[]{String.valueOf(contactsModel.getPhoneNumber()),
                    String.valueOf(contactsModel.getCashewId())});
        } catch (Exception e) {
            Log.e("ContactsMapper",
                    "Error while updating data");
        }
        return status;
    }

    /**
     * Returns a cursor over all stored phone number rows.
     */
    public Cursor getContactsData() {
        // The caller owns the returned cursor and must close it. It is null when the query throws.
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT  * FROM  "
                    + ContactsHandler.TABLE_PHONE_NUMBER;

            cursor = rdb.rawQuery(selectQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the contacts matching both the phone number and the cashew id.
     */
    public Vector<ContactSuggestionsModel> getContactDetails(String phoneNumber, String cashewId) {

        String MakeSelect = "select * from  " + ContactsHandler.TABLE_PHONE_NUMBER + "  where "
                + ContactsHandler.KEY_PHONE_NUMBER + "  =  ?" + " AND "
                + ContactsHandler.KEY_CASHEW_ID + "  =  ?";

        // String.valueOf turns a null argument into the text "null", so a null input searches for
        // that literal text rather than failing the bind.
        return getContact(MakeSelect, String.valueOf(phoneNumber), String.valueOf(cashewId));
    }


    /**
     * Returns the contacts stored for the given phone number.
     */
    public Vector<ContactSuggestionsModel> getContactFromPhoneNumber(String phoneNumber) {

        String MakeSelect = "select * from  " + ContactsHandler.TABLE_PHONE_NUMBER + "  where "
                + ContactsHandler.KEY_PHONE_NUMBER + "  =  ?";

        return getContact(MakeSelect, String.valueOf(phoneNumber));
    }

    /**
     * Returns the contacts stored for the given cashew id.
     */
    public Vector<ContactSuggestionsModel> getContactFromCashewID(String cashewId) {

        String MakeSelect = "select * from  " + ContactsHandler.TABLE_PHONE_NUMBER + "  where "
                + ContactsHandler.KEY_CASHEW_ID + "  =  ?";

        return getContact(MakeSelect, String.valueOf(cashewId));
    }

    /* Returns the contact request id stored for the given cashew id, or an empty string. */
    public String getContactIdByCashewId(String cashewId) {
        Cursor cursor = null;
        String contactId = "";

        // The column name is written literally and must stay equal to KEY_CONTACT_REQUEST_ID. When
        // several rows share the cashew id, only the first returned row is read.
        String MakeSelect = "select contact_request_id from  " + ContactsHandler.TABLE_PHONE_NUMBER
                + "  where cashew_id  =  ?";

        cursor = rdb.rawQuery(MakeSelect, new String[]{String.valueOf(cashewId)});
        if (cursor != null && cursor.moveToFirst()) {
            contactId = cursor.getString(0);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactId;

    }

    /**
     * Matches phoneId against the contact_request_id column, returning an empty vector when
     * nothing matches.
     */
    public Vector<ContactSuggestionsModel> getContactFromPhoneId(String phoneId) {

        String MakeSelect = "select * from  " + ContactsHandler.TABLE_PHONE_NUMBER
                + "  where " + ContactsHandler.KEY_CONTACT_REQUEST_ID + "  =  ?";
        return getContact(MakeSelect, String.valueOf(phoneId));
    }

    /**
     * Runs the given select with its bound arguments and maps each row to a model. An empty result
     * gives an empty vector, never null. The indexes follow CREATE_PHONE_NUMBER_TABLE: 0 phone_id
     * is skipped, then 1 phone number, 2 request id, 3 server name, 4 cashew id and 5 individual
     * status, so they only hold for select * on that table.
     */
    private Vector<ContactSuggestionsModel> getContact(String MakeSelect, String... selectionArgs) {
        Cursor cursor = rdb.rawQuery(MakeSelect, selectionArgs);

        Vector<ContactSuggestionsModel> contact = new Vector<ContactSuggestionsModel>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContactSuggestionsModel contactsModel = new ContactSuggestionsModel();
                contactsModel.setRequestId(cursor.getString(2));
                contactsModel.setIndividualStatus(cursor.getInt(5));
                contactsModel.setCashewId(cursor.getString(4));
                contactsModel.setPhoneNumber(cursor.getString(1));
                contactsModel.setServerName(cursor.getString(3));
                contact.add(contactsModel);
            } while (cursor.moveToNext());
        }
        // Closed after the loop so the cursor is released on both the empty and non-empty paths.
        if (cursor != null) {
            cursor.close();
        }
        return contact;
    }

    /**
     * Returns the contact request id stored for the given phone number, or an
     * empty string.
     */
    public String getContactIdByPhone(String phone) {

        Cursor cursor = null;
        String contactId = "";

        // DISTINCT collapses duplicate request ids. When the phone number has several different
        // ids, only the first returned one is given back, and an unmatched number gives an empty
        // string.
        String MakeSelect = "select DISTINCT contact_request_id from  " + ContactsHandler.TABLE_PHONE_NUMBER
                + "  where phone_number  =  ?";

        cursor = rdb.rawQuery(MakeSelect, new String[]{String.valueOf(phone)});
        if (cursor != null && cursor.moveToFirst()) {
            contactId = cursor.getString(0);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactId;
    }

    /**
     * Removes every row and returns how many were deleted. Unlike the other writes, an exception
     * here reaches the caller.
     */
    public int deleteAll() {
        return wdb.delete(ContactsHandler.TABLE_PHONE_NUMBER, null, null);
    }
}
