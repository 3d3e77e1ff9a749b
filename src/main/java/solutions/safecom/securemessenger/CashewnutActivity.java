/*
 * A base activity that keeps shared static session state: the last-interaction timestamp idleTime,
 * the current activity and the lock flags. Almost every lifecycle callback and input-dispatch
 * override refreshes idleTime before delegating to the superclass. checkHibetnate compares the
 * idle time with a threshold. If an activity is visible it locks at once through setHibernate,
 * which opens LoginActivity; otherwise it sets onPauseHibernate so that the next onResume performs
 * the lock. The class also shows a password re-entry dialog whose CheckPasswordTask posts the
 * password to the authentication endpoint and stores it on success, and saveLoginStatus clears the
 * remember-login setting.
 */
package solutions.safecom.securemessenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuInflater;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.activities.LoginActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.sthithi.connection.DataConnection;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;

/**
 * All state below is static, so it is shared by every subclass instance; the most recently created
 * or resumed screen overwrites it.
 */
public class CashewnutActivity extends SherlockActivity{

	public static final String HEADER_VERSION_V1 = "V1";
	public static final String HEADER_VERSION_V2 = "V2";
	protected static final int OTHER_ID = 101;

	/**
	 * Overwritten in every onCreate with the newly created activity.
	 */
	public static Context context;
	/**
	 * Wall-clock milliseconds of the last recorded interaction or lifecycle event; checkHibetnate
	 * measures the idle time from here.
	 */
	public static long idleTime = 0;
	/**
	 * Set only by setHibernate; while true, checkHibetnate does nothing, and no code in this class
	 * resets it.
	 */
	public static boolean isHibernate = false;
	/**
	 * Pending-lock flag set when the idle limit passes while no activity is visible; onResume
	 * consumes it through onPauseHibernate.
	 */
	public static boolean onPauseHibernate = false;

	/**
	 * Constant false here, so every println trace guarded by it is disabled.
	 */
	private static boolean log = false;

