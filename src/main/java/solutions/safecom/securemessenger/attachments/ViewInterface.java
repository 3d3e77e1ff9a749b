/*
 * Base contract for a view that can be reset, shown or hidden, and measured.
 */
package solutions.safecom.securemessenger.attachments;

public interface ViewInterface {
    void reset();

    void setVisibility(boolean visibility);

    int getWidth();

    int getHeight();
}
