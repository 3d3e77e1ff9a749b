/*
 * Robolectric tests of the settings screen and the account screens opened from it, reusing the
 * helpers of AccountJobsTest against the service LocalServers starts. setUp registers a new user
 * with a messenger id and stores it as signed in, so each test starts signed in with password
 * secret1 and mobile number 15550100. Screens that ask for a result are started with open and
 * answered with result, which pass the real request and reply intents between the activities.
 * refused shows that an edit is not saved while the service cannot be reached.
 */
package solutions.safecom.securemessenger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solutions.safecom.securemessenger.activities.AccountJobsTest.account;
import static solutions.safecom.securemessenger.activities.AccountJobsTest.launch;
import static solutions.safecom.securemessenger.activities.AccountJobsTest.next;
import static solutions.safecom.securemessenger.activities.AccountJobsTest.post;
import static solutions.safecom.securemessenger.activities.AccountJobsTest.type;
import static solutions.safecom.securemessenger.activities.AccountJobsTest.waitFor;
import static solutions.safecom.securemessenger.activities.AccountJobsTest.waitForToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.compose.Compose;
import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.stubs.LocalServers;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/** The settings screen and the account screens it opens: report, name and phone edits, subscription, about. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class SettingsJobsTest {

    String run, email;

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        ProfileStore.getInstance().deleteAll();
        DBAccountsMapper.getInstance().deleteAll();
        CashewnutActivity.isHibernate = false;
        // The idle timer of an earlier test is stopped, and the settings are as after an install.
        ControlMessageOptions.getInstance().stopIdleTimer();
        new SettingsStore().saveSettingsData(new SettingsModel());
        run = Long.toString(System.nanoTime() % 100000000L, 36);
        email = "ann" + run + "@example.org";
        // The password and mobile number set here are what later assertions compare against.
        account(email, "ann" + run, true);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts what activity asked a result of, and hands it back when it has finished. */
    private static <T extends Activity> T open(Activity activity, Class<T> type) {
        // Fails unless the activity asked for a result from exactly this type; the request intent
        // becomes the new activity's intent, which result later answers.
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, asked.intent).setup().get();
    }

    /** With the account service out of reach, OK on an edit screen changes nothing and leaves it open. */
    private static void refused(Activity edit) throws Exception {
        // Port 1 on the local host is used as the service address so the request fails;
        // LocalServers.start is called again before the next, successful OK.
        AppConfiguration.STHITHIAPI = "http://127.0.0.1:1";
        click(edit, R.id.btn_ok);
        // Waits until the latest dialog has closed, then the edit screen must still be open.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!edit.isFinishing());
        LocalServers.start();
    }

    private static void result(Activity to, Activity from) {
        // Passes from's result back to to, with the intent from was started with as the request.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void savedSettingsGiveTheNextMessageItsOptionsTheLanguageTheLockAndTheLoginScreen() throws Exception {
        MainSettingsActivity settings = Robolectric.setupActivity(MainSettingsActivity.class);
        // Language position 2 gives French and position 0 English, as the locale checks show;
        // priority position 1 and the three ticks give the compose options priority 1,
        // acknowledgement 1, restricted 1 and expiry 5.
        select(settings, R.id.language_spinner, 2);
        select(settings, R.id.priority_spinner, 1);
        click(settings, R.id.ack_Checkbox);
        click(settings, R.id.rectraction_Checkbox);
        click(settings, R.id.expiry_checkbox);
        type(settings, R.id.expiry_minuts, "5");
        // Hibernate position 1 is what makes the 61 idle seconds set below lock the screen.
        select(settings, R.id.hibernate_spinner, 1);
        shadowOf(settings).clickMenuItem(R.id.save);
        waitForToast(settings.getString(R.string.settings_saved));
        assertTrue(settings.isFinishing());
        assertEquals(Locale.FRENCH, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);

        Compose compose = Robolectric.setupActivity(Compose.class);
        MessageControlParameters options = compose.getControlParameters();
        assertEquals("1", options.getPriority());
        assertEquals("1", options.getMessageAck());
        assertEquals("1", options.getRestricted());
        assertEquals("5", options.getExpiry());
        // One idle minute locks the screen in front.
        CashewnutActivity.idleTime = System.currentTimeMillis() - 61000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Stopped at once so it starts no further lock screens during the rest of the test.
        ControlMessageOptions.getInstance().stopIdleTimer();
        assertEquals(LoginActivity.class.getName(), next(compose).getComponent().getClassName());
        // While the login screen box is ticked the launcher asks for the password; after it is
        // clicked below, the launcher opens the list.
        assertEquals(LoginActivity.class.getName(), launch());

        // No login screen, in English, saved by Back.
        settings = Robolectric.setupActivity(MainSettingsActivity.class);
        // The expiry of 5 minutes was saved and is shown again.
        assertEquals("5", text(settings, R.id.expiry_minuts));
        select(settings, R.id.language_spinner, 0);
        click(settings, R.id.login_screen_Checkbox);
        // Back saves too: the locale returns to English and the launcher skips the login screen.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Locale.ENGLISH, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        assertEquals(ConversationListActivity.class.getName(), launch());
    }

    @Test
    public void passwordChangeNeedsTheOldOneAndReachesTheServer() throws Exception {
        MainSettingsActivity settings = Robolectric.setupActivity(MainSettingsActivity.class);
        click(settings, R.id.changepass_layout);
        // The dialog stays open after a wrong old password, so the second try reuses it with only
        // the old password changed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText("wrong1");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("secret2");
        ((EditText) dialog.findViewById(R.id.repeat_password)).setText("secret2");
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        waitForToast(settings.getString(R.string.edit_old_password_not_match));

        ((EditText) dialog.findViewById(R.id.old_password)).setText("secret1");
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        waitForToast(settings.getString(R.string.edit_password_changed_successfully));
        assertTrue(settings.isFinishing());
        // The new password is stored on the phone and accepted by the service, which answers
        // status 0.
        assertEquals("secret2", ProfileStore.getInstance().getLomentData().getPassword());
        assertEquals(0, post("/user/" + email + "/authenticate", "password", "secret2").getInt("status"));
    }

    @Test
    public void reportShowsTheAccountAndUnpaidTrialAndTakesNameAndPhoneEdits() throws Exception {
        ConversationListActivity list = Robolectric.setupActivity(ConversationListActivity.class);
        // The report needs the stored subscription status, so the test waits until it reads Active
        // after the list has started.
        waitFor(() -> "Active".equals(ProfileStore.getInstance().getLomentData().getSubscriptionStatus()));
        shadowOf(list).clickMenuItem(R.id.settings);
        MainSettingsActivity settings = open(list, MainSettingsActivity.class);
        click(settings, R.id.about_layout);
        Activity about = Robolectric.buildActivity(AboutUs.class, next(settings)).setup().get();
        assertEquals("2.0.0347", text(about, R.id.loment_version));
        click(settings, R.id.reports_layout);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, next(settings)).setup().get();
        // The report fills in from the service in the background; once the subscription type has
        // arrived, the other fields are read.
        waitFor(() -> "Trial".equals(text(report, R.id.subscript_type)));
        assertEquals("Active", text(report, R.id.subscript_status));
        assertEquals(email, text(report, R.id.primary_email));
        assertEquals("ann" + run, text(report, R.id.cashewnutid));
        assertEquals("Ann", text(report, R.id.displayname));

        click(report, R.id.edit_displayname);
        EditUserNameActivity name = open(report, EditUserNameActivity.class);
        type(name, R.id.reg_mobile, "Ann Other");
        // Without the service the new name is not stored; the stored name stays Ann until OK
        // succeeds.
        refused(name);
        assertEquals("Ann", ProfileStore.getInstance().getLomentData().getUsername());
        click(name, R.id.btn_ok);
        waitFor(() -> name.isFinishing());
        // The report shows the edited name only after the edit screen's result is passed back.
        result(report, name);
        assertEquals("Ann Other", text(report, R.id.displayname));

        click(report, R.id.edit_mobilenumber);
        EditPhoneNumberActivity phone = open(report, EditPhoneNumberActivity.class);
        click(phone, R.id.spinner);
        // The country button of the phone edit asks the country picker for a result; picking the
        // single match sets the country for the number.
        CountrySearchActivity countries = open(phone, CountrySearchActivity.class);
        type(countries, R.id.search_country, "united kingdom");
        ListView found = (ListView) countries.findViewById(R.id.list);
        found.getAdapter().getView(0, null, found).performClick();
        result(phone, countries);
        // A five-digit number is refused with the seven-character error on the field.
        type(phone, R.id.reg_mobile, "77009");
        click(phone, R.id.btn_ok);
        assertEquals(phone.getString(R.string.signup_mobile_number_7char),
                ((EditText) phone.findViewById(R.id.reg_mobile)).getError().toString());
        type(phone, R.id.reg_mobile, "7700900123");
        refused(phone);
        assertEquals("15550100", ProfileStore.getInstance().getLomentData().getMobileNumber());
        click(phone, R.id.btn_ok);
        waitFor(() -> phone.isFinishing());
        result(report, phone);
        assertEquals("7700900123", text(report, R.id.mobilenumber));
        // The service stores the number with the dialling code in front, 44 plus 7700900123, while
        // the report shows it without; the stored country abbreviation becomes GB.
        assertEquals("447700900123", post("/user/" + email + "/authenticate", "password", "secret1")
                .getString("primary_mobile_number"));
        assertEquals("GB", ProfileStore.getInstance().getLomentData().getCountryAbbr());

        click(report, R.id.change_subscription_layout);
        ActivateSubscription activate = open(report, ActivateSubscription.class);
        // The subscription link leaves the app for the payment page; only the started intent is
        // checked.
        click(activate, R.id.subscription_link_Button);
        Intent browser = next(activate);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfiguration.PAYMENT_URL, browser.getDataString());
    }
}
