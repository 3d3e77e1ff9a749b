/*
 * Shows the account's conversations as one row per thread, newest first, and launches compose,
 * contacts, groups, settings and the conversation view. GetMessagesFromDBTask and LoadMoreDataTask
 * read headers from the local database in pages of LIMIT rows and post each row to the UI thread,
 * where addMessageToAdapter merges it into conversationList; threadIds maps each listed thread id
 * to that row's start time. Live events arrive through processMessage, are merged the same way and
 * re-sorted by MessageTimeComparator. ConversationListAdapter draws conversationList and shares
 * that very list object, so search copies it into searchSnapshot when the search view expands and
 * refills it from that copy. New rows queue their header in ReceipientDetails, a worker thread
 * that requests missing contact and group details, and the isLoading flag keeps refresh idle while
 * a load is running.
 */
package solutions.safecom.securemessenger.activities.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.MainSettingsActivity;
import solutions.safecom.securemessenger.activities.compose.Compose;
import solutions.safecom.securemessenger.attachments.ContentType;
import solutions.safecom.securemessenger.connection.ReceipientConnection;
import solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.ui.FindFriendsTabs;
import solutions.safecom.securemessenger.contacts.ui.SingleContactSearch;
import solutions.safecom.securemessenger.crypto.CashewnutMessageCrypter;
import solutions.safecom.securemessenger.database.AttachmentStore;
import solutions.safecom.securemessenger.database.BodyStore;
import solutions.safecom.securemessenger.database.HeaderStore;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.database.mappers.DBRecipientMapper;
import solutions.safecom.securemessenger.enc.Key;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.AttachmentModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.RecipientModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.receiver.ReceiverHandler;
import solutions.safecom.securemessenger.sender.SenderHandler;
import solutions.safecom.securemessenger.sthithi.connection.SubscriptionHandler;
import solutions.safecom.securemessenger.util.ContactPhotoHandler;
import solutions.safecom.securemessenger.util.Helper;

/**
 * Master activity
 * 
 */

