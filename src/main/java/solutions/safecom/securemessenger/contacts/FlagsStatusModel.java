/*
 * Plain getters and setters with no checks, so any int can be stored as status; a new object has a
 * null id and status 0.
 */
package solutions.safecom.securemessenger.contacts;

/**
 * The answer to a contact request: its server id and the status, 1 allow or 2 ignore.
 */
public class FlagsStatusModel {
    String messageId;
    int status;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
