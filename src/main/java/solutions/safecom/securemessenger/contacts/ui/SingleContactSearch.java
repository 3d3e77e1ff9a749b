/*
 * Lets the user search the server for one phone number or email address and send contact requests
 * to the accounts it returns. A click on the search button clears the earlier results and starts
 * SearchTask. SearchTask builds a JSON query, sends it with the stored account credentials through
 * AccountHandler, and then parses the reply on the UI thread into the shared map and contactsList.
 * ComposeContactsListAdapter shows one row per server name; its invite button builds one message
 * per suggestion, stores it locally and hands it to SenderHandler. onCreate must run before any
 * search, because it loads cashewnutId, lomentId and password.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.jsonModel.ContactsJson;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sender.SenderHandler;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

/*
 * This Activity would handling loading contact and also the 
 * sending of the contacts from one cashewId to another cashewId 
 * through the server 
 */
public class SingleContactSearch extends CashewnutActivity {

	/**
	 * Request code that is not used.
	 */
	private static final int REQUEST_PICK_CONTACT = 12;
	/**
	 * Set to this activity in onCreate; onPostExecute passes it to the completion toast.
	 */
	public static Context context;
	static Uri uri;
	Intent intent;
	EditText messageBody;
	EditText receipientText;
	String receipientID = null;
	String filePath = "";
	String mimeType = "";
	Button searchContact;
	TextView title;
	ListView listView;
	/**
	 * Static, so it is read from DBAccountsMapper only while it is null or blank, and later
	 * instances reuse the first value; every request built by the adapter uses it as the sender
	 * id.
	 */
	private static String cashewnutId = "";
	private ComposeContactsListAdapter contactsAdapter;
	ArrayList<String> contactsList;
	ArrayList<String> phoneCashewList;
	ArrayList<String> emailCashewList;
	/**
	 * Keyed by server name; each list holds every suggestion with that name, from both the number
	 * and the email results. contactsList holds the same keys in the order they were first seen,
	 * and the adapter draws its rows from it.
	 */
	HashMap<String, ArrayList<ContactSuggestionsModel>> map;
	HashMap<String, Integer> statusMap;
	private String lomentId = "";
	private String password = "";
	/**
	 * The lists and maps are created here so that onCreate can hand contactsList to the adapter by
	 * reference; later clear and add calls on that same list show up in the rows after
	 * notifyDataSetChanged.
	 */
	public SingleContactSearch() {
		intent = null;
		receipientID = null;
		filePath = "";
		mimeType = "";
		contactsList = new ArrayList<String>();
		phoneCashewList = new ArrayList<String>();
		emailCashewList = new ArrayList<String>();
		map = new HashMap<String, ArrayList<ContactSuggestionsModel>>();
		statusMap = new HashMap<String, Integer>();
	}

