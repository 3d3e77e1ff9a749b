/*
 * Sends a contact-flags request over AMQP and applies the server's reply to the local contact
 * tables. The constructor registers the instance with the Receiver and caches the local account
 * id. sendContactMessage stores each outgoing token with the status model it sent, so
 * listenForResponse can look that model up when a reply with the same token arrives. A reply with
 * status 2 only records the new status on the contact message. A reply with status 1 also marks
 * the other party's phone-number and email entries, and their request-master rows, as accepted.
 */
package solutions.safecom.securemessenger.contacts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.connection.ReceipientConnection;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactSuggestionsMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.EmailIdMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.PhoneNumberMapper;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.jsonReceiverModel.FlagsJson;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.receiver.ReceiveServerRespListener;
import solutions.safecom.securemessenger.receiver.Receiver;
import solutions.safecom.securemessenger.sender.Sender;

public class FlagsContactStatusReceiver implements ReceiveServerRespListener{

	/**
	 * Local account id, compared with a message's recipient to find the other party; it stays
	 * empty if the constructor's lookup throws.
	 */
	private String cashewnutId = "";
	/**
	 * Outgoing token to the status model it carried; listenForResponse reads it by the reply's
	 * token, and entries are never removed here.
	 */
	private HashMap<String, FlagsStatusModel> tokenMapper = new HashMap<String, FlagsStatusModel>();
	public FlagsContactStatusReceiver() {

		try {

			// Registration is what makes listenForResponse get called; responses for other
			// requests are filtered by token prefix there.
			Receiver.getInstance().addReceiverListener(this);
			AccountsModel accountsModel = DBAccountsMapper.getInstance().getAccount();
			cashewnutId = accountsModel.getCashewnutId();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendContactMessage(FlagsStatusModel statusModel) {
		FlagsJson header = new FlagsJson();
		// The "CONTACT_Flags-" prefix is what listenForResponse checks with
		// startsWith("CONTACT_Flags"), so both strings must stay in step.
		String token = "CONTACT_Flags-" +Receiver.getInstance().getToken();
		String data = header.getContactByID(statusModel);
		Sender.getInstance().sendAmqp(data, token, 0, null);
		// Stored under the same token sent to the server, so the reply can be matched back to this
		// model.
		tokenMapper.put(token, statusModel);
	}

	@Override
	public void listenForResponse(String token, String response) {
		// Responses whose token lacks this prefix are ignored.
		if(token.startsWith("CONTACT_Flags"))
		{
			try{
				JSONObject jsonMessageObject = new JSONObject(response);
				// Only status 0 leads to database changes; any other status leaves every table as
				// it is.
				int status = jsonMessageObject.getInt("status");
				System.out.println("The status is :"+status);
				if(status == 0){
					// Each key of the "data" object is used as a server message id for the
					// contact-message lookup.
					JSONObject headerContact = (JSONObject) jsonMessageObject.get("data");
					// 				 Iterate JSON Object
					Iterator<String> keys = headerContact.keys();
					while( keys.hasNext() )
					{
						String serverMessageId = keys.next();
						System.out.println("The server id is:"+serverMessageId);
						// Looked up by token, so every key in one reply is handled with the same
						// status model.
						FlagsStatusModel flagsModel = tokenMapper.get(token);
						// The model's message id is the server_id used for the update or delete,
						// while the row itself was read using the reply's key.
						String serverId = flagsModel.getMessageId();
						int accStatus = flagsModel.getStatus();

						// Status 2 only stores the new message status; status 1 also marks the matching contacts as accepted
						if(accStatus == 2){

							ContactMessageModel contactMessageModel 	= ContactMessageMapper.getInstance().getContactHeaderById(serverMessageId, false);
							contactMessageModel.setStatus(2);
							ContactMessageMapper.getInstance().update(contactMessageModel, serverId, false);
						}else if(accStatus == 1)
						{
							ContactMessageModel contactMessageModel 	= ContactMessageMapper.getInstance().getContactHeaderById(serverMessageId, false);
							contactMessageModel.setStatus(1);
							// When online, the sender's connection is fetched and the message row
							// is deleted; when offline, the row is kept with status 1.
							if(CashewnutApplication.isNetworkConnected())
							{
								ReceipientConnection.getInstance().get(contactMessageModel.getFrom());
								ContactMessageMapper.getInstance().delete(serverId);
							}else{
								ContactMessageMapper.getInstance().update(contactMessageModel, serverId, false);
							}
							String cashewId;
							// Picks the party that is not the local account. With local id A, a
							// message A→B gives B, and a message B→A also gives B, because "to"
							// equals A.
							if(!cashewnutId.equals(contactMessageModel.getTo()))
							{
								cashewId = contactMessageModel.getTo();
							}else
							{
								cashewId = contactMessageModel.getFrom();
							}


							// For each phone entry of that party, individual_status becomes 1, and
							// the request-master row keyed by its request id gets
							// acceptance_status 1.
							Vector<ContactSuggestionsModel> pNModel = PhoneNumberMapper.getInstance().getContactFromCashewID(cashewId);
							if(pNModel.size() > 0)
							{
								for (int i = 0; i < pNModel.size(); i++) {
									ContactSuggestionsModel cModel = pNModel.get(i);
									cModel.setIndividualStatus(1);
									PhoneNumberMapper.getInstance().update(cModel);
									// The request id is copied into contactId because
									// ContactSuggestionsMapper.update both writes contact_id from
									// the model and matches on this value.
									String contactId = cModel.getRequestId();
									cModel.setContactId(contactId);
									cModel.setAcceptanceStatus(1);
									ContactSuggestionsMapper.getInstance().update(cModel, contactId);
								}
							}

							// Same acceptance steps as for phone entries, applied to the party's
							// email entries.
							Vector<ContactSuggestionsModel> eMModel = EmailIdMapper.getInstance().getContactFromCashewID(cashewId);
							if(eMModel.size() > 0)
							{
								for (int i = 0; i < eMModel.size(); i++) {
									ContactSuggestionsModel cModel = eMModel.get(i);
									cModel.setIndividualStatus(1);
									EmailIdMapper.getInstance().update(cModel);
									String contactId = cModel.getRequestId();
									cModel.setContactId(contactId);
									cModel.setAcceptanceStatus(1);
									ContactSuggestionsMapper.getInstance().update(cModel, contactId);
								}
							}
						}
					}

				}
			}catch(NumberFormatException e){
				// getInt and get throw JSONException for a missing key or a wrong type; the trace
				// is printed and the rest of the reply is dropped.
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}

		}
	}





}
