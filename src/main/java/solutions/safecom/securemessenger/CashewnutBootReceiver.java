/*
 * Reacts to a broadcast by starting background messaging work when the device is online and a
 * stored login exists. onReceive relaxes StrictMode because the connectivity check pings and
 * blocks the calling thread, then startService reads stored credentials and the account and, if
 * all are present, starts the CashewHeartBeat service and the message expiry timer.
 */
package solutions.safecom.securemessenger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;

public class CashewnutBootReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (android.os.Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		if (CashewnutApplication.isInternetOn())
		{
			startService(context);
		}
	}

	private void startService(Context context) {
			// Both stay null if the first read fails; a null account then throws in the check
			// below, which is caught and skips startup.
			LomentDataModel lomentData = null;
			AccountsModel accountsDto=null;
			
			try
			{
				// Now, we can access the database through our singleton
				ProfileStore profileStore = ProfileStore.getInstance();
				lomentData =profileStore.getLomentData();
				DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
				accountsDto = accountsMapper.getAccount();
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			try
			{
				// Requires a stored login id, password and a non-blank account id before starting
				// anything.
				if (lomentData != null && lomentData.getLomentId() != null
						&& lomentData.getPassword() != null &&
						accountsDto.getCashewnutId()!=null && !accountsDto.getCashewnutId().trim().equals(""))
				{
						// Starts the service through the application context stored at startup,
						// not the receiver's context.
						Intent serviceIntent = new Intent(CashewnutApplication.context, CashewHeartBeat.class);
						CashewnutApplication.context.startService(serviceIntent);
					
					ControlMessageOptions.getInstance().startMessageExpiraryTimer();
				}				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
	}

	public void setBroadcast(Context context){
	}
}
