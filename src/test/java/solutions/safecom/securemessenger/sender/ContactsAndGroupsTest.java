/*
 * Checks contact requests, profile look-ups and group operations at the engine level, without
 * screens: requests are built through SenderHandler and stored through ContactMessageMapper,
 * answers go through ReceiverHandler's flag contact, and group changes through
 * SenderHandler.sendGroup. After each step the test switches account with `devices.become` and
 * polls the local tables until the expected state appears. Each test that needs accounts creates
 * its own `Devices`; tearDown closes it only if it was created, because the notice test never
 * makes one.
 */
package solutions.safecom.securemessenger.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.CashewnutMainActivity;
import solutions.safecom.securemessenger.activities.LoginActivity;
import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.connection.ReceipientConnection;
import solutions.safecom.securemessenger.contacts.FlagsStatusModel;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.ui.FindFriendsTabs;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.receiver.ReceiverHandler;

/**
 * Contact requests, profile look-ups and group operations between accounts on the broker and
 * the message server stand-in, through the engine as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndGroupsTest {
    /**
     * Stays null in requestNoticeOpensRequestsUnlessLocked, which works only on the local
     * application.
     */
    private Devices devices;

    @After
    public void tearDown() throws Exception {
        if (devices != null) {
            devices.close();
        }
    }

    /** As SingleContactSearch sends a request; returns the request's server id. */
    private static String request(String from, String to) throws Exception {
        ContactMessageModel request = SenderHandler.getInstance().constructMessage(from, to, "15550100", to, true);
        // The insert returns the new row id as a long. Cast to int, it is the local id that the
        // sender takes and the lookup below uses.
        int localId = (int) ContactMessageMapper.getInstance().insert(request);
        SenderHandler.getInstance().sendContact(request, localId);
        // With true the lookup is given the local id, and the value returned is the server id once
        // the server has acknowledged the request.
        return Devices.waitFor("server id", () -> ContactMessageMapper.getInstance()
                .getContactHeaderById(String.valueOf(localId), true).getServerId());
    }

    /** As RequestAdapter's Allow (1) and Ignore (2) buttons answer a request. */
    private static void answer(String serverId, int status) throws Exception {
        // Here the lookup takes the server id with false, and the answer is sent only after the
        // request has reached this account's table.
        Devices.waitFor("request", () -> ContactMessageMapper.getInstance().getContactHeaderById(serverId, false));
        FlagsStatusModel flag = new FlagsStatusModel();
        flag.setMessageId(serverId);
        flag.setStatus(status);
        ReceiverHandler.getInstance().getFlagContact().sendContactMessage(flag);
    }

    private static int status(String serverId) {
        ContactMessageModel stored = ContactMessageMapper.getInstance().getContactHeaderById(serverId, false);
        // Returns -1 when no row is stored, which is how the recipient's table looks after an
        // allowed request is dropped.
        return stored == null ? -1 : stored.getStatus();
    }

    @Test
    public void requestsAreAllowedOrIgnoredOnBothSides() throws Exception {
        devices = new Devices();
        String alice = devices.account("alice"), bob = devices.account("bob"), carol = devices.account("carol");
        devices.become(alice);
        // Both requests are sent before any account switch, so each recipient finds its request
        // waiting.
        String toBob = request(alice, bob), toCarol = request(alice, carol);

        devices.become(bob);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The recipient has exactly one notice, for the one request addressed to it.
        Devices.waitFor("request notice", () -> shadowOf(notifications).size() == 1);
        answer(toBob, 1);
        // Allowed while online: the request is dropped and the requester's profile stored.
        Devices.waitFor("request dropped", () -> status(toBob) == -1);
        Devices.waitFor("profile", () -> "alice".equals(DBContactsMapper.getInstance().getContact(alice).getFirstName()));

        devices.become(carol);
        answer(toCarol, 2);
        // An ignored request stays on the recipient with status 2.
        Devices.waitFor("ignored", () -> status(toCarol) == 2);

        devices.become(alice);
        // The requester keeps both rows and sees each answer's status: 1 for allowed, 2 for
        // ignored.
        Devices.waitFor("allowed", () -> status(toBob) == 1);
        Devices.waitFor("ignored", () -> status(toCarol) == 2);
        Devices.waitFor("profile", () -> "bob".equals(DBContactsMapper.getInstance().getContact(bob).getFirstName()));
    }

    /** The request notice opens the requests tab, or the main screen while the app is locked. */
    @Test
    public void requestNoticeOpensRequestsUnlessLocked() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // tops and opened are paired by index: each top activity maps to the screen the notice
        // must open.
        String[] tops = {ConversationListActivity.class.getName(), LoginActivity.class.getName()};
        String[] opened = {FindFriendsTabs.class.getName(), CashewnutMainActivity.class.getName()};
        for (int i = 0; i < tops.length; i++) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app.getPackageName(), tops[i]);
            // The shadow ActivityManager reports this single task, so the application sees the
            // given activity on top when it builds the notice.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
            // An empty model is enough; only where the notice leads is checked.
            CashewnutApplication.createContactNotification(new ContactMessageModel());
            Notification notice = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(opened[i], shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void profileLookUpStoresTheContact() throws Exception {
        devices = new Devices();
        String alice = devices.account("alice"), bob = devices.account("bob");
        devices.become(alice);
        // The look-up returns true for a known id and stores that account's profile.
        assertTrue(ReceipientConnection.getInstance().get(bob));
        assertEquals("bob", DBContactsMapper.getInstance().getContact(bob).getFirstName());
        // An id that belongs to no account returns false.
        assertFalse(ReceipientConnection.getInstance().get("nobody" + bob));
    }

    private static void sendGroup(int localId, String serverId, int operation, String name, String owner,
                                  JSONArray members) {
        // Fields given as null stay unset. The operation codes used here are 2 to add, 3 to leave,
        // 4 to hand over ownership and 5 to rename, which are the priorities asserted on the
        // events below.
        GroupModel group = new GroupModel();
        group.setGroupId(localId);
        group.setServerGroupId(serverId);
        group.setGroupName(name);
        group.setOwner(owner);
        group.setMembers(members);
        group.setOperation(operation);
        SenderHandler.getInstance().sendGroup(group);
    }

    private static GroupModel stored(int localId) {
        // False makes the lookup go by the local id, unlike the lookups by server id with true.
        return DBGroupsMapper.getInstance().getGroup(String.valueOf(localId), false);
    }

    @Test
    public void groupChangesReachEveryMember() throws Exception {
        devices = new Devices();
        String alice = devices.account("alice"), bob = devices.account("bob"), carol = devices.account("carol");
        devices.become(alice);
        String id = ConversationListJobsTest.group("team", alice, bob);
        // The local id is taken from the group stored under its server id; every later change
        // needs both ids.
        int localId = DBGroupsMapper.getInstance().getGroup(id, true).getGroupId();
        sendGroup(localId, id, 2, null, null, new JSONArray().put(carol));
        sendGroup(localId, id, 5, "crew", null, null);
        sendGroup(localId, id, 4, null, bob, null);
        // Ownership must have moved before the next steps, which depend on this account no longer
        // being the owner.
        Devices.waitFor("admin changed", () -> bob.equals(stored(localId).getOwner()));
        // No longer the owner: a rename is refused, and leaving is allowed.
        sendGroup(localId, id, 5, "mine", null, null);
        sendGroup(localId, id, 3, null, null, new JSONArray().put(alice));
        Devices.waitFor("left", () -> stored(localId).getMembers().length() == 2);
        // The name is still the one set before ownership moved, showing the later rename was
        // refused.
        assertEquals("crew", stored(localId).getGroupName());

        devices.become(carol);
        GroupModel seen = Devices.waitFor("group", () -> {
            GroupModel g = DBGroupsMapper.getInstance().getGroup(id, true);
            // Returns null until the group has two members, so the wait ends only after the leave
            // has arrived as well.
            return g.getMembers() != null && g.getMembers().length() == 2 ? g : null;
        });
        assertEquals("crew", seen.getGroupName());
        assertEquals(bob, seen.getOwner());
        List<HeaderModel> events = DBHeaderMapper.getInstance().getConversationViewHeaders(id);
        StringBuilder codes = new StringBuilder();
        for (HeaderModel event : events) {
            // Each event header's priority is the operation that made it, so the string reads the
            // events in stored order.
            codes.append(event.getPriority());
        }
        // Carol was added (2), then saw the rename (5), the new admin (4) and Alice leave (3).
        assertEquals("2543", codes.toString());
        // The leave event's subject is the JSON array of members who left.
        assertEquals(new JSONArray().put(alice).toString(), events.get(3).getSubject());
        // A group message reaches the members by the group's id and key.
        int message = MessagingTest.send(carol, bob, "hello crew", "-1", null, id);

        devices.become(bob);
        HeaderModel received = MessagingTest.stored(message);
        assertEquals(id, received.getThreadId());
        assertEquals("hello crew", MessagingTest.body(received));
        // A V2 row without its group id, as the list finds them at start, gets it from the server.
        DBHeaderMapper.getInstance().updateForGroupId("", String.valueOf(message));
        ControlMessageOptions.getSingleMessage(message);
        Devices.waitFor("group id", () -> id.equals(MessagingTest.stored(message).getGroupId()));
    }
}
