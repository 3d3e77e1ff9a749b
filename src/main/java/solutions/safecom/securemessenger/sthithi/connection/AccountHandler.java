/*
 * Client for the account service rooted at AppConfiguration.STHITHIAPI, run through one lazily
 * created shared instance. Most methods build a URL from the user's email and other ids, send form
 * parameters through a new LomentHttpConnection, parse the JSON reply and read its integer
 * "status", where 0 means success. On success, results are stored locally: the profile in
 * ProfileStore, contacts in DBContactsMapper or ContactMessageMapper, and accounts in
 * DBAccountsMapper. Failures are mostly caught and printed, then reported as false, -1 or an empty
 * string. Device calls reuse getDeviceID, getPlatform and getOS from the same instance.
 */
package solutions.safecom.securemessenger.sthithi.connection;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;

public class AccountHandler {

    private static AccountHandler _instance;


    private AccountHandler() {
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AccountHandler getInstance() {
        if (_instance == null) {
            _instance = new AccountHandler();
        }

        return _instance;
    }


    public static final String PRIMARY_EMAIL = "primary_email";

    /**
     * Returns the server status, with 0 meaning the email and password were accepted, or -1 if the
     * request or parsing throws.
     */
    public int isValidUser(String primaryemail, String pass) {

        try {


            String url = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/authenticate";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair(PASSWORD, pass)));
            String responseText = conn.sendPost(url, params);

            JSONObject responseJson;


            responseJson = new JSONObject(responseText);
            // The cast requires "status" to be a JSON integer; any other type throws
            // ClassCastException, which the generic catch turns into -1.
            Integer status = (Integer) responseJson.get("status");

            if (status == 0) {
                String fullname = responseJson.getString(USERNAME);
                String country = responseJson.getString("country");
                String userid = responseJson.getString("userid");
                String mobile_number = responseJson.getString(PRIMARY_MOBILE_NUMBER);

                ProfileStore profileStore = ProfileStore.getInstance();
                // The email fills both the email and Loment-id positions, and country fills both
                // the positions that registerNew fills with country code and abbreviation.
                profileStore.insert(new LomentDataModel(fullname, pass, primaryemail, primaryemail, mobile_number, country, country, userid));


            }

            return status;


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;


    }

    public static final String CONTACTSJSON = "contact";

    /**
     * Fetches another user's profile by cashew id and upserts it as a local contact. Returns true
     * only for status 0; any other status, including 30002, or any exception gives false.
     */
    public synchronized boolean getNameFromSthithi(String primaryemail, String pass, String cashewId_par) {

        try {

            String url = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/otheruser/cashewnut/" + cashewId_par + "/getprofile/";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair(PASSWORD, pass)));
            String responseText = conn.sendPost(url, params);

            JSONObject responseJson;


            responseJson = new JSONObject(responseText);
            if (responseJson != null) {
                Integer status = (Integer) responseJson.get("status");

                if (status == 0) {
                    String fullname = responseJson.getString(USERNAME);
                    String phone = responseJson.getString("phone");
                    String email = responseJson.getString("email");

                    DBContactsMapper contactsMapper = DBContactsMapper.getInstance();

                    ContactsModel model = contactsMapper.getContact(cashewId_par);

                    // A stored contact with a non-blank first name is updated, otherwise the
                    // profile is inserted as a new contact.
                    if (model.getFirstName() != null && model.getFirstName().trim().length() >= 1) {
                        //update into database
                        contactsMapper.update(cashewId_par, fullname, phone, email);
                        System.out.println("Contact updated successfully");
                    } else {
                        contactsMapper.insert(cashewId_par, fullname, phone, email);
                        System.out.println("Contact inserted successfully");

                    }

                    return true;
                } else if (status == 30002) {
                    return false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;


    }

    /**
     * Looks up the display name of the other party in a message and saves it on the message model.
     * Returns the raw response text, or "" if the request throws.
     */
    public synchronized String getOnlyNameFromSthithi(String lomentID, String pass, String cashewId_par, ContactMessageModel contactMessageModel) {
        String responseText = "";
        try {
            String url;
            // Picks the party that is not cashewId_par: if the message is from "A" to "B" and
            // cashewId_par is "A", the profile of "B" is fetched.
            if(cashewId_par.equals(contactMessageModel.getFrom())){
                url = AppConfiguration.STHITHIAPI + "/user/" + lomentID + "/otheruser/cashewnut/" + contactMessageModel.getTo() + "/getprofile/";
            }else{
                url = AppConfiguration.STHITHIAPI + "/user/" + lomentID + "/otheruser/cashewnut/" + contactMessageModel.getFrom() + "/getprofile/";
            }
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair(PASSWORD, pass)));
            responseText = conn.sendPost(url, params);
            JSONObject responseJson;
            // Parse errors are caught here so the raw response is still returned even when it is
            // not valid JSON.
            try {
                if(!responseText.equals("")) {
                    responseJson = new JSONObject(responseText);
                    if (responseJson != null) {
                        Integer status = (Integer) responseJson.get("status");
                        if (status == 0) {
                            String fullname = responseJson.getString(USERNAME);
                            contactMessageModel.setServerName(fullname);
                            // The server name is written both to the in-memory model and, through
                            // ContactMessageMapper, to storage keyed by the model's server id.
                            ContactMessageMapper.getInstance().update(contactMessageModel, contactMessageModel.getServerId(), false);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseText = "";
        }
        return responseText;
    }

    /**
     * Keys shared by the request form parameters and the JSON fields read back; USERNAME is sent
     * on register and edit and also read from responses.
     */
    public static final String USERNAME = "name";
    public static final String PASSWORD = "password";
    public static final String PRIMARY_MOBILE_NUMBER = "primary_mobile_number";
    public static final String COUNTRY_ABBR = "country_abbrev";
    public static final String PARTNER = "partner";




    /**
     * Returns true only when the server answers status 0. Only JSONException is caught, so a
     * runtime exception such as a failed status cast reaches the caller.
     */
    public boolean register(String username, String password, String countryCode, String mobileNumber, String primaryemail) {


        boolean success = false;
        try {
            String url = AppConfiguration.STHITHIAPI + "/user/register";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair(USERNAME, username), new BasicNameValuePair(PASSWORD, password), new BasicNameValuePair(PRIMARY_MOBILE_NUMBER, mobileNumber), new BasicNameValuePair(PRIMARY_EMAIL, primaryemail), new BasicNameValuePair(COUNTRY_ABBR, countryCode), new BasicNameValuePair(PARTNER, AppConfiguration.PARTNERID)));
            String responseText = conn.sendPost(url, params);
            JSONObject responseJson;
            responseJson = new JSONObject(responseText);
            Integer status = (Integer) responseJson.get("status");
            success = status == 0;


        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }


        return success;
    }


    /**
     * Links a cashew id to this user's current device on the server. On status 0 it stores a local
     * account record holding only that id. A null or empty response returns false without parsing.
     */
    public boolean addAccount(String cashewid, String primaryemail) {

        try {
            String platform = AccountHandler.getInstance().getPlatform();
            String os = AccountHandler.getInstance().getOS();
            if (platform.equalsIgnoreCase("android")) {
            }

            String url = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/product/cashewnut/device/" + AccountHandler.getInstance().getDeviceID() + "/accounts/new/";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair("cashewnut_username", cashewid)));
            String responseText = conn.sendPost(url, params);
            JSONObject responseJson;

            if (!(responseText == null) && !responseText.equals("")) {
                responseJson = new JSONObject(responseText);

                Integer status = (Integer) responseJson.get("status");
                if (status == 0) {

                    DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
                    AccountsModel acc = new AccountsModel();
                    acc.setCashewnutId(cashewid);

                    accountsMapper.insert(acc);
                    return true;

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }

    /**
     * Registers this device for the user and saves the device id and name the server assigns.
     * Returns true when either registration or the lookup of an existing registration succeeds.
     */
    public boolean addDevice(String primaryemail) {

        try {
            String platform = AccountHandler.getInstance().getPlatform();
            String os = AccountHandler.getInstance().getOS();
            int devicetype = 1;
            if (platform.equalsIgnoreCase("android")) {
                devicetype = 1;
            }

            String deviceid = AccountHandler.getInstance().getDeviceID();
            String url = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/device/new";
            DataConnection conn = new LomentHttpConnection();
            // Sends the device identifier from getDeviceID, a device type number and the OS build
            // string from getOS.
            ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair("device_identifier", deviceid),
                    new BasicNameValuePair("device_type_id", devicetype + ""),
                    new BasicNameValuePair("operating_system", os)



            ));
            String responseText = conn.sendPost(url, params);
            JSONObject responseJson;


            responseJson = new JSONObject(responseText);
            Integer status = (Integer) responseJson.get("status");
            if (status == 0) {
                String device_id = responseJson.getString("device_id");

                String device_name = responseJson.getString("device_name");

                ProfileStore profileStore = ProfileStore.getInstance();
                profileStore.updateLomentData(new LomentDataModel(primaryemail, device_id, device_name));


                return true;
            } else if (status == 20102) {

                // device already registered: look up its existing record
                String url1 = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/device/" + deviceid;
                // Uses the same connection object for a GET with no parameters to the per-device
                // URL.
                String responseText1 = conn.sendGetRequest(url1, null);
                JSONObject responseJson1;


                responseJson1 = new JSONObject(responseText1);
                Integer status1 = (Integer) responseJson1.get("status");
                if (status1 == 0) {
                    JSONArray devices = (JSONArray) responseJson1.get("devices");
                    // Only the first entry of "devices" is used; an empty array throws
                    // JSONException and the method returns false.
                    JSONObject device = devices.getJSONObject(0);
                    String device_id = device.getString("device_id");
                    String device_name = device.getString("name");

                    ProfileStore profileStore = ProfileStore.getInstance();
                    profileStore.updateLomentData(new LomentDataModel(primaryemail, device_id, device_name));

                    return true;

                } else {
                    return false;
                }


            } else {
                // Reached only for a status other than 0 and 20102, so this yields false.
                return status == 0;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;


    }

    /**
     * Returns the full JSON text listing the cashew accounts for this user and device when status
     * is 0. Any other status or any exception gives an empty string.
     */
    public String getAccountsForValidUser(String primaryemail) {

        try {


            String url = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/product/cashewnut/device/" + AccountHandler.getInstance().getDeviceID() + "/accounts/all";
            LomentHttpConnection conn = new LomentHttpConnection();
            // Calls the one-argument GET overload on the concrete connection class rather than the
            // two-argument abstract method.
            String s = conn.sendGetRequest(url);
            JSONObject jobj = new JSONObject(s);
            Integer status = (Integer) jobj.get("status");
            if (status == 0) {
                return s;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";

    }


    /**
     * Returns the telephony device id, falling back to the Android ID and then to hardware plus
     * device names. Only PHONE_TYPE_NONE triggers the fallback inside the try; GSM, CDMA and
     * unlisted types return the telephony value as it is. If anything in the try throws, for
     * example because telephony access is refused, the same fallback runs using the application
     * context.
     */
    public String getDeviceID() {

        try {
            android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) CashewnutApplication.app.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            int phoneType = telephonyManager.getPhoneType();
            boolean validDevIDs = true;

            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    validDevIDs = false;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    break;

            }
            if (validDevIDs == false) {
// no telephony: fall back to the Android ID
                deviceId = android.provider.Settings.Secure.getString(CashewnutActivity.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                if (deviceId == null) {
// fall back to hardware and device names, not guaranteed to be unique
                    deviceId = android.os.Build.HARDWARE + android.os.Build.DEVICE;
                }


            }

            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses CashewnutApplication.app for the content resolver, while the fallback inside the
        // try uses CashewnutActivity.context.
        String deviceId = android.provider.Settings.Secure.getString(CashewnutApplication.app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
// fall back to hardware and device names, not guaranteed to be unique
            deviceId = android.os.Build.HARDWARE + android.os.Build.DEVICE;
        }


        return deviceId;
    }


    /**
     * Same search as the getCashewId that takes a String, but the JSONObject is sent in its
     * string form, and a null argument is sent as "null". Returns the raw response on status 0,
     * otherwise "".
     */
    public String getCashewId(String primaryemail, String pass, JSONObject contactsjson) {


        try {
            String contactsUploadedUrl = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/contact/cashew/search/";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params2 = new ArrayList<>(Arrays.asList(new BasicNameValuePair(PASSWORD, pass), new BasicNameValuePair(CONTACTSJSON, contactsjson + "")));
            String responseText = conn.sendPost(contactsUploadedUrl, params2);


            JSONObject responseJson;


            responseJson = new JSONObject(responseText);
            Integer status = (Integer) responseJson.get("status");
            if (status == 0) {
                return responseText;
            } else {

                return "";
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

        return "";
    }

    /**
     * Sends the password and a contact JSON string to the cashew contact search endpoint. Returns
     * the raw response text on status 0 and "" on any other status or exception.
     */
    public String getCashewId(String primaryemail, String pass, String contactsjson) {


        try {
            String contactsUploadedUrl = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/contact/cashew/search/";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params2 = new ArrayList<>(Arrays.asList(new BasicNameValuePair(PASSWORD, pass), new BasicNameValuePair(CONTACTSJSON, contactsjson)));
            String responseText = conn.sendPost(contactsUploadedUrl, params2);

            JSONObject responseJson;


            responseJson = new JSONObject(responseText);
            Integer status = (Integer) responseJson.get("status");
            if (status == 0) {
                return responseText;
            } else {

                return "";

            }


        } catch (Exception e) {
            e.printStackTrace();

        }

        return "";
    }

    /**
     * Returns true without any server lookup.
     */
    public boolean hasActiveLicense() {
        return true;
    }

    /**
     * Returns the constant "android", so the platform checks in addAccount, addDevice and
     * registerNew always match.
     */
    public String getPlatform() {
        return "android";
    }


    /**
     * Build.DISPLAY is the device's build display string, sent as the operating_system value.
     */
    public String getOS() {
        return android.os.Build.DISPLAY;

    }

    /**
     * Succeeds only if status is 0 and the name in "user_details" equals the requested one,
     * ignoring case and the server value's surrounding spaces; for example, a request for "Ann"
     * answered with " ann " returns true.
     */
    public boolean editUserName(String primaryemail, String username) {

        try {


            String url = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/account";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params2 = new ArrayList<>(Arrays.asList(new BasicNameValuePair(USERNAME, username)));
            String responseText = conn.sendPost(url, params2);
            JSONObject responseJson;
            responseJson = new JSONObject(responseText);
            Integer status = (Integer) responseJson.get("status");
            if (status == 0) {
                if (username.equalsIgnoreCase(responseJson.getJSONObject("user_details").get(USERNAME).toString().trim())) {
                    return true;
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }


    /**
     * Same check as editUserName but on primary_mobile_number; the country abbreviation is sent
     * but not compared in the reply.
     */
    public boolean editPhoneNumber(String primaryemail, String phone, String countryabbrev) {

        try {


            String url = AppConfiguration.STHITHIAPI + "/user/" + primaryemail + "/account";
            DataConnection conn = new LomentHttpConnection();
            ArrayList<NameValuePair> params2 = new ArrayList<>(Arrays.asList(new BasicNameValuePair(PRIMARY_MOBILE_NUMBER, phone), new BasicNameValuePair(COUNTRY_ABBR, countryabbrev)));
            String responseText = conn.sendPost(url, params2);
            JSONObject responseJson;
            responseJson = new JSONObject(responseText);
            Integer status = (Integer) responseJson.get("status");
            if (status == 0) {
                if (phone.equalsIgnoreCase(responseJson.getJSONObject("user_details").get(PRIMARY_MOBILE_NUMBER).toString().trim())) {
                    return true;
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    /*
    Server status to return value:
    0 -> 0
    80101, 80102, 80103 -> -2
    10102 -> -3
    10104 -> -4
    30103, 30203 -> -5
    any other status or an unparsable response -> -1
     */
    public int registerNew(String username, String password, String countryCode, String countryAbbr, String mobileNumber, String primaryemail, String cashewid, String lomentId, String promocode) {

        // Returned only when parsing throws JSONException; other runtime exceptions propagate to
        // the caller.
        int res = -1;
        try {
            String url = AppConfiguration.STHITHIAPI + "/user/register/safecom";
            DataConnection conn = new LomentHttpConnection();


            String platform = AccountHandler.getInstance().getPlatform();
            String os = AccountHandler.getInstance().getOS();
            int devicetype = 1;
            if (platform.equalsIgnoreCase("android")) {
                devicetype = 1;
            }

            String deviceid = AccountHandler.getInstance().getDeviceID();

            // The literal "new" for device_id asks the server to create a device record, whose id
            // and name come back in "device_data".
            ArrayList<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair(USERNAME, username),
                    new BasicNameValuePair(PASSWORD, password),
                    new BasicNameValuePair(PRIMARY_MOBILE_NUMBER, mobileNumber),
                    new BasicNameValuePair(PRIMARY_EMAIL, primaryemail),
                    new BasicNameValuePair(COUNTRY_ABBR, countryAbbr),
                    new BasicNameValuePair(PARTNER, AppConfiguration.PARTNERID),
                    new BasicNameValuePair("cashew_id", cashewid),
                    new BasicNameValuePair("device_id", "new"),
                    new BasicNameValuePair("device_identifier", deviceid),
                    new BasicNameValuePair("device_type_id", devicetype+""),
                    new BasicNameValuePair("operating_system", os),
                    new BasicNameValuePair("promo_code", promocode)));


            String responseText = conn.sendPost(url, params);
            JSONObject responseJson;
            responseJson = new JSONObject(responseText);

            String str = responseJson.toString();
            System.out.println("register response===" + str);


            // The profile model is built before the status check but stored only on success, with
            // lomentId in its Loment-id position and an empty user id.
            ProfileStore profileStore = ProfileStore.getInstance();
            LomentDataModel lomentDataModel = new LomentDataModel(username, password, primaryemail, lomentId, mobileNumber,
                    countryCode, countryAbbr, "");
            Integer status = (Integer) responseJson.get("status");
            if (status == 0) {
                // A missing "device_data" throws JSONException before anything is stored, so the
                // method returns -1 and no local profile or account is written.
                JSONObject device_data = responseJson.getJSONObject("device_data");
                String device_id = device_data.getString("device_id");
                String device_name = device_data.getString("device_name");
                lomentDataModel.setDeviceId(device_id);
                lomentDataModel.setDeviceName(device_name);
                // The profile is inserted before the account row; both happen only on status 0.
                profileStore.insert(lomentDataModel);

                DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
                AccountsModel acc = new AccountsModel();
                acc.setCashewnutId(cashewid);
                accountsMapper.insert(acc);

                return 0;
            } else if (status == 80101 || status == 80102 || status == 80103) {
                return -2;
            } else if (status == 10102) {
                return -3;
            } else if (status == 10104) {
                return -4;
            } else if (status == 30103 || status == 30203) {
                return -5;
            } else {
                return -1;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

}
