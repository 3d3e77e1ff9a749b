/*
 * A mutable bean with unchecked getters and setters. Apart from localId every field starts at the
 * Java default, so a fresh object reads as status 0, type 0, zero times and null strings until
 * filled.
 */
package solutions.safecom.securemessenger.contacts.model;

/**
 * One row of table1_contact_message: a contact request sent or received. A local id of -1
 * means not stored. status is 0 sent, 1 accepted, 2 ignored.
 */
public class ContactMessageModel {
    /**
     * The only field with a non-default start; setLocalId takes any value, -1 included.
     */
    int localId = -1;
    String serverId;
    String from;
    String to;
    /**
     * type and status are plain ints; nothing here limits them to known values.
     */
    int type;
    int status;
    String comments;
    /**
     * The two times are longs whose unit is up to whoever fills them.
     */
    long creationTime;
    long lastUpdateTime;
    /**
     * These three strings stay null until their setters are called.
     */
    String phoneNumber;
    String emailId;
    String serverName;

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
