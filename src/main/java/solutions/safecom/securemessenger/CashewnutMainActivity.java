/*
 * Decides at launch which screen comes next from three stored records, passes any shared content
 * on as extras, and then closes itself. onCreate reads the profile, the account and the settings
 * inside one try block, picks a target activity from what was found, and calls putShare before
 * startActivity so the chosen screen receives the share. finish() follows at once, so this screen
 * never stays in the back stack.
 */
package solutions.safecom.securemessenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import solutions.safecom.securemessenger.activities.ContactTabsActivity;
import solutions.safecom.securemessenger.activities.LoginActivity;
import solutions.safecom.securemessenger.activities.SplashActivity;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.util.Helper;

/**
 * The launcher, also opened by a notification tap while the app is not in front. It shows nothing:
 * with no stored login it opens SplashActivity; with a messenger id and "remember me" set it opens
 * the conversation list; otherwise the login screen, which asks for the password (and for a
 * messenger id when there is none). A share (ACTION_SEND) goes the same way, to the contact picker
 * instead of the list.
 */
public class CashewnutMainActivity extends CashewnutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LomentDataModel lomentData = null;
		AccountsModel accountsDto = null;
		SettingsModel settingsModel = null;
		// All three reads share one try block, so an exception leaves every later value null. A
		// failed profile read leads to SplashActivity, and a failed account or settings read leads
		// to LoginActivity.
		try {
			lomentData = ProfileStore.getInstance().getLomentData();
			accountsDto = DBAccountsMapper.getInstance().getAccount();
			settingsModel = new SettingsStore().getSettingsData();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent;
		// A stored login needs both the id and the password; if either is missing, the user counts
		// as having no login.
		if (lomentData == null || lomentData.getLomentId() == null || lomentData.getPassword() == null) {
			intent = new Intent(this, SplashActivity.class);
		} else if (accountsDto != null && accountsDto.getCashewnutId() != null
				&& !accountsDto.getCashewnutId().trim().equals("")
				&& settingsModel != null && settingsModel.getRememberStatus() == 1) {
			// This branch is reached only when the messenger id is non-blank and the remember
			// status is exactly 1. Any other status value, including 0, goes to login.
			intent = new Intent(this, Intent.ACTION_SEND.equals(getIntent().getAction())
					? ContactTabsActivity.class : ConversationListActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		// The extras are added to whichever target was chosen, SplashActivity included, whenever
		// the launch was a share.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			putShare(intent);
		}
		startActivity(intent);
		// Calling finish() right after startActivity keeps this invisible screen off the back
		// stack.
		finish();
	}

	/**
	 * A text or file shared to the app goes on as the extras that LoginActivity hands to
	 * ContactTabsActivity: forwarded_message, and filePath with mimeType. A shared stream that is
	 * not a file is copied into the app's files first.
	 */
	private void putShare(Intent intent) {
		// When EXTRA_TEXT is absent, this extra is put with a null value.
		intent.putExtra("forwarded_message", getIntent().getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		// A text-only share stops here and carries no filePath or mimeType extras.
		if (stream == null) {
			return;
		}
		String filePath = stream.getPath();
		// A file: URI already names a readable path. Any other scheme is read through the
		// ContentResolver and copied.
		if (!"file".equals(stream.getScheme())) {
			try {
				// The copy is named after the URI's last path segment inside the folder Helper
				// gives for "shared". FileOutputStream overwrites, so a later share whose URI ends
				// in the same segment replaces this copy.
				File file = new File(Helper.getCashewnutFolderPath("shared") + stream.getLastPathSegment());
				InputStream in = getContentResolver().openInputStream(stream);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				// The stream is copied in 8 KB chunks until read reports no more bytes.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				filePath = file.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
				// If the copy fails at any step, neither filePath nor mimeType is put, so the
				// share goes on as text only.
				return;
			}
		}
		intent.putExtra("filePath", filePath);
		// The MIME type comes from the share intent's type, not from the copied file.
		intent.putExtra("mimeType", getIntent().getType());
	}
}
