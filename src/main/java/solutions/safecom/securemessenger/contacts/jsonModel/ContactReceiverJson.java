/*
 * Parses an incoming contact message's JSON "header" into a ContactMessageModel. It converts the
 * string "type" to an int, keeps a single recipient, and turns "creation_timestamp" into
 * milliseconds through getTimeStampCurrentTimeZone. The optional subject content, email and phone
 * fall back to empty strings when absent. Parse errors are printed and give null instead of being
 * thrown.
 */
package solutions.safecom.securemessenger.contacts.jsonModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;

public class ContactReceiverJson {

	/**
	 * Returns null when the text is not JSON, lacks a "header" object, or lacks a header field or
	 * has a malformed one; every setter runs only after all fields are read.
	 */
	public ContactMessageModel getHeaderDataAmqp(final String jsonString, String cashewnutID)
	{
		ContactMessageModel contactMessageModel=new ContactMessageModel();
		JSONObject jsonTempData;
		
		try 
		{
			String email="";
			String phoneNumber="";
			String comments="";
						
			JSONObject jsonMessageObject=new JSONObject(jsonString); 
			JSONObject header=(JSONObject) jsonMessageObject.get("header");
			try
			{
								
			// These seven fields are required: getString, getJSONArray or getInt throws when one
			// is missing or has the wrong type, and the inner catch then returns null.
			String serverId=header.getString("id");
			String from=header.getString("from");
			JSONArray to=header.getJSONArray("to");
			String type=header.getString("type");
			String folder=header.getString("folder");
			String creationTimeStamp=header.getString("creation_timestamp");
			int status=header.getInt("status");
			
			// The subject's "content" becomes the model's comments; without it, comments stay
			// empty.
			if(header.has("subject"))
			{
				 jsonTempData=(JSONObject) header.get("subject");
				 if(jsonTempData.has("content"))
						 comments=jsonTempData.getString("content");
				
			}
			
			if(header.has("client_params"))
			{
				Object clientParams=header.get("client_params");
				// client_params is used only when it is a JSON object; any other value leaves
				// email and phone empty.
				if(clientParams instanceof JSONObject)
				{
					JSONObject jsonParams=(JSONObject) clientParams;
					
					if(jsonParams.has("email"))
						email=jsonParams.getString("email");
					
					if(jsonParams.has("phone_number"))
						phoneNumber=jsonParams.getString("phone_number");
				}
			}
			
			// "type" arrives as a string; a non-numeric value is caught below and gives null.
			int typeConverted=Integer.parseInt(type);
			
			// Only the last recipient in the list is kept
			JSONArray toJsonArray=new JSONArray(header.getString("to"));
			String tocontent=null;
			// For example, ["a","b"] leaves tocontent as "b"; an empty array leaves it null.
			for (int i=0;i<toJsonArray.length();i++)
			{
				tocontent=toJsonArray.getString(i);
			}
			
			
			contactMessageModel.setServerId(serverId);
			contactMessageModel.setFrom(from);
			contactMessageModel.setType(typeConverted);
			contactMessageModel.setStatus(status);
			contactMessageModel.setTo(tocontent);
			contactMessageModel.setPhoneNumber(phoneNumber);
			contactMessageModel.setEmailId(email);
			contactMessageModel.setComments(comments);
			// Creation and last-update times get the same converted value, which is 0 when the
			// timestamp cannot be parsed.
			contactMessageModel.setCreationTime(getTimeStampCurrentTimeZone(creationTimeStamp));
			contactMessageModel.setLastUpdateTime(getTimeStampCurrentTimeZone(creationTimeStamp));
			
			}
			catch(Exception E)
			{
				E.printStackTrace();
				contactMessageModel=null;
			}
		}
		catch (JSONException jsonExcene) 
		{
			jsonExcene.printStackTrace();
			contactMessageModel=null;
			return contactMessageModel;
		}
		return contactMessageModel;
	}
	
	public static long getTimeStampCurrentTimeZone(String timeStamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long finalDate = 0; 
		
		try {
			// The pattern needs the form year-month-day hour:minute:second, and parse reads it in
			// the default time zone.
			Date currDate = sdf.parse(timeStamp);
			Calendar cl = Calendar.getInstance();
			cl.setTimeInMillis(currDate.getTime());
			// Adds the default zone's offset at that instant to the parsed millis; with an offset
			// of 3,600,000 ms, the result is one hour later than the parsed instant.
			cl.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(cl.getTimeInMillis()));
			currDate = cl.getTime();
			finalDate = currDate.getTime();
		} catch (Exception e) {			
			
		}
		// Any parse failure is swallowed and leaves 0.
		return finalDate ;
	}
}
