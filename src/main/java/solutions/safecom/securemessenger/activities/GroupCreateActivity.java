/*
 * Shows the user's contacts with checkboxes and, according to the "status" extra, either creates a
 * new group (1) or adds the checked contacts to the group named by "group_id" (2). onCreate loads
 * the contacts, sorts them by first name and de-duplicates them by id. The menu item chosen runs
 * GroupCreateTask with 0 or 2. Both paths store or read the group through DBGroupsMapper and hand
 * it to SenderHandler.sendGroup. They then poll the database every two seconds, at most nine
 * times, for a server group id (create) or a larger member count (add). A created group opens
 * ConversationViewActivity on the new thread.
 */
package solutions.safecom.securemessenger.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.adapter.GroupCreateAdapter;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.sender.SenderHandler;

public class GroupCreateActivity extends CashewnutActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * listitems holds every stored contact in first-name order; resultItems holds one contact per
	 * id and is the adapter's data.
	 */
	ArrayList<ContactsModel> listitems = new ArrayList<ContactsModel>();
	ArrayList<ContactsModel> contactList;
	ArrayList<ContactsModel> resultItems = new ArrayList<ContactsModel>();
	ListView listView;
	GroupCreateAdapter listAdapter;
	EditText groupName;
	/**
	 * The user's own id, used as group owner and first member. It stays "" when reading the
	 * account fails.
	 */
	String cashewnutId = "";
	private int status = 0;// 1: create new group, 2: add member
	/**
	 * Server id of the group to extend, taken from the "group_id" extra; it is null when that
	 * extra is absent.
	 */
	private String groupId = "";

	LinearLayout progressBar = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Intent intent = getIntent();
		// A missing "status" becomes 0, which inflates no menu and leaves the name field's
		// visibility as the layout sets it.
		if (intent != null) {
			status = intent.getIntExtra("status", 0);
			groupId = intent.getStringExtra("group_id");
		}

		setContentView(R.layout.group_create_activity);
		View groupNameView = findViewById(R.id.groupname);

		// groupName is assigned only when the view is an EditText; status 2 hides it because
		// adding members needs no name.
		if (groupNameView instanceof EditText) {
			groupName = (EditText) groupNameView;
			if (status == 1) {
				groupName.setVisibility(View.VISIBLE);
			} else if (status == 2) {
				groupName.setVisibility(View.GONE);
			}
		}

		listView = (ListView) findViewById(R.id.list);
		progressBar = (LinearLayout) findViewById(R.id.listprogress);
		progressBar.setVisibility(View.GONE);

		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0);
		contactList = new ArrayList<ContactsModel>();

		// resultItems must be filled before the adapter is built on it.
		addToList();

		listAdapter = new GroupCreateAdapter(this, resultItems);

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		try {
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = null;
			accountsModel = accountsMapper.getAccount();
			cashewnutId = accountsModel.getCashewnutId();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		// Status 1 shows the menu holding the next item (create), status 2 the one holding
		// add_member. Any other value inflates nothing.
		if (status == 1)
			inflater.inflate(R.menu.newgroup_menu, menu);
		else if (status == 2)
			inflater.inflate(R.menu.addgroup_menu, menu);

		return true;
	}

	/**
	 * Copies the stored contacts, sorts them by first name, then keeps in resultItems the first
	 * contact seen for each id. For example "Ann" (id 7), "Bob" (id 9) and "Anna" (id 7) sort to
	 * Ann, Anna, Bob, and Ann and Bob are kept. An exception during the sort, such as from a null
	 * first name, leaves resultItems empty.
	 */
	void addToList() {
		try {
			DBContactsMapper contactsMapper = DBContactsMapper.getInstance();
			ArrayList<ContactsModel> contactList = contactsMapper
					.getContactNameAndIDList();
			if (contactList != null) {
				ContactsModel contactModel = null;
				for (int i = 0; i < contactList.size(); i++) {
					contactModel = contactList.get(i);
					listitems.add(contactModel);
				}
				Collections.sort(listitems, new Comparator<ContactsModel>() {
					@Override
					public int compare(ContactsModel s1, ContactsModel s2) {
						return s1.getFirstName().compareTo(s2.getFirstName());

					}
				});
				/**
				 * Removing duplicate elements in an arraylist
				 */
				Set<String> ids = new HashSet<>();
				for (ContactsModel item : listitems) {
					if (ids.add(item.getCashewnutId()))
						resultItems.add(item);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creating requires a network connection, at least one checked contact and a non-blank name.
	 * Adding requires a checked contact and a non-blank groupId, and leaves the network check to
	 * addMember. A failed check returns false and starts no task.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.next:
			if (!CashewnutApplication.isNetworkConnected()) {
				runOnUiThread(new Runnable() {
					public void run() {
						CashewnutApplication.showShortToast(
								getApplicationContext(),
								getString(R.string.sender_network_unavailable));
					}
				});
				result = false;
			} else {
				ArrayList<ContactsModel> list = getSelectedContacts();
				if (list == null || list.size() < 1)
					result = false;
				else {
					String gName = groupName.getText().toString();
					if (gName == null || gName.trim().equals("")) {

						groupName
								.setError(getString(R.string.error_field_required));
						groupName.requestFocus();
						result = false;
					} else {
						// execute in background thread;

						GroupCreateTask task = new GroupCreateTask();
						// The value 0 makes doInBackground run createNewGroup.
						task.execute(new Integer(0));
					}
				}
			}
			break;
		case R.id.add_member:
			try {
				ArrayList<ContactsModel> list = getSelectedContacts();
				if (list == null || list.size() < 1)
					result = false;
				else {
					if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
						// execute in background thread;

						GroupCreateTask task = new GroupCreateTask();
						// The value 2 makes doInBackground run addMember.
						task.execute(new Integer(2));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		return result;
	}

	/**
	 * Runs the blocking send-and-poll work off the main thread behind the progress bar. Only the
	 * create path returns an Intent; on success the add path finishes the activity from
	 * doInBackground and returns null.
	 */
	private class GroupCreateTask extends AsyncTask<Object, Void, Intent> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Intent doInBackground(Object... params) {
			Intent intent = null;
			Integer id = (Integer) params[0];

			if (id == 0)
				intent = createNewGroup();
			else if (id == 2) {
				if (addMember()) {
					setResult(RESULT_OK);
					finish();
				}
			}

			return intent;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			super.onPostExecute(intent);
			progressBar.setVisibility(View.GONE);
			// A null Intent, which comes from a failed or timed-out creation or from any add, only
			// hides the progress bar.
			if (intent != null) {
				try {
					if (CashewnutActivity.context != null) {

						// Navigation goes through the static CashewnutActivity.context. When it is
						// null, nothing is started and this activity stays open.
						CashewnutActivity.context.startActivity(intent);
						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the member ids with the owner first, then each checked id not already present, so the
	 * owner is never listed twice. For example, owner "u1" with checked "u2" and "u1" gives
	 * ["u1","u2"]. The local insert's row id becomes the group id, with operation 0, before
	 * sending. The method returns null when nothing is checked, the insert fails, or no server id
	 * appears within nine checks.
	 */
	private Intent createNewGroup() {
		Intent ret_intent = null;
		try {
			ArrayList<ContactsModel> list = getSelectedContacts();
			String gName = groupName.getText().toString();

			if (list == null || list.size() < 1)
				return ret_intent;

			/**
			 * First construct the members list
			 */
			JSONArray array = new JSONArray();
			array.put(cashewnutId);// the sender should be a member of the group
									// always
			for (int i = 0; i < list.size(); i++) {
				if (getStringIndexOfJSONArray(array, list.get(i)
						.getCashewnutId()) < 0)
					array.put(list.get(i).getCashewnutId());
			}

			// storing new group model in the db
			GroupModel gModel = new GroupModel();
			gModel.setGroupName(gName);
			gModel.setOwner(cashewnutId);
			gModel.setMembers(array);

			int id = -1;
			try {
				id = (int) DBGroupsMapper.getInstance().insert(gModel);
			} catch (Exception e) {
				e.printStackTrace();
				return ret_intent;
			}

			gModel.setGroupId(id);
			gModel.setOperation(0);

			// send the group creation request, then poll the db for the
			// server group id

			SenderHandler.getInstance().sendGroup(gModel);

			// getGroupDetails looks the group up by its local row id as a string. Polling ends at
			// the first non-empty server group id, or after nine two-second checks.
			String gIdStr = "" + id;

			int loopCount = 0;
			String serverGId = null;

			do {
				Thread.sleep(2 * 1000);
				serverGId = getGroupDetails(gIdStr);
				loopCount++;
			} while ((serverGId == null || serverGId.equals(""))
					&& loopCount <= 8);

			if (serverGId != null && !serverGId.equals("")) {

				ArrayList<String> receipients = new ArrayList<String>(); 
				try {
	                   
	                   JSONArray m_array = gModel.getMembers(); 
	                   for ( int i=0;i<m_array.length();i++) { 
	                       receipients.add(m_array.getString(i)); 
	                    } 
	               } catch (JSONException e) { 
	                   e.printStackTrace();
	               }
				// The server group id serves as both threadId and groupId. "to" carries every
				// member, the sender included.
				ret_intent = new Intent(this, ConversationViewActivity.class);
				ret_intent.putExtra("from", cashewnutId);
				ret_intent.putExtra("to", receipients);
				ret_intent.putExtra("threadId", serverGId);
				ret_intent.putExtra("groupId", serverGId);
				return ret_intent;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return ret_intent;
	}

	/**
	 * Linear search using equals against each stored value, so only a String equal to element
	 * matches; it returns -1 when nothing does.
	 */
	int getStringIndexOfJSONArray(JSONArray array, String element) {
		for (int i = 0; i < array.length(); i++) {
			try {
				if (element.equals(array.get(i)))
					return i;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Runs on the task's background thread, which is why the toasts go through runOnUiThread. Only
	 * the checked ids are sent, with operation 2 and the server group id. It then polls the local
	 * row until its member count exceeds the count read before sending. For example, with 3
	 * members and 2 contacts checked, success comes once the stored count is 4 or more. It returns
	 * false on a timeout or any failure.
	 */
	public boolean addMember() {
		try {
			if (!CashewnutApplication.isNetworkConnected()) {
				runOnUiThread(new Runnable() {
					public void run() {
						CashewnutApplication.showShortToast(
								getApplicationContext(),
								getString(R.string.sender_network_unavailable));
					}
				});
				return false;
			} else {
				ArrayList<ContactsModel> list = getSelectedContacts();

				if (list == null || list.size() < 1)
					return false;

				if (groupId == null || groupId.trim().equalsIgnoreCase(""))
					return false;

				// load the stored group model from the db
				GroupModel gModel = null;
				try {
					gModel = DBGroupsMapper.getInstance().getGroup(groupId,
							true);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				if (gModel == null || gModel.getGroupId() < 0)
					return false;

				// This count is taken before sending and is the baseline that the polling compares
				// against.
				int oldCount = gModel.getMembers().length();

				/**
				 * First construct the members list
				 */
				JSONArray array = new JSONArray();
				for (int i = 0; i < list.size(); i++) {
					if (getStringIndexOfJSONArray(array, list.get(i)
							.getCashewnutId()) < 0)
						array.put(list.get(i).getCashewnutId());
				}

				if (array.length() < 1) {
					return true;
				}
				GroupModel newModel = new GroupModel();
				newModel.setGroupId(gModel.getGroupId());
				newModel.setServerGroupId(groupId);
				newModel.setMembers(array);
				newModel.setOperation(2);

				boolean isCountChanged = false;
				try {
					// poll until the member count grows, at most nine times

					SenderHandler.getInstance().sendGroup(newModel);

					int loopCount = 0;
					do {
						Thread.sleep(2 * 1000);
						final GroupModel updatedModel = DBGroupsMapper
								.getInstance().getGroup(
										"" + gModel.getGroupId(), false);
						// The count is compared only once the stored row has a server group id. A
						// check made before that counts as no change.
						if (updatedModel.getServerGroupId() != null
								&& !updatedModel.getServerGroupId().equals("")) {
							if (updatedModel.getMembers().length() > oldCount)
								isCountChanged = true;
							else
								isCountChanged = false;
							if (isCountChanged)
								runOnUiThread(new Runnable() {
									public void run() {
										CashewnutApplication
												.showShortToast(
														getApplicationContext(),
														getString(R.string.member_added_successfully));
									}
								});

						}
						loopCount++;
					} while (!isCountChanged && loopCount <= 8);

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return isCountChanged;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the stored server group id for a local id, or null for a blank id or a row that has
	 * none yet. This lookup passes false, as addMember's polling does, while addMember's first
	 * load by groupId passes true.
	 */
	private String getGroupDetails(String id) {
		if (id != null && !id.trim().equalsIgnoreCase("")) {
			GroupModel model = DBGroupsMapper.getInstance().getGroup(id, false);

			if (model.getServerGroupId() != null
					&& !model.getServerGroupId().equals("")) {
				return model.getServerGroupId();
			}
		}
		return null;
	}

	/**
	 * Returns a new list of the checked contacts on each call, so a later call, e.g. from the menu
	 * while the task runs, leaves an earlier caller's list as it was.
	 */
	public ArrayList<ContactsModel> getSelectedContacts() {
		ArrayList<ContactsModel> contactList = new ArrayList<ContactsModel>();

		// Goes over whatever getcheckedposition returns and keeps only contacts whose
		// ischeckedflag is set.
		for (ContactsModel contact : listAdapter.getcheckedposition()) {
			if (contact.ischeckedflag) {
				contactList.add(contact);

			}
		}

		return contactList;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
			// Flips the checked flag that getSelectedContacts reads.
			listAdapter.toggleSelection(pos);
	}

}
