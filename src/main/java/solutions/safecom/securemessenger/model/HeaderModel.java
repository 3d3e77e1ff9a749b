/*
 * Plain data holder for one message header: ids, sender, subject, folder and type codes, expiry
 * and schedule settings, timestamps, body part counts, header version and grouping fields.
 * HeaderStore hands it to the header mapper to update a row by its local id. Header version,
 * sender, subject and group id are the fields CashewnutMessageCrypter builds a message key from,
 * so they must match on both ends for a body to decrypt.
 */
package solutions.safecom.securemessenger.model;

/**
 * One row of the message table. threadId is stored in column group_id and groupId in column
 * group_name; groupId is "" for a one-to-one message. body holds the decrypted preview and is
 * not stored.
 */
public class HeaderModel {
    /**
     * localHeaderId is the row id on this device and serverMessageId is the server's id; both ints
     * stay 0 until set.
     */
    int localHeaderId;
    int serverMessageId;
    String messageFrom;
    /**
     * messageType, priority, restricted, messageAck, scheduleStatus and deleteStatus are int codes
     * with no range check here; each starts at 0.
     */
    int messageType;
    /**
     * messageFolderType is a String, unlike the int type and status codes beside it.
     */
    String messageFolderType;
    int priority;
    int restricted;
    int messageAck;
    int expiry;
    /**
     * expiryStartTime, scheduleTime, creationTime and lastUpdateTime are longs that stay 0 until
     * set, and nothing here links them to expiry or scheduleStatus.
     */
    long expiryStartTime;
    int scheduleStatus;
    long scheduleTime;
    String subject;
    long creationTime;
    long lastUpdateTime;
    /**
     * sendParts and numberOfBodyparts are separate counts, and nothing here checks one against the
     * other.
     */
    int sendParts;
    int numberOfBodyparts;
    int deleteStatus;
    /**
     * headerVersion starts null; CashewnutMessageCrypter builds no key for null or for any version
     * other than V1 or V2.
     */
    String headerVersion;
    /**
     * An int flag rather than a boolean, starting at 0.
     */
    int messageFromThisDevice;
    String threadId;
    /**
     * Only groupId starts non-null; threadId, body and the other strings stay null until set, and
     * setGroupId can still store null.
     */
    String groupId = "";
    /**
     * Filled only through setBody; the model never derives it from other fields.
     */
    String body;

    public int getLocalHeaderId() {
        return localHeaderId;
    }

    public void setLocalHeaderId(int localHeaderId) {
        this.localHeaderId = localHeaderId;
    }

    public int getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(int serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMessageFolderType() {
        return messageFolderType;
    }

    public void setMessageFolderType(String messageFolderType) {
        this.messageFolderType = messageFolderType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRestricted() {
        return restricted;
    }

    public void setRestricted(int restricted) {
        this.restricted = restricted;
    }

    public int getMessageAck() {
        return messageAck;
    }

    public void setMessageAck(int messageAck) {
        this.messageAck = messageAck;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public long getExpiryStartTime() {
        return expiryStartTime;
    }

    public void setExpiryStartTime(long expiryStartTime) {
        this.expiryStartTime = expiryStartTime;
    }

    public int getScheduleStatus() {
        return scheduleStatus;
    }

    public void setScheduleStatus(int scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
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

    public int getSendParts() {
        return sendParts;
    }

    public void setSendParts(int sendParts) {
        this.sendParts = sendParts;
    }

    public int getNumberOfBodyparts() {
        return numberOfBodyparts;
    }

    public void setNumberOfBodyparts(int numberOfBodyparts) {
        this.numberOfBodyparts = numberOfBodyparts;
    }

    public int getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public String getHeaderVersion() {
        return headerVersion;
    }

    public void setHeaderVersion(String headerVersion) {
        this.headerVersion = headerVersion;
    }

    public int getMessageFromThisDevice() {
        return messageFromThisDevice;
    }

    public void setMessageFromThisDevice(int messageFromThisDevice) {
        this.messageFromThisDevice = messageFromThisDevice;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
