/*
 * Lists the groups the signed-in account belongs to and opens a group conversation when one is
 * tapped. onCreate reads optional forwarding extras and loads the account id. addToList then keeps
 * the stored groups whose member list holds that id, sorts them by name and removes repeated
 * server ids into resultItems, which backs the adapter. Expanding the search action copies
 * resultItems into arraylist, each keystroke filters the adapter against that copy, and collapsing
 * clears the text. A tap hands the group's members and any forwarded content to
 * ConversationViewActivity and closes this screen.
 */
package solutions.safecom.securemessenger.activities.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.GroupCreateActivity;
import solutions.safecom.securemessenger.adapter.GroupsListAdapter;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.util.Helper;

public class GroupsListActivity extends CashewnutActivity implements AdapterView.OnItemClickListener{

	/**
	 * Groups that passed the membership check, sorted by name; the same server id can still appear
	 * more than once here.
	 */
	ArrayList<GroupModel> listitems = new ArrayList<GroupModel>();
	ArrayList<GroupModel> groupsList;
	
	GroupsListAdapter listAdapter;
	ListView listView;
	/**
	 * One entry per server group id, in name order; onItemClick reads it by the tapped row
	 * position.
	 */
	ArrayList<GroupModel> resultItems = new ArrayList<GroupModel>();
	/**
	 * Stays null until the search action is first expanded, so filtering relies on the copy made
	 * there.
	 */
	ArrayList<GroupModel> arraylist = null; 
	String cashewnutId = "";
	private EditText editsearch;
	/**
	 * Forwarding extras, passed unchanged to the conversation; a missing extra leaves the field
	 * null rather than empty.
	 */
	String filePath="",mimeType="",msg="",forwarded_attchment = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.group_fragment_list);
		idleTime = System.currentTimeMillis();
		listView = (ListView) findViewById(R.id.list);
		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0);
		groupsList = new ArrayList<GroupModel>();
		Intent intent = getIntent();
        if(intent != null && intent.getExtras() != null && intent.getExtras().size() > 0){
        	try{
        		filePath = intent.getStringExtra("filePath");
        		if(filePath != null && !filePath.equals("")){
        			mimeType = intent.getStringExtra("mimeType");
        		}
        		forwarded_attchment = intent.getStringExtra("forwarded_attchment");
        		// This read runs whether or not a file path was given, so it replaces the value
        		// set just above.
        		mimeType = intent.getStringExtra("mimeType");
        		msg=intent.getStringExtra("forwarded_message");
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
		// cashewnutId must be set before addToList, because isGroupMember compares every member
		// against it; if the lookup throws, it stays empty.
		try{
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = accountsMapper.getAccount();
			cashewnutId= accountsModel.getCashewnutId();
		}catch(Exception e){
			e.printStackTrace();
		}
		addToList();
		listAdapter = new GroupsListAdapter(this,resultItems);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemSelect(position);
				return true;
			}
		});
	}
	private TextWatcher textWatcher = new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    // The query is lower-cased with the default locale and matched against the copy taken on
	    // expand, not against the adapter's current rows.
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
	    	 listAdapter.filter(arraylist,text);
	    }
	    public void afterTextChanged(Editable s) {}
	};
	  
	/**
	 * Returns true in every case so the search view still collapses; text and focus are reset only
	 * when an EditText has focus.
	 */
	private boolean clearSearch(){
		try {
			if (getCurrentFocus() instanceof EditText) {
				editsearch.setText("");
				getCurrentFocus().clearFocus();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * isShow true forces the soft keyboard open; false hides it using the given field's window
	 * token.
	 */
	private void viewHideKeyboard(EditText editText, boolean isShow) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				if(isShow)
				{
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}else{
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		 // editsearch is first assigned here, so the text watcher and clearSearch depend on this
		 // menu having been created.
		 editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
		MenuItem menuSearch = menu.findItem(R.id.menu_search);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							return clearSearch();
						}
	
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							// A fresh copy is taken on every expand, so the filter always starts
							// from the full deduplicated list.
							arraylist = new ArrayList<GroupModel>();
							arraylist.addAll(resultItems);
							editsearch.requestFocus();
							viewHideKeyboard(editsearch,true);
							return true;
						}
	
					});
		// Inflated into the same menu, adding the new-group item after the search item.
		getSupportMenuInflater().inflate(R.menu.contacts_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.contacts_new:
				try{
					// Opens group creation with status 1 and an empty group id, then closes this
					// list.
					Intent i = new Intent(this, GroupCreateActivity.class);
					i.putExtra("status", 1);
					i.putExtra("group_id", "");
					startActivity(i);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		return true;
	}	
	
	/**
	 * Example: stored groups "Team" (id 7), "Alpha" (id 3) and "Team" (id 7), all including the
	 * account, sort to Alpha, Team, Team, and resultItems becomes Alpha, Team.
	 */
	void addToList(){
		try{
			DBGroupsMapper profileMapper = DBGroupsMapper.getInstance();
			groupsList = profileMapper.getGroupsList();
			if(groupsList != null){
				for(int i = 0; i < groupsList.size(); i++){
					GroupModel gModel = groupsList.get(i);
					if(isGroupMember(gModel.getServerGroupId())){
					 	  listitems.add(gModel);
					}
				}
				Collections.sort(listitems, new Comparator<GroupModel>() {
		                @Override
		                public int compare(GroupModel groupModel1, GroupModel groupModel2){
		                    // String.compareTo is case-sensitive, so "Zed" sorts before "alpha".
		                    return groupModel1.getGroupName().compareTo(groupModel2.getGroupName());
		                }
				});
				Set<String> ids = new HashSet<String>();
				for (GroupModel item : listitems) {
			        // HashSet.add returns false for an id already seen, so only the first group in
			        // sorted order with each id is kept.
			        if (ids.add(item.getServerGroupId())) {
			        	resultItems.add(item);
		            }
		        }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the group through Helper and scans its JSON member array for the trimmed account id;
	 * a missing group, a null id or a JSON error gives false.
	 */
	public boolean isGroupMember(String groupId) {
		GroupModel gModel = Helper.getGroupDetails(groupId);
		if(gModel != null){
			try {
				JSONArray members = gModel.getMembers();
				for(int i=0; i<members.length(); i++){
					if(cashewnutId != null && cashewnutId.trim().equals(members.getString(i))){
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		GroupModel groupModel = resultItems.get(position);
		Intent intent = new Intent(this,ConversationViewActivity.class);
		ArrayList<String> receipients = new ArrayList<String>();
		try {
			JSONArray members = groupModel.getMembers();
			for(int i=0; i<members.length(); i++){
				receipients.add(members.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		intent.putExtra("from",cashewnutId);
		intent.putExtra("to",receipients);
		// The server group id serves as both the thread id and the group id of the conversation.
		intent.putExtra("threadId",groupModel.getServerGroupId());
		intent.putExtra("groupId", groupModel.getServerGroupId());
		intent.putExtra("filePath", filePath);
		intent.putExtra("mimeType", mimeType);
		intent.putExtra("forwarded_message",msg);
		intent.putExtra("forwarded_attchment",forwarded_attchment);
		startActivity(intent);
		finish();
	}
	
	private void onListItemSelect(int position) {
		// A long press only toggles the adapter's selection and does not open the conversation.
		listAdapter.toggleSelection(position);
	}
}
