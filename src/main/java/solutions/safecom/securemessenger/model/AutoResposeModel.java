/*
 * Plain holder for an auto-response entry: a recipient id, a message text and a long time value,
 * each with an unchecked getter and setter.
 */
package solutions.safecom.securemessenger.model;

public class AutoResposeModel {
    String toCashewId, autoResMessage;
    long time;

    public String getToCashewId() {
        return toCashewId;
    }

    public void setToCashewId(String toCashewId) {
        this.toCashewId = toCashewId;
    }

    public String getAutoResMessage() {
        return autoResMessage;
    }

    public void setAutoResMessage(String autoResMessage) {
        this.autoResMessage = autoResMessage;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
