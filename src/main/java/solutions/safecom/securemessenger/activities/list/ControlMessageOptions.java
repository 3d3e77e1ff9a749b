/*
 * Keeps one shared instance that owns a main-thread Handler and three kinds of timed work, so
 * every callback, and every table change made from one, runs on the UI thread. The expiry timer
 * scans a copy of expiryTimes once a second and passes each due id to expire, which deletes the
 * message locally, asks the server to delete the inbox copy and notifies the open screen.
 * deleteMessageLocal also drops the id from expiryTimes, so a message deleted by other means never
 * fires. The idle timer polls the hibernation time that setHibernationTime reads from the
 * settings. Scheduled sends are kept by local header id until they run.
 */
package solutions.safecom.securemessenger.activities.list;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.database.BodyStore;
import solutions.safecom.securemessenger.database.SettingsStore;
import solutions.safecom.securemessenger.database.mappers.DBAttachmentMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.database.mappers.DBRecipientMapper;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.SettingsModel;
import solutions.safecom.securemessenger.receiver.ReceiverHandler;
import solutions.safecom.securemessenger.sender.SenderHandler;

/**
 * The timers that act on stored messages, all run on the main thread: the expiry timer deletes
 * received messages whose expiry has passed, the idle timer locks the app after the
 * hibernation time, and the schedule sends scheduled messages at their time. Also deletes
 * messages here and on the server, and fetches single messages.
 */
public class ControlMessageOptions {
    /** The idle minutes of each position of the settings' hibernation spinner; 0 is never. */
    private static final int[] HIBERNATION_MINUTES = {0, 1, 5, 10, 15, 30, 60};
    /**
     * Both repeating timers re-post themselves with this delay, so the expiry and idle checks run
     * about once a second, and an expiry can fire up to about a second after its time.
     */
    private static final long TIMER_INTERVAL = 1000;

    /**
     * Created lazily by getInstance; the static helpers setExpiry and deleteMessageLocal reach the
     * shared tables through it.
     */
    private static ControlMessageOptions instance = null;
    /**
     * Bound to the main looper, so runnables posted from any thread run one at a time on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Local header id of each received message with an expiry, to the time it expires. */
    private final Hashtable<Integer, Long> expiryTimes = new Hashtable<Integer, Long>();
    /**
     * The pending send runnable of each local header id. The key stops a header from being posted
     * twice while it waits, and the runnable removes its own entry before publishing.
     */
    private final Hashtable<Integer, Runnable> scheduled = new Hashtable<Integer, Runnable>();
    /**
     * Idle time in milliseconds before the app locks. At 0 the idle timer keeps ticking but does
     * nothing.
     */
    private long hibernationTime = 0;
    /**
     * Guards against posting expiryTimer twice. Nothing here resets it, so once started the expiry
     * check repeats for the life of the instance.
     */
    private boolean isExpiryTimerOn = false;
    private boolean isIdleTimerOn = false;

    /**
     * Synchronized so that two threads calling at once still get the same single instance.
     */
    public static synchronized ControlMessageOptions getInstance() {
        if (instance == null) {
            instance = new ControlMessageOptions();
        }
        return instance;
    }

    private final Runnable expiryTimer = new Runnable() {
        @Override
        public void run() {
            // Iterates over a snapshot because expire and setExpiry change expiryTimes during the
            // loop. For example, id 5 (due) and id 6 (in the future) give one expire(5) and leave
            // 6 for later ticks.
            for (Map.Entry<Integer, Long> expiry : new HashMap<Integer, Long>(expiryTimes).entrySet()) {
                if (expiry.getValue() <= System.currentTimeMillis()) {
                    // Removed before expire runs, so the id is handled once and is not picked up
                    // again on the next tick.
                    expiryTimes.remove(expiry.getKey());
                    expire(expiry.getKey());
                }
            }
            // Re-posting at the end keeps the timer repeating; no shown code removes this
            // callback.
            handler.postDelayed(this, TIMER_INTERVAL);
        }
    };

    private final Runnable idleTimer = new Runnable() {
        @Override
        public void run() {
            // Zero means never lock, which includes the case where the login is remembered.
            if (hibernationTime > 0) {
                CashewnutActivity.checkHibetnate(hibernationTime);
            }
            handler.postDelayed(this, TIMER_INTERVAL);
        }
    };

    /**
     * Arranges to send each stored scheduled message that is not on the server yet at its
     * schedule time; a message arranged already is left as it is.
     */
    public void getScheduleMessagesFromHeaderStore() {
        List<HeaderModel> headers = DBHeaderMapper.getInstance().getScheduleMessageHeaderList();
        for (final HeaderModel headerModel : headers) {
            // Skips headers that already have a server id, that are marked deleted, or that are
            // already waiting here, so calling this again is harmless.
            if (headerModel.getServerMessageId() < 1 && headerModel.getDeleteStatus() < 1
                    && !scheduled.containsKey(headerModel.getLocalHeaderId())) {
                Runnable send = new Runnable() {
                    @Override
                    public void run() {
                        // The entry is dropped first, so a later scan can post the header again if
                        // it still has no server id.
                        scheduled.remove(headerModel.getLocalHeaderId());
                        SenderHandler.getInstance().publish(headerModel.getLocalHeaderId());
                    }
                };
                scheduled.put(headerModel.getLocalHeaderId(), send);
                // A schedule time already past gives a delay of 0, so an overdue message goes out
                // on the next main-loop turn; a time 3000 ms ahead posts with a delay of 3000.
                handler.postDelayed(send, Math.max(0, headerModel.getScheduleTime() - System.currentTimeMillis()));
            }
        }
    }

