/*
 * Carries one recipient of a message: its local row id, the local header id it belongs to, its
 * account id and its three status ints, all set through setters. A plain int field defaults to 0
 * in Java, so the statuses hold their starting value without any setter call.
 */
package solutions.safecom.securemessenger.model;

/**
 * One row of the recipient table. Statuses start at 0: unread, not acknowledged, not deleted.
 */
public class RecipientModel {
    /**
     * Back reference to the owning message, which stays null when the no-argument constructor is
     * used.
     */
    MessageModel messageModel;
    /**
     * Both ids are written through setters only, and this class offers no getter for either.
     */
    int recepientLocalId, localHeaderId;
    String recepientCashewnutId;
    int receipientReadStatus;
    int receipientAck;
    int receipientDeleteStatus;

    public RecipientModel() {
    }

    public RecipientModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public void setRecepientLocalId(int recepientLocalId) {
        this.recepientLocalId = recepientLocalId;
    }

    public void setLocalHeaderId(int localHeaderId) {
        this.localHeaderId = localHeaderId;
    }

    public String getRecepientCashewnutId() {
        return recepientCashewnutId;
    }

    public void setRecepientCashewnutId(String recepientCashewnutId) {
        this.recepientCashewnutId = recepientCashewnutId;
    }

    public int getReceipientReadStatus() {
        return receipientReadStatus;
    }

    public void setReceipientReadStatus(int receipientReadStatus) {
        this.receipientReadStatus = receipientReadStatus;
    }

    public int getReceipientAck() {
        return receipientAck;
    }

    public void setReceipientAck(int receipientAck) {
        this.receipientAck = receipientAck;
    }

    public int getReceipientDeleteStatus() {
        return receipientDeleteStatus;
    }

    public void setReceipientDeleteStatus(int receipientDeleteStatus) {
        this.receipientDeleteStatus = receipientDeleteStatus;
    }
}
