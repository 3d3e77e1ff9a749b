/*
 * Shows the about screen: looks up the text views of the about_us layout, gives them Roboto
 * regular or bold typefaces, fills in a fixed version and build string, and picks a support
 * address from AppConfiguration.APPLICATION_TYPE. The action-bar Up button and the hardware Back
 * key both set RESULT_OK and finish, so the caller gets the same result whichever way the user
 * leaves.
 */
package solutions.safecom.securemessenger.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;

public class AboutUs extends CashewnutActivity{
	TextView version,buildTime,mail_id,et_app_name,Comment,loment_version_lbl,time,email,website;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		// Records the creation moment in the inherited idleTime field, resetting it each time this
		// screen is built.
		idleTime=System.currentTimeMillis();
		version=(TextView)findViewById(R.id.loment_version);
		buildTime=(TextView)findViewById(R.id.build_time);
		mail_id=(TextView)findViewById(R.id.mail_id);
		et_app_name=(TextView)findViewById(R.id.et_app_name); 
		Comment=(TextView)findViewById(R.id.Comment);
		loment_version_lbl=(TextView)findViewById(R.id.loment_version_lbl);
		time=(TextView)findViewById(R.id.time);
		email=(TextView)findViewById(R.id.email);
		website=(TextView)findViewById(R.id.website);
		
		
		version.setTypeface(CashewnutApplication.setRobotoFont());
		buildTime.setTypeface(CashewnutApplication.setRobotoFont());
		mail_id.setTypeface(CashewnutApplication.setRobotoFont());
		et_app_name.setTypeface(CashewnutApplication.setRobotoBold());
		Comment.setTypeface(CashewnutApplication.setRobotoBold());
		loment_version_lbl.setTypeface(CashewnutApplication.setRobotoFont());
		time.setTypeface(CashewnutApplication.setRobotoFont());
		email.setTypeface(CashewnutApplication.setRobotoFont());
		website.setTypeface(CashewnutApplication.setRobotoFont());
		
		
		version.setText("2.0.0347");
		buildTime.setText("18-AUG-2015 03:30 PM");
		// CASHEW and AQUA share one support address and SAFECOM_MESSENGER gets another; any other
		// application type keeps whatever text the layout gives mail_id.
		if(AppConfiguration.APPLICATION_TYPE == AppConfiguration.CASHEW ||
				AppConfiguration.APPLICATION_TYPE == AppConfiguration.AQUA){
			mail_id.setText("support@vendor-one.example");
		}else if(AppConfiguration.APPLICATION_TYPE == AppConfiguration.SAFECOM_MESSENGER)
		{
			mail_id.setText("support@vendor-two.example");
		}
		// Both calls are needed for the app icon to act as Up, which onOptionsItemSelected handles
		// below.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, so the event counts as consumed even when it is not the
		// home item.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		}
		return true;
	}   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          
          boolean rc = false;
          switch (keyCode) {
          // Back is consumed (rc true) after finishing; every other key is left to the parent
          // class.
          case KeyEvent.KEYCODE_BACK:
                 try{
                    setResult(RESULT_OK);
                    finish();
                 }catch(Exception e){
                	 e.printStackTrace();
                 }
                 rc = true;
                 break;
          default:
                 rc = super.onKeyDown(keyCode, event);
                 break;
          }
          return rc;
    }
}
