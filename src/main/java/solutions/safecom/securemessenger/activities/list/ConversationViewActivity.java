/*
 * Shows one conversation and lets the user reply, acknowledge, forward and open files. onCreate
 * reads the extras and resolves this account's id, then starts LoadMessagesTask. That task pages
 * stored headers newest first in the background, decrypts their bodies and marks received ones
 * read. onPostExecute merges each page into headers, and buildRows rebuilds conversationList with
 * date rows, which the adapter draws. isLoading and reloadPending serialize loads, so a reload
 * asked for by a send, a live update or a group change runs after the load in progress.
 * Acknowledgement and read state live in this account's recipient row, read through getOwnStatus
 * and written through setOwnStatus.
 */
package solutions.safecom.securemessenger.activities.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.ContactTabsActivity;
import solutions.safecom.securemessenger.attachments.ContentType;
import solutions.safecom.securemessenger.attachments.ViewVideo;
import solutions.safecom.securemessenger.crypto.CashewnutMessageCrypter;
import solutions.safecom.securemessenger.database.AttachmentStore;
import solutions.safecom.securemessenger.database.BodyStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.database.mappers.DBRecipientMapper;
import solutions.safecom.securemessenger.enc.Key;
import solutions.safecom.securemessenger.model.AttachmentModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.RecipientModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.sender.SenderHandler;
import solutions.safecom.securemessenger.util.ContactPhotoHandler;
import solutions.safecom.securemessenger.util.Helper;

/**
 * The messages of one conversation, oldest at the top, with a send box for replies. The thread is
 * given by the extras from, to, threadId and groupId ("" or absent for a direct chat); filePath,
 * mimeType, forwarded_message and forwarded_attchment fill the send box. Leaving returns RESULT_OK
 * with threadId.
 */
