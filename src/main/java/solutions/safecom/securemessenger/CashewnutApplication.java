/*
 * Application-wide hub for the messenger: on start it stores itself in static fields, relaxes
 * StrictMode and applies the saved UI language, and its static helpers use those fields
 * afterwards. Connectivity checks combine the system's active network state with a ping to the API
 * host, with a bounded wait on the ping process. Incoming messages and contact requests become
 * system notifications whose tap target depends on whether the app's own non-login screen is in
 * front. Each message notification also sends an auto-reply once per sender per day.
 */
package solutions.safecom.securemessenger;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.ui.FindFriendsTabs;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.AutoResponseMapper;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.AutoResposeModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.RecipientModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.sender.SenderHandler;

/**
 * Most static members here read app, context or mNotificationManager, so they assume onCreate has
 * already run in this process.
 */
public class CashewnutApplication extends Application {
	public static Context context = null;
	public static Application app = null;
	public static boolean isAmqp = true;
	public static NotificationManager mNotificationManager = null;
	public static int requestID = 0;
	public static boolean isAmqpQueueEmpty = false;
	private static String hostname = "google.com";
	public static boolean isValidPassword = true;
	public static boolean isFromList = false;
	public static int REQUEST_COUNT = 0;// 1 = contact request notification
	private static boolean activityVisible;
	public static String sDefSystemLanguage;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored statically so the static helpers below can reach system services and resources
		// without being given a Context.
		this.app = this;
		this.context = this;
		
		if(mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
		}
		
