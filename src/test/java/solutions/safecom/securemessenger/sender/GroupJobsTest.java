/*
 * Drives the group screens end to end with three accounts on one Devices. On ann's phone a group
 * is made through GroupsListActivity and GroupCreateActivity, and the list's search is checked.
 * Then, from GroupProfileActivity, a member is added, the group is renamed, one member is removed,
 * admin is handed on and ann exits. The test then takes up bob's and carol's phones and waits for
 * their engines to apply the changes before checking the stored group and the profile screen. The
 * menu and contextItem helpers come from ConversationListJobsTest.
 */
package solutions.safecom.securemessenger.sender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solutions.safecom.securemessenger.sender.ConversationListJobsTest.contextItem;
import static solutions.safecom.securemessenger.sender.ConversationListJobsTest.menu;
import static solutions.safecom.securemessenger.sender.Devices.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.GroupCreateActivity;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.activities.list.GroupProfileActivity;
import solutions.safecom.securemessenger.activities.list.GroupsListActivity;
import solutions.safecom.securemessenger.connection.ReceipientConnection;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/**
 * The group screens on phones of accounts on the broker: the groups list, group create, and the
 * group profile's add, rename, remove, admin and exit, each seen by the other members.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class GroupJobsTest {
    /**
     * Kept in a field so tearDown can close it even when an assertion fails midway.
     */
    private Devices devices;

    @After
    public void tearDown() throws Exception {
        if (devices != null) {
            devices.close();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the toast with the text of the string res. */
    private static void toast(Activity activity, int res) throws Exception {
        // Passes once the latest toast's text equals the resource string; the false result of a
        // mismatch makes waitFor poll again.
        waitFor(activity.getString(res), () -> activity.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void groupIsCreatedListedOpenedAndChangedFromItsProfile() throws Exception {
        // All three accounts are registered before become, which seeds ann's phone with only her
        // own account.
        devices = new Devices();
        String ann = devices.account("una"), bob = devices.account("ira"), carol = devices.account("ivo");
        devices.become(ann);
        // Contacts, as stored once a request is allowed; listed by name: Bob (ira), then Carol (ivo).
        ReceipientConnection.getInstance().get(bob);
        ReceipientConnection.getInstance().get(carol);
        // The new-group action must start GroupCreateActivity with status 1; that same intent then
        // builds the screen.
        GroupsListActivity groups = Robolectric.buildActivity(GroupsListActivity.class).setup().get();
        menu(groups).performIdentifierAction(R.id.contacts_new, 0);
        Intent next = shadowOf(groups).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("status", 0));
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class, next).setup().get();
        ListView contacts = (ListView) create.findViewById(R.id.list);
        // Row 0 is bob, the first contact by name.
        contacts.performItemClick(null, 0, 0);
        // Going on with no name must only set the required-field error on the name box.
        menu(create).performIdentifierAction(R.id.next, 0);
        assertEquals(create.getString(R.string.error_field_required), ((EditText) create.findViewById(R.id.groupname)).getError());
        type(create, R.id.groupname, "team");
        menu(create).performIdentifierAction(R.id.next, 0);
        // Creating the group runs in the background; getNextStartedActivity returns null until the
        // chat screen starts, so waitFor keeps polling.
        Intent chat = waitFor("chat", () -> shadowOf(create).getNextStartedActivity());
        String team = chat.getStringExtra("groupId");
        assertEquals(ConversationViewActivity.class.getName(), chat.getComponent().getClassName());
        // The stored group found under team reports team as its server id.
        assertEquals(team, DBGroupsMapper.getInstance().getGroup(team, true).getServerGroupId());

        // A new list screen reads the group just stored.
        groups = Robolectric.buildActivity(GroupsListActivity.class).setup().get();
        ListView list = (ListView) groups.findViewById(R.id.list);
        MenuItem search = menu(groups).findItem(R.id.menu_search);
        search.expandActionView();
        shadowOf(groups).setCurrentFocus(search.getActionView());
        ((EditText) search.getActionView()).setText("zz");
        // A query that matches no group empties the list.
        assertEquals(0, list.getAdapter().getCount());
        // Closing the search lists each group once again.
        search.collapseActionView();
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the only row opens the chat with the group id as threadId.
        list.performItemClick(null, 0, 0);
        assertEquals(team, shadowOf(groups).getNextStartedActivity().getStringExtra("threadId"));

        // The profile, as the list's "Group info" opens it; Ann is the admin.
        Intent info = new Intent(create, GroupProfileActivity.class).putExtra("from", ann)
                .putExtra("to", new ArrayList<String>()).putExtra("groupId", team);
        GroupProfileActivity profile = Robolectric.buildActivity(GroupProfileActivity.class, info).setup().get();
        ListView members = (ListView) profile.findViewById(R.id.list);
        // Add opens GroupCreateActivity again, this time listing contacts to add.
        menu(profile).performIdentifierAction(R.id.add, 0);
        Intent add = shadowOf(profile).getNextStartedActivity();
        GroupCreateActivity adding = Robolectric.buildActivity(GroupCreateActivity.class, add).setup().get();
        ((ListView) adding.findViewById(R.id.list)).performItemClick(null, 1, 1);
        // After picking row 1, add_member sends the change, and the screen finishes once it is
        // done.
        menu(adding).performIdentifierAction(R.id.add_member, 0);
        waitFor("added", adding::isFinishing);
        toast(adding, R.string.member_added_successfully);
        // Robolectric does not deliver the result by itself; handing back RESULT_OK makes the
        // profile reload its members, and ann, bob and carol make 3.
        shadowOf(profile).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(3, members.getAdapter().getCount());

        // Tapping the name opens a rename dialog; OK sends the new name and the toast confirms it.
        profile.findViewById(R.id.name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("crew");
        rename.findViewById(R.id.dialogButtonOK).performClick();
        toast(profile, R.string.groupname_changed);
        assertEquals("crew", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        // Row 2 is removed and row 1 made admin, each action awaiting its toast before the next;
        // carol's phone later shows her removal and bob's shows him as owner.
        contextItem(profile, members, 2, R.string.delete_member);
        toast(profile, R.string.member_deleted_successfully);
        contextItem(profile, members, 1, R.string.set_group_admin);
        toast(profile, R.string.admin_changed);
        // No longer the admin, Ann may leave.
        profile.findViewById(R.id.exit).performClick();
        // The exit is done once the profile shows the not-a-member view.
        waitFor("left", () -> profile.findViewById(R.id.not_group_member).getVisibility() == View.VISIBLE);

        // On bob's phone the group is taken only once one member is left, so every change before
        // ann's exit has been applied.
        devices.become(bob);
        GroupModel seen = waitFor("ann left", () -> {
            GroupModel group = DBGroupsMapper.getInstance().getGroup(team, true);
            return group.getMembers() != null && group.getMembers().length() == 1 ? group : null;
        });
        assertEquals("crew", seen.getGroupName());
        assertEquals(bob, seen.getOwner());
        assertEquals(new JSONArray().put(bob).toString(), seen.getMembers().toString());

        devices.become(carol);
        // Once the last notice, Carol's removal, is stored, her phone has taken in every change.
        waitFor("carol removed", () -> {
            List<HeaderModel> notices = DBHeaderMapper.getInstance().getConversationViewHeaders(team);
            return notices.size() > 0 && notices.get(notices.size() - 1).getPriority() == 3;
        });
        // The same info intent, now on carol's phone, must show the final name and the
        // not-a-member view.
        Activity removed = Robolectric.buildActivity(GroupProfileActivity.class, info).setup().get();
        assertEquals("crew", ((TextView) removed.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, removed.findViewById(R.id.not_group_member).getVisibility());
    }
}
