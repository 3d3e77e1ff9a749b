/*
 * Shows ContactsRecord suggestions as rows with an invite button whose look follows each record's
 * acceptance status. getView reuses rows through ViewHolder. A click marks the record as sent and
 * then looks up the contact's phone and email matches, sending one request per match whose cashew
 * id is not the user's own. Each request is stored through ContactMessageMapper before
 * SenderHandler sends it. cashewnutId is static and is loaded from DBAccountsMapper on the first
 * construction that finds it blank.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.ContactsRecord;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.EmailIdMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.PhoneNumberMapper;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.sender.SenderHandler;

/* ArrayAdapter class for the List of Contacts */
public class SuggestionsAdapter extends ArrayAdapter<ContactsRecord> {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Shared by all instances as the sender id; matches with this id are skipped when sending.
	 */
	private static String cashewnutId = "";
	private ArrayList<ContactsRecord> list = null;
	public SuggestionsFragment suggestionsFragment=new SuggestionsFragment();;
	/**
	 * Only contactName is filled in when a row is inflated; inviteButton and requestedSent are
	 * looked up again on every getView call.
	 */
	public static class ViewHolder {
		public TextView contactName;
		public Button inviteButton;
		public TextView requestedSent;
	}

	public SuggestionsAdapter(Context context, int textViewResourceId,
			ArrayList<ContactsRecord> contacts_names) {
		super(context, textViewResourceId, contacts_names);
		this.context = context;
		list = contacts_names;
		inflater = LayoutInflater.from(context);
		if (cashewnutId == null || cashewnutId.trim().equals("")) {
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = accountsMapper.getAccount();
			cashewnutId = accountsModel.getCashewnutId();
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// record can be null; the name and button are then left as the reused row had them, but
		// the click listener is still attached.
		ContactsRecord record = getItem(position);

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.contacts_invite, null);
			holder.contactName = (TextView) convertView
					.findViewById(R.id.contact_names);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.inviteButton = (Button) convertView
				.findViewById(R.id.inviteButton);
		holder.requestedSent = (TextView) convertView
				.findViewById(R.id.requestedSent);
		holder.inviteButton.setTag(position);
		holder.inviteButton.setClickable(true);
	
		if (record != null) {

			holder.contactName.setText(record.getCashewName());
			// Button texts after compose contacts selection
			int status = record.getAcceptanceStatus();
			if (status == -1) {
				try {
					holder.inviteButton.setText(context
							.getString(R.string.add_friend));
					holder.inviteButton.setTextColor(Color.WHITE);
					holder.inviteButton.setVisibility(View.VISIBLE);
					holder.inviteButton.setEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (status == 0) {

				try {
					holder.inviteButton.setEnabled(false);
					holder.inviteButton.setText(context
							.getString(R.string.req_sent));
					holder.inviteButton.setTextColor(Color.BLACK);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		final Button inviteButton = holder.inviteButton;
		// The sent state is shown, and kept on the record for the row's next showing, before any
		// send. One request is then sent per phone match and per email match of this contact.
		inviteButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CashewnutApplication.isNetworkConnected()) {
					inviteButton.setEnabled(false);
					inviteButton.setText(context
							.getString(R.string.req_sent));
					inviteButton.setTextColor(Color.BLACK);
					record.setAcceptanceStatus(0);
					String contactId = record.getContactId();
					sendRequestsByPhone(contactId);
					sendRequestsByEmail(contactId);
				} else {
					CashewnutApplication.showShortToast(
							CashewnutApplication.app.getApplicationContext(), context.getString(R.string.no_interner_connection));
				}
			}
		});
		return convertView;

	}

	/**
	 * Sends one phone-based request, with the flag true, for each phone match of the contact whose
	 * cashew id is not the user's own. It returns null on every path, so callers ignore the
	 * result.
	 */
	private ContactMessageModel sendRequestsByPhone(String contactId) {
		Vector<ContactSuggestionsModel> phoneMatches = PhoneNumberMapper
				.getInstance().getContactFromPhoneId(contactId);
		ContactMessageModel contactMessageModel = null;
		String toCashewId = "";
		String phoneNumber = "";
		String name = "";
		if (phoneMatches != null && phoneMatches.size() > 0) {
			for (int i = 0; i < phoneMatches.size(); i++) {
				ContactSuggestionsModel cModel = phoneMatches.get(i);
				toCashewId = cModel.getCashewId();
				phoneNumber = cModel.getPhoneNumber();
				name = cModel.getServerName();
				if (!toCashewId.equals(cashewnutId)) {
					contactMessageModel = SenderHandler.getInstance()
							.constructMessage(cashewnutId, toCashewId,
									phoneNumber, name, true);
					if (contactMessageModel != null) {
						System.out.println("msg count=" + i);
						sendRequest(contactMessageModel);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Works like sendRequestsByPhone, but uses the email matches and their email ids, with the
	 * flag false. It also always returns null.
	 */
	private ContactMessageModel sendRequestsByEmail(String contactId) {
		Vector<ContactSuggestionsModel> emailMatches;
		ContactMessageModel contactMessageModel = new ContactMessageModel();
		emailMatches = EmailIdMapper.getInstance().getContactFromPhoneID(
				contactId);
		String toCashewId = "";
		String name = "", emailId = "";
		if (emailMatches != null && emailMatches.size() > 0) {
			for (int i = 0; i < emailMatches.size(); i++) {
				ContactSuggestionsModel cModel = emailMatches.get(i);
				toCashewId = cModel.getCashewId();
				emailId = cModel.getEmailId();
				name = cModel.getServerName();
				if (!toCashewId.equals(cashewnutId)) {
					contactMessageModel = SenderHandler.getInstance()
							.constructMessage(cashewnutId, toCashewId, emailId,
									name, false);
					if (contactMessageModel != null) {
						System.out.println("msg count=" + i);
						sendRequest(contactMessageModel);
					}
				}

			}
		}
		return null;
	}
	/**
	 * Stores the message locally first and sends it only when the insert returns an id of -1 or
	 * more. If the network is down at this point, the message is neither stored nor sent.
	 */
	public void sendRequest(ContactMessageModel contactMessageModel) {

		if (CashewnutApplication.isNetworkConnected()) {
			// Insert message to local Db
			int localHeaderId = (int) ContactMessageMapper.getInstance()
					.insert(contactMessageModel);
			// Send contact to server
			if (localHeaderId > -1) {
				SenderHandler.getInstance().sendContact(contactMessageModel,
						localHeaderId);
			}
		}
	}


	
}
