/*
 * Binds ContactMessageModel records to the rejected_list layout, showing each record's server name
 * and a resend button. A ViewHolder stored as the row's tag caches the name TextView, so recycled
 * rows skip that lookup. The button is found and tagged again on every bind.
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

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;

public class RejectedAdapter extends ArrayAdapter<ContactMessageModel> {

	private LayoutInflater inflater;
	private ArrayList<ContactMessageModel> list = null;
	private static String cashewnutId = "";
	private Context context;
	ViewHolder holder = null;

	public RejectedAdapter(Context context, int resourceId,
			ArrayList<ContactMessageModel> contacts_names) {
		super(context, resourceId, contacts_names);
		this.context = context;
		list = contacts_names;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Reuses convertView when the list supplies one. A null record leaves the recycled row's
	 * previous name in place.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactMessageModel record = getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.rejected_list, null);
			holder.contactName = ((TextView) convertView
					.findViewById(R.id.contact_names));

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (record != null) {
			holder.contactName.setText(record.getServerName());
		}
		// The button gets the current position on every bind, so a recycled row never reports the
		// row it showed before.
		holder.resend = (Button) convertView.findViewById(R.id.resend);

		holder.resend.setTag(position);
		holder.resend.setClickable(true);
		holder.resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int position = (Integer) v.getTag();

			}
		});
		return convertView;

	}

	public static class ViewHolder {
		public TextView contactName;
		public Button resend;

	}

}
