/*
 * Collects sign-up details on an Android form, checks them on the UI thread and registers the
 * account in a background task. The register button, the done menu item and the enter key on the
 * confirm-password field all lead to attemptRegister. It copies the fields into instance state,
 * validates them in a fixed order and starts RegisterTask, which reads that same state while it
 * works. The attempting flag is set when the task starts and cleared when it ends, so a second
 * submission cannot overwrite the state mid-run. The country comes from CountrySearchActivity
 * through onActivityResult, and both back and up return to SplashActivity.
 */
package solutions.safecom.securemessenger.activities;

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

public class SignUpActivity extends CashewnutActivity implements View.OnClickListener  {

    /**
     * Accepts two or more ASCII letters or digits, with at most one '.' or '_' between them and
     * never at either end. For example "ab12" and "a.b" match, while "a", ".ab" and "a..b" do not.
     * RegisterTask tests the full prefixed number against it, for example "15551234".
     */
    private static final String CASHEWNUTID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
    /**
     * Passed to the country picker and matched again in onActivityResult to recognise its reply.
     */
    private static final int REQUEST_SELECT_COUNTRY = 1;
    public static final String PREF_REG_DATA = "UserData";
    // UI references.
    private EditText et_username;
    private EditText et_password;
    private EditText et_password2;
    private EditText et_email;
    private EditText et_email2;
    private EditText et_mobile_number;
    private Button country;
    /**
     * Shows the dialling code as "+" followed by digits; attemptRegister reads the code back from
     * this text, not from country_code.
     */
    private Button et_country_code;
    // Values at the time of the registration attempt.
    private String username;
    private String password;
    private String password2;
    private String email;
    private String email2;
    /**
     * Holds the typed digits, and then the code-prefixed number once validation passes.
     */
    private String mobile_number;
    private String country_code;
    private String country_name;
    /**
     * Sent to the server and stored in the profile; stays null until setDefaultCountryCode runs or
     * a country is picked.
     */
    private String country_abbr;
    /**
     * True from RegisterTask.onPreExecute until its onPostExecute, and attemptRegister returns at
     * once while it is set. Only read and written on the UI thread.
     */
    private boolean attempting = false;

