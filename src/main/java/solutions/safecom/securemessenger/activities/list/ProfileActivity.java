/*
 * Shows a profile for either a group or a one-to-one conversation, chosen from the "from", "to"
 * and "groupId" extras. onCreate loads the account id, then getGroupDetails picks the path. A
 * stored group with a non-empty name and members goes to setGroupData, which shows the owner and
 * lists each member. Anything else goes to setData, which shows the other side of the
 * conversation. Both paths fill the header name, id and photo and then give
 * ParticipentsListAdapter a list of ContactsModel entries that carry only an id.
 */
package solutions.safecom.securemessenger.activities.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.adapter.ParticipentsListAdapter;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.util.ContactPhotoHandler;

public class ProfileActivity extends CashewnutActivity {
	ParticipentsListAdapter listAdapter;
	ListView listView;
	/**
	 * Recipient ids from the "to" extra; setData reads its size, so it must be present whenever no
	 * group is found.
	 */
	private ArrayList<String> adapterToVector = null;
	private String adapterFrom = "";
	private String groupId = "";
	String cashewnutId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.profile);
		idleTime = System.currentTimeMillis();
		listView = (ListView) findViewById(R.id.list);
		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0);
		Intent intent = getIntent();
		adapterFrom = intent.getStringExtra("from");
		adapterToVector = intent.getStringArrayListExtra("to");
		groupId = intent.getStringExtra("groupId");
		// The field starts empty, so the account is loaded here on every create; setData needs it
		// to tell whether the account sent the conversation.
		if(cashewnutId == null || cashewnutId.trim().equals("")){
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = accountsMapper.getAccount();
			cashewnutId= accountsModel.getCashewnutId();			
		}
		GroupModel groupModel = getGroupDetails(groupId);
		if(groupModel != null){
			setGroupData(groupModel);
		}else{
			setData();
		}
	}
	
	private void setData(){
        TextView name = (TextView) findViewById(R.id.name);
        TextView id = (TextView) findViewById(R.id.cashewnutId);
        ImageView from_image = (ImageView)findViewById(R.id.icon);
        ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();
        DBContactsMapper profileMapper = DBContactsMapper.getInstance();
        ContactsModel contactsModel ;
        String phone;
        // When the account is not the sender, the header shows the sender and, for a single
        // recipient, the list shows that recipient. Example: from "A", to ["B"] while the account
        // is "B" gives header A and list [B].
        if(!cashewnutId.equals(adapterFrom)){
        	id.setText(adapterFrom);
        	contactsModel  = profileMapper.getContact(adapterFrom);
        	phone=contactsModel.getPhone();
     	   	name.setText(contactsModel.getFirstName());
     	   	if(adapterToVector.size() == 1){
     	   		 ContactsModel cModel = new ContactsModel();
     		    	cModel.setCashewnutId(adapterToVector.get(0));
     		    arraylist.add(cModel);
     	   	}
     	}
     	else{
     		// When the account is the sender with one recipient, the header shows that recipient
     		// and the list shows the sender. Example: from "A" (the account), to ["B"] gives
     		// header B and list [A].
     		if(adapterToVector.size() == 1){
     			id.setText(adapterToVector.get(0));
      		    contactsModel  = profileMapper.getContact(adapterToVector.get(0));
      		    phone=contactsModel.getPhone();
      	    	name.setText(contactsModel.getFirstName());
      	    	 ContactsModel cModel = new ContactsModel();
      		    	cModel.setCashewnutId(adapterFrom);
      		    	arraylist.add(cModel);
     		} else{
    	    	id.setText(adapterFrom);
    	    	contactsModel  = profileMapper.getContact(adapterFrom);
    	    	phone=contactsModel.getPhone();
    	    	name.setText(contactsModel.getFirstName());
     		} 		
     	}
        // With several recipients the branches above add nothing, so the list holds exactly the
        // recipients in their given order.
        if(adapterToVector.size() > 1){
        	for(int i = 0; i < adapterToVector.size(); i++){
        		ContactsModel cModel = new ContactsModel();
        		cModel.setCashewnutId(adapterToVector.get(i));
        		arraylist.add(cModel);
        	}
        }
        // With no phone the default user icon is shown; otherwise the photo is looked up by phone,
        // and a null photo leaves the image view unchanged.
        if(phone==null || phone.equals("")){
     	   from_image.setBackgroundResource(R.drawable.usericon);
     	}else{
     		ContactPhotoHandler conPhoto=new ContactPhotoHandler();
     		Bitmap photo = conPhoto.getUserImage(this.context,phone,true);
     		if(photo != null){
     			from_image.setImageBitmap(photo);
     		}
     	}
        listAdapter = new ParticipentsListAdapter(this,arraylist);
		listView.setAdapter(listAdapter);
	}
	
	private void setGroupData(GroupModel gModel){
		Bitmap groupOwnerIcon = null;
		setTitle(gModel.getGroupName());
        TextView name = (TextView) findViewById(R.id.name);
        TextView cashewId = (TextView) findViewById(R.id.cashewnutId);
        ImageView userIcon = (ImageView)findViewById(R.id.icon);
        ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();
        DBContactsMapper profileMapper = DBContactsMapper.getInstance();
        String groupOwnerPhone = "",groupOwnerName = "";
        cashewId.setText(gModel.getOwner());
    	// The owner may not be a stored contact; then the name and phone stay empty, giving the
    	// placeholder name and no photo.
    	ContactsModel contactsModel  = profileMapper.getContact(gModel.getOwner());
    	if(contactsModel != null){
    		groupOwnerPhone = contactsModel.getPhone();
    		groupOwnerName = contactsModel.getFirstName();
    	}
    	if(groupOwnerPhone != null && !groupOwnerPhone.equals("")){
    		ContactPhotoHandler conPhoto = new ContactPhotoHandler();
   		  	groupOwnerIcon = conPhoto.getUserImage(this.context,groupOwnerPhone,true);
    	}
    	if(groupOwnerName != null && !groupOwnerName.trim().equals("")){
    		name.setText(groupOwnerName);
    	}else{
    		name.setText("  ..  ");
    	}
    	if(groupOwnerIcon != null){
    		userIcon.setImageBitmap(groupOwnerIcon);
    	}
        try{
        	JSONArray members = gModel.getMembers();
        	// Each member id becomes one list entry; a JSON error keeps the entries already added.
        	for(int i=0; i<members.length(); i++){
        		ContactsModel cModel = new ContactsModel();
        		cModel.setCashewnutId(members.getString(i));
        		arraylist.add(cModel);
        	}	
        } catch (JSONException e) {
			e.printStackTrace();
		}
       	listAdapter = new ParticipentsListAdapter(this,arraylist);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Returns null for a null or blank id, and also when the stored group has an empty name or no
	 * members, which sends onCreate to setData.
	 */
	private GroupModel getGroupDetails(String group_id){
		if(group_id != null && !group_id.trim().equalsIgnoreCase("")){
			DBGroupsMapper groupsMapper = DBGroupsMapper.getInstance();
			GroupModel group =  groupsMapper.getGroup(group_id, true);
			if(!group.getGroupName().equals("") && group.getMembers() != null && group.getMembers().length() != 0){
				return group;
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home: 
				setResult(RESULT_OK);
				finish();
				break;
			default:
				// Items other than home are reported as not handled.
				result = false;
		}
		return result;
	}
}
