/*
 * Shows a sign-in screen that checks the entered email and password, logs in on a background task
 * and opens the account chooser, or asks the server to send a password-recovery email.
 * attemptLogin validates both fields and starts LoginTask only when no attempt is running. The
 * attempting flag is set in LoginTask.onPreExecute and cleared in its onPostExecute, so repeat
 * taps are ignored in between. LoginTask stores the server's accounts reply in the shared response
 * field, and its onPostExecute splits that reply into this-device and other-device username lists
 * for AccountActivity. Back, the home button and register each leave this screen by starting
 * another activity and finishing this one.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;

public class SignInActivity extends CashewnutActivity implements View.OnClickListener{

	public static final String LOMENT_ID = "LOMENT_ID";

	private Button btn_login;
	private Button btn_register;

	private EditText et_username;
	private EditText et_password;

	private TextView forgot_password;

	private String username              = "";
	private String password              = "";
	/**
	 * True from LoginTask.onPreExecute until its onPostExecute; while it is set, attemptLogin
	 * returns at once.
	 */
	private boolean attempting           = false;
	public static Date LastLogin = new Date();
	/**
	 * Filled on LoginTask's background thread from the stored profile after a successful check; it
	 * is not read in this class.
	 */
	String mobile_number = "";
	/**
	 * Accounts reply written by LoginTask.doInBackground and read in its onPostExecute; it stays
	 * empty if adding the device fails.
	 */
	String response = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signin);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		btn_login 		  = (Button) findViewById(R.id.btn_login);
		btn_register 	  = (Button) findViewById(R.id.btn_register);
		forgot_password   = (TextView) findViewById(R.id.forgot_password);

		et_username       = (EditText) findViewById(R.id.et_username);
		// username and password are still empty at this point, so both fields start blank.
		et_username.setText(username);
		et_password       = (EditText) findViewById(R.id.et_password);
		et_password.setText(password);

		et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

				boolean handle = false;
				// Submitting from the password field's keyboard action, or pressing Enter
				// (reported as IME_NULL), runs the same login as the button; returning true
				// consumes the event.
				if (id == R.id.et_login || id == EditorInfo.IME_NULL) {

					attemptLogin();
					handle = true;
				}
				return handle;
			}
		});

		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		forgot_password.setOnClickListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 
		super.onOptionsItemSelected(item);
		// Only the action-bar home item is handled, but every item returns true and is reported as
		// consumed.
		switch (item.getItemId()) {
				case android.R.id.home:
				       
						startActivity(new Intent(this, SplashActivity.class));
						finish();

				    break;
				  
				}
			 
	 
		return true;
	}

	private void hideActionBar() {

		// getSupportActionBar may return null, so the hide call is guarded.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.btn_login:
			attemptLogin();
			break;

		case R.id.forgot_password:
			String username = et_username.getText().toString();
			if(username != null && !username.trim().equals("") && username.trim().length()>=6){
				if(CashewnutApplication.isNetworkConnected())
					new forgotPasswordTask().execute(username);
				else
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
				
			}else{
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.signin_enter_lomentid1));
			}
			break;

		case R.id.btn_register:

			// Registering replaces this screen: sign-up is started and this activity is finished,
			// so it is not left behind on the back stack.
			Intent intent = new Intent(SignInActivity.this, SignUpActivity.class);
			startActivity(intent);
			SignInActivity.this.finish();
			break;
		}
	}

	boolean isEmailValid(CharSequence email) {
		// Uses the platform email address pattern, and the whole input must match it, not just a
		// part.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public void attemptLogin() {

		// Ignores the request while a login task is still in flight.
		if (attempting) {
			return;
		}

		et_username.setError(null);
		et_password.setError(null);

		String username = et_username.getText().toString();
		String password = et_password.getText().toString();

		// Username errors get focus first: an empty or badly formed username takes focus, and a
		// later password error then only sets its message.
		boolean isValidData = true;

		if (TextUtils.isEmpty(username)) {
			et_username.setError(getString(R.string.error_field_required));
			et_username.requestFocus();
			isValidData = false;
		}

		else if (isValidData
				&& isEmailValid(username) == false) {
			et_username.setError(getString(R.string.signin_enter_valid_email));
			et_username.requestFocus();
			isValidData = false;
		}

		if (TextUtils.isEmpty(password)) {
			et_password.setError(getString(R.string.error_field_required));
			// An empty password is always flagged, but it takes focus only if the username passed
			// its checks.
			if(isValidData)
			et_password.requestFocus();
			isValidData = false;
		}

		// The task starts only when both fields passed and the device reports a network
		// connection.
		if (isValidData) {

			if(CashewnutApplication.isNetworkConnected())
				new LoginTask().execute(username, password);
			else
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
		}
	}
	/**
	 * Parses the accounts reply and collects the "username" of each non-null entry in its
	 * "device_accounts" array. A JSON error, such as a missing key, is logged, and the list
	 * collected so far is returned, possibly empty. The status value is read but does not affect
	 * the result.
	 */
	public ArrayList<String> getCashewnutIdForThisDevice(String responseString){
		JSONObject jso_response = null;
		Integer status = 0;
		ArrayList<String> deviseAccounts = new ArrayList<String>();
		try{
			
			jso_response = new JSONObject(responseString);
			status = (int)jso_response.get("status");

			JSONArray jsoDeviceAccounts = (JSONArray) jso_response.get("device_accounts");
			if(jsoDeviceAccounts.length() > 0){
				for(int i=0; i<jsoDeviceAccounts.length(); i++){
					if(!jsoDeviceAccounts.isNull(i)){
						JSONObject jsoDeviceAccount = jsoDeviceAccounts.getJSONObject(i);
						String email = jsoDeviceAccount.getString("username");
						deviseAccounts.add(email);
					}
				}
			}

		}catch(JSONException e){
			e.printStackTrace();
		}

			return deviseAccounts;
		
	}
	/**
	 * Same parsing as getCashewnutIdForThisDevice, but over the reply's "other_accounts" array.
	 */
	public ArrayList<String> getCashewnutIdForOtherDevice(String responseString){
		JSONObject jso_response = null;
		Integer status = 0;
		ArrayList<String> otherAccounts = new ArrayList<String>();
		try{
			
			jso_response = new JSONObject(responseString);
			status = (int)jso_response.get("status");

			JSONArray jsoOtherAccounts = (JSONArray) jso_response.get("other_accounts");
			if(jsoOtherAccounts.length() > 0){
				for(int i=0; i<jsoOtherAccounts.length(); i++){
					if(!jsoOtherAccounts.isNull(i)){
						JSONObject jsoOtherAccount = jsoOtherAccounts.getJSONObject(i);
						String email = jsoOtherAccount.getString("username");
						otherAccounts.add(email);
					}
				}
			}

		}catch(JSONException e){
			e.printStackTrace();
		}

			return otherAccounts;
		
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

	/**
	 * Runs the credential check and device registration off the main thread and returns a status:
	 * 0 for a failed check, 1 for a valid user whose device was not added, 2 when the device was
	 * added and the accounts fetched, and 10204 when the check returns that code, which is shown
	 * as an activation notice.
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {

		private String _userId;

		private String _password;

		protected ProgressDialog _pd;

		@Override
		protected Integer doInBackground(String... params) {

			_userId = params[0];
			_password = params[1];
			int status = 0;
			try {
				ProfileStore profileStore = ProfileStore.getInstance();
				// The stored profile is cleared before every check; a failure here is logged and
				// the login still proceeds.
				profileStore.deleteAll();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A response code of 0 means valid. Code 10204 is passed on as its own status, and any
			// other code leaves status at 0.
			int respCode = AccountHandler.getInstance().isValidUser(_userId, _password);

			if (respCode == 0) {
				status = 1;
			
				try {
					ProfileStore profileStore = ProfileStore.getInstance();
					LomentDataModel lomentDataModel = profileStore.getLomentData();
					mobile_number = lomentDataModel.getMobileNumber();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(respCode == 10204){
				status = 10204;
			}

			// Only a valid user gets the device added. On success the accounts reply is fetched
			// into the shared response field and status becomes 2; otherwise status stays 1.
			if (status == 1) {
				if(AccountHandler.getInstance().addDevice(_userId)){
					response = AccountHandler.getInstance().getAccountsForValidUser(_userId);
					status = 2;
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Cleared first, so a new attempt is possible after any outcome.
			attempting = false;
			if (status == 1)
				CashewnutApplication.showLongToast(getApplicationContext(),  getString(R.string.signin_your_loment_id) + " " + _userId);

			if (status == 2)
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.signin_device_added_success));

			if (status == 2) {
				Intent intent = new Intent(SignInActivity.this, AccountActivity.class);

				intent.putExtra("email", _userId);
				// Account lists are passed only when the reply is not blank; otherwise
				// AccountActivity receives just the email.
				if(!response.trim().equals("")){
					intent.putExtra("self", getCashewnutIdForThisDevice(response));
					intent.putExtra("other", getCashewnutIdForOtherDevice(response));
				}
				SignInActivity.this.startActivity(intent);

				this.cancel(true);
				SignInActivity.this.finish();
			}

			if (status == 0)
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.signin_login_fail));
			if(status == 10204){
				CashewnutApplication.showAlertDialog(SignInActivity.this, "Please check your registered e-mail address and activate your account to proceed further. If you have not received the activation e-mail, please goto https://activate.messenger.example to request for a re-send of the same." );
			}
			// The dialog shown in onPreExecute is dismissed for every status.
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {

			attempting = true;
			Resources res = getResources();
			// The dialog is indeterminate and not cancelable, so it blocks input until
			// onPostExecute dismisses it.
			_pd = ProgressDialog.show(SignInActivity.this, "",
					res.getString(R.string.btn_sign_in), true, false);
		}
	}
	/**
	 * Requests a recovery email for the entered text and reports the outcome from the reply's
	 * status field, where 0 means the link was sent.
	 */
	private class forgotPasswordTask extends AsyncTask<String, Void, String>{
		protected ProgressDialog _pd;
		String newpass = "";
		String primaryEmail = "";
		@Override
		protected String doInBackground(String... params) {

			primaryEmail = params[0];
			LomentHttpConnection lomentHttpConnection;
			// Stays null on any exception, so onPostExecute then only dismisses the dialog and
			// shows no toast.
			String response = null;
			try {
				lomentHttpConnection = new LomentHttpConnection();
				
				// The entered text is encoded as one path segment of the recovery URL.
				String url = AppConfiguration.STHITHIAPI + "/user/" + URLEncoder.encode(primaryEmail, "UTF-8").replace("+", "%20") + "/account/recovery";
				response = lomentHttpConnection.sendGetRequest(url);
				

			} catch (Exception e) {
				if (e instanceof UnknownHostException) {
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));

					
				}
				e.printStackTrace();
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// A null or blank reply from a failed request produces no toast.
			if(response != null && !response.trim().equals("")){
				JSONObject jso_response = null;
				try {
					jso_response = new JSONObject(response);
					Integer status = (int) jso_response.get("status");
					
					if(status == 0)
						CashewnutApplication.showLongToast(getApplicationContext(), getString(R.string.login_link_sent_to) + " " + primaryEmail );
					else
						CashewnutApplication.showLongToast(getApplicationContext(), getString(R.string.login_failed_to_send1) + " " + primaryEmail + " " +getString(R.string.login_failed_to_send2));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {

			// Shown before the request and dismissed in onPostExecute whatever the reply.
			_pd = ProgressDialog.show(SignInActivity.this, "",
					getString(R.string.login_please_wait), true, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back returns to the splash screen, finishes this one and consumes the key; other
	        // keys go to the default handling.
	        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	                try {
	                	startActivity(new Intent(SignInActivity.this, SplashActivity.class));
	                	finish();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	        } else {
	                return super.onKeyDown(keyCode, event);
	        }
	        return true;
	}
}
