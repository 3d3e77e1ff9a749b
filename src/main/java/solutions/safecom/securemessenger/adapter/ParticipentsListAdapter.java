/*
 * Shows a list of participants, each row with a photo, a first name and an id. Each row looks its
 * contact up again in the contacts store by id, so the name and photo come from stored data rather
 * than from the passed list. The id line always comes from the passed item.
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

public class ParticipentsListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ContactsModel> arraylist;

    public ParticipentsListAdapter(Context context, ArrayList<ContactsModel> items) {
        ctx = context;
        arraylist = items;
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
        // Row ids are simply positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.profile_item, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        ContactsModel contactModel = getselectedposition(position);
        DBContactsMapper profileMapper = DBContactsMapper.getInstance();
        // A new store lookup runs every time a row is drawn, and the name and photo are set only
        // when a stored contact is found.
        ContactsModel cModel = profileMapper.getContact(contactModel.getCashewnutId());
        if (cModel != null) {
            if (cModel != null) {
                String phoneNumber = cModel.getPhone();
                // With a non-blank phone number, ContactPhotoHandler loads the photo from the
                // trimmed number; otherwise the default user icon is shown.
                if (phoneNumber != null && !phoneNumber.trim().equals("")) {
                    ContactPhotoHandler photoHandler = new ContactPhotoHandler();
                    photoHandler.getUserImage(ctx, phoneNumber.trim(), icon);
                } else {
                    icon.setImageBitmap(null);
                    icon.setBackgroundResource(R.drawable.ic_user);
                }
            }

            TextView tv_name = (TextView) view.findViewById(R.id.name);
            if (cModel.getFirstName() != null && !cModel.getFirstName().trim().equals("")) {
                tv_name.setText("" + cModel.getFirstName());
            } else {
                // The " .. " placeholder stands in when the stored first name is null or blank.
                tv_name.setText(" .. ");
            }
        }

        TextView tv_cashewnutID = (TextView) view.findViewById(R.id.cashewnutId);
        // The empty-string prefix turns a null id into the text "null".
        tv_cashewnutID.setText("" + contactModel.getCashewnutId());

        return view;
    }

    ContactsModel getselectedposition(int position) {
        return getItem(position);
    }

}