        @Override
        protected void onCreate(Bundle savedInstanceState)
                {
            super.onCreate(savedInstanceState);
             getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // Set up the registration form.
            setContentView(R.layout.activity_register1);

            et_username = (EditText) findViewById(R.id.et_username_register);
            et_password = (EditText) findViewById(R.id.et_password_register);
            et_password2 = (EditText) findViewById(R.id.et_password_confirm_register);
            et_email = (EditText) findViewById(R.id.et_email_register);
            et_email2 = (EditText) findViewById(R.id.et_confirm_email_register);
            et_mobile_number=(EditText)findViewById(R.id.reg_mobile);
            country=(Button)findViewById(R.id.spinner);
            et_country_code=(Button)findViewById(R.id.country_code);
            Button register = (Button) findViewById(R.id.btn_register);
            register.setOnClickListener(this);
            country.setOnClickListener(this);
            et_password2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                            // IME_NULL is the id reported for an enter key press; returning true
                            // consumes the event.
                            if (id == R.id.et_password_confirm_register || id == EditorInfo.IME_NULL) {
                                attemptRegister();                   
                               return true;
                            }
                            return false;
                        }
                    });
                // Other app types leave the country and code buttons as the layout sets them, with
                // country_abbr null until the user picks a country.
                if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.SAFECOM_MESSENGER){
                    setDefaultCountryCode();
                }
        }

        /**
         * Compiles the pattern on each call and requires the whole string to match, not just a
         * part of it. Runs on the background thread, but every call builds its own Pattern and
         * Matcher.
         */
        public boolean validate(String cashewnutID) {
            Pattern pattern = Pattern.compile(CASHEWNUTID_PATTERN);
            Matcher matcher = pattern.matcher(cashewnutID);
            return matcher.matches();
        }
        
        /**
         * Sets the fields and both buttons together, so the shown text and the values sent on
         * registration agree.
         */
        public void setDefaultCountryCode() {
            country_name = "United States";
            country_code = "1";
            country_abbr = "US";
            country.setText(country_name);
            et_country_code.setText("+" + country_code);
        }
        
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.spinner:
                Intent i=new Intent(this,CountrySearchActivity.class);
                startActivityForResult(i, REQUEST_SELECT_COUNTRY);
                break;

                case R.id.btn_register:
                attemptRegister();
                break;
            }
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only the country picker reply is handled; a cancelled result or one without data
            // keeps the previous country.
            switch (requestCode)
            {
                case REQUEST_SELECT_COUNTRY:
                    if (resultCode == RESULT_OK && data != null)
                    {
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
	        // Returns true for every item, including ones not matched below.
	        super.onOptionsItemSelected(item);
	        switch (item.getItemId()) {
	        
	        case android.R.id.home:
	        	// The up arrow starts the splash screen and closes this one, the same as the back
	        	// key below.
	        	Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            this.finish();
            break;
            
            case R.id.done:
		        attemptRegister();
		        break;
	        }
	        return true;
	    }
	
		
		boolean isEmailValid(CharSequence email) {
		        // Uses Android's built-in email pattern, matched against the whole string.
		        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
	
		private void attemptRegister() {
		       // Presses that arrive while a task is running are ignored.
		       if (attempting) 
		       	return;
		       	
		       // Reset errors.
		        et_username.setError(null);
		        et_password.setError(null);
		        et_password2.setError(null);
		        et_country_code.setError(null);
		        et_mobile_number.setError(null);
		        et_email.setError(null);
		        et_email2.setError(null);

		        // Store values at the time of the registration attempt.
		        username = et_username.getText().toString().trim();
		        password = et_password.getText().toString().trim();
		        password2 = et_password2.getText().toString().trim();
		        // A button showing "+44" gives "44"; only one leading plus sign is removed.
		        country_code = et_country_code.getText().toString().trim();
		        if (country_code.startsWith("+"))
		            country_code = country_code.substring(1);
		        mobile_number = et_mobile_number.getText().toString().trim();
		        email = et_email.getText().toString().trim();
		        email2 = et_email2.getText().toString().trim();
		        
		        boolean err = false;
		        
		        if (TextUtils.isEmpty(username.trim())) {
		            et_username.setError(getString(R.string.error_field_required));
		            et_username.requestFocus();
		            err = true;
		        }
		        // This check does not depend on err, so an empty name fails it as well and its
		        // message replaces the "required" one. A one-letter name such as "a" also fails
		        // here.
		        if (username.length() < 2) {
		            et_username.setError(getString(R.string.signup_username_min_2chars));
		            et_username.requestFocus();
		            err = true;
		        }
                		        
		        // From here on, each check runs only if nothing before it failed, so only the
		        // first failing field gets an error and focus.
		        if (err == false && TextUtils.isEmpty(email.trim())) {
		            et_email.setError(getString(R.string.error_field_required));
		            et_email.requestFocus();
		            err = true;
		        }

                if (err == false && !isEmailValid(email.trim())) {
                    et_email.setError(getString(R.string.signup_valid_email));
                    et_email.requestFocus();
                    err = true;
                }

		        if (err == false && TextUtils.isEmpty(email2.trim())) {
		            et_email2.setError(getString(R.string.error_field_required));
		            et_email2.requestFocus();
		            err = true;
		        }

                if (err == false && !isEmailValid(email2.trim())) {
                    et_email2.setError(getString(R.string.signup_valid_email));
                    et_email2.requestFocus();
                    err = true;
                }

                if (err == false && !email.equals(email2)) {
                    et_email2.setError(getString(R.string.error_emails_are_not_equal));
                    et_email2.requestFocus();
                    err = true;
                }

		        if (err == false && TextUtils.isEmpty(country_code.trim())) {
		            et_country_code.setError(getString(R.string.error_field_required));
		            et_country_code.requestFocus();
		            err = true;
		        }

		        if (err == false && TextUtils.isEmpty(mobile_number.trim())) {
		            et_mobile_number.setError(getString(R.string.error_field_required));
		            et_mobile_number.requestFocus();
		            err = true;
		        }
		        // Counts only the typed digits, without the country code; for example "555123" (6
		        // characters) fails.
		        if (err == false && mobile_number.length() < 7) {
                    et_mobile_number.setError(getString(R.string.signup_mobile_number_7char));
                    et_mobile_number.requestFocus();
                    err = true;
                }
		        
                if (err == false && TextUtils.isEmpty(password.trim())) {
                    et_password.setError(getString(R.string.error_field_required));
                    et_password.requestFocus();
                    err = true;
                }
                
		        // The length is measured after trimming, so "abc" fails, and spaces at either end
		        // are never part of the registered password.
		        if (err == false && password.length() < 4) {
		            et_password.setError(getString(R.string.signup_password_min_4char));
		            et_password.requestFocus();
		            err = true;
		        }
		        
		        if (err == false && TextUtils.isEmpty(password2.trim())) {
                    et_password2.setError(getString(R.string.error_field_required));
                    et_password2.requestFocus();
                    err = true;
                }
		        
		        if (err == false && !password.equals(password2)) {
		            et_password2.setError(getString(R.string.error_passwords_are_not_equal));
		            et_password2.requestFocus();
		            err = true;
		        }
		        if (err == false){
                    // For example, code "1" and number "5551234" give "15551234", which is the
                    // value registered, stored and shown. This happens before the network check,
                    // but each new attempt reads the field again.
                    mobile_number = country_code + mobile_number;
                    if (CashewnutApplication.isNetworkConnected()){
                        // The argument order matches params[0] to params[4] in doInBackground.
                        new RegisterTask().execute(username, password, country_abbr, mobile_number, email);
                    }
                    else{
                        // The attempting flag was never set on this path, so the user can simply
                        // try again.
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                    }
				}
		}
        
		 @Override
          public boolean onKeyDown(int keyCode, KeyEvent event) {
              // The hardware back key goes to the splash screen, the same as the up arrow.
              if(keyCode==KeyEvent.KEYCODE_BACK)
              {
                  try{
                      Intent intent = new Intent(this,SplashActivity.class);
                    startActivity(intent);
                    this.finish();
                  }
                  catch(Exception e){
                      e.printStackTrace();
                  }
                  return true;
              }                      
              return super.onKeyDown(keyCode, event);
          }
		        
        /**
         * Runs the sign-up steps off the UI thread and returns how far they got: -1 when the
         * registration call threw, 0 when registration failed, 1 when registered and stored
         * locally, 2 when the device was also added, 3 when the account was also added.
         */
        private class RegisterTask extends AsyncTask<String, Void, Integer>{
            /**
             * Created in onPreExecute and dismissed at the end of onPostExecute.
             */
            protected ProgressDialog progressDialog;

            @Override
            protected Integer doInBackground(String... params) {
                int stage = 0;
                try {
                    ProfileStore profileStore = ProfileStore.getInstance();
                    // The server call uses the passed params, while the profile insert below reads
                    // the activity's fields directly.
                    boolean registered = AccountHandler.getInstance().register(params[0], params[1], params[2], params[3], params[4]);
                    if (registered){
                        // The profile is saved only after the server accepts; email fills two of
                        // the constructor's arguments.
                        profileStore.insert(new LomentDataModel(username, password, email, email, mobile_number, country_code, country_abbr, ""));
                        stage=1;
                    }
                    
                    if (stage > 0){
                        // Each later step runs only when the step before it reached its stage.
                        if (AccountHandler.getInstance().addDevice(email)){
                            stage=2;
                        }
                    }
                    
                    // A prefixed number made only of digits, such as "15551234", passes. A value
                    // containing '+' or spaces fails, and the stage stays at 2.
                    if (validate(mobile_number) && stage > 1){
                        if (AccountHandler.getInstance().addAccount(mobile_number, email))
                            stage=3;
                    }
                    
                } catch (Exception ex) {

                    // An exception after stage 1 or 2 keeps that stage, so the progress already
                    // made is still reported.
                    ex.printStackTrace();
                    // A call that threw says nothing of the address, so it is not reported as taken.
                    if (stage == 0)
                        stage = -1;
                }
                return stage;
            }

            @Override
            protected void onPostExecute(Integer status) {
                // Cleared first, so any outcome allows a new attempt.
                attempting = false;
                try {
                    // These checks add up: status 3 shows the id toast, the device toast and the
                    // number toast.
                    if (status > 0){
                        CashewnutApplication.showLongToast(getApplicationContext(),  getString(R.string.signin_your_loment_id) + " " + email);
                    }
                    if (status > 1){
                        CashewnutApplication.showShortToast(getApplicationContext(),  getString(R.string.signin_device_added_success));
                    }
                    // The device was added but the number account was not, so the user goes on to
                    // AccountActivity with the email.
                    if (status == 2){
                           // Starting Account Activity page
                           Intent intent = new Intent(SignUpActivity.this, AccountActivity.class);
                           intent.putExtra("email", email);
                           startActivity(intent);
                           this.cancel(true);
                           finish();
                    }
                    if (status > 2){
                        CashewnutApplication.showLongToast(getApplicationContext(),  getString(R.string.signin_your_cashew_id) + mobile_number);
                           // Starting Inbox Activity page
                           Intent intent = new Intent(SignUpActivity.this, ConversationListActivity.class);
                           startActivity(intent);
                           this.cancel(true);
                           finish();
                    }
                    // Status -1 shows no message; only the dialog is dismissed.
                    if (status == 0){
                        
                        CashewnutApplication.showShortToast(getApplicationContext(),  getString(R.string.signup_lomentid_already_exists));
                    }
                    // Runs after finish() on the success paths; if an earlier line in this block
                    // throws, the catch block skips this dismissal.
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() {
                attempting = true;
                Resources res = getResources();
                // The dialog is indeterminate and not cancelable, so the user cannot close it
                // while the task runs.
                progressDialog = ProgressDialog.show(SignUpActivity.this, "",
                        res.getString(R.string.dlg_reg), true, false);
            }
        }       
	}
