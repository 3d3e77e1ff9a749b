/*
 * Listens for contact-request header deliveries from the shared Receiver and keeps the local
 * contact tables in step with them. The constructor registers the listener and caches the local
 * account id and the stored login credentials. listenForResponse accepts two payload shapes. A
 * JSON with a non-empty "header" object either updates a header already stored under that server
 * id or, if none is stored, is saved as a new request by saveMessage. A bare object carrying "id"
 * and "status" only updates an existing header. Status 1 flags the matching phone and email
 * suggestions as accepted and may fetch the peer's details, and the last message sync time is kept
 * in shared preferences.
 */
package solutions.safecom.securemessenger.contacts;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.connection.ReceipientConnection;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactSuggestionsMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.EmailIdMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.PhoneNumberMapper;
import solutions.safecom.securemessenger.contacts.jsonModel.ContactReceiverJson;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.contacts.ui.SuggestionsFragment;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.preferences.Preferences;
import solutions.safecom.securemessenger.jsonReceiverModel.Header;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.receiver.ReceiveServerRespListener;
import solutions.safecom.securemessenger.receiver.Receiver;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

public class ContactReceiver implements ReceiveServerRespListener{
	/**
	 * Token that marks contact-header deliveries; listenForResponse ignores every other token it
	 * is handed.
	 */
	public static String		RECEIVED_CONTACT_HEADER_TOKEN_AMQP	= "contact_header";

	/**
	 * These three fields stay empty strings if the constructor's lookups throw, so later equals
	 * calls on cashewnutId do not throw but never match a real id.
	 */
	private String				cashewnutId							= "";
	private String				lomentId							= "";
	private String				password							= "";

	SuggestionsFragment suggestionsFragment =new SuggestionsFragment();

