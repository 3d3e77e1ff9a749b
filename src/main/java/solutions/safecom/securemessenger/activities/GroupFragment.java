/*
 * Builds the list of groups once, in onCreateView, keeping only the stored groups whose member
 * list contains this account's id, and holds them in resultItems. The adapter, the search and the
 * tap handler all use resultItems, the tap handler by position. The forwarding extras and the
 * account id are read before the list is built and are copied into the conversation intent when a
 * row is tapped. The search box comes from the options menu: expanding it copies resultItems into
 * arraylist, and the adapter filters against that copy while the user types.
 */
package solutions.safecom.securemessenger.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.adapter.GroupsFragmentAdapter;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.util.Helper;

/**
 * Groups tab of ContactTabsActivity: the groups the account belongs to. A tap opens the group's
 * conversation with the forwarded file or message the host was started with, then finishes the
 * host.
 */
public class GroupFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * This field is set only in onCreateOptionsMenu, and the text watcher reads it, so the menu
	 * must exist before any typing.
	 */
	private EditText editsearch;
	ArrayList<GroupModel> resultItems = new ArrayList<GroupModel>();
	/**
	 * Holds a copy of resultItems taken when search expands; it is null until then.
	 */
	ArrayList<GroupModel> arraylist = null;
	ListView listView;
	GroupsFragmentAdapter listAdapter;
	String cashewnutId = "";
	/**
	 * These start empty. When the host intent has extras, each is replaced by its extra, which is
	 * null when that key is absent.
	 */
	String filePath = "", mimeType = "", msg = "", forwarded_attchment = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.group_fragment_list, container, false);
		setHasOptionsMenu(true);

		listView = (ListView) rootView.findViewById(R.id.list);
		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0);

		Intent intent = getSherlockActivity().getIntent();
		// Only an intent with at least one extra overwrites the empty defaults.
		if (intent != null && intent.getExtras() != null && intent.getExtras().size() > 0) {
			filePath = intent.getStringExtra("filePath");
			mimeType = intent.getStringExtra("mimeType");
			msg = intent.getStringExtra("forwarded_message");
			forwarded_attchment = intent.getStringExtra("forwarded_attchment");
		}
		try {
			// If this lookup throws, cashewnutId keeps its initial empty string. If it returns a
			// null id, every membership check is false.
			cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Needs cashewnutId for the membership check, and must fill resultItems before the adapter
		// wraps it.
		addToList();
		listAdapter = new GroupsFragmentAdapter(getSherlockActivity(), resultItems);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	/**
	 * Fills resultItems with the member groups, sorted by name, one row per server group id.
	 */
	void addToList() {
		// Membership is tested for each group through Helper.getGroupDetails on its server id, not
		// on the stored row itself.
		ArrayList<GroupModel> listitems = new ArrayList<GroupModel>();
		try {
			ArrayList<GroupModel> groupsList = DBGroupsMapper.getInstance().getGroupsList();
			if (groupsList != null) {
				for (GroupModel gModel : groupsList) {
					if (isGroupMember(gModel.getServerGroupId())) {
						listitems.add(gModel);
					}
				}
				// Sorting happens before duplicates are dropped, so among rows sharing one id the
				// first by name is kept; rows "B" and "A" with the same id leave only "A". A null
				// group name makes compare throw, the catch swallows it, and resultItems stays
				// empty.
				Collections.sort(listitems, new Comparator<GroupModel>() {
					@Override
					public int compare(GroupModel groupModel1, GroupModel groupModel2) {
						return groupModel1.getGroupName().compareTo(groupModel2.getGroupName());
					}
				});
				// HashSet.add returns false for an id already seen, which skips that row.
				Set<String> ids = new HashSet<String>();
				for (GroupModel item : listitems) {
					if (ids.add(item.getServerGroupId())) {
						resultItems.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the trimmed account id exactly with each member string. A missing group counts as
	 * not a member, and so does a member read error, unless a match was already found before the
	 * error.
	 */
	boolean isGroupMember(String groupId) {
		GroupModel gModel = Helper.getGroupDetails(groupId);
		if (gModel != null) {
			try {
				JSONArray members = gModel.getMembers();
				for (int i = 0; i < members.length(); i++) {
					if (cashewnutId != null && cashewnutId.trim().equals(members.getString(i))) {
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The query is lowercased with the device locale before the adapter filters the copy
			// taken at expand time.
			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			listAdapter.filter(arraylist, text);
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		// The search item's action view is the EditText itself.
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
		menu.findItem(R.id.menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the text on collapse fires the watcher once more with an empty query.
				if (getSherlockActivity().getCurrentFocus() instanceof EditText) {
					editsearch.setText("");
					getSherlockActivity().getCurrentFocus().clearFocus();
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// The copy is taken again on every expand, from resultItems as it is at that
				// moment.
				arraylist = new ArrayList<GroupModel>();
				arraylist.addAll(resultItems);
				editsearch.requestFocus();
				return true;
			}
		});
		// The contacts menu is inflated after the search menu, so its items come after it.
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.contacts_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns RESULT_OK and closes the whole picker, not just this tab.
			getSherlockActivity().setResult(Activity.RESULT_OK);
			getSherlockActivity().finish();
			break;
		case R.id.contacts_new:
			Intent i = new Intent(getSherlockActivity(), GroupCreateActivity.class);
			// Opens group creation with status 1 and an empty group_id, then closes the picker.
			// The forwarded content is not passed on.
			i.putExtra("status", 1);
			i.putExtra("group_id", "");
			startActivity(i);
			getSherlockActivity().finish();
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The tapped row is looked up in resultItems by its position.
		GroupModel groupModel = resultItems.get(position);
		ArrayList<String> receipients = new ArrayList<String>();
		try {
			JSONArray members = groupModel.getMembers();
			// If a member read fails, the members read so far are kept as recipients.
			for (int i = 0; i < members.length(); i++) {
				receipients.add(members.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(getSherlockActivity(), ConversationViewActivity.class);
		intent.putExtra("from", cashewnutId);
		intent.putExtra("to", receipients);
		// The server group id is used as both thread id and group id. Compose instead derives the
		// thread id from the member ids.
		intent.putExtra("threadId", groupModel.getServerGroupId());
		intent.putExtra("groupId", groupModel.getServerGroupId());
		intent.putExtra("filePath", filePath);
		intent.putExtra("mimeType", mimeType);
		intent.putExtra("forwarded_message", msg);
		intent.putExtra("forwarded_attchment", forwarded_attchment);
		startActivity(intent);
		// Finishing the host ends the picker, so Back from the conversation does not come back
		// here.
		getSherlockActivity().finish();
	}
}
