/*
 * Plain holder for the text of a message body, set and read through one setter and one getter.
 */
package solutions.safecom.securemessenger.model;

/**
 * The clear or received text of a message body.
 */
public class BodyModel {
    String bodyContent;

    public String getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(String bodyContent) {
        this.bodyContent = bodyContent;
    }
}
