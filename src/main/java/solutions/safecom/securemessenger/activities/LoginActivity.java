/*
 * Unlocks the app by checking the typed password against the locally stored profile, then opens
 * the conversation list, a share target, or account setup. onCreate loads the stored profile and
 * account, and onClick sends button presses to login or to the background tasks. login compares
 * the password locally first. On a mismatch, CheckPasswordTask asks the server, stores the
 * confirmed password and calls login again. When the device has no cashewnut id,
 * AccountActivityTask fetches the account lists and hands them to AccountActivity, using the two
 * JSON helpers. When the screen was shown as a lock over the idle timer (EXTRA_INTENT present),
 * login and the back key also restart or stop that timer.
 */
package solutions.safecom.securemessenger.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;
import solutions.safecom.securemessenger.sthithi.connection.DataConnection;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;

public class LoginActivity extends CashewnutActivity implements View.OnClickListener {
    /**
     * Starts empty and is only used to pre-fill the field before onCreate overwrites it with the
     * stored username.
     */
    private String username = "";

    private String password = "";

    private Button btn_login;

    private TextView et_username, forgot_password;

    private EditText et_password;

    private CheckBox rememberme;

    /**
     * Set to 1 when the remember checkbox becomes checked and -1 when it is cleared. login itself
     * reads the checkbox directly.
     */
    int remember_password_status;

    private LomentDataModel lomentDataModel;

    private AccountsModel acc;

    /**
     * A null value means this device has no account yet, so login goes to AccountActivityTask
     * instead of opening the app.
     */
    private String cashewnutId;

    /**
     * Together with mimeType and share_msg, holds a share payload from the launching intent. If
     * one is non-empty, a successful login opens ContactTabsActivity instead of the conversation
     * list.
     */
    String filePath = "";

    String mimeType = "";

    String share_msg = "";

    public static final String LOMENT_ID = "LOMENT_ID";

    /**
     * Static, so it is set once when the class loads and is shared by every instance.
     */
    public static Date LastLogin = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Hide the action bar
        hideActionBar();

        // getStringExtra returns null when an extra is absent, which replaces the "" defaults. For
        // this reason login checks for both null and empty.
        filePath = getIntent().getStringExtra("filePath");
        mimeType = getIntent().getStringExtra("mimeType");
        share_msg = getIntent().getStringExtra("forwarded_message");

        et_username = (TextView) findViewById(R.id.et_username);
        et_username.setText(username);
        et_password = (EditText) findViewById(R.id.et_password);
        rememberme = (CheckBox) findViewById(R.id.remember_password);
        forgot_password = (TextView) findViewById(R.id.forgot_password);
        btn_login = (Button) findViewById(R.id.btn_login);

        et_username.setTypeface(CashewnutApplication.setRobotoFont());
        et_password.setTypeface(CashewnutApplication.setRobotoFont());
        forgot_password.setTypeface(CashewnutApplication.setRobotoFont());
        rememberme.setTypeface(CashewnutApplication.setRobotoFont());
        btn_login.setTypeface(CashewnutApplication.setRobotoFont());

        ProfileStore lomentDataMapper = ProfileStore.getInstance();
        lomentDataModel = lomentDataMapper.getLomentData();
        // Replaces the earlier setText(username) with the profile's username in upper case.
        et_username.setText((lomentDataModel.getUsername()).toUpperCase());

        DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
        acc = accountsMapper.getAccount();
        cashewnutId = acc.getCashewnutId();

        acc.getStartMsgId();
        acc.getCreationDate();
        acc.getStatus();

        btn_login.setOnClickListener(this);
        rememberme.setOnClickListener(this);
        forgot_password.setOnClickListener(this);
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onClick(View v) {
        // forgot_password is the last case, so its block needs no break.
        switch (v.getId()) {
            case R.id.remember_password:
                if (rememberme.isChecked()) {
                    remember_password_status = 1;
                } else {
                    remember_password_status = -1;

                }
                break;
            case R.id.btn_login:
                login(true);
                break;
            case R.id.forgot_password: {
                // Recovery goes to the email stored in the profile, not to anything typed on this
                // screen.
                String primaryEmail = ProfileStore.getInstance().getLomentData().getEmail();
                if (CashewnutApplication.isNetworkConnected()) {
                    forgotPasswordTask task = new forgotPasswordTask();
                    task.execute(new String[]{primaryEmail});
                } else {
                    CashewnutApplication.showShortToast(getApplicationContext(),
                            getString(R.string.no_interner_connection));
                }
            }
        }
    }

