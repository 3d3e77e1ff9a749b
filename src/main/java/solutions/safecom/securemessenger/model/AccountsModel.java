/*
 * Plain data holder for one account record, filled and read through its getters and setters.
 */
package solutions.safecom.securemessenger.model;

/**
 * One row of the accounts table. The cashewnut id stays null until an account is chosen or
 * created, which is what the login flow tests.
 */
public class AccountsModel {
    /**
     * Fields are package-private, so classes in the model package can read and write them without
     * the accessors.
     */
    String cashewnutId;
    String creationDate;
    String status;
    /**
     * startMsgId and lastMsgId are longs and stay 0 until set.
     */
    long startMsgId;
    long lastMsgId;

    public String getCashewnutId() {
        return cashewnutId;
    }

    public void setCashewnutId(String cashewnutId) {
        this.cashewnutId = cashewnutId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStartMsgId() {
        return startMsgId;
    }

    public void setStartMsgId(long startMsgId) {
        this.startMsgId = startMsgId;
    }

    public long getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(long lastMsgId) {
        this.lastMsgId = lastMsgId;
    }
}