@SuppressLint("NewApi")
public class ConversationViewActivity extends CashewnutActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Page size. It is also the smallest reload, so a reload always fetches at least 20 headers.
	 */
	protected static final int LIMIT = 20;
	/**
	 * Request code for the profile screens; onActivityResult checks only the result code.
	 */
	private static final int PROFILE_ID = 101;
	/**
	 * Item ids of the row context menu.
	 */
	private static final int MENU_FORWARD = 1;
	private static final int MENU_ACKNOWLEDGE = 2;
	/** Flag values handed to SenderHandler.sendFlag. */
	public static final int FLAG_READ = 1;
	public static final int FLAG_ACK = 2;

	/**
	 * cashewnutId is this account's id. It stays "" if the account lookup in onCreate throws.
	 */
	String from = "", threadId = "", groupId = "", cashewnutId = "";
	ArrayList<String> to = new ArrayList<String>();
	/**
	 * Read from the "type" extra, -1 when absent, and only compared with MESSAGE_TYPE_WELCOME.
	 */
	int messageType = -1;
	/**
	 * filePath is the file waiting in the send box, "" for none; mimeType and forwarded_attchment
	 * only matter while it is set.
	 */
	String filePath = "", mimeType = "", msg = "", forwarded_attchment = "";

	private ListView listView;
	private EditText messageText;
	private TextView attachmentName;
	private LinearLayout sendLayout;

	/**
	 * Stored headers paged in so far, oldest first. The rows shown are these with a date row
	 * before the first message of each day.
	 */
	private ArrayList<HeaderModel> headers = new ArrayList<HeaderModel>();
	/**
	 * What the adapter draws and what click and menu positions index: headers with date rows
	 * inserted.
	 */
	private ArrayList<HeaderModel> conversationList = new ArrayList<HeaderModel>();
	ConversationViewAdapter adapter = null;

	/** Number of stored headers paged in, the offset of the next older page. */
	protected Integer PRESENT_SIZE = 0;
	/**
	 * Set when a page comes back shorter than asked, meaning no older headers remain to page in.
	 */
	private boolean isDone = false;
	/**
	 * True from onPreExecute to the end of onPostExecute; it blocks scroll paging and defers
	 * reloads.
	 */
	private boolean isLoading = false;
	/**
	 * Records a reload asked for while loading; onPostExecute runs it once the current load is
	 * done.
	 */
	private boolean reloadPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.conversation_view);

		listView = (ListView) findViewById(R.id.list);
		messageText = (EditText) findViewById(R.id.message_text);
		attachmentName = (TextView) findViewById(R.id.attachment_name);
		sendLayout = (LinearLayout) findViewById(R.id.send_layout);
		((Button) findViewById(R.id.send)).setOnClickListener(this);
		messageText.setTypeface(CashewnutApplication.setRobotoFont());

		// Must come after the findViewById calls, since readExtras writes into messageText and
		// attachmentName.
		readExtras(getIntent());

		try {
			cashewnutId = DBAccountsMapper.getInstance().getAccount()
					.getCashewnutId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The adapter reads conversationList directly, so it holds no data of its own.
		adapter = new ConversationViewAdapter(this);
		listView.setAdapter(adapter);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		// Long presses reach onCreateContextMenu with the adapter position of the row.
		registerForContextMenu(listView);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Older messages page in once the first row is visible and scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE
						&& listView.getFirstVisiblePosition() == 0 && !isDone
						&& !isLoading) {
					// PRESENT_SIZE is the offset into the stored thread, so this fetches the next
					// 20 older headers.
					new LoadMessagesTask(false).execute(PRESENT_SIZE, LIMIT);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		setTitleAndSendBar();
		// The first page: offset 0, the newest 20 headers.
		new LoadMessagesTask(true).execute(0, LIMIT);
	}

	/**
	 * groupId may be absent and "to" may come as an ArrayList or, from the notification, as a
	 * Vector, so both are read as a List.
	 */
	@SuppressWarnings("unchecked")
	private void readExtras(Intent intent) {
		from = notNull(intent.getStringExtra("from"));
		threadId = notNull(intent.getStringExtra("threadId"));
		// Trimmed so that a blank groupId counts as a direct chat in isGroupMessage.
		groupId = notNull(intent.getStringExtra("groupId")).trim();
		messageType = intent.getIntExtra("type", -1);
		Object toExtra = intent.getSerializableExtra("to");
		if (toExtra instanceof List) {
			// Copied into a new list; any type other than a List leaves to empty.
			to = new ArrayList<String>((List<String>) toExtra);
		}
		filePath = notNull(intent.getStringExtra("filePath"));
		// mimeType only means something with a file, so without one it stays "".
		if (!filePath.equals("")) {
			mimeType = notNull(intent.getStringExtra("mimeType"));
		}
		msg = notNull(intent.getStringExtra("forwarded_message"));
		forwarded_attchment = notNull(intent.getStringExtra("forwarded_attchment"));
		// A forwarded text fills the box; with none the box is set to "".
		messageText.setText(msg);
		showAttachment();
	}

	private static String notNull(String value) {
		return value == null ? "" : value;
	}

	private void showAttachment() {
		if (filePath.equals("")) {
			attachmentName.setVisibility(View.GONE);
		} else {
			// A forwarded file shows its stored attachment name instead of the last part of the
			// path.
			attachmentName.setText(forwarded_attchment.equals("") ? new File(
					filePath).getName() : forwarded_attchment);
			attachmentName.setVisibility(View.VISIBLE);
		}
	}

	public boolean isGroupMessage() {
		return !groupId.equals("");
	}

	/**
	 * The group's name, or the names of the other participants. The send bar is hidden for the
	 * welcome conversation and for a stored group this account is no longer a member of.
	 */
	private void setTitleAndSendBar() {
		boolean canSend = messageType != MessageModel.MESSAGE_TYPE_WELCOME;
		String title = "";
		if (isGroupMessage()) {
			GroupModel gModel = Helper.getGroupDetails(groupId);
			// With no stored group the title stays empty and sending stays as allowed.
			if (gModel != null) {
				title = gModel.getGroupName();
				// Sending is possible only while this account is still in the member list.
				canSend = canSend && getMembers(gModel).contains(cashewnutId);
			}
		} else {
			ArrayList<String> names = new ArrayList<String>();
			for (String id : getRecipients()) {
				names.add(getName(id));
			}
			// For example, one contact with a first name and one without shows as that name, a
			// comma and the other id.
			title = TextUtils.join(", ", names);
		}
		getSupportActionBar().setTitle(title);
		sendLayout.setVisibility(canSend ? View.VISIBLE : View.GONE);
	}

	/** The contact's first name, or the id when it has none. */
	private static String getName(String id) {
		String name = DBContactsMapper.getInstance().getContact(id).getFirstName();
		return name != null && !name.trim().equals("") ? name.trim() : id;
	}

	private static ArrayList<String> getMembers(GroupModel gModel) {
		ArrayList<String> members = new ArrayList<String>();
		try {
			JSONArray array = gModel.getMembers();
			for (int i = 0; i < array.length(); i++) {
				// A malformed array ends the loop; the ids read before the error are still
				// returned.
				members.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return members;
	}

	/**
	 * Everyone in the conversation but this account: the stored group's members, else the sender
	 * and the recipients of the extras.
	 */
	public Vector<String> getRecipients() {
		ArrayList<String> ids = new ArrayList<String>();
		GroupModel gModel = isGroupMessage() ? Helper.getGroupDetails(groupId)
				: null;
		if (gModel != null) {
			// A stored group's members replace from and to entirely, so the extras do not matter
			// for groups.
			ids = getMembers(gModel);
		} else {
			ids.add(from);
			ids.addAll(to);
		}
		Vector<String> recipients = new Vector<String>();
		for (String id : ids) {
			// Trims each id and drops blanks, this account and duplicates, keeping first-seen
			// order. With cashewnutId "me", from "x" and to ["me", " x ", "y"] the result is [x,
			// y].
			if (id != null && !id.trim().equals("")
					&& !id.trim().equals(cashewnutId)
					&& !recipients.contains(id.trim())) {
				recipients.add(id.trim());
			}
		}
		return recipients;
	}

	/**
	 * The message options come from the settings, as for the auto response; with no settings all
	 * are off (-1).
	 */
	public static MessageControlParameters getControlParameters() {
		MessageControlParameters controlParameters = new MessageControlParameters();
		SettingsModel settingsData = new SettingsStore().getSettingsData();
		int priority = -1, ack = -1, restricted = -1, expiry = -1;
		if (settingsData != null) {
			priority = settingsData.getPriority();
			ack = settingsData.getAcknowledge();
			restricted = settingsData.getRestricted();
			// Expiry minutes are used only when the expiry status is above -1; otherwise expiry
			// stays -1 even when settings exist.
			if (settingsData.getExpiryStatus() > -1) {
				expiry = settingsData.getExpiryMinuts();
			}
		}
		// The parameters hold strings, so each int is converted here.
		controlParameters.setPriority(String.valueOf(priority));
		controlParameters.setMessageAck(String.valueOf(ack));
		controlParameters.setRestricted(String.valueOf(restricted));
		controlParameters.setExpiry(String.valueOf(expiry));
		return controlParameters;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send) {
			sendMessage();
		}
	}

	/**
	 * Sends the text and the attached file to everyone in the conversation. A group message gets
	 * the group id as its group and thread id before it is sent.
	 */
	private void sendMessage() {
		String body = messageText.getText().toString();
		Vector<String> recipients = getRecipients();
		// Nothing is sent when there is neither text nor a file, or when nobody else is in the
		// conversation.
		if ((body.trim().equals("") && filePath.equals(""))
				|| recipients.size() < 1) {
			return;
		}
		try {
			HashMap<String, String> attachments = new HashMap<String, String>();
			if (!filePath.equals("")) {
				attachments.put(filePath, mimeType);
			}
			MessageModel messageModel = SenderHandler.getInstance()
					.constructMessage(cashewnutId, TextUtils.join(",", recipients),
							"", body, attachments, getControlParameters());
			if (isGroupMessage()) {
				messageModel.getHeaderModel().setGroupId(groupId);
				// The thread id becomes the group id, so the sent message joins the same group
				// thread this screen shows.
				messageModel.getHeaderModel().setThreadId(groupId);
			}
			SenderHandler.getInstance().send(messageModel);

			// The box is cleared only after send returns; if building or sending throws, the text
			// and file stay in place.
			messageText.setText("");
			filePath = "";
			mimeType = "";
			forwarded_attchment = "";
			showAttachment();
			// Reloads so that the rows are read again from the store.
			reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads every row paged in so far, plus any new ones. A reload asked for during a load runs
	 * after it.
	 */
	public void reload() {
		if (isLoading) {
			reloadPending = true;
			return;
		}
		// The reload size is the number of headers paged so far, at least LIMIT. After two full
		// pages (40) it fetches the newest 40 from offset 0, so history already scrolled in stays.
		new LoadMessagesTask(true).execute(0, Math.max(PRESENT_SIZE, LIMIT));
	}

	/**
	 * Live updates: a header of this thread reloads the rows, and a change to this group also
	 * renews the title and send bar.
	 */
	@Override
	public void processMessage(final Object object, final int type) {
		// May be called from other threads; the check and the reload run on the UI thread, where
		// isLoading is read and set.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only headers of this thread count; updates for other threads are ignored.
				if (object instanceof HeaderModel
						&& threadId.equals(((HeaderModel) object).getThreadId())) {
					reload();
				} else if (object instanceof GroupModel && isGroupMessage()
						&& groupId.equals(((GroupModel) object).getServerGroupId())) {
					setTitleAndSendBar();
					reload();
				}
			}
		});
	}

	/**
	 * Decrypts the whole body, with the key that the body was stored under.
	 */
	public String decryptBody(HeaderModel model) {
		String body = "";
		try {
			// The key is derived from the header together with its stored recipients.
			Key key = SenderHandler.getMessageKey(model, DBRecipientMapper.getInstance()
					.getReceipientsModelByHeaderId(model.getLocalHeaderId()));
			String beforeBodyDecrypt = new BodyStore().getBody(model
					.getLocalHeaderId());
			try {
				// A null key or a failed decryption shows the update notice instead of the body; a
				// failure before this point leaves "".
				if (key != null) {
					body = new CashewnutMessageCrypter().decryptFromBase64(
							beforeBodyDecrypt, key);
				} else {
					body = getString(R.string.please_update_latest_release);
				}
			} catch (Exception e) {
				body = getString(R.string.please_update_latest_release);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * This account's recipient row of a header as { rec_local_id, read status, ack status }, or
	 * null when it has none.
	 */
	private int[] getOwnStatus(HeaderModel model) {
		int[] status = null;
		// Looks up this account's recipient row for the header.
		Cursor cursor = DBRecipientMapper.getInstance()
				.getReceipientsReadStatusByHeaderId(model.getLocalHeaderId(),
						cashewnutId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Columns 0, 3 and 4 give the three values of the array; only the first row is
				// read.
				status = new int[] { cursor.getInt(0), cursor.getInt(3),
						cursor.getInt(4) };
			}
			// The cursor is closed on both paths once it is non-null.
			cursor.close();
		}
		return status;
	}

	private void setOwnStatus(int[] status) {
		RecipientModel recipient = new RecipientModel();
		recipient.setReceipientReadStatus(status[1]);
		recipient.setReceipientAck(status[2]);
		// Writes the read and ack status into the recipient row whose local id is status[0].
		DBRecipientMapper.getInstance().update(recipient, status[0]);
	}

	private boolean isReceived(HeaderModel model) {
		// Received means a normal message from someone else; date, group and welcome rows never
		// qualify.
		return model.getMessageType() == MessageModel.MESSAGE_TYPE_CASHEWNUT
				&& !cashewnutId.equals(model.getMessageFrom());
	}

	/** True when the sender asked for an acknowledgement that this account has not given. */
	public boolean isAckPending(HeaderModel model) {
		if (!isReceived(model) || model.getMessageAck() != 1) {
			return false;
		}
		int[] status = getOwnStatus(model);
		// With no recipient row for this account there is nothing to acknowledge, so the result is
		// false.
		return status != null && status[2] != 1;
	}

	/** Marks a received message read and tells the sender. */
	private void markRead(HeaderModel model) {
		int[] status = isReceived(model) ? getOwnStatus(model) : null;
		// Skips sent messages, messages without an own recipient row and messages already read, so
		// each read flag is sent once.
		if (status == null || status[1] == 1) {
			return;
		}
		status[1] = 1;
		setOwnStatus(status);
		try {
			// A failed send is only logged; the stored status stays read, so the flag is not sent
			// again.
			SenderHandler.getInstance().sendFlag(model, FLAG_READ);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Acknowledges a received message that asks for it, which also shows its body. */
	public void acknowledge(HeaderModel model) {
		int[] status = getOwnStatus(model);
		// Both callers check isAckPending first; a missing row does nothing.
		if (status == null) {
			return;
		}
		// Acknowledging also sets read, so markRead never sends a separate read flag for this
		// message later.
		status[1] = 1;
		status[2] = 1;
		setOwnStatus(status);
		try {
			SenderHandler.getInstance().sendFlag(model, FLAG_ACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A redraw is enough: the body was already decrypted during loading, and the ack text and
		// lock icon now give way to it.
		adapter.notifyDataSetChanged();
	}

	/** The first attachment of the message, or null if it has none. */
	private AttachmentModel getAttachment(HeaderModel model) {
		AttachmentStore attachmentStore = new AttachmentStore();
		// The vector holds attachment local ids rather than models; only the first one is loaded.
		Vector attachmentModelVector = attachmentStore
				.getAttachmentsByHeaderLocalId(model.getLocalHeaderId());
		if (attachmentModelVector != null && attachmentModelVector.size() > 0) {
			return attachmentStore
					.getAttachmentByAttachmentLocalId((Integer) attachmentModelVector
							.elementAt(0));
		}
		return null;
	}

	/** Videos play in ViewVideo, other files open in the app the system picks for their type. */
	public void openAttachment(AttachmentModel attachmentModel) {
		try {
			String path = attachmentModel.getAttachmentFilePath();
			String contentType = attachmentModel.getAttachmentType();
			Intent intent;
			// Any exception, such as no app for the type, is logged and nothing opens.
			if (ContentType.isSupportedVideoType(contentType)) {
				intent = new Intent(this, ViewVideo.class);
				intent.putExtra("videoFilePath", path);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), contentType);
			}
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A tap on a message waiting for its acknowledgement acknowledges it; a tap on a message with
	 * a file opens the file.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Positions index conversationList, which includes date rows; those are never received, so
		// they are never ack pending.
		HeaderModel model = conversationList.get(position);
		if (isAckPending(model)) {
			acknowledge(model);
		} else if (model.getNumberOfBodyparts() > 2) {
			AttachmentModel attachmentModel = getAttachment(model);
			if (attachmentModel != null) {
				openAttachment(attachmentModel);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		HeaderModel model = conversationList
				.get(((AdapterContextMenuInfo) menuInfo).position);
		// Only normal messages get a menu; date, group and welcome rows show none.
		if (model.getMessageType() != MessageModel.MESSAGE_TYPE_CASHEWNUT) {
			return;
		}
		// A message still locked offers only acknowledge, so it can't be forwarded before it is
		// acknowledged.
		if (isAckPending(model)) {
			menu.add(0, MENU_ACKNOWLEDGE, 0, getString(R.string.chat_acknowledge));
		} else {
			menu.add(0, MENU_FORWARD, 0, getString(R.string.chat_forward));
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		HeaderModel model = conversationList
				.get(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case MENU_ACKNOWLEDGE:
			acknowledge(model);
			return true;
		case MENU_FORWARD:
			forward(model);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Hands the text and the first file to the contact and group pickers, which open the chosen
	 * conversation with them.
	 */
	public void forward(HeaderModel model) {
		Intent intent = new Intent(this, ContactTabsActivity.class);
		// The body here is the decrypted text that LoadMessagesTask set on the model.
		intent.putExtra("forwarded_message", model.getBody());
		AttachmentModel attachmentModel = model.getNumberOfBodyparts() > 2 ? getAttachment(model)
				: null;
		if (attachmentModel != null) {
			intent.putExtra("filePath", attachmentModel.getAttachmentFilePath());
			intent.putExtra("mimeType", attachmentModel.getAttachmentType());
			intent.putExtra("forwarded_attchment",
					attachmentModel.getAttachmentName());
		}
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.conversation_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			close();
			break;
		case R.id.info:
			Intent intent = new Intent(this,
					isGroupMessage() ? GroupProfileActivity.class
							: ProfileActivity.class);
			intent.putExtra("from", from);
			// Passes to as the ArrayList read from the extras.
			intent.putExtra("to", to);
			if (isGroupMessage()) {
				intent.putExtra("groupId", groupId);
			}
			startActivityForResult(intent, PROFILE_ID);
			break;
		default:
			break;
		}
		return true;
	}

	/** GroupProfileActivity answers GROUP_OPERATION when the group may have changed. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set again here, as in onResume, so that this screen is the current one while it handles
		// the result.
		currentActivity = this;
		context = this;
		// Any other result leaves the title and rows as they are.
		if (resultCode == GroupProfileActivity.GROUP_OPERATION) {
			setTitleAndSendBar();
			reload();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through close, so the caller always receives threadId.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The list reads threadId back to drop the row of a conversation that no longer exists. */
	private void close() {
		Intent intent = new Intent();
		intent.putExtra("threadId", threadId);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		context = this;
		currentActivity = this;
	}

	/** Puts a date row before the first message of each day. */
	private void buildRows() {
		conversationList.clear();
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
		HeaderModel previous = null;
		for (HeaderModel model : headers) {
			// A date row comes first and then whenever the day changes from the previous message;
			// two messages on one day and one on the next give five rows.
			if (previous == null
					|| !CashewnutApplication.isSameDay(
							new Date(previous.getCreationTime()),
							new Date(model.getCreationTime()))) {
				// Date rows are built here and never stored; the formatted day goes in subject,
				// which setMiddleMessageView shows.
				HeaderModel dateRow = new HeaderModel();
				dateRow.setMessageType(MessageModel.MESSAGE_TYPE_DATE);
				dateRow.setPriority(-1);
				dateRow.setGroupId(groupId);
				dateRow.setThreadId(threadId);
				dateRow.setCreationTime(model.getCreationTime());
				dateRow.setSubject(formatter.format(new Date(model
						.getCreationTime())));
				conversationList.add(dateRow);
			}
			conversationList.add(model);
			previous = model;
		}
	}

	/**
	 * Loads a page of the thread, newest first from the given offset, with the bodies decrypted
	 * and received messages marked read. A reload replaces the rows and shows the newest; an older
	 * page goes on top and keeps the row in view.
	 */
	private class LoadMessagesTask extends AsyncTask<Integer, Void, List<HeaderModel>> {

		private final boolean isReload;

		LoadMessagesTask(boolean isReload) {
			this.isReload = isReload;
		}

		@Override
		protected void onPreExecute() {
			isLoading = true;
		}

		@Override
		protected List<HeaderModel> doInBackground(Integer... params) {
			// Results come newest first, and offset 0 is the newest header of the thread.
			List<HeaderModel> page = DBHeaderMapper.getInstance()
					.getConversationViewLoadMoreHeaders(threadId, params[0],
							params[1]);
			List<HeaderModel> shown = new ArrayList<HeaderModel>();
			for (HeaderModel model : page) {
				// Deleted headers are skipped but still counted in PRESENT_SIZE, so the offset
				// stays in step with the stored rows.
				if (model.getDeleteStatus() < 1) {
					// Group event rows carry their text in subject and have no body to decrypt.
					if (model.getMessageType() != MessageModel.LOCAL_MESSAGE_TYPE_GROUP) {
						model.setBody(decryptBody(model));
					}
					// Runs on the background thread, so read flags go out as pages load.
					markRead(model);
					shown.add(model);
				}
			}
			if (isReload) {
				// A reload counts from offset 0, so its page size is the new total, while an older
				// page adds to it. For example, 20 followed by a page of 7 gives 27 and sets
				// isDone.
				PRESENT_SIZE = page.size();
			} else {
				PRESENT_SIZE = PRESENT_SIZE + page.size();
			}
			isDone = page.size() < params[1];
			// Reversed to oldest first, the order that headers keeps.
			Collections.reverse(shown);
			return shown;
		}

		@Override
		protected void onPostExecute(List<HeaderModel> shown) {
			// The row count before merging, used to keep the same row at the top after older rows
			// are prepended.
			int before = conversationList.size();
			if (isReload) {
				headers.clear();
			}
			// Prepending suits both cases: after clear it fills the list, and an older page
			// belongs above the rows already shown.
			headers.addAll(0, shown);
			buildRows();
			adapter.notifyDataSetChanged();
			if (isReload) {
				// A reload scrolls to the last row, the newest message.
				listView.setSelection(conversationList.size() - 1);
			} else {
				// The new rows number size minus before, so that index is the row that was at the
				// top. For example, 25 rows growing to 47 selects row 22.
				listView.setSelectionFromTop(conversationList.size() - before, 0);
			}
			isLoading = false;
			// A reload deferred while this task ran starts now, using the PRESENT_SIZE this task
			// just set.
			if (reloadPending) {
				reloadPending = false;
				reload();
			}
		}
	}

	/**
	 * The rows of the conversation, on the same row layout as the list. Every builder sets the
	 * visibility of each icon, since rows are recycled.
	 */
	public class ConversationViewAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater vi;
		DBContactsMapper profileMapper = DBContactsMapper.getInstance();
		DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();
		/**
		 * 12-hour clock with an AM/PM marker.
		 */
		SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");

		private class ViewHolder {
			ImageView icon, priority, restricted, acknowledge, expiry,
					sentStatus, attachment;
			TextView name, message, timeView, count;
		}

		public ConversationViewAdapter(Activity activity) {
			this.activity = activity;
			vi = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return conversationList.size();
		}

		@Override
		public Object getItem(int position) {
			return conversationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HeaderModel model = conversationList.get(position);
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
				// The list's row shows one line of preview; a chat shows the whole text.
				holder.message.setSingleLine(false);
				holder.timeView.setTypeface(CashewnutApplication
						.setRobotoFont());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every mark is reset before a builder is chosen, so a recycled view never keeps marks
			// from another row.
			holder.count.setVisibility(View.GONE);
			holder.acknowledge.setVisibility(View.GONE);
			holder.attachment.setVisibility(View.GONE);
			holder.expiry.setVisibility(View.GONE);
			holder.restricted.setVisibility(View.GONE);
			holder.priority.setVisibility(View.GONE);
			holder.sentStatus.setVisibility(View.GONE);
			holder.icon.setImageBitmap(null);

			// Group events and date rows share the middle layout; welcome rows show only the
			// sender, the body and the time.
			if (model.getMessageType() == MessageModel.LOCAL_MESSAGE_TYPE_GROUP
					|| model.getMessageType() == MessageModel.MESSAGE_TYPE_DATE) {
				setMiddleMessageView(model, holder);
			} else if (model.getMessageType() == MessageModel.MESSAGE_TYPE_WELCOME) {
				holder.icon.setBackgroundResource(R.drawable.ic_user);
				holder.name.setText(getName(model.getMessageFrom()));
				holder.message.setText(model.getBody());
				holder.timeView.setText(timeFormatter.format(model
						.getCreationTime()));
			} else {
				setMessageView(model, holder);
			}
			return convertView;
		}

		/** Date rows show the day; group event rows the event, told by the code in priority. */
		private void setMiddleMessageView(HeaderModel model, ViewHolder holder) {
			if (model.getMessageType() == MessageModel.MESSAGE_TYPE_DATE) {
				holder.icon.setBackgroundResource(0);
				holder.name.setText(model.getSubject());
				holder.message.setText("");
				holder.timeView.setText("");
				return;
			}
			holder.icon.setBackgroundResource(R.drawable.ic_group);
			// Group event rows take the screen title, which setTitleAndSendBar sets to the group's
			// name.
			holder.name.setText(getSupportActionBar().getTitle());
			String body = model.getSubject();
			try {
				// A priority of -1 or below keeps the subject as it stands.
				if (model.getPriority() > -1) {
					body = getGroupMessage(model);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.message.setText(body);
			holder.timeView.setText(timeFormatter.format(model.getCreationTime()));
		}

		/**
		 * 0 created; 2 added (a JSON array of ids); 3 left (the first id of the array); 4 admin
		 * changed (an id); 5 renamed (the new name).
		 */
		private String getGroupMessage(HeaderModel model) throws JSONException {
			switch (model.getPriority()) {
			case 0:
				return getString(R.string.group_created);
			case 2: {
				JSONArray members = new JSONArray(model.getSubject());
				ArrayList<String> names = new ArrayList<String>();
				for (int i = 0; i < members.length(); i++) {
					// Appending "" turns each element, whether number or string, into an id string
					// for the lookup.
					names.add(getName(members.get(i) + ""));
				}
				return TextUtils.join(", ", names)
						+ " "
						+ getString(members.length() > 1 ? R.string.are_added_to_group
								: R.string.added_to_group);
			}
			case 3: {
				JSONArray members = new JSONArray(model.getSubject());
				// An empty array gives a blank name before the text.
				String name = members.length() > 0 ? getName(members.get(0) + "")
						: "";
				return name + " " + getString(R.string.moved_out_of_this_group);
			}
			case 4:
				return getString(R.string.group_admin_changed_to) + " \""
						+ getName(model.getSubject()) + "\"";
			case 5:
				return getString(R.string.group_name_changed_to) + " \""
						+ model.getSubject() + "\"";
			default:
				return model.getSubject();
			}
		}

		/**
		 * A sent or received message with its marks: priority, restricted (3), the ack lock (the
		 * sender's lock counts the recipients who acknowledged), expiry, the file's icon, and on
		 * sent messages the sent tick or, once read by the only recipient, the delivered mark.
		 */
		private void setMessageView(HeaderModel model, ViewHolder holder) {
			// Sent when this account is the sender; every other message is drawn as received.
			boolean isSent = cashewnutId.equals(model.getMessageFrom());
			Vector<RecipientModel> recipientList = recipientMapper
					.getReceipientsModelByHeaderId(model.getLocalHeaderId());
			String body = model.getBody();

			if (isSent) {
				holder.icon.setBackgroundResource(R.drawable.ic_user);
				holder.name.setText(getString(R.string.chat_me));
			} else {
				holder.name.setText(getName(model.getMessageFrom()));
				String phone = profileMapper.getContact(model.getMessageFrom())
						.getPhone();
				// A contact with a phone number gets its photo through ContactPhotoHandler; the
				// rest get the default icon.
				if (phone != null && !phone.trim().equals("")) {
					new ContactPhotoHandler().getUserImage(activity, phone.trim(),
							holder.icon);
				} else {
					holder.icon.setBackgroundResource(R.drawable.ic_user);
				}
			}

			if (model.getNumberOfBodyparts() > 2) {
				AttachmentModel attachmentModel = getAttachment(model);
				String contentType = attachmentModel != null ? attachmentModel
						.getAttachmentType() : null;
				// A file with no text is labeled by its kind; for example, an image type shows
				// IMAGE.
				if (body == null || body.trim().equals("")) {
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
				Bitmap bm = ConversationListActivity
						.getBitmapFromMemCacheFiles(getIconKey(contentType));
				// Without a cached bitmap, no image is set here.
				if (bm != null) {
					holder.attachment.setImageBitmap(bm);
				}
				holder.attachment.setVisibility(View.VISIBLE);
			}

			if (model.getMessageAck() == 1) {
				int acknowledged = 0;
				for (RecipientModel recipient : recipientList) {
					// A sender counts every recipient that acknowledged, while a receiver counts
					// only its own row. Sent to three with two acks shows the star lock; with all
					// three it shows the open lock.
					if (recipient.getReceipientAck() == 1
							&& (isSent || cashewnutId.equals(recipient
									.getRecepientCashewnutId()))) {
						acknowledged++;
					}
				}
				if (!isSent) {
					holder.acknowledge
							.setImageResource(acknowledged > 0 ? R.drawable.unlock
									: R.drawable.ic_action_lock_closed);
				} else if (recipientList.size() > 0
						&& acknowledged == recipientList.size()) {
					holder.acknowledge.setImageResource(R.drawable.unlock);
				} else if (acknowledged > 0) {
					holder.acknowledge
							.setImageResource(R.drawable.ic_action_starlock);
				} else {
					holder.acknowledge
							.setImageResource(R.drawable.ic_action_lock_closed);
				}
				holder.acknowledge.setVisibility(View.VISIBLE);
			}

			if (isAckPending(model)) {
				// While the ack is pending, the body stays hidden behind the ack text.
				holder.message.setText(MessageControlParameters.ACK_MESSAGE);
			} else {
				holder.message.setText(body);
			}

			if (isSent
					&& model.getNumberOfBodyparts() - model.getSendParts() == 0) {
				holder.sentStatus.setImageResource(R.drawable.ic_action_tick);
				// The delivered mark is shown only for a single recipient; with more, the tick
				// stays.
				if (recipientList.size() == 1
						&& recipientList.elementAt(0).getReceipientReadStatus() == 1) {
					holder.sentStatus
							.setImageResource(R.drawable.ic_action_delivery_white);
				}
				holder.sentStatus.setVisibility(View.VISIBLE);
			}

			holder.restricted.setVisibility(model.getRestricted() == 3 ? View.VISIBLE
					: View.GONE);
			// An expiry of -1 means none, as set by getControlParameters when expiry is off.
			holder.expiry.setVisibility(model.getExpiry() > -1 ? View.VISIBLE
					: View.GONE);
			setPriority(holder, model.getPriority());
			holder.timeView.setText(timeFormatter.format(model.getCreationTime()));
		}

		/** The key of the document icon the list caches for a content type. */
		private String getIconKey(String contentType) {
			// A lower-cased copy for the substring checks; a null type becomes "" and ends at
			// doc_file.
			String type = contentType == null ? "" : contentType.toLowerCase();
			if (ContentType.isAudioType(contentType)) {
				return "doc_audio";
			} else if (ContentType.isImageType(contentType)) {
				return "doc_pic";
			} else if (ContentType.isSupportedVideoType(contentType)) {
				return "doc_video";
			} else if (type.contains("pdf")) {
				return "doc_pdf";
			} else if (type.contains("html")) {
				return "doc_html";
			} else if (type.contains("excel") || type.contains("spreadsheet")) {
				return "doc_excel";
			} else if (type.contains("powerpoint")
					|| type.contains("presentation")) {
				return "doc_ppt";
			} else if (type.contains("word")) {
				return "doc";
			} else if (type.startsWith("text/")) {
				return "doc_txt";
			}
			return "doc_file";
		}

		/** Priority 0 is red, 1 yellow, 2 green, and 3 or any other value gray. */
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
			default:
				viewHolder.priority.setImageResource(R.drawable.priority_gray);
				break;
			}
			// The priority icon is always shown on message rows, gray when priority is -1.
			viewHolder.priority.setVisibility(View.VISIBLE);
		}
	}
}
