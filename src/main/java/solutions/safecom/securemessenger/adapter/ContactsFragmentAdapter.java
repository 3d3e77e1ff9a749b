/*
 * Shows contacts as rows with a photo, a bold first name, the cashewnut id and a checkbox, and
 * keeps two separate kinds of marking. Checkbox state lives on each ContactsModel in ischeckedflag
 * and is read back by getcheckedposition. Action-mode selection is a position-keyed
 * SparseBooleanArray that only colors row backgrounds. filter rebuilds the displayed list from a
 * separate full list, after which positions, and so any stored selection, refer to the new order.
 */
package solutions.safecom.securemessenger.adapter;

import android.content.Context;
import android.graphics.Typeface;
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

public class ContactsFragmentAdapter extends BaseAdapter {
	/*
	 * Data for filter or search
	 */

	Context ctx;
	LayoutInflater lInflater;
	/**
	 * The displayed list; filter clears and refills it in place, so a caller holding this
	 * reference sees the filtered contents.
	 */
	ArrayList<ContactsModel> arraylist;

	/*
	 * Constructor
	 */

	public ContactsFragmentAdapter(Context context,
			ArrayList<ContactsModel> arraylist) {
		ctx = context;
		this.arraylist = arraylist;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItemsIds = new SparseBooleanArray();
	}

	/**
	 * Holds only the selected positions, each mapped to true, so size() equals the selected count.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	public void toggleSelection(int position) {
		// get returns false for an absent position, so the first toggle of position 3 stores it
		// and the second deletes it again.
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
			// A non-empty number loads the contact photo through ContactPhotoHandler; an empty
			// number clears the bitmap so a recycled row shows no earlier photo, then sets the
			// default user icon.
			String phoneNumber = contactModel.getPhone().trim();
			if (phoneNumber != null && !phoneNumber.equals("")) {
				ContactPhotoHandler image = new ContactPhotoHandler();
				image.getUserImage(ctx, phoneNumber, icon);
			} else {
				icon.setImageBitmap(null);
				icon.setBackgroundResource(R.drawable.ic_user);
			}
		}

		TextView tv_name = (TextView) view.findViewById(R.id.name);
		tv_name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
		tv_name.setText(contactModel.getFirstName() + "");

		TextView tv_cashewnutID = (TextView) view.findViewById(R.id.cashewnutid);
		tv_cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
		tv_cashewnutID.setText(contactModel.getCashewnutId() + "");

		CheckBox chkbox = (CheckBox) view.findViewById(R.id.cbBox);
		// Listener and tag are set before setChecked because setChecked fires the listener, which
		// writes to the model at the tag's position; with the new tag in place it only stores the
		// model's own value, while a recycled row's old tag would overwrite another contact's
		// flag.
		chkbox.setOnCheckedChangeListener(myCheckChangList);
		chkbox.setTag(position);
		chkbox.setChecked(contactModel.ischeckedflag);

		// Color 0 is fully transparent, so unselected rows get no highlight.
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
	 * Scans only the currently displayed list, so checked contacts hidden by a filter are not
	 * returned.
	 */
	public ArrayList<ContactsModel> getcheckedposition() {
		final ArrayList<ContactsModel> checkedposition = new ArrayList<>();
		for (final ContactsModel contactModel : arraylist)
			if (contactModel.ischeckedflag)
				checkedposition.add(contactModel);
		return checkedposition;
	}

	/**
	 * data must be a different list from arraylist, because arraylist is cleared before data is
	 * read. The query is lowercased in the default locale and matched as a substring of name or
	 * id: "Al" keeps Alice. A query of only spaces restores every entry, and an exception mid-loop
	 * leaves a partial list with no refresh.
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
						if (contactName.toLowerCase(Locale.getDefault())
								.contains(filter)
								|| contactID.toLowerCase(Locale.getDefault())
										.contains(filter)) {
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
