/*
 * onCreate wires up the views, takes forwarded content from the intent, applies defaults through
 * setOptions, and then loads the account id and login credentials that later steps need.
 * Recipients build up in the recipients list, which listAdapter shows. They come from typed ids
 * through addRecipient (with CheckIdOnServer for ids not stored locally) and from picked phone
 * numbers through onActivityResult. send builds one message for all recipients using
 * getControlParameters, hands it to SenderHandler, and opens the conversation under the thread id
 * ThreadIdGenerator gives for the sender and recipients.
 */
package solutions.safecom.securemessenger.activities.compose;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.adapter.ComposeContactsListAdapter;
import solutions.safecom.securemessenger.adapter.SpinnerAdapter;
import solutions.safecom.securemessenger.contacts.database.mapper.PhoneNumberMapper;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.sender.SenderHandler;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

/**
 * A new message: recipients added by Messenger ID or picked from the device contacts through
 * LoadContacts, a subject, a body, the message options (defaults from the settings) and a
 * forwarded text or file from the extras filePath, mimeType, forwarded_message and
 * forwarded_attchment. Sending opens the conversation.
 */
public class Compose extends CashewnutActivity implements View.OnClickListener {

	/**
	 * The request code for LoadContacts; onActivityResult ignores any other code.
	 */
	protected static final int PICK_CONTACT_CODE = 1;

