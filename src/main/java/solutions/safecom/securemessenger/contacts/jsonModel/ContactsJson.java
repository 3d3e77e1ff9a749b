package solutions.safecom.securemessenger.contacts.jsonModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;

public class ContactsJson {
	
	// Builds {"phone":[numbers...], "email":[addresses...]} from the map keys
	public static JSONObject setContactsModel(HashMap<String, String> hmPhone, HashMap<String, String> hmEmail) {
		JSONObject jsonObj = new JSONObject();
		JSONArray arrayPhone = new JSONArray();
		JSONArray arrayEmail = new JSONArray();
		try {
			for(Map.Entry<String, String> entry: hmPhone.entrySet()) {
				String s = entry.getKey();
				arrayPhone.put(s);
			}
			for(Map.Entry<String, String> entry: hmEmail.entrySet()) {
				String s = entry.getKey();
				arrayEmail.put(s);
			}
			jsonObj.put("phone", arrayPhone);
			jsonObj.put("email", arrayEmail);		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	// Expects {"phone": {number: {cashewId: name, ...}, ...}}
	public static HashMap<String, ContactSuggestionsModel> getContactsModelFromNumber(JSONObject obj, Map<String, ContactSuggestionsModel> threadMapEmail) {
		HashMap<String, ContactSuggestionsModel> threadMapPhone = new HashMap<String, ContactSuggestionsModel>();
		try {
			// A missing "phone" key gives an empty map, but a non-object value gives null, so
			// callers must handle both.
			if(!obj.has("phone")) 
				return threadMapPhone;
			Object item1 = obj.get("phone");
			JSONObject objPhone = null;
			if (item1 instanceof JSONObject)
				objPhone = (JSONObject) item1;
			if (objPhone == null) 
				return null;
			Iterator<?> itr1 = objPhone.keys();
			while(itr1.hasNext()) {
				String num = (String)itr1.next();
				// Each number must map to an object of id-to-name strings. Other types throw
				// ClassCastException, which the JSONException handler does not catch.
				JSONObject obj1 = (JSONObject)objPhone.get(num);
				Iterator<?> itr2 = obj1.keys(); 
				while(itr2.hasNext()) {
					String cashewnutId = (String)itr2.next();
					String name = (String)obj1.get(cashewnutId);
					System.out.println(num + " : " + cashewnutId + " : " + name);
					ContactSuggestionsModel cashewnutContact = new ContactSuggestionsModel();
					cashewnutContact.setCashewId(cashewnutId);
					cashewnutContact.setPhoneNumber(num);
					cashewnutContact.setServerName(name);
					// The first entry for an id wins. Ids of four characters or fewer are dropped
					// ("abcd" out, "abcde" in), and ids already in the email map are skipped.
					if (!threadMapPhone.containsKey(cashewnutId) && cashewnutId.length() > 4 &&
							(threadMapEmail == null || !threadMapEmail.containsKey(cashewnutId))) {
						threadMapPhone.put(cashewnutId, cashewnutContact);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return threadMapPhone;
	}
	
	// Expects {"email": {address: {cashewId: name, ...}, ...}}
	public static HashMap<String, ContactSuggestionsModel> getContactsModelFromEmail(JSONObject obj, Map<String, ContactSuggestionsModel> threadMapPhone) {
		HashMap<String, ContactSuggestionsModel> threadMapEmail = new HashMap<String, ContactSuggestionsModel>();
		try {
			// Same contract as the phone parser: a missing key gives an empty map, and a
			// non-object value gives null.
			if(!obj.has("email")) 
				return threadMapEmail;
			Object item1 = obj.get("email");
			JSONObject objEmail = null;
			if (item1 instanceof JSONObject)
				objEmail = (JSONObject) item1;
			if (objEmail == null) 
				return null;
			Iterator<?> itr1 = objEmail.keys();
			while(itr1.hasNext()) {
				String email = (String)itr1.next();
				JSONObject obj1 = (JSONObject)objEmail.get(email);
				Iterator<?> itr2 = obj1.keys(); 
				while(itr2.hasNext()) {
					String cashewnutId = (String)itr2.next();
					String name = (String)obj1.get(cashewnutId);
					System.out.println(email + " : " + cashewnutId + " : " + name);
					ContactSuggestionsModel cashewnutContact = new ContactSuggestionsModel();
					cashewnutContact.setCashewId(cashewnutId);
					cashewnutContact.setEmailId(email);
					cashewnutContact.setServerName(name);
					// Mirrors the phone filter, so an id already found by phone is not repeated
					// here.
					if (!threadMapEmail.containsKey(cashewnutId) && cashewnutId.length() > 4  &&
							(threadMapPhone == null || !threadMapPhone.containsKey(cashewnutId))) {
						threadMapEmail.put(cashewnutId, cashewnutContact);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return threadMapEmail;
	}
	
	
}
