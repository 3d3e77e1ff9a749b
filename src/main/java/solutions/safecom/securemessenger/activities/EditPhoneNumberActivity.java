/*
 * Lets the user change the account's mobile number. A country is picked through
 * CountrySearchActivity, and its reply fills the country button and the code field. The OK button
 * validates the code and number, then starts an EditUserDetails task that sends them to
 * AccountHandler. Only after the server accepts the change is the local profile updated through
 * ProfileStore and the activity finished with result code 101. The fields country_code and
 * country_abbr are shared between onActivityResult and editPhoneNumber, so the abbreviation sent
 * is whatever the last country pick set.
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

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.search.CSVReader;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

public class EditPhoneNumberActivity extends CashewnutActivity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognise the country picker's reply.
	 */
	private static final int REQUEST_SELECT_COUNTRY = 1;

	private Button et_country_code, country,changeMobile;
	private EditText et_mobile_number;
	private String country_name;

	private String country_code;
	private String mobile_number;
	private String country_abbr;
	ProfileStore profileStore;
	LomentDataModel lomentData;
	String cCode="";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_mobile_number);

		et_mobile_number = (EditText) findViewById(R.id.reg_mobile);
    	country = (Button) findViewById(R.id.spinner);
		et_country_code = (Button) findViewById(R.id.country_code);
		changeMobile = (Button) findViewById(R.id.btn_ok);
		changeMobile.setOnClickListener(this);
		country.setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// This profile snapshot supplies the account id that EditUserDetails sends and copies into
		// the updated profile.
		profileStore = ProfileStore.getInstance();
		lomentData = profileStore.getLomentData();
	}

	/**
	 * Loads every row of the countries.csv asset, then returns the third cell of the first row
	 * whose first cell equals cName. With no match, or when reading fails and the list stays
	 * empty, it returns "". A matching row with fewer than three cells throws inside the second
	 * try, which prints the trace, stops the scan and also gives "".
	 */
	String getCountryCode(String cName) {
		List<String[]> countriesInfo = new ArrayList<String[]>();
		try {
			CSVReader reader = new CSVReader(new InputStreamReader(getAssets()
					.open("countries.csv")));

			String[] nextLine;

			while ((nextLine = reader.readNext()) != null) {
				countriesInfo.add(nextLine);
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			for (int i = 0; i < countriesInfo.size(); i++) {
				if (countriesInfo.get(i)[0].equals(cName)) {
					return countriesInfo.get(i)[2];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	/**
	 * Up ends the screen with RESULT_OK and no extras, so only a saved change returns 101 with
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
		case R.id.spinner:
			Intent i = new Intent(this, CountrySearchActivity.class);
			startActivityForResult(i, REQUEST_SELECT_COUNTRY);
			break;
		case R.id.btn_ok:
			editPhoneNumber();
			break;

		}
	}

	/**
	 * The picker's extras "Country", "Code" and "Abbr" are read here. The code is shown with a
	 * leading "+", which editPhoneNumber strips again before sending. A cancelled pick or null
	 * data leaves the earlier values in place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SELECT_COUNTRY:
			if (resultCode == RESULT_OK && data != null) {
				country_name = data.getStringExtra("Country");
				country_code = data.getStringExtra("Code");
				country_abbr = data.getStringExtra("Abbr");
				country.setText(country_name);
				et_country_code.setText("+" + country_code);
			}
			break;
		default:
		}

	}

	/**
	 * The code is read back from the code field, not from the last pick, and one leading "+" is
	 * stripped. The checks run in order: code not empty, number not empty, number at least 7
	 * characters after trimming. Only the first failing check sets an error and takes focus; for
	 * example "+44" with " 12345 " stops at the length check, since "12345" has 5 characters.
	 */
	private void editPhoneNumber() {
		et_country_code.setError(null);
		et_mobile_number.setError(null);
		boolean isValidData = true;
		country_code = et_country_code.getText().toString().trim();

		if (country_code.startsWith("+"))
			country_code = country_code.substring(1);
		
		mobile_number = et_mobile_number.getText().toString().trim();
		if (isValidData && TextUtils.isEmpty(country_code.trim())) {
			et_country_code
					.setError(getString(R.string.error_field_required));
			et_country_code.requestFocus();
			isValidData = false;
		}

		if (isValidData && TextUtils.isEmpty(mobile_number.trim())) {
			et_mobile_number.setError(getString(R.string.error_field_required));
			et_mobile_number.requestFocus();
			isValidData = false;
		}
		
		if (isValidData && mobile_number.length()<7) {
			et_mobile_number.setError(getString(R.string.signup_mobile_number_7char));
			et_mobile_number.requestFocus();
			isValidData = false;
		}
		
		if (isValidData) {
			if(CashewnutApplication.isNetworkConnected()){
				// The argument order must match the param order that doInBackground reads: number,
				// abbreviation, code.
				new EditUserDetails().execute(mobile_number,country_abbr,country_code);
			}
			else{
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
			}
		}
	}

	/**
	 * Sends the new number, then, once the server has taken it, writes it to the local profile.
	 * The params are number, country abbreviation and country code, in that order.
	 */
	private class EditUserDetails extends AsyncTask<String, Void, String> {

		protected ProgressDialog _pd;
		String phoneNumber="";
		String countryAbbrev="";
		String countryCode = "";

		@Override
		protected String doInBackground(String... param) {

			phoneNumber = param[0];
			countryAbbrev = param[1];
			countryCode = param[2];
			try {

				AccountHandler accountHandler = AccountHandler.getInstance();
				// The number is sent as the code followed directly by the digits, e.g. code "44"
				// and number "7000000" become "447000000", with the abbreviation passed
				// separately.
				boolean accepted = accountHandler.editPhoneNumber(lomentData.getLomentId(),countryCode+phoneNumber,countryAbbrev);

				// A change the server did not take is not stored, and the screen stays open.
				if (!accepted) {
					return null;
				}

				// This local model shadows the field, so the outer one is reached through
				// EditPhoneNumberActivity.this. Only the id and the three phone values are set on
				// the model handed to updateProfileData.
				LomentDataModel lomentData = new LomentDataModel();
				lomentData.setLomentId(EditPhoneNumberActivity.this.lomentData.getLomentId());
				lomentData.setCountryAbbr(countryAbbrev);
				lomentData.setCountryCode(countryCode);
				lomentData.setMobileNumber(phoneNumber);
				
				profileStore.updateProfileData(lomentData);
				Intent resultIntent = new Intent(
						CashewnutActivity.context,EditPhoneNumberActivity.class);
				resultIntent.putExtra("phonenumber", phoneNumber);
				resultIntent.putExtra("countrycode", countryCode);
				// Result code 101 with the "phonenumber" and "countrycode" extras reports a saved
				// change. The empty-string return that follows lets onPostExecute skip the failure
				// toast.
				setResult(101,resultIntent);
				finish();
				
			} catch (Exception e) {
				e.printStackTrace();
				// On any exception the task yields null, and onPostExecute says the change failed.
				return null;
			}

			return "";
		}

		@Override
		protected void onPreExecute() {

			// The dialog is indeterminate and not cancelable, so the user cannot dismiss it while
			// the request runs.
			_pd = ProgressDialog.show(EditPhoneNumberActivity.this, "",
					getString(R.string.login_please_wait), true, false);
		}

		@Override
		protected void onPostExecute(String param) {
			// The dialog is dismissed on both outcomes. A null result means the server refused the
			// change or an exception occurred.
			_pd.dismiss();
			if (param == null)
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_not_updated_on_server));

		}
	}

}
