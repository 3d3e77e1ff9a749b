/*
 * Builds the JSON command the app sends to answer a contact request, with command 3 and the
 * message id and chosen status placed under data.header.
 */
package solutions.safecom.securemessenger.jsonReceiverModel;

import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.contacts.FlagsStatusModel;

public class FlagsJson {

	private static String COMMAND = "cmd";
	private static String ID = "id";
	private static String STATUS = "status";

	/**
	 * Builds {"cmd":"3","data":{"header":{"id":"<server id>","status":<1 allow or 2 ignore>}}},
	 * the answer to a received contact request.
	 */
	public String getContactByID(FlagsStatusModel flagsStatusModel) {
		JSONObject finalObject = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject headerMain = new JSONObject();
		try {
			header.put(ID, flagsStatusModel.getMessageId());
			header.put(STATUS, flagsStatusModel.getStatus());
			headerMain.put("header", header);
			finalObject.put(COMMAND, "3");
			finalObject.put("data", headerMain);
		} catch (JSONException e) {
			// A JSONException is only printed, so the caller still gets whatever was built before
			// the failure, as little as {} if the first put fails.
			e.printStackTrace();
		}
		return finalObject.toString();
	}
}
