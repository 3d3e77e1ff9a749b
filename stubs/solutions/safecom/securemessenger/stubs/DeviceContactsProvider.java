/*
 * Stands for the device's address book (the ContactsContract provider), which Robolectric lacks.
 * A plain in-memory provider, registered for the "com.android.contacts" authority, holding the
 * contacts that a test or the start puts in with addContact. It answers the queries the app makes:
 * Contacts.CONTENT_URI, Phone.CONTENT_URI and Email.CONTENT_URI (any selection on their columns)
 * and PhoneLookup.CONTENT_FILTER_URI (by digits). It holds no photos.
 */
package solutions.safecom.securemessenger.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

public class DeviceContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a new, empty address book with Robolectric and returns it. */
    public static DeviceContactsProvider register() {
        return Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Contacts live only in memory for the run, where Android's contacts provider keeps them
        // in a database file.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        for (String table : new String[] {"phones", "emails"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                    + " data1 TEXT, data2 INTEGER, data4 TEXT, digits TEXT)");
        }
        return true;
    }

    /** Adds one contact with its mobile numbers and home addresses. */
    public void addContact(String name, String[] phones, String[] emails) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", phones.length > 0 ? 1 : 0);
        long id = db.insert("contacts", null, contact);
        for (String phone : phones) {
            addData("phones", id, name, phone, Phone.TYPE_MOBILE);
        }
        for (String email : emails) {
            addData("emails", id, name, email, Email.TYPE_HOME);
        }
    }

    private void addData(String table, long id, String name, String value, int type) {
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("data1", value);
        row.put("data2", type);
        if (table.equals("emails")) {
            row.put("data4", name); // Email.DISPLAY_NAME is data4, the name shown with an address
        }
        row.put("digits", value.replaceAll("[^0-9]+", ""));
        db.insert(table, null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        } else if (path.equals("/data/phones")) {
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        } else if (path.equals("/data/emails")) {
            return db.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
        } else if (path.startsWith("/phone_lookup/")) {
            String digits = uri.getLastPathSegment().replaceAll("[^0-9]+", "");
            // Matches exact digits only, where Android compares numbers loosely: a search for
            // 5550101 misses the stored 15550101 here but finds it on a device.
            return db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number FROM phones WHERE digits = ?",
                    new String[] {digits});
        }
        // Any other URI gives null here, where Android's contacts provider throws
        // IllegalArgumentException.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes nothing and gives null, unlike Android's provider, which stores the row; delete
        // and update below likewise change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