		// Allows disk and network work on the main thread on API levels above 9, which the
		// blocking ping in isNetworkConnected and the database reads in this class need.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			  StrictMode.setThreadPolicy(policy);
			}
		
		sDefSystemLanguage = Locale.getDefault().getLanguage();
		
		try
	    {
			SettingsStore settingsStore=new SettingsStore();
			SettingsModel settingsData = settingsStore.getSettingsData();
			// An empty saved language keeps the device locale; any failure reading settings is
			// only logged.
			if(settingsData!=null && !settingsData.getLanguage().equals(""))
			{
			  String language=settingsData.getLanguage();
			  setSelectedLanguage(language);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Updates the base context's resources before the framework call, so later string lookups
		// use the new configuration.
		getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
		super.onConfigurationChanged(newConfig);
	}
	
	// Check whether the Internet connection is available
	public static boolean isInternetOn() 
	{	  
		boolean isConnected = isNetworkConnected();
		System.out.println("@CONNECTIVITY_SERVICE: " + isConnected );

		return isConnected;
	}
	
	/**
	 * True only when the system reports an active connected network and the ping check in
	 * isResolvable(3) passes; any exception, including app still being null, gives false.
	 */
	public static boolean isNetworkConnected()
	{
		try
		{
		    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    
		    // test for connectivity
		    NetworkInfo ni = cm.getActiveNetworkInfo();
			// The ping runs on the calling thread and can block for up to about two seconds.
			if (ni != null && ni.isConnected() && isResolvable(3))
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}
	
	
	/**
	 * Modes: 1 resolves a hostname by DNS, 2 needs an HTTP 200 from a web page, 3 pings the
	 * configured API host; any other mode, or an exception in mode 3, ends at the final return
	 * false.
	 */
	private static boolean isResolvable(int mode) {
		
		switch(mode) {
		
		case 1:
			try {
				InetAddress ipAddr = InetAddress.getByName(hostname);
				if (ipAddr == null || ipAddr.equals("")) {
					return false;
				} else {
					return true;
				}		
			} catch (Exception e) {
				return false;
			}
			
		case 2:
			try {
				URL url = new URL("http://www.google.com");
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-Agent", "Android Application");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1000 * 2); // timeout in milliseconds
				urlc.connect();
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e1) {
				return false;
			}
		case 3:
			try {
				Process p1 = Runtime.getRuntime().exec(
						"ping -c 1 " + new URL(AppConfiguration.STHITHIAPI).getHost());
				// The result only shows whether ping exited within the time limit; its exit code
				// is not read.
				boolean resolvable = nonBlockingWaitFor(p1, 1000 * 2); // 2 seconds
				// Kills ping if it is still running after the wait.
				p1.destroy();
				return resolvable;
			}catch(Exception e) {}
			
		}
		return false;
		
	}

	/**
	 * Waits for the process to exit without blocking longer than the given timeout.
	 * @param p
	 * @param procMaxTimeoutMillis
	 * @return true if the process exited within the timeout
	 */
	public static boolean nonBlockingWaitFor(Process p, long procMaxTimeoutMillis) {
		// Polls every 100 ms; exitValue throws IllegalThreadStateException while the process is
		// running. With a 2000 ms limit that is about 20 polls before giving up and returning
		// false.
		boolean exitValueOkay = false;
		try {
			long TIMESTAMP_BEFORE_EXECUTE = System.currentTimeMillis(); // timestamp
				while (!exitValueOkay) {
					try {
						Thread.sleep(100);
						p.exitValue();
						exitValueOkay = true;
					} catch (IllegalThreadStateException ex1) {
						if (System.currentTimeMillis() > TIMESTAMP_BEFORE_EXECUTE + procMaxTimeoutMillis) {
							break; // stop the wait
						} // if
					} // catch
				} // while
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exitValueOkay;
	}
	
	public static void showShortToast(Context context,String msg)
    {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 30);
        // Assumes the default toast view is a LinearLayout whose first child is the message
        // TextView; a different layout throws ClassCastException or NullPointerException.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(18);
        toast.show();
    }

    public static void showLongToast(Context context,String msg)
    {
        Toast toast = Toast.makeText(context, msg,Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 30);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(18);
        toast.show();
    }
    
    public static void showAlertDialog(CashewnutActivity activity,String msg)
	{
		final String message=msg;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Dialog");
		builder.setCancelable(true);
		builder.setMessage(message);
		// A null listener means the OK button only closes the dialog.
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
    
    
    
    /*DialogBox*/
    
    public void dialog(String title,String Comment){
	// Uses the foreground activity as the dialog's context, and the customdialog layout must
	// contain the text, image and dialogButtonOK views.
	final Dialog dialog = new Dialog(CashewnutActivity.getCurrentRunningActivity());
	dialog.setContentView(R.layout.customdialog);
        dialog.setTitle(title);
 
        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(Comment);
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_launcher);
 
        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
 
        dialog.show();
 
    }
    
    /**
     * A count above zero posts a notification for messageModel; zero or a negative count removes
     * all of this app's notifications.
     */
    public static void createNotification(MessageModel messageModel,int count)
    {
    	boolean issecureMsg=true;
    	if(mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) CashewnutApplication.app
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		String title;
        String longText;
        PendingIntent pIntent;
        Intent intent;
        Notification noti;
        
        if(count >0)
        {
    	
        HeaderModel headerModel=messageModel.getHeaderModel();
        String from=headerModel.getMessageFrom();
        // Sends the auto-reply to the sender before the notification is built.
        autoresponse(from);
        try
		{
    		  ActivityManager manager = (ActivityManager) CashewnutApplication.app.getSystemService(Context.ACTIVITY_SERVICE);
              // Only the top task is fetched; if it is this app and not LoginActivity, the tap
              // opens the conversation directly, otherwise it goes through the main activity.
              List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
              
              ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
              
			  if(componentInfo.getPackageName().equals(CashewnutApplication.app.getPackageName()) && !componentInfo.getClassName().equals("solutions.safecom.securemessenger.activities.LoginActivity"))
			  {
				issecureMsg=false;  
			  }	
		}
    	catch(Exception ex)
		{
    		ex.printStackTrace();
		}
    	if(issecureMsg)
        {
        	intent=new Intent(CashewnutApplication.app,CashewnutMainActivity.class);
        }
    	else
		{
    		if(CashewnutActivity.currentActivity !=null)
    		{
    			intent=new Intent(CashewnutApplication.app,ConversationViewActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		Vector<?> listreciepents=messageModel.getReceipient();
				
				Vector<String> receipents =new Vector<String> ();
				for(int i=0;i< listreciepents.size();i++)
				{
					RecipientModel recipientModel=(RecipientModel)listreciepents.elementAt(i); 
		    		receipents.add(recipientModel.getRecepientCashewnutId());
				}
				// When the header has a non-empty group id, it is used as the thread id; otherwise
				// the id is built from the sender and the recipient ids.
				String threadId=ThreadIdGenerator.getThreadId(headerModel.getMessageFrom(), receipents);
				
				intent.putExtra("from",headerModel.getMessageFrom());
				intent.putExtra("to",receipents);
				if(!headerModel.getGroupId().equals("")){
					intent.putExtra("threadId",headerModel.getGroupId());	
				}
				else {
					intent.putExtra("threadId",threadId);	
				}
				intent.putExtra("groupId",headerModel.getGroupId());	
    		}
    		else
    		{
    			intent=new Intent(CashewnutApplication.app,ConversationListActivity.class);
    		}
		}
    	
    	
    	
    	// Removes the notification posted under the previous id, so only the newest message
    	// notification is shown.
    	mNotificationManager.cancel(requestID);
    	// The cast keeps the low 32 bits of the clock, so the id changes on every call and can be
    	// negative; the new request code stops PendingIntents from different calls sharing extras.
    	requestID = (int) System.currentTimeMillis();
    	pIntent = PendingIntent.getActivity(CashewnutApplication.app, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	
    	// The SAFECOM_MESSENGER build shows only generic text; other builds show the sender's
    	// first name, or the sender id when the contact's first name is empty.
    	if(AppConfiguration.APPLICATION_TYPE == AppConfiguration.SAFECOM_MESSENGER){
    		title = context.getString(R.string.app_name);
    		longText = context.getString(R.string.app_receive_message);
    	}else{
    		title = headerModel.getMessageFrom();	
        	DBContactsMapper profileMapper = DBContactsMapper.getInstance();
        	ContactsModel contactsModel = profileMapper.getContact(headerModel.getMessageFrom());
        	if(!contactsModel.getFirstName().equals(""))
        		title = contactsModel.getFirstName();
        	longText = context.getString(R.string.app_message_from) + " " + title;
    	}
    	noti = new NotificationCompat.Builder(CashewnutApplication.app)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setContentTitle(title)
	    .setContentText(context.getString(R.string.app_receive_message))
	    .setStyle(new NotificationCompat.BigTextStyle()
	    .bigText(longText))
	    .setContentIntent(pIntent)
	    .build();
    	
    	noti.flags |= Notification.FLAG_AUTO_CANCEL;
	
	   SettingsStore settingsStore=new SettingsStore();
	   SettingsModel settingsData=settingsStore.getSettingsData();
	  
	   // Play-sound setting: 1 adds sound, 2 vibration, 3 both; any other value or missing
	   // settings adds neither.
	   if(settingsData !=null && settingsData.getPlaySound() ==1)
	   {
		   noti.defaults |= Notification.DEFAULT_SOUND;
	   }
	   else if(settingsData !=null && settingsData.getPlaySound() ==2)
	   {
		   noti.defaults |= Notification.DEFAULT_VIBRATE;
	   }
	   else if(settingsData !=null && settingsData.getPlaySound() ==3)
	   {
		   noti.defaults |= Notification.DEFAULT_SOUND;
		   noti.defaults |= Notification.DEFAULT_VIBRATE;
	   }
	   mNotificationManager.notify(requestID , noti);
        }
        else
		{
        	try
			{
        		mNotificationManager.cancelAll();
			}
        	catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
    }
    
    /**
     * Builds the contact-request notification; if this app's non-login screen is in front, the tap
     * opens FindFriendsTabs on tab 1, otherwise the main activity.
     */
    public static void createContactNotification(ContactMessageModel cModel)
    {
    	boolean issecureMsg=true;
    	if(mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) CashewnutApplication.app
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
    	try
		{	
    		  ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
			  List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			  ComponentName componentInfo = taskInfo.get(0).topActivity;
			  if(componentInfo.getPackageName().equals(app.getPackageName()) && !componentInfo.getClassName().equals("solutions.safecom.securemessenger.activities.LoginActivity"))
			  {
				issecureMsg=false;  
			  }
		}
    	catch(Exception ex)
		{
    		ex.printStackTrace();
		}
    	REQUEST_COUNT=1;
		PendingIntent pIntent;
        Intent intent;
        if(issecureMsg)
        {
        	intent=new Intent(CashewnutApplication.app,CashewnutMainActivity.class);
        	
        }
    	else
		{
			intent=new Intent(CashewnutApplication.app,FindFriendsTabs.class);
			intent.putExtra("selectedTab", 1);
		}
    	
        
        // Replaces any earlier notification under the shared requestID, including a message
        // notification, since both methods use the same counter.
        mNotificationManager.cancel(requestID);
        requestID = (int) System.currentTimeMillis();
        pIntent = PendingIntent.getActivity(CashewnutApplication.app, CashewnutApplication.requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	String title = context.getString(R.string.app_name);                    	
    	String longText = context.getString(R.string.app_receive_request);
	    
    	Notification noti = new NotificationCompat.Builder(CashewnutApplication.app)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setContentTitle(title)
	    .setContentText(longText).setStyle(new NotificationCompat.BigTextStyle()
	        .bigText(longText))
	    .setContentIntent(pIntent)
	    .build();
	    noti.flags |= Notification.FLAG_AUTO_CANCEL;
	 
	   SettingsStore settingsStore=new SettingsStore();
	   SettingsModel settingsData=settingsStore.getSettingsData();
	  
	   if(settingsData !=null && settingsData.getPlaySound() ==1)
	   {
		   noti.defaults |= Notification.DEFAULT_SOUND;
	   }
	   else if(settingsData !=null && settingsData.getPlaySound() ==2)
	   {
		   noti.defaults |= Notification.DEFAULT_VIBRATE;
	   }
	   else if(settingsData !=null && settingsData.getPlaySound() ==3)
	   {
		   noti.defaults |= Notification.DEFAULT_SOUND;
		   noti.defaults |= Notification.DEFAULT_VIBRATE;
	   }
	   mNotificationManager.notify(requestID , noti );
    }
    
    /**
     * True when the time is later than today's start, taken as the current moment with hour,
     * minute and second set to zero in the default time zone; future times also return true.
     */
    public static boolean isDateToday(long milliSeconds)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		Date getDate = calendar.getTime();
		 
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(System.currentTimeMillis());
		
		calendar2.set(Calendar.HOUR_OF_DAY, 0);
		calendar2.set(Calendar.MINUTE, 0);
		calendar2.set(Calendar.SECOND, 0);
		Date startDate=calendar2.getTime();
		if(getDate.compareTo(startDate)>0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
    
    /**
     * Compares era, year and day of year in the default time zone, e.g. 23:59 and 00:01 of the
     * next day differ in day of year and give false.
     */
    public static boolean isSameDay(Date date1, Date date2) 
    {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
               cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * Sends the configured auto-reply to a sender at most once per day per message text, keeping a
     * per-recipient record of when and what was last sent.
     */
    public static void autoresponse(String to)
    {
    	String from="";
    	MessageControlParameters controlParameters=new MessageControlParameters();  
    	HashMap<String,String > attachmentsMap=new HashMap<String , String >();
    	
    	try
		{
    		boolean isIDExist=false;
    		// Always true since from starts empty, so the sender is always the own account's id; a
    		// missing account throws and is caught below.
    		if(from == null || from.trim().equals(""))
    		{
    			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
    			AccountsModel accountsDto  = accountsMapper.getAccount();
    			from=accountsDto.getCashewnutId();
    		}
    		SettingsStore settingsStore=new SettingsStore();
    		SettingsModel settingsData = settingsStore.getSettingsData();
    		// Auto-reply is only active when its status is above zero.
    		if(settingsData !=null && settingsData.getAutoResponseStatus() > 0)
    		{
    			 List<AutoResposeModel> list=AutoResponseMapper.getInstance().getAutoResponseRespientsList();
    			 if(list!=null)
    			 {
    				 for(int i=0;i<list.size();i++)
    				 {
    					 String receipentId=list.get(i).getToCashewId();
    					 String resMessage=list.get(i).getAutoResMessage();
    					 long oldtime=list.get(i).getTime();
    					 // Example: a reply "Away" went to this sender at 09:00 today; at 15:00
    					 // with "Away" still set the method returns, but if the setting is now
    					 // "Busy" the loop stops and a new reply is sent. A record from an earlier
    					 // day also leads to sending.
    					 if(receipentId.equals(to))
    		       			{
    		       				 isIDExist=true;
    		       				 boolean sameday=isDateToday(oldtime);
    		       				 if(sameday)
    		       				 {
    		       					 if(resMessage.equals(settingsData.getAutoResponseMessage()))
    		       					 {
    		       						 return;
    		       					 }
    		       					 else
    		       					 {
    		       						 break;
    		       					 }
    		       				 }
    		       			}
    				 }
    			 }
       			
    			controlParameters.setPriority(String.valueOf(settingsData.getPriority()));
    			controlParameters.setMessageAck(String.valueOf(settingsData.getAcknowledge()));
    			controlParameters.setRestricted(String.valueOf(settingsData.getRestricted()));
    			controlParameters.setExpiry(String.valueOf(settingsData.getExpiryStatus()));
    			// The expiry status set above is replaced by the expiry minutes whenever the
    			// status is -1 or higher.
    			if(settingsData.getExpiryStatus() > -1)
    				controlParameters.setExpiry(String.valueOf(settingsData.getExpiryMinuts()));
    			
    			MessageModel messageModel=SenderHandler.getInstance().constructMessage(from, to, "  ", "Auto Response Message: "+settingsData.getAutoResponseMessage().toString(), attachmentsMap, controlParameters);
    			SenderHandler.getInstance().send(messageModel);
    			// After sending, the record is updated if one was found for this sender and
    			// inserted otherwise, stamped with the current time.
    			if(isIDExist)
    			{
    				   //update
    				AutoResponseMapper.getInstance().update(to, System.currentTimeMillis(), settingsData.getAutoResponseMessage().toString());
    			}
    			else
    			{
    				//insert
    				AutoResponseMapper.getInstance().insert(to, System.currentTimeMillis(), settingsData.getAutoResponseMessage().toString());
    			}
    		}
		}
    	catch(Exception ex)
		{
    		ex.printStackTrace();
		}
    }
    
   
    /**
     * Does nothing if no notification manager has been obtained yet in this process.
     */
    public static void clearNotofication()
    {
    	try
		{
    		if (mNotificationManager != null)
    		{
    			mNotificationManager.cancelAll();
    		}
		}
    	catch(Exception ex)
		{
    		ex.printStackTrace();
		}
    }
    
    public static boolean isActivityVisible() {
        return activityVisible;
    }
    
    /**
     * Only this flag is kept; callers must pair resume and pause calls, since a missed pause
     * leaves it true.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
    
    public static Typeface setRobotoFont()
	{
		// Creates a new Typeface from the asset on every call.
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
	}
	
	public static Typeface setRobotoBold()
	{
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
	}
	
	public static void loadLanguage()
    {
 	   try
		{
			SettingsStore settingsStore=new SettingsStore();
			SettingsModel settingsData = settingsStore.getSettingsData();
			if(settingsData!=null && !settingsData.getLanguage().equals(""))
			{
				String language=settingsData.getLanguage();
				setSelectedLanguage(language);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
	
	public static void setSelectedLanguage(String selectedLanguage)
    {
 	 try
		{
			Locale locale=null;
			// Matches the saved value, ignoring case, against the localized names for Chinese and
			// French; any other value selects English.
			if(selectedLanguage.equalsIgnoreCase(app.getString(R.string.chinese))) {
				locale = new Locale("zh");
			}else if(selectedLanguage.equalsIgnoreCase(app.getString(R.string.french))) {
				locale = new Locale("fr");
			}else {
				locale =	new Locale("en");
			}
			// Sets both the JVM default locale and the application resources' locale so that later
			// string lookups use the chosen language.
			Locale.setDefault(locale);
			Resources res =app.getResources();
		    Configuration config = res.getConfiguration();
		    DisplayMetrics dm = res.getDisplayMetrics();
		    config.locale = locale;
		    res.updateConfiguration(config, dm);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
}
