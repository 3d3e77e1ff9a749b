/*
 * Shows the device's email contacts that are not yet known, lets the user tick some, and opens an
 * email app with one invitation addressed to all of them. setData fills the shared
 * inviteFriendsList from a stored server response, or from the local contacts table when the
 * response is blank or not JSON; the adapter reads that same list. Expanding the search item
 * snapshots the list into arraylist, and each keystroke filters the adapter from that snapshot.
 * Collapsing the search item rebuilds the list from stored data. Tick states live in the adapter
 * by row position, and the invite menu action reads and resets them.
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
import android.widget.Filterable;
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

import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.database.mapper.InviteFriendsMapper;
import solutions.safecom.securemessenger.contacts.model.InviteModel;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;

public class InviteEmailFragment extends SherlockFragment {

	/**
	 * Backing list shared with the adapter. setData can append to it before onCreateView runs, so
	 * it is created with the object rather than with the view.
	 */
	ArrayList<InviteModel> inviteFriendsList=new ArrayList<InviteModel>();
	private EditText editsearch;
	ListView listView; private InviteFriendsAdapter inviteAdapter;
	View rootView=null;
	/**
	 * Unfiltered copy taken when search expands. It stays null until then, and filter does nothing
	 * while it is null.
	 */
	ArrayList<InviteModel> arraylist=null;
	/**
	 * Static, so the id read in onCreateView is what any later sendEmail puts into the invitation
	 * text.
	 */
	private static String cashewnutId="";


	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceBundle){
		rootView=inflater.inflate(R.layout.contact_list, container, false);
		setHasOptionsMenu(true);
		DBAccountsMapper accountMapper = DBAccountsMapper.getInstance();
		AccountsModel accountsModel = accountMapper.getAccount();
		cashewnutId = accountsModel.getCashewnutId();


		// The adapter wraps inviteFriendsList itself, so rows that setData appends appear after
		// notifyDataSetChanged without building a new adapter.
		inviteAdapter=new InviteFriendsAdapter(getSherlockActivity(), R.layout.invite_item, inviteFriendsList);
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(inviteAdapter);
		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);//for background color when scrolling


		return rootView;
	}

	/**
	 * Runs when the search action view collapses. Only when the focused view is an EditText does
	 * it empty the search box and the list and then rebuild the list from the last stored invite
	 * response. It returns true so the collapse goes ahead.
	 */
	private boolean clearSearch() {

		try {
			if(getActivity().getCurrentFocus() instanceof EditText){
				editsearch.setText("");
				// ArrayAdapter.clear empties the list it was given, which is inviteFriendsList, so
				// setData below refills an empty list instead of appending duplicates.
				inviteAdapter.clear();
				getActivity().getCurrentFocus().clearFocus();
				String response = "";
				Cursor cursor = InviteFriendsMapper.getInstance().getInviteData();
				if(cursor != null)
				{
					try {
						if(cursor.moveToFirst())
						{
							do
							{
								// Each row overwrites response, so only the second column of the
								// last row is used.
								response = cursor.getString(1);
							}while(cursor.moveToNext());

						}
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if(response != null && !response.equals("")){
					setData(response);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}


	/**
	 * Fallback used when there is no usable server response. It lists each device email that
	 * emailContains does not match against the emails in the local contacts table, then sorts the
	 * list by name.
	 */
	public void addToInviteListWithLocalCheck(){
		try {
			ContentResolver cr = CashewnutApplication.app.getContentResolver();
			Cursor emailList = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,null,null,null);

			List<String> emails = DBContactsMapper.getInstance().getEmailList();
			while (emailList.moveToNext()) {

				InviteModel inviteEmail = new InviteModel();
				String email = emailList.getString( emailList.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA) );
				if(emailContains(email, emails))
					continue;
				String name = emailList.getString( emailList.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
				int type = emailList.getInt( emailList.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				String lable = CashewnutApplication.app.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type));
				inviteEmail.setLabel(lable);
				inviteEmail.setName(name);
				inviteEmail.setEmail(email);
				inviteFriendsList.add(inviteEmail);
			}
			emailList.close();
			Collections.sort(inviteFriendsList, new Comparator<InviteModel>() {

				@Override
				public int compare(InviteModel contactsModel1,
						InviteModel contactsModel2) {

					// String.compareTo is case-sensitive, so "Zed" sorts before "bob" because
					// uppercase letters order first.
					return contactsModel1.getName().compareTo(contactsModel2.getName());
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public boolean emailContains(String email, List<String> emailList){
		boolean found = false;
		for (String s : emailList) { 
			if(s.trim().contains(email) || email.trim().contains(s))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Expects a JSON object whose status is 0 and whose contacts.email is an object keyed by
	 * addresses the server already knows. Device emails that match any key are left out, and the
	 * rest are appended, sorted and shown. A blank response, or one that is not valid JSON, goes
	 * to the local-contacts check instead.
	 */
	public void setData(String response){
		JSONObject jsonMessageObject;
		if( response != null && !response.trim().equals("")){
			try {
				jsonMessageObject = new JSONObject(response);
				if(jsonMessageObject.getInt("status")==0){
					JSONObject contact = jsonMessageObject.getJSONObject("contacts");
					ContentResolver cr = CashewnutApplication.app.getContentResolver();
					try {
						if (contact.has("email")) {
							Cursor emailList = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,null,null,null);

							JSONObject jsonEmail = null;
							Object item = contact.get("email");
							if(item instanceof JSONObject){
								jsonEmail = ((JSONObject) item);
							}
							// When email is present but is not an object, the method returns
							// before sorting or notifying, and the list stays as it was.
							if(jsonEmail == null){
								return;
							}
							// Only the keys are compared; their values are not read.
							Iterator<String> keySet = jsonEmail.keys();
							List<String> emailKeys = new ArrayList<String>();
							while( keySet.hasNext() )
							{
								String key = keySet.next();
								emailKeys.add( key );
							}
							try {
								while (emailList.moveToNext()) {

									InviteModel inviteEmail = new InviteModel();
									String email = emailList.getString( emailList.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA) );
									if(emailContains(email, emailKeys))
										continue;
									String name = emailList.getString( emailList.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
									int type = emailList.getInt( emailList.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
									String lable = CashewnutApplication.app.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type));
									inviteEmail.setLabel(lable);
									inviteEmail.setName(name);
									inviteEmail.setEmail(email);
									inviteFriendsList.add(inviteEmail);
								}
								emailList.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
					}
				}
				// Sorting also runs when status is not 0, in which case nothing was added.
				Collections.sort(inviteFriendsList, new Comparator<InviteModel>() {

					@Override
					public int compare(InviteModel contactsModel1,
							InviteModel contactsModel2) {

						return contactsModel1.getName().compareTo(contactsModel2.getName());
					}

				});
				try {
					// The tabs activity calls setData right after constructing this fragment, when
					// getActivity is still null. The rows then appear once onCreateView attaches
					// the adapter over the filled list.
					Activity activity = getActivity();
					if(activity != null){
						// notifyDataSetChanged has to run on the UI thread, so it is posted there.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(inviteAdapter!=null)
									inviteAdapter.notifyDataSetChanged();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				addToInviteListWithLocalCheck();
			} catch (Exception e) {
			}
		}else{

			addToInviteListWithLocalCheck();

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		// The search box is the action view of the search item, and its watcher filters on every
		// keystroke.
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
				// Takes the unfiltered snapshot that every filter call rebuilds from. It has to
				// exist before typing starts, or filtering does nothing.
				arraylist=new ArrayList<InviteModel>();
				arraylist.addAll(inviteFriendsList);
				editsearch.requestFocus();
				return true;
			}
		});
		// Adds the invite item that onOptionsItemSelected handles.
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.invite_friends, menu);

	}

	public class InviteFriendsAdapter extends ArrayAdapter<InviteModel> implements Filterable,CompoundButton.OnCheckedChangeListener{

		private List<InviteModel> items = null;
		LayoutInflater inflater=null;
		/**
		 * Tick state keyed by row position, not by contact. After filtering, position 0 is the
		 * first visible match.
		 */
		public SparseBooleanArray mCheckStates;

		public InviteFriendsAdapter(final Context context, final int layoutResourceId,
				final List<InviteModel> items) {
			super(context, layoutResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCheckStates = new SparseBooleanArray(items.size());
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public InviteModel getItem(final int position) {
			return items.get(position);
		}

		public long getItemId(final int position) {
			return position;
		}

		public boolean isChecked(int position) {
			return mCheckStates.get(position, false);
		}

		public void setChecked(int position, boolean isChecked) {
			mCheckStates.put(position, isChecked);

		}

		public void toggle(int position) {
			setChecked(position, !isChecked(position));

		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// The row position comes from the tag set in setInviteMessageView.
			mCheckStates.put((Integer) buttonView.getTag(), isChecked);

		}
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final InviteModel im = items.get(position);
			return setInviteMessageView(im, parent, position);

		}

		/**
		 * Inflates a new row on every call and ignores any recycled view, so each CheckBox gets
		 * its own position tag and listener.
		 */
		private View setInviteMessageView(InviteModel im, ViewGroup parent,int position){
			final View view = inflater.inflate(R.layout.invite_fragment_item,
					parent, false);

			try {
				TextView name = (TextView) view.findViewById(R.id.name);
				name.setText(im.getName().toString());
				TextView phNumber = (TextView) view.findViewById(R.id.phnum);
				phNumber.setText(im.getEmail());
				TextView label=(TextView) view.findViewById(R.id.label);
				label.setText(im.getLabel());

				CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
				cb.setTag(position);
				// The checked state is restored before the listener is attached, so restoring it
				// does not fire onCheckedChanged.
				cb.setChecked(mCheckStates.get(position, false));
				cb.setOnCheckedChangeListener(this);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		public void filter(ArrayList<InviteModel> list,String charText) {
			if(list != null){
				try {
					String s = charText.toLowerCase(Locale.getDefault());
					if(s.trim().length() > 0){
						items.clear();
						Iterator<InviteModel> iter = list.iterator();
						while(iter.hasNext())
						{
							InviteModel invite = iter.next();
							String name = invite.getName();
							String email = invite.getEmail();
							if(name.toLowerCase(Locale.getDefault()).contains(s) || email.toLowerCase(Locale.getDefault()).contains(s)){
								items.add(invite);
							}
						}
					}else{
						items.clear();
						items.addAll(list);
					}

					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case android.R.id.home:
			getSherlockActivity().setResult(Activity.RESULT_OK);
			getSherlockActivity().finish();
			break;
		case R.id.invite:
			StringBuilder checkedcontacts=new StringBuilder();
			for(int i = 0; i < listView.getCount(); i++){
				// SparseBooleanArray.get returns false for positions that were never ticked.
				if(inviteAdapter.mCheckStates.get(i)){
					InviteModel sm=(InviteModel) listView.getItemAtPosition(i);
					checkedcontacts.append( sm.getEmail().toString());
					checkedcontacts.append(",");
					inviteAdapter.mCheckStates.put(i, false);
					inviteAdapter.notifyDataSetChanged();
				}
			}

			if(checkedcontacts.length() > 0){
				sendEmail(checkedcontacts.toString());
			}

			break;

		}
		// Returns true for every item, so the selection counts as handled.
		return true;

	}

	/**
	 * Builds the body from two string resources placed around the quoted account id. It then opens
	 * an email composer through a mailto URI addressed to the comma-separated list. If no app
	 * accepts ACTION_SENDTO, a toast is shown instead.
	 */
	private void sendEmail(String email) {
		String text=CashewnutApplication.app.getString(R.string.smstext).concat("\""+cashewnutId+"\"");
		text=text.concat(" "+CashewnutApplication.app.getString(R.string.smstext1));
		Intent emailIntent;
		emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:" + email));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, CashewnutApplication.app.getString(R.string.emailsubject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {

			CashewnutApplication.showShortToast(CashewnutApplication.app, "No email clients installed.");

		}
	}
	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The query is lowercased here and again in filter, and it is matched against
			// lowercased names and emails, so matching ignores case.
			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			inviteAdapter.filter(arraylist,text);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
