/*
 * Binds contact models to reusable rows and reads the ticks back. getView fills a row and gives
 * its checkbox the one shared listener, which finds the model through the position tag.
 * toggleSelection flips the same flag and redraws, and getcheckedposition filters the list by it.
 * The list passed in is kept, not copied, so the flags end up on the caller's models.
 */
package solutions.safecom.securemessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.util.ContactPhotoHandler;

/**
 * Contacts to tick for a new group or for adding members. The tick is each model's ischeckedflag,
 * set by the checkbox or by a row tap through toggleSelection.
 */
public class GroupCreateAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater lInflater;
	/**
	 * Indexed by position in getItem, getView and the checkbox tag.
	 */
	ArrayList<ContactsModel> arraylist;

	public GroupCreateAdapter(Context context, ArrayList<ContactsModel> arraylist) {
		ctx = context;
		this.arraylist = arraylist;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	/**
	 * The redraw makes getView re-bind each checkbox from the flags; a position outside the list
	 * throws from get.
	 */
	public void toggleSelection(int position) {
		ContactsModel contactModel = getItem(position);
		contactModel.ischeckedflag = !contactModel.ischeckedflag;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A reused row still carries the previous contact's tag, listener and picture until
			// they are set below.
			view = lInflater.inflate(R.layout.contact_list_item, parent, false);
		}
		ContactsModel contactModel = getItem(position);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		String phoneNumber = contactModel.getPhone();
		// A missing or blank phone shows the default icon; the bitmap is cleared first so a reused
		// row does not keep another contact's photo.
		if (phoneNumber != null && !phoneNumber.trim().equals("")) {
			new ContactPhotoHandler().getUserImage(ctx, phoneNumber.trim(), icon);
		} else {
			icon.setImageBitmap(null);
			icon.setBackgroundResource(R.drawable.ic_user);
		}

		TextView tv_name = (TextView) view.findViewById(R.id.name);
		tv_name.setTypeface(CashewnutApplication.setRobotoFont());
		// Adding "" turns a null name into the text "null" instead of failing.
		tv_name.setText(contactModel.getFirstName() + "");

		TextView tv_cashewnutID = (TextView) view.findViewById(R.id.cashewnutid);
		tv_cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
		tv_cashewnutID.setText(contactModel.getCashewnutId() + "");

		CheckBox chkbox = (CheckBox) view.findViewById(R.id.cbBox);
		// The tag is set before setChecked, which calls the listener that finds the model by it.
		chkbox.setOnCheckedChangeListener(myCheckChangList);
		chkbox.setTag(position);
		chkbox.setChecked(contactModel.ischeckedflag);
		return view;
	}

	/**
	 * One listener serves every row; the tag is its only link from checkbox to model.
	 */
	CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			getItem((Integer) buttonView.getTag()).ischeckedflag = isChecked;
		}
	};

	/**
	 * The ticked contacts, in list order.
	 */
	public ArrayList<ContactsModel> getcheckedposition() {
		// Built fresh on each call; an empty list means nothing is ticked.
		ArrayList<ContactsModel> checkedposition = new ArrayList<ContactsModel>();
		for (ContactsModel contactModel : arraylist) {
			if (contactModel.ischeckedflag) {
				checkedposition.add(contactModel);
			}
		}
		return checkedposition;
	}
}
