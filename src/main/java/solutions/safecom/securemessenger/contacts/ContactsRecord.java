/*
 * Plain holder pairing a display name, which the constructor sets and otherwise defaults to empty,
 * with an acceptance status and a contact id, none of them validated.
 */
package solutions.safecom.securemessenger.contacts;

public class ContactsRecord {
	private String 	cashewName    	  	= "";
	private int    	acceptanceStatus;
	private String 	contactId;

	public ContactsRecord(String cashewName){
		this.cashewName = cashewName;
	}

	public String getCashewName() {
		return cashewName;
	}

	public void setCashewName(String cashewName) {
		this.cashewName = cashewName;
	}

	public int getAcceptanceStatus() {
		return acceptanceStatus;
	}

	public void setAcceptanceStatus(int acceptanceStatus) {
		this.acceptanceStatus = acceptanceStatus;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
}
