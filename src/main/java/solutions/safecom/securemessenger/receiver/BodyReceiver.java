/*
 * Registers each new instance as a listener on the shared Receiver instance at construction. Any
 * exception during registration is caught and dropped, so creating an instance does not fail
 * because of it.
 */
package solutions.safecom.securemessenger.receiver;

import java.util.HashMap;

public class BodyReceiver implements ReceiveServerRespListener {
    public static String RECEIVED_BODY_TOKEN_AMQP = "cashew_boby";
    private HashMap<String, String> tokenMapper = new HashMap<String, String>();

    public BodyReceiver() {
        try {
            Receiver.getInstance().addReceiverListener(this);
        } catch (Exception e) {
        }
    }

    public void getMessage(String token) {

    }

    @Override
    public void listenForResponse(String token, String responseString) {

    }
}
