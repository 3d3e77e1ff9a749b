/*
 * Plain data holder for one contact: its local and server ids, several account ids, contact
 * details and list state. Other code fills it through setters and reads it through getters.
 */
package solutions.safecom.securemessenger.model;

/**
 * One row of the contacts table. The name and phone start as "" because callers read them
 * without a null check; type is shown after the name and is not stored. ischeckedflag is the
 * checkbox state of list rows.
 */
public class ContactsModel {
    /**
     * Public with no getter or setter, unlike every other field, so callers read and write it
     * directly; it starts false.
     */
    public boolean ischeckedflag;
    /**
     * contactId and contactServerId are separate ints that both stay 0 until set.
     */
    int contactId;
    int contactServerId;
    String contactLinkedId;
    /**
     * firstName and phone can still become null through their setters, so the "" start only covers
     * objects whose setters were never called.
     */
    String firstName = "";
    /**
     * walnutId, cashewnutId and peanutId are separate ids that stay null until set; unlike the
     * name and phone, they have no "" start.
     */
    String walnutId;
    String cashewnutId;
    String peanutId;
    String phone = "";
    String emailId;
    String photoUrl;
    /**
     * photoExist is an int flag with no range check, and it starts at 0.
     */
    int photoExist;
    String notes;
    /**
     * Kept as a String rather than a date type, so any format passes through unchanged.
     */
    String lastUpdateDate;
    String type;

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public int getContactServerId() {
        return contactServerId;
    }

    public void setContactServerId(int contactServerId) {
        this.contactServerId = contactServerId;
    }

    public String getContactLinkedId() {
        return contactLinkedId;
    }

    public void setContactLinkedId(String contactLinkedId) {
        this.contactLinkedId = contactLinkedId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getWalnutId() {
        return walnutId;
    }

    public void setWalnutId(String walnutId) {
        this.walnutId = walnutId;
    }

    public String getCashewnutId() {
        return cashewnutId;
    }

    public void setCashewnutId(String cashewnutId) {
        this.cashewnutId = cashewnutId;
    }

    public String getPeanutId() {
        return peanutId;
    }

    public void setPeanutId(String peanutId) {
        this.peanutId = peanutId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getPhotoExist() {
        return photoExist;
    }

    public void setPhotoExist(int photoExist) {
        this.photoExist = photoExist;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