    /**
     * fromLoginClick is true for a button press and false when CheckPasswordTask calls back after
     * the server confirmed the password. With false, a second local mismatch does nothing, so one
     * click never starts more than one server check.
     */
    public void login(boolean fromLoginClick) {
        try {
            password = et_password.getText().toString();
            // A password of only spaces counts as empty, but the comparison below uses the
            // untrimmed text.
            if (TextUtils.isEmpty(password.trim())) {
                et_password.setError(getString(R.string.login_enter_password));
                et_password.setText("");
                et_password.requestFocus();
            } else if (lomentDataModel.getPassword().equals(password)) {
                // With no cashewnut id, the stored loment id is sent to look up accounts.
                // AccountActivityTask then opens AccountActivity and finishes this screen.
                if (cashewnutId == null) {
                    if (CashewnutApplication.isNetworkConnected()) {
                        AccountActivityTask task = new AccountActivityTask();
                        task.execute(new String[]{lomentDataModel.getLomentId()});
                    } else {
                        CashewnutApplication.showShortToast(getApplicationContext(),
                                getString(R.string.no_interner_connection));
                    }
                } else {
                    if (rememberme.isChecked()) {
                        saveLoginStatus();
                    }
                    // isHibernate comes from CashewnutActivity. When it is true, no new screen is
                    // started and finish() below only removes this login screen.
                    if (isHibernate == false) {
                        isHibernate = false;
                        // A file path or a forwarded message means the app was opened to share
                        // content, so the payload is passed on to pick a contact.
                        if ((filePath != null && !filePath.equals(""))
                                || (share_msg != null && !share_msg.equals(""))) {
                            Intent i = new Intent(this, ContactTabsActivity.class);
                            i.putExtra("filePath", filePath);
                            i.putExtra("mimeType", mimeType);
                            i.putExtra("forwarded_message", share_msg);
                            startActivity(i);
                        } else {
                            Intent intent = new Intent(this, ConversationListActivity.class);
                            startActivity(intent);
                        }
                    }

                    // EXTRA_INTENT marks this screen as a lock shown over the app. idleTime is
                    // reset and the idle timer restarted, and the hibernation time is also set
                    // when remember is checked.
                    if (getIntent() != null
                            && getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                        idleTime = System.currentTimeMillis();
                        if (rememberme.isChecked()) {
                            // start hibernation time
                            ControlMessageOptions.getInstance()
                                    .setHibernationTime();
                        }
                        ControlMessageOptions.getInstance().startIdleTimer();
                    }
                    // Cleared on every successful login so that the next login navigates normally.
                    isHibernate = false;

                    finish();
                }
            } else { // incorrect passwords
                if (fromLoginClick) {
                    String primaryEmail = ProfileStore.getInstance().getLomentData().getEmail();
                    if (CashewnutApplication.isNetworkConnected()) {
                        CheckPasswordTask task = new CheckPasswordTask();
                        task.execute(new String[]{primaryEmail, password});
                    } else {
                        CashewnutApplication.showShortToast(getApplicationContext(),
                                getString(R.string.no_interner_connection));
                        et_password.setText("");
                    }
                }
            }
        } catch (Exception cnxe) {
            cnxe.printStackTrace();
        }

    }

    /**
     * Runs the account lookup for a loment id behind a progress dialog that cannot be cancelled.
     * Both outcomes open AccountActivity with the id under "email" and finish this screen.
     */
    private class AccountActivityTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog _pd;

        private String _userId;

        @Override
        protected String doInBackground(String... params) {
            _userId = params[0];
            return AccountHandler.getInstance().getAccountsForValidUser(_userId);
        }

