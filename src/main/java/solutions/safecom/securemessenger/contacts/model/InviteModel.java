/*
 * A mutable bean with no checks. InvitePhoneFragment fills name, number and label from the device
 * contacts and sorts and filters by name, so it needs a non-null name there.
 */
package solutions.safecom.securemessenger.contacts.model;

/**
 * A device contact offered for an invitation, by e-mail or by phone.
 */
public class InviteModel {
    String name;
    String email;
    String phoneNumber;
    /**
     * Text of the number's kind, such as the localized word for mobile.
     */
    String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
