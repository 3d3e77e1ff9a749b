/*
 * Runs two accounts against the broker through Devices, switching the active one with become. Ann
 * sets her options through the real settings screen, and bob sends her a message. The test then
 * waits on ann's side for the notice and on bob's side for the reply. Both waits poll, because the
 * message, the notice and the answer arrive asynchronously.
 */
package solutions.safecom.securemessenger.sender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.MainSettingsActivity;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.stubs.ShadowToastWithView;

/** The settings that act when a message arrives: the auto-response, and the notice's sound and vibration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class AutoResponseTest {
    /**
     * Stays null until the test creates it, so tearDown closes only what was opened.
     */
    private Devices devices;

    @After
    public void tearDown() throws Exception {
        if (devices != null) {
            devices.close();
        }
    }

    @Test
    public void aSenderGetsTheAutoResponseAndTheNoticeSoundsAndVibrates() throws Exception {
        devices = new Devices();
        String ann = devices.account("ann2"), bob = devices.account("bob2");
        devices.become(ann);
        Activity settings = Robolectric.setupActivity(MainSettingsActivity.class);
        // Each click toggles a checkbox from its current state. Turning on auto-response, sound
        // and vibration this way holds only if all three start unchecked.
        settings.findViewById(R.id.autoresponse_checkbox).performClick();
        ((EditText) settings.findViewById(R.id.auto_response)).setText("Away until Monday");
        settings.findViewById(R.id.play_sound_checkbox).performClick();
        settings.findViewById(R.id.vibrate_checkbox).performClick();
        // Nothing takes effect until the save menu item writes the settings.
        shadowOf(settings).clickMenuItem(R.id.save);

        devices.become(bob);
        // The returned id identifies bob's message when ann's device stores it.
        int asked = MessagingTest.send(bob, ann, "Are you there?", "-1", new HashMap<String, String>(), null);
        devices.become(ann);
        MessagingTest.stored(asked);
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until a notice is posted and takes the first. Its defaults must be exactly sound
        // plus vibration, with no other flag.
        Notification notice = Devices.waitFor("notice", () -> {
            List<Notification> all = shadowOf(notices).getAllNotifications();
            return all.isEmpty() ? null : all.get(0);
        });
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notice.defaults);

        devices.become(bob);
        // The thread id is derived from bob and ann, so bob finds the reply in the thread he wrote
        // to.
        String thread = ThreadIdGenerator.getThreadId(bob, new Vector<String>(Arrays.asList(ann)));
        HeaderModel answer = Devices.waitFor("auto-response", () -> {
            for (HeaderModel header : DBHeaderMapper.getInstance().getConversationViewLoadMoreHeaders(thread, 0, 5)) {
                // The first header in the thread from ann is taken as the auto-response, and bob's
                // own message is skipped.
                if (header.getMessageFrom().equals(ann)) {
                    return header;
                }
            }
            return null;
        });
        // The reply's body is the saved text behind a fixed prefix.
        assertEquals("Auto Response Message: Away until Monday", MessagingTest.body(answer));
    }
}
