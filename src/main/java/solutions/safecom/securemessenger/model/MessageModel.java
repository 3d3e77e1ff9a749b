/*
 * Bundles one message's header, body and recipient list, together with the int and string codes
 * that other classes store in header rows and pass with screen updates. The header and the
 * recipient vector are created with the model, and only their contents change afterwards. The body
 * starts as null and stays null until setBodyModel runs.
 */
package solutions.safecom.securemessenger.model;

import java.util.Vector;

/**
 * A message as it is sent or received: its header, its body and its recipients.
 */
public class MessageModel {
    /** Actions passed to CashewnutActivity.processMessage. */
    public static final int ACTION_INPROGRESS = 1;
    public static final int ACTION_DELETED = 2;
    public static final int ACTION_CONTACT_REQUEST = 3;

    /** Values of HeaderModel.messageType (column msg_type). */
    public static final int MESSAGE_TYPE_CASHEWNUT = 1;
    public static final int MESSAGE_TYPE_WELCOME = 2;
    public static final int MESSAGE_TYPE_DATE = 3;
    public static final int LOCAL_MESSAGE_TYPE_GROUP = 4;

    /** Values of HeaderModel.messageFolderType (column msg_folder), also the box sent with a delete. */
    public static final String MESSAGE_FOLDER_TYPE_INBOX = "inbox";
    public static final String MESSAGE_FOLDER_TYPE_SENTBOX = "sentbox";

    /** Values of HeaderModel.deleteStatus above 0: deleted here, still to be deleted on the server. */
    public static final int RECIPIENT_DELETED_STATUS = 1;
    public static final int SENT_DELETED_STATUS = 2;

    /** Read and acknowledge status of a new recipient (1 once read or acknowledged). */
    public static final int RECIPIENT_STATUS_UNREAD = 0;
    /**
     * Same value as RECIPIENT_STATUS_UNREAD, since a new recipient starts both unread and
     * unacknowledged at 0.
     */
    public static final int RECIPIENT_STATUS_UNACK = 0;

    HeaderModel headerModel = new HeaderModel();
    /**
     * Null until setBodyModel is called, so getBodyModel returns null for a model that has only a
     * header.
     */
    BodyModel bodyModel;
    /**
     * getReceipient hands out this same vector, so callers add recipients by changing it in place;
     * Vector's methods are synchronized.
     */
    Vector<RecipientModel> receipient = new Vector<RecipientModel>();

    public HeaderModel getHeaderModel() {
        return headerModel;
    }

    public BodyModel getBodyModel() {
        return bodyModel;
    }

    public void setBodyModel(BodyModel bodyModel) {
        this.bodyModel = bodyModel;
    }

    public Vector<RecipientModel> getReceipient() {
        return receipient;
    }
}
