/*
 * A mutable bean filled from different tables, so which fields are set depends on the source row;
 * unset strings stay null and both statuses 0.
 */
package solutions.safecom.securemessenger.contacts.model;

/**
 * A device contact matched with the messenger: a row of the request master, phone number or
 * e-mail table. contactId and requestId both hold the device contact id.
 */
public class ContactSuggestionsModel {
    /**
     * A separate field from requestId, so setting one leaves the other as it was.
     */
    String contactId;
    /**
     * acceptanceStatus and individualStatus are independent ints; nothing here ties one to the
     * other.
     */
    int acceptanceStatus;
    String phoneNumber;
    /**
     * phoneNumber and emailId are separate fields; a row from one table may fill only one of them.
     */
    String emailId;
    String requestId;
    String serverName;
    String cashewId;
    int individualStatus;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getAcceptanceStatus() {
        return acceptanceStatus;
    }

    public void setAcceptanceStatus(int acceptanceStatus) {
        this.acceptanceStatus = acceptanceStatus;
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

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getCashewId() {
        return cashewId;
    }

    public void setCashewId(String cashewId) {
        this.cashewId = cashewId;
    }

    public int getIndividualStatus() {
        return individualStatus;
    }

    public void setIndividualStatus(int individualStatus) {
        this.individualStatus = individualStatus;
    }
}