    public synchronized void startMessageExpiraryTimer() {
        // Only the first call posts the timer; later calls change nothing.
        if (!isExpiryTimerOn) {
            isExpiryTimerOn = true;
            handler.postDelayed(expiryTimer, TIMER_INTERVAL);
        }
    }

    /**
     * time is when the message expires.
     */
    public static void setExpiry(int localHeaderId, long time) {
        // Replaces any earlier time for the same id. Entries leave the table only when they fire
        // or when the message is deleted locally.
        getInstance().expiryTimes.put(localHeaderId, time);
    }

    /**
     * Deletes an expired message here and, as this account's inbox copy, on the server. The open
     * screen then gets the thread's newest remaining header, the one the list's reload shows.
     */
    private void expire(int localHeaderId) {
        HeaderModel headerModel = DBHeaderMapper.getInstance().getMessageHeaderById(localHeaderId, true);
        // The header may already be gone, for example deleted by the user before the timer fired.
        if (headerModel == null) {
            return;
        }
        // Deletes locally before the newest header is looked up, so the lookup below cannot return
        // the expired message itself.
        deleteMessageLocal(headerModel);
        // A server id below 1 means the message never got one, so there is nothing to delete
        // remotely.
        if (headerModel.getServerMessageId() > 0) {
            HashMap<Integer, String> serverIds = new HashMap<Integer, String>();
            serverIds.put(headerModel.getServerMessageId(), MessageModel.MESSAGE_FOLDER_TYPE_INBOX);
            deleteMultipleMessageOnServer(serverIds);
        }
        ReceiverHandler.notifyActivity(headerModel, MessageModel.ACTION_DELETED);
        List<HeaderModel> newest = DBHeaderMapper.getInstance()
                .getConversationViewLoadMoreHeaders(headerModel.getThreadId(), 0, 1);
        // Only a newest header that is not deleted is sent as an update; an emptied thread sends
        // none.
        if (!newest.isEmpty() && newest.get(0).getDeleteStatus() < 1) {
            ReceiverHandler.notifyActivity(newest.get(0), ReceiverHandler.ACTION_UPDATED);
        }
        ReceiverHandler.notifyActivity(headerModel, MessageModel.ACTION_INPROGRESS);
    }

    /**
     * Reads the hibernation setting: it applies only while the login screen is asked for
     * (remember status below 1), and 0 means never.
     */
    public void setHibernationTime() {
        SettingsModel settingsModel = new SettingsStore().getSettingsData();
        // No settings give -1, which falls to the else branch.
        int position = settingsModel == null ? -1 : settingsModel.getHibernationTime();
        // Positions outside the table also give 0. For example, position 3 gives 10 minutes, that
        // is 600000 ms.
        if (settingsModel != null && settingsModel.getRememberStatus() < 1 && position > 0
                && position < HIBERNATION_MINUTES.length) {
            // The L suffix makes the multiplication long.
            hibernationTime = HIBERNATION_MINUTES[position] * 60000L;
        } else {
            hibernationTime = 0;
        }
    }

    public synchronized void startIdleTimer() {
        // Rereads the setting on every call, so a changed setting applies even when the timer is
        // already running.
        setHibernationTime();
        if (!isIdleTimerOn) {
            isIdleTimerOn = true;
            handler.postDelayed(idleTimer, TIMER_INTERVAL);
        }
    }

    public synchronized void stopIdleTimer() {
        // Clearing the flag lets a later startIdleTimer post the timer again; removeCallbacks
        // drops the tick that is pending.
        isIdleTimerOn = false;
        handler.removeCallbacks(idleTimer);
    }

    public static void getSingleMessage(int serverMessageId) {
        ReceiverHandler.getInstance().getSingleMessage(serverMessageId);
    }

    /**
     * Removes a message from this device: header, recipients, body and attachments.
     */
    public static void deleteMessageLocal(HeaderModel headerModel) {
        int localId = headerModel.getLocalHeaderId();
        // Drops the expiry first, so the expiry timer never tries to expire a message that is no
        // longer stored.
        getInstance().expiryTimes.remove(localId);
        DBHeaderMapper.getInstance().deleteByHeaderId(localId);
        DBRecipientMapper.getInstance().deleteReceipientByHeaderId(localId);
        DBAttachmentMapper.getInstance().deleteAttachmentsByHeaderId(localId);
        new BodyStore().deleteBody(localId);
    }

    /**
     * serverIds maps each server id to its box, MessageModel.MESSAGE_FOLDER_TYPE_INBOX or
     * MESSAGE_FOLDER_TYPE_SENTBOX. Sending the same ids again is harmless.
     */
    public static void deleteMultipleMessageOnServer(HashMap<Integer, String> serverIds) {
        SenderHandler.getInstance().deleteOnServer(serverIds);
    }
}
