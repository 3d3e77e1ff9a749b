package solutions.safecom.securemessenger;

import android.content.Intent;
import android.os.Bundle;

import solutions.safecom.securemessenger.activities.LoginActivity;
import solutions.safecom.securemessenger.activities.SplashActivity;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;

/**
 * The launcher, also opened by a notification tap while the app is not in front. It shows nothing:
 * with no stored login it opens SplashActivity; with a messenger id and "remember me" set it opens
 * the conversation list; otherwise the login screen, which asks for the password (and for a
 * messenger id when there is none).
 */
public class CashewnutMainActivity extends CashewnutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LomentDataModel lomentData = null;
		AccountsModel accountsDto = null;
		SettingsModel settingsModel = null;
		try {
			lomentData = ProfileStore.getInstance().getLomentData();
			accountsDto = DBAccountsMapper.getInstance().getAccount();
			settingsModel = new SettingsStore().getSettingsData();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent;
		if (lomentData == null || lomentData.getLomentId() == null || lomentData.getPassword() == null) {
			intent = new Intent(this, SplashActivity.class);
		} else if (accountsDto != null && accountsDto.getCashewnutId() != null
				&& !accountsDto.getCashewnutId().trim().equals("")
				&& settingsModel != null && settingsModel.getRememberStatus() == 1) {
			intent = new Intent(this, ConversationListActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
