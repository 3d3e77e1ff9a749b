/*
 * Drives ConversationListActivity and the group and contact profile screens it opens, on accounts
 * made with `Devices` and messages sent with `MessagingTest`. Its static helpers are shared with
 * other tests: `menu` reads the built options menu through the window's private panel state,
 * `layout` measures and lays out the decor view so a ListView has child views, `contextItem` and
 * `confirm` work the context-menu and alert dialogs, and `rows` builds every row's view from the
 * adapter to read its preview. Loading, paging and syncing are asynchronous, so the checks wait
 * for counts or texts before asserting.
 */
package solutions.safecom.securemessenger.sender;

import static solutions.safecom.securemessenger.sender.Devices.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.activities.list.GroupProfileActivity;
import solutions.safecom.securemessenger.activities.list.ProfileActivity;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/**
 * The conversation list's jobs, on phones of accounts on the broker: paging, search, thread
 * delete, sync; and on a group's and a contact's row, info, exit and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class ConversationListJobsTest {
    private Devices devices;

    @After
    public void tearDown() throws Exception {
        if (devices != null) {
            devices.close();
        }
    }


    /** Lays the screen out at the device's size, so a list has its row views. */
    static void layout(Activity activity) {
        // Without a measure and layout pass a ListView has no child views, and getChildAt would
        // return null for any position.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /** The options menu the window built through the activity. */
    static Menu menu(Activity activity) throws Exception {
        Window window = activity.getWindow();
        // getPanelState is a private method of the window's concrete class, so it is found on
        // window.getClass() rather than on Window.
        Method panel = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        Object state = panel.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
        // The menu is read from the panel state's private field, so the helper returns the same
        // menu instance the activity filled in.
        Field menu = state.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(state);
    }

    /** Long-presses the row at position and picks the context menu item titled title. */
    static void contextItem(Activity activity, ListView list, int position, int title) {
        // Scrolling to the position first and then laying out ensures the row has a child view.
        // The child index is the position minus the first visible position: position 20 with row 5
        // first on screen gives child 15.
        list.setSelection(position);
        layout(activity);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // The context menu is shown as an AlertDialog whose list items are the MenuItems, matched
        // by title.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (activity.getString(title).equals(((MenuItem) dialog.getListView().getItemAtPosition(i)).getTitle())) {
                dialog.getListView().performItemClick(null, i, i);
                // The item's handler may post work to the main thread, which is run here before
                // the caller checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item has the title, which fails the test with that title's text.
        throw new AssertionError("no item " + activity.getString(title));
    }

    static void confirm() {
        // Presses the positive button of the latest alert, then runs the main-thread work it
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row's text preview, top down. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter position is inflated with a null convert view, so rows outside the
            // screen are read too.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message)).getText().toString());
        }
        return rows;
    }

    private static ListView open() throws Exception {
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        return (ListView) list.findViewById(R.id.chat_list_view);
    }

    @Test
    public void pagesSearchesDeletesAndSyncsConversations() throws Exception {
        devices = new Devices();
        String ann = devices.account("lia"), bob = devices.account("leo");
        devices.become(ann);
        // One conversation each with 21 ids (no one's but the server's to hold).
        int[] sent = new int[21];
        for (int i = 0; i < sent.length; i++) {
            // Each message goes to a different id, giving 21 separate conversations; the numbering
            // makes each preview unique.
            sent[i] = MessagingTest.send(ann, bob + "x" + i, "note " + i, "-1", new HashMap<String, String>(), null);
        }
        ListView list = open();
        ConversationListActivity activity = (ConversationListActivity) list.getContext();
        // Contact photos count by their bytes in the list's cache: two that pass its budget leave the newer.
        Bitmap photo = Bitmap.createBitmap(512, ConversationListActivity.mListMemoryCache.maxSize() / 4096 + 1, Bitmap.Config.ARGB_8888);
        ConversationListActivity.mListMemoryCache.put("1", photo);
        ConversationListActivity.mListMemoryCache.put("2", photo);
        assertNull(ConversationListActivity.mListMemoryCache.get("1"));
        // A page is 20 conversations; the next comes once the last row shows and the scroll stops.
        waitFor("first page", () -> list.getAdapter().getCount() == 20);
        // Selecting the last loaded row, laying out and reporting an idle scroll state is what
        // starts the load of the next page.
        list.setSelection(19);
        layout(activity);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("next page", () -> list.getAdapter().getCount() == 21);
        // The oldest conversation comes last, so the single row of the second page is the first
        // message sent.
        assertEquals("note 0", rows(list).get(20));

        MenuItem search = menu(activity).findItem(R.id.menu_search);
        search.expandActionView();
        // The field has the focus, as when the user types into it (Robolectric keeps the focus apart).
        shadowOf(activity).setCurrentFocus(search.getActionView());
        ((EditText) search.getActionView()).setText("note 7");
        assertEquals("[note 7]", rows(list).toString());
        search.collapseActionView();
        waitFor("all rows", () -> list.getAdapter().getCount() == 21);
        // After the search is collapsed all 21 previews are shown, and none repeats.
        assertEquals(21, new HashSet<String>(rows(list)).size());

        // Row 0 is the newest conversation, the last one sent.
        contextItem(activity, list, 0, R.string.conversation_delete_messages);
        confirm();
        assertEquals(20, list.getAdapter().getCount());
        assertFalse(rows(list).contains("note 20"));
        // The header disappears only after the server has handled the delete, so this polls.
        waitFor("deleted on the server", () -> DBHeaderMapper.getInstance().getMessageHeaderById(sent[20], false) == null);

        // A new phone of the same account: its empty list asks the server for everything.
        devices.become(ann, true);
        ListView restored = open();
        // 21 sent minus the one deleted leaves 20, and the deleted conversation is not restored.
        waitFor("restored", () -> restored.getAdapter().getCount() == 20);
        assertFalse(rows(restored).contains("note 20"));
        MessagingTest.send(ann, bob, "note 21", "-1", new HashMap<String, String>(), null);

        // Back on the first phone, sent there from the other one: shown after a refresh.
        devices.drop();
        devices.become(ann);
        ListView first = open();
        waitFor("rows", () -> first.getAdapter().getCount() == 20);
        ConversationListActivity firstActivity = (ConversationListActivity) first.getContext();
        // The first phone does not show the message sent from the other one until it is refreshed.
        menu(firstActivity).performIdentifierAction(R.id.refresh, 0);
        waitFor("synced", () -> rows(first).contains("note 21"));
    }

    /** Creates a group as the group create screen does; returns its server id. */
    static String group(String name, String owner, String... members) throws Exception {
        GroupModel group = new GroupModel();
        group.setGroupName(name);
        group.setOwner(owner);
        // The member array starts with the owner, followed by the given members.
        group.setMembers(new JSONArray().put(owner));
        for (String member : members) {
            group.getMembers().put(member);
        }
        int localId = (int) DBGroupsMapper.getInstance().insert(group);
        group.setGroupId(localId);
        // Operation 0 creates the group on the server; the local id set just before lets the reply
        // update the stored row.
        group.setOperation(0);
        SenderHandler.getInstance().sendGroup(group);
        // Returns the server group id once the server has assigned it to the stored row.
        return Devices.waitFor("server group id", () -> DBGroupsMapper.getInstance().getGroup("" + localId, false).getServerGroupId());
    }

    @Test
    public void aGroupWithNoStoredNameHoldsUpNoOtherRowAndAContactWithNoPhoneIsDrawn() throws Exception {
        devices = new Devices();
        String ann = devices.account("eva"), bob = devices.account("eli"), carol = devices.account("ian");
        devices.become(bob);
        int hello = MessagingTest.send(bob, ann, "hi eva", "-1", new HashMap<String, String>(), null);
        // Without the pause both rows could share a time and their order would be undefined.
        Thread.sleep(1000); // rows' times are kept to the second
        devices.become(carol);
        String club = group("club", carol, ann);
        devices.become(ann);
        // The direct message must be stored before the group's notice, so the notice is the newer
        // row.
        MessagingTest.stored(hello);
        // The group's notice is the newest row, so its details are looked up first; the group has no stored name.
        waitFor("club's notice", () -> DBHeaderMapper.getInstance().getConversationViewHeaders(club).size() > 0);
        GroupModel unnamed = DBGroupsMapper.getInstance().getGroup(club, true);
        // The stored name is removed so that the list meets a group row without a name.
        unnamed.setGroupName(null);
        DBGroupsMapper.getInstance().updateGroup(unnamed, false);
        ListView list = open();
        waitFor("eli's name", () -> "eli".equals(DBContactsMapper.getInstance().getContact(bob).getFirstName()));
        // Eli's phone is not known: his row still draws.
        DBContactsMapper.getInstance().update(bob, "eli", null, null);
        assertTrue(rows(list).contains("hi eva"));
    }

    @Test
    public void groupAndContactRowsOpenInfoLeaveAndDeleteTheGroup() throws Exception {
        devices = new Devices();
        String ann = devices.account("mia"), bob = devices.account("max");
        devices.become(bob);
        String team = group("team", bob, ann);
        int hello = MessagingTest.send(bob, ann, "hi ann", "-1", new HashMap<String, String>(), null);

        devices.become(ann);
        MessagingTest.stored(hello);
        ListView list = open();
        ConversationListActivity activity = (ConversationListActivity) list.getContext();
        // Two rows: the group's notice and the direct message.
        waitFor("rows", () -> list.getAdapter().getCount() == 2);
        // The group's row is the one that is not Max's message.
        contextItem(activity, list, 1 - rows(list).indexOf("hi ann"), R.string.conversation_groupinfo);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(team, info.getStringExtra("groupId"));
        Activity profile = Robolectric.buildActivity(GroupProfileActivity.class, info).setup().get();
        assertEquals("team", ((TextView) profile.findViewById(R.id.name)).getText().toString());

        contextItem(activity, list, 1 - rows(list).indexOf("hi ann"), R.string.conversation_exitfromgroup);
        String left = activity.getString(R.string.member_deleted_successfully);
        // Leaving is confirmed by a toast, which may arrive only after a server reply.
        waitFor(left, () -> left.equals(ShadowToast.getTextOfLatestToast()));
        // No longer a member: the group's row offers to delete the group.
        contextItem(activity, list, 1 - rows(list).indexOf("hi ann"), R.string.conversation_delete_group);
        confirm();
        assertEquals("[hi ann]", rows(list).toString());
        // A lookup by server id gives group id -1 once the group is no longer stored.
        assertEquals(-1, DBGroupsMapper.getInstance().getGroup(team, true).getGroupId());

        waitFor("max's name", () -> "max".equals(DBContactsMapper.getInstance().getContact(bob).getFirstName()));
        // Position 0 is now the only row left, the contact's message.
        contextItem(activity, list, 0, R.string.conversation_contactinfo);
        Activity contact = Robolectric.buildActivity(ProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("max", ((TextView) contact.findViewById(R.id.name)).getText().toString());
        assertEquals(bob, ((TextView) contact.findViewById(R.id.cashewnutId)).getText().toString());

        devices.become(bob);
        // The owner's phone sees the other member gone, leaving only itself in the member array.
        waitFor("ann left", () -> DBGroupsMapper.getInstance().getGroup(team, true).getMembers().toString().equals(
                new JSONArray().put(bob).toString()));
    }
}