	String adapterFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.search_contact);
		idleTime = System.currentTimeMillis();
		intent = getIntent();

		context = SingleContactSearch.this;
		// The adapter wraps contactsList itself rather than a copy, so addToList only needs to add
		// names and notify.
		contactsAdapter = new ComposeContactsListAdapter(this,
				R.layout.search_item, contactsList);
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(contactsAdapter);

		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);

		searchContact = (Button) findViewById(R.id.searchContact);
		receipientText = (EditText) findViewById(R.id.emailorphone);
		title = (TextView) findViewById(R.id.title);
		searchContact.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The names and their suggestions are cleared, as addToList adds a name to the
				// list only when the map has no entry for it yet.
				contactsList.clear();
				map.clear();
				contactsAdapter.notifyDataSetChanged();
				String valueString = receipientText.getText().toString().trim()
						.toLowerCase();
				if (valueString != null && valueString.equals("")) {

					receipientText
							.setError(getString(R.string.search_contact_error));
					receipientText.requestFocus();
				} else {
					new SearchTask().execute(valueString);
				}
			}
		});

		if (cashewnutId == null || cashewnutId.trim().equals("")) {
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = accountsMapper.getAccount();
			cashewnutId = accountsModel.getCashewnutId();
		}
		// lomentId and password from ProfileStore are sent with every search request by
		// SearchTask.
		ProfileStore profileStore = ProfileStore.getInstance();
		LomentDataModel lomentDataModel = profileStore.getLomentData();
		lomentId = lomentDataModel.getLomentId();
		password = lomentDataModel.getPassword();
	}

	/**
	 * matches() requires the whole string to fit Android's email pattern, not just a part of it.
	 */
	boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * doInBackground tries this check before the email check, so a string that fits both patterns
	 * is sent as a phone number.
	 */
	boolean isPhoneNumberValid(CharSequence phone) {
		return android.util.Patterns.PHONE.matcher(phone).matches();
	}

	/**
	 * The home/up item sets RESULT_OK and finishes; true is returned for every item, after super
	 * has also seen it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;

		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back finishes the activity with RESULT_OK and consumes the key; every other key goes to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				setResult(RESULT_OK);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public class ComposeContactsListAdapter extends ArrayAdapter<String> {

		private int layoutResourceId;
		private List<String> items;
		private Context context;

		public ComposeContactsListAdapter(Context context, int layoutResourceId,
				List<String> items) {
			super(context, layoutResourceId, items);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View row = inflater.inflate(layoutResourceId, parent, false);
			final Button inviteButton = (Button) row
					.findViewById(R.id.inviteButton);
			inviteButton.setTag(position);
			// Each name in contactsList has a map entry, because addToList adds the name and the
			// entry together.
			ArrayList<ContactSuggestionsModel> item = map.get(items.get(
					position).toString());
			// The status comes from the first suggestion whose ContactMessageMapper lookup returns
			// 0 or 1; any other result moves on to the next suggestion. For example, lookups of 5
			// and then 1 give status 1 and a hidden button, and if no lookup gives 0 or 1 the
			// status stays -1.
			int status = -1;

			for (int i = 0; i < item.size(); i++) {
				ContactSuggestionsModel sModel = item.get(i);

				if (ContactMessageMapper.getInstance().getContactIdByCashewId(
						sModel.getCashewId()) == 0) {

					status = 0;
					break;
				}
				if (ContactMessageMapper.getInstance().getContactIdByCashewId(
						sModel.getCashewId()) == 1) {

					status = 1;
					break;
				}
			}

			/**
			 * Message initially has not been sent, so the status for all
			 * contacts will be -1
			 */
			if (status == -1) {
				try {
					inviteButton.setText(context
							.getString(R.string.add_friend));
					inviteButton.setVisibility(View.VISIBLE);
					inviteButton.setTextColor(Color.WHITE);
					inviteButton.setEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if (status == 0) {
				try {
					inviteButton.setEnabled(false);
					inviteButton.setText(context
							.getString(R.string.req_sent));
					inviteButton.setVisibility(View.VISIBLE);
					inviteButton.setTextColor(Color.BLACK);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (status == 1) {
				try {
					inviteButton.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// On click, one message is built per suggestion in the row. The phone number is used
			// when it is not blank, with the flag true; otherwise the email is used, with the flag
			// false. The button then shows the sent state, whether or not any message was built.
			inviteButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CashewnutApplication.isNetworkConnected()) {
						ArrayList<ContactSuggestionsModel> item = map
								.get(items.get(position).toString());
						for (int i = 0; i < item.size(); i++) {
							ContactSuggestionsModel sModel = item.get(i);
							System.out.println("=========="
									+ sModel.getCashewId() + "-"
									+ sModel.getPhoneNumber() + "-"
									+ sModel.getServerName());
							if (sModel.getPhoneNumber() != null
									&& !sModel.getPhoneNumber().trim()
											.equals("")) {
								ContactMessageModel contactMessageModel = SenderHandler
										.getInstance().constructMessage(
												cashewnutId,
												sModel.getCashewId(),
												sModel.getPhoneNumber(),
												sModel.getServerName(), true);
								if (contactMessageModel != null) {

									sendRequest(contactMessageModel);

								}
							} else {
								ContactMessageModel contactMessageModel = SenderHandler
										.getInstance().constructMessage(
												cashewnutId,
												sModel.getCashewId(),
												sModel.getEmailId(),
												sModel.getServerName(), false);
								if (contactMessageModel != null) {

									sendRequest(contactMessageModel);

								}
							}
						}

						inviteButton.setEnabled(false);
						inviteButton.setText(context
								.getString(R.string.req_sent));
						inviteButton.setVisibility(View.VISIBLE);
						inviteButton.setTextColor(Color.BLACK);
						// This redraws the rows through getView, which works out each status again
						// from ContactMessageMapper, so the lasting state depends on that lookup.
						notifyDataSetChanged();
					} else {
						// When offline, only a toast is shown and nothing is sent or stored.
						CashewnutApplication.showShortToast(
								CashewnutApplication.app.getApplicationContext(), getString(R.string.no_interner_connection));
					}
				}
			});

			TextView name = (TextView) row.findViewById(R.id.name);
			name.setText(items.get(position).toString());
			row.setTag(position);
			return row;
		}

		/**
		 * The network is checked again. The message is first inserted into the local database, and
		 * it is sent only when the insert returns an id of -1 or more; that id is passed with it
		 * so the send is tied to the stored row.
		 */
		public void sendRequest(ContactMessageModel contactMessageModel) {

			if (CashewnutApplication.isNetworkConnected()) {
				// Insert message to local Db
				int localHeaderId = (int) ContactMessageMapper.getInstance()
						.insert(contactMessageModel);
				// Send contact to server
				if (localHeaderId > -1) {
					SenderHandler.getInstance().sendContact(
							contactMessageModel, localHeaderId);
				}
			}
		}
	}

	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled, doInBackground runs the
	 * server query, and onPostExecute dismisses the dialog on both of its paths.
	 */
	private class SearchTask extends AsyncTask<String, Void, String> {

		protected ProgressDialog _pd;

		@Override
		protected String doInBackground(String... params) {
			String valueString = params[0].trim().toLowerCase();
			String response = "";
			try {
				JSONObject jsonObj = new JSONObject();
				JSONArray numbersList = new JSONArray();
				JSONArray emaillist = new JSONArray();
				// Input that fits neither pattern returns "" without any request, which leads
				// onPostExecute to its error path.
				if (!valueString.equals("")
						&& isPhoneNumberValid(valueString)) {
					numbersList.put(valueString);
				} else if (!valueString.equals("")
						&& isEmailValid(valueString)) {
					emaillist.put(valueString);
				} else {
					return "";
				}
				jsonObj.put("phone", numbersList);
				jsonObj.put("email", emaillist);
				String conJson = jsonObj.toString();
				// If an exception is thrown, response stays "" and the field shows the search
				// error.
				response = AccountHandler.getInstance().getCashewId(lomentId, password, conJson);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println("The response from json string is :" + result);
			// A null or empty reply marks the input field with the error instead of listing
			// results.
			if (result != null && !result.equals("")) {
				addToList(result);
				CashewnutApplication.showLongToast(context,
						getString(R.string.search_completed));
			} else {
				receipientText
						.setError(getString(R.string.search_contact_error));
				receipientText.requestFocus();
			}
			_pd.dismiss();

		}
		/**
		 * The Handler is created on the thread that calls this method, which is the main thread
		 * from onPostExecute. The parsing therefore runs after onPostExecute returns, so the
		 * completion toast can appear before the rows do.
		 */
		public void addToList(String response)
		{
			  Handler handler = new Handler();
		      handler.post(new Runnable() {
		    	    @Override
		    	    public void run() {
		    	    	System.out.println("ttt --------------------------");
		    	    	try
		    	    	{
		    	    		JSONObject contact = new JSONObject(response);
		    	    		// If the reply has no "contacts" object, a JSONException is thrown and
		    	    		// caught at the end, and no rows are added.
		    	    		contact= contact.getJSONObject("contacts");
		    	    		// The email map is built first and passed into the number parse;
		    	    		// number results are grouped first, then email results.
		    	    		Map<String, ContactSuggestionsModel> emailModel = ContactsJson.getContactsModelFromEmail(contact,null);
				    	    Map<String, ContactSuggestionsModel> numberModel = ContactsJson.getContactsModelFromNumber(contact,emailModel);	
				    	    if(numberModel!=null)
							for (Map.Entry<String, ContactSuggestionsModel> entry : numberModel.entrySet()) {
					    	try {
			                        
									
									ContactSuggestionsModel contactsModel = entry.getValue();
									// The first suggestion with a given server name creates its
									// list and its row. Later suggestions with that name are added
									// to the same list, so two "Ann" results give one row, and its
									// invite sends two requests.
									if(map.get(contactsModel.getServerName())==null)
									{
									map.put(contactsModel.getServerName(), new ArrayList<ContactSuggestionsModel>());
									contactsList.add(contactsModel.getServerName());
									runOnUiThread(new Runnable() { 	  
									    @Override
									    public void run() {
											contactsAdapter.notifyDataSetChanged();
									    }
									});	
									}
									map.get(contactsModel.getServerName()).add(contactsModel);
								} catch (Exception e) {
								e.printStackTrace();
								}
							}
				    	    
					    	 // Email results are grouped by server name in the same way as the
					    	 // number results.
					    	 if(emailModel!=null)
								for (Map.Entry<String, ContactSuggestionsModel> entry : emailModel.entrySet()) {
						    	try {
				                        
										
										ContactSuggestionsModel contactsModel = entry.getValue();
										if(map.get(contactsModel.getServerName())==null)
										{
										map.put(contactsModel.getServerName(), new ArrayList<ContactSuggestionsModel>());
										contactsList.add(contactsModel.getServerName());
										runOnUiThread(new Runnable() { 	  
										    @Override
										    public void run() {
												contactsAdapter.notifyDataSetChanged();
										    }
										});	
										}
										map.get(contactsModel.getServerName()).add(contactsModel);
									} catch (Exception e) {
									e.printStackTrace();
									}
								}
						    	
		    	    	}
							catch (JSONException e) {
									e.printStackTrace();
								}
		    	    		
		    	    }
		      });
		}

		@Override
		protected void onPreExecute() {
			Resources res = getResources();
			// The dialog is indeterminate and cannot be cancelled; only onPostExecute dismisses
			// it.
			_pd = ProgressDialog.show(SingleContactSearch.this, "", res
					.getString(R.string.searchin_on_server), true, false);

		}

	}
}
