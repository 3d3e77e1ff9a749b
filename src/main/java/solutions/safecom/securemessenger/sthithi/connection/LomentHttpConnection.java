/*
 * Sends HTTP requests whose parameters are form-encoded by encode. A POST puts that text in the
 * body and a GET appends it to the url; both end in send, where a null body means GET. send opens
 * an HttpURLConnection, writes the body if there is one, reads the whole response as UTF-8 and
 * always disconnects at the end.
 */
package solutions.safecom.securemessenger.sthithi.connection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * The DataConnection the callers create. Parameters travel form-encoded, in the body of a POST
 * and in the query string of a GET. The response body is returned as text, also for an HTTP error
 * code, so the JSON status still reaches the caller. Any failure gives "", never null and never
 * an exception.
 */
public class LomentHttpConnection extends DataConnection {

    @Override
    public String sendPost(String url, ArrayList<NameValuePair> parma) {
        // Always a POST, since encode gives "" and never null, even for no parameters.
        return send(url, encode(parma));
    }

    @Override
    public String sendGetRequest(String url, ArrayList<NameValuePair> params) {
        String query = encode(params);
        // e.g. a=1 and b="x y" give url?a=1&b=x+y; with no parameters the url is used without "?".
        return send(query.length() == 0 ? url : url + "?" + query, null);
    }

    public String sendGetRequest(String url) {
        // Null parameters encode to "", so this is a plain GET of url.
        return sendGetRequest(url, null);
    }

    /**
     * A null value is sent as an empty one.
     */
    private String encode(ArrayList<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        try {
            if (params != null) {
                for (NameValuePair pair : params) {
                    // '&' goes before every pair but the first.
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                    if (pair.getValue() != null) {
                        // URLEncoder form-encodes in UTF-8, so a space becomes "+" and "&" becomes
                        // "%26".
                        sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                    }
                }
            }
        } catch (Exception e) {
            // An encoding failure is logged and the pairs built so far are returned.
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * POSTs body when it is not null, otherwise GETs.
     */
    private String send(String url, String body) {
        HttpURLConnection conn = null;
        try {
            // openConnection does not connect yet; the request goes out on getOutputStream or
            // getResponseCode.
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Codes 400 and up are read from the error stream, which can be null, giving "".
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The body is copied in chunks of up to 4096 bytes until the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server names.
            return text.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                // Runs on every path, including the early "" return and exceptions.
                conn.disconnect();
            }
        }
    }
}
