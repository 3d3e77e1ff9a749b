/*
 * Drives the contact screens in Robolectric across several accounts that `Devices` creates and
 * switches between, checking what each screen lists and which intents it starts. Small helpers
 * build activities, pick fragments out of a tab host, wait for list rows and count rows of the
 * contact-request table through ContactMessageMapper. Every read runs after `devices.become`, so
 * it sees only the current account's data. Requests, answers and server look-ups arrive
 * asynchronously, so most checks go through `Devices.waitFor` with a condition rather than
 * asserting at once.
 */
package solutions.safecom.securemessenger.sender;

import static solutions.safecom.securemessenger.sender.Devices.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.ContactTabsActivity;
import solutions.safecom.securemessenger.activities.ContactsFragment;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.list.ContactsListActivity;
import solutions.safecom.securemessenger.activities.list.ConversationViewActivity;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.InviteFriendsMapper;
import solutions.safecom.securemessenger.contacts.ui.FindFriendsTabs;
import solutions.safecom.securemessenger.contacts.ui.InviteEmailFragment;
import solutions.safecom.securemessenger.contacts.ui.InviteFriendsTabs;
import solutions.safecom.securemessenger.contacts.ui.RejectedFragment;
import solutions.safecom.securemessenger.contacts.ui.RequestFragment;
import solutions.safecom.securemessenger.contacts.ui.SingleContactSearch;
import solutions.safecom.securemessenger.contacts.ui.SuggestionsFragment;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.stubs.DeviceContactsProvider;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/**
 * The contact screens, between accounts on the broker and the account stand-in: friend requests
 * from the single search and from the device's contacts, answered on the requests tab; the
 * contacts list (add by id, search, chat, multi-select chat, ad-hoc group), the share picker and
 * the e-mail invite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class ContactJobsTest {
	/**
	 * Built fresh before each test and closed after it, so each test makes its own accounts.
	 */
	private Devices devices;

	@Before
	public void setUp() throws Exception {
		devices = new Devices();
	}

	@After
	public void tearDown() throws Exception {
		// JUnit runs this even when the test failed, so a failing test still closes its accounts.
		devices.close();
	}


	/**
	 * Returns the first fragment attached to the activity's support fragment manager that is an
	 * instance of type, or null if none is attached yet. Some callers dereference the result at
	 * once, so a missing fragment shows up as a NullPointerException; the rejected tab is instead
	 * wrapped in waitFor. The unchecked cast cannot fail because isInstance has just checked the
	 * type.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T fragment(SherlockFragmentActivity tabs, Class<T> type) {
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		return null;
	}

	/**
	 * Builds FindFriendsTabs through setup, so the tab chosen by the "selectedTab" extra has its
	 * fragment attached and its view created before the caller looks it up. The tests use tab 0
	 * for suggestions, 1 for requests and 2 for rejected requests.
	 */
	private static FindFriendsTabs findFriends(int tab) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindFriendsTabs.class).putExtra("selectedTab", tab);
		return Robolectric.buildActivity(FindFriendsTabs.class, intent).setup().get();
	}

	/** Waits for the list to hold one row, and returns that row's view. */
	private static View onlyRow(ListView list) throws Exception {
		// The adapter fills asynchronously, so a count taken straight after the screen opens could
		// still be 0.
		waitFor("one row", () -> list.getAdapter().getCount() == 1);
		// Passing a null convert view makes the adapter inflate a new row, so the view reflects
		// the adapter's current data rather than a recycled row.
		return list.getAdapter().getView(0, null, list);
	}

	/**
	 * Throws if the row has no view with that id or the view is not a TextView, which fails the
	 * test at that point.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Rows of the contact-request table with the status, and with a server id if asked. */
	private static int requests(int status, boolean sent) {
		// Counts the rows the mapper returns for status. When sent is true, only rows whose
		// server_id column is non-null are counted. For example, two status-0 rows, one of them
		// with a server id, give requests(0, false) = 2 and requests(0, true) = 1.
		Cursor cursor = ContactMessageMapper.getInstance().getMessageIdsWithStatus(status);
		int count = 0;
		while (cursor.moveToNext()) {
			// The conditional operator binds more loosely than ||, so this reads as (!sent ||
			// serverId != null) ? 1 : 0.
			count += !sent || cursor.getString(cursor.getColumnIndex("server_id")) != null ? 1 : 0;
		}
		// The cursor is closed here because these helpers run over and over inside waitFor polls.
		cursor.close();
		return count;
	}

	private static void search(SingleContactSearch search, String what) {
		((EditText) search.findViewById(R.id.emailorphone)).setText(what);
		// The click runs the same search as a user tapping the button, on whatever the field holds
		// at that moment.
		search.findViewById(R.id.searchContact).performClick();
	}

	/** Opens the requests tab once the request from name has arrived, and presses allow or ignore. */
	private static void answer(String name, int button) throws Exception {
		// Exactly one status-0 request must be stored for the current account before its tab is
		// opened; with none, the list could open empty.
		waitFor("request", () -> requests(0, false) == 1);
		// Tab 1 hosts RequestFragment. A new FindFriendsTabs is built on each call, so the list is
		// read from the stored requests.
		ListView list = (ListView) fragment(findFriends(1), RequestFragment.class).getView()
				.findViewById(R.id.friendrequestedlist);
		View row = onlyRow(list);
		assertEquals(name, text(row, R.id.contact_names));
		row.findViewById(button).performClick();
		// The answered row leaves the adapter at once, before any reply from the server.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void requestsFromSearchAndSuggestionsAreAnsweredAndSeenByTheRequester() throws Exception {
		// Three separate accounts. Each request and answer below runs as the account made current
		// by become.
		String ann = devices.account("ann4"), bob = devices.account("bob4"), cat = devices.account("cat4");
		devices.become(ann);
		// The device contact has no phone numbers and only an e-mail built from the second
		// account's id, so any suggestion must come from matching that address.
		DeviceContactsProvider.register().addContact("Bobby", new String[0], new String[] {bob + "@example.com"});

		// Cat is found by e-mail; a mistyped address is refused, and the same search again finds her.
		SingleContactSearch search = Robolectric.buildActivity(SingleContactSearch.class).setup().get();
		ListView found = (ListView) search.findViewById(R.id.listview);
		search(search, cat + "@example.com");
		onlyRow(found);
		// The address is cut before its top-level part. The screen shows an error on the field
		// instead of a result, and the next search with the full address must still work.
		search(search, cat + "@example");
		EditText box = (EditText) search.findViewById(R.id.emailorphone);
		waitFor("refusal", () -> box.getError() != null);
		assertEquals(search.getString(R.string.search_contact_error), box.getError().toString());
		search(search, cat + "@example.com");
		assertEquals("cat4", text(onlyRow(found), R.id.name));
		// A fresh row view is taken, because the earlier result row was inflated before the list
		// was searched again.
		found.getAdapter().getView(0, null, found).findViewById(R.id.inviteButton).performClick();

		// Bob is suggested from the device's contacts, under the name the device knows him by, also
		// where find friends was left while its server search ran.
		PausedExecutorService server = new PausedExecutorService();
		// AsyncTasks now queue on a paused executor instead of running. The server search started
		// by the tab below can then only finish after its activity has been paused, stopped and
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(server);
		Robolectric.buildActivity(FindFriendsTabs.class, new Intent(RuntimeEnvironment.getApplication(), FindFriendsTabs.class)
				.putExtra("selectedTab", 0)).setup().pause().stop().destroy();
		// The default executor is restored before the queued work runs, so later screens run their
		// tasks normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		server.runAll();
		// Runs whatever the finished tasks posted back to the main thread before the suggestions
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView suggested = (ListView) fragment(findFriends(0), SuggestionsFragment.class).getView().findViewById(R.id.list);
		View bobby = onlyRow(suggested);
		assertEquals("Bobby", text(bobby, R.id.contact_names));
		bobby.findViewById(R.id.inviteButton).performClick();
		// The row, shown again, says the request is sent.
		assertFalse(suggested.getAdapter().getView(0, null, suggested).findViewById(R.id.inviteButton).isEnabled());
		// Both requests, one from the search and one from the suggestion, must have server ids
		// before the recipients can receive them.
		waitFor("requests sent", () -> requests(0, true) == 2);

		devices.become(bob);
		answer("ann4", R.id.allow);
		devices.become(cat);
		// One recipient allows and the other ignores, so the requester can be checked for both
		// outcomes.
		answer("ann4", R.id.ignore);

		devices.become(ann);
		// On the requester, one request must reach status 2, as the ignored answer shows, and the
		// accepting account's profile must be stored with a first name before the lists are read.
		waitFor("answers", () -> requests(2, false) == 1 && DBContactsMapper.getInstance().getContact(bob).getFirstName() != null);
		ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		// Only the account that allowed appears in the contacts list; the ignoring account is left
		// out.
		assertEquals(bob, text(onlyRow((ListView) contacts.findViewById(R.id.list)), R.id.cashewnutid));
		FindFriendsTabs tabs = findFriends(2);
		// The rejected tab's fragment may attach after setup, so the lookup is polled instead of
		// read once.
		RejectedFragment rejected = waitFor("rejected tab", () -> fragment(tabs, RejectedFragment.class));
		assertEquals("cat4", text(onlyRow((ListView) rejected.getView().findViewById(R.id.friendrejectedlist)), R.id.contact_names));
	}

	/** Searches the list for what matches one of its two rows, then closes the search. */
	private static void search(Activity activity, ListView list, String what) throws Exception {
		// The list must hold exactly two rows, one of which matches what. The menu is read through
		// the window's panel state, as ConversationListJobsTest.menu does.
		MenuItem search = ConversationListJobsTest.menu(activity).findItem(R.id.menu_search);
		search.expandActionView();
		// The search field is given the focus explicitly, so its text change is handled as typed
		// input.
		shadowOf(activity).setCurrentFocus(search.getActionView());
		((EditText) search.getActionView()).setText(what);
		assertEquals(1, list.getAdapter().getCount());
		search.collapseActionView();
		// Collapsing the search clears the filter, bringing both rows back.
		assertEquals(2, list.getAdapter().getCount());
	}

	private static void add(ContactsListActivity list, String id) throws Exception {
		ConversationListJobsTest.menu(list).performIdentifierAction(R.id.contacts_add, 0);
		// The add item opens a dialog; the latest dialog shown is taken to be that one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.add_contact)).setText(id);
		dialog.findViewById(R.id.dialogButtonOK).performClick();
	}

	private static void toast(ContactsListActivity list, int text) throws Exception {
		// Waits until the latest toast carries exactly this string, then resets the record.
		// Without the reset, the same toast from an earlier add would satisfy the next wait at
		// once.
		waitFor(list.getString(text), () -> list.getString(text).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Long-presses the rows, with a file being forwarded, and picks the item from the selection's action mode. */
	private static Intent select(int item, int... rows) throws Exception {
		// Each call builds its own list activity with forwarded-file extras, so selections never
		// carry between calls and the extras can be checked on the started chat.
		Intent forward = new Intent(RuntimeEnvironment.getApplication(), ContactsListActivity.class)
				.putExtra("filePath", "/f/1.jpg").putExtra("mimeType", "image/jpeg").putExtra("forwarded_attchment", "cat.jpg");
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, forward).setup().get();
		ListView view = (ListView) list.findViewById(R.id.list);
		for (int row : rows) {
			// The long-click listener is called directly with a null view and the row position as
			// the id, so each listed row joins the selection.
			view.getOnItemLongClickListener().onItemLongClick(view, null, row, row);
		}
		// The selection's action mode is held in a private field, read here by reflection to reach
		// its menu.
		Field mode = ContactsListActivity.class.getDeclaredField("mActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(list)).getMenu().performIdentifierAction(item, 0);
		// Returns the intent of the activity the chosen action starts, waiting because it may
		// start only after a server reply.
		return waitFor("chat", () -> shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void contactsAddedByIdAreFoundChattedWithGroupedAndPickedForAShare() throws Exception {
		String dan = devices.account("dan5"), eve = devices.account("eve5"), fay = devices.account("fay5");
		devices.become(dan);
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		// An id this short is refused with the valid-id message.
		add(list, "ab");
		toast(list, R.string.valid_cashewnut_id);
		// A well-formed id that belongs to no account is refused with the not-exist message, and
		// nothing is added.
		add(list, "nobody" + eve);
		toast(list, R.string.message_compose_not_exist);
		ListView rows = (ListView) list.findViewById(R.id.list);
		assertEquals(0, rows.getCount());
		add(list, eve);
		toast(list, R.string.added_contact);
		add(list, fay);
		toast(list, R.string.added_contact);
		// The added contacts are the list's rows at once.
		assertEquals(2, rows.getCount());
		// Adding a listed contact again keeps one row for it.
		add(list, eve);
		// The repeated add still shows the added message, yet the row count stays at 2.
		toast(list, R.string.added_contact);
		assertEquals(2, rows.getCount());

		// A new activity makes sure the rows come from storage rather than from the earlier
		// adapter.
		list = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		search(list, (ListView) list.findViewById(R.id.list), "fay");
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(ConversationViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(Arrays.asList(eve), chat.getSerializableExtra("to"));
		// A one-to-one chat's thread id is what ThreadIdGenerator gives for the own id and a
		// vector holding the recipient.
		assertEquals(ThreadIdGenerator.getThreadId(dan, new Vector<String>(Arrays.asList(eve))), chat.getStringExtra("threadId"));

		chat = select(R.id.done, 0, 1);
		// The recipients come out in the order [second, first], while the thread id is expected
		// from the vector [first, second].
		assertEquals(Arrays.asList(fay, eve), chat.getSerializableExtra("to"));
		assertEquals(ThreadIdGenerator.getThreadId(dan, new Vector<String>(Arrays.asList(eve, fay))), chat.getStringExtra("threadId"));
		assertEquals("cat.jpg", chat.getStringExtra("forwarded_attchment"));
		// The ad-hoc group opens once the server has made it.
		chat = select(R.id.createpGroup, 0, 1);
		// For an ad-hoc group the own account is first among the recipients, and the chat's thread
		// id is the group's server id.
		assertEquals(Arrays.asList(dan, fay, eve), chat.getSerializableExtra("to"));
		assertTrue(chat.getStringExtra("groupId").length() > 0);
		assertEquals(chat.getStringExtra("groupId"), chat.getStringExtra("threadId"));
		assertEquals("cat.jpg", chat.getStringExtra("forwarded_attchment"));

		// Shared text, once a contact is picked, waits in that chat's message box.
		Intent share = new Intent(RuntimeEnvironment.getApplication(), ContactTabsActivity.class)
				.putExtra("filePath", "").putExtra("mimeType", "").putExtra("forwarded_message", "look")
				.putExtra("forwarded_attchment", "note.txt");
		ContactTabsActivity picker = Robolectric.buildActivity(ContactTabsActivity.class, share).setup().get();
		ListView contacts = (ListView) fragment(picker, ContactsFragment.class).getView().findViewById(R.id.list);
		search(picker, contacts, "eve");
		// Position 1 of the full list after collapsing is the second contact, the only one in the
		// expected "to" list.
		contacts.performItemClick(null, 1, 1);
		chat = shadowOf(picker).getNextStartedActivity();
		assertEquals(Arrays.asList(fay), chat.getSerializableExtra("to"));
		ConversationViewActivity conversation = Robolectric.buildActivity(ConversationViewActivity.class, chat).setup().get();
		// The new conversation places the forwarded message in its message box instead of sending
		// it.
		assertEquals("look", ((EditText) conversation.findViewById(R.id.message_text)).getText().toString());
		// Picked by a long press and done, the share keeps its attachment too.
		picker = Robolectric.buildActivity(ContactTabsActivity.class, share).setup().get();
		ContactsFragment fragment = fragment(picker, ContactsFragment.class);
		contacts = (ListView) fragment.getView().findViewById(R.id.list);
		contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 0, 0);
		// ContactsFragment holds its own action mode in a private field of the same name, reached
		// the same way as in select.
		Field mode = ContactsFragment.class.getDeclaredField("mActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(fragment)).getMenu().performIdentifierAction(R.id.done, 0);
		assertEquals("note.txt", shadowOf(picker).getNextStartedActivity().getStringExtra("forwarded_attchment"));
	}

	@Test
	public void mailInviteGoesToTheTickedAddresses() throws Exception {
		// This test needs only one account.
		devices.become(devices.account("gil5"));
		// The e-mail invite, opened again once the account service has found no user among the
		// device's addresses, offers them.
		DeviceContactsProvider.register().addContact("Gus", new String[0], new String[] {"gus@example.org"});
		Intent inviteByMail = new Intent(RuntimeEnvironment.getApplication(), InviteFriendsTabs.class).putExtra("selectedTab", 1);
		// This first activity only starts the look-up; its data is read through the second one
		// built below.
		Robolectric.buildActivity(InviteFriendsTabs.class, inviteByMail).setup();
		waitFor("users found", () -> {
			// The cursor is closed on every poll, whether or not it held rows.
			Cursor stored = InviteFriendsMapper.getInstance().getInviteData();
			boolean found = stored.getCount() > 0;
			stored.close();
			return found;
		});
		InviteFriendsTabs invite = Robolectric.buildActivity(InviteFriendsTabs.class, inviteByMail).setup().get();
		ListView addresses = (ListView) fragment(invite, InviteEmailFragment.class).getView().findViewById(R.id.list);
		View gus = onlyRow(addresses);
		assertEquals("gus@example.org", text(gus, R.id.phnum));
		((CheckBox) gus.findViewById(R.id.checkBox)).setChecked(true);
		ConversationListJobsTest.menu(invite).performIdentifierAction(R.id.invite, 0);
		Intent mail = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The mailto data holds the ticked address followed by a comma.
		assertEquals("mailto:gus@example.org,", mail.getDataString());
	}
}
