/*
 * Binds pending contact requests to the friend_receiver layout, showing each sender's server name
 * and comment with allow and ignore buttons. A tap reads the row's position from the button tag
 * and sends a FlagsStatusModel through ReceiverHandler, with status 1 for allow or 2 for ignore.
 * It then removes the row from the list the adapter was built on and redraws. Without a network
 * connection, a tap only shows a toast.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.FlagsStatusModel;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.receiver.ReceiverHandler;

public class RequestAdapter extends ArrayAdapter<ContactMessageModel> {

	private LayoutInflater inflater;
	private ArrayList<ContactMessageModel> list = null;
	private Context context;
	ViewHolder holder = null;

	public RequestAdapter(Context context, int resourceId,
			ArrayList<ContactMessageModel> contacts_names) {
		super(context, resourceId, contacts_names);
		this.context = context;
		list = contacts_names;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Text views are cached in the ViewHolder tag. Both buttons are looked up and given fresh tags
	 * and listeners on every bind.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactMessageModel record = getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.friend_receiver, null);
			holder.contactName = ((TextView) convertView
					.findViewById(R.id.contact_names));

			holder.contactComments = ((TextView) convertView
					.findViewById(R.id.contact_comments));

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (record != null) {
			holder.contactName.setText(record.getServerName());
			holder.contactComments.setText(record.getComments());
		}

		holder.allow = (Button) convertView.findViewById(R.id.allow);
		holder.ignore = (Button) convertView.findViewById(R.id.ignore);
		// The click handlers find the record through this position tag, so recycled rows must have
		// it reset on each bind.
		holder.allow.setTag(position);
		holder.allow.setClickable(true);

		holder.ignore.setTag(position);
		holder.ignore.setClickable(true);

		holder.ignore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CashewnutApplication.isNetworkConnected()) {
					int position = (Integer) v.getTag();
					ContactMessageModel cmessagemodel = getItem(position);
					String serverId = cmessagemodel.getServerId();

					System.out.println("The server id is :" + serverId);

					// Status 2 is the same value RejectedFragment passes to
					// getMessageIdsWithStatus.
					setAcceptedStatus(serverId, 2);
					// The row is dropped locally right after the send call, without waiting for a
					// reply. The removal shifts later rows up, and notifyDataSetChanged rebinds
					// them so their tags match again. For example, removing position 1 of 3 makes
					// the old position 2 rebind as 1.
					list.remove(position);
					notifyDataSetChanged();
				} else {
					CashewnutApplication.showShortToast(
							context.getApplicationContext(),
							context.getString(R.string.no_interner_connection));
				}
			}
		});

		holder.allow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CashewnutApplication.isNetworkConnected()) {
					int position = (Integer) v.getTag();
					ContactMessageModel cmessage = getItem(position);
					String serverId = cmessage.getServerId();

					setAcceptedStatus(serverId, 1);
					list.remove(position);
					notifyDataSetChanged();
				} else {
					CashewnutApplication.showShortToast(
							context.getApplicationContext(),
							context.getString(R.string.no_interner_connection));
				}
			}
		});
		return convertView;

	}

	/**
	 * Wraps the server id and chosen status in a FlagsStatusModel and hands it to the flag-contact
	 * sender from ReceiverHandler.
	 */
	private void setAcceptedStatus(String serverid, int status) {
		final FlagsStatusModel smodel = new FlagsStatusModel();
		smodel.setMessageId(serverid);
		smodel.setStatus(status);
		ReceiverHandler.getInstance().getFlagContact()
				.sendContactMessage(smodel);
	}

	public static class ViewHolder {
		public TextView contactName;
		public TextView contactComments;
		public Button allow;
		public Button ignore;

	}

}
