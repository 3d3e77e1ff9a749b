/*
 * Callback that receives a server response string together with its token.
 */
package solutions.safecom.securemessenger.receiver;

public interface ReceiveServerRespListener {
    void listenForResponse(String token, String responseString);
}
