/*
 * Runs a sign-up screen that collects a messenger ID, a password typed twice, an email typed
 * twice, a mobile number with a country code, and a promo code. The register button, the done menu
 * item and the editor action on the second password field all call attemptRegister. It checks the
 * fields in a fixed order and, if all pass and the network is up, starts RegisterTask. That task
 * calls AccountHandler off the UI thread and turns its status code into either the next screen or
 * an error on the matching field. Country choice goes out to CountrySearchActivity and comes back
 * through onActivityResult. A separate dialog path adds an ID through AccountTask.
 */
package solutions.safecom.securemessenger.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

public class SignUpActivityNew extends CashewnutActivity implements View.OnClickListener {
    /**
     * Widget references are set once in onCreate and used by the validation and the result
     * handlers.
     */
    private EditText etMobileNumber,etConfirmEmail,etPassword,etMessengerId,etPassword2,etEmail,etPromoCode;
    private Button country,et_country_code;
    /**
     * These hold the trimmed values from the latest attempt; attemptRegister overwrites them on
     * each call.
     */
    private String messengerId,password,promoCode,email,password2,confirmEmail,mobileNumber;
    /**
     * Matches one or more letters or digits, at most one '.' or '_', then one or more letters or
     * digits. For example "john.doe" and "ab_12" match, while ".john", "john..doe" and "a_b_c" do
     * not.
     */
    private static final String CASHEWNUTID_PATTERN="^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
    /**
     * The country fields stay null until setDefaultCountryCode or a country pick sets them, so the
     * country-code check in attemptRegister fails while country_code is null.
     */
    private String userName, country_code, country_name, country_abbr;
    /**
     * True from RegisterTask.onPreExecute until its onPostExecute, so repeated taps cannot start a
     * second registration. execute runs onPreExecute on the UI thread before it returns, so the
     * flag is set at once.
     */
    private boolean attempting = false;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQUEST_SELECT_COUNTRY = 1;
    public static final String PREF_REG_DATA = "UserData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_register1);
        etMessengerId=(EditText)findViewById(R.id.et_username_register);
        etPassword=(EditText)findViewById(R.id.et_password_register);
        etPassword2=(EditText)findViewById(R.id.et_password_confirm_register);
        etEmail=(EditText)findViewById(R.id.et_email_register);
        etConfirmEmail=(EditText)findViewById(R.id.et_confirm_email_register);
        etMobileNumber=(EditText)findViewById(R.id.reg_mobile);
        country=(Button)findViewById(R.id.spinner);
        et_country_code=(Button)findViewById(R.id.country_code);
        etPromoCode=(EditText)findViewById(R.id.et_promo_code);
        Button register=(Button)findViewById(R.id.btn_register);
        register.setOnClickListener(this);
        country.setOnClickListener(this);
        // The listener fires on the action from the last field: either the action id equal to that
        // field's id or IME_NULL, which the Enter key sends.
        etPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.et_password_confirm_register || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });
        // Only this application type gets a preset country; other types must pick one before the
        // country-code check passes.
        if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.SAFECOM_MESSENGER) {
            setDefaultCountryCode();
        }

    }
    public boolean validate(String cashewnutID)
    {
        // The pattern is compiled again on each call; matches() needs the whole string to fit, not
        // just a part of it.
        Pattern p=Pattern.compile(CASHEWNUTID_PATTERN);
        Matcher m=p.matcher(cashewnutID);
        return m.matches();
    }
    /**
     * Presets the United States with code "1". The button shows "+1", but country_code itself is
     * stored without the plus.
     */
    public void setDefaultCountryCode() {
        country_name ="United States";
        country_code = "1";
        country_abbr = "US";

        country.setText(country_name);
        et_country_code.setText("+" + country_code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SELECT_COUNTRY:
                // A cancelled pick or a null intent leaves the earlier country in place.
                if (resultCode == RESULT_OK && data != null) {
                    // The extra keys "Country", "Code" and "Abbr" must match what
                    // CountrySearchActivity puts in its result intent.
                    country_name = data.getStringExtra("Country");
                    country_code = data.getStringExtra("Code");
                    country_abbr = data.getStringExtra("Abbr");

                    country.setText(country_name);
                    et_country_code.setText("+" + country_code);
                }
                break;
        }
    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.spinner:
                Intent selectCountry = new Intent(SignUpActivityNew.this, CountrySearchActivity.class);
                startActivityForResult(selectCountry, REQUEST_SELECT_COUNTRY);
                break;
            case R.id.btn_register:
                attemptRegister();
                break;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.signup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item counts as handled, even ids not listed in the switch.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // The up arrow does not return to the previous screen: it starts SplashActivity and
            // finishes this one, the same as the back key in onKeyDown.
            case android.R.id.home:
                startActivity(new Intent(SignUpActivityNew.this, SplashActivity.class));
                SignUpActivityNew.this.finish();
                break;
            case R.id.done:
                attemptRegister();
                break;
        }
        return true;
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void attemptRegister()
    {
        // While a registration is running, calls return without doing anything, including showing
        // field errors.
        if(!attempting) {
            // Old errors are cleared first so that only the fields that fail this time show a
            // message.
            etMessengerId.setError(null);
            etPassword.setError(null);
            etPassword2.setError(null);
            etEmail.setError(null);
            etConfirmEmail.setError(null);
            etPromoCode.setError(null);
            etMobileNumber.setError(null);

            messengerId = etMessengerId.getText().toString().trim();
            password = etPassword.getText().toString().trim();
            password2 = etPassword2.getText().toString().trim();
            // Strips a leading '+' in case a code from the country picker carries one, so that the
            // later prefixing gives digits only.
            if(country_code != null && country_code.startsWith("+")){
                country_code = country_code.substring(1);
            }
            mobileNumber = etMobileNumber.getText().toString().trim();
            email = etEmail.getText().toString().trim();
            confirmEmail = etConfirmEmail.getText().toString().trim();
            String[] split_email = email.split("[@]");
            userName = split_email[0];
            promoCode = etPromoCode.getText().toString().trim();

            // The checks run top to bottom, and once one fails, the later guarded checks are
            // skipped. As a result, at most one of those fields shows an error and holds focus.
            boolean isValidData = true;
            if (isValidData && TextUtils.isEmpty(email.trim())) {
                etEmail.setError(getString(R.string.error_field_required));
                etEmail.requestFocus();
                isValidData = false;
            } else if (isValidData && !isEmailValid(email.trim())) {
                etEmail.setError(getString(R.string.signup_valid_email));
                etEmail.requestFocus();
                isValidData = false;
            }
            if (isValidData && TextUtils.isEmpty(confirmEmail.trim())) {
                etConfirmEmail.setError(getString(R.string.error_field_required));
                etConfirmEmail.requestFocus();
                isValidData = false;
            } else if (isValidData && !isEmailValid(confirmEmail.trim())) {
                etConfirmEmail.setError(getString(R.string.signup_valid_email));
                etConfirmEmail.requestFocus();
                isValidData = false;
            } else if (isValidData && !email.equals(confirmEmail)) {
                etConfirmEmail.setError(getString(R.string.emails_are_not_equal));
                etConfirmEmail.requestFocus();
                isValidData = false;
            }

            if (isValidData && TextUtils.isEmpty(password.trim())) {
                etPassword.setError(getString(R.string.error_field_required));
                etPassword.requestFocus();
                isValidData = false;
            } else if (isValidData && password.length() < 4) {
                etPassword.setError(getString(R.string.signup_password_min_4char));
                etPassword.requestFocus();
                isValidData = false;
            }
            if (isValidData && TextUtils.isEmpty(password2.trim())) {
                etPassword2.setError(getString(R.string.error_field_required));
                etPassword2.requestFocus();
                isValidData = false;
            } else if (isValidData && !password.equals(password2)) {
                etPassword2.setError(getString(R.string.error_passwords_are_not_equal));
                etPassword2.requestFocus();
                isValidData = false;
            }

            // This check is not gated by isValidData. The ID field is checked on every attempt and
            // takes focus whenever it fails, even if an earlier field also failed.
            if (TextUtils.isEmpty(messengerId.trim())) {
                etMessengerId.setError(getString(R.string.error_field_required));
                etMessengerId.requestFocus();
                isValidData = false;
            } else if (messengerId.length() < 5 || !(validate(messengerId))) {
                etMessengerId.setError(getString(R.string.valid_user_id));
                etMessengerId.requestFocus();
                isValidData = false;
            }
            // Only null or empty fails here. That happens when no country was preset and none was
            // picked.
            if (isValidData && TextUtils.isEmpty(country_code)) {
                et_country_code.setError(getString(R.string.error_field_required));
                et_country_code.requestFocus();
                isValidData = false;
            }
            if (isValidData && TextUtils.isEmpty(mobileNumber.trim())) {
                etMobileNumber.setError(getString(R.string.error_field_required));
                etMobileNumber.requestFocus();
                isValidData = false;
            }else if(isValidData && mobileNumber.length() < 7) {
                etMobileNumber.setError(getString(R.string.signup_mobile_number_7char));
                etMobileNumber.requestFocus();
                isValidData = false;
            }
            if (isValidData && TextUtils.isEmpty(promoCode.trim())) {
                etPromoCode.setError(getString(R.string.error_field_required));
                etPromoCode.requestFocus();
                isValidData = false;
            }

            if (isValidData) {
                // The stored number gets the country code in front, without a plus. For example
                // "1" and "5551234" become "15551234". The next attempt reads the number from the
                // field again, so the code is never added twice.
                mobileNumber = country_code + mobileNumber;
                if (CashewnutApplication.isNetworkConnected()) {
                    // The order matters because registerNew takes its parameters by position: user
                    // name, password, country code, country abbreviation, full number, email,
                    // messenger ID, email again, promo code.
                    new RegisterTask().execute(new String[]{userName, password, country_code, country_abbr, mobileNumber, email,messengerId,email, promoCode});
                } else {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }
            }
        }
    }
    /**
     * Opens a dialog that asks for a new ID. The cancel button finishes the whole activity, not
     * just the dialog.
     */
    public void createNewId(){
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.new_account);
            dialog.setTitle(getString(R.string.create_account));
            final EditText text = (EditText) dialog.findViewById(R.id.newid);
            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SignUpActivityNew.this.finish();
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entered ID is lowercased before the checks, so the pattern only ever
                    // sees lowercase letters.
                    String cashewnutId = text.getText().toString().trim().toLowerCase();
                    if (cashewnutId.trim().equals("") || cashewnutId.trim().length() < 5) {
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_cashewnut_id));
                    } else {
                        //validate for alphanumaric data
                        if (!validate(cashewnutId)) {
                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_cashewnut_id));
                        } else {
                            if (CashewnutApplication.isInternetOn()) {
                                addcashewnutId(cashewnutId);
                            } else {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                            }
                            // The dialog closes once the ID passes both checks, even when no
                            // request was sent because the device was offline.
                            dialog.dismiss();
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the new ID together with the loment ID of the stored profile; AccountTask receives
     * that ID as its second parameter.
     */
    public void addcashewnutId(String cashewnutId){
        ProfileStore lomentDataMapper=ProfileStore.getInstance();
        LomentDataModel lomentDataModel=lomentDataMapper.getLomentData();
        String lomentId = lomentDataModel.getLomentId();
        new AccountTask().execute(new String[]{cashewnutId, lomentId});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and goes to SplashActivity, like the up arrow. Every other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                Intent i = new Intent(SignUpActivityNew.this, SplashActivity.class);
                startActivity(i);
                SignUpActivityNew.this.finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Adds an ID to an existing account. On failure it shows a message and reopens the dialog, so
     * the user can try another ID until one is accepted or they cancel.
     */
    private class AccountTask extends AsyncTask<String, Void, Boolean> {
        protected ProgressDialog _pd;
        private String _cashewnutId;
        private String _email;

        @Override
        protected Boolean doInBackground(String... params) {
            _cashewnutId = params[0];
            _email = params[1];
            // Only the boolean from addAccount decides the result; an exception thrown here is not
            // caught in this task.
            if(AccountHandler.getInstance().addAccount(_cashewnutId, _email)){
                return true;
            }else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean _result) {
            if(!_result){
                CashewnutApplication.showShortToast(getApplicationContext(), SignUpActivityNew.this.getResources().getString(R.string.msg_cashewnut_id_exist));
                createNewId();
            }else{
                Intent intent=new Intent(SignUpActivityNew.this, ConversationListActivity.class);
                startActivity(intent);
                cancel(true);
                SignUpActivityNew.this.finish();
            }
            // The progress dialog from onPreExecute is closed on both branches, after the next
            // step has already started.
            _pd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Resources res = SignUpActivityNew.this.getResources();
            // The dialog is indeterminate and cannot be cancelled, so it blocks the screen until
            // onPostExecute runs.
            _pd = ProgressDialog.show(SignUpActivityNew.this, "", res.getString(R.string.dlg_add_cashewnut_id), true, false);
        }
    }

    /**
     * The task to register a new account.
     */
    private class RegisterTask extends AsyncTask<String, Void, Integer> {
        protected ProgressDialog _pd;

        @Override
        protected Integer doInBackground(String... params) {
            // 0 means success, so the value is only left unchanged when registerNew returns
            // normally.
            int status = 0;
            try {
                status = AccountHandler.getInstance().registerNew( params[ 0 ], params[ 1 ], params[ 2 ], params[ 3 ], params[ 4 ], params[ 5 ], params[ 6 ], params[ 7 ], params[ 8 ] );
            } catch ( Exception ex ) {
                ex.printStackTrace();
                // A failed call is no account: -1, as registerNew gives for a reply it cannot read.
                status = -1;
            }
            return status;
        }

        @Override
        protected void onPostExecute( Integer result ) {
            // Cleared first so that any outcome, success or error, lets the user try again.
            attempting = false;
            try {
                // Status codes: 0 opens CongratulationsActivity, -2 means a rejected promo code,
                // -3 an email already in use, -4 an email refused by the server, and -5 a
                // messenger ID already taken. Any other value shows nothing.
                if ( result == 0 ) {
                    Intent intent = new Intent(SignUpActivityNew.this, CongratulationsActivity.class);
                    startActivity( intent);
                    cancel(true);
                    SignUpActivityNew.this.finish();
                }
                if ( result == -2 ) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.Invalid_Promo_code));
                }
                if ( result == -3 ) {
                    // The server's errors go on the matching field and move focus there, like the
                    // local checks in attemptRegister.
                    etEmail.setError(getString(R.string.email_address_already_exits));
                    etEmail.requestFocus();
                }
                if ( result == -4 ) {
                    etEmail.setError(getString(R.string.signup_valid_email));
                    etEmail.requestFocus();
                }
                if ( result == -5 ) {
                    etMessengerId.setError(getString(R.string.msg_cashewnut_id_exist));
                    etMessengerId.requestFocus();
                }
                if ( result == -1 ) {
                }
                // This runs inside the try, so the progress dialog is closed on every status
                // unless an earlier line throws.
                _pd.dismiss();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }


        }

        @Override
        protected void onPreExecute() {
            // Set here, on the UI thread, before the background work starts.
            attempting = true;
            Resources res = SignUpActivityNew.this.getResources();
            _pd = ProgressDialog.show(SignUpActivityNew.this, "", res.getString(R.string.dlg_reg), true, false);
        }

    }
}
