/*
 * Binds a caller-supplied list of ContactsModel entries to rows that show each contact's first
 * name and cashewnut id, each row with a remove button. Pressing the button deletes that entry
 * from the shared list and asks the list to redraw, so the caller's list and the screen stay in
 * step.
 */
package solutions.safecom.securemessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.model.ContactsModel;

public class ComposeContactsListAdapter extends ArrayAdapter<ContactsModel> {

	private Context context;
	private int layoutResourceId;
	private List<ContactsModel> items;

	/**
	 * The context must be an Activity, because getView casts it to one to get its layout inflater.
	 * items is the same list handed to ArrayAdapter, so a removal made through this field is also
	 * seen by the superclass.
	 */
	public ComposeContactsListAdapter(Context context, int layoutResourceId,
			List<ContactsModel> items) {

		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		row = inflater.inflate(layoutResourceId, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.contactModel = items.get(position);

		holder.removeButton = (ImageButton) row.findViewById(R.id.remove_btn);
		holder.removeButton.setTag(position);
		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				items.remove(position);
				notifyDataSetChanged();
			}
		});

		holder.name = (TextView) row.findViewById(R.id.name);
		holder.name.setText(holder.contactModel.getFirstName());

		holder.cashewnutID = (TextView) row.findViewById(R.id.cashewnutid);
		holder.cashewnutID.setText(holder.contactModel.getCashewnutId());

		row.setTag(holder);

		return row;

	}

	public static class ViewHolder {
		TextView name, cashewnutID;
		ContactsModel contactModel;
		ImageButton removeButton;
	}
}