	/**
	 * Assigned in onCreate and onResume and never cleared in this class, so it can still refer to
	 * a paused screen.
	 */
	public static CashewnutActivity currentActivity = null;

@SuppressLint("NewApi")
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	context = this;
	idleTime = System.currentTimeMillis();
	currentActivity = CashewnutActivity.this;
    // Permits every operation on the main thread, so network calls made there, such as the
    // blocking ones this app may issue, do not throw NetworkOnMainThreadException on newer API
    // levels.
    if(android.os.Build.VERSION.SDK_INT>9){
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	CashewnutApplication.loadLanguage();
}

/**
 * Returns null until some subclass has run onCreate.
 */
public static Context getCurrentRunningContext(){
	Context context = null;
	if(currentActivity!=null) {
		context = currentActivity;
	}
	return context;
}

public static Activity getCurrentRunningActivity(){
	Activity activity = null;
	if(currentActivity!=null) {
		activity = currentActivity;
	}
	return activity;
}

public static boolean isNetworkConnectionOn(){
	return CashewnutApplication.isInternetOn();
	
}

/**
 * No-op hook; subclasses override these processMessage variants to receive events.
 */
public void processMessage(Context context,Intent intent,int requestId){
	if(log)
		System.out.println("Activity 31");
}

public void processMessage(Object source,int eventID){
}



/**
 * currentActivity must be set before onPauseHibernate runs, because a deferred lock starts
 * LoginActivity from getCurrentRunningActivity, which must be this resumed screen.
 */
@Override
protected void onResume() {
	idleTime = System.currentTimeMillis();
	if(log)
		System.out.println("Activity 32");
	super.onResume();
	currentActivity = CashewnutActivity.this;
	CashewnutApplication.activityResumed();
	onPauseHibernate();
}

/**
 * Reports the pause to CashewnutApplication after refreshing idleTime.
 */
@Override
protected void onPause() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 33");
	    super.onPause();
		CashewnutApplication.activityPaused();
	}

	/**
	 * Empty hook for subclasses that show lists.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	/**
	 * The check uses a strict greater-than. For example, with idleTime 10000, now 70000 and
	 * hibernateTime 30000, the elapsed 60000 exceeds 30000 and a lock follows; an elapsed time of
	 * exactly 30000 does not lock.
	 */
	public static void checkHibetnate(long hibernateTime){
		if (!isHibernate && System.currentTimeMillis() - idleTime > hibernateTime) {			
				if(CashewnutApplication.isActivityVisible()){
					CashewnutActivity.setHibernate();
				}else{
					// not visible now; hibernate once an activity resumes
					onPauseHibernate = true;
				}
		}
	}
	
	/**
	 * Precondition: currentActivity must be non-null, since its intent is read and used to start
	 * LoginActivity. The screen's own intent is attached under EXTRA_INTENT, and onPauseHibernate
	 * is cleared so the deferred path cannot fire a second lock.
	 */
	public static void setHibernate(){
		isHibernate = true;
		onPauseHibernate = false;
		CashewnutApplication.clearNotofication();
		Activity activity = getCurrentRunningActivity();	
		Intent intent = new Intent(activity, LoginActivity.class);	
		intent.putExtra(Intent.EXTRA_INTENT, activity.getIntent());
		activity.startActivity(intent);
	}
	
	/**
	 * Called from every onResume; it does nothing unless checkHibetnate deferred a lock while no
	 * activity was visible.
	 */
	public static void onPauseHibernate(){
		if(onPauseHibernate){
			setHibernate();
		}
	}
	
	/**
	 * This and the following overrides differ only in their trace number: each refreshes idleTime
	 * so that the action counts as activity for the lock timer, then delegates to the superclass.
	 */
	@Override
	public com.actionbarsherlock.app.ActionBar getSupportActionBar() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 34");
		return super.getSupportActionBar();
	}
	
	@Override
	public com.actionbarsherlock.view.ActionMode startActionMode(com.actionbarsherlock.view.ActionMode.Callback callback) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 35");
		return super.startActionMode(callback);
	}
	
	@Override
	public void onActionModeStarted(com.actionbarsherlock.view.ActionMode mode) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 36");
		super.onActionModeStarted(mode);
	}
	
	@Override
	public void onActionModeFinished(com.actionbarsherlock.view.ActionMode mode) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 37");
		super.onActionModeFinished(mode);
	}
			
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 38");
		CashewnutApplication.loadLanguage();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPostResume() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 1");
		super.onPostResume();
	}

	@Override
	protected void onStop() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 2");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 3");
		super.onDestroy();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 2");
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 41");
		super.onTitleChanged(title, color);
	}
	
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 5");
		super.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 6");
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Any exception thrown during touch dispatch is printed and swallowed, and the method then
	 * returns false, as if the touch went unhandled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean superEvent = false;
		try {
			idleTime = System.currentTimeMillis();
			if(log)
		        System.out.println("Activity 61");
			superEvent = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return superEvent;
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(
			AccessibilityEvent event) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 62");
		return super.dispatchPopulateAccessibilityEvent(event);
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 63");
		return super.dispatchTrackballEvent(ev);
	}
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 64");
		return super.dispatchKeyShortcutEvent(event);
	}
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 65");
		return super.dispatchGenericMotionEvent(ev);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 7");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 8");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public MenuInflater getSupportMenuInflater() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 9");
		return super.getSupportMenuInflater();
	}
	
	@Override
	public void invalidateOptionsMenu() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 10");
		super.invalidateOptionsMenu();
	}
	
	@Override
	public void supportInvalidateOptionsMenu() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 11");
		super.supportInvalidateOptionsMenu();
	}
	
	@Override
	public void openOptionsMenu() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 12");
		super.openOptionsMenu();
	}
	
	@Override
	public void closeOptionsMenu() {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 13");
		super.closeOptionsMenu();
	}
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 14");
		super.addContentView(view, params);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 15");
		super.setContentView(layoutResID);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 16");
		super.setContentView(view, params);
	}
	
	@Override
	public void setContentView(View view) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 17");
		super.setContentView(view);
	}
	
	@Override
	public void requestWindowFeature(long featureId) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 18");
		super.requestWindowFeature(featureId);
	}
	
	@Override
	public void setSupportProgress(int progress) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 19");
		super.setSupportProgress(progress);
	}
	
	@Override
	public void setSupportProgressBarIndeterminate(boolean indeterminate) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 20");
		super.setSupportProgressBarIndeterminate(indeterminate);
	}
	
	@Override
	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 21");
		super.setSupportProgressBarIndeterminateVisibility(visible);
	}
	
	@Override
	public void setSupportProgressBarVisibility(boolean visible) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 22");
		super.setSupportProgressBarVisibility(visible);
	}
	
	@Override
	public void setSupportSecondaryProgress(int secondaryProgress) {
		idleTime = System.currentTimeMillis();
		if(log)
	        System.out.println("Activity 23");
		super.setSupportSecondaryProgress(secondaryProgress);
	}

	/**
	 * No-op observer hooks; nothing is registered.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

	/**
	 * Builds a modal password prompt. Cancel resets the remember-login setting, locks the app and
	 * closes the dialog. OK starts a CheckPasswordTask for the stored account id only if the field
	 * is non-empty and the network is connected; otherwise the dialog stays open with no message.
	 * Any failure while building the dialog is printed and ignored.
	 */
	public void enterPassword() {
	try{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.enter_password);
		dialog.setTitle(getString(R.string.login_enter_password));
		final EditText new_password = (EditText) dialog.findViewById(R.id.password);
		final TextView tvforgotpassword = (TextView) dialog.findViewById(R.id.password_text);
        new_password.setTypeface(CashewnutApplication.setRobotoFont());
        Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		final ProfileStore profileStore = ProfileStore.getInstance();
		// Read once, when the dialog opens; its id is the account sent on every attempt from this
		// dialog.
		final LomentDataModel lomentData = profileStore.getLomentData();
		    
		dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				saveLoginStatus();
	        	CashewnutActivity.setHibernate();
	             dialog.dismiss();
	        }
		});
		
		dialog.show();
				
		dialogButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = new_password.getText().toString();
				if(!password.equals("") && CashewnutApplication.isNetworkConnected()){
					new CheckPasswordTask().execute(lomentData.getLomentId(), password);
					// This is set after execute, but onPostExecute runs later on this same UI
					// thread, so the flag is already true when the result is read.
					CashewnutApplication.isFromList = true;
					dialog.dismiss();
				}
			}
		});
	}catch (Exception e){
		e.printStackTrace();
	}
	}

	    /**
	     * Expects two parameters: [0] the account id, used in the URL, and [1] the password, sent
	     * as a form field. Both are kept in fields so onPostExecute can store them.
	     */
	    public class CheckPasswordTask extends AsyncTask<String, Void, String> {
		    String primaryEmail = "", password = "";
		    protected void onPreExecute() {
		    }
		    
		    protected String doInBackground(String... data) {
		    	String response = null;
		    	primaryEmail = data[0];
				password = data[1];
				
				try {
			        DataConnection conn = new LomentHttpConnection();
			        // The id is appended without encoding; for example, id "abc" gives STHITHIAPI
			        // + "/user/abc/authenticate".
			        String url = AppConfiguration.STHITHIAPI+"/user/"+primaryEmail+"/authenticate";
			        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(Arrays.asList(
						new BasicNameValuePair("password", password)
					));
			        response = conn.sendPost(url, nameValuePairs);
			    } catch (Exception e) {
			        if(e instanceof UnknownHostException)
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
			        e.printStackTrace();
			    }
				// Stays null when the request throws, and onPostExecute then does nothing.
				return response;
		    }
		    
		    /**
		     * A "status" of 0 counts as success: the password is saved for this id and
		     * isValidPassword is set. Any other status clears isValidPassword. When the check came
		     * from the dialog, it shows an error and reopens the dialog, and isFromList stays
		     * true, so the retry loop continues. A missing "status" key raises a JSONException,
		     * which is printed, and no state changes.
		     */
		    protected void onPostExecute(String response) {
		    	if(response!=null && !response.trim().equals("")){
		    		try {
		    			JSONObject responseJ = new JSONObject(response);
		    			int status = (Integer)responseJ.get("status");
		    			if(status==0){
		    				ProfileStore profileStoreMapper = ProfileStore.getInstance();
		    				LomentDataModel lomentData = new LomentDataModel();
		    				lomentData.setLomentId(primaryEmail);
		    				lomentData.setPassword(password);
		    				profileStoreMapper.updateLomentAccountPassword(lomentData);
		    				CashewnutApplication.isValidPassword = true;
		    				if(CashewnutApplication.isFromList){
								CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_password));
								CashewnutApplication.isFromList = false;
							}

		    			}
		    			else{
							if(CashewnutApplication.isFromList){
								CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.login_incorrect_password));
								enterPassword();
							}
		    				CashewnutApplication.isValidPassword = false;
		    			}
		    		}
		    		catch (JSONException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    }
	    }
	    /**
	     * Matches only each task's root (base) activity, comparing class names case-insensitively;
	     * an instance deeper in a task's back stack is not found.
	     */
	    protected Boolean isActivityRunning(Class activityClass) {
	        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);

	        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

	        for (ActivityManager.RunningTaskInfo task : tasks) {
	            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
	                return true;
	        }
	        return false;
	    }

	/**
	 * If stored settings have remember status 1, it is changed to 0 and saved. If they have any
	 * other value, the method returns without writing. If no settings exist, a default record with
	 * every status at -1 and empty text fields is created and saved. Any exception is printed and
	 * swallowed.
	 */
	public void saveLoginStatus(){

		try{
			SettingsStore settingsMapper = new SettingsStore();
			SettingsModel settingsModel = settingsMapper.getSettingsData();
			if(settingsModel != null){
				if(settingsModel.getRememberStatus() == 1) {
					settingsModel.setRememberStatus(0);
				}
				else
					return;
			}else{
				settingsModel = new SettingsModel();
				int priority_status = -1,expiry_status = -1, ack_status = -1, autores_status = -1, restricted_status= -1, playsound_status = -1, expiry_mins=-1, hibernation_status=-1, login_status=-1;
				String autores_message="" , language = "";
				settingsModel.setPriority(priority_status);
				settingsModel.setExpiryStatus(expiry_status);
				settingsModel.setExpiryMinuts(expiry_mins);
				settingsModel.setAcknowledge(ack_status);
				settingsModel.setRestricted(restricted_status);
				settingsModel.setAutoResponseStatus(autores_status);
				settingsModel.setAutoResponseMessage(autores_message);
				settingsModel.setLanguage(language);
				settingsModel.setHibernationTime(hibernation_status);
				settingsModel.setRememberStatus(login_status);
				settingsModel.setPlaySound(playsound_status);
				settingsModel.setSignature("");
			}
			settingsMapper.saveSettingsData(settingsModel);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
