/*
 * Robolectric tests that walk the account screens end to end against the account service at
 * AppConfiguration.STHITHIAPI, started by LocalServers. The static helpers are shared with
 * SettingsJobsTest: waitFor polls a condition while running the main looper, because server calls
 * finish on other threads and post back; next and nextName wait for the next started activity;
 * post and ids talk to the service directly, to create users and to check what the screens sent.
 * Each test builds its addresses and ids from run, so users left on the service by earlier runs do
 * not clash.
 */
package solutions.safecom.securemessenger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutMainActivity;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountServiceTest;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;
import solutions.safecom.securemessenger.stubs.LocalServers;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/** Sign-up from the sign-in screen, a new messenger id, the lock screen, forgot password and sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class AccountJobsTest {

    /**
     * run is a short per-test suffix and email the address built from it; both are set anew in
     * setUp.
     */
    String run, email;

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        ProfileStore.getInstance().deleteAll();
        DBAccountsMapper.getInstance().deleteAll();
        CashewnutActivity.isHibernate = false;
        // nanoTime modulo 10^8 written in base 36 is at most six characters; for example 12345678
        // becomes 7clzi.
        run = Long.toString(System.nanoTime() % 100000000L, 36);
        email = "ann" + run + "@example.org";
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 20 seconds; each round idles the main looper so posted
        // callbacks run, then sleeps 50 ms to let background threads progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text still matches
        // until a newer one replaces it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent next(Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; getNextStartedActivity
        // removes the intent it returns, so it is read only once, inside the loop.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static String nextName(Activity activity) throws Exception {
        return next(activity).getComponent().getClassName();
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * params are names and values in turn, so post(path, "password", "secret1") sends one pair; an
     * odd count fails on the last name with ArrayIndexOutOfBoundsException, and the reply must be
     * a JSON object.
     */
    static JSONObject post(String path, String... params) throws Exception {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i += 2) list.add(new BasicNameValuePair(params[i], params[i + 1]));
        return new JSONObject(new LomentHttpConnection().sendPost(AppConfiguration.STHITHIAPI + path, list));
    }

    /** A user of the service; with an id, one that has a messenger id; with store, signed in on this phone. */
    static void account(String email, String id, boolean store) throws Exception {
        // Registers the user on the service with password secret1, mobile number 15550100 and
        // country US.
        post("/user/register", "primary_email", email, "password", "secret1", "name", "Ann", "primary_mobile_number", "15550100",
                "country_abbrev", "US");
        if (id != null) {
            // With an id, the service is also asked to create that messenger id for the user.
            post("/user/" + email + "/product/cashewnut/device/phone/accounts/new/", "cashewnut_username", id);
        }
        if (store) {
            // With store, the same profile goes into ProfileStore and the id into the accounts
            // table, which makes the phone signed in as this user.
            ProfileStore.getInstance().insert(new LomentDataModel("Ann", "secret1", email, email, "15550100", "1", "US", ""));
            AccountsModel account = new AccountsModel();
            account.setCashewnutId(id);
            DBAccountsMapper.getInstance().insert(account);
        }
    }

    /**
     * Returns the service's raw reply listing the user's messenger ids; callers look for an id
     * with its quotes, so a longer id that contains it does not match.
     */
    static String ids(String email) throws Exception {
        return new LomentHttpConnection().sendGetRequest(AppConfiguration.STHITHIAPI + "/user/" + email
                + "/product/cashewnut/device/null/accounts/all");
    }

    /**
     * Starts the main activity and returns the class name of the activity it routes to.
     */
    static String launch() throws Exception {
        return nextName(Robolectric.buildActivity(CashewnutMainActivity.class).setup().get());
    }

    @Test
    public void oldSignUpFromSignInGivesThePhoneNumberAsMessengerId() throws Exception {
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        signIn.findViewById(R.id.btn_register).performClick();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next(signIn)).setup().get();
        // A ten-digit mobile number from 5550000000 upward, varied per run by nanoTime so each run
        // registers a new one.
        String mobile = Long.toString(5550000000L + System.nanoTime() % 10000000L);
        type(signUp, R.id.et_username_register, "Ann");
        type(signUp, R.id.et_email_register, email);
        // The confirmation address lacks its .org ending, so the first submit must fail with the
        // invalid-email error on that field.
        type(signUp, R.id.et_confirm_email_register, "ann" + run + "@example");
        type(signUp, R.id.reg_mobile, mobile);
        type(signUp, R.id.et_password_register, "secret1");
        type(signUp, R.id.et_password_confirm_register, "secret1");
        signUp.findViewById(R.id.btn_register).performClick();
        assertEquals(signUp.getString(R.string.signup_valid_email),
                ((EditText) signUp.findViewById(R.id.et_confirm_email_register)).getError().toString());

        type(signUp, R.id.et_confirm_email_register, email);
        signUp.findViewById(R.id.btn_register).performClick();
        assertEquals(ConversationListActivity.class.getName(), nextName(signUp));
        // The stored messenger id is 1 followed by the mobile number, for example 15551234567 for
        // 5551234567.
        assertEquals("1" + mobile, DBAccountsMapper.getInstance().getAccount().getCashewnutId());
        assertEquals(email, ProfileStore.getInstance().getLomentData().getEmail());
        // The service also has the account: authenticating returns the name typed on the form.
        assertEquals("Ann", post("/user/" + email + "/authenticate", "password", "secret1").getString("name"));
        assertTrue(ids(email).contains("\"1" + mobile + "\""));
    }

    @Test
    public void signInWithoutAnIdCreatesOneAfterForgotPassword() throws Exception {
        // The first user has no messenger id; the second already holds the id taken, used below to
        // draw the already-exists refusal.
        account(email, null, false);
        String taken = "bob" + run;
        account(taken + "@example.org", taken, false);
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        // A bare name instead of an address makes forgot password ask for the login id rather than
        // send a link.
        type(signIn, R.id.et_username, "ann");
        signIn.findViewById(R.id.forgot_password).performClick();
        waitForToast(signIn.getString(R.string.signin_enter_lomentid1));
        type(signIn, R.id.et_username, email);
        signIn.findViewById(R.id.forgot_password).performClick();
        waitForToast(signIn.getString(R.string.login_link_sent_to) + " " + email);

        type(signIn, R.id.et_password, "secret1");
        signIn.findViewById(R.id.btn_login).performClick();
        // A user without a messenger id is sent to AccountActivity after signing in.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next(signIn)).setup().get();
        // No id to pick: OK before a new id is typed does nothing.
        account.findViewById(R.id.btnAddAcc).performClick();
        account.findViewById(R.id.create_new_id).performClick();
        // Each try is typed into the latest dialog: ab is refused as not valid, taken as already
        // in use, and the third is accepted. After each refusal the test waits for a showing
        // dialog with the id field before the next try.
        String[] tried = {"ab", taken, "ann" + run};
        String[] refusal = {account.getString(R.string.valid_cashewnut_id), account.getString(R.string.msg_cashewnut_id_exist)};
        for (int i = 0; i < tried.length; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.newid)).setText(tried[i]);
            dialog.findViewById(R.id.dialogButtonOK).performClick();
            if (i < refusal.length) {
                waitForToast(refusal[i]);
                waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.newid) != null);
            }
        }
        // The accepted id is both stored on the phone and listed by the service.
        assertEquals(ConversationListActivity.class.getName(), nextName(account));
        assertEquals("ann" + run, DBAccountsMapper.getInstance().getAccount().getCashewnutId());
        assertTrue(ids(email).contains("\"ann" + run + "\""));
    }

    @Test
    public void lockScreenRefusesAWrongPasswordRemembersTheUserUntilSignOut() throws Exception {
        // A new user signs up with the new form, which saves no settings, and opens the list.
        SignUpActivityNew signUp = AccountServiceTest.signUp(email, "ann" + run);
        // The new sign-up form leads to CongratulationsActivity, whose OK starts the conversation
        // list; that intent is reused to build the list at the start of each round.
        CongratulationsActivity done = Robolectric.buildActivity(CongratulationsActivity.class, next(signUp)).setup().get();
        done.findViewById(R.id.btn_ok).performClick();
        Intent list = next(done);

        // Signed out, then Back on the lock screen; each start asks for the password again. The
        // first time the user ticks "remember me", so the second sign-out starts from it being on.
        for (int remembered = 0; remembered < 2; remembered++) {
            ConversationListActivity conversations = Robolectric.buildActivity(ConversationListActivity.class, list).setup().get();
            // Sign-out starts LoginActivity with an EXTRA_INTENT extra, the form used as the lock
            // screen.
            shadowOf(conversations).clickMenuItem(R.id.signout);
            Intent locked = next(conversations);
            assertEquals(LoginActivity.class.getName(), locked.getComponent().getClassName());
            assertTrue(locked.hasExtra(Intent.EXTRA_INTENT));
            LoginActivity lock = Robolectric.buildActivity(LoginActivity.class, locked).setup().get();
            lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Back on the lock screen starts an intent with EXIT set to true.
            assertTrue(next(lock).getBooleanExtra("EXIT", false));

            // Even in the second round, with remember me ticked, the start after sign-out asks for
            // the password, so sign-out ends what remember me kept.
            Intent started = next(Robolectric.buildActivity(CashewnutMainActivity.class).setup().get());
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
            type(login, R.id.et_password, "wrong1");
            login.findViewById(R.id.btn_login).performClick();
            waitForToast(login.getString(R.string.login_incorrect_password));
            // A wrong password clears the password field.
            assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
            if (remembered == 0) {
                login.findViewById(R.id.forgot_password).performClick();
                waitForToast(login.getString(R.string.login_link_sent_to) + " " + email);
                // Remember me is ticked in the first round only; the launch at the end of that
                // round then goes straight to the list.
                login.findViewById(R.id.remember_password).performClick();
            }
            type(login, R.id.et_password, "secret1");
            login.findViewById(R.id.btn_login).performClick();
            // list keeps this intent so the next round rebuilds the conversation list from it.
            list = next(login);
            assertEquals(ConversationListActivity.class.getName(), list.getComponent().getClassName());
            if (remembered == 0) {
                assertEquals(ConversationListActivity.class.getName(), launch());
            }
        }
    }
}