        @Override
        protected void onPostExecute(String response) {
            // A non-empty response also adds "self" and "other", the username lists parsed from
            // device_accounts and other_accounts. An empty or null response opens AccountActivity
            // without them.
            if (response != null && !response.trim().equals("")) {
                Intent intent = new Intent(LoginActivity.this, AccountActivity.class);
                intent.putExtra("email", _userId);
                if (!response.trim().equals("")) {
                    intent.putExtra("self", getCashewnutIdForThisDevice(response));
                    intent.putExtra("other", getCashewnutIdForOtherDevice(response));

                }
                startActivity(intent);
                cancel(true);
                finish();
            } else {
                Intent intent = new Intent(LoginActivity.this, AccountActivity.class);
                intent.putExtra("email", _userId);
                startActivity(intent);
                cancel(true);
                finish();
            }
            // The dialog is dismissed after finish(); it is needed in both branches, or the dialog
            // would stay attached to the finishing activity.
            _pd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Resources res = getResources();
            _pd = ProgressDialog.show(LoginActivity.this, "",
                    res.getString(R.string.dlg_login), true, false);
        }
    }

    /**
     * Asks the server whether the typed password is right by POSTing it as the "password" form
     * field to /user/{email}/authenticate. The fields are filled in doInBackground so that
     * onPostExecute can store the confirmed pair.
     */
    private class CheckPasswordTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog _pd;

        String primaryEmail = "";

        String password = "";

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            primaryEmail = params[0];
            password = params[1];
            try {
                DataConnection lhc = new LomentHttpConnection();
                String url = AppConfiguration.STHITHIAPI + "/user/" + primaryEmail + "/authenticate";
                response = lhc.sendPost(url, new ArrayList<>(
                        Arrays.asList(new BasicNameValuePair[]{new BasicNameValuePair("password", password)})));
            } catch (Exception e) {
                // A failed request leaves response null. onPostExecute then skips parsing and only
                // dismisses the dialog.
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(),
                            getString(R.string.no_interner_connection));
                }
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            _pd = ProgressDialog.show(LoginActivity.this, "",
                    getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.trim().equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must hold an integer "status". 0 means the password is correct;
                    // any other value is treated as wrong.
                    Integer status = (Integer) jsonObject.get("status");
                    if (status == 0) {
                        // correct password

                        // update the new password if can retrieved from server
                        ProfileStore profileStore = ProfileStore.getInstance();
                        // The profile is rebuilt with the email as loment id and the new password.
                        // It is reloaded into lomentDataModel so that the next local comparison in
                        // login succeeds.
                        LomentDataModel data = new LomentDataModel();
                        data.setLomentId(primaryEmail);
                        data.setPassword(password);
                        profileStore.updateLomentAccountPassword(data);
                        lomentDataModel = profileStore.getLomentData();

                        // Because the stored password now equals the typed one, this call takes
                        // the success path. false makes sure that a mismatch cannot start another
                        // request.
                        login(false); // No error message
                    } else {
                        // password incorrect
                        CashewnutApplication.showShortToast(getApplicationContext(),
                                getString(R.string.login_incorrect_password));
                        et_password.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Reached for an empty reply, a wrong password and a JSON error alike, so the dialog
            // always closes.
            _pd.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the screen is a lock (EXTRA_INTENT present). Otherwise
        // control falls through to default and the superclass decides.
        boolean eventConsumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getIntent() != null
                        && getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                    // Clears the password, stops the idle timer, and starts
                    // ConversationListActivity with EXIT true. CLEAR_TOP removes the activities
                    // above it in the task.
                    et_password.setText("");
                    isHibernate = false;
                    ControlMessageOptions.getInstance().stopIdleTimer();
                    Intent MyIntent = new Intent(Intent.ACTION_MAIN);
                    MyIntent.addCategory(Intent.CATEGORY_HOME);
                    MyIntent.setClass(this, ConversationListActivity.class);
                    MyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MyIntent.putExtra("EXIT", true);
                    startActivity(MyIntent);
                    // This break sits inside the if. Without EXTRA_INTENT, execution falls into
                    // default.
                    break;
                }
            default:
                eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

    /**
     * Asks the server to send an account-recovery link to the profile email with a GET request,
     * and shows a toast with the result when status is 0 or not.
     */
    private class forgotPasswordTask extends AsyncTask<String, Void, String> {
        protected ProgressDialog _pd;

        String primaryEmail = "";

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            primaryEmail = params[0];
            try {
                LomentHttpConnection lhc = new LomentHttpConnection();
                String url = AppConfiguration.STHITHIAPI + "/user/" + URLEncoder.encode(primaryEmail, "UTF-8").replace("+", "%20") + "/account/recovery";
                response = lhc.sendGetRequest(url);
            } catch (Exception e) {
                // On failure, response stays null and onPostExecute shows no result toast, only
                // dismissing the dialog.
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(),
                            getString(R.string.no_interner_connection));
                }
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            _pd = ProgressDialog.show(LoginActivity.this, "",
                    getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.trim().equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Integer status = (Integer) jsonObject.get("status");
                    if (status == 0) {
                        CashewnutApplication.showShortToast(getApplicationContext(),
                                getString(R.string.login_link_sent_to) + " " + primaryEmail);
                    } else {
                        CashewnutApplication.showShortToast(getApplicationContext(),
                                getString(R.string.login_failed_to_send) + " " + primaryEmail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            _pd.dismiss();
        }
    }

    /**
     * Collects the "username" of each non-null object in the device_accounts array, e.g.
     * {"device_accounts":[{"username":"u1"},null]} gives [u1]. A JSON error is logged and the
     * names gathered so far are returned, so the list may be partial or empty.
     */
    public ArrayList<String> getCashewnutIdForThisDevice(String responseText) {
        ArrayList<String> deviseAccounts = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(responseText);
            JSONArray jsoDeviceAccounts = (JSONArray) jsonObj.get("device_accounts");
            if (jsoDeviceAccounts.length() > 0) {
                for (int i = 0; i < jsoDeviceAccounts.length(); i++) {
                    if (!jsoDeviceAccounts.isNull(i)) {
                        JSONObject obj = jsoDeviceAccounts.getJSONObject(i);
                        deviseAccounts.add(obj.getString("username"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviseAccounts;
    }

    /**
     * Same parsing as getCashewnutIdForThisDevice, but over other_accounts. A missing key or a
     * malformed entry ends the loop and returns the partial list.
     */
    public ArrayList<String> getCashewnutIdForOtherDevice(String responseText) {
        ArrayList<String> otherAccounts = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(responseText);
            JSONArray jsoOtherAccounts = (JSONArray) jsonObj.get("other_accounts");
            if (jsoOtherAccounts.length() > 0) {
                for (int i = 0; i < jsoOtherAccounts.length(); i++) {
                    if (!jsoOtherAccounts.isNull(i)) {
                        JSONObject obj = jsoOtherAccounts.getJSONObject(i);
                        otherAccounts.add(obj.getString(("username")));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return otherAccounts;
    }

    @Override
    public void saveLoginStatus() {
        try {
            SettingsStore settingsMapper = new SettingsStore();
            SettingsModel settingsModel = settingsMapper.getSettingsData();
            if (settingsModel != null) {
                settingsModel.setRememberStatus(1);
            } else {
                settingsModel = new SettingsModel();
                int priority_status = -1;
                settingsModel.setPriority(priority_status);

                int expiry_status = -1;
                settingsModel.setExpiryStatus(expiry_status);

                int expiry_mins = -1;
                settingsModel.setExpiryMinuts(expiry_mins);

                int ack_status = -1;
                settingsModel.setAcknowledge(ack_status);

                int restricted_status = -1;
                settingsModel.setRestricted(restricted_status);

                int autores_status = -1;
                settingsModel.setAutoResponseStatus(autores_status);

                String autores_message = "";
                settingsModel.setAutoResponseMessage(autores_message);

                String language = "";
                settingsModel.setLanguage(language);

                int hibernation_status = -1;
                settingsModel.setHibernationTime(hibernation_status);

                int login_status = 1;
                settingsModel.setRememberStatus(login_status);

                int playsound_status = -1;
                settingsModel.setPlaySound(playsound_status);
                settingsModel.setSignature("");
            }
            settingsMapper.saveSettingsData(settingsModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
            super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
