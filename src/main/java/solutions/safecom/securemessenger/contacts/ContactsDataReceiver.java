/*
 * Reads the device's address book through a ContentResolver and collects phone numbers and email
 * addresses that are not already in the app's contacts table. Each collected value maps to the
 * device contact id it came from, and the first contact found for a value keeps it. Both
 * collecting methods read the supplied contacts cursor to its end and close it, so the caller must
 * pass a fresh cursor to each.
 */
package solutions.safecom.securemessenger.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.HashMap;
import java.util.List;

import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;

public class ContactsDataReceiver{

	/**
	 * Matches by substring in either direction after trimming the stored entry, so "5550102030"
	 * matches a stored "15550102030". An empty phone matches any entry, and an empty list returns
	 * false.
	 */
	public boolean phoneContains( String phone,List<String> phoneList) {
		for (String s : phoneList) {
			if (s.trim().contains(phone) || phone.trim().contains(s)) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	public HashMap<String,String> getContactPhoneNumbers(ContentResolver cr , Cursor contactcursor) {
		HashMap<String,String> phoneNumbers = new HashMap<String, String>();
		List<String> phoneList = DBContactsMapper.getInstance().getPhoneList();
		if (contactcursor.getCount() > 0) {
			while (contactcursor.moveToNext()) {
				String id = contactcursor.getString(contactcursor.getColumnIndex(ContactsContract.Contacts._ID));
				@SuppressWarnings("unused")
				String name = contactcursor.getString(contactcursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (Integer.parseInt(contactcursor.getString(contactcursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) >= 0) {
					Cursor phoneCursor = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
					int phoneNumbersSize = phoneCursor.getCount();
					while (phoneCursor.moveToNext()) {
						// Non-digits are stripped before comparison, so "(555) 010-2030" becomes
						// "5550102030".
						String phone = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9]+", "").trim();
						for(int k = 0; k< phoneNumbersSize; k ++){ 
							// A number is kept only if no known number overlaps it and no earlier
							// contact has already claimed it.
							if (!phoneContains(phone,phoneList) && !phoneNumbers.containsKey(phone)) {
								phoneNumbers.put(phone, id);
							}
						}
					}
					// Each per-contact cursor is closed before moving to the next contact; the
					// outer cursor is closed even when it had no rows.
					phoneCursor.close();
				}
			}
		}
		contactcursor.close();
		return phoneNumbers;
	}

	public HashMap<String,String> getContactsEmailIds(ContentResolver cr, Cursor contactcursor) {
		HashMap<String,String> emailIds = new HashMap<String,String>();
		List<String> emailList = DBContactsMapper.getInstance().getEmailList();
		if ((contactcursor.getCount() > 0)) {
			while (contactcursor.moveToNext()) {
				String id = contactcursor.getString(contactcursor.getColumnIndex(ContactsContract.Contacts._ID));
				@SuppressWarnings("unused")
				String name = contactcursor.getString(contactcursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (Integer.parseInt(contactcursor.getString(contactcursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) >= 0) {
					Cursor emailCur = cr.query(CommonDataKinds.Email.CONTENT_URI,null,CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
					int emailsize = emailCur.getCount();
					while (emailCur.moveToNext()) {
						// Emails are only trimmed and then compared exactly against the stored
						// list, unlike phone numbers, which are normalized and matched by
						// substring.
						String email = emailCur.getString(emailCur.getColumnIndex(CommonDataKinds.Email.DATA)).trim();
						for(int j=0;j<emailsize;j++){
							if(!emailIds.containsKey(email)){
								if (!emailList.contains(email)) {
									emailIds.put(email, id);
								}
							}
						}
					}
					emailCur.close();
				}
			}
		}
		contactcursor.close();
		return emailIds;
	}
}
