/*
 * Lets the user pick a contact and returns the phone numbers they choose to the calling activity.
 * onCreate opens the system contact picker, and onActivityResult reads every phone number of the
 * picked contact into phoneNumbers. launchAddItems then shows a multi-choice dialog of those
 * numbers, with checked entries tracked in mSelectedItems. The "To" button sends the checked
 * numbers back as one comma-joined string extra through the static context and closes the
 * activity.
 */
package solutions.safecom.securemessenger.activities.compose;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Vector;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.R;

public class LoadContacts extends CashewnutActivity {

	int nameId;

	int numberIdx;

	protected static final String DEBUG_TAG = "Debug:";
	protected static final int PICK_CONTACT_CODE = 1;

	Intent intent;

	Vector<String> phoneNumbers = new Vector<String>();
	ArrayList<String> mSelectedItems;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog's "To" handler sets the result through this static reference, so it must be
		// assigned before the picker returns.
		LoadContacts.context = this;

		/* Launch the contact picker activity */
		intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The pick comes back in onActivityResult under PICK_CONTACT_CODE; nothing else is shown
		// until then.
		startActivityForResult(intent, PICK_CONTACT_CODE);

	}

	SimpleCursorAdapter m_slvAdapter;
	ListView m_lvContacts;

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Any non-OK result, such as backing out of the picker, finishes the activity without
		// calling setResult.
		if (resultCode == RESULT_OK) {
			switch (reqCode) {
			case (PICK_CONTACT_CODE):
				String contactId;
				Cursor cursor = null;

				try {
					Uri result = data.getData();
					Log.e(DEBUG_TAG, "Got a contact result: " + result.toString());
					// get the contact id from the Uri
					contactId = result.getLastPathSegment();

					// query for everything phone
					cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[] { contactId }, null);

					int typeIdx = cursor.getColumnIndex(Phone.TYPE);
					int numberIdx = cursor.getColumnIndex(Phone.NUMBER);

					// let's just get the number
					while (cursor.moveToNext()) {
						String phoneNumber = cursor.getString(numberIdx);
						cursor.getString(typeIdx);

						phoneNumbers.add(phoneNumber);
						Log.e(DEBUG_TAG, "Got number: " + phoneNumber);
					}

					// A contact with no numbers ends the activity at once; otherwise the numbers
					// are copied into the dialog's own array before the vector is cleared.
					if (phoneNumbers.size() >= 1) {
						launchAddItems(phoneNumbers);
						phoneNumbers.clear();
					} else {
						finish();
					}
					cursor.close();
				} catch (Exception e) {
					// Any exception while reading, such as a null data Intent, ends the activity.
					Log.e(DEBUG_TAG, "Failed to get number data", e);
					finish();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} else {
			finish();
			Log.w(DEBUG_TAG, "Warning: activity result not ok");
		}
	}

	public void launchAddItems(final Vector<String> items) {

		mSelectedItems = new ArrayList<String>();

		// The listener's which index points into this array, so its order must match the dialog
		// items.
		final String[] itms = items.toArray(new String[items.size()]);

		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		ab.setTitle(this.getString(R.string.contacts_choose_id)).setCancelable(true)

		.setMultiChoiceItems(itms, null, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					mSelectedItems.add(itms[which]);
				} else if (mSelectedItems.contains(itms[which])) {
					mSelectedItems.remove(itms[which]);
				}
			}
		}).setPositiveButton("To", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(getApplicationContext(), Compose.class);
				StringBuffer receipients = new StringBuffer();
				// Each non-blank selection is followed by a comma, so picking 555 and 777 gives
				// "555,777,"; picking none gives "".
				for (String mSel : mSelectedItems) {
					if (mSel != null) {
						if (!mSel.trim().equals("")) {
							receipients.append(mSel);
							receipients.append(",");
						}
					}
				}
				intent.putExtra(LoadContacts.this.getString(R.string.contacts_receipient), receipients.toString());
				((CashewnutActivity) LoadContacts.context).setResult(RESULT_OK, intent);

				LoadContacts.this.finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Cancelling the dialog finishes the activity without setting a result.
			public void onCancel(DialogInterface dialog) {
				LoadContacts.this.finish();
			}
		});

		ab.create();
		ab.show();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Filtering runs only once an adapter exists, and the filtered adapter is reattached to
		// the list.
		if (m_slvAdapter != null) {
			m_slvAdapter.getFilter().filter(s);
			m_lvContacts.setAdapter(m_slvAdapter);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
	}

	private static Context context = null;

}
