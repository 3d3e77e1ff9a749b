/*
 * Holds the send options of one message as strings behind plain getters and setters. Nothing here
 * checks or converts a value, so callers decide the format, and a field never set reads back as
 * null.
 */
package solutions.safecom.securemessenger.model;

/**
 * The options a message is sent with, as text: priority, acknowledge, restricted and expiry
 * minutes, taken from the settings.
 */
public class MessageControlParameters {
    /** Shown in the list instead of the body until the recipient acknowledges the message. */
    public static final String ACK_MESSAGE = "Acknowledge to read this message";

    /**
     * All four start as null and change only through their setters, so any getter can return null
     * before it is set.
     */
    String priority;
    String messageAck;
    String restricted;
    String expiry;

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getMessageAck() {
        return messageAck;
    }

    public void setMessageAck(String messageAck) {
        this.messageAck = messageAck;
    }

    public String getRestricted() {
        return restricted;
    }

    public void setRestricted(String restricted) {
        this.restricted = restricted;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }
}
