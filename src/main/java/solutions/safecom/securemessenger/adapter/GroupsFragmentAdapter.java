/*
 * Shows groups as rows with the group icon, a bold group name and a single-line summary of
 * members. Member ids come from each GroupModel's JSON array and are resolved to first names
 * through the DBContactsMapper singleton on every bind. Action-mode selection is kept by position
 * in a SparseBooleanArray, and filter narrows the shown groups by name.
 */
package solutions.safecom.securemessenger.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;

public class GroupsFragmentAdapter extends BaseAdapter {
	/*
	 * Data for filter or search
	 */

	Context ctx;
	LayoutInflater lInflater;
	ArrayList<GroupModel> arraylist;

	/**
	 * Selected positions, each stored as true; deselection deletes the entry, so size() counts
	 * selections.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	/*
	 * Constructor
	 */

	public GroupsFragmentAdapter(Context context,
			ArrayList<GroupModel> arraylist) {
		ctx = context;
		this.arraylist = arraylist;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItemsIds = new SparseBooleanArray();
	}

	public void toggleSelection(int position) {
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
	public GroupModel getItem(int position) {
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
			view = lInflater.inflate(R.layout.group_fragment_item, parent, false);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		// Every group row gets the same group icon; the bitmap is cleared first so a recycled row
		// keeps no earlier image.
		GroupModel groupModel = getselectedposition(position);
		if (groupModel != null) {
			icon.setImageBitmap(null);
			icon.setBackgroundResource(R.drawable.ic_group);
		}

		// For members ["a1","b2"] where only a1 resolves to Ann, the result is "Ann, b2". A
		// separator goes before every name after the first, and the raw id is used when no contact
		// or no name is found.
		StringBuffer memberNames = new StringBuffer();
		try {

			DBContactsMapper profileMapper = DBContactsMapper.getInstance();
			JSONArray members = groupModel.getMembers();
			for (int i = 0; i < members.length(); i++) {
				ContactsModel contactsModel = profileMapper.getContact(members.getString(i));
				String name = "";
				if (contactsModel != null)
					name = contactsModel.getFirstName();

				if (memberNames.length() > 0)
					memberNames.append(", ");

				if (name != null && !name.trim().equals(""))
					memberNames.append(name);
				else
					memberNames.append(members.getString(i));
			}
		} catch (JSONException e) {
			// A malformed member entry stops the loop, and the names gathered so far are still
			// shown.
			e.printStackTrace();
		}

		TextView tv_name = (TextView) view.findViewById(R.id.name);
		tv_name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
		tv_name.setText(groupModel.getGroupName() + "");

		TextView tv_cashewnutID = (TextView) view.findViewById(R.id.cashewnutid);
		tv_cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
		tv_cashewnutID.setText(memberNames.toString() + "");
		// These settings keep a long member summary to a single line in the row.
		tv_cashewnutID.setHorizontallyScrolling(false);
		tv_cashewnutID.setSingleLine(true);
		tv_cashewnutID.setMaxLines(1);
		return view;

	}

	GroupModel getselectedposition(int position) {
		return getItem(position);
	}

	/**
	 * data must be a separate full list, since arraylist is cleared first. Only the group name is
	 * matched, lowercased in the default locale, and a blank query shows every group.
	 */
	public void filter(ArrayList<GroupModel> data, String filter) {
		if (data != null) {
			try {
				filter = filter.toLowerCase(Locale.getDefault());
				if (filter.trim().length() > 0) {
					arraylist.clear();
					Iterator<GroupModel> iter = data.iterator();
					while (iter.hasNext()) {
						GroupModel gModel = iter.next();
						String groupName = gModel.getGroupName();
						if (groupName.toLowerCase(Locale.getDefault()).contains(filter))
							arraylist.add(gModel);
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
