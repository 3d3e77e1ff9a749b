/*
 * Lists the user's contacts, sorted by first name with one entry per messenger id, and lets the
 * user open a conversation with one contact or with several selected contacts, or build a group
 * from a selection. Any forwarded file, MIME type, message and attachment from the launching
 * intent are kept in fields and copied onto every intent this screen starts. A long press, or a
 * tap while selection is active, toggles items in the adapter and starts or ends an action mode.
 * Creating a group runs in an AsyncTask that stores the group locally, sends it, and polls the
 * local database for the server-assigned id before opening the conversation.
 */
package solutions.safecom.securemessenger.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.compose.Compose;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.adapter.ContactsFragmentAdapter;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.sender.SenderHandler;

public class ContactsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

    private EditText editsearch;
    /**
     * Contacts gathered from the database in sorted order, before duplicates are removed;
     * addToList only appends to it.
     */
    ArrayList<ContactsModel> listitems = new ArrayList<ContactsModel>();
    /**
     * Deduplicated, sorted contacts that back the adapter, so list positions index into this list.
     */
    ArrayList<ContactsModel> resultItems = new ArrayList<ContactsModel>();

    ArrayList<ContactsModel> contactList;

    ListView listView;
    ContactsFragmentAdapter listAdapter;

    /**
     * Snapshot of resultItems taken each time the search view expands; it stays null until the
     * first expansion and is the source the search filter works from.
     */
    ArrayList<ContactsModel> arraylist = null;
    /**
     * The user's own messenger id, used as the sender and as the first group member; it keeps its
     * empty default if the account lookup fails.
     */
    String cashewnutId = "";
    /**
     * Forwarding data read from the launching intent; each value is passed on unchanged to
     * whichever screen is opened next.
     */
    String filePath = "";
    String mimeType = "";
    String msg = "";
    String forwarded_attchment = "";
    Context context = null;
    LinearLayout progressBar = null;
    View rootView = null;
    private ActionMode mActionMode;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options menu is needed because the search field and the new-contact item are only
        // created in onCreateOptionsMenu.
        rootView = inflater.inflate(R.layout.contact_fragment_list, container, false);
        setHasOptionsMenu(true);//add this line to show menu on fragment

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.getDrawingCache(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);

        progressBar = (LinearLayout)rootView.findViewById(R.id.listprogress);
        progressBar.setVisibility(View.GONE);

        contactList =new ArrayList<ContactsModel>();
        context = getActivity();

        // Extras are only read when the launching intent has at least one; otherwise the
        // forwarding fields keep their empty defaults.
        Intent i = getSherlockActivity().getIntent();
        if (null!=i && null!=i.getExtras() && i.getExtras().size()>0)
        {
            try{
                filePath = i.getStringExtra("filePath");
                if (filePath!=null && ! filePath.equals("") ){
                    mimeType = i.getStringExtra("mimeType");
                }
                forwarded_attchment = i.getStringExtra("forwarded_attchment");
                mimeType = i.getStringExtra("mimeType");
                msg = i.getStringExtra("forwarded_message");

            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Must run before the adapter is built, since the adapter is given resultItems, the list
        // this call fills.
        addToList();

        listAdapter = new ContactsFragmentAdapter(getSherlockActivity(), resultItems);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemSelect(position);
                return true;
            }
        });

        // The own id is loaded after the list is built; it is needed by the click handlers and the
        // group task.
        try {
            DBAccountsMapper dbAccountsMapper = DBAccountsMapper.getInstance();
            AccountsModel accountsModel = dbAccountsMapper.getAccount();
            cashewnutId = accountsModel.getCashewnutId();
        }catch (Exception e){e.printStackTrace();}


        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        if (!isVisibleToUser && (null != listView)) {
            int choiceMode = listView.getChoiceMode();
            listView.setChoiceMode(choiceMode);
        }
    }

    /**
     * Reads the search field again on every change and hands the lowercased text and the snapshot
     * taken at expansion to the adapter to filter.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
            listAdapter.filter(arraylist, text);
        }

        public void beforeTextChanged(CharSequence s, int start,int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };



    /**
     * Clears the query only when an EditText has focus, then drops that focus; it always returns
     * true, so the search item is always allowed to collapse.
     */
    private boolean clearSearch(){
        try{
            if (getSherlockActivity().getCurrentFocus() instanceof EditText) {
                editsearch.setText("");
                getSherlockActivity().getCurrentFocus().clearFocus();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True forces the soft keyboard open; false hides it using the given view's window token.
     */
    private void viewHideKeyboard(EditText viewToHideKeyboard, boolean hasFocus) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != inputMethodManager) {
                if (hasFocus){
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(viewToHideKeyboard.getWindowToken(),0);
                }
            }
        }   catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The search menu is inflated before the contacts menu, so its item is placed first;
     * editsearch is only set here, which is why the text watcher relies on this method having run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.search_menu, menu);

        editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
        editsearch.addTextChangedListener(filterTextWatcher);

        MenuItem searchItem = menu.findItem(R.id.menu_search);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return clearSearch();
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // A fresh copy of the current list is taken on each expansion, so filtering always
                // starts from the full deduplicated set.
                arraylist = new ArrayList<ContactsModel>();
                arraylist.addAll(resultItems);

                editsearch.requestFocus();
                viewHideKeyboard(editsearch,true);

                return true;
            }
        });


        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.contacts_menu, menu);
    }

    /**
     * Up navigation finishes with RESULT_OK; the new-contact item opens Compose with the
     * forwarding data and closes this screen; every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                getSherlockActivity().setResult(getSherlockActivity().RESULT_OK);
                getSherlockActivity().finish();
                break;

            case R.id.contacts_new:

                try {
                    Intent intent = new Intent(getSherlockActivity(), Compose.class);

                    intent.putExtra("filePath", filePath);
                    intent.putExtra("mimeType", mimeType);
                    intent.putExtra("forwarded_message",msg);
                    intent.putExtra("forwarded_attchment",forwarded_attchment);

                    getSherlockActivity().startActivity(intent);

                    getSherlockActivity().finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;



        }
        return true;

    }
    //get full contacts into list;
    void addToList(){
        try {
            DBContactsMapper contactsMapper = DBContactsMapper.getInstance();
            contactList = contactsMapper.getContactNameAndIDList();

            if (contactList!=null){
                for (int i = 0; i < contactList.size(); i++) {
                    ContactsModel contact = contactList.get(i);
                    listitems.add(contact);
                }

                Collections.sort(listitems, new Comparator<ContactsModel>() {
                    @Override
                    public int compare(final ContactsModel object1, final ContactsModel object2) {
                        return object1.getFirstName().compareTo(object2.getFirstName());
                    }
                });

                Set<String> ids=  new HashSet<String>();
                for (ContactsModel item : listitems) {
                    // HashSet.add returns false for an id already seen, so the later duplicate in
                    // sorted order is skipped.
                    if (ids.add(item.getCashewnutId()))
                        resultItems.add(item);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // While an action mode is active, a tap toggles selection instead of opening a
        // conversation.
        if (mActionMode != null) {
            onListItemSelect(position);
        } else {
            ContactsModel gotcontact = resultItems.get(position);
            Intent intent = new Intent(getSherlockActivity(), ConversationViewActivity.class);

            ArrayList<String> receipients = new ArrayList<String>();
            receipients.add(gotcontact.getCashewnutId());

            Vector<String> to = new Vector<String>();
            to.add(gotcontact.getCashewnutId());

            // The thread id is derived from the own id and the single recipient; the empty groupId
            // marks this as a one-to-one conversation.
            String threadId = ThreadIdGenerator.getThreadId(cashewnutId, to);

            intent.putExtra("from", cashewnutId);
            intent.putExtra("to", receipients);
            intent.putExtra("threadId", threadId);
            intent.putExtra("groupId", "");

            intent.putExtra("filePath", filePath);
            intent.putExtra("mimeType", mimeType);
            intent.putExtra("forwarded_message",msg);
            intent.putExtra("forwarded_attchment",forwarded_attchment);

            getSherlockActivity().startActivity(intent);

            // close this screen once the conversation is opened
            getSherlockActivity().finish();
        }
    }


    /**
     * Callback for the selection action bar: done opens a conversation with all selected contacts,
     * createpGroup starts group creation, and leaving the mode clears the selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contacts_actionmode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
            boolean result=false;
            switch (item.getItemId()) {
                case R.id.done: {

                    ArrayList<String> receipients = new ArrayList<String>();
                    Vector<String> to = new Vector<String>();

                    SparseBooleanArray selected = listAdapter.getSelectedIds();
                    // Walks the adapter's selection map from last entry to first, so recipients
                    // end up in reverse key order; only entries whose value is true count as
                    // selected.
                    for (int i = selected.size() - 1; i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            ContactsModel selecteditem = listAdapter.getItem(selected.keyAt(i));
                            receipients.add(selecteditem.getCashewnutId());
                            to.add(selecteditem.getCashewnutId());
                        }
                    }
                    Intent intent = new Intent(context, ConversationViewActivity.class);

                    // No groupId extra is set here, unlike the single-contact path, and the thread
                    // id comes from the own id plus all selected ids.
                    String threadId = ThreadIdGenerator.getThreadId(cashewnutId, to);
                    intent.putExtra("from", cashewnutId);
                    intent.putExtra("to", receipients);
                    intent.putExtra("threadId", threadId);

                    intent.putExtra("filePath", filePath);
                    intent.putExtra("mimeType", mimeType);
                    intent.putExtra("forwarded_message",msg);
                    intent.putExtra("forwarded_attchment",forwarded_attchment);

                    getSherlockActivity().startActivity(intent);
                    // close this screen once the conversation is opened
                    getSherlockActivity().finish();
                    mode.finish(); // Action picked, so close the CAB
                    result=true;


                    break;
                }


                case R.id.createpGroup:
                    try {
                        ArrayList<ContactsModel> addedMembers = new ArrayList<ContactsModel>();
                        SparseBooleanArray selected = listAdapter.getSelectedIds();
                        // The selected contacts are collected on the UI thread and handed to the
                        // task, which only reads this list.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                ContactsModel selecteditem = listAdapter.getItem(selected.keyAt(i));
                                addedMembers.add(selecteditem);
                            }
                        }
                        GroupCreateTask groupCreateTask = new GroupCreateTask();
                        groupCreateTask.execute(addedMembers);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result=true;


                    break;


                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode ends, whether by an action, the icon or the last deselection;
            // resetting mActionMode lets the next long press start a new mode.
            listAdapter.removeSelection();
            mActionMode = null;
        }
    }

    /**
     * Toggles the item, then starts action mode on the first selection and ends it when the count
     * drops to zero. While the mode is active, a new title view is inflated on every call so the
     * shown count stays current, for example "2 " followed by the selected-label string.
     */
    private void onListItemSelect(int position) {
        listAdapter.toggleSelection(position);
        boolean hasCheckedItems = listAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null) {

            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.actionmode, null);
            mActionMode.setCustomView(v);


            TextView mtitle = (TextView) v.findViewById(R.id.mtitle);
            ImageView micon = (ImageView) v.findViewById(R.id.micon);

            String title = String.valueOf(listAdapter.getSelectedCount())+ " " + getString(R.string.conversation_view_selected);
            mtitle.setText(title);

            // The icon in the custom title view ends the action mode, which also clears the
            // selection through onDestroyActionMode.
            micon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (null != mActionMode) {
                            mActionMode.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Shows the progress bar while the group is created off the UI thread; a non-null intent from
     * create opens the group conversation and closes this screen, and a null intent only hides the
     * progress bar.
     */
    private class GroupCreateTask extends AsyncTask<Object, Void, Intent> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected Intent doInBackground(Object... params) {
            ArrayList<ContactsModel> contact_list = (ArrayList<ContactsModel>)params[0];
            return create(contact_list);
        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
            progressBar.setVisibility(View.GONE);
            if (null != intent) {
                try {
                    // The fragment may have lost its activity during the long background wait, so
                    // the intent is only started while the activity still exists.
                    if(getSherlockActivity() != null) {
                        context.startActivity(intent);
                        getSherlockActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }



        /**
         * Returns the intent for the new group's conversation, or null when offline, when no users
         * are given, when the server id never appears, or on any exception.
         */
        private Intent create(ArrayList<ContactsModel> selectedUsers) {
            try {

                if (CashewnutApplication.isNetworkConnected() == false) {
                    try {
                        // This runs on a background thread, so the toast is posted to the UI
                        // thread.
                        getSherlockActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                CashewnutApplication.showShortToast(context, getString(R.string.sender_network_unavailable));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }


                // The name is the member count, e.g. three selected contacts give "3 Recipients".
                String gName = selectedUsers.size() + " Recipients";

                if (gName.equals("") || null == selectedUsers || (selectedUsers.size() < 1))
                    return null;
                JSONArray members = new JSONArray();
                // The own id is added first and each selected id only if not already present, so
                // e.g. own id A with selections B and A gives members [A, B].
                members.put(cashewnutId);

                for (int i = 0; i < selectedUsers.size(); i++) {
                    if(getStringIndexOfJSONArray(members, selectedUsers.get(i).getCashewnutId()) < 0)
                        members.put(selectedUsers.get(i).getCashewnutId());
                }
                GroupModel gModel = new GroupModel();
                gModel.setGroupName(gName);
                gModel.setOwner(cashewnutId);
                gModel.setMembers(members);

                // The local row id returned by the insert becomes the group id used for the later
                // lookups; operation 0 is set before the model is sent.
                int id = (int)DBGroupsMapper.getInstance().insert(gModel);
                gModel.setGroupId(id);
                gModel.setOperation(0);

                SenderHandler.getInstance().sendGroup(gModel);
                int count = 0;
                String serverGroupId = "";
                // poll the local group until the server id has been assigned
                do {
                    Thread.sleep(2000);
                    serverGroupId = getGroupDetails(id + "");
                } while ((null == serverGroupId || "".equals(serverGroupId)) && count++ < 8);

                if (null != serverGroupId && !serverGroupId.equals("")) {
                    ArrayList<String> receipients = new ArrayList<String>();
                    try {
                        JSONArray groupmembers = gModel.getMembers();
                        for (int j = 0; j < groupmembers.length(); j++) {
                            receipients.add(groupmembers.getString(j));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(context, ConversationViewActivity.class);
                    intent.putExtra("from", cashewnutId);
                    intent.putExtra("to", receipients);
                    // The server group id is used as both the thread id and the group id of the
                    // conversation.
                    intent.putExtra("threadId", serverGroupId);
                    intent.putExtra("groupId", serverGroupId);
                    intent.putExtra("filePath", filePath);
                    intent.putExtra("mimeType", mimeType);
                    intent.putExtra("forwarded_message",msg);
                    intent.putExtra("forwarded_attchment",forwarded_attchment);

                    return intent;

                } else {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Linear search comparing each element with equals; returns the first matching index or
         * -1, and a read error on one element skips only that element.
         */
        int getStringIndexOfJSONArray(JSONArray array, String searchvalue) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    if (searchvalue.equals(array.get(i))) {
                        return i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }

        /**
         * Looks up the local group by its row id and returns its server id, or null when the id is
         * blank or the server id is still null or empty.
         */
        private String getGroupDetails(String groupid) {

            String newgroupid = null;
            if (null != groupid && !groupid.trim().equalsIgnoreCase("")) {
                DBGroupsMapper dbGroupsMapperInstance = DBGroupsMapper.getInstance();
                GroupModel gModel = dbGroupsMapperInstance.getGroup(groupid, false);
                if (null != gModel.getServerGroupId() && !gModel.getServerGroupId().equals("")) {
                    newgroupid = gModel.getServerGroupId();
                }
            }
            return newgroupid;

        }


    }

}
