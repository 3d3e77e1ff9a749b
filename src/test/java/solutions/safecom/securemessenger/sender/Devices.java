/*
 * Switches the one Robolectric app between several accounts' phones, one at a time. become first
 * calls stop, which waits on the sender's queue, destroys the running CashewHeartBeat service and,
 * under the receiver's dispatch lock, closes and nulls every cached singleton. It then copies the
 * outgoing account's database and files directories into a temporary directory kept in saved,
 * clears both, and either restores the next account's copy or seeds a new account row and profile,
 * before starting a new service. close must run last, to remove every temporary copy.
 */
package solutions.safecom.securemessenger.sender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.receiver.Receiver;
import solutions.safecom.securemessenger.sthithi.connection.LomentHttpConnection;
import solutions.safecom.securemessenger.stubs.LocalServers;

/**
 * Plays several phones, one at a time, in the one app Robolectric runs: each account's database
 * and files are set aside while another account's phone is in use, and its engine (the
 * CashewHeartBeat service) runs while it is. Accounts are registered on the account stand-in;
 * their ids are new on every run, so nothing left on the broker reaches them.
 */
class Devices {
    /**
     * Used both in the registration form and in the seeded profile, so the two always agree.
     */
    static final String PASSWORD = "secret1";
    /**
     * Per-run suffix: nanoTime, kept within a bounded range and written in base 36, is appended to
     * every account name so that ids differ between runs.
     */
    private static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36);
    /**
     * Class names relative to the app package whose static instance field forget clears; each must
     * declare a field named instance, or Class.forName or getDeclaredField throws and the reset
     * fails.
     */
    private static final String[] SINGLETONS = {"database.mappers.DBHeaderMapper", "database.mappers.DBRecipientMapper",
            "database.mappers.DBAccountsMapper", "database.mappers.DBContactsMapper", "database.mappers.DBLomentUserDataMapper",
            "database.mappers.DBSettingsMapper", "database.mappers.AutoResponseMapper", "database.mappers.DBGroupsMapper",
            "database.mappers.DBAttachmentMapper", "database.mappers.DBLomentDataMapper", "database.ProfileStore",
            "contacts.database.mapper.EmailIdMapper", "contacts.database.mapper.ContactMessageMapper",
            "contacts.database.mapper.ContactSuggestionsMapper", "contacts.database.mapper.InviteFriendsMapper",
            "contacts.database.mapper.PhoneNumberMapper", "sender.Sender", "sender.SenderHandler", "receiver.Receiver",
            "receiver.ReceiverHandler", "activities.list.ControlMessageOptions", "connection.ReceipientConnection"};

    /**
     * Maps an account id to the temporary directory holding its last set-aside db and files
     * copies; a later become for the same account replaces the entry.
     */
    private final Map<String, Path> saved = new HashMap<String, Path>();
    /**
     * Every temporary directory made so far; only close deletes them.
     */
    private final List<Path> temporary = new ArrayList<Path>();
    /**
     * Controller of the running engine, or null when none runs.
     */
    private ServiceController<CashewHeartBeat> service;
    /**
     * Account whose phone is in use; null at first and after drop, and then become saves nothing.
     */
    private String current;

    /**
     * Any singleton already cached is cleared up front, so the first phone starts from nothing.
     */
    Devices() throws Exception {
        LocalServers.start();
        LocalServers.accounts.addPromoCode("engine");
        forget();
    }

    /** A new account on the account service, e.g. "bob" gives "bob" + this run's suffix. */
    String account(String name) throws Exception {
        String id = name + RUN;
        ArrayList<NameValuePair> form = new ArrayList<NameValuePair>(Arrays.asList(
                new BasicNameValuePair("primary_email", id + "@example.com"), new BasicNameValuePair("cashew_id", id),
                new BasicNameValuePair("promo_code", "engine"), new BasicNameValuePair("name", name),
                new BasicNameValuePair("password", PASSWORD), new BasicNameValuePair("primary_mobile_number", "1555" + id.length()),
                new BasicNameValuePair("country_abbrev", "US"), new BasicNameValuePair("device_identifier", id)));
        // Posts the form through the app's own HTTP client to the registration path; the id is
        // returned without reading the reply.
        new LomentHttpConnection().sendPost(AppConfiguration.STHITHIAPI + "/user/register/safecom", form);
        return id;
    }

    /**
     * Puts the current phone aside and takes up the account's phone (a new one the first time, or
     * when fresh), then starts its engine as the host would.
     */
    void become(String id, boolean fresh) throws Exception {
        // Stopping first lets queued sends run and closes the old databases before their files are
        // copied or deleted.
        stop();
        Context context = RuntimeEnvironment.getApplication();
        // Taking the parent of the database file moves every file stored beside the database along
        // with it.
        File[] dirs = {context.getDatabasePath(AppConfiguration.DATABASE_NAME).getParentFile(), context.getFilesDir()};
        // Only a phone actually in use is saved; on the first call or after drop the directories
        // are just cleared.
        if (current != null) {
            Path aside = Files.createTempDirectory("phone");
            temporary.add(aside);
            copy(dirs[0].toPath(), aside.resolve("db"));
            copy(dirs[1].toPath(), aside.resolve("files"));
            saved.put(current, aside);
        }
        delete(dirs[0].toPath());
        delete(dirs[1].toPath());
        current = id;
        // fresh ignores any saved copy; for example, become(bob, true) gives bob an empty store
        // while his older copy stays in saved.
        if (!fresh && saved.containsKey(id)) {
            copy(saved.get(id).resolve("db"), dirs[0].toPath());
            copy(saved.get(id).resolve("files"), dirs[1].toPath());
        } else {
            // A new phone holds only its own account row and profile, written through the mapper
            // singletons that stop has just cleared.
            AccountsModel accountsModel = new AccountsModel();
            accountsModel.setCashewnutId(id);
            DBAccountsMapper.getInstance().insert(accountsModel);
            String email = id + "@example.com";
            ProfileStore.getInstance().insert(new LomentDataModel(id, PASSWORD, email, email, "", "1", "US", ""));
        }
        // Created, then started with flags 0 and start id 1, as a start request from the system
        // would start it.
        service = Robolectric.buildService(CashewHeartBeat.class).create().startCommand(0, 1);
    }

    void become(String id) throws Exception {
        become(id, false);
    }

    /** Puts the current phone away for good, so the account's phone left before is taken up next. */
    void drop() throws Exception {
        // With current null, the next become saves nothing, so the copy saved when this account
        // was last set aside is the one restored.
        stop();
        current = null;
    }

    /** Stops the engine, once it has sent what it has queued, and forgets every open database and singleton. */
    void stop() throws Exception {
        // An empty task is submitted behind whatever Sender's private sendQueue already holds, and
        // the wait for it is capped at 20 s; a timeout throws and fails the test.
        Field sendQueue = Sender.class.getDeclaredField("sendQueue");
        sendQueue.setAccessible(true);
        ((ExecutorService) sendQueue.get(Sender.getInstance())).submit(() -> { }).get(20, TimeUnit.SECONDS);
        // The service is destroyed before the databases are released.
        if (service != null) {
            service.destroy();
            service = null;
        }
        // An item the engine was handing on as its connection closed is done with the old phone's databases.
        Field dispatchLock = Receiver.class.getDeclaredField("dispatchLock");
        dispatchLock.setAccessible(true);
        // Holding the receiver's dispatchLock makes forget wait for any dispatch in progress and
        // keeps a new one from starting while singletons are cleared.
        synchronized (dispatchLock.get(Receiver.getInstance())) {
            forget();
        }
    }

    /**
     * Stops the engine, then deletes every temporary copy this instance made.
     */
    void close() throws Exception {
        stop();
        for (Path path : temporary) {
            delete(path);
        }
    }

    /**
     * Each cached instance that is an SQLiteOpenHelper is closed so its database file can be
     * deleted or replaced, and every field is then nulled; currentActivity is cleared so no screen
     * of the old phone stays referenced.
     */
    private static void forget() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName("solutions.safecom.securemessenger." + name).getDeclaredField("instance");
            field.setAccessible(true);
            if (field.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
        CashewnutActivity.currentActivity = null;
    }

    private static void copy(Path from, Path to) throws Exception {
        // A missing source, such as a phone with no files yet, copies nothing.
        if (!Files.exists(from)) {
            return;
        }
        // Files.walk yields each directory before its contents, so a directory is created before
        // the files inside it are copied.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so source and target may lie on
                // different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when it is deleted.
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }

    /** Waits up to 20 s for a non-null, non-false result, as the engine works in the background. */
    static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        // Polls every 100 ms. Each pass first runs pending main-looper tasks, so work posted to
        // the UI thread can finish.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            // Boolean.FALSE counts as not yet, so a condition may return either a boolean or the
            // value wanted, such as a found header.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        // fail throws, so the return below is never reached.
        fail("timed out waiting for " + what);
        return null;
    }
}
