/*
 * Callback that receives a server response string together with its token.
 */
package solutions.safecom.securemessenger.sender;

public interface SendServerRespListener {
    void listenForResponse(String token, String responseString);
}
