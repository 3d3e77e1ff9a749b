/*
 * Drives the app's sign-up, sign-in, name edit, contact look-up and subscription screens under
 * Robolectric against the account server that LocalServers starts, then checks what the screens
 * show and what lands in ProfileStore, DBAccountsMapper and DBContactsMapper. setUp wipes the
 * local stores and picks a fresh run suffix, so each test's ids and e-mails are new to the server
 * even if it keeps users from earlier tests. The screens answer only after their server calls, so
 * every check goes through waitFor, and next builds on it to catch the screen an activity starts.
 * account and post seed the server directly through LomentHttpConnection, bypassing the screens.
 */
package solutions.safecom.securemessenger.sthithi.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.AccountActivity;
import solutions.safecom.securemessenger.activities.ActivateSubscription;
import solutions.safecom.securemessenger.activities.CongratulationsActivity;
import solutions.safecom.securemessenger.activities.EditUserNameActivity;
import solutions.safecom.securemessenger.activities.ReportActivity;
import solutions.safecom.securemessenger.activities.SignInActivity;
import solutions.safecom.securemessenger.activities.SignUpActivityNew;
import solutions.safecom.securemessenger.activities.list.ContactsListActivity;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.stubs.LocalServers;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/** The account jobs through the screens that run them, against the account service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class AccountServiceTest {

    /**
     * Set anew by setUp before every test, and shared by the helpers and assertions of that test.
     */
    String run, email, id;

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        // Clears what an earlier test stored on this phone, so each test starts with no profile
        // and no messenger account.
        ProfileStore.getInstance().deleteAll();
        DBAccountsMapper.getInstance().deleteAll();
        // Taking nanoTime modulo 100000000 keeps the suffix to at most six base-36 characters,
        // since 36^6 is above 10^8.
        run = Long.toString(System.nanoTime() % 100000000L, 36);
        id = "acc" + run;
        email = id + "@example.org";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline, checked only while the condition is false, so a condition already
        // true returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, such as results handed back from
            // background work. The sleep gives other threads time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static Intent next(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent out of the shadow's queue, so a later call sees
        // the one after it. The one-element array carries the result out of the lambda, which can
        // only capture effectively final locals.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** An account on the server; with store, also what a sign-in leaves on this phone. */
    private static void account(String id, String email, String name, boolean store) throws Exception {
        // The plain register path creates the user only. The next call then adds the messenger id
        // under the device segment "phone".
        post("/user/register", "primary_email", email, "password", "secret1", "name", name, "primary_mobile_number", "15550100");
        post("/user/" + email + "/product/cashewnut/device/phone/accounts/new/", "cashewnut_username", id);
        if (store) {
            // Fills the local profile with the same e-mail and password, so the screens'
            // authenticated calls pass the server's password check.
            ProfileStore.getInstance().insert(new LomentDataModel(name, "secret1", email, email, "15550100", "1", "US", ""));
            AccountsModel account = new AccountsModel();
            account.setCashewnutId(id);
            DBAccountsMapper.getInstance().insert(account);
        }
    }

    private static JSONObject post(String path, String... params) throws Exception {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        // params holds name and value pairs in turn, so its length must be even. An odd count
        // makes params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2) list.add(new BasicNameValuePair(params[i], params[i + 1]));
        return new JSONObject(new LomentHttpConnection().sendPost(AppConfiguration.STHITHIAPI + path, list));
    }

    /** Sends the new sign-up form filled in, with a promo code the account service takes. */
    public static SignUpActivityNew signUp(String email, String id) {
        // The server refuses a promo code unless it was added first. Deriving the code from the id
        // gives each sign-up its own code.
        LocalServers.accounts.addPromoCode("promo-" + id);
        SignUpActivityNew signUp = Robolectric.setupActivity(SignUpActivityNew.class);
        type(signUp, R.id.et_email_register, email);
        type(signUp, R.id.et_confirm_email_register, email);
        type(signUp, R.id.et_password_register, "secret1");
        type(signUp, R.id.et_password_confirm_register, "secret1");
        type(signUp, R.id.et_username_register, id);
        type(signUp, R.id.reg_mobile, "5550100");
        type(signUp, R.id.et_promo_code, "promo-" + id);
        signUp.findViewById(R.id.btn_register).performClick();
        return signUp;
    }

    @Test
    public void signUpThenSignInStoresProfileAndMessengerId() throws Exception {
        // A build with no preset country asks for one first.
        AppConfiguration.APPLICATION_TYPE = AppConfiguration.CASHEW;
        // APPLICATION_TYPE is static, so finally restores it even if the assertion fails.
        // Otherwise the signUp below and later tests would run as the other build.
        try {
            SignUpActivityNew noCountry = signUp(email, id);
            // The second signUp reuses this e-mail and id, which the server would refuse as taken
            // had this attempt reached it.
            assertEquals(noCountry.getString(R.string.error_field_required),
                    ((TextView) noCountry.findViewById(R.id.country_code)).getError().toString());
        } finally {
            AppConfiguration.APPLICATION_TYPE = AppConfiguration.SAFECOM_MESSENGER;
        }
        SignUpActivityNew signUp = signUp(email, id);
        assertEquals(CongratulationsActivity.class.getName(), next(signUp).getComponent().getClassName());

        // A new phone: nothing stored. A wrong password first, then the right one.
        ProfileStore.getInstance().deleteAll();
        // Only the phone's stores are wiped. The account signed up above stays on the server.
        DBAccountsMapper.getInstance().deleteAll();
        final SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        type(signIn, R.id.et_username, email);
        type(signIn, R.id.et_password, "wrong1");
        signIn.findViewById(R.id.btn_login).performClick();
        final String fail = signIn.getString(R.string.signin_login_fail);
        // A wrong password makes the server answer WRONG_PASSWORD, which the screen shows as the
        // login-fail toast.
        waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        // A null id shows that the failed sign-in stored no profile.
        assertNull(ProfileStore.getInstance().getLomentData().getLomentId());

        // An account whose e-mail is not yet confirmed gets the activation notice.
        type(signIn, R.id.et_password, "secret1");
        LocalServers.accounts.setActivated(email, false);
        signIn.findViewById(R.id.btn_login).performClick();
        // The progress dialog stays latest until the server answers. Waiting for another dialog
        // means the activation notice has replaced it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("activate your account"));
        // The unconfirmed account must not move on to another screen.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        // Confirms the account again, so the next click with the same password goes through.
        LocalServers.accounts.setActivated(email, true);


        signIn.findViewById(R.id.btn_login).performClick();
        Intent chooseId = next(signIn);
        assertEquals(email, chooseId.getStringExtra("email"));
        // "self" holds the ids added from this device's identifier. signUp registered the id under
        // that identifier, so the server lists it there rather than under other accounts.
        assertEquals(Arrays.asList(id), chooseId.getStringArrayListExtra("self"));
        // The profile is stored during sign-in, before the id-choosing screen opens.
        assertEquals(email, ProfileStore.getInstance().getLomentData().getEmail());
        assertEquals("secret1", ProfileStore.getInstance().getLomentData().getPassword());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, chooseId).setup().get();
        ((Spinner) account.findViewById(R.id.oldid)).setSelection(1);
        // Lets the spinner's queued selection handling run before the button reads the choice.
        shadowOf(Looper.getMainLooper()).idle();
        account.findViewById(R.id.btnAddAcc).performClick();
        assertEquals(ConversationListActivity.class.getName(), next(account).getComponent().getClassName());
        // The chosen id is now the phone's messenger account.
        assertEquals(id, DBAccountsMapper.getInstance().getAccount().getCashewnutId());
    }

    @Test
    public void nameEditIsStoredHereAndOnTheServer() throws Exception {
        // Stored locally as well, since the edit screen works from the phone's profile.
        account(id, email, "Ann", true);
        final EditUserNameActivity edit = Robolectric.setupActivity(EditUserNameActivity.class);
        type(edit, R.id.reg_mobile, "Ann Other");
        edit.findViewById(R.id.btn_ok).performClick();
        // The screen finishes only after the server has answered the name change.
        waitFor(() -> edit.isFinishing());
        assertEquals("Ann Other", ProfileStore.getInstance().getLomentData().getUsername());
        // authenticate returns the server's current name, which proves the update reached the
        // server and not just the phone.
        assertEquals("Ann Other", post("/user/" + email + "/authenticate", "password", "secret1").getString("name"));
    }

    @Test
    public void contactLookUpStoresAKnownIdAndRefusesAnUnknownOne() throws Exception {
        // Bob exists only on the server. Ann is stored locally, so she is the phone's user who
        // looks Bob up.
        account("bob" + run, "bob" + run + "@example.org", "Bob", false);
        account(id, email, "Ann", true);
        final ContactsListActivity contacts = Robolectric.setupActivity(ContactsListActivity.class);

        // The first id is known to the server and the second never registered, so each case is run
        // through the same dialog.
        for (String other : new String[] {"bob" + run, "nobody" + run}) {
            contacts.addContact();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.add_contact)).setText(other);
            dialog.findViewById(R.id.dialogButtonOK).performClick();
            // The toast expected for each case: added for Bob, not-exist for the unknown id.
            final String toast = contacts.getString(other.startsWith("bob") ? R.string.added_contact : R.string.message_compose_not_exist);
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
            // Clears the toast record so the next case's wait cannot match a leftover toast.
            ShadowToast.reset();
        }
        assertEquals("Bob", DBContactsMapper.getInstance().getContact("bob" + run).getFirstName());
        // The unknown id still leaves a stored contact, but with an empty first name.
        assertEquals("", DBContactsMapper.getInstance().getContact("nobody" + run).getFirstName());
    }

    @Test
    public void subscriptionIsStoredAsATrialAndAnActivationKeyIsRefused() throws Exception {
        account(id, email, "Ann", true);
        // Opening the report screen fetches the subscription. The server reports every one as a
        // trial, type "T", active for 30 days after registration.
        Robolectric.setupActivity(ReportActivity.class);
        waitFor(() -> "Active".equals(ProfileStore.getInstance().getLomentData().getSubscriptionStatus()));
        assertEquals("T", ProfileStore.getInstance().getLomentData().getSubscriptionType());

        final ActivateSubscription activate = Robolectric.setupActivity(ActivateSubscription.class);
        type(activate, R.id.activation_key, "KEY-" + run);
        activate.findViewById(R.id.subcribeButton).performClick();
        // The server refuses every key with this message, which the screen shows as a toast.
        waitFor(() -> "Invalid activation key".equals(ShadowToast.getTextOfLatestToast()));
        // A refused key keeps the screen open.
        assertTrue(!activate.isFinishing());
        // The refusal leaves the stored trial type unchanged.
        assertEquals("T", ProfileStore.getInstance().getLomentData().getSubscriptionType());
    }
}
