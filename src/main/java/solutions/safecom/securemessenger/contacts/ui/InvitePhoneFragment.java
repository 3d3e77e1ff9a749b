/*
 * setData builds inviteFriendsList from the device's phone rows minus known numbers, sorts it by
 * name and posts a redraw with runOnUiThread. The adapter made in onCreateView wraps that same
 * list, and search refilters it in place from a copy taken when the search view opens. The invite
 * item joins the numbers at ticked positions with semicolons into one smsto intent and clears
 * those ticks.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.model.InviteModel;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;

/**
 * Lists device phone numbers not matched to known contacts so the user can tick some and send one
 * invite SMS to all of them.
 */
public class InvitePhoneFragment extends SherlockFragment {

	/**
	 * The adapter's backing list: filter clears and refills it, and setData appends to it.
	 */
	ArrayList<InviteModel> inviteFriendsList = new ArrayList<InviteModel>();
	private EditText editsearch;
	ListView listView;
	/**
	 * Not private: the refresh posted by setData reads it, and it is null until onCreateView.
	 */
	InviteFriendsAdapter inviteAdapter;
	/**
	 * Full list copied when search opens; filter reads from it while the shown list shrinks, so
	 * the full set survives filtering. It is null until the first expand.
	 */
	ArrayList<InviteModel> arraylist = null;
	/**
	 * Static, so every instance shares the last ID read in onCreateView; sendSms quotes it in the
	 * text.
	 */
	private static String cashewnutId = "";

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
		View rootView = inflater.inflate(R.layout.contact_list, container, false);
		setHasOptionsMenu(true);
		// Read again each time the view is made.
		cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();

