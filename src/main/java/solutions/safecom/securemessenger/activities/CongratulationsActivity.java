/*
 * Confirms a completed setup by showing the profile's loment id from ProfileStore and the
 * messenger id of the account from DBAccountsMapper. The OK button opens ConversationListActivity
 * and finishes this screen, while Back only sets RESULT_OK and finishes without opening the list.
 */
package solutions.safecom.securemessenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;

public class CongratulationsActivity extends CashewnutActivity implements View.OnClickListener{

	Button btn;
	private TextView email ,messengerId;
	ProfileStore profileStore;
	LomentDataModel lomentData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congratulations);
		email= (TextView) findViewById(R.id.email);
		messengerId = (TextView) findViewById(R.id.messengerId);
		btn = (Button)findViewById(R.id.btn_ok);
		btn.setOnClickListener(this);
		profileStore =  ProfileStore.getInstance();
		lomentData = profileStore.getLomentData();
		email.setText(lomentData.getLomentId());
		DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
		AccountsModel acc = accountsMapper.getAccount();
		// Concatenating with "" turns the id into text; a null reference would show as "null".
		messengerId.setText(""+acc.getCashewnutId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The conversation list is started before finish(), so it replaces this screen.
			Intent intent = new Intent(this, ConversationListActivity.class);
			startActivity(intent);
			finish();
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	      
	      boolean rc = false;
	      switch (keyCode) {
	      // Back is consumed after finishing; other keys go to the parent class.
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
