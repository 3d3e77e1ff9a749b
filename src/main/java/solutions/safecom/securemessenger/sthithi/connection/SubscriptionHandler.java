/*
 * Fetches the account's subscription with a GET, or activates it with a POST that carries the
 * activation key; both give the server's JSON answer. subscriptionStatus reads that answer and
 * stores the fields on status 0. checkSubscription runs fetch and store on a new thread and drops
 * the result. The single instance is created on the first getInstance call.
 */
package solutions.safecom.securemessenger.sthithi.connection;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.model.LomentDataModel;

/**
 * Reads the account's subscription from the STHITHIAPI server and keeps its type, status and
 * dates in ProfileStore, where ReportActivity shows them. Nothing here stops an unpaid or expired
 * account.
 */
public class SubscriptionHandler {

    private static SubscriptionHandler _instance;


    private SubscriptionHandler() {
    }


    public static SubscriptionHandler getInstance() {
        if (_instance == null) {
            _instance = new SubscriptionHandler();
        }

        return _instance;
    }

    /**
     * Name of the form parameter that carries the key in activateAccount.
     */
    public static final String ACTIVATION_KEY = "activation_key";

    /**
     * Returns the server's answer, or null when it cannot be read.
     */
    public JSONObject getSubscriptionDataFromSthithi() {

        try {
            // The stored account email forms the path, as STHITHIAPI + "/user/" + email +
            // "/subscription".
            String url = AppConfiguration.STHITHIAPI + "/user/" + ProfileStore.getInstance().getLomentData().getEmail() + "/subscription";
            LomentHttpConnection conn = new LomentHttpConnection();
            // A failed connection returns "", and parsing "" throws, which gives null below.
            return new JSONObject(conn.sendGetRequest(url));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The answer has the same fields as the subscription fetch. An unreadable answer throws.
     */
    public JSONObject activateAccount(String activationKey) throws JSONException {

        String url = AppConfiguration.STHITHIAPI + "/user/" + ProfileStore.getInstance().getLomentData().getEmail() + "/subscription/activate";
        DataConnection conn = new LomentHttpConnection();
        // A single form parameter, activation_key=<key>.
        ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair(ACTIVATION_KEY, activationKey)));
        // A failed connection gives "", which throws JSONException to the caller.
        return new JSONObject(conn.sendPost(url, params));
    }

    /**
     * On status 0 the subscription is stored and {"success", ""} is returned, otherwise
     * {"failure", the server's message}. afterActivation is true when the answer came from
     * activateAccount, whose caller shows that message.
     */
    public String[] subscriptionStatus(JSONObject json, boolean afterActivation) {

        try {
            // A missing status throws, and a status that is not an Integer, such as the string
            // "0", fails the cast; both end as {"failure", ""}.
            Integer status = (Integer) json.get("status");
            if (status == 0) {
                LomentDataModel lomentDataModel = new LomentDataModel();
                // Only the loment id comes from the stored profile; every other field comes from
                // the answer.
                lomentDataModel.setLomentId(ProfileStore.getInstance().getLomentData().getLomentId());
                // A missing field throws before updateSubscriptionData, so nothing is stored and
                // {"failure", ""} is returned.
                lomentDataModel.setSubscriptionType(json.getString("subscription_type"));
                lomentDataModel.setSubscriptionStatus(json.getString("subscription_status"));
                lomentDataModel.setStartDate(json.getString("start_date"));
                lomentDataModel.setEndDate(json.getString("end_date"));
                ProfileStore.getInstance().updateSubscriptionData(lomentDataModel);
                return new String[]{"success", ""};
            }
            // Any non-zero status returns the server's "message", or "" when it has none.
            return new String[]{"failure", json.optString("message", "")};
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String[]{"failure", ""};
    }

    /**
     * Called on the UI thread, so the fetch and store run on a thread of their own.
     */
    public void checkSubscription() {
        // A new thread on each call; its result only reaches ProfileStore, and only on status 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = getSubscriptionDataFromSthithi();
                if (json != null) {
                    subscriptionStatus(json, false);
                }
            }
        }).start();
    }
}
