/*
 * Sends contact requests over AMQP and records the server id once the send is acknowledged.
 * sendContact builds the payload under a token prefixed with "contact-" and remembers which local
 * header id that token belongs to. The Sender then calls listenForResponse with the same token. On
 * a reply holding "msg_id" the header is reloaded by its local id, matching email and phone
 * suggestions are reset to acceptance status 0, and the server id is saved onto the header.
 */
package solutions.safecom.securemessenger.contacts;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactSuggestionsMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.EmailIdMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.PhoneNumberMapper;
import solutions.safecom.securemessenger.contacts.jsonModel.ContactSenderJson;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.sender.SendServerRespListener;
import solutions.safecom.securemessenger.sender.Sender;

public class ContactSender implements SendServerRespListener {	
	/**
	 * Maps each outstanding token to the local header id it was sent for; an entry is removed once
	 * any reply other than "-1" is handled.
	 */
	private HashMap<String, Integer>	tokenMapper							= new HashMap<String, Integer>();
	private HashMap<String, Vector<FlagsStatusModel>> tokenMapper1 = new HashMap<String, Vector<FlagsStatusModel>>();

	public ContactSender() {
		try {
			Sender.getInstance().addSenderListener(this);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * When there is no network connection nothing is sent and no token is recorded, so no response
	 * for this header will be matched later.
	 */
	public void sendContact(ContactMessageModel contactMessageModel, int id) {
		// check internet
		if (CashewnutApplication.isNetworkConnected()) {

			// get token
			String token = "contact-" + Sender.getInstance().getToken();

			// get data
			ContactSenderJson body = new ContactSenderJson();
			String data = body.getContactDataAmqp(contactMessageModel, token);
			System.out.println("data="+data);

			// The mapping is stored before sending so that a reply arriving during sendAmqp can
			// already be matched.
			tokenMapper.put(token, id);

			// Send
			Sender.getInstance().sendAmqp(data, token, 0, null);
		}
	}

	@Override
	public void listenForResponse(String token, String response) {
		// check token mapper available
		if (tokenMapper.containsKey(token) && token.startsWith("contact")) {
			// A "-1" reply means the send failed; the token is kept in the map.
			if (response != null && response.equals("-1")) {
				// failed to send
			
			}
			else {
				try {
					JSONObject jObject = new JSONObject(response);
					if (jObject.has("msg_id")) {
						// update message with server id
						int id = Integer.parseInt("" + String.valueOf(tokenMapper.get(token)));
						String headerId = Integer.toString(id);
						ContactMessageModel contactMessageModel = ContactMessageMapper.getInstance().getContactHeaderById(headerId, true);
						String emailId = contactMessageModel.getEmailId();
						if(emailId != null){
							Vector<ContactSuggestionsModel> emailList = EmailIdMapper.getInstance().getContactFromEmailID(emailId);
							if(emailList.size() > 0){
								for(int i=0;i<emailList.size();i++){
									ContactSuggestionsModel cModel = emailList.get(i);
									String contactId = cModel.getRequestId();
									cModel.setContactId(contactId);
									cModel.setAcceptanceStatus(0);
									ContactSuggestionsMapper cMapper = ContactSuggestionsMapper.getInstance();
									cMapper.update(cModel,contactId);
								}
							}
						}
						String phoneNumber = contactMessageModel.getPhoneNumber();
						if(phoneNumber != null){
							Vector<ContactSuggestionsModel> phoneList = PhoneNumberMapper.getInstance().getContactFromPhoneNumber(phoneNumber);
							if(phoneList.size()>0){
								for(int i = 0; i < phoneList.size(); i++){
									ContactSuggestionsModel cModel = phoneList.get(i);
									String contactId = cModel.getRequestId();
									cModel.setContactId(contactId);
									cModel.setAcceptanceStatus(0);
									ContactSuggestionsMapper cMapper = ContactSuggestionsMapper.getInstance();
									cMapper.update(cModel,contactId);
								}
							}
						}
						// The server id is saved last, and the header is updated by its local id
						// rather than the new server id.
						String sid = jObject.getString("msg_id");
						contactMessageModel.setServerId(sid);
						ContactMessageMapper.getInstance().update(contactMessageModel, headerId, true);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				// remove token
				tokenMapper.remove(token);
			}
		}
	}
}