@SuppressLint("NewApi")
public class ConversationListActivity extends CashewnutActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	protected static final int MIN_LIMIT = 20;
	/**
	 * Page size for header loads: the first load and each scroll-triggered load read at most 20
	 * headers.
	 */
	protected static final int LIMIT = 20;
	/**
	 * Start offset of the first page; PRESENT_SIZE starts here and grows by each later page's row
	 * count.
	 */
	protected static final Integer OFFSET = 0;
	/**
	 * Request code for the conversation view; onActivityResult only handles this code, so results
	 * for request codes 101 and 12 are ignored here.
	 */
	private static final int VIEW_ID = 100;
	private static final int REQUEST_PICK_CONTACT = 12;
	private ImageButton compose;
	private EditText editsearch;
	private ProgressBar titleprogress;
	LinearLayout listprogress;
	TextView title;
	/**
	 * Number of header rows loaded so far, used by LoadMoreDataTask as the offset of the next
	 * page; e.g. after a first page of 20 the next query starts at 20.
	 */
	protected Integer PRESENT_SIZE = OFFSET;
	/**
	 * Set once a page comes back empty; after that the scroll listener no longer starts
	 * LoadMoreDataTask.
	 */
	private boolean isDone = false;
	private static ImageButton notification;
	public static int THEME = R.style.Theme_Sherlock;
	/**
	 * Server ids of V2 headers without a group id, refilled by each getV2MessageIds call.
	 */
	Vector<Integer> serverMsgIds = new Vector<Integer>();

	/**
	 * view to show messages in a pretty list
	 */
	private ListView listView = null;

	/**
	 * list of all messages
	 */
	private ArrayList<ConversationPrimer> conversationList = new ArrayList<ConversationPrimer>();
	/**
	 * Built in onCreate; it reads conversationList directly, so every change to that list must be
	 * followed by notifyDataSetChanged on the UI thread.
	 */
	ConversationListAdapter adapter = null;
	/**
	 * Static queue shared by the ReceipientDetails worker; headers wait here until their contact
	 * and group details have been requested.
	 */
	protected static Vector<HeaderModel> detailQueue = new Vector<HeaderModel>();

	/**
	 * Cache of the document type icons filled by getDefaultBitmap; it uses LruCache's default size
	 * measure, so its limit of 1024*1024 counts entries, not bytes.
	 */
	private static LruCache<String, Bitmap> mMemoryCacheFiles;

	/**
	 * Read in onCreate and left as empty strings if reading the account or profile throws;
	 * getBoxType, the group checks and the delete sync compare headers against cashewnutId.
	 */
	String cashewnutId = "", lomentId = "", password = "";

	/**
	 * copy of the conversations taken when the search opens, used as the
	 * source for filtering
	 */
	ArrayList<ConversationPrimer> searchSnapshot = null;

	private Point displaySize = new Point();
	/**
	 * True while a database load is running; refresh returns without doing anything while it is
	 * set.
	 */
	boolean isLoading = false;
	/**
	 * Maps each listed thread id to the start time of its row; addMessageToAdapter uses it to
	 * decide between updating a row and adding one, so it must be kept in step with
	 * conversationList when rows are removed.
	 */
	private HashMap<String, Long> threadIds = new HashMap<String, Long>();

	// For image caching
	public static LruCache<String, Bitmap> mListMemoryCache;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context and currentActivity are shared fields of the base class; onResume and
		// onActivityResult set them again.
		context = this;
		currentActivity = this;
		// Set from the start so the refresh in onResume, which runs right after onCreate, does not
		// start a second load before the first GetMessagesFromDBTask finishes.
		isLoading = true;

		Display display = currentActivity.getWindowManager()
				.getDefaultDisplay();
		// Display.getSize needs API 13; older devices use the deprecated width and height getters.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			displaySize.set(display.getWidth(), display.getHeight());
		} else {
			display.getSize(displaySize);
		}
		Intent intent = getIntent();
		// finish() only schedules the close; the rest of onCreate still runs for an EXIT intent.
		boolean isExit = intent.getBooleanExtra("EXIT", false);
		if (isExit) {
			this.finish();
		}
		ActionBar actionBar = getSupportActionBar();
		View customView = getLayoutInflater().inflate(
				R.layout.conversation_list_title, null);
		actionBar.setCustomView(customView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		setContentView(R.layout.listview_main);
		compose = (ImageButton) findViewById(R.id.compose);
		compose.setOnClickListener(this);
		compose.requestFocus();
		notification = (ImageButton) findViewById(R.id.notification);

		// Badge over the notification button showing the pending contact request count;
		// setRequestCount needs it to exist, so it is created first.
		requestBadge = new BadgeView(this, notification);
		requestBadge.setBadgePosition(2);
		requestBadge.setVisibility(View.GONE);

		setRequestCount();

		notification.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.chat_list_view);

		// To show spin progress bar when list is empty initially.
		listprogress = (LinearLayout) findViewById(R.id.listprogress);

		// To show spin progress bar when title bar at top.
		titleprogress = (ProgressBar) findViewById(R.id.progress);

		title = (TextView) findViewById(R.id.title);

		try {
			adapter = new ConversationListAdapter(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		listView.setAdapter(adapter);
		// The scrolling cache is off and the cache colour hint is transparent, so rows are drawn
		// directly rather than through a cached bitmap while scrolling.
		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		try {
			// If reading the account or the profile throws, the ids stay empty and the activity
			// carries on.
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = accountsMapper.getAccount();

			cashewnutId = accountsModel.getCashewnutId();
			ProfileStore profileStore = ProfileStore.getInstance();

			LomentDataModel lomentDataModel = profileStore.getLomentData();
			lomentId = lomentDataModel.getLomentId();
			password = lomentDataModel.getPassword();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// idleTime is set before the idle timer starts so that timer measures from this
			// moment; scheduled messages are read from the header store before both timers start.
			idleTime = System.currentTimeMillis();
			ControlMessageOptions.getInstance()
					.getScheduleMessagesFromHeaderStore();
			ControlMessageOptions.getInstance().startMessageExpiraryTimer();
			ControlMessageOptions.getInstance().startIdleTimer();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		registerForContextMenu(listView);

		try {
			// Starts the heartbeat service only when no running service has its class name; see
			// isServiceRunning.
			if (!isServiceRunning()) {
				Intent intent1 = new Intent(CashewnutApplication.context,
						CashewHeartBeat.class);
				CashewnutApplication.context.startService(intent1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// onCreate runs on the UI thread, so runOnUiThread runs this at once, before the next
		// statement; the V2 message requests therefore happen synchronously here.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					getV2MessageIds();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
				
					// From API 11 AsyncTask.execute runs tasks one at a time on a serial executor,
					// so the first load goes to the thread pool instead; the arguments "-1" and
					// true make the task sync expiries and deletions first.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					
						new GetMessagesFromDBTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
					} else {
					
						new GetMessagesFromDBTask().execute("-1", true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// The subscription is checked only when the device reports an internet connection.
		if (CashewnutApplication.isInternetOn()) {

			SubscriptionHandler.getInstance().checkSubscription();
		}
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = ((ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		// The limit is memClass megabytes divided by 8, in bytes; e.g. a memory class of 64 gives
		// 1024*1024*64/8 = 8388608 bytes, with each bitmap weighed as row bytes times height.
		mListMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in bytes, as cacheSize is.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		// Created before getDefaultBitmap, which fills it; until this line the static cache
		// helpers below catch the null access and act as if the key were absent.
		mMemoryCacheFiles = new LruCache<String, Bitmap>(1024 * 1024);
		getDefaultBitmap();

		CashewnutApplication.loadLanguage();

	}

	/**
	 * Reads (server message id, header version) rows for headers with no group id, keeps those
	 * whose version is exactly "V2", and for each one asks ControlMessageOptions for that single
	 * message and clears the notification.
	 */
	public void getV2MessageIds() {
		DBHeaderMapper messageMappper = DBHeaderMapper.getInstance();
		Cursor installMessageCursor = messageMappper
				.getMessageIdsWithV2AndEmptyGroupId();
		// Cleared first so ids from an earlier call are not requested again.
		serverMsgIds.clear();

		if (installMessageCursor != null && installMessageCursor.moveToFirst()) {
			do {
				HeaderModel model = new HeaderModel();
				model.setServerMessageId(installMessageCursor.getInt(0));
				model.setHeaderVersion(installMessageCursor.getString(1));
				// A null version in column 1 throws here; the try in onCreate catches it and the
				// scan stops.
				if (model.getHeaderVersion().equals("V2"))
					serverMsgIds.add(model.getServerMessageId());

			} while (installMessageCursor.moveToNext());
			if (serverMsgIds.size() > 0) {
				for (int i = 0; i < serverMsgIds.size(); i++) {
					ControlMessageOptions.getSingleMessage(serverMsgIds.get(i));
					CashewnutApplication.clearNotofication();
				}
			}

		}

	}

	/**
	 * Preloads the document icons into mMemoryCacheFiles under fixed keys such as "doc_pdf"; a
	 * resource is decoded only when its key is missing, so a repeat call only repeats the lookups.
	 * Any failure stops the remaining icons and is only printed.
	 */
	public void getDefaultBitmap() {
		Bitmap bm;
		try {
			String iconKey = "doc_audio";
			bm = getBitmapFromMemCacheFiles(iconKey);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documentaudio);
				addBitmapToMemoryCacheFiles(iconKey, bm);
			}
			iconKey = "doc_pic";
			bm = getBitmapFromMemCacheFiles(iconKey);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documentpicture);
				addBitmapToMemoryCacheFiles(iconKey, bm);
			}
			iconKey = "doc_video";
			bm = getBitmapFromMemCacheFiles(iconKey);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documentvideo);
				addBitmapToMemoryCacheFiles(iconKey, bm);
			}
			iconKey = "doc_pdf";
			bm = getBitmapFromMemCacheFiles(iconKey);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documentpdf);
				addBitmapToMemoryCacheFiles(iconKey, bm);
			}
			iconKey = "doc";
			bm = getBitmapFromMemCacheFiles(iconKey);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documentdoc);
				addBitmapToMemoryCacheFiles(iconKey, bm);
			}
			String doc_html = "doc_html";
			bm = getBitmapFromMemCacheFiles(doc_html);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documenthtml);
				addBitmapToMemoryCacheFiles(doc_html, bm);
			}
			String doc_excel = "doc_excel";
			bm = getBitmapFromMemCacheFiles(doc_excel);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documentexcel);
				addBitmapToMemoryCacheFiles(doc_excel, bm);
			}
			String doc_ppt = "doc_ppt";
			bm = getBitmapFromMemCacheFiles(doc_ppt);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documentppt);
				addBitmapToMemoryCacheFiles(doc_ppt, bm);
			}
			String doc_txt = "doc_txt";
			bm = getBitmapFromMemCacheFiles(doc_txt);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.documenttxt);
				addBitmapToMemoryCacheFiles(doc_txt, bm);
			}
			String doc_file = "doc_file";
			bm = getBitmapFromMemCacheFiles(doc_file);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_file);
				addBitmapToMemoryCacheFiles(doc_file, bm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the bitmap only when the key has no entry, so the first bitmap put for a key is kept;
	 * exceptions are printed and ignored.
	 */
	@SuppressLint("NewApi")
	public static void addBitmapToMemoryCacheFiles(String key, Bitmap bitmap) {
		if (getBitmapFromMemCacheFiles(key) == null) {
			try {
				mMemoryCacheFiles.put(key, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null both for a missing key and when the lookup throws, e.g. before onCreate has
	 * created the cache.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getBitmapFromMemCacheFiles(String key) {
		Bitmap bm = null;
		try {
			bm = mMemoryCacheFiles.get(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Scans every running service and compares class names as strings, so moving or renaming
	 * CashewHeartBeat requires changing this literal too.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat"
					.equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Reloads the newest page of headers in the background. A non-empty thread id that is listed
	 * and whose group no longer exists in the header store has its row dropped first, and the load
	 * then runs with "-1". Nothing happens while isLoading is set, e.g. during the first load.
	 */
	public void refresh(String threadIdForRefresh) {

		if (isLoading) {
			return;
		}

		String threadId = threadIdForRefresh;

		if (threadId != null && threadId.trim().length() > 0
				&& threadIds.containsKey(threadId)) {

			boolean isGroupExists = DBHeaderMapper.getInstance().isGroupExists(
					threadId);

			if (!isGroupExists) {

				int index = getMessageIndexByThreadId(threadId);
				if (index > -1) {
					threadIds.remove(threadId);
					conversationList.remove(index);
					adapter.notifyDataSetChanged();

					threadId = "-1";

				}

			}
		}
		try {

			// Uses execute rather than the thread pool, so from API 11 this load waits behind any
			// AsyncTask already on the serial executor.
			new GetMessagesFromDBTask().execute(threadId, false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		listView.setOnItemClickListener(this);

	}

	/**
	 * Static badge, recreated in each onCreate and updated by setRequestCount.
	 */
	static BadgeView requestBadge;

	/**
	 * Shows the number of pending contact request rows on the badge, or hides it when the query
	 * returns none; errors are printed and ignored.
	 */
	public void setRequestCount() {
		try {

			ContactMessageMapper contactMessageMapper = ContactMessageMapper
					.getInstance();
			Cursor contactRequestList = contactMessageMapper
					.getRequestMessageList(0);
			if (contactRequestList != null && contactRequestList.moveToFirst()) {

				int count = contactRequestList.getCount();

				requestBadge.setText("" + count);
			} else {
				requestBadge.hide();
			}
			contactRequestList.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * To add message to the adapter list.
	 * 
	 * @param model
	 *            HeaderModel to be added to the list.
	 */
	private void addMessageToAdapter(HeaderModel model, String threadId,
			boolean recursive) {
		// For a thread already listed, the row takes this header only when its time differs (for
		// live headers, when it is not older) or the thread's unread count changed; otherwise
		// nothing changes. Threads not listed, or listed in threadIds but missing from
		// conversationList, get a new row and their header is queued for detail lookups.
		boolean isTimeDiff = false;
		String latestHeaderThreadId = model.getThreadId();
		long time = model.getCreationTime();
		// The unread count comes from the database for the whole thread, not only for this header.
		int unReadCount = DBHeaderMapper.getInstance().getUnreadCountByGroupId(
				cashewnutId, model.getThreadId());
		if (threadIds.containsKey(latestHeaderThreadId)) {

			int index = getMessageIndexByThreadId(latestHeaderThreadId);

			if (index > -1) {

				ConversationPrimer premierAdapter = conversationList.get(index);

				// Example for a database load (recursive false): a row started at 1000 and a
				// header at 900 differ, so the row takes the 900 header; a live header (recursive
				// true) at 900 is older and leaves the time check false.
				if (time != premierAdapter.getStartDate()) {

					isTimeDiff = true;

				}

				if (recursive) {

					if (time >= premierAdapter.getStartDate()) {

						isTimeDiff = true;

					} else {
						isTimeDiff = false;

					}

				}

				// Neither a time change nor a new unread count returns here without touching
				// threadIds or the row.
				if (isTimeDiff || unReadCount != premierAdapter.getUnReadCount()) {

					String body = decryptBody(model);
					model.setBody(body);

					premierAdapter.setLatestMessage(model);
					premierAdapter.setStartDate(time);
					premierAdapter.setUnReadCount(unReadCount);
				} else {
					return;
				}

				// Remove then put replaces the stored time with this header's time.
				threadIds.remove(latestHeaderThreadId);

				threadIds.put(latestHeaderThreadId, time);

				return;
			} else {

				// threadIds names a thread that has no row, e.g. after handleDeleteSelectedList
				// removed the row; the stale entry goes and the code below adds a fresh row.
				threadIds.remove(latestHeaderThreadId);

			}

		}
		// Decryption runs on the calling thread, which is the UI thread for both callers.
		String body = decryptBody(model);
		model.setBody(body);
		ConversationPrimer premier = new ConversationPrimer(model);

		premier.setStartDate(time);

		premier.setUnReadCount(unReadCount);
		conversationList.add(premier);

		threadIds.put(latestHeaderThreadId, time);

		// Only new rows queue their header for contact and group details; updates to a listed
		// thread do not.
		getDetails(model);
	}

	/**
	 * Creates the single ReceipientDetails worker on first use and hands it the header; the worker
	 * starts a thread when none is alive.
	 */
	public void getDetails(HeaderModel model) {

		if (clientReader == null) {

			// Contains name and class of thread. Start thread.

			clientReader = new ReceipientDetails("contact");

		}

		clientReader.sendData(model);

	}

	/**
	 * Checks whether a conversation for the given group is already listed.
	 * 
	 * @param groupId
	 *            server id of the group.
	 */
	private boolean updateMessageGroupNameToAdapter(String groupId) {
		// True when the group's server id is a key in threadIds, i.e. the group already has a row.
		if (threadIds.containsKey(groupId)) {
			return true;
		}
		return false;
	}


	/**
	 * Adds only positive counts; e.g. rows with 2, 0 and 3 unread give 5.
	 */
	public int getTotalUnreadMessages() {
		int unReadCount = 0;

		for (ConversationPrimer cp : conversationList) {
			if (cp.getUnReadCount() > 0) {
				unReadCount += cp.getUnReadCount();
			}
		}

		return unReadCount;

	}

	/**
	 * Linear search over each row's latest header; returns -1 when nothing matches or before the
	 * adapter exists. threadId must be non-null, and the loop bound adapter.getCount() equals
	 * conversationList.size().
	 */
	private int getMessageIndexByThreadId(String threadId) {

		if (adapter != null) {
			for (int count = 0; count < adapter.getCount(); count++) {

				ConversationPrimer premierAdapter = conversationList.get(count);

				String threadIdTmp = premierAdapter.getLatestMessage()
						.getThreadId();
				if (threadId.equals(threadIdTmp)) {
					return count;
				}

			}

			return -1;
		}

		return -1;

	}

	/**
	 * Entry point for events from the messaging layer, callable from any thread; all list work is
	 * posted to the UI thread. ACTION_INPROGRESS only hides the title spinner; any other type
	 * shows it and, unless it is ACTION_DELETED, merges a HeaderModel as a live header or lets a
	 * GroupModel through only when its group already has a row, then re-sorts and redraws.
	 */
	@Override
	public void processMessage(final Object object, final int type) {

		// Insert to Conversation list
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// A contact request refreshes the badge and then goes through the rest like any
				// other non-progress event.
				if (type == MessageModel.ACTION_CONTACT_REQUEST
						&& object instanceof ContactMessageModel) {
					setRequestCount();
				}

				if (!progressList(type)) {

					try {
						if (type != MessageModel.ACTION_DELETED) {

							if (object instanceof HeaderModel) {

								HeaderModel model = (HeaderModel) object;

								// The body is decrypted here and again inside addMessageToAdapter,
								// which sets the same preview again.
								String body = decryptBody(model);
								model.setBody(body);

								addMessageToAdapter(model, "-1", true);

							}

							if (object instanceof GroupModel) {

								GroupModel groupModel = (GroupModel) object;

								// A group change for a group with no row leaves the list unsorted
								// and unchanged.
								if (!updateMessageGroupNameToAdapter(groupModel
										.getServerGroupId())) {
									return;
								}

							}

							// Re-sorting after every event keeps the newest thread first; the
							// comparator reads each row's start date.
							Collections.sort(conversationList,
									new MessageTimeComparator());

							adapter.notifyDataSetChanged();

						}
					} catch (Exception e) {

						e.printStackTrace();

					}

				}

			}

		});
	}

	/**
	 * Remembers that the title spinner was shown, so repeated non-progress events do not set its
	 * visibility again.
	 */
	private boolean titleProgressIsVisable = false;

	/**
	 * Returns true only for ACTION_INPROGRESS, after hiding the spinner; every other type shows
	 * the spinner once and returns false, which tells processMessage to handle the event.
	 */
	public boolean progressList(int type) {

		boolean status = true;
		if (type == MessageModel.ACTION_INPROGRESS) {
			titleprogress.setVisibility(View.GONE);

			titleProgressIsVisable = false;

		} else {

			if (!titleProgressIsVisable) {

				titleprogress.setVisibility(View.VISIBLE);

				titleProgressIsVisable = true;

			}

			status = false;

		}

		return status;
	}

	/**
	 * Requests missing contact details for the sender and for each recipient of the header,
	 * reading the recipient id from column 2 of the recipient cursor; it runs on the
	 * ReceipientDetails thread.
	 */
	private void setName(HeaderModel model) {

		String from = model.getMessageFrom();

		getUserDetailsFromSthithi(from);

		// get receipients.

		DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();

		Cursor cursor = recipientMapper.getReceipientsCursorByHeaderId(model
				.getLocalHeaderId());

		try {

			if (cursor.moveToFirst()) {

				do {

					getUserDetailsFromSthithi(cursor.getString(2));

				} while (cursor.moveToNext());

			}

			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	

	/**
	 * For a header with a group id, asks the server for the group when the stored copy has no name
	 * or no members and a network is present. A group with no local row (local id below 0) is
	 * first inserted with its server id so the request carries a local id; operation 1 is the
	 * value sent with this request.
	 */
	private void getGroupDetailsFromServer(HeaderModel model) {

		String group_id = model.getGroupId();

		if (group_id != null && !group_id.trim().equalsIgnoreCase("")) {

			GroupModel gModel = DBGroupsMapper.getInstance().getGroup(group_id,
					true);

			if (gModel.getGroupName().equals("")
					|| gModel.getMembers() == null
					|| gModel.getMembers().length() == 0) {

				if (CashewnutApplication.isNetworkConnected()) {

					if (gModel.getGroupId() < 0) {

						gModel.setServerGroupId(group_id);

						int localId = (int) DBGroupsMapper.getInstance()
								.insert(gModel);

						gModel.setGroupId(localId);
					}

					gModel.setOperation(1);

					SenderHandler.getInstance().sendGroup(gModel);

				}

			}

		}

	}

	
	
	/**
	 * Asks ReceipientConnection for a contact's details when the stored contact has no first name,
	 * or has a name but no phone; a contact with both is left alone. Blank or null ids are ignored
	 * and failures are printed.
	 */
	private void getUserDetailsFromSthithi(String cashewnutId) {

		try {
			if (cashewnutId != null && !cashewnutId.trim().equals("")) {

				DBContactsMapper dbMapper = DBContactsMapper.getInstance();

				ContactsModel contactsModel = dbMapper
						.getContact(cashewnutId);

				String name = contactsModel.getFirstName();

				String phone = contactsModel.getPhone();

				if (name == null || name.trim().length() < 1) {

					try {

						ReceipientConnection.getInstance().get(
								cashewnutId.trim());

					} catch (Exception e) {

						e.printStackTrace();

					}
				} else {
					if (phone == null || phone.trim().equals("")) {
						try {

							ReceipientConnection.getInstance().get(
									cashewnutId.trim());

						} catch (Exception e) {

							e.printStackTrace();

						}
					}
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Opens the conversation view for the tapped row with its sender, the recipient ids of its
	 * latest header, thread id, group id and type; the result returns under VIEW_ID. position
	 * indexes conversationList, which holds the filtered rows during a search, so the tapped row
	 * is the one found.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		HeaderModel model = conversationList
				.get(position).getLatestMessage();
		DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();
		Vector recipientList = recipientMapper
				.getReceipientsModelByHeaderId(model.getLocalHeaderId());
		ArrayList<String> receipients = new ArrayList<String>();

		for (int i = 0; i < recipientList.size(); i++) {

			RecipientModel recipient = (RecipientModel) recipientList
					.elementAt(i);

			receipients.add(recipient.getRecepientCashewnutId());

		}

		Intent intent = new Intent(this, ConversationViewActivity.class);

		intent.putExtra("from", model.getMessageFrom());
		intent.putExtra("to", receipients);
		intent.putExtra("threadId", model.getThreadId());
		intent.putExtra("groupId", model.getGroupId());
		intent.putExtra("type", model.getMessageType());

		startActivityForResult(intent, VIEW_ID);
		clearSearch();

	}

	/**
	 * Each text change filters searchSnapshot into the adapter's list using the lower-cased text,
	 * and afterTextChanged redraws once more. With no snapshot, i.e. search never expanded, filter
	 * does nothing.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = editsearch.getText().toString()
					.toLowerCase(Locale.getDefault());
			adapter.filter(searchSnapshot, text);
		}
	};

	/**
	 * Inflates the search item before the conversation menu; expanding search copies
	 * conversationList into searchSnapshot, the full list filtering reads from, and collapsing it
	 * calls clearSearch.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getSupportMenuInflater().inflate(R.menu.search_menu, menu);

			editsearch = (EditText) menu.findItem(R.id.menu_search)
					.getActionView();
			editsearch.addTextChangedListener(textWatcher);
			MenuItem menuSearch = menu.findItem(R.id.menu_search);

			menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem menuItem) {
					return clearSearch();
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem menuItem) {
					searchSnapshot = new ArrayList<ConversationPrimer>();
					searchSnapshot.addAll(conversationList);
					editsearch.requestFocus();
					viewHideKeyboard(editsearch, true);

					return true;
				}
			});

			getSupportMenuInflater().inflate(R.menu.conversationmenu, menu);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Runs before each menu display: it clears and rebuilds the same items and listeners as
	 * onCreateOptionsMenu, so editsearch always points at the current action view with the watcher
	 * attached.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			menu.clear();

			getSupportMenuInflater().inflate(R.menu.search_menu, menu);

			editsearch = (EditText) menu.findItem(R.id.menu_search)
					.getActionView();
			editsearch.addTextChangedListener(textWatcher);
			MenuItem menuSearch = menu.findItem(R.id.menu_search);

			menuSearch
					.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionCollapse(
								MenuItem menuItem) {
							return clearSearch();
						}

						@Override
						public boolean onMenuItemActionExpand(MenuItem menuItem) {
							searchSnapshot = new ArrayList<ConversationPrimer>();
							searchSnapshot.addAll(conversationList);
							editsearch.requestFocus();
							viewHideKeyboard(editsearch, true);
							return true;
						}
					});

			getSupportMenuInflater().inflate(R.menu.conversationmenu, menu);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Acts only when the focused view is an EditText: it hides the keyboard, empties the search
	 * text, which through the TextWatcher refills the list from searchSnapshot, drops focus and
	 * reloads from the database. Always returns true, so the collapse goes ahead.
	 */
	private boolean clearSearch() {
		try {
			if (getCurrentFocus() instanceof EditText) {
				viewHideKeyboard(editsearch, false);
				editsearch.setText("");
				getCurrentFocus().clearFocus();
				refresh("");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Requests the soft keyboard for the view; does nothing for null.
	 */
	public static void showKeyboard(View view) {

		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) view
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

			((InputMethodManager) view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
					InputMethodManager.SHOW_IMPLICIT);

		}

	}

	/**
	 * Returns InputMethodManager.isActive for the view, or false for null.
	 */
	public static boolean isKeyboardShowed(View view) {

		if (view == null) {
			return false;
		} else {
			InputMethodManager inputManager = (InputMethodManager) view
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);

			return inputManager.isActive(view);

		}

	}

	/**
	 * Hides the keyboard from the view's window only when the input method is active.
	 */
	public static void hideKeyboard(View view) {

		if (view != null) {

			InputMethodManager imm = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

			}
		}

	}

	/**
	 * flag true toggles the soft keyboard, which shows it when hidden, as used when search
	 * expands; flag false hides it from the view's window, and only then is the view read.
	 */
	private void viewHideKeyboard(EditText view, boolean flag) {

		try {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				if (flag) {
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
				} else {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Compose opens the contact list when at least one contact exists, otherwise Compose itself.
	 * The notification button resets the app's request counter, opens the friends tabs on tab 1
	 * and clears the notification.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.compose:

			try {

				DBContactsMapper profileMapper = DBContactsMapper
						.getInstance();
				ArrayList<ContactsModel> contactList = profileMapper
						.getContactNameAndIDList();
				if (contactList != null && contactList.size() > 0) {
					startActivityForResult(new Intent(this,
							ContactsListActivity.class), 101);
				} else
					startActivityForResult(new Intent(this,
							Compose.class), 101);

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case R.id.notification:
			Intent intent = new Intent(this,
					FindFriendsTabs.class);
			CashewnutApplication.REQUEST_COUNT = 0;
			intent.putExtra("selectedTab", 1);
			startActivity(intent);
			CashewnutApplication.clearNotofication();
			break;
		default:
			break;
		}

	}

	/**
	 * Handles the overflow and action items; returns true for every id, including ones not listed
	 * here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);

		switch (menuItem.getItemId()) {

		case R.id.refresh:

			// With a connection and an app type and AMQP state that call for it, an empty list
			// asks for a full sync (requestMsgSync(true)) and a non-empty one for syncMessages.
			// Without a connection only a toast appears.
			if (CashewnutApplication.isInternetOn()) {

				if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.SAFECOM_MESSENGER
						&& CashewnutApplication.isAmqp) {
					if (conversationList.size() < 1) {
						ReceiverHandler.getInstance().requestMsgSync(true);
					}

					else
						ReceiverHandler.getInstance().syncMessages();
				} else if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.CASHEW
						|| (AppConfiguration.APPLICATION_TYPE == AppConfiguration.AQUA && CashewnutApplication.isAmqp)

				) {
					if (conversationList.size() < 1) {
						ReceiverHandler.getInstance().requestMsgSync(true);
					}

					else

					{
						ReceiverHandler.getInstance().syncMessages();
					}

				}

				// An invalid stored password prompts for it after the sync request.
				if (!CashewnutApplication.isValidPassword)

				{
					enterPassword();
				}

			} else

			{

				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.sender_network_unavailable));

			}

			break;
		case R.id.groups:
			Intent intent = new Intent(this, GroupsListActivity.class);
			startActivityForResult(intent, REQUEST_PICK_CONTACT);
			break;
		case R.id.contacts:
			Intent contact = new Intent(this, ContactsListActivity.class);
			startActivityForResult(contact, REQUEST_PICK_CONTACT);
			break;

		case R.id.searchcontact:
			Intent intent1 = new Intent(this,
					SingleContactSearch.class);
			startActivityForResult(intent1, 101);

			break;

		case R.id.request:
			Intent intent2 = new Intent(this,
					FindFriendsTabs.class);
			startActivity(intent2);

			break;

		
		case R.id.settings:
			startActivityForResult(new Intent(this, MainSettingsActivity.class),
					101);

			
			break;
			
			

		// Sign-out clears the remembered login, then hibernates; being the last case it needs no
		// break.
		case R.id.signout:

			saveLoginStatus();

			setHibernate();

			

		}
		return true;
	}

	/**
	 * Turns off the remembered login. Stored settings with remember 1 are saved with 0; any other
	 * value returns without writing. With no stored settings a fresh model with every field -1 or
	 * empty is saved, so the remember status ends up -1.
	 */
	@Override
	public void saveLoginStatus() {

		try {
			SettingsStore mapper = new SettingsStore();

			SettingsModel settingsModel = mapper.getSettingsData();

			if (settingsModel != null) {
				if (settingsModel.getRememberStatus() == 1) {
					settingsModel.setRememberStatus(0);
				} else {
					return;
				}
			} else {

				settingsModel = new SettingsModel();
				int priority_status = -1;
				int expiry_status = -1;
				int ack_status = -1;
				int autores_status = -1, restricted_status = -1,
						playsound_status = -1;
				int expiry_mins = -1;
				String autores_message = "";
				int hibernation_status = -1;
				int login_status = -1;
				String language = "";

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

			mapper.saveSettingsData(settingsModel);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the shared context fields again, then for an OK result from the conversation view drops
	 * the row of a returned thread whose group no longer exists, with the same test as refresh,
	 * and clears the notification when no listed row has unread messages.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		currentActivity = this;
		context = this;
		switch (requestCode) {

		case VIEW_ID:

			if (resultCode == Activity.RESULT_OK) {

				if (data != null) {

					if (data.hasExtra("threadId")) {

						String threadId = data.getExtras().getString("threadId");

						if (threadId != null && threadId.trim().length() > 0
								&& threadIds.containsKey(threadId)) {

							boolean isGroupExists = DBHeaderMapper
									.getInstance().isGroupExists(threadId);

							if (!isGroupExists) {

								int index = getMessageIndexByThreadId(threadId);
								if (index > -1) {

									threadIds.remove(threadId);
									conversationList.remove(index);
									adapter.notifyDataSetChanged();

								}

							}
						}

					}

				}
				int unReadCount = getTotalUnreadMessages();

				if (unReadCount == 0) {
					CashewnutApplication.clearNotofication();
				}

			}

			break;

		}

	}

	/**
	 * Returns the thread id of the conversation at the given position.
	 * 
	 * @param position
	 */
	private String getThreadIdFromSelectedList(int position) {

		ConversationPrimer primer;
		HeaderModel selectedItem;
		String threadId = "";

		// Returns "" when the position is out of range or the row has no header; the exception is
		// printed.
		try {

			primer = conversationList.get(position);
			selectedItem = primer.getLatestMessage();

			threadId = selectedItem.getThreadId();

		} catch (Exception e) {

			e.printStackTrace();

		}

		return threadId;

	}

	/**
	 * A header sent by someone else counts as inbox, one sent by this account as sentbox; the
	 * server delete calls carry this folder.
	 */
	public String getBoxType(HeaderModel selectedItem) {

		String boxType = "";

		if (!cashewnutId.equals(selectedItem.getMessageFrom())) {

			boxType = MessageModel.MESSAGE_FOLDER_TYPE_INBOX;

		} else {

			boxType = MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX;

		}

		return boxType;

	}

	/**
	 * Asks for confirmation, then deletes the conversation and, if a group id
	 * is given, the group.
	 * 
	 * @param position
	 */
	private void confirmDelete(final int position, final String groupId) {

		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		alertBox.setTitle(R.string.ConversationFragment_confirm_message_delete);
		alertBox.setCancelable(true);
		alertBox.setMessage(R.string.ConversationFragment_are_you_sure_you_want_to_permanently_delete_this_message);
		alertBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {

				// The row is deleted first; a non-empty group id then also deletes the local group
				// record.
				handleDeleteSelectedList(position);

				if (groupId != null && !groupId.trim().equals("")) {
					
					DBGroupsMapper.getInstance().deleteGroup(groupId);
					
				}

			}

		});

		// No only closes the dialog.
		alertBox.setNegativeButton(R.string.no, null);

		alertBox.show();

	}

	/**
	 * Removes the row at once and, on a new background thread, deletes every header of the thread.
	 * Headers never given a server id (below 1) are deleted locally only; the rest are marked
	 * deleted with the status for their folder, saved, and collected into one map of server id to
	 * folder sent in a single call.
	 */
	private void handleDeleteSelectedList(final int position) {

		try {

			// The thread id must be read first: this runs on the UI thread, so runOnUiThread below
			// removes the row immediately and the position would then name another row.
			final String threadId = getThreadIdFromSelectedList(position);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					conversationList.remove(position);

					adapter.notifyDataSetChanged();

				}

			});

			new Thread() {

				@Override
				public void run() {

					DBHeaderMapper headerMapper = DBHeaderMapper.getInstance();

					List<HeaderModel> headerList = headerMapper
							.getConversationViewHeaders(threadId);

					HeaderModel selectedItem;
					HashMap<Integer, String> modelVector = new HashMap<Integer, String>();

					for (int i = 0; i < headerList.size(); i++) {

						selectedItem = headerList.get(i);
						
						String boxType = getBoxType(selectedItem);


						if (selectedItem.getServerMessageId() < 1) {


							ControlMessageOptions
							.deleteMessageLocal(selectedItem);

						}else{
							
							if (boxType
									.equals(MessageModel.MESSAGE_FOLDER_TYPE_INBOX)) {

								selectedItem
								.setDeleteStatus(MessageModel.RECIPIENT_DELETED_STATUS);

							} else {

								selectedItem
								.setDeleteStatus(MessageModel.SENT_DELETED_STATUS);

							}


							new HeaderStore().updateHeaderById(selectedItem,
									selectedItem.getLocalHeaderId());
							
							modelVector.put(selectedItem
									.getServerMessageId(), boxType);
						}
						

					}

					// Called even when every header was local-only, in which case the map is
					// empty.
					ControlMessageOptions
							.deleteMultipleMessageOnServer(modelVector);

				}

			}.start();

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * True when this account's id appears in the stored group's members array; false when the
	 * group is unknown or a member entry cannot be read as a string.
	 */
	public boolean isGroupMember(String groupId) {

		boolean isMember = false;

		GroupModel gModel = Helper.getGroupDetails(groupId);

		if (gModel != null) {

			try {

				JSONArray members = gModel.getMembers();

				for (int i = 0; i < members.length(); i++) {

					if (cashewnutId != null
							&& cashewnutId.trim().equals(members.getString(i))) {

						return true;

					}

				}

			}

			catch (JSONException e) {

				e.printStackTrace();

			}

		}

		return isMember;

	}

	/**
	 * True when the stored group's owner equals this account's id.
	 */
	public boolean isGroupAdmin(String groupId) {

		boolean isAdmin = false;

		GroupModel gModel = Helper.getGroupDetails(groupId);

		if (gModel != null) {

			try {

				if (cashewnutId != null
						&& cashewnutId.trim().equals(gModel.getOwner())) {

					isAdmin = true;

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		return isAdmin;

	}

	/**
	 * Builds the long-press menu from the row's latest header. In group rows the owner gets info
	 * and delete messages, a member also gets exit, anyone else gets info and delete group;
	 * welcome rows get only delete messages, other rows contact info and delete messages. Every
	 * item shares the view id, so onContextItemSelected tells them apart by title and the order
	 * numbers only sort them.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		try {

			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

			HeaderModel selectedItem = conversationList
					.get(info.position).getLatestMessage();

			if (selectedItem.getGroupId() != null
					&& !selectedItem.getGroupId().equals("")) {

				if (isGroupAdmin(selectedItem.getGroupId())) {

					menu.add(0, v.getId(), 0,
							getString(R.string.conversation_groupinfo));
					menu.add(0, v.getId(), 1,
							getString(R.string.conversation_delete_messages));

				} else if (isGroupMember(selectedItem.getGroupId())) {

					menu.add(0, v.getId(), 0,
							getString(R.string.conversation_groupinfo));
					menu.add(0, v.getId(), 1,
							getString(R.string.conversation_delete_messages));
					menu.add(0, v.getId(), 2,
							getString(R.string.conversation_exitfromgroup));

				} else {

					menu.add(0, v.getId(), 0,
							getString(R.string.conversation_groupinfo));
					menu.add(0, v.getId(), 3,
							getString(R.string.conversation_delete_group));
				}

			}

			else if (selectedItem.getMessageType() == MessageModel.MESSAGE_TYPE_WELCOME) {

				menu.add(0, v.getId(), 1,
						getString(R.string.conversation_delete_messages));

			} else {

				menu.add(0, v.getId(), 4,
						getString(R.string.conversation_contactinfo));
				menu.add(0, v.getId(), 1,
						getString(R.string.conversation_delete_messages));

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * To delete member when member chooses exit from group.
	 * 
	 * @param cashewId
	 * @param serverGroupId
	 */
	public void deleteMember(final String cashewId, final String serverGroupId) {

		// Sends a remove request (operation 3) carrying only the leaving member, then polls the
		// stored group on a worker thread until its member count drops below the count before the
		// request. Requires a network, non-empty ids and a stored group with a local id of 0 or
		// more.
		try {

			if (!CashewnutApplication.isNetworkConnected()) {

				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.sender_network_unavailable));

			} else { // Proceed only when network is available.

				if (cashewId == null || cashewId.equals("") || serverGroupId == null
						|| serverGroupId.trim().equalsIgnoreCase("")) {

					return;

				}

				// Get Stored groups.

				final GroupModel storedGModel = DBGroupsMapper.getInstance()
						.getGroup(serverGroupId, true);

				if (storedGModel == null || storedGModel.getGroupId() < 0) {

					return;

				}

				// Member count before the request; the poll compares against it.
				final int size = storedGModel.getMembers().length();

				JSONArray members = new JSONArray();

				members.put(cashewId);

				final GroupModel gModel = new GroupModel();

				gModel.setGroupId(storedGModel.getGroupId());

				gModel.setServerGroupId(serverGroupId);

				gModel.setMembers(members);

				gModel.setOperation(3);

				// The send and the wait run on a worker thread; the toast is posted to the UI
				// thread.
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {

							SenderHandler.getInstance().sendGroup(gModel);

							boolean isChanged = false;

							// Poll the stored group until the member count
							// drops or the retries run out.

							int count = 0;
							
							// Each pass sleeps 2 seconds; count rises from 0 to 5 and the pass
							// that finds 5 ends the loop, so at most 6 polls, about 12 seconds,
							// and no toast if the count never drops.
							while(true){

								Thread.sleep(2000);

								// Re-read by the local group id so each pass sees the members as
								// currently stored.
								GroupModel updatedGModel = DBGroupsMapper
										.getInstance().getGroup(
												"" + storedGModel.getGroupId(),
												false);

								if (updatedGModel.getServerGroupId() != null
										&& !updatedGModel.getServerGroupId()
												.equals("")) {

									if (updatedGModel.getMembers().length() < size) {

										isChanged = true;

									} else {

										isChanged = false;

									}

									if (isChanged) {

										runOnUiThread(new Runnable() { @Override public void run() {
										CashewnutApplication
												.showShortToast(
														getApplicationContext(),
														getString(R.string.member_deleted_successfully));
										}});

										break;
									}

								}

								if (isChanged) {

									break;
								}

								if (count < 5) {

									count++;

								} else {

									break;
								}

							}

						} catch (Exception e) {

							e.printStackTrace();

						}

					}

				}).start();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Matches the chosen item by comparing its title with the same string resources used in
	 * onCreateContextMenu, so both places must use identical strings. Delete group and delete
	 * messages both go through confirmDelete, the first with the group id so the group record goes
	 * too; unmatched titles return false.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();

		if (getString(R.string.conversation_groupinfo).equals(item.getTitle())) {

			groupInfo(info);

		} else if (getString(R.string.conversation_exitfromgroup).equals(item.getTitle())) {

			HeaderModel selectedItem = conversationList
					.get(info.position).getLatestMessage();
			
			deleteMember(cashewnutId, selectedItem.getGroupId());

		} else if (getString(R.string.conversation_delete_group).equals(item.getTitle())) {

			HeaderModel selectedItem = conversationList
					.get(info.position).getLatestMessage();
			
			confirmDelete(info.position, selectedItem.getGroupId());

		} else if (getString(R.string.conversation_contactinfo).equals(item.getTitle())) {

			try {

				// Opens the profile screen with the sender and the recipient ids of the row's
				// latest header.
				HeaderModel model = conversationList
						.get(info.position).getLatestMessage();
				DBRecipientMapper recipientMapper = DBRecipientMapper
						.getInstance();
				Vector recipientList = recipientMapper
						.getReceipientsModelByHeaderId(model
								.getLocalHeaderId());
				ArrayList<String> receipients = new ArrayList<String>();

				for (int i = 0; i < recipientList.size(); i++) {

					RecipientModel recipient = (RecipientModel) recipientList
							.elementAt(i);

					receipients.add(recipient.getRecepientCashewnutId());

				}

				Intent intent = new Intent(this, ProfileActivity.class);

				intent.putExtra("from", model.getMessageFrom());
				intent.putExtra("to", receipients);

				startActivityForResult(intent, 101);

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		else if (getString(R.string.conversation_delete_messages).equals(item.getTitle())) {

			confirmDelete(info.position, "");

		}

		else {

			return false;

		}

		return true;

	}

	/**
	 * Opens the group profile for the row with its sender, recipient ids and group id.
	 */
	public void groupInfo(AdapterContextMenuInfo info) {

		try {

			HeaderModel model = conversationList
					.get(info.position).getLatestMessage();
			DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();
			Vector recipientList = recipientMapper
					.getReceipientsModelByHeaderId(model.getLocalHeaderId());
			ArrayList<String> receipients = new ArrayList<String>();

			for (int i = 0; i < recipientList.size(); i++) {

				RecipientModel recipient = (RecipientModel) recipientList
						.elementAt(i);

				receipients.add(recipient.getRecepientCashewnutId());

			}

			Intent intent = new Intent(this, GroupProfileActivity.class);

			intent.putExtra("from", model.getMessageFrom());
			intent.putExtra("to", receipients);
			intent.putExtra("groupId", model.getGroupId());

			startActivityForResult(intent, 101);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		context = this;
		currentActivity = this;

		// Each resume hides the title spinner, reloads the newest page and updates the request
		// badge; the reload is skipped while the first load still runs.
		progressList(MessageModel.ACTION_INPROGRESS);

		refresh("");

		setRequestCount();

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}

	/**
	 * To check if the message is group message or normal one.
	 * 
	 * @param groupId
	 * @return
	 */
	public boolean isGroupMessage(String groupId) {
		// A header belongs to a group exactly when its group id is non-null and non-empty.
		if (groupId != null && !groupId.equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * Decrypts the message body and shortens it to 20 characters for the list
	 * preview.
	 * 
	 * @return decrypted body.
	 */
	public String decryptBody(HeaderModel model) {

		Key key = null;

		String body = "";

		try {

			if (isGroupMessage(model.getGroupId())) {
				// To get shared key for group message.
				key = CashewnutMessageCrypter.getMessageKey(
						model.getHeaderVersion(), model.getMessageFrom(),
						model.getSubject(), null, model.getGroupId().trim());
			} else {
				// Non-group headers derive their key from this header's recipient list, with an
				// empty group id.
				DBRecipientMapper recipientMapper = DBRecipientMapper
						.getInstance();
				Vector<RecipientModel> recipientList = recipientMapper
						.getReceipientsModelByHeaderId(model
								.getLocalHeaderId());
				key = CashewnutMessageCrypter.getMessageKey(
						model.getHeaderVersion(), model.getMessageFrom(),
						model.getSubject(), recipientList, "");
			}

			BodyStore bodyMapper = new BodyStore();
			String beforeBodyDecrypt = bodyMapper.getBody(model
					.getLocalHeaderId());

			try {

				// A missing key or a failed decrypt shows the please-update text instead of the
				// body.
				if (key != null) {

					body = new CashewnutMessageCrypter().decryptFromBase64(
							beforeBodyDecrypt, key);

				} else {

					body = "" + getString(R.string.please_update_latest_release);
				}

			} catch (Exception e) {

				body = "" + getString(R.string.please_update_latest_release);

			}

			// Example: a 25-character body becomes its first 20 characters plus "..", 22 in all;
			// 20 or fewer are kept whole. filter searches this preview, so text past 20 characters
			// is not matched.
			if (body != null && body.length() > 20) {

				body = body.substring(0, 20) + "..";

			}

		} catch (Exception e) {

			// If reading the key or the stored body throws, the result is "" or whatever was set
			// before the failure.
			e.printStackTrace();

		}

		return body;

	}

	/**
	 * Adapter for the conversation list.
	 * 
	 * 
	 */
	public class ConversationListAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater vi;
		/**
		 * The adapter's own copy of the account id, read when it is built; it decides whether a
		 * header is drawn as incoming or sent.
		 */
		String cashewnutId = "";

		/**
		 * Row views cached on the row's tag, so a recycled row skips findViewById and the font
		 * setup.
		 */
		private class ViewHolder {
			ImageView icon, priority, restricted, acknowledge, expiry,
					sentStatus, attachment;
			TextView name, message, timeView;
			TextView count;

		}

		/**
		 * The same object as conversationList, so filter's clear and add change the activity's
		 * list itself; searchSnapshot keeps the full copy meanwhile.
		 */
		private ArrayList<ConversationPrimer> list = null;

		public ConversationListAdapter(Activity activity) {

			this.activity = activity;

			list = conversationList;

			vi = LayoutInflater.from(activity);

			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();

			AccountsModel accountsModel = accountsMapper.getAccount();

			cashewnutId = accountsModel.getCashewnutId();

		}

		@Override
		public int getCount() {
			// Counts conversationList, the same list filtering edits.
			return conversationList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; callers read conversationList instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reused by the row builders for the bold name; each call replaces it, so it carries
		 * nothing between rows.
		 */
		SpannableString spanString = null;

		DBContactsMapper profileMapper = DBContactsMapper.getInstance();

		DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();

		/**
		 * Picks a builder by header type: group events and date rows share setMiddleMessageView,
		 * regular messages split on whether this account sent them, welcome messages have their
		 * own. For any other type the row is returned as inflated or recycled, without rebinding.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationPrimer premier = conversationList
					.get(position);
			HeaderModel model = premier.getLatestMessage();

			ViewHolder holder;
			if (convertView == null) {

				convertView = vi.inflate(R.layout.list_item, null);

				holder = new ViewHolder();

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.message = (TextView) convertView
						.findViewById(R.id.message);
				holder.priority = (ImageView) convertView
						.findViewById(R.id.priority);
				holder.restricted = (ImageView) convertView
						.findViewById(R.id.restricted);
				holder.acknowledge = (ImageView) convertView
						.findViewById(R.id.acknowledge);
				holder.expiry = (ImageView) convertView
						.findViewById(R.id.expiry);
				holder.attachment = (ImageView) convertView
						.findViewById(R.id.attachment);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.date);
				holder.sentStatus = (ImageView) convertView
						.findViewById(R.id.sentStatus);

				holder.name.setTypeface(CashewnutApplication.setRobotoFont());
				holder.message.setTypeface(CashewnutApplication
						.setRobotoFont());
				holder.count.setTypeface(CashewnutApplication.setRobotoFont());
				holder.timeView.setTypeface(CashewnutApplication
						.setRobotoFont());

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			// Bind the data to the row according to the message type.

			if (model.getMessageType() == MessageModel.LOCAL_MESSAGE_TYPE_GROUP
					|| model.getMessageType() == MessageModel.MESSAGE_TYPE_DATE) {

				convertView = setMiddleMessageView(model, holder, convertView,
						premier.getUnReadCount());
			}

			else if (model.getMessageType() == MessageModel.MESSAGE_TYPE_CASHEWNUT) {

				// Incoming versus sent depends only on whether the sender equals the adapter's
				// account id.
				if (!model.getMessageFrom().equals(cashewnutId)) {

					convertView = getInMessageView(model, holder, convertView,
							premier.getUnReadCount());

				} else {
					convertView = getSentMessageView(model, holder, convertView);
				}

			} else if (model.getMessageType() == MessageModel.MESSAGE_TYPE_WELCOME) {

				convertView = welComeMessageView(model, holder, convertView,
						premier.getUnReadCount());

			}

			return convertView;

		}

		/**
		 * Hides every status icon, then shows the group name, group icon, unread count and time;
		 * the text is the event description for group events with a priority of 0 or more and the
		 * subject otherwise. The null recipient list relies on the header having a group id;
		 * errors are printed and the row is returned as far as it was bound.
		 */
		private View setMiddleMessageView(HeaderModel model, ViewHolder holder,
				View convertView, int unReadCount) {

			try {

				String recpDisplayString = "";

				String body = "";
				long creationTime = 0;

				creationTime = model.getCreationTime();

				holder.acknowledge.setVisibility(View.GONE);
				holder.attachment.setVisibility(View.GONE);
				holder.expiry.setVisibility(View.GONE);
				holder.restricted.setVisibility(View.GONE);
				holder.priority.setVisibility(View.GONE);
				holder.sentStatus.setVisibility(View.GONE);

				if (model.getPriority() > -1
						&& model.getMessageType() == MessageModel.LOCAL_MESSAGE_TYPE_GROUP) {

					body = getGroupMessage(model, body);

				} else {

					body = model.getSubject();

				}

				String from = "";
				recpDisplayString = getRecpDisplayString(null, from,
						model.getGroupId());

				// The bitmap is cleared before the background is set so a photo left on a recycled
				// row does not cover the group icon.
				holder.icon.setImageBitmap(null);
				holder.icon.setBackgroundResource(R.drawable.ic_group);

				if (unReadCount > 0) {

					holder.count.setText(unReadCount + "");
					holder.count.setVisibility(View.VISIBLE);
				} else {
					holder.count.setVisibility(View.GONE);
				}

				holder.timeView.setText(getTimeString(model, creationTime));

				holder.name.setText(recpDisplayString);

				holder.message.setText(body);
			} catch (Exception e) {

				e.printStackTrace();

			}

			return convertView;
		}

		/**
		 * Turns a group event into text, using priority as the event code and the subject as its
		 * data: 0 created, 2 members added (subject is a JSON array of ids), 3 member removed, 5
		 * renamed to the subject, 4 admin changed to the contact whose id is the subject. Other
		 * codes return the body passed in.
		 */
		private String getGroupMessage(HeaderModel model, String body)
				throws JSONException {

			if (model.getPriority() == 0) {

				body = "" + getString(R.string.group_created);

			} else if (model.getPriority() == 2) {

				String titleString = "";

				JSONArray members = new JSONArray(model.getSubject());

				// Names are joined with ", ", falling back to the raw id; e.g. ["a1","b2"] with
				// only a1 named Ann gives "Ann, b2" followed by the plural wording.
				for (int i = 0; i < members.length(); i++) {

					String id = members.get(i) + "";

					ContactsModel contactsModel = profileMapper.getContact(id);

					if (titleString.length() > 0) {
						titleString = titleString + ", ";
					}

					if (contactsModel.getFirstName() != null
							&& !contactsModel.getFirstName().equals("")) {
						titleString = titleString + contactsModel.getFirstName();
					} else {

						titleString = titleString + id;
					}

				}

				// More than one id picks the plural wording, exactly one the singular; an empty
				// array gives an empty name before the singular text.
				if (members.length() > 1) {

					body = titleString + " " + getString(R.string.are_added_to_group);

				} else {

					body = titleString +" " +getString(R.string.added_to_group);
				}

			} else if (model.getPriority() == 3) {
				String titleString = "";
				JSONArray members = new JSONArray(model.getSubject());

				// Only the first removed member is named.
				if (members.length() > 0) {

					String id = members.get(0) + "";

					ContactsModel contactsModel = profileMapper.getContact(id);

					if (contactsModel.getFirstName() != null
							&& !contactsModel.getFirstName().equals("")) {
						titleString = contactsModel.getFirstName();
					} else {

						titleString = id;
					}

				}

				body = titleString + " " + getString(R.string.moved_out_of_this_group);

			} else if (model.getPriority() == 5) {

				body = getString(R.string.group_name_changed_to) + " \""
						+ model.getSubject() + "\"";

			} else if (model.getPriority() == 4) {

				DBContactsMapper profileMapper = DBContactsMapper.getInstance();

				String titleString = "";

				String id = model.getSubject() + "";

				ContactsModel contactsModel = profileMapper.getContact(id);

				if (contactsModel.getFirstName() != null
						&& !contactsModel.getFirstName().equals("")) {
					titleString = titleString + contactsModel.getFirstName();
				} else {

					titleString = titleString + id;
				}

				body = getString(R.string.group_admin_changed_to) + " \"" + titleString
						+ "\"";

			}
			return body;
		}

		/**
		 * Welcome rows show the names in bold, the user icon, the stored body and the time; the
		 * status icons are not touched.
		 */
		private View welComeMessageView(HeaderModel model, ViewHolder holder,
				View convertView, int unReadCount) {

			int localId = model.getLocalHeaderId();

			String from = model.getMessageFrom();

			Vector<RecipientModel> recipientList = recipientMapper
					.getReceipientsModelByHeaderId(localId);

			String recpDisplayString = getRecpDisplayString(recipientList,
					from, "");
			String body = model.getBody();
			long creationTime = model.getCreationTime();
			holder.icon.setImageBitmap(null);
			holder.icon.setBackgroundResource(R.drawable.ic_user);
			// The trailing space is part of the bold span.
			spanString = new SpannableString(recpDisplayString + " ");

			if (unReadCount > 0) {

				holder.count.setText(unReadCount + "");
				holder.count.setVisibility(View.VISIBLE);
			} else {
				holder.count.setVisibility(View.GONE);
			}

			spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					0, spanString.length(), 0);
			holder.name.setText(spanString);

			holder.message.setText(body);
			holder.timeView.setText(getTimeString(model, creationTime));

			return convertView;
		}

		/**
		 * To view the incoming message in the conversation view adapter.
		 * 
		 * @param model
		 *            - current HeaderModel.
		 * @param holder
		 * @param convertView
		 * @return conversation view
		 */
		private View getInMessageView(HeaderModel model, ViewHolder holder,
				View convertView, int unReadCount) {

			int localId = model.getLocalHeaderId();
			int recpAckStatus = -1;   
			String recpDisplayString = "";

			String from = model.getMessageFrom();

			Vector<RecipientModel> recipientList = recipientMapper
					.getReceipientsModelByHeaderId(localId);

			// Finds this account's own recipient entry to read whether it has acknowledged;
			// recpAckStatus stays -1 when the account is not among the recipients.
			for (int i = 0; i < recipientList.size(); i++) {

				RecipientModel recipient = recipientList.elementAt(i);

				if (cashewnutId.equals(recipient.getRecepientCashewnutId())) {

					recpAckStatus = recipient.getReceipientAck();
					recipient.getReceipientReadStatus();

				}

			}

			// Group messages are titled with the group name; others with the sender, or the
			// recipient list when there are several.
			if (isGroupMessage(model.getGroupId())) {

				recpDisplayString = getRecpDisplayString(null, "",
						model.getGroupId());

			} else {
				recpDisplayString = getRecpDisplayString(recipientList, from,
						"");
			}

			String body = model.getBody();
			long creationTime = model.getCreationTime();
			int priority = model.getPriority();
			int restricted = model.getRestricted();
			int senderAck = model.getMessageAck();
			int senderExpirymins = model.getExpiry();
			boolean isSelfMessage = false;
			ContactsModel contactsModel = null;

			if (cashewnutId.equals(from)) {
				isSelfMessage = true;
			}

			// Only a single-recipient message looks up a photo, by the sender's phone; several
			// recipients or a group get the group icon further down.
			if (recipientList.size() == 1) {

				contactsModel = profileMapper.getContact(from);

				if (contactsModel != null) {
					String phoneNumber = contactsModel.getPhone() == null ? null
							: contactsModel.getPhone().trim();

					if (phoneNumber != null && !phoneNumber.equals("")) {

						ContactPhotoHandler contact = new ContactPhotoHandler();
						contact.getUserImage(activity, phoneNumber, holder.icon);

					} else {
						holder.icon.setImageBitmap(null);
						holder.icon.setBackgroundResource(R.drawable.ic_user);
					}

				}

			}

			spanString = new SpannableString(recpDisplayString + " ");

			try {

				// More than 2 body parts marks an attachment; with empty text the preview names
				// the first attachment's type: AUDIO, IMAGE, VIDEO or (Attachment). A message with
				// no stored attachment ends in the catch and keeps its empty body.
				int totalparts = model.getNumberOfBodyparts();

				// dummy body required when message contains only attachments.

				if (totalparts > 2) {

					if (body == null || body.trim().equals("")) {

						AttachmentModel attachmentModel = getAttachment(model);
						String contentType = attachmentModel
								.getAttachmentType();

						if (ContentType.isAudioType(contentType)) {

							body = "AUDIO";

						} else if (ContentType.isImageType(contentType)) {

							body = "IMAGE";

						} else if (ContentType.isSupportedVideoType(contentType)) {

							body = "VIDEO";

						} else {

							body = "(Attachment)";

						}

					}

				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			if (recipientList.size() > 1 || isGroupMessage(model.getGroupId())) {
				holder.icon.setImageBitmap(null);
				holder.icon.setBackgroundResource(R.drawable.ic_group);
			}

			if (unReadCount > 0) {

				holder.count.setText("" + unReadCount);
				holder.count.setVisibility(View.VISIBLE);
			} else {
				holder.count.setVisibility(View.GONE);
			}

			spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					0,  spanString.length(), 0);

			holder.name.setText(spanString);

			// When the sender asked for acknowledgement, ACK_MESSAGE replaces the text until this
			// account acknowledges; the account's own messages are never masked.
			if (senderAck == 1
					&& recpAckStatus == 0 && !isSelfMessage) {
				holder.message.setText(MessageControlParameters.ACK_MESSAGE);
			} else {

				holder.message.setText(body);

			}

			// Only restricted value 3 shows the restricted icon; the expiry icon shows for any
			// expiry of 0 minutes or more.
			if (restricted == 3) {
				holder.restricted.setVisibility(View.VISIBLE);
			} else {
				holder.restricted.setVisibility(View.GONE);
			}

			// The lock shows open once this account has acknowledged, closed before that.
			if (senderAck == 1) {

				if (recpAckStatus == 1) {
					holder.acknowledge.setImageResource(R.drawable.unlock);
				} else {
					holder.acknowledge
							.setImageResource(R.drawable.ic_action_lock_closed);
				}
				holder.acknowledge.setVisibility(View.VISIBLE);
			} else {

				holder.acknowledge.setVisibility(View.GONE);
			}

			if (senderExpirymins > -1) {
				holder.expiry.setVisibility(View.VISIBLE);
			} else {
				holder.expiry.setVisibility(View.GONE);
			}

			if (model.getNumberOfBodyparts() > 2) {
				holder.attachment.setVisibility(View.VISIBLE);
			} else {
				holder.attachment.setVisibility(View.GONE);
			}
			holder.sentStatus.setVisibility(View.GONE);

			setPriority(holder, priority);

			holder.timeView.setText(getTimeString(model, creationTime));

			return convertView;
		}

		/**
		 * Builds the row title: the group name when groupId is set; otherwise all recipients when
		 * there are several or no sender is given; otherwise the sender's name. Unnamed contacts
		 * show their id. A null recipientList is valid only with a non-empty groupId.
		 */
		private String getRecpDisplayString(
				Vector<RecipientModel> recipientList, String from, String groupId) {
			StringBuffer recpDisplayString = new StringBuffer();

			if (groupId == null || groupId.trim().equals("")) {

				if (recipientList.size() > 1 || from.trim().equals("")) {

					// Example: recipients Ann and an unnamed b1 give "Ann, b1"; a single sender
					// titles as "Ann " with a trailing space.
					for (int i = 0; i < recipientList.size(); i++) {
						RecipientModel recipient = recipientList.elementAt(i);

						String recpentName = profileMapper.getContact(
								recipient.getRecepientCashewnutId())
								.getFirstName();
						String recpCashewId = recipient.getRecepientCashewnutId();
						if (i > 0) {
							recpDisplayString.append(", ");
						}

						if (recpentName != null && !recpentName.trim().equals("")) {
							recpDisplayString.append(recpentName.trim());
						} else {
							recpDisplayString.append(recpCashewId);
						}
					}

				} else {
					String recpentName = profileMapper.getContact(from).getFirstName();

					if (recpentName != null && !recpentName.trim().equals("")) {
						recpDisplayString.append(recpentName + " ");
					} else {
						recpDisplayString.append(from + " ");
					}

				}

			} else {

				DBGroupsMapper groupMapper = DBGroupsMapper.getInstance();

				GroupModel gModel = groupMapper.getGroup(groupId, true);

				recpDisplayString.append(gModel.getGroupName());

			}

			return recpDisplayString.toString();

		}

		/**
		 * Returns the first attachment of the message, or null if it has none.
		 * 
		 * @param model
		 *            HeaderModel to get localHeaderId from.
		 * @return AttachmentModel
		 */
		private AttachmentModel getAttachment(HeaderModel model) {

			AttachmentStore attachmentStore = new AttachmentStore();

			int headerId = model.getLocalHeaderId();
			Vector attachmentModelVector = attachmentStore
					.getAttachmentsByHeaderLocalId(headerId);

			AttachmentModel attachmentModel = null;

			if (attachmentModelVector.size() > 0) {

				// The vector holds local attachment ids, so the first is cast to Integer and then
				// loaded in full.
				int localid = (Integer) attachmentModelVector.elementAt(0);

				attachmentModel = attachmentStore
						.getAttachmentByAttachmentLocalId(localid);

			}
			return attachmentModel;
		}

		/**
		 * Sent rows: title from the group or recipients, a tick once every part is sent, a
		 * delivery icon when the only recipient has read it, and a lock summing up every
		 * recipient's acknowledgement. The unread count is always hidden.
		 */
		private View getSentMessageView(HeaderModel model, ViewHolder holder,
				View convertView) {
			// to show names of the receipients.
			String recpDisplayString = "";
			DBContactsMapper profileMapper = DBContactsMapper.getInstance();

			int localId = model.getLocalHeaderId();

			String body = model.getBody();
			long creationTime = model.getCreationTime();
			int priority = model.getPriority();
			int restricted = model.getRestricted();
			int senderAck = model.getMessageAck();
			int senderExpirymins = model.getExpiry();
			int sendParts = model.getSendParts();
			int totalParts = model.getNumberOfBodyparts();

			String phoneNumber = "";

			DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();

			Vector<RecipientModel> recipientList = recipientMapper
					.getReceipientsModelByHeaderId(localId);
			int allAcknowledged = 0;

			// phoneNumber ends as the last recipient's phone, used below only when there is
			// exactly one recipient; allAcknowledged counts recipients with ack 1, and only when
			// the sender asked for acknowledgement.
			for (int i = 0; i < recipientList.size(); i++) {
				RecipientModel recipient = recipientList.elementAt(i);

				ContactsModel contactsModel = profileMapper.getContact(recipient
						.getRecepientCashewnutId());

				phoneNumber = contactsModel.getPhone();

				if ((senderAck == 1)
						&& (recipient.getReceipientAck() == 1))
					allAcknowledged++;

			}

			if (isGroupMessage(model.getGroupId())) {

				recpDisplayString = getRecpDisplayString(null, "",
						model.getGroupId());

			} else {

				recpDisplayString = getRecpDisplayString(recipientList, "", "");

			}

			if (recipientList.size() == 1) {

				if (phoneNumber != null && phoneNumber.trim().length() > 0) {
					ContactPhotoHandler contact = new ContactPhotoHandler();
					contact.getUserImage(activity, phoneNumber, holder.icon);
				} else {
					holder.icon.setImageBitmap(null);
					holder.icon.setBackgroundResource(R.drawable.ic_user);
				}
			} 

			spanString = new SpannableString(recpDisplayString + " ");
			spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					0, spanString.length(), 0);
			holder.name.setText(spanString);
			
			if (recipientList.size() > 1 || isGroupMessage(model.getGroupId())) {
				holder.icon.setImageBitmap(null);
				holder.icon.setBackgroundResource(R.drawable.ic_group);
			}

			holder.sentStatus.setVisibility(View.GONE);

			// All parts sent means totalParts equals sendParts; e.g. 3 of 3 shows the tick, 2 of 3
			// shows nothing.
			if (totalParts - sendParts == 0) {
				holder.sentStatus.setVisibility(View.VISIBLE);

				holder.sentStatus.setImageResource(R.drawable.ic_action_tick);

				if (recipientList.size() == 1) {

					RecipientModel recipientModel = recipientList
							.elementAt(0);

					if (recipientModel.getReceipientReadStatus() == 1) {

						holder.sentStatus
								.setImageResource(R.drawable.ic_action_delivery_white);
					}
				}
			}

			try {

				int attachments = model.getNumberOfBodyparts();

				// dummy body required when message contains only attachments.

				if (attachments > 2) {

					if (body == null || body.trim().equals("")) {

						AttachmentModel attachmentModel = getAttachment(model);

						String contentType = attachmentModel
								.getAttachmentType();

						if (ContentType.isAudioType(contentType)) {

							body = "AUDIO";

						} else if (ContentType.isImageType(contentType)) {

							body = "IMAGE";

						} else if (ContentType.isSupportedVideoType(contentType)) {

							body = "VIDEO";

						} else {

							body = "(Attachment)";

						}

					}

				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			holder.message.setText(body);

			if (restricted == 3) {
				holder.restricted.setVisibility(View.VISIBLE);
			} else {
				holder.restricted.setVisibility(View.GONE);
			}

			// A group with no stored recipients stays closed; all recipients acknowledged opens
			// it; several recipients with some acknowledged show the star lock, with none closed;
			// one recipient not yet acknowledged stays closed. Example: 3 recipients with 1
			// acknowledged give the star lock. With no recipients and no group, 0 equals 0 and it
			// shows open.
			if (senderAck == 1) {

				if (isGroupMessage(model.getGroupId())
						&& recipientList.size() == 0) {

					holder.acknowledge
					.setImageResource(R.drawable.ic_action_lock_closed);
					
				}
				else if (recipientList.size() == allAcknowledged) {

					holder.acknowledge.setImageResource(R.drawable.unlock);

				} else if (recipientList.size() > 1) {

					if (allAcknowledged == 0) {
						holder.acknowledge
								.setImageResource(R.drawable.ic_action_lock_closed);
					} else if (allAcknowledged > 0) {
						holder.acknowledge
								.setImageResource(R.drawable.ic_action_starlock);

					}
				} else {
					holder.acknowledge
							.setImageResource(R.drawable.ic_action_lock_closed);

				}

				holder.acknowledge.setVisibility(View.VISIBLE);

			} else {

				holder.acknowledge.setVisibility(View.GONE);

			}

			if (senderExpirymins > -1) {
				holder.expiry.setVisibility(View.VISIBLE);
			} else {
				holder.expiry.setVisibility(View.GONE);
			}

			if (model.getNumberOfBodyparts() > 2) {
				holder.attachment.setVisibility(View.VISIBLE);
			} else {
				holder.attachment.setVisibility(View.GONE);
			}

			holder.count.setVisibility(View.GONE);
			setPriority(holder, priority);

			holder.timeView.setText(getTimeString(model, creationTime));

			return convertView;
		}

		/**
		 * To check if the message is group message or normal one.
		 * 
		 * @param groupId
		 * @return
		 */
		public boolean isGroupMessage(String groupId) {
			if (groupId != null && !groupId.equals("")) {
				return true;
			}

			return false;
		}

		/**
		 * Priority 0 is red, 1 yellow, 2 green; 3 and any other value gray.
		 */
		public void setPriority(ViewHolder viewHolder, int priority) {
			switch (priority) {
			case 0:
				viewHolder.priority.setImageResource(R.drawable.priority_red);
				break;
			case 1:
				viewHolder.priority.setImageResource(R.drawable.priority_yellow);
				break;
			case 2:
				viewHolder.priority.setImageResource(R.drawable.priority_green);
				break;
			case 3:
				viewHolder.priority.setImageResource(R.drawable.priority_gray);
				break;
			default:
				viewHolder.priority.setImageResource(R.drawable.priority_gray);
				break;
			}
		}

		/**
		 * Headers after today's local midnight show the time (hh:mm a), those from another year
		 * the full date (dd MMM yyyy), the rest day and month (dd MMM); e.g. yesterday evening in
		 * the same year shows as dd MMM. The formatters use the default locale.
		 */
		public String getTimeString(HeaderModel model, long creationTime) {

			SimpleDateFormat formatter1 = new SimpleDateFormat("hh:mm a");
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
			SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy");
			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			long todayMillis = calendar.getTime().getTime();

			Calendar c = Calendar.getInstance();

			c.setTimeInMillis(creationTime);

			if (todayMillis < creationTime) {
				return formatter1.format(creationTime);
			} else if (c.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
				return formatter2.format(creationTime);
			} else {
				return formatter.format(creationTime);
			}
		}

		// Filters the list by recipient, sender or subject.
		public void filter(ArrayList<ConversationPrimer> snapshot,
				String charText) {
			// Needs the snapshot taken when search expanded; without one it does nothing. A
			// non-empty query rebuilds the shared list with snapshot rows whose first recipient's
			// name (plus " (Group)" when there are several), subject or sender name contains the
			// query; an empty query restores the whole snapshot.
			try {

				if (snapshot != null) {

					charText = charText.toLowerCase(Locale.getDefault());

					if (charText.trim().length() > 0) {

						list.clear();

						for (ConversationPrimer wp : snapshot) {

							HeaderModel model = wp.getLatestMessage();

							int localId = model.getLocalHeaderId();

							StringBuffer receipients = new StringBuffer("");

							String from;

							from = model.getMessageFrom();

							ContactsModel contactsModel = profileMapper
									.getContact(from);
							if (contactsModel.getFirstName() != null
									&& !contactsModel.getFirstName().equals(""))
								from = contactsModel.getFirstName();

							String subject = model.getSubject();

							Vector<RecipientModel> recipientList = recipientMapper
									.getReceipientsModelByHeaderId(localId);

							// Only the first recipient is matched.
							if (recipientList.size() > 0) {
								RecipientModel recipient = recipientList
										.elementAt(0);

								contactsModel = profileMapper.getContact(recipient
										.getRecepientCashewnutId());
								if (contactsModel.getFirstName() != null
										&& !contactsModel.getFirstName().trim()
												.equals("")) {
									receipients.append(contactsModel
											.getFirstName());
								} else {

									receipients.append(recipient
											.getRecepientCashewnutId());

								}

								if (recipientList.size() > 1) {
									receipients.append(" (Group)");
								}

							}

							// Headers with no real subject are matched on their decrypted preview
							// instead, at most 20 characters plus "..". "no subject" is compared
							// ignoring case.
							if (subject == null
									|| subject.equalsIgnoreCase("no subject")
									|| subject.trim().equals("")) {

								try {

									subject = decryptBody(model);

								} catch (Exception e) {

									e.printStackTrace();

								}

							}

							// Matching ignores case in the default locale; e.g. query "ann"
							// matches a sender named Ann.
							if (receipients.toString()
									.toLowerCase(Locale.getDefault())
									.contains(charText)
									|| subject.toLowerCase(Locale.getDefault())
											.contains(charText)
									|| from.toLowerCase(Locale.getDefault())
											.contains(charText)) {

								list.add(wp);

							}

						}

					} else {
						list.clear();
						list.addAll(snapshot);
					}

					notifyDataSetChanged();

				}

			} catch (Exception e) {

				e.printStackTrace();

			}
		}

	}

	/**
	 * Orders the conversations by their start time, latest first.
	 * 
	 */
	public class MessageTimeComparator implements Comparator<ConversationPrimer> {

		/**
		 * Sorts newest first: diff is the second start date minus the first. Example: starts 200
		 * and 100 give diff -100, so the row at 200 comes first. Returning only the sign avoids
		 * casting a long difference to int.
		 */
		@SuppressLint("UseValueOf")
		@Override
		public int compare(ConversationPrimer messageModel1, ConversationPrimer messageModel2) {

			long diff = messageModel2.getStartDate() - messageModel1.getStartDate();

			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);

		}

	}

	/**
	 * Worker that drains detailQueue on its own thread one header at a time: contact details for
	 * its people, then group details, then the header leaves the queue. The thread ends when the
	 * queue is empty and sendData starts a new one for the next header.
	 */
	class ReceipientDetails implements Runnable {

		private String threadName;
		private Thread thread;

		public ReceipientDetails(String name) {

			this.threadName = name;

		}

		public void sendData(HeaderModel model) {

			// A header the queue already contains is not added twice.
			if (model != null && !detailQueue.contains(model)) {

				detailQueue.add(model);

			}

			// A new thread starts when none exists or the last one has finished; a running thread
			// picks up the new entry itself.
			if (this.thread == null) {

				this.thread = new Thread(this, this.threadName);

				this.thread.start();
			} else {

				if (!this.thread.isAlive()) {

					this.thread = new Thread(this, this.threadName);

					this.thread.start();

				}
			}

		}

		@Override
		public void run() {

			try {

				while (true) {

					if (detailQueue.size() > 0) {

						try {

							setName(detailQueue.get(0));
							
							getGroupDetailsFromServer(detailQueue.get(0));

							// The header leaves only after both lookups, so get(0) in both calls
							// refers to the same entry.
							detailQueue.removeElementAt(0);

						} catch (Exception e) {

							// A header whose lookup fails is dropped too, so the queue still drains.
							detailQueue.removeElementAt(0);
						}

					} else {

						break;
					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

	}
	
	
	/**
	 * The single worker, created on the first getDetails call.
	 */
	ReceipientDetails clientReader = null;
	
	/**
	 * Loads the newest page of headers off the UI thread. The arguments are a thread id String and
	 * a Boolean; true also re-arms expiry timers and sends pending deletions first. Rows go to the
	 * UI thread one by one, and onPostExecute sorts, redraws, installs the paging scroll listener
	 * and clears isLoading.
	 */
	private class GetMessagesFromDBTask extends
			AsyncTask<Object, Void, Void> {

		String threadId = "";
		boolean isStartFrom = false;

		@Override
		protected void onPreExecute() {
			titleprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Object... ids) {

			isLoading = true;

			// The arguments must be exactly a String then a Boolean, or these casts fail.
			threadId = (String) ids[0];

			isStartFrom = (Boolean) ids[1];

			Cursor cursor;

			if (isStartFrom) {
				expiryHeadersAddtoExpiryVector();
				deleteHeadersSendtoServer();
			}

			DBHeaderMapper headerMapper = DBHeaderMapper.getInstance();

			// Always reads from OFFSET, so each refresh re-merges the newest page into the
			// existing rows rather than reloading every page.
			cursor = headerMapper.loadMoreLatestMessageHeadersByThreadId(
					OFFSET, LIMIT);

			if (cursor != null) {
				
				addMessage(cursor, threadId);

				// Resets the paging offset to this page's size, e.g. 20, so the next scroll load
				// continues after it.
				PRESENT_SIZE = cursor.getCount();

			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			Collections.sort(conversationList, new MessageTimeComparator());

			adapter.notifyDataSetChanged();

			isLoading = true;

			listView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

					// Example: with 20 rows, stopping with the last visible position at 19 or more
					// (count minus threshold 1) starts the next page, unless isDone is set.
					int threshold = 1;
					int count = listView.getCount();

					if (scrollState == SCROLL_STATE_IDLE) {

						if (listView.getLastVisiblePosition() >= count
								- threshold && !isDone) {


							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									try {

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {


											new LoadMoreDataTask()
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new Void[] {});
										} else {


											new LoadMoreDataTask()
													.execute(new Void[] {});
										}

									} catch (Exception e) {
									}

								}

							});

						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}

			});

			// An empty list after loading asks the server for a full sync when AMQP is in use.
			if (conversationList.size() < 1 && CashewnutApplication.isAmqp) {
				ReceiverHandler.getInstance().requestMsgSync(true);

			}

			// isLoading stays set while the listener and sync request are set up and clears only
			// here, after which refresh may run.
			isLoading = false;

			titleprogress.setVisibility(View.GONE);

		}

		/**
		 * Maps each cursor row to a HeaderModel by fixed column positions (0 to 18, then 20 and
		 * 21), skips rows whose delete status is 1 or more, and posts each remaining row to the UI
		 * thread. The cursor is closed at the end.
		 */
		private void addMessage(Cursor cursor, String threadId) {

			try {

				if (cursor.moveToFirst()) {
					do {
						HeaderModel model = new HeaderModel();

						model.setLocalHeaderId(cursor.getInt(0));
						model.setServerMessageId(cursor.getInt(1));
						model.setMessageFrom(cursor.getString(2));
						model.setMessageType(cursor.getInt(3));
						model.setMessageFolderType(cursor.getString(4));
						model.setPriority(cursor.getInt(5));
						model.setRestricted(cursor.getInt(6));
						model.setMessageAck(cursor.getInt(7));
						model.setExpiry(cursor.getInt(8));
						model.setExpiryStartTime(cursor.getLong(9));
						model.setScheduleStatus(cursor.getInt(10));
						model.setScheduleTime(cursor.getLong(11));
						model.setSubject(cursor.getString(12));
						model.setCreationTime(cursor.getLong(13));
						model.setLastUpdateTime(cursor.getLong(14));
						model.setSendParts(cursor.getInt(15));
						model.setNumberOfBodyparts(cursor.getInt(16));
						model.setDeleteStatus(cursor.getInt(17));
						model.setHeaderVersion(cursor.getString(18));
						model.setThreadId(cursor.getString(20));
						model.setGroupId(cursor.getString(21));

						if (model.getDeleteStatus() < 1) {

							// The 10 ms pause between posts spreads the UI-thread updates over the
							// load instead of queueing them all at once.
							processMessage(model, threadId, -1);

							// Add some delay in this section.

							Thread.sleep(10);

						}

					} while (cursor.moveToNext());

				}
				cursor.close();

			} catch (Exception e) {

				e.printStackTrace();

			}

		}
		
		
		/**
		 * Re-arms expiry timers: each header received from someone else, not deleted, with expiry
		 * minutes and an end time of 0 or more, has its local id and end time passed to
		 * ControlMessageOptions.setExpiry. A failure for one row is printed and the scan
		 * continues.
		 */
		public void expiryHeadersAddtoExpiryVector() {
			Cursor cursor = DBHeaderMapper.getInstance().getExpiryMessageHeaders(cashewnutId);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {

							int localId = cursor.getInt(0);
							String from = cursor.getString(2);
							int expriryMins = cursor.getInt(8);
							long expiryEndTime = cursor.getLong(9);
							int deleteStatus = cursor.getInt(17);

							if (deleteStatus < 1 && !from.equals(cashewnutId)
									&& expriryMins > -1 && expiryEndTime > -1) {
								// set expiry time to messages.
								try {
									ControlMessageOptions.setExpiry(localId, expiryEndTime);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} while (cursor.moveToNext());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		/**
		 * Collects the server id and box type of every header marked deleted, then sends them to
		 * the server in one call.
		 */
		public void deleteHeadersSendtoServer() {
			try {
				HashMap<Integer, String> deleteStatusIdsVector = new HashMap<Integer, String>();
			
				Cursor cursor = DBHeaderMapper.getInstance().getDeleteMessageHeaders();
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							do {

								// The map is keyed by server id, so a repeated id keeps the folder
								// of its last row.
								int serverMsgidId = cursor.getInt(1);

								String from = cursor.getString(2);
								int deleteStatus = cursor.getInt(17);
								String boxType = "";
								if (deleteStatus > 0) {

									if (!cashewnutId.equals(from)) {
										boxType = MessageModel.MESSAGE_FOLDER_TYPE_INBOX;
									} else {
										boxType = MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX;
									}

									deleteStatusIdsVector.put(serverMsgidId, boxType);
								}

							} while (cursor.moveToNext());
							// Nothing is sent when no row has a delete status above 0.
							if (deleteStatusIdsVector.size() > 0) {

								ControlMessageOptions.deleteMultipleMessageOnServer(deleteStatusIdsVector);
							}

						}

					} catch (Exception e) {

						e.printStackTrace();
					}
				}
				if (cursor != null) {

					cursor.close();
				}
			} catch (Exception e) {

				e.printStackTrace();

			}

		}
		

		/**
		 * Posts one header to the UI thread, where it is merged as a database row (recursive
		 * false) and the list is redrawn; objects of other types are ignored.
		 */
		public void processMessage(final Object object, final String threadId,
				int type) {
			// Insert to Conversation list
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (object instanceof HeaderModel) {

						HeaderModel model = (HeaderModel) object;

						addMessageToAdapter(model, threadId, false);

						adapter.notifyDataSetChanged();

					}

				}

			});
		}

		/**
		 * Loads the next page from PRESENT_SIZE; an empty or missing page sets isDone so scrolling
		 * stops loading. Nested in GetMessagesFromDBTask, it uses that task's addMessage and
		 * threadId.
		 */
		private class LoadMoreDataTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {

					DBHeaderMapper headerMapper = DBHeaderMapper.getInstance();
					Cursor cursor = headerMapper
							.loadMoreLatestMessageHeadersByThreadId(PRESENT_SIZE,
									LIMIT);

					if (cursor != null && cursor.getCount() > 0) {

						addMessage(cursor, threadId);

						// Example: offset 20 plus a page of 20 rows gives 40 for the next load.
						PRESENT_SIZE = PRESENT_SIZE + cursor.getCount();

					} else {

						isDone = true;

					}

				} catch (Exception e) {

					Log.e("Error", e.getMessage());

					e.printStackTrace();

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// Scrolls so the row that was last visible sits at the top of the list, with the
				// new rows below it.
				int position = listView.getLastVisiblePosition();

				listView.setSelectionFromTop(position, 0);

			}

		}

	}

	/**
	 * Reloads the app language whenever a configuration change is delivered to this activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CashewnutApplication.loadLanguage();
	}

}
