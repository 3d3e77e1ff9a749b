/*
 * Holds the table and column names used by the contact mappers, and the SQL that creates and drops
 * the five contact tables. createTables runs each CREATE TABLE IF NOT EXISTS statement in turn, so
 * calling it on a database that already has them leaves their rows untouched. PhoneNumberMapper
 * reads result columns by position, so the column order in these statements is part of its
 * contract. droptables removes the same five tables, and closeDB closes a handle that is still
 * open.
 */
package solutions.safecom.securemessenger.contacts.helper;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database manager for the database
 *
 */
public class ContactsHandler {
    /**
     * Table Names
     */
    public static final String TABLE_PHONE_NUMBER = "table_phone_number";
    public static final String TABLE_CONTACT_REQUEST_MASTER = "table_contact_request_master";
    public static final String TABLE_EMAIL_ID = "table_email_id";
    public static final String TABLE_CONTACT_MESSAGE = "table1_contact_message";
    /**
     * Holds the single invite row written by InviteFriendsMapper.
     */
    public static final String TABLE_INVITE_FRIENDS = "invite_friends";
    /**
     * DataBase Attributes
     */
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_SNO = "request_sno";
    public static final String KEY_CONTACT_ID = "contact_id";
    public static final String KEY_LOCAL_ID = "local_id";
    public static final String KEY_ACC_STATUS = "acceptance_status";
    public static final String KEY_PHONE_ID = "phone_id";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_CASHEW_ID = "cashew_id";
    public static final String KEY_EMAIL_ID = "email_id";
    public static final String KEY_EMAIL_LOCAL_ID = "email_local_id";
    public static final String KEY_STATUS = "message_status";
    public static final String KEY_COMMENTS = "message_comments";
    public static final String KEY_FROM = "message_from";
    public static final String KEY_TO = "message_to";
    public static final String KEY_COMMAND = "message_command";
    public static final String KEY_TYPE = "message_type";
    public static final String KEY_CREATION_TIME = "creation_time";
    public static final String KEY_LAST_UPDATE_TIME = "last_updated_time";
    public static final String KEY_SERVER_NAME = "server_name";
    /**
     * Present in both the phone number and email id tables, holding the request id that lookups
     * return as text.
     */
    public static final String KEY_CONTACT_REQUEST_ID = "contact_request_id";
    public static final String KEY_SERVER_CASHEW_NAME = "server_cashew_name";
    public static final String KEY_INDIVIDUAL_STATUS = "individual_status";
    /**
     * Declared TEXT in the invite table, so SQLite stores the integer 1 that InviteFriendsMapper
     * writes as the text 1.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_DATA = "data";


    /**
     * Table creation String
     */
    public static final String CREATE_CONTACT_REQUEST_MASTER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONTACT_REQUEST_MASTER
            + "("
            + KEY_SNO
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_CONTACT_ID
            + " TEXT,"
            + KEY_ACC_STATUS
            + " INTEGER)";

    /**
     * This column order fixes the indexes read by PhoneNumberMapper.getContact, phone_id 0 through
     * individual_status 5. Adding a column anywhere but the end shifts them.
     */
    public static final String CREATE_PHONE_NUMBER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PHONE_NUMBER
            + "("
            + KEY_PHONE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_PHONE_NUMBER
            + " TEXT,"
            + KEY_CONTACT_REQUEST_ID
            + " TEXT,"
            + KEY_SERVER_CASHEW_NAME
            + " TEXT,"
            + KEY_CASHEW_ID
            + " TEXT,"
            + KEY_INDIVIDUAL_STATUS
            + " INTEGER)";

    /**
     * Same shape as the phone number table, with email_id in place of phone_number, keyed by its
     * own autoincrementing email_local_id.
     */
    public static final String CREATE_EMAIL_ID_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_EMAIL_ID
            + "("
            + KEY_EMAIL_LOCAL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_EMAIL_ID
            + " TEXT,"
            + KEY_CONTACT_REQUEST_ID
            + " TEXT,"
            + KEY_SERVER_CASHEW_NAME
            + " TEXT,"
            + KEY_CASHEW_ID
            + " TEXT,"
            + KEY_INDIVIDUAL_STATUS
            + " INTEGER)";

    /**
     * Creation and update times are INTEGER columns, and phone_number and email_id reuse the
     * column names of the contact tables.
     */
    public static final String CREATE_CONTACT_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONTACT_MESSAGE
            + "("
            + KEY_LOCAL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_SERVER_ID
            + " TEXT,"
            + KEY_FROM
            + " TEXT,"
            + KEY_TO
            + " TEXT,"
            + KEY_TYPE
            + " INTEGER,"
            + KEY_STATUS
            + " INTEGER,"
            + KEY_COMMENTS
            + " TEXT,"
            + KEY_CREATION_TIME
            + " INTEGER,"
            + KEY_LAST_UPDATE_TIME
            + " INTEGER,"
            + KEY_PHONE_NUMBER
            + " TEXT,"
            + KEY_EMAIL_ID
            + " TEXT,"
            + KEY_SERVER_NAME
            + " TEXT)";

    /**
     * Query to create Invite Friends Table.
     */

    public static final String CREATE_INVITE_FRIENDS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_INVITE_FRIENDS + "(" + KEY_ID + " TEXT,"
            + KEY_DATA + " TEXT)";
    /**
     * Method to create the tables for the first time
     *
     */
    public static void createTables(SQLiteDatabase db) {
        Log.d("== table check ==", " Checking whether exists  the table");

        // Each statement skips a table that already exists, so a repeat call changes nothing. No
        // table references another, so the order carries no dependency.
        db.execSQL(CREATE_CONTACT_REQUEST_MASTER_TABLE);
        db.execSQL(CREATE_PHONE_NUMBER_TABLE);
        db.execSQL(CREATE_EMAIL_ID_TABLE);
        db.execSQL(CREATE_CONTACT_MESSAGE_TABLE);
        db.execSQL(CREATE_INVITE_FRIENDS_TABLE);
    }

    /**
     * Method to drop the tables
     *
     */
    public void droptables(SQLiteDatabase db) {
        // Drops all five tables with their data. IF EXISTS lets it run when some are missing, and
        // createTables must run again before the mappers use them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT_REQUEST_MASTER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_NUMBER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMAIL_ID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVITE_FRIENDS);


    }

    /**
     * Method to close the data base
     *
     */
    public void closeDB(SQLiteDatabase db) {
        // The open check lets this be called on a null or already closed handle without error.
        if (db != null && db.isOpen())
            db.close();
    }

}
