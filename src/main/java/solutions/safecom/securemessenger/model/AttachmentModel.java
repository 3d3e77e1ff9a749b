/*
 * Plain data holder for one attachment record, built around the message it belongs to and then
 * filled through setters.
 */
package solutions.safecom.securemessenger.model;

/**
 * One row of the attachment table; the local header id ties it to its message.
 */
public class AttachmentModel {
    /**
     * Set only by the constructor and has no getter, so code outside the model package cannot
     * reach it through this class.
     */
    MessageModel messageModel;
    /**
     * Has a setter but no getter, so outside the model package the value can be written but not
     * read back.
     */
    int localAttachmentId;
    /**
     * Holds the header row id; AttachmentStore lists attachment ids by the same local header id.
     */
    int localHeaderId;
    String attachmentName;
    String attachmentFilePath;
    String attachmentType;
    /**
     * attachmentSize is an int, so it cannot hold values above Integer.MAX_VALUE.
     */
    int attachmentSize;
    int padding;
    /**
     * attachmentFilePath and attachmentOriginalFilePath are set independently; nothing here keeps
     * them in step.
     */
    String attachmentOriginalFilePath;

    public AttachmentModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public int getLocalHeaderId() {
        return localHeaderId;
    }

    public void setLocalHeaderId(int localHeaderId) {
        this.localHeaderId = localHeaderId;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public int getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(int attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public String getAttachmentOriginalFilePath() {
        return attachmentOriginalFilePath;
    }

    public void setAttachmentOriginalFilePath(String attachmentOriginalFilePath) {
        this.attachmentOriginalFilePath = attachmentOriginalFilePath;
    }

    public void setLocalAttachmentId(int localAttachmentId) {
        this.localAttachmentId = localAttachmentId;
    }
}
