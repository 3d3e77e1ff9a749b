/*
 * Shows the contacts whose message status is 2 in a list. onCreateView builds the view, attaches a
 * RejectedAdapter over regectedList, and then schedules loadRegectedList. That method refills the
 * same list from ContactMessageMapper and tells the adapter to redraw. The up/home action finishes
 * the host activity with RESULT_OK.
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

public class RejectedFragment extends SherlockFragment {
	View rootView = null;
	ArrayList<ContactMessageModel> arraylist = null;
	ArrayList<ContactMessageModel> resultItems = new ArrayList<ContactMessageModel>();
	private ArrayList<ContactMessageModel> regectedList = new ArrayList<ContactMessageModel>();

	ListView mListView;

	private RejectedAdapter rejectedAdapter = null;

	public RejectedFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.friend_rejected, container, false);
		setHasOptionsMenu(true);

		this.mListView = (ListView) rootView
				.findViewById(R.id.friendrejectedlist);

		// The adapter is built on regectedList itself, so the later clear and add calls in
		// loadRegectedList change what it displays once it is notified.
		rejectedAdapter = new RejectedAdapter(getSherlockActivity(),
				R.layout.rejected_list, regectedList);

		mListView.setAdapter(rejectedAdapter);

		loadRegectedList();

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

		// Returns true for every item, including ones the switch does not handle.
		return true;

	}

	/**
	 * The Handler is created on the thread that calls onCreateView. The load therefore runs on
	 * that thread's looper after onCreateView returns, not inline.
	 */
	private void loadRegectedList() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {

				try {

					// Clearing first means a repeated load replaces the rows instead of appending
					// duplicates.
					regectedList.clear();

					final ContactMessageMapper messageMapper = ContactMessageMapper
							.getInstance();

					final Cursor cursor = messageMapper
							.getMessageIdsWithStatus(2);

					// A null cursor counts as zero rows and skips both the loop and the close
					// below.
					int size = cursor != null ? cursor.getCount() : 0;

					System.out.println("The size of cursor is :" + size);

					if (cursor != null && cursor.moveToFirst()) {

						do {

							String id = cursor.getString(cursor
									.getColumnIndex("server_id"));
							String from = cursor
									.getString(cursor
											.getColumnIndex("message_from"));

							String serverName = cursor
									.getString(cursor
											.getColumnIndex("server_name"));

							ContactMessageModel cmodel = new ContactMessageModel();
							cmodel.setServerId(id);
							cmodel.setFrom(from);
							cmodel.setServerName(serverName);

							regectedList.add(cmodel);
						} while (cursor.moveToNext());

					}
					if (cursor != null) {
						cursor.close();
					}

					// The redraw is posted only after the whole cursor has been read and closed.
					// An exception before this point skips it and can leave the list partly
					// filled.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rejectedAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

}
