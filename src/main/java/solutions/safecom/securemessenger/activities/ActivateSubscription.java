/*
 * Activates a subscription: a non-blank activation key is sent through
 * SubscriptionHandler.activateAccount on a background task, and the JSON reply is turned into a
 * status array by subscriptionStatus. A "success" status shows a toast, sets result code 100 and
 * finishes; any other two-element status shows its second element as the message. A second button
 * opens AppConfiguration.PAYMENT_URL through an ACTION_VIEW intent.
 */
package solutions.safecom.securemessenger.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.net.UnknownHostException;

import org.json.JSONObject;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.sthithi.connection.SubscriptionHandler;

public class ActivateSubscription extends CashewnutActivity
{
	private EditText activation_key;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_subscription);
		activation_key = (EditText) findViewById(R.id.activation_key);
		Button ok = (Button) findViewById(R.id.subcribeButton);
		ok.setTypeface(CashewnutApplication.setRobotoFont());
		activation_key.setTypeface(CashewnutApplication.setRobotoFont());
		
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					CashewnutApplication app = (CashewnutApplication) getApplicationContext();

					String activationK_key = activation_key.getText().toString();
					// validateData shows its own toast when the key is blank, so a false result
					// needs nothing more here.
					if (validateData(activationK_key))
					{
						// check the network connection
						if (CashewnutApplication.isInternetOn())
						{
							new activateAccountTask().execute(new String[] { activationK_key });
						}
						else
						{
							CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		
		Button click = (Button)findViewById(R.id.subscription_link_Button);
		click.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(AppConfiguration.PAYMENT_URL));
					startActivity(i);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
		});
	
		
	}

	/**
	 * Only emptiness is checked: "   " trims to length 0 and fails with the prompt plus "!!",
	 * while any other text passes untouched to the server.
	 */
	protected boolean validateData(String activationK_key) {
		boolean valid = true;
		StringBuffer error = new StringBuffer();
		if (activationK_key.trim().length() < 1) {
			error.append(getString(R.string.subscription_enter_activationkey));
			CashewnutApplication.showShortToast(getApplicationContext(),error.toString()+"!!");
			valid=false;
		}
		return valid;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case android.R.id.home:
			// Up leaves with RESULT_OK, unlike the 100 set after a successful activation, so the
			// caller can tell the two apart.
			setResult(RESULT_OK);
			finish();
			break;
		}
		return true;
	}  
	
	
	private class activateAccountTask extends AsyncTask<String, Void, JSONObject> {
		protected ProgressDialog _pd;
		String activationKey = "";
		String status[] = null;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject responseJson = null;
			try {
				activationKey = params[0];
				// Any exception from activateAccount is printed and swallowed, so the method
				// returns null and onPostExecute shows nothing but closes the progress dialog.
				try
				{
					responseJson = SubscriptionHandler.getInstance().activateAccount(activationKey);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} catch (Exception e) {
				if (e instanceof UnknownHostException) {
					Toast.makeText(getApplicationContext(), getString(R.string.no_interner_connection), Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			}
			return responseJson;
		}

		@Override
		protected void onPostExecute(JSONObject responseJson) {
			try {
				// A null or blank response leaves status null, so no message is shown.
				if (responseJson != null && !responseJson.toString().trim().equals("")) {
					status = SubscriptionHandler.getInstance().subscriptionStatus(responseJson,true);
				}
				// Only a two-element status is acted on: element 0 is compared with "success" and
				// element 1 is the message shown on failure; any other shape is ignored.
				if(status!=null && status.length==2) {
					if (status[0].equals("success")){
						Toast.makeText(getApplicationContext(), getString(R.string.activate_cashewnut_successfully), Toast.LENGTH_SHORT).show();						
						// Result code 100 tells the calling activity that activation succeeded.
						setResult(100);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), status[1], Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the try block, so the progress dialog closes even when parsing throws.
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the screen stays blocked until the request ends.
			_pd = ProgressDialog.show(ActivateSubscription.this, "", getString(R.string.login_please_wait), true, false);
		}
	}
}
