/*
 * Shows contacts as rows with a photo, first name, cashewnut id and a checkbox, tracking two
 * independent marks. The checkbox writes ischeckedflag on the ContactsModel itself, and
 * getcheckedposition collects those models. A SparseBooleanArray of positions drives action-mode
 * selection and only changes row background color. filter replaces the displayed entries from a
 * separate full list, so positions, and any stored selection, then point into the new order.
 */
package solutions.safecom.securemessenger.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.util.ContactPhotoHandler;

public class ContactsListAdapter extends BaseAdapter {
	/*
	 * Data for filter or search
	 */

	Context ctx;
	LayoutInflater lInflater;
	/**
	 * The list the rows are drawn from; filter mutates it in place rather than swapping in a new
	 * list.
	 */
	ArrayList<ContactsModel> arraylist;

	/*
	 * Constructor
	 */

	public ContactsListAdapter(Context context,
			ArrayList<ContactsModel> arraylist) {
		ctx = context;
		this.arraylist = arraylist;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItemsIds = new SparseBooleanArray();
	}

	/**
	 * Only selected positions are stored, each as true, so size() is the number selected.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	public void toggleSelection(int position) {
		// An absent key reads as false, so toggling position 5 once stores it and toggling again
		// deletes it.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	// Remove selection after unchecked
	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	// Item checked on selection
	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	// Get number of selected item
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	// Get total selected item
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}

	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public ContactsModel getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.contact_list_item, parent, false);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		ContactsModel contactModel = getselectedposition(position);
		if (contactModel != null) {
			String phoneNumber = contactModel.getPhone().trim();
			// A contact with a phone number gets its photo from ContactPhotoHandler; otherwise the
			// bitmap is cleared, so a recycled row loses its old photo, and the default user icon
			// is set.
			if (phoneNumber != null && !phoneNumber.equals("")) {
				ContactPhotoHandler image = new ContactPhotoHandler();
				image.getUserImage(ctx, phoneNumber, icon);
			} else {
				icon.setImageBitmap(null);
				icon.setBackgroundResource(R.drawable.ic_user);
			}
		}

		final TextView tv_name = (TextView) view.findViewById(R.id.name);
		tv_name.setTypeface(CashewnutApplication.setRobotoFont());
		tv_name.setText(contactModel.getFirstName() + "");

		TextView tv_cashewnutID = (TextView) view.findViewById(R.id.cashewnutid);
		tv_cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
		tv_cashewnutID.setText(contactModel.getCashewnutId() + "");

		CheckBox chkbox = (CheckBox) view.findViewById(R.id.cbBox);
		// The tag must hold the new position before setChecked, which fires the listener; the
		// listener then writes this contact's own flag back to it, whereas a stale tag from a
		// recycled row would change a different contact.
		chkbox.setOnCheckedChangeListener(myCheckChangList);
		chkbox.setTag(position);
		chkbox.setChecked(contactModel.ischeckedflag);

		// Unselected rows get color 0, which is transparent.
		view.setBackgroundColor(mSelectedItemsIds.get(position) ? AppConfiguration.ACTIONMODE_SELECTIONCOLOR : 0);

		return view;

	}

	ContactsModel getselectedposition(int position) {
		return getItem(position);
	}

	CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
			getselectedposition((Integer) buttonView.getTag()).ischeckedflag = isChecked;
		}
	};

	/**
	 * Only entries in the current, possibly filtered, list are scanned.
	 */
	public ArrayList<ContactsModel> getcheckedposition() {
		final ArrayList<ContactsModel> checkedposition = new ArrayList<>();
		for (final ContactsModel contactModel : arraylist)
			if (contactModel.ischeckedflag)
				checkedposition.add(contactModel);
		return checkedposition;
	}

	/**
	 * data must be a separate list, since arraylist is emptied before data is iterated. The
	 * lowercased query matches as a substring of first name or cashewnut id, so "bo" keeps Bob. A
	 * blank or all-space query restores everything; an exception mid-loop leaves a partial list
	 * and skips the refresh.
	 */
	public void filter(ArrayList<ContactsModel> data, String filter) {
		if (data != null) {
			try {
				filter = filter.toLowerCase(Locale.getDefault());
				if (filter.trim().length() > 0) {
					arraylist.clear();
					Iterator<ContactsModel> iter = data.iterator();
					while (iter.hasNext()) {
						ContactsModel contactsModel = iter.next();
						String contactName = contactsModel.getFirstName();
						String contactID = contactsModel.getCashewnutId();
						if (contactName.toLowerCase(Locale.getDefault()).contains(filter)
								|| contactID.toLowerCase(Locale.getDefault()).contains(filter)){
							arraylist.add(contactsModel);
						}
					}
				} else {
					arraylist.clear();
					arraylist.addAll(data);
				}
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