	/**
	 * Registration happens before the account lookups, so the listener stays attached even when
	 * loading the account or profile data fails.
	 */
	public ContactReceiver() {
		try {
			Receiver.getInstance().addReceiverListener(this);

			AccountsModel accountsModel = DBAccountsMapper.getInstance().getAccount();
			cashewnutId = accountsModel.getCashewnutId();

			ProfileStore profileStore = ProfileStore.getInstance();
			LomentDataModel lomentDataModel = profileStore.getLomentData();

			lomentId = lomentDataModel.getLomentId();
			password = lomentDataModel.getPassword();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void listenForResponse(String token, String response) {
		if (token.equals(RECEIVED_CONTACT_HEADER_TOKEN_AMQP)) {
			try {
				JSONObject jsonMessageObject = new JSONObject(response);
				if(jsonMessageObject.has("header")){
					JSONObject headerContact = (JSONObject)jsonMessageObject.get("header");
					// An empty header object is ignored without any database work.
					if(headerContact.length() > 0){
						String serverMessageId = headerContact.getString("id"); 
						int status = headerContact.getInt("status");
						ContactMessageModel contactMessageModel = ContactMessageMapper.getInstance().getContactHeaderById(serverMessageId, false/*Received*/);
						// A local id of -1 is treated the same as no stored header, so the payload
						// is saved as a new request.
						if(contactMessageModel != null && contactMessageModel.getLocalId() != -1){
							updateContact(contactMessageModel,status);
						}else{
							saveMessage(response);	
						}
					}	
				}else{
					// Without a "header" wrapper, id and status are read at the top level; an
					// unknown id is dropped here rather than saved.
					String serverMessageId = jsonMessageObject.getString("id"); 
					int status = jsonMessageObject.getInt("status");
					ContactMessageModel contactMessageModel = ContactMessageMapper.getInstance().getContactHeaderById(serverMessageId, false/*Received*/);
					if(contactMessageModel != null && contactMessageModel.getLocalId() != -1){
						updateContact(contactMessageModel,status);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only status 2 and status 1 cause writes; any other status leaves the stored header
	 * untouched. Status 2 just records the new status, while status 1 also resolves the peer and
	 * marks its suggestions accepted.
	 */
	private void updateContact(ContactMessageModel contactMessageModel, int status) {
		try{
			if(status == 2){
				contactMessageModel.setStatus(status);
				ContactMessageMapper.getInstance().update(contactMessageModel, contactMessageModel.getServerId(), false/*Received*/);
			}else if( status == 1){
				contactMessageModel.setStatus(status);
				ContactMessageMapper.getInstance().update(contactMessageModel, contactMessageModel.getServerId(), false/*Received*/);
				String cashewId = "";
				// The peer is whichever end is not the local account: with local id "A", To "B"
				// gives peer "B", and To "A" gives peer From.
				if(!cashewnutId.equals(contactMessageModel.getTo())){
					cashewId = contactMessageModel.getTo();
					getUserDetailsFromSthithi(cashewId);
				}else{
					cashewId = contactMessageModel.getFrom();
					getUserDetailsFromSthithi(cashewId);
					
				}
				// Each phone-number suggestion for the peer gets individual status 1 in its own
				// table, then its request id is copied into the contact id and the suggestions row
				// keyed by that id is marked accepted; the email loop below repeats this.
				Vector<ContactSuggestionsModel> pNModel = PhoneNumberMapper.getInstance().getContactFromCashewID(cashewId);
				if(pNModel.size() > 0){
					for(int i=0;i<pNModel.size();i++){
						ContactSuggestionsModel cModel = pNModel.get(i);
						cModel.setIndividualStatus(1);
						PhoneNumberMapper.getInstance().update(cModel);
						String contactId = cModel.getRequestId();
						cModel.setContactId(contactId);
						cModel.setAcceptanceStatus(1);
						ContactSuggestionsMapper.getInstance().update(cModel,contactId);
					}
				}
				Vector<ContactSuggestionsModel> eMModel = EmailIdMapper.getInstance().getContactFromCashewID(cashewId);
				if(eMModel.size() > 0){
					for(int i=0;i<eMModel.size();i++){
						ContactSuggestionsModel cModel = eMModel.get(i);
						cModel.setIndividualStatus(1);
						EmailIdMapper.getInstance().update(cModel);
						String contactId = cModel.getRequestId();
						cModel.setContactId(contactId);
						cModel.setAcceptanceStatus(1);
						ContactSuggestionsMapper.getInstance().update(cModel,contactId);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The name is taken from the last phone match, then replaced by the last email match, so the
	 * argument is used only when neither lookup finds anything. A non-empty name is written to the
	 * contacts table for the sender. With no name and a network connection, recipient details for
	 * To are requested and the header is deleted; offline, the header is rewritten so it stays
	 * stored. Only the phone matches are returned.
	 */
	public Vector<ContactSuggestionsModel> saveSenderWithServerName(String serverMessageId,ContactMessageModel contactMessageModel,String serverName,String cashewId){
		Vector<ContactSuggestionsModel> pModel = PhoneNumberMapper.getInstance().getContactFromCashewID(cashewId);
		if(pModel.size()>0){
			for(int i=0;i<pModel.size();i++){
				ContactSuggestionsModel cModel = pModel.get(i);
				serverName = cModel.getServerName();
			}
		}
		Vector<ContactSuggestionsModel> eModel = EmailIdMapper.getInstance().getContactFromCashewID(cashewId);
		if(eModel.size()>0){
			for(int i=0;i<eModel.size();i++){
				ContactSuggestionsModel cModel = eModel.get(i);
				serverName = cModel.getServerName();
			}
		}
		if(!serverName.equals("")){
			DBContactsMapper profileMapper = DBContactsMapper.getInstance();
			ContactsModel contactsModel = profileMapper.getContact(contactMessageModel.getFrom());
			// A contact with a non-blank first name counts as existing and is updated; otherwise a
			// new contact row is inserted.
			if(contactsModel.getFirstName()!=null&&contactsModel.getFirstName().trim().length() >= 1){
				profileMapper.update(contactMessageModel.getFrom(), serverName, contactMessageModel.getPhoneNumber(), contactMessageModel.getEmailId());
			}else{
				profileMapper.insert(contactMessageModel.getFrom(), serverName, contactMessageModel.getPhoneNumber(), contactMessageModel.getEmailId());
			}
		}else{
			if (CashewnutApplication.isNetworkConnected()) {
				ReceipientConnection.getInstance().get(contactMessageModel.getTo());
				ContactMessageMapper.getInstance().delete(serverMessageId);
			}else{
				ContactMessageMapper.getInstance().update(contactMessageModel, serverMessageId, false/*Received*/);
			}
		}
		return pModel;
	}

	/**
	 * Stores a newly received header, then propagates its status to matching suggestions and
	 * either resolves the peer (status 1) or, for other statuses, looks up the sender's name and
	 * alerts the user when the request is addressed to this account.
	 */
	private void saveMessage(String response) {
		ContactReceiverJson contactjson = new ContactReceiverJson();
		ContactMessageModel contactMessageModel = contactjson.getHeaderDataAmqp(response,cashewnutId);
		long insert = ContactMessageMapper.getInstance().insert(contactMessageModel);
		try{
			// An insert result of -1 skips all follow-up work.
			if((int) insert !=-1){
				String emailId = contactMessageModel.getEmailId();
				// Suggestions matched by email, and below by phone number, receive the header's
				// own status as their acceptance status, keyed by each row's request id.
				if(emailId != null){
					Vector<ContactSuggestionsModel> email = EmailIdMapper.getInstance().getContactFromEmailID(emailId);
					if(email.size() > 0){
						for(int i=0;i<email.size();i++){
							ContactSuggestionsModel cModel = email.get(i);
							String contactId = cModel.getRequestId();
							cModel.setContactId(contactId);
							cModel.setAcceptanceStatus(contactMessageModel.getStatus());
							ContactSuggestionsMapper.getInstance().update(cModel,contactId);
						}
					}
				}
				String phoneNumber = contactMessageModel.getPhoneNumber();
				if(phoneNumber != null){
					Vector<ContactSuggestionsModel> phone = PhoneNumberMapper.getInstance().getContactFromPhoneNumber(phoneNumber);
					if(phone.size()>0){
						for(int i=0;i<phone.size();i++){
							ContactSuggestionsModel cModel = phone.get(i);
							String contactId = cModel.getRequestId();
							cModel.setContactId(contactId);
							cModel.setAcceptanceStatus(contactMessageModel.getStatus());
							ContactSuggestionsMapper.getInstance().update(cModel,contactId);
						}
					}
				}
				if(contactMessageModel.getStatus() == 1){
					if(!cashewnutId.equals(contactMessageModel.getTo())){
						getUserDetailsFromSthithi(contactMessageModel.getTo());
					}else{
						getUserDetailsFromSthithi(contactMessageModel.getFrom());
					}
				}else{
					try {
						// The name lookup only runs when the device reports internet; a failure
						// here is caught locally so the count update and notification below still
						// run.
						if(CashewnutApplication.isInternetOn()){
							AccountHandler.getInstance().getOnlyNameFromSthithi(lomentId, password, cashewnutId, contactMessageModel);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// Only requests addressed to this account update the open screen and raise a
					// notification; requests whose To is another account are stored without
					// either.
					if(cashewnutId.equals(contactMessageModel.getTo())){
						updateCount(contactMessageModel);
						CashewnutApplication.createContactNotification(contactMessageModel);
					}

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Passes the header to whichever activity is current; with no current activity nothing
	 * happens, and errors from processMessage are caught here.
	 */
	public void updateCount(ContactMessageModel contactMessageModel){
		if(CashewnutActivity.currentActivity != null){
			try{
				CashewnutActivity.currentActivity.processMessage(contactMessageModel, MessageModel.ACTION_CONTACT_REQUEST);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * The parameter shadows the field of the same name. Null or blank ids are skipped; recipient
	 * details are requested when the stored contact has no usable first name, or has one but a
	 * blank phone.
	 */
	private void getUserDetailsFromSthithi(String cashewnutId) {
		try{
			if (cashewnutId != null && !cashewnutId.trim().equals("")) {
				ContactsModel contactsModel = DBContactsMapper.getInstance().getContact(cashewnutId);
				String name = contactsModel.getFirstName();
				String phone = contactsModel.getPhone();
				if(name != null && name.trim().length() >= 1){
					if(phone == null || phone.trim().equals("")){
						try {
							ReceipientConnection.getInstance().get(cashewnutId.trim());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					try {
						ReceipientConnection.getInstance().get(cashewnutId.trim());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void saveLastMessageSyncTime(String response) {
		try {
			String time = Header.getLastMessageSyncTime(response);
			if (time != null && !time.trim().equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = sdf.parse(time);
				String lastMessageSyncTime = getLastMessageSyncTime();
				if (lastMessageSyncTime == null || lastMessageSyncTime.trim().equals("") || date.compareTo(sdf.parse(lastMessageSyncTime)) > 0) {
					SharedPreferences preferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("lastMessageSyncTime", time);
					editor.commit();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string when no time is stored or the preferences cannot be read.
	 */
	public static String getLastMessageSyncTime() {
		String syncTime = "";
		try {
			syncTime = Preferences.getPreferences(CashewnutApplication.app).getPreferences().getString("lastMessageSyncTime", "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return syncTime;
	}
}
