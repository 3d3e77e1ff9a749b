/*
 * Registers a messenger id for the signed-in profile, either one picked from a spinner filled from
 * the intent's "self" and "other" lists or one typed into a dialog. Typed ids are trimmed,
 * lowercased and checked against a pattern. A valid id is sent with the stored loment id to
 * AccountHandler on a background AsyncTask. Success opens ConversationListActivity and ends this
 * screen; failure shows a toast and reopens the dialog. The cashewnutId and isSelectedId fields
 * carry the choice from the spinner or dialog to addcashewnutId. onCreate also stores a language
 * setting derived from the "LanguagePrefs" preferences.
 */
package solutions.safecom.securemessenger.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

public class AccountActivity extends CashewnutActivity implements android.widget.AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Holds the id to register; the Add button sets it from the spinner and the dialog's OK sets
	 * it from typed text, and addcashewnutId reads it.
	 */
	String cashewnutId = null;
	Intent i = null;
	Spinner idSpinner;
	/**
	 * Becomes true once an id is taken from the spinner, which lets later clicks skip the pattern
	 * check; nothing in this class sets it back to false.
	 */
	boolean isSelectedId = false;
	private Button addAccount, newId;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		getSupportActionBar().setSubtitle(getResources().getString(R.string.messenger_id_usage1));
		i = this.getIntent();
		idSpinner = (Spinner) findViewById(R.id.oldid);
		addAccount = (Button) findViewById(R.id.btnAddAcc);
		newId = (Button) findViewById(R.id.create_new_id);
		addAccount.setTypeface(CashewnutApplication.setRobotoFont());
		
		// The spinner is filled only when the intent carries more than one extra and at least one
		// of the two lists is non-empty; otherwise it is hidden and new ids come only through the
		// dialog.
		if (i != null && i.getExtras() != null && i.getExtras().size() > 1) {
			ArrayList<String> self = i.getStringArrayListExtra("self");
			ArrayList<String> other = i.getStringArrayListExtra("other");
			if ((self != null && self.size() != 0) || (other != null && other.size() != 0)) {
				addItemsOnSpinner(self, other);
			}
			else {
				idSpinner.setVisibility(View.GONE);
			}
		}
		else {
			idSpinner.setVisibility(View.GONE);
		}
		idSpinner.setOnItemSelectedListener(this);
		newId.setOnClickListener(this);

		addAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A hidden spinner is skipped, so cashewnutId keeps any value the dialog set
				// earlier, or null.
				if (idSpinner.isShown()) {
					cashewnutId = (String)idSpinner.getSelectedItem();
					isSelectedId = true;
				}
				// No id yet (none picked or typed), or one shorter than 5 characters after trimming,
				// is dropped here without a message; the dialog path shows a toast instead.
				if (cashewnutId == null || cashewnutId.trim().equals("") || cashewnutId.trim().length() < 5) {
					return;
				}
				else if (!isSelectedId && !validate(cashewnutId)) {
					// Only typed ids are checked against the pattern here; ids picked from the
					// spinner skip it.
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_cashewnut_id));
					return;
				}
				// Checks the network first so no task or progress dialog starts while offline.
				if (CashewnutApplication.isInternetOn()) {
					addcashewnutId();
				}
				else {
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
				}
			}
		});
		SettingsStore model = new SettingsStore();
		SettingsModel settingsModel = new SettingsModel();
		// The language code maps to a display name: "zh", "zh_CN" or "zh_TW" give Chinese, "fr"
		// gives French, and anything else, including a missing value (default ""), gives English.
		// The result is saved on every onCreate.
		final SharedPreferences preferences = getSharedPreferences("LanguagePrefs", MODE_PRIVATE);
		String lang = preferences.getString("Language", "");
		if (model != null) {
			if (lang.equals("zh") || lang.equals("zh_CN") || lang.equals("zh_TW")) {
				settingsModel.setLanguage(getString(R.string.chinese));
			}
			else if (lang.equals("fr")) {
				settingsModel.setLanguage(getString(R.string.french));
			}
			else {
				settingsModel.setLanguage(getString(R.string.english));
			}
			model.saveSettingsData(settingsModel);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_new_id:
			createNewId();
			break;
		}
	}

	/**
	 * Builds the new-id dialog. Invalid input shows a toast and returns before dismiss, so the
	 * dialog stays open for another try. Valid input either starts registration or shows a
	 * no-network toast, and the dialog closes in both cases.
	 */
	public void createNewId() {
		try {
			final Dialog dialog = new Dialog(AccountActivity.this);
			dialog.setContentView(R.layout.new_account);
			dialog.setTitle(getString(R.string.create_account));
			final EditText text = (EditText) dialog.findViewById(R.id.newid);
			Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
			dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			dialogButtonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimmed and lowercased, so "  Alice.B " becomes "alice.b" before the length
					// and pattern checks.
					cashewnutId = text.getText().toString().trim().toLowerCase();
					if (cashewnutId.trim().equals("") || cashewnutId.trim().length() < 5) {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_cashewnut_id));
						return;
					}
					else if (!validate(cashewnutId)) {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_cashewnut_id));
						return;
					}
					if (CashewnutApplication.isInternetOn()) {
						addcashewnutId();
					}
					else {
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
					}
					dialog.dismiss();
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean validate(String cashewnutID) {
		// Letters or digits, then at most one '.', '_' or '-', then letters or digits; "john.doe"
		// and "ab-12" match, but "john..doe", "john_" and "_john" do not, since a separator needs
		// alphanumerics on both sides.
		Pattern pattern = Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_|-)?([A-Z]|[a-z]|[0-9])+$");
		Matcher matcher = pattern.matcher(cashewnutID);
		return matcher.matches();
	}

	/**
	 * The id and the profile's loment id are passed in that order, which matches how AccountTask
	 * reads params[0] and params[1].
	 */
	public void addcashewnutId() {
		ProfileStore lomentDataMapper = ProfileStore.getInstance();
		LomentDataModel lomentDataModel = lomentDataMapper.getLomentData();
		String lomentId = lomentDataModel.getLomentId();
		new AccountTask().execute(new String[] { cashewnutId, lomentId});
	}

	public void addItemsOnSpinner(ArrayList<String> self, ArrayList<String> other) {
		List<String> list = new ArrayList<String>();
		// A prompt string goes first as a placeholder entry; choosing it disables and hides the
		// Add button in onItemSelected.
		list.add(getString(R.string.et_select_cashewnut_id1));
		if (self != null && self.size() > 0) {
			list.addAll(self);
		}
		if (other != null && other.size() > 0) {
			list.addAll(other);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		idSpinner.setAdapter(dataAdapter);
		// Right after setAdapter the spinner selects position 0, the placeholder, so the Add
		// button starts disabled.
		String Selectedcashewnutid = (String) idSpinner.getSelectedItem();
		if (Selectedcashewnutid.trim().equals(getString(R.string.et_select_cashewnut_id1))) {
			addAccount.setEnabled(false);
		} else {
			addAccount.setEnabled(true);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// A real id shows the Add button relabelled as "ok"; the placeholder hides and disables it
		// again.
		String Selectedcashewnutid = parent.getItemAtPosition(pos).toString();
		if (Selectedcashewnutid.trim().equals(getString(R.string.et_select_cashewnut_id1))) {
			addAccount.setEnabled(false);
			addAccount.setVisibility(View.GONE);
		}
		else {
			addAccount.setEnabled(true);
			addAccount.setVisibility(View.VISIBLE);
			addAccount.setText(getString(R.string.ok));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * Runs the server registration off the UI thread. _email receives the loment id passed as the
	 * second parameter.
	 */
	private class AccountTask extends AsyncTask<String, Void, Boolean> {
		protected ProgressDialog _pd;
		private String _cashewnutId;
		private String _email;

		@Override
		protected Boolean doInBackground(String... params) {
			_cashewnutId = params[0];
			_email = params[1];

			if (AccountHandler.getInstance().addAccount(_cashewnutId, _email))
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// A false result is reported as the id already existing, and the dialog is reopened so
			// the user can try another id.
			if (!aBoolean) {
				CashewnutApplication.showShortToast(getApplicationContext(), getResources().getString(R.string.msg_cashewnut_id_exist));
				createNewId();
			}
			else {
				Intent intent = new Intent(AccountActivity.this, ConversationListActivity.class);
				startActivity(intent);
				finish();
			}
			// Dismisses the progress dialog on both outcomes, including after finish() has been
			// called.
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			Resources res = getResources();
			// Indeterminate and not cancelable (the last two arguments), so the user can't leave
			// while the request runs.
			_pd = ProgressDialog.show(AccountActivity.this, "", res.getString(R.string.dlg_add_cashewnut_id), true, false);
		}
	}
}
