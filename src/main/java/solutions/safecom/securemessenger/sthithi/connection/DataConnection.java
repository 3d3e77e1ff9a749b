/*
 * Abstract transport for the account service: subclasses send a POST or GET with name-value
 * parameters and return the response body as a string.
 */
package solutions.safecom.securemessenger.sthithi.connection;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public abstract class DataConnection {
    public abstract String sendPost(String url, ArrayList<NameValuePair> parma);

    public abstract String sendGetRequest(String url, ArrayList<NameValuePair> params);
}
