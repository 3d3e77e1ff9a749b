/*
 * Shows two buttons with the action bar hidden. onClick maps each button id to its next screen and
 * finishes this one, as the launcher activity that opens it also does, so neither screen stays
 * underneath.
 */
package solutions.safecom.securemessenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;

/**
 * First screen while no account is stored: sign in or sign up. The sign-in and sign-up screens
 * come back here on Up and Back, so this screen finishes when it opens one of them, and Back here
 * leaves the app.
 */
public class SplashActivity extends CashewnutActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar may return null, so the bar is hidden only when it exists.
		if (actionBar != null) {
			actionBar.hide();
		}
		Button btn_sign_in = (Button) findViewById(R.id.btn_sign_in);
		Button btn_sign_up = (Button) findViewById(R.id.btn_sign_up);
		btn_sign_in.setTypeface(CashewnutApplication.setRobotoFont());
		btn_sign_up.setTypeface(CashewnutApplication.setRobotoFont());
		btn_sign_in.setOnClickListener(this);
		btn_sign_up.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sign_in:
			startActivity(new Intent(this, SignInActivity.class));
			// This screen is finished here so it does not stay beneath the screen it opened.
			finish();
			break;
		case R.id.btn_sign_up:
			startActivity(new Intent(this, SignUpActivityNew.class));
			finish();
			break;
		// Clicks from any other view id do nothing.
		default:
			break;
		}
	}
}