	EditText addContact, subject, body, expiry_minuts;
	Spinner priority_spinner;
	CheckBox ack_Checkbox, rectraction_Checkbox, expiry_checkbox;
	TextView attachmentName;
	ListView listView;
	/**
	 * This list is shared by the adapter and every add path. isAdded keeps each id in it at most
	 * once.
	 */
	ArrayList<ContactsModel> recipients = new ArrayList<ContactsModel>();
	ComposeContactsListAdapter listAdapter;
	/**
	 * Filled at the end of onCreate. If that lookup throws, all three stay empty strings, and
	 * those empty strings are what CheckIdOnServer and send then use.
	 */
	String cashewnutId = "", lomentId = "", password = "";
	/**
	 * These are never null, because each extra passes through notNull.
	 */
	String filePath = "", mimeType = "", msg = "", forwarded_attchment = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.compose);

		addContact = (EditText) findViewById(R.id.add_contact);
		subject = (EditText) findViewById(R.id.subject);
		body = (EditText) findViewById(R.id.body);
		priority_spinner = (Spinner) findViewById(R.id.priority_spinner);
		ack_Checkbox = (CheckBox) findViewById(R.id.ack_Checkbox);
		rectraction_Checkbox = (CheckBox) findViewById(R.id.rectraction_Checkbox);
		expiry_checkbox = (CheckBox) findViewById(R.id.expiry_checkbox);
		expiry_minuts = (EditText) findViewById(R.id.expiry_minuts);
		attachmentName = (TextView) findViewById(R.id.attachment_name);
		listView = (ListView) findViewById(R.id.list);
		((Button) findViewById(R.id.add_recipient)).setOnClickListener(this);
		((Button) findViewById(R.id.pick_contact)).setOnClickListener(this);
		((Button) findViewById(R.id.send)).setOnClickListener(this);
		expiry_checkbox.setOnClickListener(this);
		subject.setTypeface(CashewnutApplication.setRobotoFont());
		body.setTypeface(CashewnutApplication.setRobotoFont());

		listAdapter = new ComposeContactsListAdapter(this,
				R.layout.compose_contact_item, recipients);
		listView.setAdapter(listAdapter);

		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			filePath = notNull(intent.getStringExtra("filePath"));
			// mimeType is read only when a file is forwarded; otherwise it stays empty.
			if (!filePath.equals("")) {
				mimeType = notNull(intent.getStringExtra("mimeType"));
			}
			forwarded_attchment = notNull(intent
					.getStringExtra("forwarded_attchment"));
			msg = notNull(intent.getStringExtra("forwarded_message"));
		}
		body.setText(msg);
		// The label shows forwarded_attchment when it is given, else the file's own name, so
		// "/x/y/photo.jpg" shows "photo.jpg".
		if (filePath.equals("")) {
			attachmentName.setVisibility(View.GONE);
		} else {
			attachmentName.setText(forwarded_attchment.equals("") ? new File(
					filePath).getName() : forwarded_attchment);
		}

		// This runs before the account lookup and does not depend on it.
		setOptions();

		try {
			cashewnutId = DBAccountsMapper.getInstance().getAccount()
					.getCashewnutId();
			LomentDataModel lomentDataModel = ProfileStore.getInstance()
					.getLomentData();
			lomentId = lomentDataModel.getLomentId();
			password = lomentDataModel.getPassword();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns an absent extra into an empty string, so the fields can be compared with equals("")
	 * without null checks.
	 */
	private static String notNull(String value) {
		return value == null ? "" : value;
	}

	/** The options start from the settings, shown as the settings screen shows them. */
	private void setOptions() {
		// The position in this array is the priority value, from 0 (highest) to 3 (low), the same
		// number getControlParameters sends.
		String[] flags = new String[] { getString(R.string.settings_highest),
				getString(R.string.settings_high),
				getString(R.string.settings_medium),
				getString(R.string.settings_low) };
		priority_spinner.setAdapter(new SpinnerAdapter(this, R.layout.spinner,
				flags));
		// Low (position 3) is the default when no stored setting overrides it.
		priority_spinner.setSelection(3);
		expiry_minuts.setEnabled(false);
		SettingsModel settingmodel = new SettingsStore().getSettingsData();
		if (settingmodel != null) {
			// For each option, a stored value of -1 or less means "not set". Any other value turns
			// the option on, so 0 also checks a box.
			if (settingmodel.getPriority() > -1) {
				priority_spinner.setSelection(settingmodel.getPriority());
			}
			ack_Checkbox.setChecked(settingmodel.getAcknowledge() > -1);
			rectraction_Checkbox.setChecked(settingmodel.getRestricted() > -1);
			if (settingmodel.getExpiryStatus() > -1) {
				expiry_checkbox.setChecked(true);
				expiry_minuts.setEnabled(true);
				// The minutes field is editable only while expiry is on, and the checkbox click
				// handler keeps the two in step.
				expiry_minuts.setText("" + settingmodel.getExpiryMinuts());
			}
		}
	}

	/**
	 * Reads the current view state on every call. Each flag becomes "1" or "-1". Expiry is the
	 * trimmed minutes only when the box is checked and the text is all digits: "15" stays "15",
	 * while "", "1.5" or "-3" give "-1".
	 */
	public MessageControlParameters getControlParameters() {
		MessageControlParameters controlParameters = new MessageControlParameters();
		controlParameters.setPriority(String.valueOf(priority_spinner
				.getSelectedItemPosition()));
		controlParameters.setMessageAck(ack_Checkbox.isChecked() ? "1" : "-1");
		controlParameters.setRestricted(rectraction_Checkbox.isChecked() ? "1"
				: "-1");
		String minutes = expiry_minuts.getText().toString().trim();
		controlParameters.setExpiry(expiry_checkbox.isChecked()
				&& minutes.matches("[0-9]+") ? minutes : "-1");
		return controlParameters;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_recipient:
			addRecipient(addContact.getText().toString().trim());
			break;
		case R.id.pick_contact:
			startActivityForResult(new Intent(this, LoadContacts.class),
					PICK_CONTACT_CODE);
			break;
		case R.id.expiry_checkbox:
			expiry_minuts.setEnabled(expiry_checkbox.isChecked());
			break;
		case R.id.send:
			send();
			break;
		default:
			break;
		}
	}

	/** True when the id is already a recipient or is this account's own. */
	private boolean isAdded(String id) {
		// This account's own id counts as already added, so adding oneself is silently skipped.
		if (id.equals(cashewnutId)) {
			return true;
		}
		for (ContactsModel contactsModel : recipients) {
			if (id.equals(contactsModel.getCashewnutId())) {
				return true;
			}
		}
		return false;
	}

	private void addToRecipients(String id, String name) {
		if (!isAdded(id)) {
			ContactsModel contactsModel = new ContactsModel();
			contactsModel.setCashewnutId(id);
			contactsModel.setFirstName(name);
			recipients.add(contactsModel);
			listAdapter.notifyDataSetChanged();
		}
		// The input box is cleared whether or not the id was new.
		addContact.setText("");
	}

	/**
	 * A stored contact is added at once; any other id is looked up on the server first, as the
	 * contacts list adds a contact.
	 */
	public void addRecipient(String id) {
		// An id must match AppConfiguration.ID_PATTERN and have at least 5 characters.
		if (!Pattern.matches(AppConfiguration.ID_PATTERN, id)
				|| id.length() < 5) {
			CashewnutApplication.showShortToast(getApplicationContext(),
					getString(R.string.valid_cashewnut_id));
		} else if (isAdded(id)) {
			addContact.setText("");
		} else {
			// A stored contact is recognised by a non-blank first name. Anything else goes to the
			// server check, or to the no-network toast.
			String name = DBContactsMapper.getInstance().getContact(id)
					.getFirstName();
			if (name != null && name.trim().length() > 0) {
				addToRecipients(id, name);
			} else if (CashewnutApplication.isNetworkConnected()) {
				// The parameters go in the order lomentId, password, id, and doInBackground reads
				// them by index.
				new CheckIdOnServer().execute(lomentId, password, id);
			} else {
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.no_interner_connection));
			}
		}
	}

	/**
	 * LoadContacts returns the picked numbers joined with commas, under the key that the string
	 * contacts_receipient holds. Each number is matched with a stored contact, else with a
	 * suggestion found on the server for that number.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Points the inherited currentActivity and context back at this screen when the picker
		// returns.
		currentActivity = this;
		context = this;
		if (requestCode != PICK_CONTACT_CODE || resultCode != RESULT_OK
				|| data == null) {
			return;
		}
		// A missing extra becomes an empty string, which splits into one empty entry that is
		// skipped below.
		String numbers = notNull(data
				.getStringExtra(getString(R.string.contacts_receipient)));
		ArrayList<ContactsModel> contactList = DBContactsMapper.getInstance()
				.getContactNameAndIDList();
		for (String number : numbers.split(",")) {
			// Matching uses digits only, so "+12-34" and "1234" compare equal.
			String digits = number.replaceAll("[^0-9]", "");
			if (digits.equals("")) {
				continue;
			}
			boolean found = false;
			for (ContactsModel contactsModel : contactList) {
				String phone = notNull(contactsModel.getPhone()).replaceAll(
						"[^0-9]", "");
				// A suffix match in either direction lets a number match with or without a prefix,
				// so "441234" matches "1234". The first stored contact that matches wins, and a
				// contact with no phone never matches.
				if (!phone.equals("")
						&& (phone.endsWith(digits) || digits.endsWith(phone))) {
					addToRecipients(contactsModel.getCashewnutId(),
							contactsModel.getFirstName());
					found = true;
					break;
				}
			}
			if (!found) {
				// This lookup gets the raw trimmed number, not the digits-only form, and only the
				// first suggestion is added.
				Vector<ContactSuggestionsModel> suggestions = PhoneNumberMapper
						.getInstance().getContactFromPhoneNumber(number.trim());
				if (suggestions.size() > 0) {
					addToRecipients(suggestions.get(0).getCashewId(), suggestions
							.get(0).getServerName());
				} else {
					CashewnutApplication.showShortToast(getApplicationContext(),
							number.trim() + " " + getString(R.string.compose_number_not_found));
				}
			}
		}
	}

	/**
	 * Sends one message to all recipients, then opens its conversation. Nothing is sent without a
	 * recipient, or without a text or file.
	 */
	public void send() {
		String text = body.getText().toString();
		// Recipients are checked first, so an empty message with no recipients reports the missing
		// recipient.
		if (recipients.size() < 1) {
			CashewnutApplication.showShortToast(getApplicationContext(),
					getString(R.string.compose_no_recipient));
			return;
		}
		// A blank body is allowed when a file is attached.
		if (text.trim().equals("") && filePath.equals("")) {
			body.setError(getString(R.string.error_field_required));
			body.requestFocus();
			return;
		}
		try {
			Vector<String> to = new Vector<String>();
			for (ContactsModel contactsModel : recipients) {
				to.add(contactsModel.getCashewnutId());
			}
			HashMap<String, String> attachments = new HashMap<String, String>();
			if (!filePath.equals("")) {
				// The attachments map holds at most one entry, from path to MIME type, and the
				// type may be empty.
				attachments.put(filePath, mimeType);
			}
			// constructMessage gets the recipients as one comma-joined string, while the
			// conversation intent below gets them as a list.
			MessageModel messageModel = SenderHandler.getInstance()
					.constructMessage(cashewnutId, TextUtils.join(",", to),
							subject.getText().toString(), text, attachments,
							getControlParameters());
			SenderHandler.getInstance().send(messageModel);

			Intent intent = new Intent(this, ConversationViewActivity.class);
			intent.putExtra("from", cashewnutId);
			intent.putExtra("to", new ArrayList<String>(to));
			// The same set of people always gets the same thread id, whatever order they were
			// added in.
			intent.putExtra("threadId", ThreadIdGenerator.getThreadId(cashewnutId, to));
			// groupId is empty here, whereas the group picker puts the server group id.
			intent.putExtra("groupId", "");
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home) {
			// Up closes the screen without sending; every other item is consumed.
			finish();
		}
		return true;
	}

	/** Looks the id up on the server and, when it exists, stores the contact and adds it. */
	private class CheckIdOnServer extends AsyncTask<String, Void, Boolean> {
		protected ProgressDialog _pd;
		String cashewnutID = "";

		@Override
		protected void onPreExecute() {
			// Shows a non-cancelable spinner while the lookup runs; onPostExecute dismisses it.
			_pd = ProgressDialog.show(Compose.this, "",
					getString(R.string.login_please_wait), true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The id is kept in the task so onPostExecute knows which id was checked.
			cashewnutID = params[2];
			// This runs off the UI thread, and its result decides only whether the id gets added.
			return AccountHandler.getInstance().getNameFromSthithi(params[0],
					params[1], cashewnutID);
		}

		@Override
		protected void onPostExecute(Boolean found) {
			// On success, the name is read back from the local contacts after the lookup.
			if (found) {
				addToRecipients(cashewnutID, DBContactsMapper.getInstance()
						.getContact(cashewnutID).getFirstName());
			} else {
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.message_compose_not_exist));
			}
			// The spinner is dismissed after either the add or the toast.
			_pd.dismiss();
		}
	}
}
