/*
 * Serialises a ContactMessageModel into the outgoing command {"cmd":"2","data":{"header":{...}}}.
 * The header carries client_params (email, phone), id, from, a one-element "to" array, type,
 * control_parameters holding the status, and comments. A JSONException is printed, and whatever
 * was built so far is still returned as text.
 */
package solutions.safecom.securemessenger.contacts.jsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;

public class ContactSenderJson {
	
	private static String cashewnutId="";
	
	/**
	 * The keys the header is written with.
	 */
	private static String ID = "id";
	private static String FROM = "from";
	private static String TO = "to";
	private static String MESSAGE_TYPE = "type";
	private static String ACKNOWLEDGEMENT="status";
	private static String COMMAND="cmd";
	private static String COMMENTS="comments";
	private static String CONTROL_PARAMETERS="control_parameters";
	private static String CLIENT_PARAMS="client_params";
	private static String PHONENUMBER="phone_number";
	private static String EMAIL="email";
	private static String TOKEN="m_token_v";
	
	public String getContactDataAmqp(final ContactMessageModel contactMessageModel, String token)
	{
		JSONObject finalObject=new JSONObject();
		
		JSONObject header=new JSONObject();
		JSONObject headerMain=new JSONObject(); 
		JSONObject controlParms=new JSONObject();
		JSONArray to=new JSONArray();
		try 
		{
				// Status goes inside control_parameters rather than directly into the header.
				controlParms.put(ACKNOWLEDGEMENT,contactMessageModel.getStatus());				

				// The "to" array holds only the model's single recipient.
				to.put(contactMessageModel.getTo());		
				
				JSONObject clientParams=new JSONObject();

				clientParams.put(EMAIL,contactMessageModel.getEmailId());
				clientParams.put(PHONENUMBER,contactMessageModel.getPhoneNumber());
				
				header.put(CLIENT_PARAMS, clientParams);
				
				// The id is always the literal "new", never a value from the model.
				header.put(ID,"new");
				header.put(FROM,contactMessageModel.getFrom());
				header.put(TO,to);
				header.put(MESSAGE_TYPE,contactMessageModel.getType());
				header.put(CONTROL_PARAMETERS,controlParms);
				header.put(COMMENTS,contactMessageModel.getComments());
				
				headerMain.put("header",header);
				finalObject.put(COMMAND,"2");
				// The header is nested under "data", one level below "cmd".
				finalObject.put("data",headerMain);				
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("The json object is :"+finalObject.toString());
		// After a JSONException this may be only part of the message, or "{}".
		return finalObject.toString();
		
		
	}

}
