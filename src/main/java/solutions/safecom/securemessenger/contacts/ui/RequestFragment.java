/*
 * Lists incoming contact requests. onCreateView reads this account's cashewnut id from
 * DBAccountsMapper, attaches a RequestAdapter over requestList, and then schedules
 * loadRequestList. That method refills the list from the status-0 rows of ContactMessageMapper and
 * notifies the adapter. Rows whose sender is missing or equals the stored id are left out, so the
 * id is set before the load is scheduled. The home action finishes the host activity with
 * RESULT_OK.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;

public class RequestFragment extends SherlockFragment {
	View rootView = null;
	ArrayList<ContactMessageModel> arraylist = null;
	private ArrayList<ContactMessageModel> resultItems = new ArrayList<ContactMessageModel>();
	private ArrayList<ContactMessageModel> requestList = new ArrayList<ContactMessageModel>();
	/**
	 * Static, so all instances share this value and each onCreateView overwrites it.
	 */
	private static String cashewnutId = "";
	ListView mListView;
	private RequestAdapter requestAdapter = null;

	public RequestFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.friend_request, container, false);
		setHasOptionsMenu(true);

		final DBAccountsMapper accountsMapper = DBAccountsMapper
				.getInstance();
		final AccountsModel accountsModel = accountsMapper.getAccount();
		cashewnutId = accountsModel.getCashewnutId();

		this.mListView = (ListView) rootView
				.findViewById(R.id.friendrequestedlist);

		requestAdapter = new RequestAdapter(getSherlockActivity(),
				R.layout.friend_receiver, requestList);

		mListView.setAdapter(requestAdapter);

		loadRequestList();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case android.R.id.home:
			this.getSherlockActivity().setResult(
					this.getSherlockActivity().RESULT_OK);
			this.getSherlockActivity().finish();
			break;

		}

		// Reports every item as handled, whether or not the switch matched it.
		return true;

	}

	/**
	 * Posted through a Handler bound to the calling thread, so the database read runs on that same
	 * thread after onCreateView returns.
	 */
	private void loadRequestList() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Cleared outside the try, so a failed read leaves no stale rows, though the
				// adapter is then not notified.
				requestList.clear();

				try {
					final ContactMessageMapper contactMessageMapper = ContactMessageMapper
							.getInstance();
					final Cursor cursor = contactMessageMapper
							.getRequestMessageList(0);

					if (cursor != null && cursor.moveToFirst()) {

						do {

							String id = cursor.getString(cursor
									.getColumnIndex("server_id"));
							String from = cursor
									.getString(cursor
											.getColumnIndex("message_from"));

							String comments = cursor
									.getString(cursor
											.getColumnIndex("message_comments"));

							String serverName = cursor
									.getString(cursor
											.getColumnIndex("server_name"));

							// Skip requests without a sender or sent by this account
							if (from == null || from.equals(cashewnutId))
								continue;

							// Reached only by rows that pass the filter above. A skipped row still
							// advances the cursor, because continue in a do-while jumps to the
							// moveToNext condition.
							ContactMessageModel cmodel = new ContactMessageModel();
							cmodel.setServerId(id);
							cmodel.setFrom(from);
							cmodel.setServerName(serverName);
							cmodel.setComments(comments);

							requestList.add(cmodel);
						} while (cursor.moveToNext());

					}
					if (cursor != null) {
						cursor.close();
					}

					// Notifies on the UI thread only after the whole cursor has been read and
					// closed.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							requestAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

}
