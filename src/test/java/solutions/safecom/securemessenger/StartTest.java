/*
 * Robolectric tests of how the app starts for an account already stored on the phone: the boot
 * broadcast, a share passed through the password screen, and Back on the lock screen. setUp stores
 * a profile, an account with messenger id ann01 and settings with remember status 0, so starting
 * the main activity leads to the login screen instead of the conversation list.
 * CashewnutActivity.isHibernate is a static shared across tests and is cleared before each one.
 */
package solutions.safecom.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solutions.safecom.securemessenger.activities.ContactTabsActivity;
import solutions.safecom.securemessenger.activities.LoginActivity;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;
import solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.stubs.LocalServers;

/** What the host starts for a stored account: the engine at boot, a share, Back on the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        ProfileStore.getInstance().deleteAll();
        DBAccountsMapper.getInstance().deleteAll();
        // The second constructor argument is the password, secret1, which the share test types on
        // the login screen.
        ProfileStore.getInstance().insert(new LomentDataModel("ann@example.org", "secret1", "ann@example.org",
                "ann@example.org", "", "1", "US", ""));
        AccountsModel account = new AccountsModel();
        account.setCashewnutId("ann01");
        DBAccountsMapper.getInstance().insert(account);
        SettingsModel settings = new SettingsModel();
        // Remember status 0 makes the share go through LoginActivity before it reaches the contact
        // picker.
        settings.setRememberStatus(0);
        new SettingsStore().saveSettingsData(settings);
        // Cleared because this static flag outlives the previous test in the same process.
        CashewnutActivity.isHibernate = false;
    }

    @Test
    public void bootStartsTheEngine() {
        // The broadcast is queued on the main looper; idling the looper lets the receiver run and
        // start the service before it is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CashewHeartBeat.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void sharedTextAndFileReachTheContactPickerAfterThePassword() throws Exception {
        Uri image = Uri.parse("content://media/external/images/7");
        // The content resolver is given bytes for the image URI, so the app can copy the shared
        // stream into the file that the picker's filePath extra names.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(image, new ByteArrayInputStream("PNG".getBytes()));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, image);
        Activity main = Robolectric.buildActivity(CashewnutMainActivity.class, share).setup().get();

        // The main activity hands the share to the login screen inside the intent it starts, so
        // the login activity is built from that intent to carry the share extras on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        Intent picker = shadowOf(login).getNextStartedActivity();
        assertEquals(ContactTabsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("look", picker.getStringExtra("forwarded_message"));
        assertEquals("image/png", picker.getStringExtra("mimeType"));
        // The copied file holds exactly the three bytes registered for the URI.
        assertEquals("PNG", new String(Files.readAllBytes(Paths.get(picker.getStringExtra("filePath")))));
    }

    @Test
    public void backOnTheLockScreenClosesTheConversationList() {
        // An EXTRA_INTENT extra, here an empty intent, is what sign-out also attaches to the login
        // screen; with it, Back must route to the conversation list.
        Intent locked = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(Intent.EXTRA_INTENT, new Intent());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, locked).setup().get();
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent exit = shadowOf(login).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), exit.getComponent().getClassName());
        // The conversation list started by Back finishes itself during create, so Back leaves the
        // app instead of showing the list.
        assertTrue(Robolectric.buildActivity(ConversationListActivity.class, exit).create().get().isFinishing());
    }
}
