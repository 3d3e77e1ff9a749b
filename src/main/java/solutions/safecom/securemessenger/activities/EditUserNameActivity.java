/*
 * Lets the user change the account's user name. The field is prefilled from the stored profile,
 * and the OK button rejects a name that is empty once trimmed. With a network connection, an
 * EditUserDetails task sends the name to AccountHandler. An accepted change is written to the
 * local profile, and the activity finishes with result code 102 and the new name in the "username"
 * extra; otherwise a failure toast is shown.
 */
package solutions.safecom.securemessenger.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

public class EditUserNameActivity extends CashewnutActivity implements View.OnClickListener {

	private Button changeName;
	private EditText etUsername;

	ProfileStore profileStore;
	LomentDataModel lomentData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_username);

		etUsername = (EditText) findViewById(R.id.reg_mobile);
		changeName = (Button) findViewById(R.id.btn_ok);
		changeName.setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		profileStore = ProfileStore.getInstance();
		lomentData = profileStore.getLomentData();
		// The current stored name is shown so the user edits it rather than typing from scratch.
		etUsername.setText(lomentData.getUsername());
	}

	/**
	 * Up ends the screen with RESULT_OK and no extras, so only a saved change returns 102 with
	 * data.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			editUsername();
			break;

		}
	}

	/**
	 * The name is trimmed before the check, so a name of only spaces counts as empty and gets the
	 * required-field error. The trimmed form is what gets sent.
	 */
	private void editUsername() {
		etUsername.setError(null);
		boolean isValidData = true;
		String userName = etUsername.getText().toString().trim();
		if (isValidData && TextUtils.isEmpty(userName.trim())) {
			etUsername.setError(getString(R.string.error_field_required));
			etUsername.requestFocus();
			isValidData = false;
		}

		if (isValidData) {
			
			if(CashewnutApplication.isNetworkConnected()){
				// The network check happens before the task starts, so no progress dialog appears
				// when offline; only a toast is shown.
				new EditUserDetails().execute(userName);
			}
			else{
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
			}
		}
	}
	
	private class EditUserDetails extends AsyncTask<String, Void, String> {

		protected ProgressDialog _pd;
		String userName ="";
		

		@Override
		protected String doInBackground(String... param) {

			userName = param[0];
			try {

				AccountHandler accountHandler = AccountHandler.getInstance();
				// The name is sent together with the account id taken from the profile loaded in
				// onCreate.
				boolean accepted = accountHandler.editUserName(lomentData.getLomentId(),userName);

				// A name the server did not take is not stored, and the screen stays open.
				if (!accepted) {
					return null;
				}

				// This local model shadows the field, so the outer one is reached through
				// EditUserNameActivity.this. Only the id and the new name are set on the model
				// given to updateProfileData.
				LomentDataModel lomentData = new LomentDataModel();
				lomentData.setLomentId(EditUserNameActivity.this.lomentData.getLomentId());
				lomentData.setUsername(userName);
				
				
				profileStore.updateProfileData(lomentData);

				Intent resultIntent = new Intent(
						CashewnutActivity.context,EditUserNameActivity.class);
				resultIntent.putExtra("username", userName);
				// Result code 102 with the "username" extra reports a saved change. The
				// empty-string return that follows stops onPostExecute from showing the failure
				// toast.
				setResult(102,resultIntent);
				finish();
				
			} catch (Exception e) {
				e.printStackTrace();
				// On any exception the task yields null, the activity stays open, and onPostExecute
				// says the change failed.
				return null;
			}

			return "";
		}

		@Override
		protected void onPreExecute() {

			// The dialog is indeterminate and not cancelable for the whole server call.
			_pd = ProgressDialog.show(EditUserNameActivity.this, "",
					getString(R.string.login_please_wait), true, false);
		}

		@Override
		protected void onPostExecute(String param) {
			// The dialog is dismissed on both outcomes. Null means a refusal or an exception.
			_pd.dismiss();
			if (param == null)
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_not_updated_on_server));

		}
	}

}