		// The adapter wraps inviteFriendsList itself, which setData may already have filled.
		inviteAdapter = new InviteFriendsAdapter(getSherlockActivity(), R.layout.invite_item, inviteFriendsList);
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(inviteAdapter);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		return rootView;
	}

	/**
	 * Keys of contacts.phone in a status-0 response are numbers already on the server, to leave
	 * out. If the response is blank or not valid JSON, the numbers of stored contacts are left out
	 * instead. Any other status adds nothing.
	 */
	public void setData(String response) {
		// null means add nothing; an empty list means every device number is offered.
		List<String> phoneList = null;
		try {
			JSONObject jsonMessageObject = new JSONObject(response);
			if (jsonMessageObject.getInt("status") == 0) {
				JSONObject contact = jsonMessageObject.getJSONObject("contacts");
				phoneList = new ArrayList<String>();
				// A phone entry that is missing or not an object leaves the list empty, so every
				// device number is offered.
				if (contact.has("phone") && contact.get("phone") instanceof JSONObject) {
					Iterator<String> keySet = contact.getJSONObject("phone").keys();
					while (keySet.hasNext()) {
						phoneList.add(keySet.next());
					}
				}
			}
		} catch (Exception e) {
			// Also reached when status or contacts is missing, since getInt and getJSONObject
			// throw then.
			phoneList = DBContactsMapper.getInstance().getPhoneList();
		}
		if (phoneList != null) {
			addToInviteList(phoneList);
		}
		Collections.sort(inviteFriendsList, new Comparator<InviteModel>() {
			// Case-sensitive name order. A null name throws.
			@Override
			public int compare(final InviteModel contactsModel1, final InviteModel contactsModel2) {
				return contactsModel1.getName().compareTo(contactsModel2.getName());
			}
		});
		// getActivity is null once the fragment is detached; then the redraw is skipped but the
		// list is still changed.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter is null until the fragment's view has been created.
					if (inviteAdapter != null) {
						inviteAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Appends every device number that matches none of knownNumbers.
	 */
	private void addToInviteList(List<String> knownNumbers) {
		try {
			ContentResolver cr = CashewnutApplication.app.getContentResolver();
			// Every phone row of every contact, so a contact with two numbers gives two entries. A
			// null cursor throws and is caught below.
			Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			while (phones.moveToNext()) {
				String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Compared as digits only, the form in which the numbers were sent to the server.
				String digits = number.replaceAll("[^0-9]+", "");
				// Entries with no digits at all, such as "n/a", are skipped.
				if (digits.length() == 0 || phoneContains(digits, knownNumbers))
					continue;
				InviteModel invitePhone = new InviteModel();
				int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				// The label is the platform's localized name for the number's type.
				invitePhone.setLabel(CashewnutApplication.app.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type)));
				invitePhone.setName(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
				// Kept as typed, with its formatting; only the matching uses the digits.
				invitePhone.setPhoneNumber(number);
				inviteFriendsList.add(invitePhone);
			}
			phones.close();
		} catch (Exception e) {
			// A failure mid-scan keeps the entries already added.
			e.printStackTrace();
		}
	}

	/**
	 * Matches when either number contains the other, so "5551234" matches "15551234". A stored
	 * contact without a number matches nothing.
	 */
	boolean phoneContains(String phone, List<String> phoneList) {
		for (String s : phoneList) {
			// Stored numbers are only trimmed, not reduced to digits, so a stored "555-1234" does
			// not contain "5551234".
			if (s != null && s.trim().length() > 0 && (s.trim().contains(phone) || phone.contains(s.trim()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		// The search item's action view must be an EditText, or this cast fails.
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
		menu.findItem(R.id.menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// An empty query restores the whole snapshot.
				editsearch.setText("");
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Taken on every expand, so it holds what the list showed at that moment.
				arraylist = new ArrayList<InviteModel>();
				arraylist.addAll(inviteFriendsList);
				editsearch.requestFocus();
				return true;
			}
		});
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.invite_friends, menu);
	}

	/**
	 * Check state is keyed by list position, like the e-mail tab's.
	 */
	public class InviteFriendsAdapter extends ArrayAdapter<InviteModel> implements CompoundButton.OnCheckedChangeListener {

		/**
		 * The same object as inviteFriendsList, so filtering changes the fragment's list.
		 */
		private List<InviteModel> items;
		LayoutInflater inflater;
		public SparseBooleanArray mCheckStates;

		public InviteFriendsAdapter(final Context context, final int layoutResourceId, final List<InviteModel> items) {
			super(context, layoutResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCheckStates = new SparseBooleanArray(items.size());
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mCheckStates.put((Integer) buttonView.getTag(), isChecked);
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			InviteModel im = items.get(position);
			// A new row is inflated for every call; convertView is not reused.
			View view = inflater.inflate(R.layout.invite_fragment_item, parent, false);
			((TextView) view.findViewById(R.id.name)).setText(im.getName());
			((TextView) view.findViewById(R.id.phnum)).setText(im.getPhoneNumber());
			((TextView) view.findViewById(R.id.label)).setText(im.getLabel());
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
			// The tag and the check are set before the listener, so binding a row writes nothing
			// back into mCheckStates.
			cb.setTag(position);
			cb.setChecked(mCheckStates.get(position, false));
			cb.setOnCheckedChangeListener(this);
			return view;
		}

		/**
		 * A null list means search was never expanded. A blank query restores the snapshot.
		 */
		public void filter(ArrayList<InviteModel> list, String charText) {
			if (list != null) {
				// The name match lowercases both sides with the default locale; the phone match
				// uses the query as typed, so "555" finds "(555) 123".
				String s = charText.toLowerCase(Locale.getDefault()).trim();
				items.clear();
				for (InviteModel invite : list) {
					if (s.length() == 0 || invite.getName().toLowerCase(Locale.getDefault()).contains(s)
							|| invite.getPhoneNumber().contains(s)) {
						items.add(invite);
					}
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// RESULT_OK is set whether or not anything was sent.
			getSherlockActivity().setResult(Activity.RESULT_OK);
			getSherlockActivity().finish();
			break;
		case R.id.invite:
			StringBuilder checkedcontacts = new StringBuilder();
			// listView positions are the adapter's positions, the keys of mCheckStates.
			for (int i = 0; i < listView.getCount(); i++) {
				// get(i) is false for a position whose box was never touched.
				if (inviteAdapter.mCheckStates.get(i)) {
					InviteModel im = (InviteModel) listView.getItemAtPosition(i);
					// Semicolons separate recipients in the smsto URI, giving "555;777" for two
					// ticks.
					if (checkedcontacts.length() > 0)
						checkedcontacts.append(";");
					checkedcontacts.append(im.getPhoneNumber());
					// Each tick is cleared as its number is taken, and the redraw below shows the
					// boxes unchecked.
					inviteAdapter.mCheckStates.put(i, false);
				}
			}
			inviteAdapter.notifyDataSetChanged();
			if (checkedcontacts.length() > 0) {
				sendSms(checkedcontacts.toString());
			}
			break;
		}
		return true;
	}

	private void sendSms(String numbers) {
		// Body is smstext, then the quoted ID, a space, then smstext1, as in the e-mail invite.
		String text = CashewnutApplication.app.getString(R.string.smstext).concat("\"" + cashewnutId + "\"");
		text = text.concat(" " + CashewnutApplication.app.getString(R.string.smstext1));
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		// All recipients go in one intent, so the SMS app opens once for the whole group.
		smsIntent.setData(Uri.parse("smsto:" + numbers));
		smsIntent.putExtra("sms_body", text);
		try {
			startActivity(smsIntent);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles smsto.
			CashewnutApplication.showShortToast(CashewnutApplication.app, "No SMS app installed.");
		}
	}

	/**
	 * Added to the search field in onCreateOptionsMenu; every keystroke refilters from the
	 * snapshot.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Before the first expand arraylist is null and filter does nothing.
			inviteAdapter.filter(arraylist, editsearch.getText().toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
}
