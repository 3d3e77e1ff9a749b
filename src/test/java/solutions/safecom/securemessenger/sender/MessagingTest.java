/*
 * Runs messages between two accounts through Devices. Each test registers accounts, takes up one
 * phone and sends through SenderHandler, waiting for the server id. It then takes up the other
 * phone and waits until that phone's engine stores the header and the body. send, stored and body
 * are static so other tests in the package can reuse them. Further tests cover a full sync into an
 * emptied store, a server-side delete, the expiry timer against the open conversation list, and
 * the idle timer that opens the login screen; the idle tests use no Devices.
 */
package solutions.safecom.securemessenger.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.AboutUs;
import solutions.safecom.securemessenger.activities.LoginActivity;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.crypto.CashewnutMessageCrypter;
import solutions.safecom.securemessenger.database.AttachmentStore;
import solutions.safecom.securemessenger.database.BodyStore;
import solutions.safecom.securemessenger.database.HeaderStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.database.mappers.DBRecipientMapper;
import solutions.safecom.securemessenger.model.AttachmentModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.receiver.ReceiverHandler;

/**
 * Two accounts on the broker and the message server stand-in, through the engine as the app
 * joins it: send, receive, sync, delete, expiry; and the idle lock.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Closed in tearDown; stays null in the idle tests.
     */
    private Devices devices;

    @After
    public void tearDown() throws Exception {
        if (devices != null) {
            devices.close();
        }
    }

    /** Sends as the chat screen and the auto-response do; returns the sent row's server id. */
    static int send(String from, String to, String body, String expiryMinutes, HashMap<String, String> files,
                    String groupId) throws Exception {
        // Priority 1, with ack and restricted set to "-1"; expiryMinutes is passed through as
        // given.
        MessageControlParameters parameters = new MessageControlParameters();
        parameters.setPriority("1");
        parameters.setMessageAck("-1");
        parameters.setRestricted("-1");
        parameters.setExpiry(expiryMinutes);
        MessageModel message = SenderHandler.getInstance().constructMessage(from, to, "  ", body, files, parameters);
        // For a group message, the group id is also the thread id, so the message joins the
        // group's chat.
        if (groupId != null) {
            message.getHeaderModel().setGroupId(groupId);
            message.getHeaderModel().setThreadId(groupId);
        }
        SenderHandler.getInstance().send(message);
        // The local id is set at once, but the server id is filled in only after the send
        // completes, so waitFor polls until it is positive.
        int localId = message.getHeaderModel().getLocalHeaderId();
        return Devices.waitFor("server id", () -> {
            int id = DBHeaderMapper.getInstance().getMessageHeaderById(localId, true).getServerMessageId();
            return id > 0 ? id : null;
        });
    }

    private static int send(String from, String to, String body, String expiryMinutes) throws Exception {
        return send(from, to, body, expiryMinutes, new HashMap<String, String>(), null);
    }

    /**
     * Looks the header up by server id (false, where send passes true with a local id) and waits
     * until this phone's receiver has stored it.
     */
    static HeaderModel stored(int serverId) throws Exception {
        return Devices.waitFor("message " + serverId, () -> DBHeaderMapper.getInstance().getMessageHeaderById(serverId, false));
    }

    /** Decrypts a stored body as the conversation list does, once the receiver has written it after the header. */
    static String body(HeaderModel header) throws Exception {
        // Empty text means the body is not written yet, so it is turned into null and waitFor
        // keeps polling.
        String stored = Devices.waitFor("body " + header.getLocalHeaderId(), () -> {
            String text = new BodyStore().getBody(header.getLocalHeaderId());
            return text.isEmpty() ? null : text;
        });
        // The key is derived from the header and its recipient rows, so both must already be
        // stored for this header.
        return new CashewnutMessageCrypter().decryptFromBase64(stored,
                SenderHandler.getMessageKey(header, DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(header.getLocalHeaderId())));
    }

    @Test
    public void twoAccountsExchangeMessagesBothWays() throws Exception {
        devices = new Devices();
        String alice = devices.account("alice"), bob = devices.account("bob");
        devices.become(alice);
        // A small file, attached under its path with its MIME type; bob's stored copy must have
        // the same bytes.
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, -1});
        HashMap<String, String> files = new HashMap<String, String>();
        files.put(photo.getPath(), "image/png");
        int first = send(alice, bob, "Hi Bob", "-1", files, null);
        // Read on alice's phone before switching, as the thread id her sent row got.
        String thread = DBHeaderMapper.getInstance().getMessageHeaderById(first, false).getThreadId();

        devices.become(bob);
        // bob's engine starts inside become and fetches the message; stored waits until it
        // arrives.
        HeaderModel received = stored(first);
        assertEquals("Hi Bob", body(received));
        assertEquals(MessageModel.MESSAGE_FOLDER_TYPE_INBOX, received.getMessageFolderType());
        assertEquals(thread, received.getThreadId());
        // Thread ids do not depend on the side: from bob's side with alice it equals the id
        // alice's send produced, and with three parties the order of the others makes no
        // difference.
        assertEquals(thread, ThreadIdGenerator.getThreadId(bob, new Vector<String>(Arrays.asList(alice))));
        assertEquals(ThreadIdGenerator.getThreadId(alice, new Vector<String>(Arrays.asList("carol", bob))),
                ThreadIdGenerator.getThreadId(bob, new Vector<String>(Arrays.asList(alice, "carol"))));
        AttachmentStore attachments = new AttachmentStore();
        // The first attachment id stored for the header resolves to the attachment row, whose file
        // must match the sent bytes.
        AttachmentModel attachment = attachments.getAttachmentByAttachmentLocalId(
                (Integer) attachments.getAttachmentsByHeaderLocalId(received.getLocalHeaderId()).get(0));
        assertEquals("image/png", attachment.getAttachmentType());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(Paths.get(attachment.getAttachmentFilePath())));
        // As the chat screen, once Bob acknowledged it.
        SenderHandler.getInstance().sendFlag(received, 2);
        // bob's reply, sent after his acknowledgement, must land in the same thread on alice's
        // phone.
        int answer = send(bob, alice, "Hi Alice", "-1");

        devices.become(alice);
        HeaderModel reply = stored(answer);
        assertEquals("Hi Alice", body(reply));
        assertEquals(thread, reply.getThreadId());
        // stored gives the local id of the first message's sent row on alice's phone.
        int sentId = stored(first).getLocalHeaderId();
        // The acknowledgement bob sent with flag 2 must show on that row's first recipient as ack
        // 1.
        Devices.waitFor("acknowledged", () -> DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(sentId)
                .get(0).getReceipientAck() == 1);
    }

    @Test
    public void fullSyncRestoresAnEmptyStore() throws Exception {
        devices = new Devices();
        String alice = devices.account("alice"), bob = devices.account("bob");
        devices.become(alice);
        // bob ends up with one received and one sent message on the server.
        int received = send(alice, bob, "first", "-1");
        devices.become(bob);
        stored(received);
        int sent = send(bob, alice, "second", "-1");

        // fresh gives bob an empty store while the server keeps both messages.
        devices.become(bob, true);
        // A full sync must bring back both messages, the sent one into the sent box.
        ReceiverHandler.getInstance().requestMsgSync(true);
        assertEquals("first", body(stored(received)));
        HeaderModel own = stored(sent);
        assertEquals("second", body(own));
        assertEquals(MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX, own.getMessageFolderType());
    }

    @Test
    public void deleteIsAppliedOnTheServerAndMaySendAgain() throws Exception {
        devices = new Devices();
        String alice = devices.account("alice"), bob = devices.account("bob");
        devices.become(alice);
        int deleted = send(alice, bob, "delete me", "-1");
        int kept = send(alice, bob, "keep me", "-1");

        devices.become(bob);
        stored(kept);
        // As the conversation list deletes a received message that is on the server.
        HeaderModel header = stored(deleted);
        // Marked as deleted by the recipient and saved locally before the server delete, in that
        // order.
        header.setDeleteStatus(MessageModel.RECIPIENT_DELETED_STATUS);
        new HeaderStore().updateHeaderById(header, header.getLocalHeaderId());
        HashMap<Integer, String> ids = new HashMap<Integer, String>();
        ids.put(deleted, MessageModel.MESSAGE_FOLDER_TYPE_INBOX);
        // ids maps each server id to its folder; the local row is gone once the delete has run,
        // which the wait below checks.
        ControlMessageOptions.deleteMultipleMessageOnServer(ids);
        Devices.waitFor("local delete", () -> DBHeaderMapper.getInstance().getMessageHeaderById(deleted, false) == null);
        // Sending the delete again for a message already gone must not throw.
        ControlMessageOptions.deleteMultipleMessageOnServer(ids);

        // An emptied store that syncs fully gets kept back but not deleted.
        devices.become(bob, true);
        ReceiverHandler.getInstance().requestMsgSync(true);
        stored(kept);
        assertNull(DBHeaderMapper.getInstance().getMessageHeaderById(deleted, false));
    }

    @Test
    public void expiryTimerRemovesOnlyExpiredMessages() throws Exception {
        devices = new Devices();
        String alice = devices.account("alice"), bob = devices.account("bob");
        devices.become(alice);
        int lasting = send(alice, bob, "gone in five minutes", "5");
        Thread.sleep(1000); // the server stamps a message to the second
        // Expiry "0" makes this message due at once, while the other has five minutes left.
        int expiring = send(alice, bob, "gone at once", "0");

        devices.become(bob);
        stored(lasting);
        stored(expiring);
        // The open list previews the newest message, then, once it expires, the one left.
        ListView list = (ListView) Robolectric.buildActivity(ConversationListActivity.class).setup().get()
                .findViewById(R.id.chat_list_view);
        // rows reads the row texts; returning true or null suits waitFor.
        Devices.waitFor("row", () -> ConversationListJobsTest.rows(list).equals(Arrays.asList("gone at once")) ? true : null);
        // Starting the timer and idling the main looper for 2 s lets its scheduled work run; only
        // the message already due is removed, and the open list shows the other.
        ControlMessageOptions.getInstance().startMessageExpiraryTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(DBHeaderMapper.getInstance().getMessageHeaderById(expiring, false));
        assertNotNull(DBHeaderMapper.getInstance().getMessageHeaderById(lasting, false));
        assertEquals(Arrays.asList("gone in five minutes"), ConversationListJobsTest.rows(list));
    }

    @Test
    public void idleTimerLocksAfterTheHibernationTime() {
        SettingsModel settings = new SettingsModel();
        // With hibernation time 1, an idle time 50 s old leaves the screen open while one 61 s old
        // starts LoginActivity, so the limit falls between the two.
        settings.setRememberStatus(0);
        settings.setHibernationTime(1);
        new SettingsStore().saveSettingsData(settings);
        AboutUs activity = Robolectric.buildActivity(AboutUs.class).setup().get();
        // isHibernate and idleTime are static fields on CashewnutActivity, so the test sets them
        // directly in place of real idleness.
        CashewnutActivity.isHibernate = false;
        ControlMessageOptions.getInstance().startIdleTimer();

        CashewnutActivity.idleTime = System.currentTimeMillis() - 50000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivity());

        CashewnutActivity.idleTime = System.currentTimeMillis() - 61000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Stopped so the timer does not run on during later looper idles.
        ControlMessageOptions.getInstance().stopIdleTimer();
    }

    @Test
    public void idleLockReturnsToTheScreenTheUserWentBackTo() {
        SettingsModel settings = new SettingsModel();
        settings.setHibernationTime(1);
        new SettingsStore().saveSettingsData(settings);
        Intent first = new Intent().putExtra("screen", "first");
        // back is opened, then paused and stopped as another screen covers it; left then opens,
        // and back restarts and resumes before left is destroyed, as when the user goes back.
        ActivityController<AboutUs> back = Robolectric.buildActivity(AboutUs.class, first).setup().pause().stop();
        ActivityController<AboutUs> left = Robolectric.buildActivity(AboutUs.class, new Intent().putExtra("screen", "second")).setup();
        left.pause();
        back.restart().resume();
        left.stop().destroy();
        CashewnutActivity.isHibernate = false;
        ControlMessageOptions.getInstance().startIdleTimer();

        CashewnutActivity.idleTime = System.currentTimeMillis() - 61000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The lock is started from back, the resumed screen, and carries back's own intent as
        // EXTRA_INTENT, so its "screen" extra reads "first".
        Intent lock = shadowOf(back.get()).getNextStartedActivity();
        assertEquals("first", ((Intent) lock.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra("screen"));
        // Stopped so the timer does not run on during later looper idles.
        ControlMessageOptions.getInstance().stopIdleTimer();
    }
}
