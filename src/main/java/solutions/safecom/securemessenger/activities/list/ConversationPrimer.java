/*
 * A plain holder for one row of the conversation list, with no logic of its own. The constructor
 * sets only the latest header. The start date and unread count stay 0 until their setters are
 * called, and every field can be replaced later through its setter.
 */
package solutions.safecom.securemessenger.activities.list;

import solutions.safecom.securemessenger.model.HeaderModel;

/**
 * One row of the conversation list: the latest message of a thread, its start date and its
 * unread count.
 */
public class ConversationPrimer {
    private HeaderModel latestMessage;
    private long startDate;
    private int unReadCount;

    public ConversationPrimer(HeaderModel latestMessage) {
        this.latestMessage = latestMessage;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public HeaderModel getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(HeaderModel latestMessage) {
        this.latestMessage = latestMessage;
    }
}
