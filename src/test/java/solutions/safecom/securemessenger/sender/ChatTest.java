/*
 * A fresh Devices is made for each test and closed after it. The test creates accounts and calls
 * become before acting as a given user. Helpers open a chat screen from an intent, wait for a row
 * by its text and tap it. sent blocks until the newest header has a server id, so a message has
 * left before the test switches to the recipient. Intents started by one activity are taken from
 * its shadow and used to build the next activity, as the system's navigation would.
 */
package solutions.safecom.securemessenger.sender;

import static solutions.safecom.securemessenger.sender.Devices.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.ContactTabsActivity;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.compose.Compose;
import solutions.safecom.securemessenger.activities.compose.LoadContacts;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.attachments.ViewVideo;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.stubs.DeviceContactsProvider;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/**
 * Two accounts on the broker, through Compose and the chat screen: a message with a file is
 * composed, arrives decrypted and its file opens; a reply comes back; an acknowledgement asked
 * for is given and seen; an unknown id is refused; a message with a file is forwarded through
 * Compose to a number picked from the device's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class ChatTest {

	/**
	 * Recreated before and closed after every test.
	 */
	private Devices devices;

	@Before
	public void setUp() throws Exception {
		devices = new Devices();
	}

	@After
	public void tearDown() throws Exception {
		devices.close();
	}


	/** Waits until the thread's newest message has its server id. */
	private static void sent(String threadId) throws Exception {
		// An empty thread keeps the wait going, just as a newest header without a positive id
		// does.
		waitFor("server id", () -> {
			List<HeaderModel> newest = DBHeaderMapper.getInstance().getConversationViewLoadMoreHeaders(threadId, 0, 1);
			return newest.size() > 0 && newest.get(0).getServerMessageId() > 0;
		});
	}

	/**
	 * Builds the extras ConversationViewActivity opens with: the sender, a one-element recipient
	 * list, the thread id and an empty group id.
	 */
	private static Intent chatIntent(String from, String to, String threadId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationViewActivity.class);
		intent.putExtra("from", from);
		intent.putExtra("to", new ArrayList<String>(Arrays.asList(to)));
		intent.putExtra("threadId", threadId);
		intent.putExtra("groupId", "");
		return intent;
	}

	private static Activity chat(String from, String to, String threadId) {
		// setup takes the activity through create, start and resume, so its list is filled before
		// rows are read.
		return Robolectric.buildActivity(ConversationViewActivity.class, chatIntent(from, to, threadId)).setup().get();
	}

	/** Waits for the row showing text, and returns it with its position as its tag. */
	private static View row(Activity chat, String text) throws Exception {
		ListView list = (ListView) chat.findViewById(R.id.list);
		// Each poll builds every adapter row afresh, with no recycled view. The matching row's
		// position is kept in its tag under R.id.list so that tap can click that item.
		return waitFor(text, () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View view = list.getAdapter().getView(i, null, list);
				if (text.equals(((TextView) view.findViewById(R.id.message)).getText().toString())) {
					view.setTag(R.id.list, i);
					return view;
				}
			}
			return null;
		});
	}

	/**
	 * Clicks at the position stored in the tag, so it works only on views returned by row.
	 */
	private static void tap(Activity chat, View row) {
		((ListView) chat.findViewById(R.id.list)).performItemClick(row, (Integer) row.getTag(R.id.list), 0);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void composedMessageWithFileArrivesDecryptedOpensAndIsAnswered() throws Exception {
		String ann = devices.account("ann1"), bob = devices.account("bob1");
		devices.become(ann);
		// These bytes are later compared with the file the recipient opens.
		File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
		byte[] content = "not really a video".getBytes("UTF-8");
		Files.write(clip.toPath(), content);
		// Compose is opened as if the file had been shared into the app, with its path and MIME
		// type.
		Intent share = new Intent(RuntimeEnvironment.getApplication(), Compose.class);
		share.putExtra("filePath", clip.getPath());
		share.putExtra("mimeType", "video/mp4");
		Compose compose = Robolectric.buildActivity(Compose.class, share).setup().get();
		type(compose, R.id.add_contact, bob);
		compose.findViewById(R.id.add_recipient).performClick();
		// The recipient is added asynchronously, and the list holds one entry once bob's id is
		// accepted.
		waitFor("recipient", () -> ((ListView) compose.findViewById(R.id.list)).getCount() == 1);
		type(compose, R.id.body, "hello bob");
		compose.findViewById(R.id.send).performClick();
		// Sending starts the chat screen. Its intent supplies the thread id and is reused to open
		// bob's chat.
		Intent opened = shadowOf(compose).getNextStartedActivity();
		String threadId = opened.getStringExtra("threadId");
		sent(threadId);

		devices.become(bob);
		// The intent started for ann now opens the chat while bob is the active account.
		Activity chat = Robolectric.buildActivity(ConversationViewActivity.class, opened).setup().get();
		tap(chat, row(chat, "hello bob"));
		// Tapping the row with the video starts ViewVideo. The file it points to must hold exactly
		// the bytes ann wrote.
		Intent video = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewVideo.class.getName(), video.getComponent().getClassName());
		assertArrayEquals(content, Files.readAllBytes(new File(video.getStringExtra("videoFilePath")).toPath()));
		type(chat, R.id.message_text, "hi ann");
		chat.findViewById(R.id.send).performClick();
		sent(threadId);

		devices.become(ann);
		// Ann reopens the chat from her side and waits for bob's reply to show.
		row(chat(ann, bob, threadId), "hi ann");
	}

	@Test
	public void acknowledgementAskedForIsGivenAndSeenBySender() throws Exception {
		String ann = devices.account("ann2"), bob = devices.account("bob2");
		// Derived from the two ids, so both sides open the same thread without passing an intent.
		String threadId = ThreadIdGenerator.getThreadId(ann, new Vector<String>(Arrays.asList(bob)));
		devices.become(ann);
		// Saving acknowledge 1 before sending makes ann's message ask for an acknowledgement.
		SettingsModel settings = new SettingsModel();
		settings.setAcknowledge(1);
		new SettingsStore().saveSettingsData(settings);
		Activity chat = chat(ann, bob, threadId);
		type(chat, R.id.message_text, "read me");
		chat.findViewById(R.id.send).performClick();
		sent(threadId);

		devices.become(bob);
		chat = chat(ann, bob, threadId);
		// On bob's side the message first shows as the acknowledgement request text. Tapping it
		// gives the acknowledgement, and then the real text must appear.
		tap(chat, row(chat, MessageControlParameters.ACK_MESSAGE));
		row(chat, "read me");

		devices.become(ann);
		Activity annChat = chat(ann, bob, threadId);
		// The sender sees the acknowledgement once the row's icon is the unlock drawable. row
		// waits for the row itself, and the outer wait repeats until the icon changes.
		waitFor("unlock", () -> shadowOf(((ImageView) row(annChat, "read me").findViewById(R.id.acknowledge))
				.getDrawable()).getCreatedFromResId() == R.drawable.unlock);
	}

	@Test
	public void unknownIdIsRefusedAndNothingIsSentWithoutRecipient() throws Exception {
		String ann = devices.account("ann3");
		devices.become(ann);
		// Compose opened without extras has no recipient and no file.
		Compose compose = Robolectric.buildActivity(Compose.class).setup().get();
		// Prefixing the account name gives an id that no account created here has.
		type(compose, R.id.add_contact, "nobody" + ann);
		compose.findViewById(R.id.add_recipient).performClick();
		String notExist = compose.getString(R.string.message_compose_not_exist);
		waitFor("refusal", () -> notExist.equals(ShadowToast.getTextOfLatestToast()));
		type(compose, R.id.body, "to no one");
		compose.findViewById(R.id.send).performClick();
		// Sending with no recipient only shows a toast, and no header may be written.
		assertEquals(compose.getString(R.string.compose_no_recipient), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DBHeaderMapper.getInstance().getMessageHeaderList().size());
	}

	/** Bob forwards Ann's message with its file: the contact picker's "new" opens Compose, whose recipient comes from LoadContacts. */
	@Test
	public void forwardedFileGoesThroughComposeToANumberPickedFromTheDevice() throws Exception {
		String ann = devices.account("ann4"), bob = devices.account("bob4"), cy = devices.account("cy4");
		String threadId = ThreadIdGenerator.getThreadId(ann, new Vector<String>(Arrays.asList(bob)));
		devices.become(ann);
		File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
		byte[] content = "not really a video".getBytes("UTF-8");
		Files.write(clip.toPath(), content);
		// The file rides on the chat intent, so ann sends it straight from the chat screen without
		// Compose.
		Intent share = chatIntent(ann, bob, threadId).putExtra("filePath", clip.getPath()).putExtra("mimeType", "video/mp4");
		Activity chat = Robolectric.buildActivity(ConversationViewActivity.class, share).setup().get();
		type(chat, R.id.message_text, "pass it on");
		chat.findViewById(R.id.send).performClick();
		sent(threadId);

		devices.become(bob);
		// Bob knows cy both as an app contact with this number and as a device contact whose
		// number is written differently. Picking the device contact must still resolve to cy's id.
		DBContactsMapper.getInstance().insert(cy, "Cy", "+15550142", "");
		DeviceContactsProvider.register().addContact("Cy", new String[] {"555-0142"}, new String[0]);
		Activity bobChat = chat(ann, bob, threadId);
		int position = (Integer) row(bobChat, "pass it on").getTag(R.id.list);
		// Forward is chosen from the row's context menu, which must start the contact picker.
		ConversationListJobsTest.contextItem(bobChat, (ListView) bobChat.findViewById(R.id.list), position, R.string.chat_forward);
		Intent forward = shadowOf(bobChat).getNextStartedActivity();
		assertEquals(ContactTabsActivity.class.getName(), forward.getComponent().getClassName());
		ContactTabsActivity picker = Robolectric.buildActivity(ContactTabsActivity.class, forward).setup().get();
		// The picker's new item opens Compose, which must already carry the forwarded file's name.
		shadowOf(picker).clickMenuItem(R.id.contacts_new);
		Compose compose = Robolectric.buildActivity(Compose.class, shadowOf(picker).getNextStartedActivity()).setup().get();
		assertEquals("clip.mp4", ((TextView) compose.findViewById(R.id.attachment_name)).getText().toString());

		// Compose asks LoadContacts, which asks the system's contact picker; the test answers for it.
		compose.findViewById(R.id.pick_contact).performClick();
		// The request to LoadContacts is kept so that its result can be handed back to Compose by
		// hand.
		IntentForResult load = shadowOf(compose).getNextStartedActivityForResult();
		LoadContacts loader = Robolectric.buildActivity(LoadContacts.class, load.intent).setup().get();
		Intent pick = shadowOf(loader).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the system picker with the contact URI for id 1.
		shadowOf(loader).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		// The first entry of the dialog that follows is chosen, and then confirm is called.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ConversationListJobsTest.confirm();
		// LoadContacts' result code and data are given to Compose as the answer to its request,
		// and must add cy as the recipient.
		shadowOf(compose).receiveResult(load.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
		ListView recipients = (ListView) compose.findViewById(R.id.list);
		assertEquals(cy, ((TextView) recipients.getAdapter().getView(0, null, recipients).findViewById(R.id.cashewnutid)).getText().toString());
		compose.findViewById(R.id.send).performClick();
		Intent opened = shadowOf(compose).getNextStartedActivity();
		// Compose opens the thread with cy, and waiting on it confirms that the forward was sent.
		sent(opened.getStringExtra("threadId"));

		devices.become(cy);
		// Cy opens the thread from the same intent, and the file must arrive with the original
		// bytes.
		Activity cyChat = Robolectric.buildActivity(ConversationViewActivity.class, opened).setup().get();
		tap(cyChat, row(cyChat, "pass it on"));
		assertArrayEquals(content, Files.readAllBytes(new File(shadowOf(cyChat).getNextStartedActivity().getStringExtra("videoFilePath")).toPath()));
	}
}
