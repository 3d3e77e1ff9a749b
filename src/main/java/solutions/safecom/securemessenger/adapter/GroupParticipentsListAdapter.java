/*
 * Lists group participants. Each row takes its cashewnut id from the supplied list and looks the
 * full contact up in the DBContactsMapper singleton for its phone and first name. The stored
 * contact supplies the photo and name, while the list entry supplies the id and the type that is
 * appended after the name.
 */
package solutions.safecom.securemessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.util.ContactPhotoHandler;

public class GroupParticipentsListAdapter extends BaseAdapter {
	/*
	 * Data for filter or search
	 */

	Context ctx;
	LayoutInflater lInflater;
	ArrayList<ContactsModel> arraylist;

	/*
	 * Constructor
	 */
	
	public GroupParticipentsListAdapter(Context context,
			ArrayList<ContactsModel> arraylist) {
		ctx = context;
		this.arraylist = arraylist;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			view = lInflater	.inflate(R.layout.group_profile_item, parent, false);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		// If the lookup finds no stored contact, the icon and name views are left as they are and
		// only the id is set.
		final ContactsModel contactModel = getselectedposition(position);
		final DBContactsMapper profileMapper = DBContactsMapper.getInstance();
		final ContactsModel cModel = profileMapper.getContact(contactModel.getCashewnutId());

		if (cModel != null) {

			String phoneNumber = cModel.getPhone().trim();
			
			// Any exception while loading the photo falls back to the default user icon, so the
			// row is not left without an image.
			try {
				
				if (phoneNumber != null && !phoneNumber.equals("")) {
					ContactPhotoHandler image = new ContactPhotoHandler();
					image.getUserImage(ctx, phoneNumber, icon);
				} else {
					icon.setImageBitmap(null);
					icon.setBackgroundResource(R.drawable.ic_user);
				}
				
			} catch (Exception e) {
				icon.setImageBitmap(null);
				icon.setBackgroundResource(R.drawable.ic_user);
			}
			
			
			final TextView tv_name = (TextView) view.findViewById(R.id.name);
			// A first name Ann with type T shows as "Ann T"; a missing or blank first name shows "
			// .. " instead.
			if (cModel.getFirstName() != null
					&& !cModel.getFirstName().trim().equals(""))
				tv_name.setText(cModel.getFirstName() + " "		+ contactModel.getType());
			else
				tv_name.setText(" .. ");
		}

		final TextView tv_cashewnutID = (TextView) view	.findViewById(R.id.cashewnutId);
		tv_cashewnutID.setText(contactModel.getCashewnutId() + "");

		return view;

	}

	ContactsModel getselectedposition(int position) {
		return getItem(position);
	}


}
