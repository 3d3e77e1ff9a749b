/*
 * Robolectric tests that drive the app's real activities against the servers LocalServers starts,
 * with device contacts registered through DeviceContactsProvider. Every test begins with an empty
 * profile store and accounts table, so the launcher routes to the splash screen until storeAccount
 * writes a profile and an account. Each screen's outcome is read from Robolectric shadows: the
 * next started intent, a result handed back with receiveResult, or whether the activity is
 * finishing.
 */
package solutions.safecom.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import solutions.safecom.securemessenger.activities.CountrySearchActivity;
import solutions.safecom.securemessenger.activities.LoginActivity;
import solutions.safecom.securemessenger.activities.SignUpActivityNew;
import solutions.safecom.securemessenger.activities.SplashActivity;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.contacts.ui.FindFriendsTabs;
import solutions.safecom.securemessenger.contacts.ui.InviteFriendsTabs;
import solutions.safecom.securemessenger.contacts.ui.InvitePhoneFragment;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.stubs.DeviceContactsProvider;
import solutions.safecom.securemessenger.stubs.LocalServers;

/** The launcher's routes and the jobs of the country picker, find-friends tabs and phone invite. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs before every test, so no account left by an earlier test changes where the launcher
     * routes.
     */
    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        ProfileStore.getInstance().deleteAll();
        DBAccountsMapper.getInstance().deleteAll();
    }

    /**
     * Builds and fully starts the main activity, checks that it finished itself as a pure router,
     * and returns the class name of the activity it started.
     */
    private static String launch() {
        Activity main = Robolectric.buildActivity(CashewnutMainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Fills both the profile store and the accounts table with messenger id ann01; the launcher
     * test counts this pair as a saved account.
     */
    private static void storeAccount() {
        LomentDataModel profile = new LomentDataModel();
        profile.setUsername("ann@example.org");
        profile.setEmail("ann@example.org");
        profile.setLomentId("ann@example.org");
        profile.setPassword("secret1");
        ProfileStore.getInstance().insert(profile);
        AccountsModel account = new AccountsModel();
        account.setCashewnutId("ann01");
        DBAccountsMapper.getInstance().insert(account);
    }

    @Test
    public void launcherRoutesBySavedAccountAndRememberMe() {
        // With both stores empty, the launcher goes to the splash screen.
        assertEquals(SplashActivity.class.getName(), launch());
        storeAccount();
        SettingsModel settings = new SettingsModel();
        // With remember status 0 a saved account is sent to the login screen, and with 1 straight
        // to the conversation list; the same settings object is saved again for the second case.
        settings.setRememberStatus(0);
        new SettingsStore().saveSettingsData(settings);
        assertEquals(LoginActivity.class.getName(), launch());
        settings.setRememberStatus(1);
        new SettingsStore().saveSettingsData(settings);
        assertEquals(ConversationListActivity.class.getName(), launch());
    }

    @Test
    public void pickedCountryReturnsItsCodeToSignUp() {
        SignUpActivityNew signUp = Robolectric.setupActivity(SignUpActivityNew.class);
        signUp.findViewById(R.id.spinner).performClick();
        // The click on the country button asks for a result; the pending request is kept both to
        // start the picker and later to hand its answer back.
        ShadowActivity.IntentForResult pick = shadowOf(signUp).getNextStartedActivityForResult();

        CountrySearchActivity countries = Robolectric.buildActivity(CountrySearchActivity.class, pick.intent).setup().get();
        ((EditText) countries.findViewById(R.id.search_country)).setText("united kingdom");
        ListView list = (ListView) countries.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(countries.isFinishing());

        // The picker's result code and intent go back to the sign-up activity, which puts the
        // dialling code on one button and the country name on the other.
        shadowOf(signUp).receiveResult(pick.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+44", ((Button) signUp.findViewById(R.id.country_code)).getText().toString());
        assertEquals("United Kingdom", ((Button) signUp.findViewById(R.id.spinner)).getText().toString());
    }

    @Test
    public void findFriendsOpensOnTheRequestsTabWhenAsked() {
        // A contacts provider with no contacts is registered before the tabs activity starts, so
        // the tabs have something to read.
        DeviceContactsProvider.register();
        Intent intent = new Intent(CashewnutApplication.app, FindFriendsTabs.class).putExtra("selectedTab", 1);
        FindFriendsTabs tabs = Robolectric.buildActivity(FindFriendsTabs.class, intent).setup().get();
        // The selectedTab extra of 1 must move both the pager and the action bar's navigation to
        // the second tab.
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, tabs.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void phoneInviteListsDeviceNumbersAndTextsTheTickedOnes() {
        storeAccount();
        DeviceContactsProvider contacts = DeviceContactsProvider.register();
        // One contact has only a number, the other a number and the signed-in user's address; both
        // rows are listed, and the ticked row 1 turns out to be the number-only contact, as the
        // SMS intent shows.
        contacts.addContact("Bob", new String[] {"+1 555 0101"}, new String[0]);
        contacts.addContact("Ann", new String[] {"+1 555 0100"}, new String[] {"ann@example.org"});

        ActivityController<InviteFriendsTabs> controller = Robolectric.buildActivity(InviteFriendsTabs.class).setup();
        InviteFriendsTabs tabs = controller.get();
        InvitePhoneFragment phone = null;
        // The phone invite fragment is found by its type among the fragments the tabs activity has
        // added; if several matched, the loop would keep the last.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof InvitePhoneFragment) phone = (InvitePhoneFragment) f;
        }
        ListView list = (ListView) phone.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox)).setChecked(true);

        // The invite menu item starts one SENDTO intent addressed to the ticked number, whose body
        // carries the sender's messenger id in double quotes.
        shadowOf(tabs).clickMenuItem(R.id.invite);
        Intent sms = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+1 555 0101", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("\"ann01\""));
    }
}
