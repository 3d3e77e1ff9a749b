/*
 * Converts contact lookups to and from JSON. setContactsModel builds a request listing the phone
 * and email keys. The two getContactsModelFrom methods read replies that map each number or
 * address to an {id: name} object and turn them into ContactSuggestionsModel maps keyed by id.
 * Each parser takes the other's map and skips ids already in it, so passing one result into the
 * second call gives two disjoint maps.
 */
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
			// Only keys are sent and map values are ignored; the array order follows HashMap
			// iteration, which is unspecified.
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
	public static HashMap<String, ContactSuggestionsModel> getContactsModelFromNumber(JSONObject contacts, Map<String, ContactSuggestionsModel> threadMapEmail) {
		HashMap<String, ContactSuggestionsModel> threadMapPhone = new HashMap<String, ContactSuggestionsModel>();
		try {
			// A missing "phone" key gives an empty map, but a "phone" value that is not an object
			// gives null, so callers must handle both.
			if(!contacts.has("phone")) 
				return threadMapPhone;
			Object item = contacts.get("phone");
			JSONObject objPhone = null;
			if (item instanceof JSONObject)
				objPhone = (JSONObject) item;
			if (objPhone == null) 
				return null;
			Iterator<?> numbers = objPhone.keys();
			while(numbers.hasNext()) {
				String num = (String)numbers.next();
				JSONObject namesById = (JSONObject)objPhone.get(num);
				Iterator<?> ids = namesById.keys(); 
				while(ids.hasNext()) {
					String cashewnutId = (String)ids.next();
					String name = (String)namesById.get(cashewnutId);
					System.out.println(num + " : " + cashewnutId + " : " + name);
					ContactSuggestionsModel cashewnutContact = new ContactSuggestionsModel();
					cashewnutContact.setCashewId(cashewnutId);
					cashewnutContact.setPhoneNumber(num);
					cashewnutContact.setServerName(name);
					// Ids of four characters or fewer are dropped. For example, "abcd" is skipped
					// and "abcde" is kept unless it is already in this map or in threadMapEmail.
					// When an id appears under several numbers, the first number seen wins.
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
	public static HashMap<String, ContactSuggestionsModel> getContactsModelFromEmail(JSONObject contacts, Map<String, ContactSuggestionsModel> threadMapPhone) {
		HashMap<String, ContactSuggestionsModel> threadMapEmail = new HashMap<String, ContactSuggestionsModel>();
		try {
			// A missing "email" key gives an empty map, while a non-object value gives null,
			// mirroring the phone parser.
			if(!contacts.has("email")) 
				return threadMapEmail;
			Object item = contacts.get("email");
			JSONObject objEmail = null;
			if (item instanceof JSONObject)
				objEmail = (JSONObject) item;
			if (objEmail == null) 
				return null;
			Iterator<?> emails = objEmail.keys();
			while(emails.hasNext()) {
				String email = (String)emails.next();
				JSONObject namesById = (JSONObject)objEmail.get(email);
				Iterator<?> ids = namesById.keys(); 
				while(ids.hasNext()) {
					String cashewnutId = (String)ids.next();
					String name = (String)namesById.get(cashewnutId);
					System.out.println(email + " : " + cashewnutId + " : " + name);
					ContactSuggestionsModel cashewnutContact = new ContactSuggestionsModel();
					cashewnutContact.setCashewId(cashewnutId);
					cashewnutContact.setEmailId(email);
					cashewnutContact.setServerName(name);
					// This uses the same length and duplicate rules as the phone parser, but
					// against threadMapPhone; passing the phone result here keeps each id in only
					// one map.
					if (!threadMapEmail.containsKey(cashewnutId) && cashewnutId.length() > 4  &&
							(threadMapPhone == null || !threadMapPhone.containsKey(cashewnutId))) {
						threadMapEmail.put(cashewnutId, cashewnutContact);
					}
				}
			}
		} catch (JSONException e) {
			// Parsing stops here, but the partly filled map is returned.
			e.printStackTrace();
		}
		return threadMapEmail;
	}
	
	
}
