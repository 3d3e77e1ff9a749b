/*
 * Shows the signed-in account's profile and subscription details, and lets the user edit the
 * display name and mobile number or change the subscription. onCreate binds the views and fills
 * the profile fields from the ProfileStore model and the account mapper. When online it fetches
 * subscription data in the background; otherwise it renders the cached model directly. Child
 * screens are started for a result, and their result codes drive the updates in onActivityResult,
 * where code 100 reloads the model and repeats the fetch-or-render path. Both the action bar's
 * home item and the back key finish with RESULT_OK.
 */
package solutions.safecom.securemessenger.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.search.CSVReader;
import solutions.safecom.securemessenger.sthithi.connection.SubscriptionHandler;
import solutions.safecom.securemessenger.util.Helper;

/**
 * The activity is its own click listener, so the change-subscription row is routed through onClick
 * by view id.
 */
public class ReportActivity extends CashewnutActivity implements View.OnClickListener{

	TextView registration_details;
	TextView subscription_details;
	TextView subscription_type_lbl;
	TextView subscription_status_label;
	TextView lomentid;
	TextView cashewnutid_label;
	TextView subscription_start_date_label;
	TextView subscription_end_date_label;

	TextView subscription;
	TextView change_subscription;
	RelativeLayout change_subscription_layout;
	RelativeLayout change_subscription_lbl_layout;
	TextView primary_email;
	TextView cashewnutId;
	TextView displayName;
	TextView mobileNumber;

	TextView subcriptionType;
	TextView subcriptionStatus;
	TextView subcriptionStartDate;
	TextView subcriptionEndDate;
	RelativeLayout subscription_type_layout;
	RelativeLayout subcriptionStartDateLayout;
	RelativeLayout subcriptionEndDateLayout;
	ProfileStore profileStore;

	LomentDataModel lomentData;

