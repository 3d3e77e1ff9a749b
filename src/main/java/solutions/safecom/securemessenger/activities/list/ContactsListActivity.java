/*
 * Lists stored contacts so the user can pick message recipients, and carries any forwarded file
 * path, mime type, message and attachment from the launching intent to whichever screen is opened
 * next. onCreate reads those extras and calls addToList, which fills resultItems (sorted by first
 * name, one row per id) for the adapter. A tap opens a one-to-one conversation. A long press
 * starts an action mode in which several rows can be selected, then either opened as one
 * multi-recipient conversation or turned into a group. Adding a contact checks the typed id
 * locally, then CheckIdOnServer fetches the profile in the background and inserts or updates it
 * both locally and in the list. GroupCreateTask stores and sends a new group, then polls the local
 * store for its server id before opening the group conversation.
 */
package solutions.safecom.securemessenger.activities.list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.compose.Compose;
import solutions.safecom.securemessenger.adapter.ContactsListAdapter;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sender.SenderHandler;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;
import solutions.safecom.securemessenger.sthithi.connection.DataConnection;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;

public class ContactsListActivity extends CashewnutActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	ContactsListAdapter listAdapter;
	/**
	 * Every loaded contact in first-name order, duplicates included; resultItems below holds the
	 * adapter's rows, one per id, and item positions in onItemClick index into resultItems.
	 */
	ArrayList<ContactsModel> listitems = new ArrayList<>();
	ArrayList<ContactsModel> resultItems = new ArrayList<>();
	ArrayList<ContactsModel> contactList;
	/**
	 * Copy of resultItems taken when the search item expands; the text watcher filters against it,
	 * so it stays null until search has been opened once.
	 */
	ArrayList<ContactsModel> arraylist = null;
	private EditText editsearch;
	/**
	 * The account's own id, used as sender, as group owner and as first group member; stays "" if
	 * the account lookup in onCreate throws.
	 */
	String cashewnutId = "";
	/**
	 * These four values are only passed on unchanged in the intents this activity starts.
	 */
	String filePath = "";
	String mimeType = "";
	String msg = "";
	String forwarded_attchment = "";
	LinearLayout progressBar = null;
	/**
	 * Non-null while multi-select is active; onItemClick uses it to choose between opening a chat
	 * and toggling a row, and onDestroyActionMode resets it to null.
	 */
	private ActionMode mActionMode;
	/**
	 * Credentials read from ProfileStore in onCreate and sent with every profile lookup; they stay
	 * "" if that lookup fails.
	 */
	private String lomentId = "";
	private String password = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.contact_fragment_list);

		idleTime = System.currentTimeMillis();

		listView = (ListView) findViewById(R.id.list);
		// Caching off and a fully transparent cache colour hint let the list background show
		// through while scrolling.
		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0x00000000);
		progressBar = (LinearLayout) findViewById(R.id.listprogress);
		// Kept hidden until GroupCreateTask shows it for the duration of group creation.
		progressBar.setVisibility(View.GONE);

		contactList = new ArrayList<>();

		Intent intent = getIntent();
		// getStringExtra returns null for a missing key, so any of these fields can end up null
		// rather than "".
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().size() > 0) {
				try {
					filePath = intent.getStringExtra("filePath");
					if (filePath != null && !filePath.equals("")) {
						mimeType = intent.getStringExtra("mimeType");
					}
					forwarded_attchment = intent.getStringExtra("forwarded_attchment");
					// This unconditional read is the one that decides the final mimeType value.
					mimeType = intent.getStringExtra("mimeType");
					msg = intent.getStringExtra("forwarded_message");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Fills resultItems, which is the list handed to the adapter on the next line.
		addToList();

		listAdapter = new ContactsListAdapter(this, resultItems);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemSelect(position);
				return true;
			}

		});

		// Both lookups share one try block, so if the account lookup throws, lomentId and password
		// also keep their "" defaults.
		try {
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = accountsMapper.getAccount();
			cashewnutId = accountsModel.getCashewnutId();

			ProfileStore lomentDataMapper = ProfileStore.getInstance();
			LomentDataModel lomentDataModel = lomentDataMapper.getLomentData();
			lomentId = lomentDataModel.getLomentId();
			password = lomentDataModel.getPassword();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);
		// The search item's action view is an EditText; the watcher is attached each time the menu
		// is created.
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
		MenuItem menuSearch = menu.findItem(R.id.menu_search);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the text fires onTextChanged with "", so the adapter is filtered with
				// empty text before the search closes.
				return clearSearch();
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Filtering always works from this copy of the rows shown when search opened, not
				// from the adapter's current, possibly filtered, contents.
				arraylist = new ArrayList<>();
				arraylist.addAll(resultItems);
				editsearch.requestFocus();
				viewHideKeyboard(editsearch, true);
				return true;
			}
		});

		// The contacts menu goes into the same menu, so its actions appear next to search.
		inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.contacts_menu, menu);
		return true;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Reads the field rather than s, lowercases with the default locale and refilters the
		// snapshot on every change.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			listAdapter.filter(arraylist, text);
		}
	};

	/**
	 * Always returns true so the collapse goes ahead; text is cleared only when the focused view
	 * is an EditText.
	 */
	private boolean clearSearch() {
		try {
			if (getCurrentFocus() instanceof EditText) {
				editsearch.setText("");
				getCurrentFocus().clearFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * With isShow true the soft keyboard is toggled with SHOW_FORCED; otherwise it is hidden for
	 * editText's window.
	 */
	private void viewHideKeyboard(EditText editText, boolean isShow) {

		try {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				if (isShow)
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				else
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.contacts_add:
			try {
				addContact();
				// This runs right after the dialog is shown, before any id is checked;
				// CheckIdOnServer notifies again once a contact is added.
				listAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Hands the forwarded content to Compose and closes this screen.
		case R.id.contacts_new:
			try {
				Intent i = new Intent(this, Compose.class);
				i.putExtra("filePath", filePath);
				i.putExtra("mimeType", mimeType);
				i.putExtra("forwarded_message", msg);
				i.putExtra("forwarded_attchment", forwarded_attchment);
				startActivity(i);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:

			break;

		}

		return true;
	}

	/**
	 * Example: stored rows Bob(b1), Ann(a1), Ann(a1) sort to Ann, Ann, Bob; the HashSet keeps the
	 * first Ann and Bob, so resultItems gets two rows. compareTo is case-sensitive, so capitalised
	 * names sort before lower-case ones.
	 */
	void addToList() {
		try {
			DBContactsMapper profileMapper = DBContactsMapper.getInstance();
			contactList = profileMapper.getContactNameAndIDList();

			if (contactList != null) {
				for (int i = 0; i < contactList.size(); i++) {
					ContactsModel contactModel = contactList.get(i);
					listitems.add(contactModel);

				}

				Collections.sort(listitems, new Comparator<ContactsModel>() {
					@Override
					public int compare(ContactsModel contactsModel1, ContactsModel contactsModel2) {
						return contactsModel1.getFirstName().compareTo(contactsModel2.getFirstName());
					}
				});

				// Set.add returns false for an id already seen, which skips later rows with the
				// same id.
				Set<String> ids = new HashSet<>();
				for (ContactsModel item : listitems) {
					if (ids.add(item.getCashewnutId())) {
						resultItems.add(item);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Outside action mode a tap opens a conversation with that single contact; inside it the
		// tap only toggles selection.
		if (mActionMode == null) {
			ContactsModel contactsModel = resultItems.get(position);

			Intent intent = new Intent(this, ConversationViewActivity.class);
			ArrayList<String> receipients = new ArrayList<String>();
			receipients.add(contactsModel.getCashewnutId());

			Vector<String> to = new Vector<String>();
			to.add(contactsModel.getCashewnutId());

			// The thread id is derived from the own id and the recipient vector, the same way the
			// multi-select Done action derives it.
			String threadId = ThreadIdGenerator.getThreadId(cashewnutId, to);
			intent.putExtra("from", cashewnutId);
			intent.putExtra("to", receipients);
			intent.putExtra("threadId", threadId);
			intent.putExtra("filePath", filePath);
			intent.putExtra("mimeType", mimeType);
			intent.putExtra("forwarded_message", msg);
			intent.putExtra("forwarded_attchment", forwarded_attchment);
			startActivity(intent);
			// Closing this activity keeps it out of the back stack after a recipient is chosen.
			finish();
		} else {
			onListItemSelect(position);
		}
	}

	private void onListItemSelect(int position) {
		listAdapter.toggleSelection(position);

		boolean hasCheckedItems;
		// The selected count after the toggle decides whether action mode starts (first selection)
		// or finishes (last row deselected).
		if (listAdapter.getSelectedCount() > 0)
			hasCheckedItems = true;
		else
			hasCheckedItems = false;

		if (hasCheckedItems && mActionMode == null)
			// there are some selected items, start the actionMode
			mActionMode = startActionMode(new ActionModeCallback());
		else if (!hasCheckedItems && mActionMode != null)
			// there no selected items, finish the actionMode
			mActionMode.finish();

		if (mActionMode != null) {
			// The custom title view is inflated again on every selection change; title and icon
			// are then found through the activity's views.
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			@SuppressLint("InflateParams") View customNav = inflator.inflate(R.layout.actionmode, null);
			mActionMode.setCustomView(customNav);
			TextView aModeTitle = (TextView) findViewById(R.id.mtitle);
			final ImageView aModeIcon = (ImageView) findViewById(R.id.micon);
			// For example, two selected rows give "2" followed by the conversation_view_selected
			// string.
			String title = String.valueOf(listAdapter.getSelectedCount()) + " " + getString(R.string.conversation_view_selected);
			aModeTitle.setText(title);

			// The close icon ends action mode, which clears the selection through
			// onDestroyActionMode.
			aModeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (mActionMode != null) {
							mActionMode.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	private class ActionModeCallback implements com.actionbarsherlock.view.ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contacts_actionmode_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false signals that the menu needed no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean status = false;
			switch (item.getItemId()) {
			case R.id.createpGroup:
				// create groups
				ArrayList<ContactsModel> members = new ArrayList<>();
				try {
					SparseBooleanArray selected = listAdapter.getSelectedIds();
					// Walks the selection from last to first, so members end up in reverse
					// position order. Only true entries count, and keyAt gives the adapter
					// position.
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							ContactsModel selectedItem = listAdapter.getItem(selected.keyAt(i));
							members.add(selectedItem);
						}
					}

					GroupCreateTask task = new GroupCreateTask();
					// The whole list is passed as one parameter; doInBackground casts ids[0] back
					// to the list.
					task.execute(members);
				} catch (Exception e) {
					e.printStackTrace();
				}

				status = true;
				break;

			case R.id.done:
				ArrayList<String> receipients = new ArrayList<>();
				Vector<String> to = new Vector<>();
				SparseBooleanArray selected = listAdapter.getSelectedIds();
				for (int i = (selected.size() - 1); i >= 0; i--) {
					if (selected.valueAt(i)) {
						ContactsModel selectedItem = listAdapter.getItem(selected.keyAt(i));
						receipients.add(selectedItem.getCashewnutId());
						to.add(selectedItem.getCashewnutId());
					}
				}

				Intent intent = new Intent(ContactsListActivity.this, ConversationViewActivity.class);

				// One thread id covers the own id plus all selected recipients.
				String threadId = ThreadIdGenerator.getThreadId(cashewnutId, to);
				intent.putExtra("from", cashewnutId);
				intent.putExtra("to", receipients);
				intent.putExtra("threadId", threadId);
				intent.putExtra("filePath", filePath);
				intent.putExtra("mimeType", mimeType);
				intent.putExtra("forwarded_message", msg);
				intent.putExtra("forwarded_attchment", forwarded_attchment);
				startActivity(intent);
				finish();
				mode.finish();
				status = true;
				break;
			default:
				break;
			}
			return status;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the adapter's selection so the next long press starts from nothing.
			listAdapter.removeSelection();
			mActionMode = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				setResult(RESULT_OK);
				finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	/**
	 * Shows a dialog for a new contact id. OK with an invalid id shows a toast and keeps the
	 * dialog open. A valid id starts CheckIdOnServer when online, or shows a toast when offline,
	 * and closes the dialog in both cases.
	 */
	public void addContact() {
		try {
			final Dialog dialog = new Dialog(ContactsListActivity.this);
			dialog.setContentView(R.layout.add_contact);
			dialog.setTitle(getString(R.string.add_contact));

			final EditText addContact = (EditText) dialog.findViewById(R.id.add_contact);
			Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);

			dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

			// Attaching the listener after show still works, because clicks arrive only later on
			// the UI thread.
			dialogButtonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = addContact.getText().toString().trim();
					if (!validate(id)) {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_cashewnut_id));
					} else {
						if (CashewnutApplication.isNetworkConnected()) {
							new CheckIdOnServer().execute(lomentId, password, addContact.getText().toString().trim());
						} else {
							CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
						}
						dialog.dismiss();
					}
				}
			});

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Needs more than four characters, then the whole string must be alphanumerics, at most one
	 * '.', '_' or '-', then more alphanumerics. Examples: "ab.cd1" matches; "ab..cd" fails (two
	 * separators); ".abcd" fails (separator first); "abcd" fails the length test.
	 */
	public boolean validate(String cashewnutID) {
		boolean ismaches = false;
		if (cashewnutID != null && !cashewnutID.trim().equals("") && cashewnutID.length() > 4) {
			Pattern pattern = Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_|-)?([A-Z]|[a-z]|[0-9])+$");
			Matcher matcher = pattern.matcher(cashewnutID);
			ismaches = matcher.matches();
		}
		return ismaches;
	}

	/**
	 * Parameters are read in order: lomentId, password, contact id. The result is the raw response
	 * text, or "" if the request threw.
	 */
	private class CheckIdOnServer extends AsyncTask<String, Void, String> {
		protected ProgressDialog _pd;
		String lomentID = "";
		String cashewnutID = "";
		String password = "";

		@Override
		protected String doInBackground(String... params) {
			lomentID = params[0];
			password = params[1];
			cashewnutID = params[2];

			String responseText = "";

			try {
				// The own id and the looked-up id form the path; the password goes in the POST
				// body.
				String url = AppConfiguration.STHITHIAPI + "/user/" + lomentID + "/otheruser/cashewnut/" + cashewnutID + "/getprofile/";

				DataConnection conn = new LomentHttpConnection();
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(Arrays.asList(new BasicNameValuePair("password", password)));

				responseText = conn.sendPost(url, nameValuePairs);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseText;
		}

		@Override
		protected void onPostExecute(String responseText) {
			try {
				// An empty or non-JSON response throws JSONException here, so nothing is added and
				// only the dialog is dismissed.
				JSONObject responseJSON = new JSONObject(responseText);
				if (responseJSON != null) {
					Integer status = (Integer) responseJSON.get("status");
					// Status 0 carries name, phone and email. 30002 shows the "does not exist"
					// toast; any other status shows nothing.
					if (status == 0) {
						String fullname = responseJSON.getString("name");
						String phone = responseJSON.getString("phone");
						String email = responseJSON.getString("email");
						DBContactsMapper profileMapper = DBContactsMapper.getInstance();
						ContactsModel contactsModel = profileMapper.getContact(cashewnutID);
						// A stored contact with a non-blank first name is updated, otherwise a new
						// row is inserted; the model from getContact is used directly in both
						// cases.
						if (contactsModel.getFirstName() != null && contactsModel.getFirstName().trim().length() >= 1) {
							profileMapper.update(cashewnutID, fullname, phone, email);
						} else {
							profileMapper.insert(cashewnutID, fullname, phone, email);
						}

						contactsModel.setFirstName(fullname);
						contactsModel.setPhone(phone);
						contactsModel.setEmailId(email);
						contactsModel.setCashewnutId(cashewnutID);
						// A row already shown for this id gives way to the updated one.
						for (int i = resultItems.size() - 1; i >= 0; i--) {
							if (cashewnutID.equals(resultItems.get(i).getCashewnutId())) {
								resultItems.remove(i);
							}
						}
						// The contact is appended at the end, so it sits outside first-name order
						// until the list is reloaded.
						resultItems.add(contactsModel);
						listAdapter.notifyDataSetChanged();
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.added_contact));
					} else if (status == 30002) {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.message_compose_not_exist));
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Placed after the try so the dialog also closes when parsing fails.
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			_pd = ProgressDialog.show(ContactsListActivity.this, "", getString(R.string.login_please_wait), true, false);
		}
	}


	/**
	 * Reloads the stored contact list into contactList, then asks AccountHandler for each
	 * contact's name using the stored credentials; the returned status is always 0.
	 */
	private class SyncContactsTask extends AsyncTask<String, Void, Integer> {
		protected ProgressDialog _pd;

		@Override
		protected Integer doInBackground(String... params) {
			int status = 0;
			try {
				DBContactsMapper profileMapper = DBContactsMapper.getInstance();
				contactList = profileMapper.getContactNameAndIDList();

				if (contactList != null) {
					for (int i = 0; i < contactList.size(); i++) {
						ContactsModel contactModel = contactList.get(i);
						AccountHandler.getInstance().getNameFromSthithi(lomentId, password, contactModel.getCashewnutId());

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			try {
				_pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			Resources res = getResources();
			_pd = ProgressDialog.show(ContactsListActivity.this, "", res.getString(R.string.login_please_wait), true, false);
		}
	}

	/**
	 * Shows the progress row, builds the group in the background, then opens the group
	 * conversation and closes this screen if create returned an intent. A null intent only hides
	 * the progress row.
	 */
	private class GroupCreateTask extends AsyncTask<Object, Void, Intent> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Intent doInBackground(Object... ids) {
			ArrayList<ContactsModel> contactList = (ArrayList<ContactsModel>) ids[0];

			return create(contactList);
		}

		@Override
		protected void onPostExecute(Intent intent) {
			super.onPostExecute(intent);

			progressBar.setVisibility(View.GONE);
			if (intent != null) {
				try {
					if (context != null) {
						context.startActivity(intent);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private Intent create(ArrayList<ContactsModel> contactList) {

			Intent intent = null;
			try {
				if (!CashewnutApplication.isNetworkConnected()) {
					try {
						// create runs on a background thread, so the toast is posted to the UI
						// thread before returning null.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CashewnutApplication.showShortToast(CashewnutActivity.context, getString(R.string.sender_network_unavailable));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					return intent;
				}

				// The name comes from the count; for example, three selected contacts give "3
				// Recipients".
				String gName = contactList.size() + " Recipients";
				if (gName.equals("") || contactList == null || contactList.size() < 1) {
					return intent;
				}

				// The own id comes first, and each selected id is added once. For example, own
				// "me" and selected b, a, b give ["me","b","a"].
				JSONArray members = new JSONArray();
				members.put(cashewnutId);
				for (int i = 0; i < contactList.size(); i++) {
					if (getStringIndexOfJSONArray(members, contactList.get(i).getCashewnutId()) < 0) {
						members.put(contactList.get(i).getCashewnutId());
					}
				}

				GroupModel gModel = new GroupModel();
				gModel.setGroupName(gName);
				gModel.setOwner(cashewnutId);
				gModel.setMembers(members);

				DBGroupsMapper gMapper = DBGroupsMapper.getInstance();
				// The local row id becomes the group id, and operation 0 is set before the model
				// is sent.
				int id = (int) gMapper.insert(gModel);

				gModel.setGroupId(id);
				gModel.setOperation(0);
				SenderHandler.getInstance().sendGroup(gModel); // create

				// poll until the server group id has been stored locally
				int i = 0;
				String groupServerId = "";
				// Sleeps 2 seconds before each check. The ninth empty check pushes i to 9, which
				// is more than 8, so at most nine checks are made, about 18 seconds in all.
				while (true) {
					Thread.sleep(2000);
					groupServerId = getGroupDetails("" + id);
					if (groupServerId == null || groupServerId.equals("")) {
						i++;
						if (i > 8) {
							break;
						}
					} else {
						break;
					}
				}

				// If no server id appeared, a null intent is returned and the user stays on this
				// screen.
				if (groupServerId == null || groupServerId.equals("")) {
					return intent;
				}

				ArrayList<String> receipients = new ArrayList<String>();
				try {
					// Recipients are read back from the member array, so the own id is included
					// first.
					JSONArray members1 = gModel.getMembers();
					for (i = 0; i < members1.length(); i++) {
						receipients.add(members1.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// For group conversations, the thread id and group id are both the server group
				// id.
				intent = new Intent(context, ConversationViewActivity.class);
				intent.putExtra("from", cashewnutId);
				intent.putExtra("to", receipients);
				intent.putExtra("threadId", groupServerId); // group
				intent.putExtra("groupId", groupServerId); // group
				intent.putExtra("filePath", filePath);
				intent.putExtra("mimeType", mimeType);
				intent.putExtra("forwarded_message", msg);
				intent.putExtra("forwarded_attchment", forwarded_attchment);
				return intent;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return intent;
		}

		/**
		 * Linear search that compares element to each stored value with equals; returns the first
		 * matching index or -1, and element must be non-null.
		 */
		int getStringIndexOfJSONArray(JSONArray jsonArray, String element) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					if (element.equals(jsonArray.get(i))) {
						return i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return -1;
		}

		/**
		 * Returns null for a blank id or while the stored group has no server id yet; otherwise
		 * returns that server id, which the polling loop waits for.
		 */
		private String getGroupDetails(String group_id) {
			if (group_id == null || group_id.trim().equalsIgnoreCase("")) {
				return null;
			}

			DBGroupsMapper gMapper = DBGroupsMapper.getInstance();
			GroupModel gModel = gMapper.getGroup(group_id, false);
			if (gModel.getServerGroupId() == null || gModel.getServerGroupId().equals("")) {
				return null;
			} else {
				return gModel.getServerGroupId();
			}
		}
	}
}
