/*
 * THE START, the host's part (no product code): plays the Android device for one run of the app
 * under Robolectric. It starts the RabbitMQ broker if it is not running, the stand-ins on loopback
 * (LocalServers: AccountServer and MessageServer; DeviceContactsProvider with one contact), points
 * AppConfiguration at them, boots the device, opens the launcher activity of the manifest as a
 * device's launcher does, and runs each activity and service the app starts. A first user signs
 * up from the splash screen (sign in, register) and reaches the conversation list and the screens
 * it opens. Each screen shown is written as a PNG to target/screens/.
 * Run: mvn -B test -Dtest=Start
 */
package solutions.safecom.securemessenger.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp", shadows = ShadowToastWithView.class)
public class Start {
    private static final File SCREENS = new File("target/screens");
    private static final long WAIT = 30000;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    /** The activity that started each one that is to give a result. */
    private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
    private int shown = 0;

    @Test
    public void start() throws Exception {
        broker();
        LocalServers.start();
        String bob = "bob" + Long.toString(System.currentTimeMillis() % 10000000L);
        other(bob + "@example.org", "Bob", "15550101", bob);
        DeviceContactsProvider.register().addContact("Bob", new String[] {"+1 555 0101"}, new String[] {bob + "@example.org"});
        Application app = RuntimeEnvironment.getApplication();
        SCREENS.mkdirs();
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            follow(); // the launcher routes a first user to the splash screen
            click(R.id.btn_sign_in);
            follow();
            click(R.id.btn_register);
            follow();
            String mobile = Long.toString(5550000000L + System.currentTimeMillis() % 10000000L);
            type(R.id.et_username_register, "Ann");
            type(R.id.et_email_register, "ann" + mobile + "@example.org");
            type(R.id.et_confirm_email_register, "ann" + mobile + "@example.org");
            type(R.id.reg_mobile, mobile);
            type(R.id.et_password_register, "secret1");
            type(R.id.et_password_confirm_register, "secret1");
            click(R.id.btn_register);
            follow(); // signed up, with the messenger id from the phone number: the conversation list
            click(R.id.notification);
            follow(); // find friends, on the requests tab
            ((SherlockFragmentActivity) top()).getSupportActionBar().getTabAt(0).select();
            settle();
            png(); // suggestions: the device's contacts who use the messenger
            back();
            click(R.id.compose);
            follow(); // no contacts yet: a new message
            type(R.id.add_contact, bob);
            click(R.id.add_recipient);
            until("recipient", () -> ((ListView) top().findViewById(R.id.list)).getAdapter().getCount() > 0);
            type(R.id.subject, "Hello");
            type(R.id.body, "Hello Bob, this is Ann.");
            png();
            click(R.id.send);
            follow(); // the conversation
            back();
            menu(R.id.contacts);
            follow();
            back();
            menu(R.id.settings);
            follow();
        } finally {
            // Services stay created until this loop however they ask to stop, where Android
            // destroys a service once it stops itself.
            for (ServiceController<? extends Service> service : services) {
                service.destroy();
            }
        }
    }

    /** Another user of the service, signed up on another phone. */
    private static void other(String email, String name, String mobile, String id) {
        LomentHttpConnection http = new LomentHttpConnection();
        http.sendPost(AppConfiguration.STHITHIAPI + "/user/register", new ArrayList<NameValuePair>(Arrays.asList(
                new BasicNameValuePair("primary_email", email), new BasicNameValuePair("name", name),
                new BasicNameValuePair("password", "secret1"), new BasicNameValuePair("primary_mobile_number", mobile),
                new BasicNameValuePair("country_abbrev", "US"))));
        http.sendPost(AppConfiguration.STHITHIAPI + "/user/" + email + "/product/cashewnut/device/" + id + "/accounts/new",
                new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("cashewnut_username", id))));
    }

    /** Starts the broker on this machine when nothing listens on its port. */
    private static void broker() throws Exception {
        if (listening()) {
            return;
        }
        new ProcessBuilder("rabbitmq-server", "-detached").inheritIO().start().waitFor();
        for (int i = 0; i < 60 && !listening(); i++) {
            Thread.sleep(1000);
        }
        new ProcessBuilder("rabbitmqctl", "await_startup").inheritIO().start().waitFor();
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 5672)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void click(int id) {
        top().findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    private void menu(int id) {
        shadowOf(top()).clickMenuItem(id);
    }

    private void back() throws Exception {
        top().onBackPressed();
        settle();
        if (top().isFinishing()) {
            // The finishing activity is destroyed before the one beneath restarts, where Android
            // resumes that one first and destroys the finished one afterwards.
            close(stack.remove(stack.size() - 1));
            stack.get(stack.size() - 1).restart().resume();
            rest();
            png();
        }
    }

    /** Runs what the app asked the host for until it starts an activity, and shows that one. */
    private void follow() throws Exception {
        final IntentForResult[] next = new IntentForResult[1];
        until("screen after " + top().getClass().getName(), () -> (next[0] = shadowOf(top()).getNextStartedActivityForResult()) != null);
        shadowOf(top()).getNextStartedActivity(); // the same start, in Robolectric's other record
        ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
        if (current.get().isFinishing()) {
            close(stack.remove(stack.size() - 1));
        } else {
            // Pauses and stops the current activity before the next one is created, where Android
            // stops it only after the new one is resumed.
            current.pause().stop();
        }
        open(next[0].intent);
        if (next[0].requestCode >= 0) {
            callers.put(top(), current.get());
        }
    }

    /** Ends a finished activity and hands its result to the activity that asked for one. */
    private void close(ActivityController<? extends Activity> controller) {
        Activity done = controller.get();
        controller.pause().stop().destroy();
        Activity caller = callers.remove(done);
        if (caller != null) {
            shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** Runs what the app asked the host for until done holds. */
    private void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            settle();
            Thread.sleep(100);
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
        rest();
        if (!top().isFinishing()) {
            png();
        }
    }

    /** Gives the app's background work a second of real time. */
    private void rest() throws Exception {
        final long end = System.currentTimeMillis() + 1000;
        until("rest", () -> System.currentTimeMillis() > end);
    }

    /**
     * Lets a moment pass on the main looper's clock, running what is due, and starts each service
     * the app asked for, as the host does.
     */
    private void settle() throws Exception {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent;
        while ((intent = host.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every start builds a new service instance, and its start id counts all services
            // started so far, where Android reuses a running service and numbers the starts of
            // each service on their own.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void png() throws Exception {
        Activity activity = top();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + file);
    }
}
