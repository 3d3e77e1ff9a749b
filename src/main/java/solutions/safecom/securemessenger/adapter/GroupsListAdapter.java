/*
 * Backs a list of groups with per-row selection and name filtering. Each row shows the group name
 * in bold and a one-line summary of its members, built by looking up each member id in the
 * contacts store. Selection is tracked by row position in a sparse map that holds only selected
 * positions, so getSelectedCount equals the number of selected rows. toggleSelection, selectView
 * and removeSelection each redraw the list. filter rebuilds the shown list in place from a full
 * list that the caller keeps.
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

public class GroupsListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<GroupModel> arraylist;
    /**
     * Keys are row positions, not group ids, so a selection refers to whatever group sits at that
     * position after filtering.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public GroupsListAdapter(Context context, ArrayList<GroupModel> items) {
        ctx = context;
        arraylist = items;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedItemsIds = new SparseBooleanArray();
    }

    public void toggleSelection(int position) {
        // get returns false for an absent key, so toggling position 3 twice stores true and then
        // removes it, bringing the count back to 0.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the map rather than clearing it, so a map fetched earlier from getSelectedIds
        // keeps the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        // Only true entries are stored and false deletes the key, which keeps size() equal to the
        // number of selected rows.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live map, not a copy.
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
        // The id is just the position, so it changes when filter shrinks or rebuilds the list.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.group_fragment_item, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        GroupModel groupModel = getselectedposition(position);

        if (groupModel != null) {
            icon.setImageBitmap(null);
            icon.setBackgroundResource(R.drawable.ic_group);
        }
        // A blank or missing first name falls back to the raw member id: for members ["a1", "b2"],
        // where a1 has first name "Ann" and b2 has no stored contact, the text becomes "Ann, b2".
        StringBuffer memberNames = new StringBuffer();
        try {
            DBContactsMapper profileMapper = DBContactsMapper.getInstance();
            JSONArray members = groupModel.getMembers();
            for (int i = 0; i < members.length(); i++) {
                ContactsModel contactsModel = profileMapper.getContact(members.getString(i));
                String name = "";
                if (contactsModel != null) {
                    name = contactsModel.getFirstName();
                }

                if (memberNames.length() > 0) {
                    memberNames.append(", ");
                }

                if (name == null || name.trim().equals("")) {
                    memberNames.append(members.getString(i));
                } else {
                    memberNames.append(name);
                }
            }
        } catch (JSONException e) {
            // A malformed member array is logged, and the names collected so far are still shown.
            e.printStackTrace();
        }

        TextView tv_name = (TextView) view.findViewById(R.id.name);
        tv_name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
        tv_name.setText("" + groupModel.getGroupName());

        TextView tv_cashewnutID = (TextView) view.findViewById(R.id.cashewnutid);
        tv_cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
        tv_cashewnutID.setText("" + memberNames.toString());
        tv_cashewnutID.setHorizontallyScrolling(false);
        // The member summary is kept to a single line.
        tv_cashewnutID.setSingleLine(true);
        tv_cashewnutID.setMaxLines(1);

        return view;
    }

    GroupModel getselectedposition(int position) {
        return getItem(position);
    }

    // Filters the groups by name; an empty query shows the whole list
    public void filter(ArrayList<GroupModel> list, String charText) {
        if (list != null) {
            try {
                // Both the query and the group names are lowercased with the default locale, so
                // matching is a case-insensitive substring test.
                charText = charText.toLowerCase(Locale.getDefault());

                // A blank query, including one of spaces only, restores every group from the full
                // list.
                if (charText.trim().length() > 0) {
                    arraylist.clear();
                    Iterator<GroupModel> iter = list.iterator();
                    while (iter.hasNext()) {
                        GroupModel gModel = iter.next();
                        String name = gModel.getGroupName();
                        if (name.toLowerCase(Locale.getDefault()).contains(charText)) {
                            arraylist.add(gModel);
                        }
                    }

                } else {
                    arraylist.clear();
                    arraylist.addAll(list);
                }

                notifyDataSetChanged();
            } catch (Exception e) {
                // Any exception, such as a null query or group name, is only printed, and the
                // shown list stays as far as it was rebuilt.
                e.printStackTrace();
            }
        }
    }
}