	TextView editDisplayName;
	TextView editMobileNumber;
	/**
	 * setSubscriptionData reads this model. It is replaced in onCreate and again when a
	 * subscription change returns, so rendering always uses the model loaded last.
	 */
	LomentDataModel dataModel = null;
	String cCode = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_form);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// idleTime is inherited from CashewnutActivity and is reset to the current time when the
		// screen is created.
		idleTime = System.currentTimeMillis();

		registration_details =(TextView) findViewById(R.id.registration_details);
		subscription_details =(TextView) findViewById(R.id.subscription_details);
		subscription_type_lbl =(TextView) findViewById(R.id.subscription_type_lbl);
		subscription_status_label =(TextView) findViewById(R.id.subscription_status_label);
		lomentid =(TextView) findViewById(R.id.lomentid);
		cashewnutid_label =(TextView) findViewById(R.id.cashewnutid_label);
		subscription_start_date_label =(TextView) findViewById(R.id.subscription_start_date_label);
		subscription_end_date_label =(TextView) findViewById(R.id.subscription_end_date_label);
		subscription =(TextView) findViewById(R.id.subscription);

		change_subscription =(TextView) findViewById(R.id.change_subscription);
		
		editDisplayName = (TextView) findViewById(R.id.edit_displayname);
		displayName  = (TextView) findViewById(R.id.displayname);
		
		editMobileNumber = (TextView) findViewById(R.id.edit_mobilenumber);
		mobileNumber  = (TextView) findViewById(R.id.mobilenumber);
		
		
		primary_email =(TextView) findViewById(R.id.primary_email);
		cashewnutId =(TextView) findViewById(R.id.cashewnutid);
		change_subscription_layout =(RelativeLayout) findViewById(R.id.change_subscription_layout);
		change_subscription_lbl_layout =(RelativeLayout) findViewById(R.id.change_subscription_lbl_layout);

		
		subcriptionType =(TextView) findViewById(R.id.subscript_type);
		subcriptionStatus =(TextView) findViewById(R.id.subscript_status);
		subcriptionStartDate =(TextView) findViewById(R.id.subscript_start_date);
		subcriptionEndDate =(TextView) findViewById(R.id.subscript_end_date);
		subcriptionStartDateLayout =(RelativeLayout) findViewById(R.id.subscription_start_date_Layout);
		subcriptionEndDateLayout =(RelativeLayout) findViewById(R.id.subscription_end_date_Layout);
		subscription_type_layout =(RelativeLayout) findViewById(R.id.subscription_type_layout);
		

		
		registration_details.setTypeface(CashewnutApplication.setRobotoBold());
		subscription_details.setTypeface(CashewnutApplication.setRobotoBold());
		subscription.setTypeface(CashewnutApplication.setRobotoBold());
		subscription_type_lbl.setTypeface(CashewnutApplication.setRobotoFont());
		subscription_status_label.setTypeface(CashewnutApplication.setRobotoFont());
		lomentid.setTypeface(CashewnutApplication.setRobotoFont());
		cashewnutid_label.setTypeface(CashewnutApplication.setRobotoFont());
		subscription_start_date_label.setTypeface(CashewnutApplication.setRobotoFont());
		subscription_end_date_label.setTypeface(CashewnutApplication.setRobotoFont());
		change_subscription.setTypeface(CashewnutApplication.setRobotoFont());
		primary_email.setTypeface(CashewnutApplication.setRobotoFont());
		cashewnutId.setTypeface(CashewnutApplication.setRobotoFont());
		
		subcriptionType.setTypeface(CashewnutApplication.setRobotoFont());
		subcriptionStatus.setTypeface(CashewnutApplication.setRobotoFont());
		subcriptionStartDate.setTypeface(CashewnutApplication.setRobotoFont());
		subcriptionEndDate.setTypeface(CashewnutApplication.setRobotoFont());
		
		// The model must be loaded before the network branch below, because both the task's
		// onPostExecute and the offline path render from dataModel.
		dataModel = ProfileStore.getInstance().getLomentData();	
		String primary_emailId = dataModel.getEmail();
        String accountCashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
							
        primary_email.setText(primary_emailId);
        cashewnutId.setText(accountCashewnutId);
        
        displayName.setText(dataModel.getUsername());
		mobileNumber.setText(dataModel.getMobileNumber());
		
		
		// When online, the task shows a progress dialog, fetches, stores the status and renders.
		// When offline, the screen renders whatever the cached model holds and tells the user
		// there is no connection.
		if(CashewnutApplication.isInternetOn()){
        	new getSubscriptionDataTask().execute();
        }else{
        	setSubscriptionData();
        	CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
        }
		
		 
		
		change_subscription_layout.setOnClickListener(this);

		editDisplayName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Request code 102. onActivityResult branches on the result code, not the request
				// code, so the name screen must return 102 as its result code for the field to
				// refresh.
				Intent intent=new Intent(ReportActivity.this,EditUserNameActivity.class);
		           startActivityForResult(intent,102);
			}
		});
		
		editMobileNumber.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Request code 101. The phone screen must likewise return 101 as its result code
				// for onActivityResult to update the number.
				Intent intent=new Intent(ReportActivity.this,EditPhoneNumberActivity.class);
		           startActivityForResult(intent,101);
			}
		});
		
		profileStore = ProfileStore.getInstance();
		lomentData = profileStore.getLomentData();

	}
	
	
	/**
	 * Reads every row of the bundled countries.csv asset, then returns the third column of the
	 * first row whose first column exactly equals cName. It returns "" when the asset can't be
	 * read or no row matches. A matching row with fewer than three columns throws inside the loop;
	 * the exception is caught, so the result is also "". A null cName never matches, because
	 * equals(null) is false.
	 */
	String getCountryCode(String cName)
	{
		List<String[]> countriesInfo = new ArrayList<String[]>();
		try
		{
			CSVReader reader = new CSVReader(new InputStreamReader(
					getAssets().open("countries.csv")));
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				countriesInfo.add(nextLine);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String cCode="";
		try
		{
			for(int i=0;i<countriesInfo.size();i++)
			{
				if(countriesInfo.get(i)[0].equals(cName))
				{
					cCode = countriesInfo.get(i)[2];
					break;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return cCode;
	}
	
	 /**
	  * Branches on resultCode: 101 updates the phone, 102 the name, and 100 refreshes the
	  * subscription. Any other code, including RESULT_CANCELED, updates nothing.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);

	        if(resultCode == 101)
	        {
	        	// A 101 or 102 result without an Intent leaves the shown field unchanged.
	        	if(data!=null)
	        	{
	        		String phonenumber = data.getStringExtra("phonenumber");
	        		data.getStringExtra("countrycode");
	        		
	        		mobileNumber.setText(phonenumber);
	        	}
            }
	        if(resultCode == 102)
	        {
	        	if(data!=null)
	        	{
	        		String username = data.getStringExtra("username");
	        		displayName.setText(username);
	        	}
            }
	        if(resultCode == 100)
	        {
	        	// Re-reads the model from the store so the render uses the store's current data
	        	// rather than the model captured at creation.
	        	dataModel = ProfileStore.getInstance().getLomentData();
        		
        		if(CashewnutApplication.isInternetOn()){
                	new getSubscriptionDataTask().execute();
                }else{
                	setSubscriptionData();
                }
	        	
            }
	    }

	
	
	/**
	 * Returns true for any arguments, including null.
	 */
	protected boolean validateData(String primaryUsername, String activationK_key) {
		return true;
	}

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Only the home item acts. Other ids fall through, and the method still returns true,
		// which marks them as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
			// RESULT_OK is the same result the back key returns, so the caller sees one outcome
			// from either exit.
			setResult(RESULT_OK);
			finish();
			
		}
		return true;
	}
	
	
	/**
	 * onPreExecute shows a blocking progress dialog, doInBackground fetches the subscription JSON,
	 * and onPostExecute stores it, renders and dismisses the dialog.
	 */
	private class getSubscriptionDataTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
        	// Stays null when the fetch throws, so onPostExecute skips storing and renders the
        	// existing model.
        	JSONObject responseJson = null;
			try {
				responseJson = SubscriptionHandler.getInstance().getSubscriptionDataFromSthithi();
			} catch (Exception e) {
				 // Only an unknown-host failure shows a toast; any other exception is just
				 // printed.
				 if(e instanceof UnknownHostException){
			        	CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
			        }
				e.printStackTrace();
			}
			return responseJson;
        }

        @Override
        protected void onPostExecute(JSONObject responseJson) {
        	// A null or blank response leaves the store untouched. Rendering and the dismiss still
        	// run, because setSubscriptionData catches its own exceptions.
        	if(responseJson !=null && !responseJson.toString().trim().equals("")){
        		SubscriptionHandler.getInstance().subscriptionStatus(responseJson,false);
        	}
            
        	setSubscriptionData();
        	_pd.dismiss();
        }

        protected ProgressDialog _pd;
        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user can't close it; only
            // onPostExecute removes it.
            _pd = ProgressDialog.show(ReportActivity.this, "", getString(R.string.login_please_wait), true, false);
        }
    }
	
	/**
	 * Makes every subscription row visible first, then hides the rows that don't apply. Without
	 * this reset, rows hidden by an earlier render would stay hidden after a subscription change.
	 * Example: type "P" with status "Active" shows "Paid", hides both change rows and shows the
	 * dates. Type "T" with a non-Active status shows the status, keeps the change rows, and hides
	 * the type and date rows.
	 */
	private void setSubscriptionData()
	{
		// The catch-all stops a null model or view from crashing the screen; rows keep whatever
		// was set before the exception.
		try
        {
			subcriptionStartDateLayout.setVisibility(View.VISIBLE);
			subcriptionEndDateLayout.setVisibility(View.VISIBLE);
			subscription_type_layout.setVisibility(View.VISIBLE);
			change_subscription_lbl_layout.setVisibility(View.VISIBLE);
			change_subscription_layout.setVisibility(View.VISIBLE);
			
        	//set subscription type
        	if(dataModel.getSubscriptionType()!=null && !dataModel.getSubscriptionType().trim().equals("")){
        		// Codes are compared after trimming. Any other non-blank code leaves the type text
        		// as it was.
        		if(dataModel.getSubscriptionType().trim().equals("T")){
        			subcriptionType.setText("Trial");
        		}
        		
        		// A paid subscription hides both change-subscription rows, so onClick can't be
        		// reached from them.
        		if(dataModel.getSubscriptionType().trim().equals("P")){
        			subcriptionType.setText("Paid");
        			change_subscription_lbl_layout.setVisibility(View.GONE);
        			change_subscription_layout.setVisibility(View.GONE);
        		}
        	}
        			
			//set subscription status
			if(dataModel.getSubscriptionStatus()!=null && !dataModel.getSubscriptionStatus().trim().equals("")){
        		if(dataModel.getSubscriptionStatus().trim().equals("Active")){
        			subcriptionStatus.setText(dataModel.getSubscriptionStatus());
        			
        			if(dataModel.getStartDate()!=null){
        				// Strips the literal "00:00:00" text so a midnight timestamp shows only
        				// its date part; any other time stays visible.
        				String startDate = Helper.replace(dataModel.getStartDate(),"00:00:00", "");	
        				subcriptionStartDate.setText(startDate);			
        			}
        			
        			if(dataModel.getEndDate()!=null){
        				String endDate = Helper.replace(dataModel.getEndDate(),"00:00:00", "");
        				subcriptionEndDate.setText(endDate);
        			}
        		}else{
        			// Any status other than exactly "Active" after trimming is still shown, but
        			// the date and type rows are hidden.
        			subcriptionStatus.setText(dataModel.getSubscriptionStatus());	
        			subcriptionStartDateLayout.setVisibility(View.GONE);
        			subcriptionEndDateLayout.setVisibility(View.GONE);
        			subscription_type_layout.setVisibility(View.GONE);
        		}
        	}
			
        }catch(Exception e){
        	e.printStackTrace();
        }
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_OK, finishes and consumes the event; every other key returns the
        // superclass's result.
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            try {
                setResult(RESULT_OK);
                finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
            result = super.onKeyDown(keyCode, event);

        return result;
    }


	@Override
	public void onClick(View v) {
		
		switch (v.getId()) 
        {
	        // Request code 100 matches the result code that onActivityResult treats as a
	        // subscription change.
	        case R.id.change_subscription_layout:
	        	Intent intent = new Intent(ReportActivity.this, ActivateSubscription.class);
                startActivityForResult(intent, 100);
	        	break;
	        	
        }
		
	}
	
}
