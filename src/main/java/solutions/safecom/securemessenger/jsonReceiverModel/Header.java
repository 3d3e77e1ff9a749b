/*
 * Pulls the last message sync time out of a server response string.
 */
package solutions.safecom.securemessenger.jsonReceiverModel;

import org.json.JSONObject;

public class Header {

	private static String LAST_MESSAGE_SYNC_TIME = "last_message_sync_time";

	/**
	 * Returns the server's "last_message_sync_time" ("yyyy-MM-dd HH:mm:ss") from a response, or
	 * null when the response is not JSON or does not carry it.
	 */
	public static String getLastMessageSyncTime(String response) {
		try {
			// Any exception while parsing gives null, and optString falls back to null when the
			// key is absent, so callers need only one null check.
			return new JSONObject(response).optString(LAST_MESSAGE_SYNC_TIME, null);
		} catch (Exception e) {
			return null;
		}
	}
}
